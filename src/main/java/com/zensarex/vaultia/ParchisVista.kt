/*
 * Renders a parchís board on a 19×19 cell grid scaled to the view's width, reading players,
 * colours and token progress from the JSONObject s through Parchis helpers, and turns taps into
 * callbacks. onDraw paints the houses, goal lanes, centre triangle and 68-cell ring, then the
 * tokens, the destination preview, the pulsing house highlight and the dice. On every pass it
 * refills dibujadas and cajasDados, the hit areas that onTouchEvent searches. A progress value
 * maps to a spot: negative means home, 0..63 goes through Parchis.celda into celdaXY, 64..70 goes
 * to pasilloXY, and 71 or more goes to the centre. animar and the casaLuz setter run animators
 * that call invalidate on every frame.
 */
package com.zensarex.vaultia

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import org.json.JSONObject

/**
 * Tablero de parchís: cuatro casas, anillo de 68 casillas numeradas,
 * pasillos de meta, triángulo central, fichas de cada jugador y sus dados.
 */
class ParchisVista(c: Context, private val s: JSONObject) : View(c) {

    /**
     * Pairs of (player, token index) to highlight; marked tokens also win tap ties in
     * onTouchEvent. Assigning redraws at once.
     */
    var marcadas: Set<Pair<Int, Int>> = emptySet()
        set(v) { field = v; invalidate() }

    private val AZUL = 0xFF1E88E5.toInt()
    private val AMARILLO = 0xFFFBC02D.toInt()
    private val ROJO_ = 0xFFE53935.toInt()
    private val VERDE_ = 0xFF43A047.toInt()

    // --- animación de paso ---
    private var tiempo = 0f
    // Qué ficha se está moviendo y por dónde pasa.
    private var animJ = -1
    /**
     * Together with animJ, picks the single token whose drawn position is interpolated; animJ of
     * -1 means no token is animating.
     */
    private var animI = -1
    /**
     * Progress values, not ring cells: each entry is passed to the same donde mapping as a token's
     * own progress.
     */
    private var camino: List<Int> = emptyList()
    /**
     * Milliseconds per hop; animar replaces it before any animation frame reads it.
     */
    private var paso = 110L

    /**
     * The callback alCaer(k) fires once tiempo reaches (k+1)*paso, that is when the token lands on
     * cam[k+1]. Each k from 0 to cam.size-2 fires exactly once, and alAcabar runs after the last
     * one.
     */
    fun animar(j: Int, i: Int, cam: List<Int>, retraso: Long = 0L,
               alCaer: (Int) -> Unit = {}, alAcabar: () -> Unit = {}) {
        // With one cell or none there is nothing to move, so alCaer never fires and alAcabar runs
        // straight away.
        if (cam.size < 2) { alAcabar(); return }
        animJ = j; animI = i; camino = cam
        // ritmo según la longitud del recorrido
        paso = if (cam.size > 12) 90L else 150L
        tiempo = 0f
        // The duration covers the cam.size-1 hops between consecutive cells.
        val dur = paso * (cam.size - 1)
        var caidos = 0
        // avisa, una a una, de las casillas del camino que aún no se han notificado
        fun caer(hasta: Int) {
            // caidos only grows, so repeated or out-of-order frames never report the same index
            // twice.
            while (caidos < hasta) { alCaer(caidos); caidos++ }
        }
        val anim = ValueAnimator.ofFloat(0f, dur.toFloat()).apply {
            duration = dur; startDelay = retraso
            interpolator = LinearInterpolator()
            addUpdateListener {
                tiempo = it.animatedValue as Float
                invalidate()
                // Example with paso 150: at tiempo 320, hasta is 2, so alCaer(0) and alCaer(1)
                // fire if they have not already.
                caer((tiempo / paso).toInt().coerceAtMost(cam.size - 1))
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    // al terminar, avisa de las casillas que falten
                    caer(cam.size - 1)
                    // Clearing animJ makes onDraw place the token by its progress in s again.
                    animJ = -1; invalidate(); alAcabar()
                }
            })
        }
        anim.start()
    }

    // --- la luz que indica el destino ---
    // Qué casa brilla y el texto que se muestra sobre ella
    var casaLuz = -1; set(v) { field = v; if (v >= 0) latir() else latido?.cancel(); invalidate() }
    /**
     * Drawn as a label only while casaLuz is 0..3 and the text is not empty.
     */
    var casaTexto = ""
    // --- previsualización de destino ---
    // Ficha elegida (jugador, ficha) y el avance al que llegaría.
    var previaFicha: Pair<Int, Int>? = null
    /**
     * Any negative value means no destination, so no preview cell is drawn. 0..63 is a ring cell,
     * 64..70 is a goal-lane cell and 71 or more is the centre.
     */
    var previaDestino = -2
    private var pulso = 0f
    private var latido: ValueAnimator? = null
    /**
     * Drives pulso between 0 and 1 for the highlight's stroke widths.
     */
    private fun latir() {
        // Guarding on isRunning keeps repeated casaLuz assignments from stacking animators.
        if (latido?.isRunning == true) return
        latido = ValueAnimator.ofFloat(0f, 1f).apply {
            // REVERSE with INFINITE gives 1.1 s up and 1.1 s back, so the pulse breathes until
            // casaLuz goes negative or the view detaches.
            duration = 1100; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            addUpdateListener { pulso = it.animatedValue as Float; invalidate() }
            start()
        }
    }
    /**
     * Stops the endless pulse so it no longer invalidates a view that has left the window.
     */
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); latido?.cancel() }

    /**
     * The house square for a colour index, inset 0.15 cells on each side. It is used for the
     * highlight and for its tap test.
     */
    private fun rectCasa(color: Int, u: Float): RectF {
        // The colour index selects a corner: 0 is at (11,0), 1 at (0,0), 2 at (0,11) and 3 at
        // (11,11). The same offsets position the dice.
        val ox = intArrayOf(11, 0, 0, 11)[color].toFloat()
        val oy = intArrayOf(0, 0, 11, 11)[color].toFloat()
        return RectF((ox + 0.15f) * u, (oy + 0.15f) * u, (ox + 7.85f) * u, (oy + 7.85f) * u)
    }

    // --- dados dibujados, sobre la casa del jugador ---
    var dadosVal: List<Int> = emptyList()
    var dadosGiro: List<Float> = emptyList()
    /**
     * Dice are drawn only when this is 0..3 and dadosVal is not empty, so -1 hides them.
     */
    var dadosColor = -1
    /**
     * Indices into dadosVal; those dice are painted faded through an alpha layer.
     */
    var dadosUsados: Set<Int> = emptySet()
    /**
     * Indices into dadosVal passed to pintarDado as its selected flag.
     */
    var dadosElegidos: Set<Int> = emptySet()
    fun ponerDados(valores: List<Int>, giros: List<Float>, color: Int) {
        dadosVal = valores; dadosGiro = giros; dadosColor = color; invalidate()
    }

    var alTocar: ((j: Int, i: Int) -> Unit)? = null
    var alTocarDado: ((Int) -> Unit)? = null
    var alTocarCasa: (() -> Unit)? = null

    /**
     * Screen-space hit boxes, one per die in dadosVal order, rebuilt by each onDraw. The tapped
     * index goes to alTocarDado.
     */
    private val cajasDados = mutableListOf<RectF>()

    /**
     * The view renders on a software layer, so each animator invalidate redraws on the CPU.
     */
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) } // dibujo por software

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // With no callbacks set, the view falls back to default touch handling.
        if (alTocar == null && alTocarDado == null && alTocarCasa == null) return super.onTouchEvent(e)
        // Consuming DOWN is what makes the matching UP arrive here; all other actions are
        // swallowed, and only UP acts.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) return true
        if (e.actionMasked != MotionEvent.ACTION_UP) return true
        // Checked in priority order: the highlighted house first, then the dice, then the tokens.
        // The first hit returns.
        alTocarCasa?.let { f ->
            if (casaLuz >= 0 && rectCasa(casaLuz, width / 19f).contains(e.x, e.y)) {
                performClick(); f(); return true
            }
        }
        // Boxes come from the last draw, so a tap before any draw hits nothing.
        alTocarDado?.let { f ->
            cajasDados.forEachIndexed { i, r ->
                if (r.contains(e.x, e.y)) { performClick(); f(i); return true }
            }
        }
        // Candidates are tokens whose centre lies within their radius plus 0.6 cells. Unmarked
        // ones sort after marked ones because false sorts first, and ties then go to the nearest.
        alTocar?.let { f ->
        val u = width / 19f
        // Se admite un margen alrededor de cada ficha; ganan primero las marcadas
        // y, entre ellas, la más cercana al toque.
        val tap = dibujadas.filter { Math.hypot((it[2] - e.x).toDouble(), (it[3] - e.y).toDouble()) <= it[4] + u * 0.60f }
            .sortedWith(compareBy<FloatArray>(
                { !marcadas.contains(it[0].toInt() to it[1].toInt()) },
                { Math.hypot((it[2] - e.x).toDouble(), (it[3] - e.y).toDouble()) }
            ))
            .firstOrNull()
        // Any UP is consumed even when no token is near.
        if (tap != null) { performClick(); f(tap[0].toInt(), tap[1].toInt()) }
        return true }
        return true
    }
    /**
     * Called on each recognised tap so click listeners and accessibility click events still fire.
     */
    override fun performClick(): Boolean = super.performClick()

    // --- mapa de coordenadas ---
    // Posiciones en una cuadrícula de 19x19 celdas.
    companion object {
        // casilla del anillo (1..68) a su celda
        fun celdaXY(k: Int): Pair<Int, Int> = when (k) {
            in 1..8 -> Pair(19 - k, 8)
            in 9..16 -> Pair(10, 16 - k)
            // Corner cells 17, 34, 51 and 68 sit mid-edge. For example, 1 maps to (18,8), 8 to
            // (11,8), 9 to (10,7) and 16 to (10,0). Any value outside 1..67 falls to the else
            // branch, (18,9).
            17 -> Pair(9, 0)
            in 18..25 -> Pair(8, k - 18)
            in 26..33 -> Pair(33 - k, 8)
            // The arms run 18..25 down column 8, 26..33 leftward on row 8, 35..42 rightward on row
            // 10, 43..50 down column 8 from row 11, 52..59 up column 10, and 60..67 rightward on
            // row 10.
            34 -> Pair(0, 9)
            in 35..42 -> Pair(k - 35, 10)
            in 43..50 -> Pair(8, k - 32)
            51 -> Pair(9, 18)
            in 52..59 -> Pair(10, 70 - k)
            in 60..67 -> Pair(k - 49, 10)
            else -> Pair(18, 9)
        }
        // pasillo de meta de cada color hacia el centro
        fun pasilloXY(color: Int, k: Int): Pair<Int, Int> = when (color) {
            // k counts lane cells from the edge. For colour 0, k=1 is (17,9) and k=7 is (11,9),
            // the cell just outside the 3×3 centre.
            0 -> Pair(18 - k, 9)
            1 -> Pair(9, k)
            2 -> Pair(k, 9)
            else -> Pair(9, 18 - k)
        }
    }

    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Keeps the colour's RGB and replaces its alpha with a fixed partial alpha, giving the light
     * tint used for lanes and tinted ring cells.
     */
    private fun claro(c: Int) = 0x55000000 or (c and 0x00FFFFFF)

    override fun onDraw(cv: Canvas) {
        // u is one grid cell in pixels; the whole board is laid out from width, with height
        // unused.
        val u = width / 19f
        pincel.textAlign = Paint.Align.CENTER
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFFFFFFF.toInt()
        // The background is a width × width square, matching the 19u grid.
        cv.drawRect(0f, 0f, width.toFloat(), width.toFloat(), pincel)

        // casas de color
        val casas = listOf(Triple(0, 0, AZUL), Triple(11, 0, AMARILLO),
            Triple(0, 11, ROJO_), Triple(11, 11, VERDE_))
        for ((ox, oy, c) in casas) {
            pincel.style = Paint.Style.FILL; pincel.color = c
            // Each house fills its 8×8 block minus a 0.15-cell margin, matching rectCasa.
            cv.drawRoundRect(ox * u + 0.15f * u, oy * u + 0.15f * u,
                (ox + 8) * u - 0.15f * u, (oy + 8) * u - 0.15f * u, 1.2f * u, 1.2f * u, pincel)
            // círculo blanco translúcido en el centro de la casa
            pincel.color = 0xFFFFFFFF.toInt(); pincel.alpha = 110
            cv.drawCircle((ox + 4) * u, (oy + 4) * u, 2.8f * u, pincel)
            pincel.alpha = 255
        }

        // pasillos de meta en color claro
        for (k in 1..7) {
            // The lane colours follow the same colour index as hogar: index 0 yellow, 1 blue, 2
            // red and 3 green.
            listOf(Pair(pasilloXY(1, k), AZUL), Pair(pasilloXY(3, k), VERDE_),
                Pair(pasilloXY(0, k), AMARILLO), Pair(pasilloXY(2, k), ROJO_))
                .forEach { (xy, c) ->
                    pincel.style = Paint.Style.FILL; pincel.color = claro(c)
                    cv.drawRect(xy.first * u, xy.second * u, (xy.first + 1) * u, (xy.second + 1) * u, pincel)
                    pincel.style = Paint.Style.STROKE; pincel.strokeWidth = 1.2f; pincel.color = 0xFF90A4AE.toInt()
                    cv.drawRect(xy.first * u, xy.second * u, (xy.first + 1) * u, (xy.second + 1) * u, pincel)
                }
        }
        // triángulo central de colores
        fun tri(ax: Float, ay: Float, bx: Float, by: Float, c: Int) {
            // Each triangle joins one side of the 8..11 centre block to the apex (9.5, 9.5).
            val p = Path(); p.moveTo(ax * u, ay * u); p.lineTo(bx * u, by * u); p.lineTo(9.5f * u, 9.5f * u); p.close()
            pincel.style = Paint.Style.FILL; pincel.color = c; cv.drawPath(p, pincel)
        }
        // The order of these calls is free because the triangles do not overlap.
        tri(8f,8f, 11f,8f, AZUL); tri(11f,8f, 11f,11f, AMARILLO)
        tri(11f,11f, 8f,11f, VERDE_); tri(8f,11f, 8f,8f, ROJO_)

        // anillo principal con números y casillas seguras
        for (c in 1..68) {
            val (gx, gy) = celdaXY(c)
            pincel.style = Paint.Style.FILL
            // Cells 5, 22, 39 and 56, 17 apart, get a tint of one house colour; the safe-cell dot
            // below uses the same mapping at full strength.
            pincel.color = when (c) { 5 -> claro(AMARILLO); 22 -> claro(AZUL); 39 -> claro(ROJO_); 56 -> claro(VERDE_); else -> 0xFFFFFFFF.toInt() }
            cv.drawRect(gx * u, gy * u, (gx + 1) * u, (gy + 1) * u, pincel)
            pincel.style = Paint.Style.STROKE; pincel.strokeWidth = 1.2f; pincel.color = 0xFF90A4AE.toInt()
            cv.drawRect(gx * u, gy * u, (gx + 1) * u, (gy + 1) * u, pincel)
            // Safe cells from Parchis.SEGUROS get a centred dot of 0.32 cells. It is grey unless
            // the cell is one of the four tinted ones.
            if (Parchis.SEGUROS.contains(c)) {
                pincel.style = Paint.Style.FILL
                pincel.color = when (c) { 5 -> AMARILLO; 22 -> AZUL; 39 -> ROJO_; 56 -> VERDE_; else -> 0xFFB0BEC5.toInt() }
                cv.drawCircle((gx + 0.5f) * u, (gy + 0.5f) * u, 0.32f * u, pincel)
            }
            pincel.style = Paint.Style.FILL; pincel.color = 0xFF37474F.toInt()
            pincel.textSize = 0.42f * u; pincel.isFakeBoldText = true
            // The baseline sits at 0.66 of the cell so the centred digits look vertically centred.
            cv.drawText(c.toString(), (gx + 0.5f) * u, (gy + 0.66f) * u, pincel)
        }

        // centro de cada casa y punto de llegada de cada color
        val casa = arrayOf(14.5f to 3.5f, 3.5f to 3.5f, 3.5f to 14.5f, 14.5f to 14.5f)
        // Finish points, one per colour index, inside the centre block next to that colour's lane
        // end.
        val meta = arrayOf(10.3f to 9.5f, 9.5f to 8.7f, 8.7f to 9.5f, 9.5f to 10.3f)

        // --- destino previsto de la ficha elegida ---
        var previa: Pair<Float, Float>? = null
        previaFicha?.let { (pj, _) ->
            val colP = Parchis.color(s, pj)
            // Only the player of previaFicha matters here, for its colour and for Parchis.celda.
            val dp = previaDestino
            previa = when {
                dp < 0 -> null
                // This uses the same progress bands as donde, but it yields a cell's top-left
                // corner rather than its centre.
                dp <= 63 -> celdaXY(Parchis.celda(s, pj, dp)).let { it.first.toFloat() to it.second.toFloat() }
                // Example: 64 becomes lane step 1 and 70 becomes step 7.
                dp < Parchis.META -> pasilloXY(colP, dp - 63).let { it.first.toFloat() to it.second.toFloat() }
                else -> meta[colP].let { (mx, my) -> (mx - 0.5f) to (my - 0.5f) }
            }
        }
        // fondo de la casilla de destino
        previa?.let { (gx, gy) ->
            pincel.style = Paint.Style.FILL
            // The fill goes under the tokens; the dark frame is drawn after them, so it stays
            // visible over a token in that cell.
            pincel.color = 0xFFFFF59D.toInt()
            cv.drawRect(gx * u, gy * u, (gx + 1) * u, (gy + 1) * u, pincel)
        }

        // fichas en tablero
        val hogar = intArrayOf(AMARILLO, AZUL, ROJO_, VERDE_)
        // Home slots around the house centre, indexed by token index i, so at most four tokens get
        // distinct spots.
        val offs = listOf(Pair(-1.2f, -1.2f), Pair(1.2f, -1.2f), Pair(-1.2f, 1.2f), Pair(1.2f, 1.2f))
        // Cuántas fichas caen en cada punto, para desplazar las que se repiten.
        val huecos = HashMap<Pair<Float, Float>, Int>()
        // Players in fuera are neither drawn nor added to dibujadas, so their tokens cannot be
        // tapped.
        val fuera = Parchis.fuera(s)
        // Refilled below in pixels, including the animated position, so taps match what is on
        // screen.
        dibujadas.clear()
        for (j in 0 until Parchis.jugadores(s)) {
            if (j in fuera) continue
            // After the increment, iGlobal equals i+1 and serves as the token's printed number.
            var iGlobal = 0
            for (f in Parchis.fichas(s, j)) {
                val i = iGlobal++
                val col = Parchis.color(s, j)
                // posición (en celdas) de la ficha según su avance
                fun donde(pos: Int): Pair<Float, Float> = when {
                    // Example for colour 0, token 0: (14.5-1.2, 3.5-1.2) = (13.3, 2.3).
                    pos < 0 -> (casa[col].first + offs[i].first) to (casa[col].second + offs[i].second)
                    pos <= 63 -> { val (gx,gy) = celdaXY(Parchis.celda(s, j, pos)); (gx + 0.5f) to (gy + 0.5f) }
                    pos < Parchis.META -> { val (gx,gy) = pasilloXY(col, pos - 63); (gx + 0.5f) to (gy + 0.5f) }
                    else -> (meta[col].first + (i - 1.5f) * 0.25f) to meta[col].second
                }
                // The position is in cell units until it is multiplied by u below.
                var (dx, dy) = donde(f)
                // la ficha animada se interpola entre las casillas del camino
                if (j == animJ && i == animI) {
                    // Example with paso 150 and tiempo 400: paso0 = 2, fr = (400-300)/150 ≈ 0.67.
                    // At the end tiempo equals the duration, so paso0 is clamped to the last hop
                    // and fr to 1, landing exactly on the final cell.
                    val paso0 = (tiempo / paso).toInt().coerceIn(0, camino.size - 2)
                    val fr = ((tiempo - paso0 * paso) / paso).coerceIn(0f, 1f)
                    val ley = donde(camino[paso0]); val hasta = donde(camino[paso0 + 1])
                    dx = ley.first + (hasta.first - ley.first) * fr
                    dy = ley.second + (hasta.second - ley.second) * fr
                    // The lift follows sin(fr·π): it is 0 at both cells and 0.5 cells at mid-hop.
                    dy -= kotlin.math.sin(fr * Math.PI).toFloat() * 0.5f // pequeño salto
                }
                // Tokens are counted per exact point. Every token after the first on the same ring
                // or lane point shifts by the same fixed offset.
                val ya = huecos.getOrDefault(dx to dy, 0)
                huecos[dx to dy] = ya + 1
                // Home slots and the finish spread are already distinct, and the moving token is
                // left on its path.
                if (f >= 0 && f < Parchis.META && ya > 0 && !(j == animJ && i == animI)) {
                    dx += 0.22f
                    dy -= 0.22f
                }
                // Las fichas en casa se dibujan más grandes.
                val u2 = u * if (f < 0) 0.62f else 0.42f
                // Stored as [player, index, centre x, centre y, radius] in pixels for
                // onTouchEvent.
                dibujadas.add(floatArrayOf(j.toFloat(), i.toFloat(), dx * u, dy * u, u2))
                val marcada = j to i in marcadas
                val cxx = dx * u; val cyy = dy * u; val r2 = u2
                // The preview ring takes precedence over the marked glow; a token shows one or the
                // other.
                if (j to i == previaFicha) {
                    pincel.style = Paint.Style.STROKE
                    pincel.strokeWidth = 0.16f * u; pincel.color = 0xFF1C1C1C.toInt()
                    cv.drawCircle(cxx, cyy, r2 + 0.26f * u, pincel)
                } else if (marcada) {
                    pincel.style = Paint.Style.FILL
                    pincel.color = 0x6643A047; cv.drawCircle(cxx, cyy, r2 + 0.34f * u, pincel)
                    pincel.style = Paint.Style.STROKE
                    pincel.strokeWidth = 0.12f * u; pincel.color = 0xFF1B5E20.toInt()
                    cv.drawCircle(cxx, cyy, r2 + 0.28f * u, pincel)
                }
                // bolita del color del jugador con su número, sobre un aro blanco
                pincel.style = Paint.Style.FILL; pincel.color = -1
                cv.drawCircle(cxx, cyy, r2 + 0.08f * u, pincel)
                pincel.color = hogar[col]
                cv.drawCircle(cxx, cyy, r2, pincel)
                pincel.style = Paint.Style.STROKE; pincel.strokeWidth = 2.5f
                pincel.color = 0xFF212121.toInt()
                cv.drawCircle(cxx, cyy, r2, pincel)
                pincel.style = Paint.Style.FILL; pincel.textSize = r2 * 1.1f
                // el número con el mismo color que el contorno
                pincel.color = 0xFF212121.toInt()
                // The printed number is 1-based: token index 0 shows "1".
                cv.drawText((iGlobal).toString(), cxx, cyy + r2 * 0.38f, pincel)
            }
        }
        // marco discreto de previsualización
        previa?.let { (gx, gy) ->
            pincel.style = Paint.Style.STROKE; pincel.strokeWidth = 0.16f * u
            pincel.color = 0xFF1C1C1C.toInt()
            // The frame is inset 0.04 cells so its stroke stays within the cell.
            cv.drawRect(gx * u + 0.04f * u, gy * u + 0.04f * u,
                (gx + 1) * u - 0.04f * u, (gy + 1) * u - 0.04f * u, pincel)
        }
        pincel.isFakeBoldText = false

        // la luz de destino, por encima de las fichas que estén ahí
        if (casaLuz in 0..3) {
            // Here s is the house rectangle, shadowing the board state inside this block.
            val s = rectCasa(casaLuz, u); val r = u * 1.2f
            pincel.style = Paint.Style.STROKE
            // With pulso from 0 to 1, the translucent halo widens from 0.45 to 0.80 cells and the
            // solid line from 0.20 to 0.28.
            pincel.strokeWidth = u * (0.45f + pulso * 0.35f)
            pincel.color = 0x552E7D32
            cv.drawRoundRect(s, r, r, pincel)
            pincel.strokeWidth = u * (0.20f + pulso * 0.08f)
            pincel.color = 0xFF2E7D32.toInt()
            cv.drawRoundRect(s, r, r, pincel)
            // A white line inset 0.2 cells separates the highlight from the house colour.
            val dentro = RectF(s.left + u * 0.2f, s.top + u * 0.2f, s.right - u * 0.2f, s.bottom - u * 0.2f)
            pincel.strokeWidth = u * 0.2f; pincel.color = -1
            cv.drawRoundRect(dentro, r * 0.85f, r * 0.85f, pincel)
            // rótulo en la parte baja de la casa
            if (casaTexto.isNotEmpty()) {
                // The label box spans the house width minus 0.5 cells per side and sits from 1.55
                // to 0.40 cells above the house's bottom edge.
                val tw = RectF(s.left + u * 0.5f, s.bottom - u * 1.55f,
                    s.right - u * 0.5f, s.bottom - u * 0.40f)
                pincel.style = Paint.Style.FILL; pincel.color = 0xFF1B5E20.toInt()
                cv.drawRoundRect(tw, u * 0.6f, u * 0.6f, pincel)
                pincel.color = -1; pincel.textSize = u * 0.6f; pincel.isFakeBoldText = true
                pincel.textAlign = Paint.Align.CENTER
                cv.drawText(casaTexto, tw.centerX(), tw.centerY() + u * 0.21f, pincel)
                pincel.isFakeBoldText = false
            }
        }

        // dados sobre la casa del jugador
        cajasDados.clear()
        // The dice column goes on the house whose colour index is dadosColor, using rectCasa's
        // offsets.
        if (dadosColor in 0..3 && dadosVal.isNotEmpty()) {
            val ox = intArrayOf(11, 0, 0, 11)[dadosColor].toFloat()
            val oy = intArrayOf(0, 0, 11, 11)[dadosColor].toFloat()
            val tam = 1.7f * u
            val sep = 0.4f * u
            // Example with two dice: 2 × 1.7 + 0.4 = 3.8 cells, so the first die starts 1.9 cells
            // above the house's vertical centre at oy+3.5.
            val totalH = dadosVal.size * tam + (dadosVal.size - 1) * sep
            // columna de dados en el lado derecho de la casa, centrada en vertical
            val cx = (ox + 7.7f) * u - tam
            var cy = (oy + 3.5f) * u - totalH / 2f
            for ((i, v) in dadosVal.withIndex()) {
                cv.save()
                // Canvas.rotate takes degrees around the die centre; a missing angle means no
                // rotation.
                val g = if (i in dadosGiro.indices) dadosGiro[i] else 0f
                cv.rotate(g, cx + tam / 2f, cy + tam / 2f)
                val antes = pDado.alpha
                // A used die is drawn into a layer at alpha 80 out of 255. The layer extends one
                // die size on each side so rotated corners are not clipped, and the matching
                // restore below composites it.
                if (dadosUsados.contains(i)) cv.saveLayerAlpha(cx - tam, cy - tam, cx + 2f * tam, cy + 2f * tam, 80)
                pintarDado(cv, pDado, rDado, cx, cy, tam, v, dadosElegidos.contains(i))
                if (dadosUsados.contains(i)) cv.restore()
                // Whatever alpha pintarDado leaves on pDado is undone so it does not carry over to
                // the next die.
                pDado.alpha = antes
                cv.restore()
                val pad = 0.3f * u; val padV = 0.15f * u
                // Hit boxes ignore rotation and are padded 0.3 cells across and 0.15 cells down,
                // so neighbouring boxes stay 0.1 cells apart with the 0.4-cell spacing.
                cajasDados.add(RectF(cx - pad, cy - padV, cx + tam + pad, cy + tam + padV))
                cy += tam + sep
            }
        }
    }

    private val pDado = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rDado = RectF()

    /**
     * Refilled by every onDraw; onTouchEvent reads the latest contents.
     */
    private val dibujadas = mutableListOf<FloatArray>() // [j, i, cx, cy, radio]
}
