/*
 * A view that shows one animal drawn by DinoDibujo, still or moving, on an optional tinted background. Its size comes
 * from the LayoutParams its callers give it.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

/**
 * Un animal dibujado en su propia vista.
 */
class DinoDibujoVista(c: Context, private val esp: String, private val quieto: Boolean = false,
                      private val color: Int = 0) : View(c) {
    private val fondo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@DinoDibujoVista.color }
    private val radio = 10 * resources.displayMetrics.density

    override fun onDraw(cv: Canvas) {
        if (color != 0) cv.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radio, radio, fondo)
        val pad = height * 0.1f
        val ancho = minOf(width * 0.9f, (height - 2 * pad) / 0.62f)
        DinoDibujo.pintar(context, cv, esp, width / 2f, height - pad, ancho, SystemClock.elapsedRealtime() / 170f, !quieto, false)
        if (!quieto) postInvalidateOnAnimation()
    }
}
