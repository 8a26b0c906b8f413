/*
 * Draws a goose-game board on a Canvas and animates one token hopping along a path of squares.
 * CASILLAS places squares 1..62 on a 10x10 grid, and onDraw uses it for the tiles and, through
 * centro, for token centres. animar stores the moving player, the path and the duration of each
 * hop in fields that onDraw reads on every frame. The ValueAnimator advances tiempo and calls
 * invalidate, so the drawing follows the animation. Token squares come from the "pos" array of the
 * JSON given at construction, and Oca decides which squares are geese or labelled and which
 * players are skipped.
 */
package com.zensarex.vaultia

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.sin

/** Tablero de la oca dibujado en Canvas, con animación del avance de las fichas. */
class OcaVista(c: Context, private val s: JSONObject) : View(c) {
    companion object {
        /** Fila/columna de las casillas 1..62, en espiral hacia dentro sobre una cuadrícula de 10x10. */
        val CASILLAS: Map<Int, Pair<Int, Int>> by lazy {
            // Each pair is (row, column). The outer ring runs along the bottom row left to right
            // (1..10), up the right column (11..19), along the top (20..28) and down the left
            // (29..36). The inner ring repeats this with a=1 and b=8.
            val m = HashMap<Int, Pair<Int, Int>>()
            var k = 1
            for ((a, b) in listOf(0 to 9, 1 to 8)) {
                for (x in a..b) m[k++] = b to x
                for (y in b - 1 downTo a) m[k++] = y to b
                for (x in b - 1 downTo a) m[k++] = a to x
                for (y in a + 1 until b) m[k++] = y to a
            }
            // The inner ring produces 64 squares, so 63 and 64 are dropped. They would sit at rows
            // 6 and 7 of column 1, which is where onDraw draws the trees.
            m.filterKeys { it <= 62 }
        }
    }

    /**
     * Set to -1 when no token is animating; onDraw compares each player index against it.
     */
    private var animJ = -1
    private var camino = listOf<Int>()
    private var tramos = listOf<Long>()
    /**
     * Elapsed animation time in milliseconds, measured against the sums of tramos.
     */
    private var tiempo = 0f
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val COLORES = intArrayOf(0xFFFFD54F.toInt(), 0xFF9CCC65.toInt(), 0xFF64B5F6.toInt(),
        0xFFFF8A65.toInt(), 0xFFAED581.toInt(), 0xFF4FC3F7.toInt())

    fun animar(j: Int, cam: List<Int>, ultimoLargo: Boolean, retraso: Long = 0,
               alCaer: (Int, Boolean) -> Unit = { _, _ -> }, alAcabar: () -> Unit = {}) {
        // A path needs at least two squares to make a hop, so shorter paths finish at once.
        if (cam.size < 2) { alAcabar(); return }
        animJ = j; camino = cam; tiempo = 0f
        // Each hop lasts 150 ms, and the last one lasts 450 ms when ultimoLargo is set. A path of
        // 4 squares gives 150, 150 and 450, for a total of 750 ms.
        tramos = List(cam.size - 1) { i ->
            if (ultimoLargo && i == cam.size - 2) 150L * 3 else 150L
        }
        var caidos = 0
        val anim = ValueAnimator.ofFloat(0f, tramos.sum().toFloat())
        anim.duration = tramos.sum(); anim.startDelay = retraso
        anim.interpolator = LinearInterpolator()
        anim.addUpdateListener {
            tiempo = it.animatedValue as Float
            invalidate()
            // Counts finished hops. At tiempo 320 with 150, 150 and 450, two hops are done, so t
            // is 2.
            var e = tiempo; var t = 0
            for (dur in tramos) {
                if (e >= dur) { e -= dur; t++ } else break
            }
            // alCaer fires once per finished hop, in order. Its flag is true only for the long
            // final hop.
            while (caidos < t) { alCaer(caidos, ultimoLargo && caidos == tramos.size - 1); caidos++ }
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: Animator) {
                // Update ticks may stop short of the last hop, so any hop not yet reported is
                // reported here before alAcabar.
                while (caidos < tramos.size) {
                    alCaer(caidos, ultimoLargo && caidos == tramos.size - 1); caidos++
                }
                animJ = -1; invalidate(); alAcabar()
            }
        })
        anim.start()
    }

    /**
     * Returns (column, row) in cell units. Squares 0 and below are the start cell. Squares 63 and
     * above spread players across the goal: player 0 sits at 4.1 and player 3 at 5.9.
     */
    private fun centro(casilla: Int, ficha: Int): Pair<Float, Float> = when {
        casilla <= 0 -> 0.5f to 9.5f
        casilla >= Oca.META -> (5f + (ficha - 1.5f) * 0.6f) to 7.9f
        else -> { val rc = CASILLAS[casilla]!!; rc.second + 0.5f to rc.first + 0.5f }
    }

    override fun onDraw(cv: Canvas) {
        // Only the width is used, so the board is laid out as a square of 10 cells, with a 6%
        // inset on each tile.
        val W = width.toFloat(); val cs = W / 10f; val m = cs * 0.06f
        // fondo y panel central
        p.style = Paint.Style.FILL; p.color = 0xFFFFF8E1.toInt()
        cv.drawRoundRect(0f, 0f, W, W, cs * 0.5f, cs * 0.5f, p)
        p.color = 0xFFC8E6C9.toInt()
        cv.drawRoundRect(cs * 2 + m, cs * 2 + m, cs * 8 - m, cs * 8 - m, cs * 0.4f, cs * 0.4f, p)
        p.color = 0xFF81D4FA.toInt()
        cv.drawRoundRect(cs * 2 + m, cs * 2 + m, cs * 8 - m, cs * 4.2f, cs * 0.4f, cs * 0.4f, p)
        p.color = 0xFFFFEE58.toInt()
        cv.drawCircle(cs * 6.8f, cs * 3.0f, cs * 0.55f, p)
        p.textAlign = Paint.Align.CENTER
        dibujarOca(cv, cs * 5f, cs * 5.1f, cs * 2.4f)
        // meta: casilla 63
        p.color = 0xFFC62828.toInt()
        cv.drawCircle(cs * 5f, cs * 7.0f, cs * 0.55f, p)
        p.color = 0xFFFFFFFF.toInt(); p.textSize = cs * 0.6f; p.isFakeBoldText = true
        cv.drawText("63", cs * 5f, cs * 7.2f, p)
        // árboles
        p.textSize = cs * 0.6f
        for (ai in 6 until 8) cv.drawText("🌳", cs * 1.5f, (ai + 0.75f) * cs, p)
        // casillas
        for ((k, rc) in CASILLAS) {
            val (y, x) = rc
            val x1 = x * cs + m; val y1 = y * cs + m
            val x2 = (x + 1) * cs - m; val y2 = (y + 1) * cs - m
            val esOca = k in Oca.OCAS
            val tieneP = k in Oca.ESPECIALES
            p.style = Paint.Style.FILL
            // Goose squares take priority over labelled squares, which take priority over the
            // cycling palette.
            p.color = when {
                esOca -> 0xFFE53935.toInt(); tieneP -> 0xFFFFFFFF.toInt()
                else -> COLORES[k % COLORES.size]
            }
            cv.drawRoundRect(x1, y1, x2, y2, cs * 0.18f, cs * 0.18f, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f
            p.color = 0x55000000.toInt()
            cv.drawRoundRect(x1, y1, x2, y2, cs * 0.18f, cs * 0.18f, p)
            p.style = Paint.Style.FILL
            if (esOca) dibujarOca(cv, (x1 + x2) / 2, (y1 + y2) / 2 + cs * 0.1f, cs * 0.62f)
            if (!esOca && tieneP) {
                p.textSize = cs * 0.5f; p.color = 0xFF000000.toInt()
                cv.drawText(Oca.ESPECIALES[k]!!, (x1 + x2) / 2, y2 - cs * 0.14f, p)
            }
            p.textSize = cs * 0.3f; p.isFakeBoldText = true
            p.color = if (esOca) 0xFFFFFFFF.toInt() else 0xFF263238.toInt()
            cv.drawText("$k", x1 + cs * 0.22f, y1 + cs * 0.32f, p)
        }
        p.textSize = cs * 0.2f; p.isFakeBoldText = true
        p.color = 0xFF1B5E20.toInt()
        cv.drawText("SALIDA", cs * 0.5f, cs * 9.88f, p)
        // fichas (con fases aéreas durante la animación)
        val pos = s.optJSONArray("pos") ?: return
        val tinta = intArrayOf(0xFFFBC02D.toInt(), 0xFF1E88E5.toInt(), 0xFFE53935.toInt(), 0xFF43A047.toInt())
        val fuera = Oca.fuera(s)
        for (j in 0 until pos.length()) {
            if (j in fuera) continue
            val casilla = pos.optInt(j)
            val (cx, cy) = centro(casilla, j)
            var (px, py) = Pair(cx * cs, cy * cs)
            // Indices of every player still in play that shares this square.
            val pila = pos.let { _ -> (0 until pos.length()).filter { !(it in fuera) && pos.optInt(it) == casilla } }
            var off = 0f
            // Spreads a stack evenly around the centre. Three tokens get offsets of -0.22, 0 and
            // +0.22 cells. Square 63 is skipped because centro already separates tokens there.
            if (pila.size > 1 && casilla < Oca.META) off = (pila.indexOf(j) - (pila.size - 1) / 2f) * 0.22f * cs
            if (j == animJ) {
                var dir = tiempo; var t = 0
                // Finds the current hop, capped at the last one, so after the end f clamps to 1 at
                // the final square.
                while (t < tramos.size - 1 && dir >= tramos[t]) { dir -= tramos[t] ; t++ }
                val f = (dir / tramos[t]).coerceIn(0f, 1f)
                val (ax, ay) = centro(camino[t], j); val (bx, by) = centro(camino[t + 1], j)
                // Long hops (450 ms) arc 1.4 cells high and normal ones 0.45. The term sin(f·π)
                // peaks at mid-hop.
                val altura = if (tramos[t] > 200) 1.4f else 0.45f
                px = (ax + (bx - ax) * f) * cs
                py = (ay + (by - ay) * f - sin(f * PI).toFloat() * altura) * cs
                // The moving token follows its arc without the stack offset.
                off = 0f
            }
            p.style = Paint.Style.FILL
            // Draws a white halo, then the player colour, then a black outline.
            p.color = 0xFFFFFFFF.toInt(); cv.drawCircle(px + off, py + cs * 0.05f, cs * 0.33f, p)
            p.color = tinta[j]; cv.drawCircle(px + off, py + cs * 0.05f, cs * 0.27f, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 3f; p.color = 0xFF000000.toInt()
            cv.drawCircle(px + off, py + cs * 0.05f, cs * 0.27f, p)
        }
        // The Paint is shared across draws, so bold is reset for the next frame.
        p.isFakeBoldText = false
    }
}
