/*
 * Draws the table as a single row of domino tiles on a framed green board, with a dashed ring at
 * each end showing the open value. Layout starts from the exit tile (salida). Tiles before it
 * stack leftwards and tiles after it stack rightwards, each separated by a fixed gap. ladoPara
 * picks the tile side by shrinking from ladoMax until the row fits, and anchoNecesario reuses that
 * side so onMeasure reports a width never below anchoVisible. onDraw then recomputes the side
 * against the real width and places every tile. Each tile is a string whose first two characters
 * are digits.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * La cadena de la mesa: las fichas en una sola fila, cosidas por su lado común.
 *
 * La vista solo conoce la lista (`mesa`) y el índice de la ficha de salida (`izq`):
 * los izquierdos se apilan hacia la izquierda contando su ancho acumulado, los
 * derechos hacia la derecha.
 *
 * Escala dinámica: el lado de la ficha es el mayor (hasta `ladoMax`) con el que la
 * mesa cabe en el ancho disponible, y se encoge hasta un mínimo cuando hay muchas
 * fichas. Cada punta se muestra con su cifra dentro de un aro.
 */
class DominoMesaVista(
    c: Context,
    private val mesa: List<String>,
    private val izq: Int?,
    private val anchoVisible: Int
) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val density = resources.displayMetrics.density
    private val alto = (110 * density).toInt()

    // Escala dinámica: tamaño "ideal" (mesa corta) y mínimo legible (mesa larga).
    private val ladoMax = 20 * density
    private val ladoMin = 13 * density

    init {
        // Software layer so the shadow layer that pintarFichaDomino sets on rounded rectangles is
        // rendered, which hardware drawing does not do on older Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // Each tile is read as its two characters separated by a space, so every string needs at
        // least two characters.
        contentDescription = if (mesa.isEmpty()) "Mesa vacía"
        else "Mesa: " + mesa.joinToString(", ") { "${it[0]} ${it[1]}" }
    }

    // Las fichas dobles se dibujan en vertical: ocupan un solo lado de ancho.
    private fun esDoblePublica(f: String) = f[0] == f[1]
    private fun anchoFichaPublica(f: String, lado: Float) =
        if (esDoblePublica(f)) lado else lado * 2

    /**
     * Both are getters, recomputed on each access: a 2dp gap between tiles and a 24dp slot
     * reserved at each end for the ring.
     */
    private val hueco get() = 2 * density
    private val punta get() = 24 * density

    /** Índice de la ficha de salida; sin `izq`, la del centro. */
    private val salida: Int get() = izq?.coerceIn(0, maxOf(0, mesa.size - 1)) ?: (mesa.size / 2)

    /** Mayor lado (≤ ladoMax) que encaja la mesa entera en el ancho disponible, o ladoMin si no cabe. */
    private fun ladoPara(ancho: Float): Float {
        if (mesa.isEmpty()) return ladoMax
        var lado = ladoMax
        // The total is symmetric, twice the wider half plus the exit tile, so the exit tile can
        // stay centred. It adds both end slots with their gaps and a 16dp margin. At density 1
        // with three non-double tiles and salida 1, each half is 40+2=42, so the total is
        // 84+40+52+16=192, which fits in 200 at lado 20.
        while (lado > ladoMin) {
            val s = salida
            val mitadIzq = mitadAncho(lado, 0, s)
            val mitadDer = mitadAncho(lado, s + 1, mesa.size)
            val total = maxOf(mitadIzq, mitadDer) * 2 +
                anchoFichaPublica(mesa[s], lado) + 2 * (punta + hueco)
            if (total + 16 * density <= ancho) return lado
            // Half-dp steps, so at most 14 tries between 20dp and 13dp. If nothing fits, ladoMin
            // is returned anyway and anchoNecesario widens the view instead.
            lado -= density * 0.5f
        }
        return ladoMin
    }

    /** Ancho de las fichas [desde, hasta), cada una con su hueco. */
    private fun mitadAncho(lado: Float, desde: Int, hasta: Int): Float {
        var t = 0.0
        for (i in desde until hasta) t += (anchoFichaPublica(mesa[i], lado) + hueco).toDouble()
        return t.toFloat()
    }

    /** Ancho total necesario para dibujar la mesa entera. */
    fun anchoNecesario(): Int {
        // An empty table needs no extra room.
        if (mesa.isEmpty()) return anchoVisible
        val lado = ladoPara(anchoVisible.toFloat())
        val s = salida
        var izqAncho = 0.0
        for (i in 0 until s) izqAncho += (anchoFichaPublica(mesa[i], lado) + hueco).toDouble()
        var derAncho = 0.0
        for (i in s + 1 until mesa.size) derAncho += (anchoFichaPublica(mesa[i], lado) + hueco).toDouble()
        // This is the same formula ladoPara tests, truncated to Int. When the row does not fit
        // even at ladoMin, the view grows to exactly this width.
        val necesario = (maxOf(izqAncho.toFloat(), derAncho.toFloat()) * 2 + anchoFichaPublica(mesa[s], lado) +
            2 * (punta + hueco) + 16 * density).toInt()
        // Nunca menos que el ancho visible.
        return maxOf(anchoVisible, necesario)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is always 110dp and the measure specs are ignored.
        setMeasuredDimension(anchoNecesario(), alto)
    }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        paint.style = Paint.Style.FILL; paint.color = 0xFF6D4C2F.toInt()
        cv.drawRoundRect(RectF(0f, 0f, w, h), 16 * density, 16 * density, paint)
        paint.color = 0xFF1E6B3A.toInt()
        cv.drawRoundRect(
            RectF(6 * density, 6 * density, w - 6 * density, h - 6 * density),
            11 * density, 11 * density, paint
        )
        paint.textAlign = Paint.Align.CENTER; paint.isFakeBoldText = true
        if (mesa.isEmpty()) {
            paint.color = 0xFFC8E6C9.toInt(); paint.textSize = 14 * density
            cv.drawText("La mesa está vacía: sale el primero", w / 2, h / 2 + 5 * density, paint)
            return
        }
        // The open ends are the first digit of the first tile and the second digit of the last
        // tile.
        val puntaIzq = mesa.first()[0].digitToInt()
        val puntaDer = mesa.last()[1].digitToInt()
        paint.color = 0xFFFFEB3B.toInt(); paint.textSize = 12 * density
        cv.drawText("PUNTAS: $puntaIzq · $puntaDer", w / 2, 22 * density, paint)

        val lado = ladoPara(w)
        val s = salida
        // Shifted 8dp down to leave room for the header text.
        val cy = h / 2 + 8 * density
        val anchoSemilla = anchoFichaPublica(mesa[s], lado)
        // The exit tile is centred horizontally on the real width.
        val semillaX = w / 2 - anchoSemilla / 2

        dibujar(cy, lado, cv, s, s, semillaX)

        // Izquierdos: apilados hacia la izquierda desde la semilla, en orden.
        var cursorIzq = semillaX - hueco
        // Walking from s-1 down to 0 places each tile just left of the previous one. cursorIzq
        // ends one gap left of tile 0, where the left ring goes.
        for (i in s - 1 downTo 0) {
            val f = mesa[i]
            val x = cursorIzq - anchoFichaPublica(f, lado)
            dibujar(cy, lado, cv, s, i, x)
            cursorIzq = x - hueco
        }
        // Derechos: apilados hacia la derecha desde la semilla, en orden.
        var cursor = semillaX + anchoSemilla + hueco
        for (i in s + 1 until mesa.size) {
            val f = mesa[i]
            dibujar(cy, lado, cv, s, i, cursor)
            cursor += anchoFichaPublica(f, lado) + hueco
        }

        // Ring centres sit half a slot beyond the outermost gaps.
        circulo(cv, cy, cursorIzq - punta / 2, puntaIzq)
        circulo(cv, cy, cursor + punta / 2, puntaDer)

        if (izq != null) {
            paint.color = 0xFFC8E6C9.toInt(); paint.isFakeBoldText = false
            paint.textSize = 11 * density
            cv.drawText("salida: ${mesa[s][0]}|${mesa[s][1]}", w / 2, h - 14 * density, paint)
        }
        // Restored because the same Paint is reused across draws.
        paint.isFakeBoldText = false
    }

    private fun dibujar(y: Float, lado: Float, cv: Canvas, s: Int, idx: Int, x: Float) {
        val f = mesa[idx]
        val vert = esDoblePublica(f)
        // Doubles are two sides tall and others one side tall. Offsetting by lado or lado/2
        // centres both on y.
        val fy = if (vert) y - lado else y - lado / 2
        // The yellow ring (marca 2) appears only on the exit tile, and only when izq was given.
        pintarFichaDomino(cv, paint, rect, x, fy, lado, f[0].digitToInt(), f[1].digitToInt(), vert,
            if (idx == s && izq != null) 2 else 0)
    }

    private fun circulo(cv: Canvas, y: Float, cx: Float, valor: Int) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2 * density
        // The dash is cleared right after the circle so later drawing with the shared paint is
        // solid.
        paint.color = 0xFFFFEB3B.toInt(); paint.pathEffect = DashPathEffect(floatArrayOf(4 * density, 3 * density), 0f)
        cv.drawCircle(cx, y, punta / 2 - density, paint); paint.pathEffect = null
        paint.style = Paint.Style.FILL; paint.textSize = 12 * density
        cv.drawText("$valor", cx, y + 4 * density, paint)
    }

}
