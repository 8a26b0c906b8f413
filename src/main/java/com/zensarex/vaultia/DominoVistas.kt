/*
 * Paints one domino tile using a Paint and RectF supplied by the caller. Their style, colour and
 * stroke width are mutated, and the Paint is left in fill style with the pip colour.
 * pintarFichaDomino draws the optional ring, the shadowed body, the face and the divider, then
 * calls pintarMitad once per half. pintarMitad places pips from PUNTOS_DOMINO inside a
 * lado-by-lado square.
 */
package com.zensarex.vaultia

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/** Posiciones de las pintas de cada valor en una rejilla de 3x3
 *  (índice = fila * 3 + columna). */
private val PUNTOS_DOMINO = mapOf(
    0 to emptyList<Int>(),
    1 to listOf(4),
    2 to listOf(0, 8),
    3 to listOf(0, 4, 8),
    4 to listOf(0, 2, 6, 8),
    5 to listOf(0, 2, 4, 6, 8),
    6 to listOf(0, 2, 3, 5, 6, 8),
)

/** Ficha de dominó: cuerpo con sombra, cara marfil, tabique entre los dos
 *  valores y pintas redondas. Con `marca` > 0 se rodea con un anillo. */
fun pintarFichaDomino(
    cv: Canvas, p: Paint, r: RectF,
    x: Float, y: Float, lado: Float,
    a: Int, b: Int, vertical: Boolean, marca: Int = 0
) {
    val radio = lado * 0.18f
    val ancho = if (vertical) lado else lado * 2
    val alto = if (vertical) lado * 2 else lado
    r.set(x, y, x + ancho, y + alto)
    // The ring is drawn first, 0.1·lado outside the tile. marca 1 draws it green and any other
    // positive value draws it yellow.
    if (marca > 0) { // marca = un anillo alrededor, sin tocar la ficha
        p.style = Paint.Style.STROKE; p.strokeWidth = lado * 0.16f
        p.color = if (marca == 1) 0xFF43A047.toInt() else 0xFFFFEB3B.toInt()
        cv.drawRoundRect(
            RectF(x - lado * 0.1f, y - lado * 0.1f, x + ancho + lado * 0.1f, y + alto + lado * 0.1f),
            radio * 1.3f, radio * 1.3f, p
        )
    }
    // cuerpo con sombra
    p.style = Paint.Style.FILL; p.color = 0xFFD8D2C2.toInt()
    // The shadow applies only to the body and is cleared before the face and pips are drawn.
    p.setShadowLayer(lado * 0.12f, 0f, lado * 0.08f, 0x66000000)
    cv.drawRoundRect(r, radio, radio, p)
    p.clearShadowLayer()
    p.color = 0xFFFFFDF6.toInt() // marfil vivo
    // The face is 0.07·lado shorter than the body, leaving a strip of the darker body along the
    // bottom edge.
    cv.drawRoundRect(RectF(x, y, x + ancho, y + alto - lado * 0.07f), radio, radio, p)
    // tabique central entre las dos mitades
    p.color = 0xFF9E9E9E.toInt()
    p.strokeWidth = lado * 0.05f; p.style = Paint.Style.STROKE
    val lx1: Float; val ly1: Float; val lx2: Float; val ly2: Float
    if (vertical) {
        // The divider crosses the tile at its midpoint, spanning 15% to 85% of the short side.
        ly1 = y + lado; ly2 = ly1; lx1 = x + lado * 0.15f; lx2 = x + lado * 0.85f
    } else {
        lx1 = x + lado; lx2 = lx1; ly1 = y + lado * 0.15f; ly2 = y + lado * 0.85f
    }
    cv.drawLine(lx1, ly1, lx2, ly2, p)
    p.style = Paint.Style.FILL; p.color = 0xFF1C1C1C.toInt()
    pintarMitad(lado, cv, p, a, x, y)
    // The second half is offset by one side, downward when vertical and rightward otherwise.
    pintarMitad(lado, cv, p, b, x + if (vertical) 0f else lado, y + if (vertical) lado else 0f)
}

private fun pintarMitad(lado: Float, cv: Canvas, paint: Paint, valor: Int, x: Float, y: Float) {
    // Column and row map to 0.24, 0.50 or 0.76 of lado; for example, pos 5 (row 1, column 2) lands
    // at (0.76, 0.50). A value with no map entry draws no pips.
    val r = lado * 0.085f
    (PUNTOS_DOMINO[valor] ?: emptyList()).forEach { pos ->
        cv.drawCircle(
            x + lado * (0.24f + 0.26f * (pos % 3)),
            y + lado * (0.24f + 0.26f * (pos / 3)),
            r, paint
        )
    }
}
