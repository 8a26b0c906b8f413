/*
 * Hosts one worker in a View and, while accion is set, redraws it every animation frame with a
 * phase driven by elapsed time.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import kotlin.math.min

/** Vista con un trabajador dibujado, animado si quieres. */
class TrabajadorVista(c: Context, private val of: String, private val accion: Boolean = false) : View(c) {
    private val t0 = SystemClock.elapsedRealtime()
    override fun onDraw(cv: Canvas) {
        val fase = (SystemClock.elapsedRealtime() - t0) / 1000f
        // Fits the figure to the view: a 200 by 300 px view gives min(276, 260) = 260 px tall.
        val alto = min(height * 0.92f, width * 1.3f)
        TrabajadorPintor.pintar(cv, of, width / 2f, height - 2f, alto,
            if (accion) fase * 5f else 0f, accion)
        if (accion) postInvalidateOnAnimation()
    }
}
