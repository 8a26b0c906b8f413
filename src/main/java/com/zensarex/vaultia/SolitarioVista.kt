/*
 * Draws the solitaire table from a Solitario.Mesa on a Canvas and turns taps into (source, index)
 * calls on alTocar. Both onDraw and onTouchEvent call medir first, so card size and row positions
 * always come from the current view size. Both also place cards with colX and saltos, so hit areas
 * match what was drawn. Tableau cards are ints, and a negative value means face down: onDraw shows
 * those as backs and taps on them are ignored. The shared Paint and cardRect carry state between
 * helpers, so each helper sets the paint fields it needs before drawing.
 */
package com.zensarex.vaultia

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

/**
 * Mesa del solitario dibujada a mano. Recibe coordenadas y usa Canvas.
 * Los toques se convierten a algo que el motor entiende:
 *  - "m"  montón · "w" sobrante · "f0".."f3" fundaciones · "t0".."t6" columnas
 * El índice indica la carta tocada de la columna.
 */
class SolitarioVista @JvmOverloads constructor(
    c: Context) : View(c) {

    /**
     * While null, onDraw draws nothing and taps are consumed without any callback.
     */
    var mesa: Solitario.Mesa? = null
    /**
     * Receives ("m", 0), ("w", 0), ("f0".."f3", 0) or ("tN", card index in column N); while null,
     * onTouchEvent returns false.
     */
    var alTocar: ((String, Int) -> Unit)? = null
    /**
     * When false, onTouchEvent returns false, so the view does not consume touches.
     */
    var activa = true

    /** Pair(origen "t3", índice) que se ilumina en rojo. */
    var mal: Pair<String, Int>? = null

    /**
     * Shared by every drawing helper; rect() overwrites cardRect, and dorso and carta then inset
     * or offset it in place.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardRect = RectF()

    init { contentDescription = "Mesa del solitario" }

    // ---------- Medidas (en px, según el tamaño de la vista) ----------
    private var cardWidth = 0f
    private var cardHeight = 0f
    private var paso = 0f
    private var firstColumnX = 0f   // x de la columna 0
    private var topY = 0f   // top de la fila de arriba (montón/fundaciones)
    private var tableauY = 0f   // top de la fila del tablero

    /**
     * Worked case for an 840×1000 view: cardWidth = min(100, 214.3) = 100 and cardHeight = 140.
     * paso = (840−700)/8 = 17.5, which gives equal 17.5 px gaps at both edges and between the
     * seven columns. The tableau row then starts at 35 + 140 + 30.8 = 205.8.
     */
    private fun medir() {
        val w = width.toFloat(); val h = height.toFloat()
        // 7 columnas con margen; alto acotado a la vista.
        cardWidth = minOf(w / 8.4f, h * 0.30f / 1.4f)
        cardHeight = cardWidth * 1.40f
        paso = (w - cardWidth * 7) / 8f
        firstColumnX = paso
        topY = h * 0.035f
        tableauY = topY + cardHeight + cardHeight * 0.22f   // hueco entre filas
    }
    /**
     * Left edge of slot i. The top row uses slots 0, 1 and 3 to 6, and slot 2 stays empty.
     */
    private fun colX(i: Int) = firstColumnX + i * (cardWidth + paso)
    private fun rect(x: Float, y: Float) { cardRect.set(x, y, x + cardWidth, y + cardHeight) }

    /** Saltos de la columna ajustados para que siempre quepa. */
    private fun saltos(col: List<Int>): Pair<Float, Float> {
        // up is the offset after a face-down card, and abierto is the offset after a face-up one.
        var up = cardHeight * 0.14f; var abierto = cardHeight * 0.27f
        val y0 = tableauY + cardHeight
        val ocultas = col.count { it < 0 }; val visibles = col.count { it >= 0 }
        // yn estimates the bottom edge of the column. coerceAtLeast(1) keeps a column with no
        // face-up cards from getting a negative term.
        val yn = y0 + ocultas * up + (visibles.coerceAtLeast(1) - 1) * abierto
        // Example with cardHeight 140, tableauY 205.8, 6 hidden and 10 face-up cards: yn = 345.8 +
        // 117.6 + 340.2 = 803.6. In a 700 px view, k = 350.2 / 457.8 ≈ 0.765, so both offsets
        // shrink by that factor and the column ends 4 px above the bottom.
        if (yn > height - 4f) {
            val k = ((height - 4f) - tableauY - cardHeight) /
                    ((yn - tableauY - cardHeight).coerceAtLeast(1f))
            up *= k; abierto *= k
        }
        return Pair(up, abierto)
    }

    // ---------- Toques ----------
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!activa || alTocar == null) return false
        // Every other action returns true, so the view keeps receiving the gesture up to
        // ACTION_UP; only the release counts as a tap.
        if (e.actionMasked != MotionEvent.ACTION_UP) return true
        val m = mesa ?: return true
        // Uses the same geometry as onDraw, so hit areas line up with the drawn cards.
        medir()
        val x = e.x; val y = e.y
        if (y <= topY + cardHeight && y >= topY) {          // fila de arriba
            if (x <= colX(0) + cardWidth && x >= colX(0)) alTocar?.invoke("m", 0)
            else if (x <= colX(1) + cardWidth && x >= colX(1)) {
                // A tap on the empty waste slot sends nothing.
                if (m.vueltas.isNotEmpty()) alTocar?.invoke("w", 0)   // sobrante
            } else for (f in 0..3) {
                val fx = colX(f + 3)
                if (x <= fx + cardWidth && x >= fx) { alTocar?.invoke("f$f", 0); break }
            }
            return true
        }
        // Taps between or beside columns are consumed silently.
        val c = (0..6).firstOrNull { x <= colX(it) + cardWidth && x >= colX(it) } ?: return true
        val col = m.cols[c]; if (col.isEmpty()) return true
        val (up, abierto) = saltos(col)
        var yc = tableauY
        var idx = -1
        // Cards overlap, so the loop keeps the last matching index. A tap selects the card whose
        // visible strip it falls on, and only the final card uses its full height as a hit area.
        for (i in col.indices) {
            val h = if (i == col.lastIndex) cardHeight else if (col[i] < 0) up else abierto
            if (y >= yc && y <= yc + h) idx = i
            yc += if (col[i] < 0) up else abierto
        }
        // Taps on face-down cards or below the column send nothing.
        if (idx >= 0 && col[idx] >= 0) alTocar?.invoke("t$c", idx)
        return true
    }

    // ---------- Dibujo ----------
    override fun onDraw(cv: Canvas) {
        val m = mesa ?: return
        medir()
        // Fila de arriba: montón, sobrante y 4 fundaciones.
        if (m.mazo.isNotEmpty()) dorso(cv, colX(0), topY) else hueco(cv, colX(0), topY, "↻")
        if (m.vueltas.isNotEmpty()) {
            // The card under the waste's top card is drawn 8% of a width to the left, so a sliver
            // of it shows.
            if (m.vueltas.size > 1) carta(cv, colX(1) - cardWidth * 0.08f, topY,
                m.vueltas[m.vueltas.size - 2], false)
            // Only the top card of the waste can be highlighted, and only when mal names "w".
            carta(cv, colX(1), topY, m.vueltas.last(), mal?.first == "w")
        } else hueco(cv, colX(1), topY, "")
        for (f in 0..3) {
            // salida[f] counts the cards on foundation f. With 3 cards on foundation 2, the top
            // card code is 2*13 + 3 − 1 = 28.
            if (m.salida[f] == 0) hueco(cv, colX(f + 3), topY, Solitario.PALOS[f])
            else carta(cv, colX(f + 3), topY, f * 13 + m.salida[f] - 1, false)
        }
        // Tablero.
        for (c in 0..6) {
            val col = m.cols[c]
            if (col.isEmpty()) { hueco(cv, colX(c), tableauY, "K"); continue }
            val (up, abierto) = saltos(col)
            var yc = tableauY
            for (i in col.indices) {
                if (col[i] < 0) dorso(cv, colX(c), yc)
                else {
                    // Highlights the named card and every card stacked on it. For example, mal =
                    // ("t4", 2) turns cards 2 onward of column 4 red.
                    val bad = mal?.let { it.first == "t$c" && i >= it.second } ?: false
                    carta(cv, colX(c), yc, col[i], bad)
                }
                yc += if (col[i] < 0) up else abierto
            }
        }
    }

    private fun hueco(cv: Canvas, x: Float, y: Float, t: String) {
        rect(x, y)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = cardWidth * 0.04f
        paint.color = 0x55FFFFFF
        paint.pathEffect = DashPathEffect(floatArrayOf(cardWidth * 0.1f, cardWidth * 0.07f), 0f)
        cv.drawRoundRect(cardRect, cardWidth * 0.1f, cardWidth * 0.1f, paint)
        // Clears the dash effect right away so it does not carry over to later strokes on the
        // shared Paint.
        paint.pathEffect = null
        if (t.isNotEmpty()) {
            paint.style = Paint.Style.FILL; paint.color = 0x55FFFFFF
            paint.textAlign = Paint.Align.CENTER; paint.textSize = cardWidth * 0.45f
            paint.typeface = Typeface.DEFAULT_BOLD
            // Shifting the baseline by 0.35 of the text size roughly centres the glyph vertically.
            cv.drawText(t, x + cardWidth / 2, y + cardHeight / 2 + paint.textSize * 0.35f, paint)
        }
    }

    private fun dorso(cv: Canvas, x: Float, y: Float) {
        rect(x, y)
        paint.style = Paint.Style.FILL; paint.color = Color.WHITE
        cv.drawRoundRect(cardRect, cardWidth * 0.1f, cardWidth * 0.1f, paint)
        // inset shrinks cardRect in place, which leaves a white border around the inner back.
        cardRect.inset(cardWidth * 0.06f, cardWidth * 0.06f)
        paint.color = 0xFF1565C0.toInt()
        cv.drawRoundRect(cardRect, cardWidth * 0.07f, cardWidth * 0.07f, paint)
        paint.color = 0xFF1E88E5.toInt()
        paint.strokeWidth = cardWidth * 0.05f; paint.style = Paint.Style.STROKE
        // Draws diagonal stripes spaced 0.22 of a card width apart, starting one card height to
        // the left of x.
        cv.save()
        cv.clipRect(cardRect)
        var k = -cardHeight
        while (k < cardWidth + cardHeight) {
            cv.drawLine(x + k, y + cardWidth * 0.06f, x + k + cardHeight * 0.5f,
                y + cardHeight - cardWidth * 0.06f, paint)
            k += cardWidth * 0.22f
        }
        cv.restore()
        paint.style = Paint.Style.STROKE; paint.color = 0xFF0D47A1.toInt()
        paint.strokeWidth = cardWidth * 0.02f
        cv.drawRoundRect(cardRect, cardWidth * 0.07f, cardWidth * 0.07f, paint)
    }

    private fun carta(cv: Canvas, x: Float, y: Float, c: Int, mala: Boolean) {
        rect(x, y)
        paint.style = Paint.Style.FILL; paint.color = 0x33000000
        // The shadow is the same rectangle shifted right and down; the next offset moves it back
        // so the face is drawn at x, y.
        cardRect.offset(cardWidth * 0.02f, cardWidth * 0.03f)
        cv.drawRoundRect(cardRect, cardWidth * 0.1f, cardWidth * 0.1f, paint)
        cardRect.offset(-cardWidth * 0.02f, -cardWidth * 0.03f)
        paint.color = if (mala) 0xFFFFCDD2.toInt() else Color.WHITE
        cv.drawRoundRect(cardRect, cardWidth * 0.1f, cardWidth * 0.1f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = cardWidth * 0.02f
        paint.color = if (mala) 0xFFE53935.toInt() else 0xFFBDBDBD.toInt()
        cv.drawRoundRect(cardRect, cardWidth * 0.1f, cardWidth * 0.1f, paint)
        // Número.
        paint.style = Paint.Style.FILL
        paint.color = if (Solitario.roja(c)) 0xFFD32F2F.toInt() else 0xFF212121.toInt()
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.LEFT; paint.textSize = cardWidth * 0.3f
        cv.drawText(Solitario.NUMEROS[Solitario.numero(c)], x + cardWidth * 0.08f, y + cardWidth * 0.32f, paint)
        paint.textSize = cardWidth * 0.26f
        cv.drawText(Solitario.PALOS[Solitario.palo(c)], x + cardWidth * 0.08f, y + cardWidth * 0.60f, paint)
        // Palo grande.
        paint.textAlign = Paint.Align.CENTER; paint.textSize = cardWidth * 0.62f
        cv.drawText(Solitario.PALOS[Solitario.palo(c)], x + cardWidth * 0.58f, y + cardHeight * 0.80f, paint)
        // Restores the default typeface so later text on the shared Paint is not bold. hueco sets
        // bold again itself.
        paint.typeface = Typeface.DEFAULT
    }
}
