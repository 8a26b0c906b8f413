/*
 * Draws a die of side l at (x0,y0) in a fixed order: an optional two-stroke selection ring, a
 * darker shadowed body with a shorter, lighter top plate over it, a thin inner highlight, then the
 * pips on a 3×3 grid. The caller's RectF is overwritten, and the Paint is left with FILL style,
 * the last pip colour and no shadow.
 */
package com.zensarex.vaultia

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * Dibuja un dado 3D sobre un Canvas con la misma estética que DadoVista;
 * la pintura y la caja las aporta el llamador.
 */
fun pintarDado(
    cv: Canvas, p: Paint, caja: RectF,
    x0: Float, y0: Float, l: Float,
    valor: Int, elegido: Boolean,
) {
    if (valor !in 1..6) return                               // 0 = espacio vacío (slot sin tirar)
    // Pip indices address a 3×3 grid row by row, from 0 at top-left to 8 at bottom-right. Six uses
    // both side columns.
    val puntos = mapOf(1 to listOf(4), 2 to listOf(0, 8), 3 to listOf(0, 4, 8),
        4 to listOf(0, 2, 6, 8), 5 to listOf(0, 2, 4, 6, 8),
        6 to listOf(0, 2, 3, 5, 6, 8))
    val gap = l * .10f
    val r = l * .16f                                         // radio de esquina
    if (elegido) {
        p.style = Paint.Style.STROKE
        p.strokeWidth = gap * 1.5f
        p.color = 0xFF1C1C1C.toInt()                         // halo oscuro
        // The ring rect grows by 0.7·gap on each side, so with l=100 it spans from -7 to 107
        // relative to x0.
        caja.set(x0 - gap * .7f, y0 - gap * .7f, x0 + l + gap * .7f, y0 + l + gap * .7f)
        cv.drawRoundRect(caja, r * 1.3f, r * 1.3f, p)
        p.strokeWidth = gap * .9f
        p.color = 0xFFFFFFFF.toInt()                         // anillo blanco
        cv.drawRoundRect(caja, r * 1.3f, r * 1.3f, p)
    }
    // cuerpo: cara delantera con sombra y placa superior (volumen)
    p.style = Paint.Style.FILL
    p.color = 0xFF8E0B20.toInt()
    p.setShadowLayer(gap * .9f, 0f, gap * .55f, 0x59780014)
    caja.set(x0, y0, x0 + l, y0 + l)
    cv.drawRoundRect(caja, r, r, p)
    // The shadow is cleared so the top plate and the later strokes and pips cast none.
    p.clearShadowLayer()
    p.color = 0xFFC8102E.toInt()
    // The top plate covers 92.5% of the height, leaving the darker body visible as a bottom edge.
    caja.set(x0, y0, x0 + l, y0 + l * .925f)
    cv.drawRoundRect(caja, r, r, p)
    // cara recortada interior (realce fino)
    p.style = Paint.Style.STROKE
    p.strokeWidth = l * .025f
    p.color = 0x40FFFFFF
    caja.set(x0 + l * .02f, y0 + l * .02f, x0 + l * .98f, y0 + l * .9f)
    cv.drawRoundRect(caja, r * .9f, r * .9f, p)
    p.style = Paint.Style.FILL
    // pips sombreados
    val pr = l * .085f
    puntos.getValue(valor).forEach { i ->
        val cx = x0 + l * (.24f + (i % 3) * .26f)
        val cy = y0 + l * .925f * (.24f + (i / 3) * .26f)
        p.color = 0x55000000
        // The dark disc is drawn higher and the white one lower and slightly smaller, so a dark
        // rim shows along the top.
        cv.drawCircle(cx, cy - pr * .18f, pr, p)
        p.color = 0xFFFFFFFF.toInt()
        cv.drawCircle(cx, cy + pr * .10f, pr * .92f, p)
    }
}
