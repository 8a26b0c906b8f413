/*
 * The hatching animation of an egg of a species (gold and crowned when adult): the egg wobbles more and more and
 * cracks, then the animal comes out; with soloHuevo the egg only wobbles and glows (a prize that goes to the gifts).
 * Every phase comes from the time since the view was made; its height is 0.6 of its width.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.sin

/**
 * Un huevo que se mueve, se agrieta y deja salir al animal.
 */
class NacimientoVista(c: Context, private val esp: String, private val adulto: Boolean,
                      private val soloHuevo: Boolean) : View(c) {
    private val inicio = SystemClock.elapsedRealtime()
    private val d = resources.displayMetrics.density
    private val t = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    override fun onMeasure(wm: Int, hm: Int) {
        val w = MeasureSpec.getSize(wm); setMeasuredDimension(w, (w * 0.6f).toInt())
    }

    override fun onDraw(cv: Canvas) {
        val s = (SystemClock.elapsedRealtime() - inicio) / 1000f
        val cx = width / 2f; val suelo = height * 0.9f; val w = height * 0.5f
        if (soloHuevo || s < 2.4f) {
            // cada vez se mueve más; al nacer, dos grietas antes de romperse
            val giro = sin(s * 14) * minOf(12f, 3f + s * 4)
            HuevoPintor.huevo(cv, cx, suelo, w, if (adulto) 0xFFFFC107.toInt() else Dino.color(esp),
                if (soloHuevo) 0 else minOf(2, (s / 0.9f).toInt()), giro,
                if (adulto || soloHuevo) 0.6f + 0.4f * sin(s * 3) else 0f, esp.hashCode(), d)
        } else {
            // fuera del cascarón, crece hasta su tamaño
            val k = ((s - 2.4f) / 0.6f).coerceIn(0f, 1f)
            t.textSize = 22 * d; cv.drawText("✨", cx - w, suelo - w * 0.8f, t); cv.drawText("✨", cx + w, suelo - w, t)
            DinoDibujo.pintar(context, cv, esp, cx, suelo, w * (1.1f + 0.7f * k), s * 6, true, false)
        }
        if (adulto) { t.textSize = 24 * d; cv.drawText("👑", cx, 28 * d, t) }
        postInvalidateOnAnimation()
    }
}
