/*
 * Draws n rounded segments side by side. Segments before i are full, segment i is filled to
 * fraction f and later ones are empty.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Barras de progreso al estilo historia: las anteriores a [i] llenas,
 * la [i] rellena según [f] y el resto vacías.
 */
class BarrasVista(c: Context) : View(c) {
    /**
     * Only f redraws on change; after changing i or n, call invalidate.
     */
    var f = 0f
        set(v) { field = v; invalidate() }
    var i = 0
    var n = 1

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val caja = RectF()

    override fun onDraw(cv: Canvas) {
        val h = height.toFloat()
        val gap = dp(context, 4).toFloat()
        // The width is shared among n segments after n-1 gaps; with width 300, n 3 and a 12 px
        // gap, each segment is 92.
        val ancho = (width - gap * (n - 1)) / n
        // A radius of half the height gives pill-shaped ends.
        val r = h / 2f
        for (idx in 0 until n) {
            val x = idx * (ancho + gap)
            paint.color = 0x59FFFFFF
            caja.set(x, 0f, x + ancho, h)
            cv.drawRoundRect(caja, r, r, paint)
            val frac = when {
                idx < i -> 1f
                idx == i -> f.coerceIn(0f, 1f)
                else -> 0f
            }
            if (frac > 0f) {
                // -0x1 is 0xFFFFFFFF, opaque white, painted over the translucent track.
                paint.color = -0x1
                caja.set(x, 0f, x + ancho * frac, h)
                cv.drawRoundRect(caja, r, r, paint)
            }
        }
    }
}
