/*
 * Draws a tracing game in which one finger stroke must follow a wavy dashed curve from the start
 * dot on the left to the goal on the right. onTouchEvent accepts only forward points and records
 * them in hecho. It counts how many fall within 22 dp of the curve and adds sparks. Once the
 * finger nears the right edge, it reports the percentage through alAcabar. onDraw paints the
 * background, guide, dots, the coloured stroke and the moving sparks from that shared state.
 * Lifting the finger mid-stroke shows a Toast and calls reiniciar.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import kotlin.math.abs
import kotlin.random.Random

/** Soldadura inspeccionada: hay que trazar la línea de soldadura de un tirón, de izquierda
 * a derecha, sin levantar el dedo. Qué tan pegados vayas te da la calidad. */
class SoldaduraVista(c: Context) : View(c) {

    /**
     * Receives the quality, 0 to 100, once per attempt when the stroke reaches the goal.
     */
    var alAcabar: (calidad: Int) -> Unit = {}

    private val d = resources.displayMetrics.density
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linea = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    /**
     * Accepted touch points in order; their x never decreases because backward points are dropped.
     */
    private val hecho = ArrayList<Pair<Float, Float>>()
    /**
     * Each spark holds x, y, x speed, y speed and frames left to live.
     */
    private val chispas = ArrayList<FloatArray>()
    private val rnd = Random(3)
    private var buenos = 0
    private var total = 0
    private var acabado = false
    /**
     * Chosen once per view and not changed by reiniciar, so retries trace the same curve.
     */
    private val semilla = Random.nextInt(1000)

    fun reiniciar() {
        hecho.clear(); buenos = 0; total = 0; acabado = false; invalidate()
    }

    /** Altura ideal de la línea de soldadura en x. */
    private fun yLinea(x: Float): Float {
        // Normalises x to 0..1 across the width. maxOf keeps a zero width before layout from
        // dividing by zero.
        val f = x / maxOf(1, width).toFloat()
        // The curve swings 18% of the height around the middle and spans 1.3 sine periods. Because
        // semilla is an integer, f = 0 always gives sin(semilla·π) = 0, so the start sits at half
        // height. An odd semilla mirrors the curve vertically.
        return height * (0.5f + 0.18f * kotlin.math.sin((f * 2.6 + semilla) * Math.PI).toFloat())
    }

    override fun onDraw(cv: Canvas) {
        cv.drawColor(0xFF455A64.toInt())

        // rejilla de mesa de taller
        pincel.color = 0xFF546E7A.toInt()
        var y = 0f
        while (y < height) { cv.drawLine(0f, y, width.toFloat(), y, pincel); y += 18 * d }

        // la línea objetivo (discontinua)
        linea.color = 0x99FFFFFF.toInt(); linea.strokeWidth = 3 * d
        linea.pathEffect = DashPathEffect(floatArrayOf(10 * d, 8 * d), 0f)
        val guia = Path(); guia.moveTo(0f, yLinea(0f))
        var gx = 0f
        while (gx <= width) { guia.lineTo(gx, yLinea(gx)); gx += 8 * d }
        cv.drawPath(guia, linea); linea.pathEffect = null

        // punto de partida y meta
        pincel.color = 0xFF66BB6A.toInt()
        cv.drawCircle(18 * d, yLinea(18 * d), 9 * d, pincel)
        pincel.color = 0xFFB3261E.toInt()
        cv.drawCircle(width - 18 * d, yLinea(width - 18 * d), 9 * d, pincel)

        // soldadura hecha (ámbar si vas bien, marrón si te sales)
        linea.strokeWidth = 9 * d
        for (i in 1 until hecho.size) {
            val (ax, ay) = hecho[i - 1]; val (bx, by) = hecho[i]
            // Each segment's colour uses its end point and the same 22 dp tolerance as the score.
            linea.color = if (abs(by - yLinea(bx)) < 22 * d) 0xFFFFAB00.toInt() else 0xFF8D6E63.toInt()
            cv.drawLine(ax, ay, bx, by, linea)
        }
        // chispas
        val it = chispas.iterator()
        while (it.hasNext()) {
            val ch = it.next()
            // Moves the spark, adds gravity to its downward speed and counts down its 20-frame
            // life.
            ch[0] += ch[2]; ch[1] += ch[3]; ch[3] += 0.6f * d; ch[4] -= 1f
            if (ch[4] <= 0f) { it.remove(); continue }
            pincel.color = 0xFFFFD54F.toInt(); cv.drawCircle(ch[0], ch[1], 2 * d, pincel)
        }

        if (total > 0) {
            pincel.color = 0xFFFFFFFF.toInt(); pincel.textSize = 16 * d
            pincel.typeface = Typeface.DEFAULT_BOLD
            // Uses integer percent; for example, 7 good points of 9 gives 77.
            cv.drawText("Calidad: ${buenos * 100 / total} %", 14 * d, 28 * d, pincel)
        }
        // Keeps asking for frames only while sparks remain, so the animation stops by itself.
        if (chispas.isNotEmpty()) postInvalidateOnAnimation()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (acabado) return true
        when (e.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val x = e.x; val y = e.y
                // hay que arrancar del punto de partida y avanzar de izquierda a derecha
                if (hecho.isEmpty() && x > width * 0.15f) return true
                // Points left of the last accepted one are ignored, neither drawn nor scored.
                if (hecho.isNotEmpty() && x < hecho.last().first) return true
                hecho.add(x to y)
                total++
                if (abs(y - yLinea(x)) < 22 * d) buenos++
                repeat(3) {
                    chispas.add(floatArrayOf(x, y, (rnd.nextFloat() - 0.5f) * 10 * d,
                        (-rnd.nextFloat()) * 6 * d, 20f))
                }
                // Finishes within 26 dp of the right edge. acabado then blocks further touches
                // until reiniciar, so alAcabar fires once per attempt.
                if (x > width - 26 * d) { acabado = true; alAcabar((buenos * 100 / maxOf(1, total)).coerceIn(0, 100)) }
                invalidate()
            }
            // Lifting after finishing does nothing, and lifting before any point was accepted does
            // not reset either.
            MotionEvent.ACTION_UP -> if (!acabado) {
                if (hecho.isNotEmpty()) {
                    Toast.makeText(context,
                        "Has levantado el dedo: empieza otra vez desde la izquierda.",
                        Toast.LENGTH_SHORT).show()
                    reiniciar()
                }
            }
        }
        return true
    }
}
