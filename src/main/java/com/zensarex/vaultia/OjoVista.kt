/*
 * Draws an eye outline and a pupil circle in one stroke color, all sized from the view's width and
 * height, and adds a diagonal slash when abierto is false.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Un ojo dibujado: abierto se ve entero; cerrado, lo cruza una raya. */
class OjoVista(c: Context, var abierto: Boolean = false) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    var color = ACENTO

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        paint.color = color
        // Stroke and pupil scale with width: at 100 px wide the line is 8.5 px thick and the pupil
        // radius is 14 px.
        paint.strokeWidth = w * 0.085f
        val borde = Path().apply {
            moveTo(w * 0.06f, h * 0.5f)
            // Control points above the top edge and below the bottom edge pull the two curves into
            // an almond shape.
            quadTo(w * 0.5f, -h * 0.08f, w * 0.94f, h * 0.5f)
            quadTo(w * 0.5f, h * 1.08f, w * 0.06f, h * 0.5f)
            close()
        }
        cv.drawPath(borde, paint)
        cv.drawCircle(w * 0.5f, h * 0.5f, w * 0.14f, paint)
        if (!abierto) cv.drawLine(w * 0.14f, h * 0.12f, w * 0.86f, h * 0.88f, paint)
    }
}
