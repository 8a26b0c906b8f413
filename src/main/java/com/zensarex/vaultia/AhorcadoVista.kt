/*
 * Draws the hangman for a miss count fixed at construction, so showing a new count takes a new
 * view. onDraw lays out the gallows, the rope and the body parts on a grid of units taken from the
 * smaller side of the view. Each miss adds one body part, and at 7 misses the whole figure turns
 * red.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * El muñeco del ahorcado, dibujado con el Canvas API (cero imágenes): horca con base,
 * larguero, pescante y protector, y la soga; fallo 1 cabeza, 2 tronco, 3 brazo izq, 4 der,
 * 5 pierna izq, 6 der, 7 dos aspas sobre los ojos y el muñeco cambia de color.
 * Escala con el lado menor del lienzo.
 */
class AhorcadoVista(c: Context, private val fallos: Int) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init { contentDescription = "Ahorcado: $fallos de 7 fallos" }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // For a 200×400 view, u is 20, so the figure keeps its proportions and fits the narrower
        // dimension.
        val u = minOf(w, h) / 10f               // unidad: una décima del lado menor
        // Places the 5u-wide base roughly around the horizontal centre: with width 200 and u 20,
        // ox is 40.
        val ox = (w / 2f) - 3f * u             // origen horizontal del dibujo

        paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND
        // Estructura
        paint.strokeWidth = u * 0.35f; paint.color = 0xFF6D4C2F.toInt()
        cv.drawLine(ox, h - u * 0.6f, ox + 5f * u, h - u * 0.6f, paint)   // base
        cv.drawLine(ox + u, h - u * 0.6f, ox + u, u * 0.6f, paint)        // larguero
        cv.drawLine(ox + u, u * 0.6f, ox + 4.2f * u, u * 0.6f, paint)     // pescante
        cv.drawLine(ox + u, u * 2f, ox + 2.3f * u, u * 0.6f, paint)       // protector
        // Soga y muñeco
        paint.strokeWidth = u * 0.14f; paint.color = 0xFF8D6E63.toInt()   // soga
        // The rope ends at 1.6u, the top edge of the head circle (centre at 2.4u, radius 0.8u);
        // the torso starts at 3.2u, the head's bottom edge.
        cv.drawLine(ox + 4.2f * u, u * 0.6f, ox + 4.2f * u, u * 1.6f, paint)
        // The colour is set before any body part is drawn, so at 7 misses the whole figure is
        // recoloured, not just the eyes.
        paint.color = if (fallos >= Ahorcado.MAX_FALLOS) 0xFFC62828.toInt() else 0xFF263238.toInt()
        paint.strokeWidth = u * 0.25f
        val cx = ox + 4.2f * u
        if (fallos >= 1) cv.drawCircle(cx, u * 2.4f, u * 0.8f, paint)              // cabeza
        if (fallos >= 2) cv.drawLine(cx, u * 3.2f, cx, u * 6f, paint)              // tronco
        if (fallos >= 3) cv.drawLine(cx, u * 3.8f, cx - u * 1.2f, u * 5f, paint)
        if (fallos >= 4) cv.drawLine(cx, u * 3.8f, cx + u * 1.2f, u * 5f, paint)
        if (fallos >= 5) cv.drawLine(cx, u * 6f, cx - u * 1.1f, u * 7.8f, paint)
        if (fallos >= 6) cv.drawLine(cx, u * 6f, cx + u * 1.1f, u * 7.8f, paint)
        if (fallos >= Ahorcado.MAX_FALLOS) {   // ojos tachados (X X)
            paint.strokeWidth = u * 0.12f
            // Each eye is an X of two crossing diagonals in a 0.3u by 0.3u box, placed 0.35u left
            // and right of the head's centre.
            for (dx in listOf(-0.35f, 0.35f)) {
                cv.drawLine(cx + u * (dx - 0.15f), u * 2.15f, cx + u * (dx + 0.15f), u * 2.45f, paint)
                cv.drawLine(cx + u * (dx + 0.15f), u * 2.15f, cx + u * (dx - 0.15f), u * 2.45f, paint)
            }
        }
    }
}
