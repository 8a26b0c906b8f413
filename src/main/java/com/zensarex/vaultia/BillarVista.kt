/*
 * Draws a top-down pool table in a View and lets the user aim the cue ball by dragging across it.
 * Ball positions in pos are table units on a 254000 by 127000 table. onDraw turns them into pixels
 * with esc, ox and oy, which it recomputes on every pass, and onTouchEvent reuses those same
 * values to map touches back. animar swaps pos frame by frame on the main looper, and aiming, the
 * aim lines and the cue stay hidden until cuadros is cleared again.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

/**
 * BillarVista: mesa de billar vista desde arriba.
 *
 * Dibuja el marco, el paño, los diamantes, las troneras (con la marcada como
 * objetivo), las bolas, la línea de apuntado con su fantasma y el taco, y
 * reproduce animaciones de posiciones fotograma a fotograma.
 */
class BillarVista(c: Context) : View(c) {

    companion object {
        /**
         * Indexed by ball number 0..15, and entries 9..15 repeat the colors of 1..7, which
         * pintarBola draws as striped balls.
         */
        val COLOR_BOLA = intArrayOf(
            0xFFFAFAF5.toInt(), 0xFFF9C80E.toInt(), 0xFF1E5BC6.toInt(), 0xFFD7263D.toInt(),
            0xFF5B2A86.toInt(), 0xFFF46036.toInt(), 0xFF1B998B.toInt(), 0xFF7A1F1F.toInt(),
            0xFF111111.toInt(), 0xFFF9C80E.toInt(), 0xFF1E5BC6.toInt(), 0xFFD7263D.toInt(),
            0xFF5B2A86.toInt(), 0xFFF46036.toInt(), 0xFF1B998B.toInt(), 0xFF7A1F1F.toInt()
        )

        /** Pinta la bola [i]: sombra, color (con banda si es rayada, i >= 9), su número
         *  en un círculo blanco si i > 0 y un brillo. */
        fun pintarBola(cv: Canvas, p: Paint, i: Int, x: Float, y: Float, r: Float) {
            p.style = Paint.Style.FILL
            // Clears any shader left by the caller so the shadow and ball body are drawn in flat
            // color; on return the paint keeps FILL style, centered text and a bold typeface.
            p.shader = null
            p.color = 0x40000000
            cv.drawCircle(x + r * 0.18f, y + r * 0.22f, r, p)
            if (i >= 9) {
                p.color = 0xFFFAFAF5.toInt()
                cv.drawCircle(x, y, r, p)
                // The clip keeps the band rectangle, 1.2 radii tall, inside the ball circle, and
                // restore removes the clip again.
                cv.save()
                val path = Path()
                path.addCircle(x, y, r, Path.Direction.CW)
                cv.clipPath(path)
                p.color = COLOR_BOLA[i]
                cv.drawRect(x - r, y - r * 0.6f, x + r, y + r * 0.6f, p)
                cv.restore()
            } else {
                p.color = COLOR_BOLA[i]
                cv.drawCircle(x, y, r, p)
            }
            if (i > 0) {
                p.color = 0xFFFFFFFF.toInt()
                cv.drawCircle(x, y, r * 0.5f, p)
                p.color = 0xFF111111.toInt()
                p.textAlign = Paint.Align.CENTER
                p.typeface = Typeface.DEFAULT_BOLD
                // Two-digit numbers (10..15) get a smaller text size so they fit inside the white
                // disc.
                p.textSize = r * (if (i > 9) 0.62f else 0.78f)
                // drawText places the baseline at y, so shifting it down by 0.36 of the text size
                // roughly centers the digits vertically.
                cv.drawText(i.toString(), x, y + p.textSize * 0.36f, p)
            }
            p.color = 0x88FFFFFF.toInt()
            cv.drawCircle(x - r * 0.35f, y - r * 0.4f, r * 0.2f, p)
        }
    }

    /**
     * Slot i holds ball i as an array read at [0] for x and [1] for y, and slot 0 is the cue ball;
     * a null slot is neither drawn nor aimed at.
     */
    var pos: Array<LongArray?> = arrayOfNulls(16)
    var puedeApuntar = false
    val animando: Boolean get() = cuadros != null
    /**
     * Unit aim vector, set only when a drag moves it, and it starts pointing toward +x.
     */
    var dirX = 1.0; var dirY = 0.0

    /**
     * Index into Billar.TRONERAS; any value outside that range, such as the default -1, draws no
     * target marker.
     */
    var troneraObjetivo = -1
        set(v) { field = v; invalidate() }

    /** Retroceso del taco: separa la punta del taco de la bola blanca. */
    var retroceso = 0f
        set(v) { field = v; invalidate() }

    /** Se invoca cada vez que el usuario cambia la dirección de apuntado. */
    var alApuntar: (() -> Unit)? = null

    private val manejador = Handler(Looper.getMainLooper())

    private var cuadros: List<Array<LongArray?>>? = null
    /**
     * Index of the next frame that the runnable will show.
     */
    private var cuadro = 0
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Written by onDraw; until the first draw they stay at scale 1 and offset 0, so touches made
     * earlier map wrongly.
     */
    private var esc = 1f; private var ox = 0f; private var oy = 0f
    private var borde = 0f
    /**
     * Ball index the ghost ball hits, set by fantasma while drawing, or -1 if it hits none.
     */
    private var tocada = -1

    /**
     * Reproduce la lista de posiciones, un fotograma cada 16 ms; al terminar deja
     * la última y llama a [alAcabar].
     */
    fun animar(lista: List<Array<LongArray?>>, alAcabar: () -> Unit) {
        cuadros = lista; cuadro = 0
        // Drops the frames of any earlier animation still pending, so a new call restarts cleanly,
        // and the earlier alAcabar never runs.
        manejador.removeCallbacksAndMessages(null)
        val paso = object : Runnable {
            override fun run() {
                val l = cuadros ?: return
                if (cuadro >= l.size) {
                    // Once every frame has been shown, the last one stays in pos, so the list must
                    // not be empty; at 16 ms per frame, 60 frames take about a second.
                    cuadros = null; pos = l.last(); invalidate(); alAcabar(); return
                }
                pos = l[cuadro]; cuadro++; invalidate()
                manejador.postDelayed(this, 16L)
            }
        }
        manejador.post(paso)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels pending frames so the runnable does not keep changing a detached view; alAcabar
        // is then not called.
        manejador.removeCallbacksAndMessages(null)
        cuadros?.lastOrNull()?.let { pos = it }; cuadros = null
    }

    /** Geometría de la mesa para una vista de [w]x[h] px.
     *  Devuelve [yBordeInferior, borde, xIzquierda, ancho] en px. */
    fun bandaAbajo(w: Int, h: Int): FloatArray {
        // Same fit as onDraw. For w=1000 and h=600: borde=36, esc=min(928/254000, 528/127000),
        // tw=928, th=464, so the result is [532, 36, 36, 928].
        val borde = minOf(w, h) * 0.06f
        val esc = minOf((w - 2 * borde) / 254_000f, (h - 2 * borde) / 127_000f)
        val tw = 254_000f * esc; val th = 127_000f * esc
        return floatArrayOf((h - th) / 2f + th, borde, (w - tw) / 2f, tw)
    }

    private fun toScreenX(v: Long) = ox + v * esc
    private fun toScreenY(v: Long) = oy + v * esc

    /**
     * Arrastrar sobre el tablero APUNTA: la dirección va del dedo a la bola blanca,
     * se redibuja y se avisa con [alApuntar]. Solo cuenta si el dedo está lo bastante
     * lejos de la bola blanca.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!puedeApuntar || animando) return false
        val b = pos[0] ?: return false
        val x = (e.x - ox) / esc
        val y = (e.y - oy) / esc
        // Points from the finger toward the cue ball, so the shot goes away from the finger, like
        // pulling a cue back.
        val dx = b[0] - x; val dy = b[1] - y
        val m = Math.sqrt((dx * dx + dy * dy).toDouble())
        // Stops a scrolling parent from taking over the drag once it has started on the table.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        // Within 3420 units (1.2 times 2850) the aim stays the same, but the event is still
        // consumed.
        if (m > 3420.0) {
            dirX = dx / m; dirY = dy / m
            invalidate()
            alApuntar?.invoke()
        }
        return true
    }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The table keeps its 2:1 ratio and is centered, with a frame 6% of the smaller side wide.
        borde = minOf(w, h) * 0.06f
        val esc = minOf((w - 2 * borde) / 254_000f, (h - 2 * borde) / 127_000f)
        this.esc = esc
        val tw = 254_000f * esc; val th = 127_000f * esc
        ox = (w - tw) / 2f; oy = (h - th) / 2f

        p.style = Paint.Style.FILL; p.shader = null; p.pathEffect = null
        p.color = 0xFF5D3A1A.toInt()
        val marco = RectF(ox - borde, oy - borde, ox + tw + borde, oy + th + borde)
        cv.drawRoundRect(marco, borde * 0.8f, borde * 0.8f, p)
        p.color = 0xFF1F7A3A.toInt()
        cv.drawRect(ox, oy, ox + tw, oy + th, p)
        p.shader = RadialGradient(ox + tw / 2, oy + th * 0.45f, tw * 0.65f,
            0x22ffffff, 0x33000000, Shader.TileMode.CLAMP)
        cv.drawRect(ox, oy, ox + tw, oy + th, p)
        p.shader = null

        p.color = 0xFFE8D9B0.toInt()
        // Diamonds sit in the middle of the frame: seven on each long rail at eighths and three on
        // each short rail at quarters.
        for (i in 1..7) {
            val x = ox + tw * i / 8
            cv.drawCircle(x, oy - borde / 2, borde * 0.09f, p)
            cv.drawCircle(x, oy + th + borde / 2, borde * 0.09f, p)
        }
        for (i in 1..3) {
            val y = oy + th * i / 4
            cv.drawCircle(ox - borde / 2, y, borde * 0.09f, p)
            cv.drawCircle(ox + tw + borde / 2, y, borde * 0.09f, p)
        }

        // Troneras + la marcada para la tirada.
        p.color = 0xFF0B0B0B.toInt()
        // Pockets are drawn 1.75 times the 2850-unit radius that is also used for every ball.
        for (t in Billar.TRONERAS) cv.drawCircle(toScreenX(t[0]), toScreenY(t[1]), 2850L * esc * 1.75f, p)
        val rt = 2850L * esc
        if (troneraObjetivo in Billar.TRONERAS.indices) {
            val t = Billar.TRONERAS[troneraObjetivo]
            val tx = toScreenX(t[0]); val ty = toScreenY(t[1])
            p.style = Paint.Style.STROKE
            p.strokeWidth = rt * 0.35f
            p.color = 0xFFFFEB3B.toInt()
            cv.drawCircle(tx, ty, rt * 2.4f, p)
            p.strokeWidth = rt * 0.15f
            p.color = 0x88FFEB3B.toInt()
            cv.drawCircle(tx, ty, rt * 3.1f, p)
            p.style = Paint.Style.FILL
            // Places a small 8 ball diagonally inward from the target pocket; a pocket at x=127000
            // gets no horizontal shift.
            val dx = if (t[0] < 127_000L) 1 else if (t[0] > 127_000L) -1 else 0
            val dy = if (t[1] < 63_500L) 1 else -1
            pintarBola(cv, p, 8, tx + dx * rt * 3.4f, ty + dy * rt * 3.4f, rt * 0.95f)
        }

        val b0 = pos[0]
        if (puedeApuntar && !animando && b0 != null) {
            // Must run before the block below, because it sets tocada.
            val (fx, fy) = fantasma(b0)
            p.style = Paint.Style.STROKE
            p.strokeWidth = rt * 0.18f
            p.color = 0xDDFFFFFF.toInt()
            p.pathEffect = DashPathEffect(floatArrayOf(rt * 0.6f, rt * 0.6f), 0f)
            cv.drawLine(toScreenX(b0[0]), toScreenY(b0[1]),
                ox + fx * esc, oy + fy * esc, p)
            p.pathEffect = DashPathEffect(floatArrayOf(rt * 0.3f, rt * 0.3f), 0f)
            cv.drawCircle(ox + fx * esc, oy + fy * esc, rt, p)
            if (tocada in 1..15) {
                val bj = pos[tocada]
                if (bj != null) {
                    // Points from the ghost center to the hit ball's center, the path the hit ball
                    // takes, drawn 19950 units (7 radii) long; qm is at least 1, so the division
                    // never uses zero.
                    val qx = bj[0] - fx; val qy = bj[1] - fy
                    val qm = Math.sqrt((qx * qx + qy * qy).toDouble()).toFloat().coerceAtLeast(1f)
                    p.color = 0xEEFFEB3B.toInt()
                    p.strokeWidth = rt * 0.2f
                    p.pathEffect = DashPathEffect(floatArrayOf(rt * 0.5f, rt * 0.4f), 0f)
                    cv.drawLine(toScreenX(bj[0]), toScreenY(bj[1]),
                        toScreenX(bj[0]) + qx / qm * 19950f * esc,
                        toScreenY(bj[1]) + qy / qm * 19950f * esc, p)
                }
            }
            p.pathEffect = null
            p.style = Paint.Style.FILL
        }

        // Drawn from high to low so the cue ball ends up on top.
        for (i in 15 downTo 0) {
            pos[i]?.let { pintarBola(cv, p, i, toScreenX(it[0]), toScreenY(it[1]), rt) }
        }

        if (puedeApuntar && !animando && b0 != null) {
            val cx = toScreenX(b0[0]); val cy = toScreenY(b0[1])
            // Gap between the cue tip and the ball center: 1.6 radii at retroceso 0 and 7.6 at
            // retroceso 1.
            val grosor = rt * 1.6f + retroceso * rt * 6f
            val largo = minOf(w, h) * 0.90f
            // The cue extends opposite the aim, 90% of the smaller view side long, with a
            // 0.9-radius blue tip.
            val tx = cx - dirX.toFloat() * grosor; val ty = cy - dirY.toFloat() * grosor
            val ex = tx - dirX.toFloat() * largo; val ey = ty - dirY.toFloat() * largo
            p.style = Paint.Style.STROKE
            p.strokeCap = Paint.Cap.ROUND
            p.strokeWidth = rt * 0.55f
            p.shader = LinearGradient(tx, ty, ex, ey,
                0xFFE0C090.toInt(), 0xFF3E2410.toInt(), Shader.TileMode.CLAMP)
            cv.drawLine(tx, ty, ex, ey, p)
            p.shader = null
            p.strokeWidth = rt * 0.5f
            p.color = 0xFF2E6FB0.toInt()
            cv.drawLine(tx, ty, tx - dirX.toFloat() * rt * 0.9f, ty - dirY.toFloat() * rt * 0.9f, p)
            p.style = Paint.Style.FILL
            p.strokeCap = Paint.Cap.BUTT
        }
    }

    /**
     * Fantasma de la apuntada: avanza desde la bola [b] en la dirección de apuntado
     * hasta la primera bola cuyo centro pase a menos de dos radios (la guarda en
     * `tocada`); si no toca ninguna, hasta la banda.
     */
    private fun fantasma(b: LongArray): Pair<Float, Float> {
        val bx = b[0].toDouble(); val by = b[1].toDouble()
        tocada = -1
        // Stays at MAX_VALUE for a purely horizontal aim, so only tx can win.
        var ty = Double.MAX_VALUE
        var tMin = Double.MAX_VALUE
        for (i in 1..15) {
            val o = pos[i] ?: continue
            val dx = o[0] - bx; val dy = o[1] - by
            val proy = dirX * dx + dirY * dy
            if (proy <= 0.0) continue
            // Squared distance between ball i's center and the ray, checked against 5700² =
            // 3.249E7, two radii of 2850.
            val perp2 = dx * dx + dy * dy - proy * proy
            if (perp2 > 3.249E7) continue
            // Distance to the point where the two balls would touch; for a ball dead ahead at
            // 20000 units it gives 20000 - 5700 = 14300.
            val t = proy - Math.sqrt(3.249E7 - perp2)
            if (t < tMin) { tocada = i; tMin = t }
        }
        // With no ball hit, the ghost stops at the rail, 2850 units inside each edge, which is
        // where a ball center meets the cushion.
        if (tMin == Double.MAX_VALUE) {
            val tx = when {
                dirX > 0.0 -> (251_150L - bx) / dirX
                dirX < 0.0 -> (2_850L - bx) / dirX
                else -> Double.MAX_VALUE
            }
            if (dirY > 0.0) ty = (124_150L - by) / dirY
            else if (dirY < 0.0) ty = (2_850L - by) / dirY
            // The first rail reached along the ray gives the stopping distance.
            tMin = minOf(tx, ty)
        }
        return (bx + dirX * tMin).toFloat() to (by + dirY * tMin).toFloat()
    }

}
