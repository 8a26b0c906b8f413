/*
 * Custom view that draws a progress ring with centered text. It draws a full track circle, then an
 * arc for progress up to one turn, then an arc in another colour for the part past one turn. Up to
 * three text lines are drawn: a bold title, a subtitle and a detail line. poner stores the values
 * and calls invalidate; stroke and text sizes scale with width only, while the arc box uses both
 * width and height.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * grosorF is the stroke width as a fraction of the view's width; pequeno enlarges the title text.
 */
class AnilloHoras(c: Context, private val color: Int = 0xFF2E7D32.toInt(),
                  private val grosorF: Float = 0.07f,
                  private val pequeno: Boolean = false) : View(c) {
    private var progreso = 0f
    private var titulo = ""
    private var subtitulo = ""
    private var detalle = ""
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val pincelTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun poner(fr: Float, a: String, b: String, d: String) {
        // Negatives are clamped to 0, but values above 1 are kept for the second layer.
        progreso = max(0f, fr); titulo = a; subtitulo = b; detalle = d
        invalidate()
    }

    override fun onDraw(cv: Canvas) {
        val grosor = width * grosorF
        pincel.strokeWidth = grosor
        // Inset by half the stroke plus 2 px so the round caps stay inside the view.
        val margen = grosor / 2f + 2f
        val caja = RectF(margen, margen, width - margen, height - margen)
        pincel.color = LINEA
        // -90 starts at the top and the arc runs clockwise.
        cv.drawArc(caja, -90f, 360f, false, pincel)
        pincel.color = color
        if (progreso > 0f) cv.drawArc(caja, -90f, min(1f, progreso) * 360f, false, pincel)
        // With progreso 1.25 the first arc is a full circle and this one sweeps 90°; at 2 or more
        // it is also a full circle.
        if (progreso > 1f) {
            // Segunda capa en otro tono cuando se pasa de una vuelta.
            pincel.color = 0xFFB9531A.toInt()
            cv.drawArc(caja, -90f, min(1f, progreso - 1f) * 360f, false, pincel)
        }
        val cx = width / 2f
        val cy = height / 2f
        pincelTexto.color = TEXTO
        pincelTexto.typeface = Typeface.DEFAULT_BOLD
        pincelTexto.textSize = (if (pequeno) 0.20f else 0.15f) * width
        // Without a subtitle the title is centered vertically by shifting the baseline by half of
        // ascent plus descent; with one it sits just above center, leaving room for the lines at
        // 0.10 and 0.18 of the width below.
        val baseTitulo = if (subtitulo.isEmpty()) cy - (pincelTexto.descent() + pincelTexto.ascent()) / 2f
                         else cy - 0.01f * width
        cv.drawText(titulo, cx, baseTitulo, pincelTexto)
        pincelTexto.typeface = Typeface.DEFAULT
        pincelTexto.textSize = 0.062f * width
        pincelTexto.color = MUTE
        if (subtitulo.isNotEmpty()) cv.drawText(subtitulo, cx, cy + 0.10f * width, pincelTexto)
        if (detalle.isNotEmpty()) {
            pincelTexto.color = 0xFFB9531A.toInt()
            pincelTexto.typeface = Typeface.DEFAULT_BOLD
            cv.drawText(detalle, cx, cy + 0.18f * width, pincelTexto)
        }
    }
}
