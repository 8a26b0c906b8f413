/*
 * Custom View that fits the 9×10 board into its size, paints it from caller-set fields and turns
 * touches into cell indices. The caller fills `modo`, `estados`, `minas`, `numero`, `banderas` and
 * `bloqueadas`, which are read only in `onDraw`. On a touch, ACTION_DOWN records the cell and
 * schedules `largo`. ACTION_UP fires `alTocar` only if the finger is still on that cell and the
 * long press has not fired. Leaving the cell or a cancel aborts both callbacks. Both paths call
 * `medir` first, so hits use the same geometry as the drawing.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/** Tablero de minas: dibujo y toques; el juego, en [Minas]. */
class MinasVista(c: Context) : View(c) {
    /**
     * One Paint is shared by every shape, so style, colour and stroke are set before each use.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Side of one square cell in pixels; `x0`/`y0` offset the board to centre it.
     */
    private var lado = 0f
    private var x0 = 0f
    private var y0 = 0f

    /** "jugar" (despejar) | "esconder" (poner las minas) | "ver" (solo mirar, sin toques). */
    var modo = "jugar"

    /** Casillas pintadas aparte en `esconder`. */
    var bloqueadas: Set<Int> = emptySet()

    /** El mapa que se pinta, como [Minas.abiertas]: '.' cerrada, 'o' segura, 'x' pisada. */
    var estados = ".".repeat(Minas.N)

    /** Las minas que se pintan fuera de `jugar`. */
    var minas: Set<Int> = emptySet()
    /**
     * Returns the count shown on an opened cell; 0 draws nothing.
     */
    var numero: (Int) -> Int = { 0 }

    /** Las banderas, pintadas solo en `jugar`. */
    var banderas: Set<Int> = emptySet()
    var alTocar: ((Int) -> Unit)? = null
    var alLargo: ((Int) -> Unit)? = null
    private var abajoEn = 0L
    private var abajoCasilla = -1
    /**
     * Runs 420 ms after ACTION_DOWN unless removed by up, move or cancel.
     */
    private val largo = Runnable {
        val c = abajoCasilla
        if (c >= 0) {
            abajoCasilla = -1   // ya se entregó: que el dedo no dispare `alTocar`
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            alLargo?.invoke(c)
        }
    }

    /**
     * Indexed by the neighbour count 1..8; slot 0 is never read because only n > 0 is drawn.
     */
    private val COLN = intArrayOf(
        0, 0xFF1565C0.toInt(), 0xFF2E7D32.toInt(), 0xFFC62828.toInt(),
        0xFF4A148C.toInt(), 0xFF6D4C41.toInt(), 0xFF00838F.toInt(),
        0xFF212121.toInt(), 0xFF616161.toInt(),
    )

    init {
        contentDescription = "Campo del buscaminas"
    }

    private fun medir() {
        // For example, 900×1200 px gives lado = min(100, 120) = 100, x0 = 0 and y0 = (1200-1000)/2
        // = 100.
        lado = minOf(width / Minas.COLS.toFloat(), height / Minas.FILAS.toFloat())
        x0 = (width - lado * Minas.COLS) / 2f
        y0 = (height - lado * Minas.FILAS) / 2f
    }

    private fun casilla(tx: Float, ty: Float): Int {
        // `toInt` truncates toward zero, so a point just left of x0 would yield column 0. The
        // explicit `tx < x0` test catches it.
        val c = ((tx - x0) / lado).toInt()
        val fi = ((ty - y0) / lado).toInt()
        if (tx < x0 || ty < y0 || c !in 0 until Minas.COLS || fi !in 0 until Minas.FILAS) return -1
        return fi * Minas.COLS + c
    }

    /**
     * Toque corto: [alTocar]; mantener 420 ms en `jugar`: [alLargo]. Se anula si el dedo
     * sale de la casilla.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false drops the rest of the gesture. Without `alTocar` the board takes no
        // touches.
        if (modo == "ver" || alTocar == null) return false
        medir()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val c = casilla(e.x, e.y)
                abajoCasilla = c
                abajoEn = System.currentTimeMillis()
                // Long press is scheduled only in "jugar"; in "esconder" only taps reach the
                // caller.
                if (c >= 0 && modo == "jugar") postDelayed(largo, 420)
            }

            MotionEvent.ACTION_UP -> {
                removeCallbacks(largo)
                val c = abajoCasilla
                abajoCasilla = -1
                // After `largo` fired, `abajoCasilla` is -1, so no tap follows a long press.
                if (c >= 0 && casilla(e.x, e.y) == c) alTocar?.invoke(c)
            }

            MotionEvent.ACTION_MOVE -> if (casilla(e.x, e.y) != abajoCasilla) {
                removeCallbacks(largo)
                abajoCasilla = -1
            }

            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(largo)
                abajoCasilla = -1
            }
        }
        return true
    }

    override fun onDraw(can: Canvas) {
        medir()
        val fino = lado * 0.12f
        for (i in 0 until Minas.N) {
            val fi = i / Minas.COLS
            val ci = i % Minas.COLS
            val xx = x0 + ci * lado
            val yy = y0 + fi * lado
            val ajedrez = (fi + ci) % 2 == 0
            // A short `estados` string is read as closed cells.
            val ab = estados.getOrElse(i) { '.' }
            // Fondo de la casilla según su estado, en damero.
            p.style = Paint.Style.FILL
            p.color = when {
                ab == 'o' -> if (ajedrez) 0xFFEFE6D2.toInt() else 0xFFE5DAC1.toInt()
                ab == 'x' -> 0xFFFFCDD2.toInt()
                // Highlighted only while closed and only in "esconder".
                modo == "esconder" && i in bloqueadas -> if (ajedrez) 0xFFC5E1A5.toInt() else 0xFFB8D893.toInt()
                else -> if (ajedrez) 0xFFAED581.toInt() else 0xFF9CCC65.toInt()
            }
            can.drawRect(xx, yy, xx + lado, yy + lado, p)
            val cx = xx + lado / 2f
            val cy = yy + lado / 2f
            when {
                // The branches are exclusive and checked in order: mine first, then number, then
                // flag. A flag therefore shows only on a closed cell.
                ab == 'x' || (modo != "jugar" && i in minas) -> {
                    p.color = if (ab == 'x') 0xFFE53935.toInt() else 0xFF37474F.toInt()
                    can.drawCircle(cx, cy, lado * 0.28f, p)
                    p.strokeWidth = lado * 0.07f
                    p.style = Paint.Style.STROKE
                    for (g in 0 until 4) {
                        // Four lines at 0°, 45°, 90° and 135° through the centre draw eight
                        // spikes.
                        val a = g * Math.PI / 4
                        val dx = (cos(a) * lado * 0.38).toFloat()
                        val dy = (sin(a) * lado * 0.38).toFloat()
                        can.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, p)
                    }
                    p.style = Paint.Style.FILL
                    p.color = 0xAAFFFFFF.toInt()
                    can.drawCircle(cx - lado * 0.08f, cy - lado * 0.08f, lado * 0.07f, p)
                    if (modo == "ver" && ab != 'x') {
                        estados.getOrElse(i) { '.' }
                    }
                }

                ab == 'o' -> {
                    val n = numero(i)
                    if (n > 0) {
                        p.color = COLN[n]
                        p.textAlign = Paint.Align.CENTER
                        p.typeface = Typeface.DEFAULT_BOLD
                        p.textSize = lado * 0.62f
                        // The baseline is lowered by about a third of the text size to centre the
                        // digit vertically.
                        can.drawText(n.toString(), cx, cy + p.textSize * 0.36f, p)
                    }
                }

                modo == "jugar" && i in banderas -> {
                    // Bandera: mástil y triángulo.
                    p.color = 0xFF333333.toInt()
                    p.strokeWidth = lado * 0.06f
                    p.style = Paint.Style.STROKE
                    can.drawLine(xx + lado * 0.36f, yy + lado * 0.2f, xx + lado * 0.36f, yy + lado * 0.82f, p)
                    p.style = Paint.Style.FILL
                    p.color = 0xFFE53935.toInt()
                    val tri = Path().apply {
                        moveTo(xx + lado * 0.38f, yy + lado * 0.2f)
                        lineTo(xx + lado * 0.76f, yy + lado * 0.34f)
                        lineTo(xx + lado * 0.38f, yy + lado * 0.48f)
                        close()
                    }
                    can.drawPath(tri, p)
                }
            }
        }
        // Marco fino alrededor del tablero.
        p.style = Paint.Style.STROKE
        // This is lado * 0.12 * 0.3, about 0.036 of a cell.
        p.strokeWidth = fino * 0.3f
        p.color = 0x22000000
        can.drawRect(x0, y0, x0 + lado * Minas.COLS, y0 + lado * Minas.FILAS, p)
    }
}
