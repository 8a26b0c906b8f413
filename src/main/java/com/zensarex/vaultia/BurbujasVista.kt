/*
 * Draws a real-time bubble game on a custom View and turns touch input into a small control
 * packet. The `recibir` method stores the latest server snapshot. Each frame, `onDraw` smooths the
 * camera and cells toward that snapshot, then paints the map, cells, HUD, controls and any
 * overlay. Touches update volatile joystick axes and cumulative button counters, which `entrada`
 * packs into a JSON object for another caller to send. The animation loop runs only between
 * `arrancar` and `parar`, because each frame schedules the next one only while `corriendo` is
 * true.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tablero del juego de burbujas dibujado en nativo: joystick flotante en un lado,
 * botones de acción en el otro, marcador, clasificación y minimapa. Manda lo que
 * devuelve [entrada] y pinta el estado que llega por [recibir].
 *
 * [mapa] elige el fondo, las bolitas y el borde (1 y 2 tienen dibujo propio).
 */
class BurbujasVista(c: Context, private val mapa: Int, private val zurdo: Boolean) : View(c) {

    // ---- persistentes entre frames (suavizado) ----
    private class Bola(var x: Float, var y: Float, var r: Float, val o: Int, var vista: Long)
    /**
     * Smoothed cells keyed by the cell id from the snapshot's "c" array. They survive across
     * frames so positions can ease toward each new packet, and they are dropped as soon as a
     * packet omits them.
     */
    private val bolas = HashMap<Int, Bola>()
    /**
     * Camera centre and visible world height, eased toward the packet's "cx", "cy" and "vh". The
     * starting 1200 is half of the 2400 side that the code assumes when "L" is missing.
     */
    private var cx = 1200f
    private var cy = 1200f
    private var vh = 760f
    private var tiempo = 0f
    /**
     * Highest event id already handled. Events with an id at or below it are skipped, so each
     * event is announced once.
     */
    private var ultEvento = 0
    private var eventoTxt = ""
    private var eventoHasta = 0L
    private var misTrozos = 0
    /**
     * Stays false until the first snapshot with events has been processed, so the backlog in that
     * first packet is recorded without a banner or sound.
     */
    private var eventosVistos = false

    // ---- estado compartido con la red ----
    @Volatile private var dx = 0
    /**
     * Joystick axes in the range -100..100, written on touch and read by `entrada`. They are
     * volatile so a reader on another thread sees the latest values.
     */
    @Volatile private var dy = 0
    /**
     * Cumulative press counters for split, drop and join. They only ever increase here, so each
     * `entrada` reports the running totals instead of per-packet deltas.
     */
    @Volatile private var nDiv = 0
    @Volatile private var nSol = 0
    @Volatile private var nJun = 0
    /**
     * Per-player array indexed by player number. In each entry, index 0 is the name, 1 is the
     * colour index, 2 equal to 1 marks a bot, 3 is the avatar index, and 4 and 5 are passed on to
     * `Avatar.Info`.
     */
    private var nombres: JSONArray? = null
    /**
     * Latest snapshot, replaced whole by `recibir`. `onDraw` reads it once into a local, so a
     * frame never mixes two packets.
     */
    @Volatile private var ult: JSONObject? = null
    /**
     * Shows the reconnecting banner. `sinConexion` sets it, and any received packet clears it.
     */
    private var sinRed = false

    // pulso visual del botón al pulsar
    private var pulsadoDiv = 0L
    private var pulsadoSol = 0L
    private var pulsadoJun = 0L

    /**
     * Timestamp of the previous frame, used to compute `dt`.
     */
    private var ultMarca = 0L
    private var corriendo = false
    /**
     * The guard stops a second post loop from starting. Resetting `ultMarca` makes the first
     * frame's `dt` start from the moment of the call.
     */
    fun arrancar() { if (!corriendo) { corriendo = true; ultMarca = SystemClock.elapsedRealtime(); postInvalidateOnAnimation() } }
    /**
     * Does not invalidate anything. The loop simply stops when the next `onDraw` sees the flag is
     * false.
     */
    fun parar() { corriendo = false }
    fun sinConexion(si: Boolean) { sinRed = si }

    /** En el cartel final: «Otra vez» y «Salir» en lugar de «Volver al chat». */
    var soloContraBots = false

    /** Muestra «¡Nuevo récord personal!» en el cartel final. */
    var record = false
    var alSalir: () -> Unit = {}
    var alAcabar: (Boolean) -> Unit = {} // true = «Otra vez»
    /**
     * Final-screen button rectangles, recorded by `cartelFinal` while drawing and hit-tested by
     * `tocarFinal`. They stay null until the final screen has been drawn once.
     */
    private var zonaSalir: RectF? = null
    private var zonaOtra: RectF? = null

    /**
     * Key "a" is the view's width/height ratio, with 2 as the fallback before layout gives a
     * height.
     */
    fun entrada(): JSONObject = JSONObject()
        .put("dx", dx)
        .put("dy", dy)
        .put("d", nDiv)
        .put("e", nSol)
        .put("j", nJun)
        .put("a", if (height > 0) width.toFloat() / height else 2f)

    /**
     * Only entries that carry "p" replace the player table. Packets without it keep the previous
     * names and colours.
     */
    fun recibir(d: JSONObject) {
        sinRed = false
        d.optJSONArray("p")?.let { nombres = it }
        ult = d
    }

    /**
     * Primer jugador del «top» que no eres tú ([yo]) y cuyo número es menor que
     * [n]; `null` si no hay ninguno.
     */
    fun mejorHumanoMenos(yo: Int, n: Int): Int? {
        // Scans "top" in its given order and returns the first player number that differs from
        // `yo` and is below `n`. Missing or malformed rows are skipped.
        val top = ult?.optJSONArray("top") ?: return null
        for (i in 0 until top.length()) {
            val a = top.optJSONArray(i) ?: continue
            val o = a.optInt(0)
            if (o != yo && o < n) return o
        }
        return null
    }

    private fun nombreMio(d: JSONObject): String {
        val o = d.optInt("o")
        val n = nombre(o)
        return if (n.isEmpty()) "\u0000" else n // con nombre vacío no se reemplaza nada
    }
    /**
     * Falls back to "?" when the table or the entry is missing.
     */
    private fun nombre(o: Int): String = nombres?.optJSONArray(o)?.optString(0) ?: "?"
    /**
     * Uses the colour index from the player entry, or the player number itself when there is no
     * table. It then wraps it with modulo so any index picks an entry of `Burbujas.COLORES`.
     */
    private fun color(o: Int): Int {
        val idx = nombres?.optJSONArray(o)?.optInt(1) ?: o
        return Burbujas.COLORES[idx % Burbujas.COLORES.size]
    }
    /**
     * False when the table or entry is missing, because a null comparison with 1 fails.
     */
    private fun esBot(o: Int): Boolean = nombres?.optJSONArray(o)?.optInt(2) == 1

    // ---- utilidades ----
    private val den = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    private val linea = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val ruta = Path()

    /**
     * Joystick travel radius, 56 dp. It is also the distance at which an axis reaches ±100.
     */
    private fun radioJoy() = 56 * den
    /**
     * Fixed resting spot of the joystick, 92 dp in from the bottom corner on the player's hand
     * side.
     */
    private fun baseJoy(): Pair<Float, Float> =
        if (zurdo) Pair(width - 92 * den, height - 92 * den) else Pair(92 * den, height - 92 * den)

    /** Botones de acción, en el lado contrario al joystick. */
    private fun botonDiv(): Triple<Float, Float, Float> = if (zurdo)
        Triple(66 * den, height - 150 * den, 38 * den)
    else
        Triple(width - 66 * den, height - 150 * den, 38 * den)
    private fun botonSol(): Triple<Float, Float, Float> = if (zurdo)
        Triple(140 * den, height - 66 * den, 32 * den)
    else
        Triple(width - 140 * den, height - 66 * den, 32 * den)
    private fun botonJun(): Triple<Float, Float, Float> = if (zurdo)
        Triple(66 * den, height - 62 * den, 32 * den)
    else
        Triple(width - 66 * den, height - 62 * den, 32 * den)
    private fun botonSalir(): Triple<Float, Float, Float> =
        Triple(width - 28 * den, 28 * den, 20 * den)

    /**
     * Circular hit test against (x, y, radius), widened by `extra` dp. By default this is 8 dp of
     * slack around each button.
     */
    private fun dentro(x: Float, y: Float, b: Triple<Float, Float, Float>, extra: Float = 8f): Boolean =
        hypot((x - b.first).toDouble(), (y - b.second).toDouble()).toFloat() < b.third + extra * den

    // --------------------- toques (multitoque) ----
    private var joyId = -1
    private var joyX = 0f
    private var joyY = 0f
    private var dedoX = 0f
    private var dedoY = 0f

    /**
     * Pointer ids are tracked so the joystick stays bound to one finger while other fingers tap
     * the buttons.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Final de partida: solo los botones de debajo.
        if (ult?.optInt("fin") == 1) {
            // At game end only a lifted finger counts, and it is routed to the final-screen
            // buttons.
            if (e.actionMasked == MotionEvent.ACTION_UP) tocarFinal(e.x, e.y)
            return true
        }
        val idx = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val px = e.getX(idx)
                val py = e.getY(idx)
                // The order of the branches decides priority. A press on any button never starts
                // the joystick, and join is only hit-testable while `misTrozos` from the last
                // frame is above 1.
                when {
                    // Salir
                    dentro(px, py, botonSalir()) -> alSalir()
                    // Dividir
                    dentro(px, py, botonDiv()) -> {
                        nDiv++
                        pulsadoDiv = SystemClock.elapsedRealtime()
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    }
                    // Soltar
                    dentro(px, py, botonSol()) -> {
                        nSol++
                        pulsadoSol = SystemClock.elapsedRealtime()
                    }
                    // Juntar: solo si hay más de un trozo.
                    misTrozos > 1 && dentro(px, py, botonJun()) -> {
                        nJun++
                        pulsadoJun = SystemClock.elapsedRealtime()
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    }
                    // Joystick: si el toque cae en su lado y no hay ya un dedo en él.
                    joyId < 0 && (if (zurdo) px > width * 0.45f else px < width * 0.55f) -> {
                        // Right-handed play takes the left 55% of the width, and left-handed play
                        // takes the right 55%. The joystick anchors where the finger lands instead
                        // of at `baseJoy`.
                        joyId = e.getPointerId(idx)
                        joyX = px
                        joyY = py
                        dedoX = px
                        dedoY = py
                        calcular()
                    }
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    if (e.getPointerId(i) == joyId) {
                        dedoX = e.getX(i)
                        dedoY = e.getY(i)
                        calcular()
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                // A cancel always releases the joystick. Otherwise only lifting the finger bound
                // to it does, so lifting a button finger leaves the axes untouched.
                val soltar = e.actionMasked == MotionEvent.ACTION_CANCEL ||
                    e.getPointerId(idx) == joyId
                if (soltar) {
                    joyId = -1
                    dx = 0
                    dy = 0
                }
                return true
            }
        }
        return true
    }

    /**
     * When the finger goes beyond the radius, the anchor is dragged along the finger direction
     * until the finger sits exactly on the rim. Example with den 2: m = 112. A finger 224 px right
     * gives f = 0.5, so the anchor moves 112 px and kx becomes 112, which gives dx = 100. A finger
     * 56 px right gives dx = 50.
     */
    private fun calcular() {
        val m = radioJoy()
        var kx = dedoX - joyX
        var ky = dedoY - joyY
        val dist = hypot(kx.toDouble(), ky.toDouble()).toFloat()
        if (dist > m) {
            val f = m / dist
            joyX += kx * (1 - f)
            joyY += ky * (1 - f)
            kx = dedoX - joyX
            ky = dedoY - joyY
        }
        dx = ((kx / m) * 100f).toInt().coerceIn(-100, 100)
        dy = ((ky / m) * 100f).toInt().coerceIn(-100, 100)
    }

    // --------------------- dibujo --------------------------------------------
    private fun sx(esc: Float, x: Float) = (x - cx) * esc + width / 2f
    private fun sy(esc: Float, y: Float) = (y - cy) * esc + height / 2f
    /**
     * Radius grows with the square root of mass. For example, mass 11 gives 4 + 6·3.317 ≈ 23.9
     * world units.
     */
    private fun vbr(m: Float) = 4 + 6 * kotlin.math.sqrt(m.toDouble()).toFloat() // masa → radio

    override fun onDraw(cv: Canvas) {
        val ahora = SystemClock.elapsedRealtime()
        // The frame gap is clamped to 0–100 ms, so a stall or a clock jump cannot make the easing
        // jump.
        val dt = ((ahora - ultMarca).coerceIn(0L, 100L)) / 1000f
        ultMarca = ahora

        val d = ult
        // Suavizado exponencial de la cámara hacia lo último recibido; la altura
        // de vista va a mitad de velocidad.
        val k = 1f - exp(-10.0 * dt).toFloat()
        if (d != null) {
            cx += (d.optDouble("cx", cx.toDouble()).toFloat() - cx) * k
            cy += (d.optDouble("cy", cy.toDouble()).toFloat() - cy) * k
            vh += (d.optDouble("vh", vh.toDouble()).toFloat() - vh) * k * 0.5f
            // Time is taken directly, not smoothed. A missing "t" reads as 0.
            tiempo = d.optDouble("t", 0.0).toFloat()
        }
        // `vh` world units fill the view height. For example, a height of 760 with vh 760 gives
        // esc = 1.
        val esc = height / vh

        fondo(cv, d, esc, { sx(esc, it) }, { sy(esc, it) })

        if (d != null) {
            // World side length, defaulting to 2400. It is also used to scale the minimap in
            // `marcador`.
            val lado = d.optInt("L", 2400).toFloat()
            // pellets
            d.optJSONArray("f")?.let { f ->
                for (i in 0 until f.length()) {
                    // Each pellet is [x, y, colour]. Off-screen ones are culled with a 10 px
                    // margin, and the minimum radius keeps them visible when zoomed far out.
                    val p = f.optJSONArray(i) ?: continue
                    val x = sx(esc, p.optInt(0).toFloat())
                    val y = sy(esc, p.optInt(1).toFloat())
                    if (x < -10f || y < -10f || x > width + 10 || y > height + 10) continue
                    if (mapa == 1) tuerca(cv, x, y, max(3f, 7 * esc), p.optInt(2))
                    else { paint.color = Burbujas.COLORES[p.optInt(2) % 8]; paint.style = Paint.Style.FILL; cv.drawCircle(x, y, max(2.5f, 5 * esc), paint) }
                }
            }
            // bolitas soltadas
            d.optJSONArray("e")?.let { e ->
                for (i in 0 until e.length()) {
                    // Dropped blobs are drawn at the radius of mass 11 and are not culled.
                    val p = e.optJSONArray(i) ?: continue
                    paint.color = Burbujas.COLORES[p.optInt(2) % 8]
                    paint.style = Paint.Style.FILL
                    cv.drawCircle(sx(esc, p.optInt(0).toFloat()), sy(esc, p.optInt(1).toFloat()), vbr(11f) * esc, paint)
                }
            }
            // celdas, suavizadas entre paquetes
            vistas.clear()
            d.optJSONArray("c")?.let { c ->
                for (i in 0 until c.length()) {
                    val a = c.optJSONArray(i) ?: continue
                    // Each cell is [id, owner, x, y, r].
                    val id = a.optInt(0)
                    vistas.add(id)
                    val tx = a.optDouble(2).toFloat()
                    val ty = a.optDouble(3).toFloat()
                    val tr = a.optDouble(4).toFloat()
                    // A new cell appears at its target position with no easing, and its owner is
                    // fixed from then on. Existing cells move at 1.3×k. Because k is capped near
                    // 0.632, that factor stays below 1 and never overshoots.
                    val b = bolas[id]
                    if (b == null) bolas[id] = Bola(tx, ty, tr, a.optInt(1), ahora)
                    else { b.x += (tx - b.x) * k * 1.3f; b.y += (ty - b.y) * k * 1.3f; b.r += (tr - b.r) * k; b.vista = ahora }
                }
            }
            // Removes cells that are absent from this packet, so `bolas` always mirrors the latest
            // snapshot's ids.
            bolas.entries.removeAll { it.key !in vistas }
            // Mis trozos = los que sobrevivieron del último paquete (el botón de juntar solo importa si tienes varios).
            val yoO = d.optInt("o")
            // Read by `onTouchEvent` and `mandos` to gate the join button, so touches use the
            // count from the previous frame.
            misTrozos = bolas.values.count { it.o == yoO }
            // dibuja ordenado por radio (los grandes encima)
            orden.clear(); orden.addAll(bolas.values); if (orden.size > 1) orden.sortBy { it.r }
            for (b in orden) {
                val x = sx(esc, b.x); val y = sy(esc, b.y); val r = b.r * esc
                burbuja(cv, x, y, r, b.o, b.o == d.optInt("o"))
            }
            // erizos
            d.optJSONArray("z")?.let { z ->
                for (i in 0 until z.length()) {
                    val a = z.optJSONArray(i) ?: continue
                    // Hazards have a fixed 52-unit world radius.
                    erizo(cv, sx(esc, a.optInt(0).toFloat()), sy(esc, a.optInt(1).toFloat()), 52 * esc)
                }
            }
            marcador(cv, d, lado)
            // Runs after `marcador` each frame so new events set the banner that is drawn just
            // below.
            eventos(d, ahora)
        } else {
            textPaint.color = MUTE
            textPaint.textSize = 18 * den
            cv.drawText("Entrando en la partida…", width / 2f, height / 2f, textPaint)
        }

        // Controls are drawn even before the first packet, so the exit button is always reachable.
        mandos(cv, ahora)
        if (eventoHasta > ahora) cartel(cv, eventoTxt, width / 2f, 64 * den, 0xCC263238.toInt(), Color.WHITE, 13.5f)
        // Mientras los trozos se están juntando.
        val misVistas = d != null && d.has("junta") && d.optInt("fin") == 0
        if (misVistas) {
            cartel(cv, "🧲 Juntando…", width / 2f, height * 0.3f, 0xBF263238.toInt(), Color.WHITE, 13f)
        }
        if (sinRed) cartel(cv, "📶 Sin conexión: reintentando…", width / 2f, height / 2f - 60 * den, 0xEEE53935.toInt(), Color.WHITE, 15f)
        // Overlays come last so they cover the map, the HUD and the controls.
        if (d != null) superpuesto(cv, d)
        if (corriendo) postInvalidateOnAnimation()
    }

    /**
     * Scratch collections reused each frame, cleared at the start of the cell pass.
     */
    private val orden = ArrayList<Bola>()
    private val vistas = HashSet<Int>()

    /**
     * Draws the background for the current camera. `sx` and `sy` are the same world-to-screen
     * lambdas `onDraw` uses.
     */
    private fun fondo(cv: Canvas, d: JSONObject?, esc: Float, sx: (Float) -> Float, sy: (Float) -> Float) {
        val lado = d?.optInt("L", 2400)?.toFloat() ?: 2400f
        if (mapa == 1) {
            // Suelo en cuadros de 44 con rayitas alternas.
            cv.drawColor(0xFF9EA7AD.toInt())
            linea.color = 0x33FFFFFF
            linea.strokeWidth = max(1f, 3 * esc)
            val t = 44f
            // The tile grid starts at the tile boundary at or left of the visible edge. It
            // advances in half-tile steps of 22 and runs 40 px past the view so edge marks are not
            // cut off.
            var x0 = kotlin.math.floor(((cx - width / 2f / esc) / t).toDouble()).toFloat() * t
            while (sx(x0) < width + 40) {
                var y0 = kotlin.math.floor(((cy - height / 2f / esc) / t).toDouble()).toFloat() * t
                while (sy(y0) < height + 40) {
                    // The parity of (x0 + y0) / 44 truncated chooses the slant. With half-tile
                    // steps the quotients go 0, 0.5, 1, 1.5…, so the slant flips every two marks.
                    if ((((x0 + y0) / t).toInt() % 2 == 0)) cv.drawLine(sx(x0), sy(y0), sx(x0) + 14 * esc, sy(y0) + 6 * esc, linea)
                    else cv.drawLine(sx(x0), sy(y0) + 6 * esc, sx(x0) + 14 * esc, sy(y0), linea)
                    y0 += t / 2
                }
                x0 += t / 2
            }
            // Franja central con rayas diagonales.
            val a0 = sy(0.46f * lado); val a1 = sy(0.54f * lado)
            if (a1 > 0 && a0 < height) {
                paint.style = Paint.Style.FILL
                paint.color = 0x55FFB300
                cv.drawRect(sx(0f), a0, sx(lado), a1, paint)
                paint.color = 0x66263238
                val b = 60 * esc
                // Slanted parallelograms start one band height left of the world edge so the first
                // slant covers the left end. They stop at the world edge or at the view edge,
                // whichever is nearer.
                var bx = sx(0f) - (a1 - a0)
                while (bx < sx(lado).coerceAtMost(width.toFloat())) {
                    ruta.reset(); ruta.moveTo(bx, a1); ruta.lineTo(bx + b / 2, a1)
                    ruta.lineTo(bx + b / 2 + (a1 - a0), a0); ruta.lineTo(bx + (a1 - a0), a0); ruta.close()
                    cv.drawPath(ruta, paint)
                    bx += b
                }
            }
        } else {
            cv.drawColor(if (mapa == 2) 0xFFF6D6D5.toInt() else 0xFFF7FAF8.toInt())
            if (mapa == 2) {
                // disco
                paint.style = Paint.Style.FILL
                paint.color = 0xFFF7FAF8.toInt()
                val r = lado / 2
                cv.drawCircle(sx(r), sy(r), r * esc, paint)
            }
            linea.color = 0xFFE1E8E4.toInt()
            linea.strokeWidth = 1f
            // A 50-unit grid aligned to world multiples of 50, so lines stay fixed to the world as
            // the camera moves.
            var gx = floor(((cx - width / 2f / esc) / 50f)).toFloat() * 50f
            while (sx(gx) < width) { cv.drawLine(sx(gx), 0f, sx(gx), height.toFloat(), linea); gx += 50f }
            var gy = floor(((cy - height / 2f / esc) / 50f)).toFloat() * 50f
            while (sy(gy) < height) { cv.drawLine(0f, sy(gy), width.toFloat(), sy(gy), linea); gy += 50f }
        }
        // Borde del mundo (circular en el mapa 2).
        linea.color = 0xFF90A4AE.toInt()
        linea.strokeWidth = 5 * den
        if (mapa == 2) {
            linea.color = 0xFFE53935.toInt()
            val r = lado / 2
            cv.drawCircle(sx(r), sy(r), r * esc, linea)
            // Radio "R" en línea discontinua.
            val orb = d?.optInt("R", 0) ?: 0
            if (orb > 0 && orb < lado / 2 - 1) {
                linea.pathEffect = DashPathEffect(floatArrayOf(18 * den, 10 * den), 0f)
                linea.strokeWidth = 4 * den; cv.drawCircle(sx(lado / 2), sy(lado / 2), orb * esc, linea); linea.pathEffect = null
            }
            // The round map returns early, so the square-world shading below never applies to it.
            return
        }
        paint.style = Paint.Style.FILL
        paint.color = 0x55607D8B
        // Shades whatever lies outside the square world on each side, then outlines the world with
        // the thick stroke.
        if (sx(0f) > 0) cv.drawRect(0f, 0f, sx(0f), height.toFloat(), paint)
        if (sx(lado) < width) cv.drawRect(sx(lado), 0f, width.toFloat(), height.toFloat(), paint)
        if (sy(0f) > 0) cv.drawRect(0f, 0f, width.toFloat(), sy(0f), paint)
        if (sy(lado) < height) cv.drawRect(0f, sy(lado), width.toFloat(), height.toFloat(), paint)
        cv.drawRect(sx(0f), sy(0f), sx(lado), sy(lado), linea)
    }

    /** [Avatar.Info] de un humano con avatar, o `null` si es bot o no tiene. */
    private fun info(o: Int): Avatar.Info? {
        // Returns null for a bot or for an avatar index of 0 or less, so those players get the
        // plain drawing.
        val a = nombres?.optJSONArray(o) ?: return null
        if (a.optInt(2) == 1) return null
        val idx = a.optInt(3)
        if (idx <= 0) return null
        return Avatar.Info(idx, a.optString(0), a.optString(4), a.optLong(5))
    }

    private fun foto(o: Int, info: Avatar.Info): Bitmap? {
        // Bitmaps are cached per player number. The callback given to `Avatar.foto` drops that
        // player's entry and invalidates, so the next draw asks `Avatar.foto` again.
        fotos[o]?.let { return it }
        val b = Avatar.foto(context, info) { fotos.remove(o); invalidate() }
        if (b != null) fotos[o] = b
        return b
    }
    private val fotos = HashMap<Int, Bitmap>()

    private fun burbuja(cv: Canvas, x: Float, y: Float, r: Float, o: Int, yo: Boolean) {
        // Culls bubbles whose bounding square lies fully outside the view.
        if (x + r < 0 || y + r < 0 || x - r > width || y - r > height) return
        val c = color(o)
        // El avatar solo si la burbuja es gorda.
        val av = if (r > 9 * den) info(o) else null
        if (av != null) {
            Avatar.pintar(cv, paint, x, y, r, av, foto(o, av), c)
            // Borde oscuro, más marcado en la tuya.
            linea.color = if (yo) 0x66000000 else 0x33000000
            linea.strokeWidth = max(2f, r * 0.04f)
            linea.pathEffect = null
            // The stroke is inset by half its width so the border stays inside the bubble's
            // radius.
            cv.drawCircle(x, y, r - linea.strokeWidth / 2, linea)
            if (r > 22 * den) {
                // The label is shown above 22 dp radius. Its size is r/4.2, clamped to 10–22 dp,
                // and it is placed near the bottom edge.
                textPaint.textSize = min(22 * den, max(10 * den, r / 4.2f))
                textPaint.color = Color.WHITE
                textPaint.setShadowLayer(4f, 0f, 1f, 0xCC000000.toInt())
                cv.drawText(if (yo) "tú" else nombre(o).take(14), x, y + r * 0.84f - textPaint.textSize * 0.35f, textPaint)
                textPaint.clearShadowLayer()
            }
            return
        }
        // Sin avatar: relleno del color + sombra + borde + nombre (bots y trozos menudos).
        paint.style = Paint.Style.FILL
        paint.color = c
        cv.drawCircle(x, y, r, paint)
        paint.color = 0x22000000
        // An offset translucent disc covered by a slightly smaller, up-left disc of the same
        // colour leaves a shadow crescent on the lower right.
        cv.drawCircle(x + 0.12f * r, y + 0.16f * r, 0.86f * r, paint)
        paint.color = c
        cv.drawCircle(x - 0.04f * r, y - 0.05f * r, 0.84f * r, paint)
        linea.color = if (yo) 0x66000000 else 0x33000000
        linea.strokeWidth = max(2f, r * if (yo) 0.09f else 0.07f)
        linea.pathEffect = null
        cv.drawCircle(x, y, r - linea.strokeWidth / 2, linea)
        if (r > 15 * den) {
            // The label is shown above 15 dp radius, sized r/3.2 clamped to 10–26 dp. Shifting the
            // baseline down by a third of the size roughly centres it vertically.
            textPaint.textSize = min(26 * den, max(10 * den, r / 3.2f))
            textPaint.color = Color.WHITE
            textPaint.setShadowLayer(3f, 0f, 1f, 0x99000000.toInt())
            cv.drawText(if (yo) "tú" else nombre(o).take(14), x, y + textPaint.textSize / 3, textPaint)
            textPaint.clearShadowLayer()
        }
    }

    private fun erizo(cv: Canvas, x: Float, y: Float, r: Float) {
        if (x + r < 0 || y + r < 0 || x - r > width || y - r > height) return
        // The reset is required because the star branch appends to `ruta` without resetting and
        // the path object is shared.
        ruta.reset()
        if (mapa == 1) {
            // disco de picas
            paint.style = Paint.Style.FILL
            paint.color = 0xFF455A64.toInt()
            cv.drawCircle(x, y, r, paint)
            paint.color = 0xFF90A4AE.toInt()
            // 18 wedges at 20° steps (π/9), each 0.17 rad wide, radiate from the centre.
            for (i in 0 until 18) {
                val a = i * Math.PI / 9
                ruta.reset(); ruta.moveTo(x, y)
                ruta.lineTo(x + cos(a).toFloat() * r, y + sin(a).toFloat() * r)
                ruta.lineTo(x + cos(a + 0.17).toFloat() * r, y + sin(a + 0.17).toFloat() * r)
                ruta.close(); cv.drawPath(ruta, paint)
            }
            linea.color = 0xFF263238.toInt(); linea.strokeWidth = max(2f, 0.08f * r)
            cv.drawCircle(x, y, r, linea)
            paint.color = 0xFF263238.toInt(); cv.drawCircle(x, y, r * 0.18f, paint)
            return
        }
        // 36 vertices at 10° steps alternate between r and 0.8·r, forming a spiked outline.
        for (i in 0 until 36) {
            val a = i * Math.PI / 18
            val rr = if (i % 2 == 0) r else r * 0.8f
            val px = x + cos(a).toFloat() * rr
            val py = y + sin(a).toFloat() * rr
            if (i == 0) ruta.moveTo(px, py) else ruta.lineTo(px, py)
        }
        ruta.close()
        paint.style = Paint.Style.FILL
        paint.color = 0xFF43A047.toInt()
        cv.drawPath(ruta, paint)
        linea.color = 0xFF2E7D32.toInt()
        linea.strokeWidth = max(2f, r * 0.05f)
        cv.drawPath(ruta, linea)
    }

    /**
     * A hexagon whose fill is picked by c modulo 3, with a darker centre disc at 0.38·r.
     */
    private fun tuerca(cv: Canvas, x: Float, y: Float, r: Float, c: Int) {
        ruta.reset()
        for (i in 0 until 6) {
            val a = i * Math.PI / 3
            val px = x + cos(a).toFloat() * r; val py = y + sin(a).toFloat() * r
            if (i == 0) ruta.moveTo(px, py) else ruta.lineTo(px, py)
        }
        ruta.close()
        paint.style = Paint.Style.FILL
        paint.color = when (c % 3) { 0 -> 0xFFCFD8DC.toInt(); 1 -> 0xFFB0BEC5.toInt(); else -> 0xFFFFCA28.toInt() }
        cv.drawPath(ruta, paint)
        paint.color = 0xFF546E7A.toInt()
        cv.drawCircle(x, y, r * 0.38f, paint)
    }

    // --------------------- interfaz -------------------------------------------
    private val izq = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.LEFT }
    private val der = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.RIGHT }
    private val rect = RectF()

    private fun caja(cv: Canvas, l: Float, tp: Float, r: Float, b: Float) {
        paint.style = Paint.Style.FILL
        paint.color = 0xE6FFFFFF.toInt()
        rect.set(l, tp, r, b)
        cv.drawRoundRect(rect, 12 * den, 12 * den, paint)
    }

    /**
     * Draws the score and time box, the top-5 board and the minimap, all in screen space.
     */
    private fun marcador(cv: Canvas, d: JSONObject, lado: Float) {
        val yo = d.optJSONArray("yo")
        // Cuenta atrás si la partida tiene duración; si no, el tiempo que lleva.
        val noFin = d.optInt("dur") <= 0
        // With "dur" at 0 or below the clock counts up; otherwise it counts down and stops at 0.
        // Example: dur 180 and t 65.4 give 114 s, shown as "1:54".
        val seg = if (noFin) tiempo else (d.optInt("dur") - tiempo)
        val restante = max(0, seg.toInt())
        val izqTxt = "⭐ ${yo?.optInt(0) ?: 0}  ·  ${if (noFin) "♾️" else "⏱️"} ${restante / 60}:${"%02d".format(restante % 60)}" +
            (if (yo != null && width > height) "  ·  ${yo.optInt(1)}º de ${yo.optInt(2)}" else "")
        izq.textSize = 14 * den
        izq.color = TEXTO_OSC
        val w = izq.measureText(izqTxt) + 20 * den
        caja(cv, 10 * den, 10 * den, 10 * den + w, 42 * den)
        cv.drawText(izqTxt, 20 * den, 31 * den, izq)

        // Clasificación (top jugadores)
        val top = d.optJSONArray("top") ?: JSONArray()
        val tw = 150 * den
        val tx = width - tw - 56 * den
        // At most 5 rows. The box height is (24 + 17·rows) dp so it fits the rows exactly.
        val filas = min(5, top.length())
        caja(cv, tx, 10 * den, tx + tw, 10 * den + (24 + filas * 17) * den)
        izq.textSize = 10.5f * den
        izq.color = 0xFF607D8B.toInt()
        cv.drawText("🏆 CLASIFICACIÓN", tx + 8 * den, 26 * den, izq)
        val yoO = d.optInt("o")
        for (i in 0 until filas) {
            val f = top.optJSONArray(i) ?: continue
            val o = f.optInt(0)
            izq.textSize = 12 * den
            izq.color = if (o == yoO) 0xFF1B5E20.toInt() else TEXTO_OSC
            cv.drawText("${i + 1}. ${(if (o == yoO) "tú" else nombre(o)).take(13)}", tx + 8 * den, (43 + i * 17) * den, izq)
            der.textSize = izq.textSize; der.color = izq.color
            cv.drawText(f.optInt(1).toString(), tx + tw - 8 * den, (43 + i * 17) * den, der)
        }

        // minimapa (en vertical, debajo de la clasificación)
        val mm = 74 * den
        val vertical = width < height
        // In portrait the minimap sits under the board at the right edge; in landscape it sits to
        // the left of the board at the top.
        val mx = if (vertical) width - mm - 12 * den else tx - mm - 8 * den
        val my = if (vertical) (10 * den + (24 + filas * 17) * den + 8 * den) else (10 * den)
        caja(cv, mx, my, mx + mm, my + mm)
        if (mapa == 2) { linea.color = 0x88E53935.toInt(); linea.strokeWidth = 1.5f * den; cv.drawCircle(mx + mm / 2, my + mm / 2, mm / 2 - 3, linea) }
        d.optJSONArray("mm")?.let { mmArr ->
            for (i in 0 until mmArr.length()) {
                val p = mmArr.optJSONArray(i) ?: continue
                val o = p.optInt(0)
                paint.style = Paint.Style.FILL
                paint.color = color(o)
                // Each entry is [player, x, y, r] scaled by mm/lado, with a 2.5 dp minimum. Your
                // own entry is at least 4 dp and gets an extra ring.
                val r = max(2.5f * den, p.optInt(3) / lado * mm)
                cv.drawCircle(mx + p.optInt(1) / lado * mm, my + p.optInt(2) / lado * mm, if (o == yoO) max(r, 4 * den) else r, paint)
                if (o == yoO) { linea.color = TEXTO_OSC; linea.strokeWidth = 1.5f * den; cv.drawCircle(mx + p.optInt(1) / lado * mm, my + p.optInt(2) / lado * mm, max(r, 4 * den) + 2 * den, linea) }
            }
        }
    }

    /**
     * Events are [id, text, …] with increasing ids. Each one is shown for 2600 ms, with your own
     * name in the text replaced by "tú".
     */
    private fun eventos(d: JSONObject, ahora: Long) {
        val ev = d.optJSONArray("ev") ?: return
        for (i in 0 until ev.length()) {
            val e = ev.optJSONArray(i) ?: continue
            val id = e.optInt(0)
            if (id <= ultEvento) continue
            if (eventosVistos) {
                eventoTxt = e.optString(1).replace(nombreMio(d), "tú")
                eventoHasta = ahora + 2600
                val yoId = d.optInt("o")
                // "comer" plays when field 2 is you and field 3 is not negative; otherwise "fallo"
                // plays when field 3 is you.
                if (e.optInt(2) == yoId && e.optInt(3) >= 0) Sonidos.sonar(context, "comer")
                else if (e.optInt(3) == yoId) Sonidos.sonar(context, "fallo")
            }
            ultEvento = id
        }
        eventosVistos = true
    }

    private fun mandos(cv: Canvas, ahora: Long) {
        // salir
        val s = botonSalir()
        paint.style = Paint.Style.FILL
        paint.color = 0xE6FFFFFF.toInt()
        cv.drawCircle(s.first, s.second, s.third, paint)
        textPaint.textSize = 15 * den
        textPaint.color = TEXTO_OSC
        cv.drawText("✕", s.first, s.second + 5 * den, textPaint)
        // At game end only the exit button is drawn, matching the touch handling that ignores the
        // other controls.
        if (ult?.optInt("fin") == 1) return

        // joystick (flotante donde tocas; si no, la base fija)
        val (bx, by) = if (joyId >= 0) Pair(joyX, joyY) else baseJoy()
        paint.color = 0x18000000
        cv.drawCircle(bx, by, radioJoy(), paint)
        linea.color = 0x26000000
        linea.strokeWidth = 2 * den
        cv.drawCircle(bx, by, radioJoy(), linea)
        paint.color = 0x8C1E88E5.toInt()
        cv.drawCircle(
            if (joyId >= 0) bx + dx / 100f * radioJoy() else bx,
            if (joyId >= 0) by + dy / 100f * radioJoy() else by,
            radioJoy() * 0.42f, paint
        )

        // dividir / soltar / juntar
        botonMandos(ahora, cv, botonDiv(), 0xFF1E88E5.toInt(), "✂️", "Dividir", pulsadoDiv)
        botonMandos(ahora, cv, botonSol(), 0xFFF4511E.toInt(), "💧", "Soltar", pulsadoSol)
        // Juntar solo si tienes trozos por ahí (más de uno).
        if (misTrozos > 1) {
            val bcol = if (ult?.has("junta") == true) 0xFF1B5E20.toInt() else 0xFF2E7D32.toInt()
            botonMandos(ahora, cv, botonJun(), bcol, "🧲", "Juntar", pulsadoJun)
        }
    }

    private fun botonMandos(ahora: Long, canvas: Canvas, triple: Triple<Float, Float, Float>, color: Int, icono: String, etiqueta: String, pulsado: Long) {
        // For 140 ms after a press the button is drawn at 90% size as press feedback. The shadow
        // below is offset 3 dp.
        val pulso = if (ahora - pulsado < 140) 0.90f else 1f
        paint.color = 0x44000000
        canvas.drawCircle(triple.first, triple.second + 3 * den, triple.third * pulso, paint)
        paint.color = color
        canvas.drawCircle(triple.first, triple.second, triple.third * pulso, paint)
        textPaint.color = Color.WHITE
        textPaint.textSize = triple.third * 0.55f
        canvas.drawText(icono, triple.first, triple.second - triple.third * 0.05f, textPaint)
        textPaint.textSize = 11.5f * den
        canvas.drawText(etiqueta, triple.first, triple.second + triple.third * 0.55f, textPaint)
    }

    /**
     * A pill around centred text, 24 dp wider than the text. It spans from tam + 4 dp above the
     * baseline to 10 dp below it.
     */
    private fun cartel(cv: Canvas, txt: String, x: Float, y: Float, fondoC: Int, col: Int, tam: Float) {
        textPaint.textSize = tam * den
        val w = textPaint.measureText(txt) + 24 * den
        paint.style = Paint.Style.FILL
        paint.color = fondoC
        rect.set(x - w / 2, y - tam * den - 4 * den, x + w / 2, y + 10 * den)
        cv.drawRoundRect(rect, 12 * den, 12 * den, paint)
        textPaint.color = col
        cv.drawText(txt, x, y, textPaint)
    }

    private fun superpuesto(cv: Canvas, d: JSONObject) {
        // Priority is countdown, then death screen, then final screen. During the countdown it
        // shows floor(−t) + 1; for example, t = −2.3 shows 3.
        if (tiempo < 0 && d.optInt("fin") == 0) {
            textPaint.color = 0xFF1B5E20.toInt()
            textPaint.textSize = 90 * den
            cv.drawText("${(-tiempo).toInt() + 1}", width / 2f, height / 2f + 30 * den, textPaint)
            // Drops the first three characters of the map title before using it.
            val nombre = Burbujas.MAPAS[mapa].substring(3) // sin el icono del principio
            cartel(cv, "🫧 $nombre · ¡prepárate!", width / 2f, height / 2f - 70 * den, 0xE6FFFFFF.toInt(), TEXTO_OSC, 16f)
            return
        }
        if (d.has("muerto") && d.optInt("fin") == 0) {
            // muerto → reaparece solo
            paint.style = Paint.Style.FILL
            paint.color = 0x9E263238.toInt()
            cv.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            val w = min(width - 60 * den, 330 * den)
            val h = 190 * den
            val l = (width - w) / 2
            val t = (height - h) / 2
            caja(cv, l, t, l + w, t + h)
            textPaint.color = TEXTO_OSC
            textPaint.textSize = 30 * den
            cv.drawText("💥", width / 2f, t + 44 * den, textPaint)
            textPaint.textSize = 18 * den
            val comido = d.optString("por").ifEmpty { "alguien" }
            cv.drawText("Te ha comido $comido", width / 2f, t + 78 * den, textPaint)
            textPaint.textSize = 13 * den
            textPaint.color = 0xFF607D8B.toInt()
            cv.drawText("Llegaste a ${d.optInt("mx")} · te has comido a ${d.optInt("com")}", width / 2f, t + 102 * den, textPaint)
            textPaint.textSize = 40 * den
            textPaint.color = 0xFF1E88E5.toInt()
            // The respawn seconds are rounded up and never shown below 1.
            cv.drawText("${kotlin.math.ceil(d.optDouble("muerto")).toInt().coerceAtLeast(1)}", width / 2f, t + 150 * den, textPaint)
            textPaint.textSize = 12.5f * den
            textPaint.color = 0xFF607D8B.toInt()
            cv.drawText("Vuelves a salir pequeñito en un sitio tranquilo", width / 2f, t + 176 * den, textPaint)
            return
        }
        if (d.optInt("fin") == 1) cartelFinal(cv, d)
    }

    private fun cartelFinal(cv: Canvas, d: JSONObject) {
        paint.style = Paint.Style.FILL
        paint.color = 0xB0263238.toInt()
        cv.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        val top = d.optJSONArray("rank") ?: JSONArray()
        // Up to 8 rows. The height grows 24 dp per row but is capped to fit the view.
        val filas = min(top.length(), 8)
        val w = min(width.toFloat() - 40 * den, 380 * den)
        val h = min(height.toFloat() - 30 * den, (150 + filas * 24) * den)
        val l = (width - w) / 2
        val t = (height - h) / 2
        caja(cv, l, t, l + w, t + h)
        val yo = d.optInt("o")
        val gana = d.optInt("gana", -1)
        textPaint.color = TEXTO_OSC
        textPaint.textSize = 20 * den
        cv.drawText(
            when {
                gana == yo -> "🏆 ¡Has ganado!"
                gana >= 0 -> "🏆 Ha ganado ${nombre(gana)}"
                else -> "Fin de la partida"
            }, width / 2f, t + 34 * den, textPaint
        )
        if (record) {
            textPaint.textSize = 13 * den
            textPaint.color = 0xFFE65100.toInt()
            cv.drawText("🎉 ¡Nuevo récord personal!", width / 2f, t + 54 * den, textPaint)
        }
        izq.textSize = 10.5f * den; izq.color = 0xFF607D8B.toInt()
        der.textSize = izq.textSize; der.color = izq.color
        cv.drawText("JUGADOR", l + 16 * den, t + 76 * den, izq)
        cv.drawText("TAMAÑO", l + w - 70 * den, t + 76 * den, der)
        cv.drawText("😋", l + w - 16 * den, t + 76 * den, der)
        for (i in 0 until filas) {
            val f = top.optJSONArray(i) ?: continue
            val o = f.optInt(0)
            val y = t + 76 * den + (22 + i * 24) * den
            izq.textSize = 14 * den; der.textSize = 14 * den
            izq.color = if (o == yo) 0xFF1B5E20.toInt() else TEXTO_OSC
            der.color = izq.color
            paint.color = color(o)
            cv.drawCircle(l + 22 * den, y - 5 * den, 6 * den, paint)
            cv.drawText("${i + 1}. ${(if (o == yo) "tú" else nombre(o)).take(16)}" + (if (esBot(o)) " 🤖" else ""), l + 34 * den, y, izq)
            cv.drawText(f.optInt(1).toString(), l + w - 70 * den, y, der)
            cv.drawText(f.optInt(2).toString(), l + w - 16 * den, y, der)
        }
        // Botones al final: solo contra bots, «Otra vez» + «Salir»;
        // si no, un único botón «Volver al chat».
        val bw = if (soloContraBots) (w - 48 * den) / 2 else w - 32 * den
        val by = t + h - 52 * den
        // Button rectangles are rebuilt on every draw so hit areas always match what is on screen.
        // Two buttons split the width minus the gaps; otherwise a single button spans it.
        zonaSalir = RectF(l + 16 * den, by, l + 16 * den + bw, by + 40 * den)
        paint.color = 0xFFE8F5E9.toInt()
        cv.drawRoundRect(zonaSalir!!, 12 * den, 12 * den, paint)
        textPaint.textSize = 15 * den; textPaint.color = 0xFF1B5E20.toInt()
        cv.drawText(if (soloContraBots) "🚪 Salir" else "↩️ Volver al chat", zonaSalir!!.centerX(), zonaSalir!!.centerY() + 5 * den, textPaint)
        if (soloContraBots) {
            zonaOtra = RectF(zonaSalir!!.right + 16 * den, by, zonaSalir!!.right + 16 * den + bw, by + 40 * den)
            paint.color = 0xFF2E7D32.toInt()
            cv.drawRoundRect(zonaOtra!!, 12 * den, 12 * den, paint)
            textPaint.color = Color.WHITE
            cv.drawText("🔁 Otra vez", zonaOtra!!.centerX(), zonaOtra!!.centerY() + 5 * den, textPaint)
        } else {
            // Cleared so a stale "Otra vez" area from an earlier layout cannot trigger
            // `alAcabar(true)`.
            zonaOtra = null
        }
    }

    // toques en el cartel final: los botones de abajo
    private fun tocarFinal(x: Float, y: Float) {
        // "Otra vez" is checked first. Either the exit rectangle or the round ✕ button reports
        // false.
        if (zonaOtra?.contains(x, y) == true) { alAcabar(true); return }
        if ((zonaSalir?.contains(x, y) == true) || dentro(x, y, botonSalir()))
            alAcabar(false)
    }

    /**
     * Shared dark text colour for the HUD and the overlays.
     */
    companion object { private const val TEXTO_OSC = 0xFF263238.toInt() }
}
