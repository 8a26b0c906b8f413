/*
 * Draws a ticket-style cut across a white strip: half-circles in the background colour notch both
 * ends, and a dashed line runs between them. Every size scales with the view height.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.View

/** Corte de una entrada: círculos a los lados y una línea discontinua sobre el fondo. */
class CorteEntradaVista(c: Context, private val fondoColor: Int, private val linea: Int) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val r = h / 2f
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt(); cv.drawRect(0f, 0f, w, h, paint)
        paint.color = fondoColor
        // The circles are centred on the left and right edges with radius h/2, so only half of
        // each shows, forming the notches.
        cv.drawCircle(0f, r, r, paint); cv.drawCircle(w, r, r, paint)
        paint.style = Paint.Style.STROKE; paint.color = linea; paint.strokeWidth = h / 9f
        paint.pathEffect = DashPathEffect(floatArrayOf(h / 3f, h / 4f), 0f)
        // The line stops 1.6 radii from each edge to stay clear of the notches. The dash effect is
        // cleared because the paint is reused on every draw.
        cv.drawLine(r * 1.6f, r, w - r * 1.6f, r, paint); paint.pathEffect = null
    }
}
