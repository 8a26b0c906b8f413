/*
 * Draws a board game with owned cells, houses and player money from a JSON game state, all in one
 * custom View. It has two layouts: a square 9×9 board with the title, dice and ranking inside the
 * ring, or a 12×6 board whose inner panel holds the dice, a turn countdown, the ranking and a
 * last-event box. pos picks xy or xyH to map cell ids to grid cells, and uw and uh scale those to
 * pixels. The same mapping turns touches back into cell ids for alTocar. The view keeps no game
 * rules: the caller pushes dice, texts and reactions into properties and calls animar to move a
 * token, while onDraw reads positions, owners and money from s through Fincas on every frame. One
 * Paint and one RectF are shared by every drawing block, so each block sets its own style, size,
 * alignment and color.
 */
package com.zensarex.vaultia

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import org.json.JSONObject

/**
 * s is read on every draw, so changes the caller makes to it show on the next invalidate. nombres
 * and avatares are indexed by player number: a missing name is drawn as "?" and a missing avatar
 * falls back to a circle in that player's COLORES entry.
 */
class FincasVista(
    c: Context,
    private val s: JSONObject,
    private val nombres: List<String>,
    private val avatares: List<Avatar.Info> = emptyList(),
    // Tablero de 12×6 con los dados a la izquierda y los datos de los
    // jugadores a la derecha, en una sola vista.
    private val horizontal: Boolean = false,
) : View(c) {

    // 12×6 en el horizontal; 9×9 en el vertical (tablero cuadrado).
    private val nx get() = if (horizontal) 12 else 9
    private val ny get() = if (horizontal) 6 else 9
    /**
     * Cell width in pixels. Cell height below uses the view height in the 12×6 layout but the
     * width in the 9×9 one, so the square board ignores any extra height. Example: a vertical view
     * 900 pixels wide gives 100×100 cells.
     */
    private val uw get() = width.toFloat() / nx
    private val uh get() = (if (horizontal) height else width).toFloat() / ny

    // Posición → (x, y) dependiendo de la orientación del tablero.
    private fun pos(k: Int): Pair<Int, Int> = if (horizontal) xyH(k) else xy(k)

    init {
        // Dibujo por software.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        contentDescription = "Tablero de Fincas"
    }

    /**
     * Shared by every drawing block and also by partir, which measures text with it, so textSize
     * must be set before partir is called.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()

    // Texto que se muestra junto a los dados.
    var textoDados: String = ""
        set(v) { field = v; invalidate() }

    /**
     * Dice set through ponerDados. Once set, they take priority over the "ult" dice stored in s in
     * both layouts, and they stay in place until replaced.
     */
    private var dadosVistos: List<Int>? = null

    // Lo último que ha pasado y la cuenta atrás del turno (un minuto desde
    // `relojDesde`); solo se pintan en el panel horizontal.
    var textoUltimo: String = ""
    /**
     * Start of the turn in epoch milliseconds; 0 hides the countdown. Assigning this, relojPara or
     * textoUltimo does not trigger a redraw; the new values appear on the next draw.
     */
    var relojDesde: Long = 0L
    var relojPara: String = ""

    // Reacciones de los jugadores (índice → texto). Se pintan como un globo
    // junto al nombre del jugador en el panel horizontal.
    var reacciones: Map<Int, String> = emptyMap()

    // Tocar los dados pide tirar.
    var alTocarDados: (() -> Unit)? = null

    // Dados "que esperan": halos de luz pulsando alrededor para pedir el toque.
    var dadosLuz = false
        set(v) {
            // true starts the pulse and false cancels it. pulso keeps its last value after a
            // cancel, but it is only read while dadosLuz is true.
            field = v
            if (v) latir() else latido?.cancel()
            invalidate()
        }
    private var latido: ValueAnimator? = null
    /**
     * Current pulse phase, from 0 to 1, written by latido and used to widen the halo strokes.
     */
    private var pulso = 0f

    private fun latir() {
        // Prevents a second endless animator from being stacked when dadosLuz is set to true
        // again.
        if (latido?.isRunning == true) return
        latido = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1100
            repeatCount = ValueAnimator.INFINITE
            // INFINITE with REVERSE makes pulso go 0→1→0, so one full breath takes 2.2 s.
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { pulso = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Without this the endless pulse would keep invalidating a view that is no longer
        // attached.
        latido?.cancel()
    }

    // Caja táctil de los dados, en píxeles (según la orientación).
    private fun rectDados(u: Float): RectF = if (horizontal) {
        // The padding around both dice is 0.18u on each side and 0.16u above and below. It also
        // covers the 0.2u gap between the dice that pintarPanelHorizontal uses.
        val (x0, y0, dd) = sitioDadosH()
        RectF(x0 - u * 0.18f, y0 - u * 0.16f, x0 + 2 * dd + u * 0.2f + u * 0.18f, y0 + dd + u * 0.16f)
    } else {
        // Vertical: the dice span from w/2 − 1.05u to w/2 + 1.05u horizontally and from 2.4u to
        // 3.3u vertically. This box adds 0.3u on each side, 0.25u above and 0.3u below, so with u
        // = 100 and width 900 it is 315..585 × 215..360.
        RectF(width / 2f - 0.9f * u - 0.45f * u, 2.15f * u,
              width / 2f + 0.9f * u + 0.45f * u, 2.4f * u + 0.9f * u + 0.30f * u)
    }

    // Sitio de los dados en el panel horizontal: (x, y, lado).
    private fun sitioDadosH(): Triple<Float, Float, Float> =
        Triple(uw * 1.45f, uh * 1.92f, minOf(uw, uh) * 0.66f)

    /**
     * Overrides the dice shown. It has priority over the state's dice and over the 5 and 6
     * placeholder.
     */
    fun ponerDados(l: List<Int>) {
        dadosVistos = l
        invalidate()
    }

    // === Recorrido de las fichas ==========================================
    // Al mover, la ficha no se teletransporta: salta casilla a casilla.
    // Mientras anima, el avatar se pinta en la casilla que toca en cada
    // instante y no en la posición ya confirmada.
    private var animJ = -1
    /**
     * Cells of the route being animated for player animJ. Only one route is held at a time, and a
     * new animar call replaces it.
     */
    private var camino: List<Int> = emptyList()
    private var tramos: List<Long> = emptyList()   // duración de cada salto (ms)
    /**
     * Elapsed milliseconds of the running animation. During startDelay it stays at 0, so the token
     * waits drawn on camino[0].
     */
    private var tiempo = 0f
    private var recorrido: ValueAnimator? = null

    /**
     * Animates player j along the cell ids in cam and reports each finished hop to alCaer. alCaer
     * gets the zero-based hop index and a flag that is true only for the last hop when ultimoLargo
     * is set. alAcabar runs once after all hops have been reported. onDraw reads camino, tramos
     * and tiempo to place the token between cells.
     */
    fun animar(
        j: Int,
        cam: List<Int>,
        ultimoLargo: Boolean,
        retraso: Long = 0L,
        alCaer: (casilla: Int, esDestino: Boolean) -> Unit = { _, _ -> },
        alAcabar: () -> Unit = {},
    ) {
        // A route with fewer than two cells has no hop: alAcabar runs at once and alCaer is never
        // called.
        if (cam.size < 2) { alAcabar(); return }
        // A route still running ends here, reporting its pending hops before the new one starts.
        recorrido?.cancel()
        // Set before the delay, so the token leaves its confirmed cell and is drawn at the route
        // start even while waiting.
        animJ = j
        camino = cam
        tiempo = 0f
        // Con ultimoLargo, el último salto dura más.
        tramos = cam.indices.toList().dropLast(1).map {
            if (ultimoLargo && it == cam.size - 2) 450L else 150L
        }
        var caidos = 0
        // Fires every hop report up to n that has not fired yet. If a frame skips several hops,
        // each one is still reported exactly once and in order.
        fun caer(n: Int) {
            while (caidos < n) {
                alCaer(caidos, ultimoLargo && caidos == tramos.size - 1)
                caidos++
            }
        }
        // The animated value is in milliseconds, and the linear interpolator keeps it equal to
        // elapsed time.
        recorrido = ValueAnimator.ofFloat(0f, tramos.sum().toFloat()).apply {
            duration = tramos.sum()
            startDelay = retraso
            interpolator = LinearInterpolator()
            addUpdateListener {
                tiempo = it.animatedValue as Float
                invalidate()
                var t = tiempo; var i = 0
                // Counts the finished hops. At tiempo 320 with [150, 150, 450], it subtracts 150
                // twice, leaving 20, which is less than 450, so two hops are reported.
                for (d in tramos) { if (t >= d) { t -= d; i++ } else break }
                caer(i)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    // Reports any hops still pending, including the last one, returns the token to
                    // its confirmed position from s, and only then calls alAcabar.
                    caer(tramos.size); animJ = -1; invalidate(); alAcabar()
                }
            })
            start()
        }
    }

    // Toque sobre el tablero. La vista NO guarda lógica de juego: avisa a quien la usa con la casilla tocada.
    var alTocar: ((Int) -> Unit)? = null

    /**
     * Touches are only handled while alTocar is set. Without it the default View handling applies,
     * and tapping the dice does nothing either.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val cb = alTocar ?: return super.onTouchEvent(e)
        // Con escuchador, el tablero consume todos los toques, también el
        // ACTION_DOWN.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) return true
        // Acts only on finger lift. Moves and cancels fall through to the final return true and
        // are ignored.
        if (e.actionMasked == MotionEvent.ACTION_UP) {
            val u = minOf(uw, uh)
            // Maps pixels to grid cells. Example: width 900 on the square board, a tap at (850,
            // 870) gives cell (8, 8), which is id 0 in xy.
            val tx = (e.x / uw).toInt(); val ty = (e.y / uh).toInt()
            // ¿Toque sobre los dados mientras esperan? → pedir tirada.
            val cbDados = alTocarDados
            // The dice box takes precedence over any board cell it overlaps, but only while the
            // dice are glowing and a dice listener exists.
            if (cbDados != null && dadosLuz && rectDados(u).contains(e.x, e.y)) {
                performClick(); cbDados(); return true
            }
            // Linear search for the cell id whose grid position matches. Taps in the board
            // interior, or below the square in the vertical layout, match nothing and report
            // nothing.
            val id = Fincas.TABLERO.indices.firstOrNull { pos(it) == tx to ty }
            if (id != null) { performClick(); cb(id) }
        }
        // Always consumes the event, even when no cell matched.
        return true
    }

    // Requisito de accesibilidad: todo toque debe poder atribuirse a un View#performClick().
    override fun performClick(): Boolean = super.performClick()

    /**
     * Draws the board cells first, then the tokens on top. It then returns into
     * pintarPanelHorizontal for the 12×6 layout, or draws the inner title, dice and ranking for
     * the 9×9 one.
     */
    override fun onDraw(cv: Canvas) {
        // Fondo.
        p.style = Paint.Style.FILL
        p.color = 0xFFDCEFD6.toInt()
        // In the vertical layout only a width×width square is filled, matching the height used by
        // uh.
        cv.drawRect(0f, 0f, width.toFloat(), if (horizontal) height.toFloat() else width.toFloat(), p)
        // Local copies shadow the getters so the sizes are not recomputed on every use.
        val u = uw; val uh = uh
        val minU = minOf(u, uh)
        p.textAlign = Paint.Align.CENTER

        for ((id, c) in Fincas.TABLERO.withIndex()) {
            val (xx, yy) = pos(id)
            val x0 = xx * u; val y0 = yy * uh
            r.set(x0, y0, x0 + u, y0 + uh)
            p.style = Paint.Style.FILL
            // Cell types 0, 6, 7 and 8 get a fill different from the ordinary cells.
            p.color = if (c.tipo in setOf(0, 6, 7, 8)) 0xFFFFF8E1.toInt() else 0xFFFFFFFF.toInt()
            cv.drawRect(r, p)
            if (c.tipo == 1) {                       // banda del color del grupo
                p.color = Fincas.COLOR_GRUPO[c.grupo]
                cv.drawRect(x0, y0, x0 + u, y0 + uh * 0.22f, p)
            }
            p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f; p.color = 0xFF90A4AE.toInt()
            cv.drawRect(r, p)

            p.style = Paint.Style.FILL
            p.color = 0xFF263238.toInt()
            p.isFakeBoldText = true
            when (c.tipo) {
                0 -> {   // salida
                    p.textSize = minU * 0.2f
                    cv.drawText("SALIDA", x0 + u / 2, y0 + uh * 0.42f, p)
                    p.textSize = minU * 0.17f
                    cv.drawText("+200 €", x0 + u / 2, y0 + uh * 0.66f, p)
                }
                2 -> {   // suerte: el signo de interrogación
                    p.textSize = minU * 0.42f
                    p.color = 0xFF8E24AA.toInt()
                    cv.drawText("?", x0 + u / 2, y0 + uh * 0.62f, p)
                    p.textSize = minU * 0.14f
                    cv.drawText("Suerte", x0 + u / 2, y0 + uh * 0.88f, p)
                }
                3 -> {   // pago
                    p.textSize = minU * 0.3f
                    cv.drawText("€", x0 + u / 2, y0 + uh * 0.55f, p)
                    p.textSize = minU * 0.15f
                    cv.drawText("−${c.precio}", x0 + u / 2, y0 + uh * 0.85f, p)
                }
                6 -> {   // calabozo
                    p.textSize = minU * 0.15f
                    cv.drawText("CALABOZO", x0 + u / 2, y0 + uh * 0.55f, p)
                }
                7 -> {   // plaza
                    p.textSize = minU * 0.2f
                    cv.drawText("PLAZA", x0 + u / 2, y0 + uh * 0.55f, p)
                }
                8 -> {   // al calabozo
                    p.textSize = minU * 0.15f
                    cv.drawText("AL", x0 + u / 2, y0 + uh * 0.45f, p)
                    cv.drawText("CALABOZO", x0 + u / 2, y0 + uh * 0.63f, p)
                }
                else -> {   // propiedad
                    // Names longer than 8 letters are cut to 7 plus a dot, so a 9-letter name is
                    // drawn with its first 7 letters and ".".
                    p.textSize = minU * 0.17f
                    p.isFakeBoldText = true
                    // Nombres de más de 8 letras: 7 y un punto.
                    val nombre = if (c.corto.length > 8) c.corto.take(7) + "." else c.corto
                    // Con la banda de color arriba, el nombre baja un poco.
                    cv.drawText(nombre, x0 + u / 2, y0 + uh * if (c.tipo == 1) 0.5f else 0.45f, p)
                    p.isFakeBoldText = false
                    p.textSize = minU * 0.15f
                    p.color = 0xFF546E7A.toInt()
                    cv.drawText("${c.precio} €", x0 + u / 2, y0 + uh * 0.72f, p)
                }
            }
            // Every branch above may have turned bold on, so it is reset before the owner badge
            // and tokens.
            p.isFakeBoldText = false
            // chapa del dueño
            val o = Fincas.dueno(s, id)
            // A negative value means no owner; otherwise the value indexes COLORES. The houses are
            // drawn only for owned cells.
            if (o >= 0) {
                p.color = COLORES[o]
                cv.drawCircle(x0 + u * 0.84f, y0 + uh * 0.88f, minU * 0.09f, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f; p.color = 0xFF212121.toInt()
                cv.drawCircle(x0 + u * 0.84f, y0 + uh * 0.88f, minU * 0.09f, p)
                p.style = Paint.Style.FILL
                // Casas: con 5, una tira roja; si no, un cuadradito verde por casa.
                val casas = Fincas.casas(s, id)
                // 5 houses draw a single bar. 1 to 4 draw squares stepping 0.22 of a cell, so the
                // fourth spans 0.74..0.90.
                if (casas == 5) {
                    p.color = 0xFFC62828.toInt()
                    cv.drawRect(x0 + u * 0.30f, y0 + uh * 0.03f, x0 + u * 0.70f, y0 + uh * 0.19f, p)
                } else {
                    for (k in 0 until casas) {
                        p.color = 0xFF2E7D32.toInt()
                        cv.drawRect(x0 + u * (0.08f + 0.22f * k), y0 + uh * 0.04f,
                            x0 + u * (0.24f + 0.22f * k), y0 + uh * 0.18f, p)
                    }
                }
            }
        }

        // Las fichas de los jugadores.
        val fuera = Fincas.fuera(s)                      // los arruinados no se pintan
        // Players listed in fuera are skipped, so ruined players have no token.
        for (j in 0 until Fincas.jugadores(s)) {
            if (j in fuera) continue
            // dentro de la casilla, desplazada para no taparse unas a otras (2 por fila, 3 si hay 5+)
            val tres = Fincas.jugadores(s) > 4      // 5-6 jugadores: casilla dividida en 3 columnas
            // Slots inside a cell. With up to 4 players: columns 0.30/0.62 by parity and rows
            // 0.36/0.62 for players 0-1 and 2-3, so player 3 sits at (0.62, 0.62). With 5 or 6
            // players: three columns by j % 3 and two rows split at j = 3.
            val col = if (tres) listOf(0.24f, 0.50f, 0.76f)[j % 3] else if (j % 2 == 0) 0.30f else 0.62f
            val fil = if (tres) { if (j >= 3) 0.64f else 0.36f } else { if (j >= 2) 0.62f else 0.36f }
            // Posición base (la animación la sobreescribe si esta ficha se mueve).
            var cx = 0f; var cy = 0f
            // Only the animated player follows the route; everyone else is drawn at the position
            // in s.
            if (j == animJ && camino.size >= 2) {
                // Interpolar entre las casillas del recorrido, con un arco en cada salto.
                var t = tiempo; var i = 0
                // Stops at the last hop rather than running past it, so at the end time f is
                // clamped to 1 on the final cell. At 320 ms with [150, 150, 450], i = 2 and f =
                // 20/450 ≈ 0.04.
                while (i < tramos.size - 1 && t >= tramos[i]) { t -= tramos[i]; i++ }
                val f = (t / tramos[i]).coerceIn(0f, 1f)
                val (xa, ya) = pos(camino[i])
                val (xb, yb) = pos(camino[i + 1])
                // The lift is sin(f·π), peaking halfway through the hop. Hops longer than 200 ms,
                // which only the long last hop can be, rise 1.4 cell heights instead of 0.45.
                val arco = if (tramos[i] > 200L) 1.4f else 0.45f   // los saltos largos, más altos
                cx = (xa + (xb - xa) * f + col) * u
                cy = (ya + (yb - ya) * f + fil - arco * Math.sin(f * Math.PI).toFloat()) * uh
            } else {
                // Confirmed cell from the state, offset to this player's slot.
                val (cxi, cyi) = pos(Fincas.pos(s, j))
                cx = cxi * u + u * col; cy = cyi * uh + uh * fil
            }
            // Con 5-6 jugadores las fichas van un poco más pequeñas.
            val r0 = minOf(u, uh) * if (tres) 0.13f else 0.165f

            p.style = Paint.Style.FILL
            // A translucent oval just below the token as its shadow.
            p.color = 0x38000000                      // sombra en suelo
            cv.drawOval(cx - r0 * 0.85f, cy + r0 * 0.78f, cx + r0 * 0.85f, cy + r0 * 1.18f, p)
            // Con avatar, su miniatura; si no, un círculo de su color.
            val av = avatares.getOrNull(j)
            // The callback passed to Avatar.foto only invalidates this view.
            if (av != null) {
                Avatar.pintar(cv, p, cx, cy, r0, av, Avatar.foto(context, av) { invalidate() },
                    COLORES[j])
            } else {
                p.color = COLORES[j]; cv.drawCircle(cx, cy, r0, p)
            }
            p.style = Paint.Style.STROKE; p.strokeWidth = maxOf(1.5f, 0.012f * minU); p.color = 0xFF212121.toInt()
            cv.drawCircle(cx, cy, r0, p)
            // Bars are skipped while the token is travelling, even if the state already marks the
            // player as jailed.
            if (Fincas.enCalabozo(s, j) && j != animJ) {     // preso: mientras viaja la ficha va sin rejas
                // rejas (tres barras verticales sobre la ficha)
                p.strokeWidth = maxOf(2f, 0.018f * minU); p.color = 0xFF37474F.toInt()
                for (k in -1..1) {
                    val bx = cx + k * r0 * 0.45f
                    cv.drawLine(bx, cy - r0 * 0.95f, bx, cy + r0 * 0.95f, p)
                }
            }
            p.style = Paint.Style.FILL
        }

        // The horizontal layout draws its own title, dice and ranking, so the vertical inner panel
        // below is skipped.
        if (horizontal) {
            pintarPanelHorizontal(cv, u, uh, minU, fuera)
            return
        }

        // Título en el centro del tablero.
        p.color = 0xFF1B5E20.toInt(); p.isFakeBoldText = true
        p.textSize = minU * 0.6f; p.textAlign = Paint.Align.CENTER
        // Drawn at y = 2u, above the dice, which start at 2.4u.
        cv.drawText("FINCAS", width / 2f, minU * 2.0f, p)
        p.isFakeBoldText = false

        // === Dados: los puestos a mano, los del último tiro o, si esperan el toque, 5 y 6 ===
        val vd = dadosVistos ?: (s.optJSONObject("ult")?.optJSONArray("dados")
            ?.let { listOf(it.optInt(0), it.optInt(1)) })
            ?: if (dadosLuz) listOf(5, 6) else null
        // The dice are a button only while dadosLuz is true. The tap area in onTouchEvent uses the
        // same rectDados box.
        if (dadosLuz) {
            // Los dados como botón: fondo, halo que late y borde.
            val rr = rectDados(minU)
            val cr = minU * 0.35f
            p.style = Paint.Style.FILL
            p.color = 0xFFE8F5E9.toInt()
            cv.drawRoundRect(rr, cr, cr, p)
            p.style = Paint.Style.STROKE
            // The outer halo breathes between 0.16u and 0.28u wide with pulso, over a thinner
            // solid border that varies from 0.06u to 0.09u.
            p.strokeWidth = minU * (0.16f + 0.12f * pulso)       // latido de luz
            p.color = 0x552E7D32
            cv.drawRoundRect(rr, cr, cr, p)
            p.strokeWidth = minU * (0.06f + 0.03f * pulso)
            p.color = 0xFF2E7D32.toInt()
            cv.drawRoundRect(rr, cr, cr, p)
            // Borde blanco por dentro.
            val crt = minU * 0.09f
            // Inset by 0.09u so the white line sits inside the green border.
            val ins = RectF(rr.left + crt, rr.top + crt, rr.right - crt, rr.bottom - crt)
            p.strokeWidth = minU * 0.05f
            p.color = 0xFFFFFFFF.toInt()
            cr.let { x -> cv.drawRoundRect(ins, x * 0.80f, x * 0.80f, p) }
            p.style = Paint.Style.FILL
        }
        // vd is the manual dice, otherwise the two dice in s's "ult" object, otherwise 5 and 6
        // while waiting for a tap. If none of these applies, no dice are drawn. A short list draws
        // missing dice with 0.
        if (vd != null) {
            val d = minU * 0.9f
            val dy = minU * 2.4f
            // Two 0.9u dice with a 0.3u gap centered on the view.
            pintarDado(cv, p, r, width / 2f - d - minU * 0.15f, dy, d, if (vd.size > 0) vd[0] else 0, false)
            pintarDado(cv, p, r, width / 2f + minU * 0.15f, dy, d, if (1 < vd.size) vd[1] else 0, false)
        }
        // Globo con el texto de los dados.
        if (textoDados.isNotEmpty()) {
            p.textSize = minU * 0.30f; p.isFakeBoldText = true; p.textAlign = Paint.Align.CENTER
            // The pill is the text width plus 0.3u of padding on each side, centered horizontally.
            val ag = p.measureText(textoDados) + minU * 0.6f
            val rr = RectF(width / 2f - ag / 2, minU * 3.62f,
                width / 2f + ag / 2, minU * 4.00f)
            p.style = Paint.Style.FILL
            p.color = 0xFF1B5E20.toInt()
            cv.drawRoundRect(rr, minU * 0.19f, minU * 0.19f, p)
            p.color = 0xFFFFFFFF.toInt()
            cv.drawText(textoDados, width / 2f, minU * 3.90f, p)
            p.isFakeBoldText = false
        }

        // ==== Clasificación: primero los que siguen en juego, por patrimonio ====
        val postes = (0 until Fincas.jugadores(s)).sortedWith(
            compareBy<Int> { it in fuera }.thenByDescending { Fincas.patrimonio(s, it) }.thenBy { it })
        // postes puts players still in the game first, then sorts by descending patrimonio, with
        // ties kept in player order. 5 or 6 players use a tighter row step.
        val densa = postes.size > 4                      // 5-6 jugadores: filas más juntas
        for ((k, j) in postes.withIndex()) {
            // Example: the fourth row (k = 3) sits at 6.65u with a 0.70 step, or at 6.20u with
            // 0.55.
            val py = minU * (4.55f + k * if (densa) 0.55f else 0.70f)
            val postX = 1.65f * minU
            p.style = Paint.Style.FILL
            // Puesto a la izquierda, bien grueso.
            p.textAlign = Paint.Align.RIGHT; p.isFakeBoldText = true; p.textSize = minU * 0.30f
            p.color = if (j in fuera) 0xFF9E9E9E.toInt()
                else if (k == 0) 0xFFB8860B.toInt() else 0xFF546E7A.toInt()
            // The rank is the position in the sorted list. Ruined players show a dash and the
            // first place gets its own color.
            cv.drawText(if (j in fuera) "–" else "${k + 1}º", postX - 0.30f * minU, py, p)
            p.textAlign = Paint.Align.LEFT
            // Su ficha: la miniatura del avatar. Si no lo tiene, su color.
            val av = avatares.getOrNull(j)
            if (av != null) {
                p.isFakeBoldText = false
                Avatar.pintar(cv, p, postX + 0.03f * minU, py - 0.11f * minU, 0.27f * minU, av,
                    Avatar.foto(context, av) { invalidate() }, COLORES[j])
                p.isFakeBoldText = true
            } else {
                p.color = COLORES[j]; cv.drawCircle(postX, py - 0.12f * minU, 0.16f * minU, p)
            }
            // El nombre, recortado a 9 letras.
            val name = nombres.getOrElse(j) { "?" }.take(9)
            // Names are cut to 9 characters on the square board and to 12 in the horizontal panel.
            p.color = if (j in fuera) 0xFF9E9E9E.toInt() else 0xFF1C1C1C.toInt()
            p.textSize = minU * 0.32f
            cv.drawText(name, postX + 0.40f * minU, py, p)   // justo al lado de su ficha
            p.isFakeBoldText = false
            // Las cuentas, alineadas a la derecha.
            p.textAlign = Paint.Align.RIGHT
            if (j in fuera) {
                p.textSize = minU * 0.30f
                cv.drawText("arruinado", 7.45f * minU, py, p)
            } else {
                // La caja en un color sobrio (discreto) y el patrimonio a lado.
                p.textSize = minU * 0.22f; p.color = 0xFF78909C.toInt()
                // Cash is right-aligned at 5.75u and patrimonio at 7.45u, so the two numbers form
                // columns.
                cv.drawText("caja ${Fincas.dinero(s, j)}", 5.75f * minU, py, p)
                p.textSize = minU * 0.32f; p.isFakeBoldText = true; p.color = 0xFF1C1C1C.toInt()
                cv.drawText("${Fincas.patrimonio(s, j)} €", 7.45f * minU, py, p)
                p.isFakeBoldText = false
            }
            p.textAlign = Paint.Align.LEFT
        }
    }

    /**
     * COLORES has six entries, so it is indexed directly by player numbers 0 to 5.
     */
    companion object {
        // Color de cada jugador, por índice.
        val COLORES = intArrayOf(
            0xFFFBC02D.toInt(), 0xFF1E88E5.toInt(), 0xFFE53935.toInt(), 0xFF43A047.toInt(),
            0xFF8E24AA.toInt(), 0xFFFB8C00.toInt())

        // Anillo de casillas sobre una parrilla de 9×9: salida abajo a la
        // derecha y recorrido en el sentido de las agujas del reloj.
        fun xy(k: Int): Pair<Int, Int> = when {
            // The ring has 32 cells: the four corners are 0, 8, 16 and 24, with 7 cells between
            // each pair. Example: k = 20 gives (4, 0) on the top row.
            k == 0 -> 8 to 8                                   // esquina salida
            k in 1..7 -> (8 - k) to 8                          // fila inferior
            k == 8 -> 0 to 8                                   // esquina
            k in 9..15 -> 0 to (16 - k)                        // columna izquierda
            k == 16 -> 0 to 0                                  // esquina
            k in 17..23 -> (k - 16) to 0                       // fila superior
            k == 24 -> 8 to 0                                  // esquina
            else -> 8 to (k - 24)                              // columna derecha, bajando
        }

        // Tablero HORIZONTAL 12×6: salida abajo a la derecha y recorrido en el
        // sentido de las agujas del reloj. Celdas de 0..11 / 0..5.
        fun xyH(k: Int): Pair<Int, Int> = when {
            // 32 cells around 12×6: 12 along the bottom, 5 up the left side, 11 across the top and
            // the rest down the right. Example: k = 30 gives (11, 3).
            k in 0..11  -> (11 - k) to 5          // fila inferior, de derecha a izquierda
            k in 12..16 -> 0 to (16 - k)          // columna izquierda, subiendo
            k in 17..27 -> (k - 16) to 0          // fila superior, de izquierda a derecha
            else        -> 11 to (k - 27)         // columna derecha, bajando
        }
    }

    // --- Panel horizontal de la partida en vivo -----------------------------
    // Columna IZQUIERDA: título, ronda, dados y cuenta atrás.
    // DERECHA: los datos de cada jugador (puesto, avatar, nombre, caja y
    // patrimonio) y un cuadro con lo último que ha pasado. Todo a mano.
    var textoRonda: String = ""

    /**
     * Draws the inner area of the 12×6 board, which is columns 1-10 and rows 1-4. The left part
     * holds the title, round, dice, dice text and countdown; the right part holds the ranking and
     * the last-event box. Here u is the smaller cell side.
     */
    private fun pintarPanelHorizontal(cv: Canvas, uw: Float, uh: Float, u: Float, fuera: Set<Int>) {
        // Width of the inner area, which spans the 10 columns between the side rings.
        val gw = uw * 10
        // Columna izquierda.
        p.style = Paint.Style.FILL; p.textAlign = Paint.Align.LEFT
        p.color = 0xFF1B5E20.toInt(); p.isFakeBoldText = true
        p.textSize = u * 0.52f
        // Left margin 0.3 cells inside the ring, shared by the title, round and countdown.
        val x0 = uw + uw * 0.3f                      // mismo margen izquierdo que el resto
        val wFin = p.measureText("FINCAS")
        cv.drawText("FINCAS", x0, uh + uh * 0.62f, p)
        p.isFakeBoldText = false
        if (textoRonda.isNotEmpty()) {               // la ronda, junto al título
            p.color = 0xFF2E5E33.toInt()
            p.textSize = u * 0.22f
            cv.drawText(textoRonda, x0 + wFin + u * 0.25f, uh + uh * 0.60f, p)
        }
        // The same box rectDados uses for taps, so the drawn dice and the tap area stay aligned.
        val (dx, dy, dd) = sitioDadosH()
        // Same dice selection as the square layout: manual dice, then the state's last roll, then
        // 5 and 6 while glowing.
        val vd = dadosVistos ?: (s.optJSONObject("ult")?.optJSONArray("dados")
            ?.let { listOf(it.optInt(0), it.optInt(1)) })
            ?: if (dadosLuz) listOf(5, 6) else null
        if (dadosLuz) {
            val rr = rectDados(u)
            val cr = u * 0.30f
            p.color = 0xFFE8F5E9.toInt()
            cv.drawRoundRect(rr, cr, cr, p)
            p.style = Paint.Style.STROKE
            // The halo here breathes between 0.14u and 0.24u, slightly thinner than on the square
            // board.
            p.strokeWidth = u * (0.14f + 0.10f * pulsoH())
            p.color = 0x552E7D32
            cv.drawRoundRect(rr, cr, cr, p)
            p.strokeWidth = u * (0.05f + 0.03f * pulsoH())
            p.color = 0xFF2E7D32.toInt()
            cv.drawRoundRect(rr, cr, cr, p)
            p.style = Paint.Style.FILL
        }
        if (vd != null) {
            pintarDado(cv, p, r, dx, dy, dd, if (vd.size > 0) vd[0] else 0, false)
            // The second die starts 0.20u after the first, the gap rectDados accounts for.
            pintarDado(cv, p, r, dx + dd + u * 0.20f, dy, dd, if (1 < vd.size) vd[1] else 0, false)
        }
        if (textoDados.isNotEmpty()) {
            p.textSize = u * 0.22f; p.isFakeBoldText = true; p.textAlign = Paint.Align.LEFT
            val w = p.measureText(textoDados) + u * 0.45f
            // The pill starts 0.55u after the right edge of the second die and is centered on the
            // dice's vertical middle.
            val bx0 = dx + dd * 2 + u * 0.55f        // pegada a sus dados
            val by0 = dy + dd / 2
            val rb = RectF(bx0, by0 - u * 0.18f, bx0 + w, by0 + u * 0.18f)
            p.color = 0xFF1B5E20.toInt()
            cv.drawRoundRect(rb, u * 0.18f, u * 0.18f, p)
            p.color = 0xFFFFFFFF.toInt()
            cv.drawText(textoDados, bx0 + u * 0.22f, rb.bottom - u * 0.10f, p)
            p.isFakeBoldText = false
        }
        // Cuenta atrás del turno: un minuto desde relojDesde, con su barra.
        if (relojDesde > 0L) {
            // Remaining time is recomputed from the system clock on each draw and clamped at 0.
            // The display only advances when the view is redrawn.
            val ms = (relojDesde + 60_000 - System.currentTimeMillis()).coerceAtLeast(0L)
            // Rounds up, so 9,200 ms left shows "10 s" and already counts as urgent (10 or less).
            // Exactly 0 shows the time-up text instead.
            val qSeg = (ms + 999) / 1000
            val apurado = qSeg <= 10
            val cy = uh + 2.25f * uh
            p.textAlign = Paint.Align.LEFT; p.textSize = u * 0.22f; p.isFakeBoldText = true
            p.color = if (apurado) 0xFFC62828.toInt() else 0xFF1C1C1C.toInt()
            cv.drawText(
                if (qSeg == 0L) "⏱ Se acabó el tiempo" else "⏱ $qSeg s $relojPara", x0, cy, p)
            p.isFakeBoldText = false
            val bw = uw * 3.4f                        // barra de tiempo, bajo el texto
            val bh = u * 0.12f
            p.color = 0xFFE0E0E0.toInt()
            cv.drawRoundRect(x0, cy + u * 0.10f, x0 + bw, cy + u * 0.10f + bh,
                u * 0.06f, u * 0.06f, p)
            p.color = if (apurado) 0xFFC62828.toInt() else 0xFF43A047.toInt()
            // The fill is proportional to the remaining time out of 60 s: 30,000 ms fills half of
            // the 3.4-cell bar.
            cv.drawRoundRect(x0, cy + u * 0.10f, x0 + bw * (ms / 60_000f),
                cy + u * 0.10f + bh, u * 0.06f, u * 0.06f, p)
        }

        // Columna derecha: la clasificación.
        val dX = uw + 4.6f * uw                        // borde izquierdo de la columna
        // 0.25 cells short of the inner area's right edge. The right column therefore spans from
        // 5.6 to 10.75 cell widths.
        val dRight = uw + gw - uw * 0.25f              // borde derecho de las cuentas
        val postes = (0 until Fincas.jugadores(s)).sortedWith(
            compareBy<Int> { it in fuera }.thenByDescending { Fincas.patrimonio(s, it) }.thenBy { it })
        // Tamaño del texto: que quepa en el ancho de la columna y en la altura de la fila.
        val tamMax = u * 0.30f
        // The text size is the smallest of 0.30u, 0.30 of a cell height and a thirteenth of the
        // column width. Example: 1200×600 gives cells of 100, a column 515 wide (39.6) and so 30
        // pixels.
        val tamTexto = minOf(tamMax, minOf(uh * 0.30f, (dRight - dX) / 13f))
        postes.forEachIndexed { k, j ->
            val py = uh + uh * 0.5f + k * uh * 0.48f
            // El puesto.
            p.textAlign = Paint.Align.RIGHT; p.isFakeBoldText = true; p.textSize = tamTexto
            p.color = if (j in fuera) 0xFF9E9E9E.toInt()
                else if (k == 0) 0xFFB8860B.toInt() else 0xFF546E7A.toInt()
            // The rank, avatar, name and reaction are all placed at multiples of tamTexto from dX,
            // so they scale together with the text size.
            cv.drawText(if (j in fuera) "–" else "${k + 1}º", dX + 1.30f * tamTexto, py, p)
            // El avatar en su círculo, o un círculo de su color.
            val av = avatares.getOrNull(j)
            if (av != null) {
                p.isFakeBoldText = false
                Avatar.pintar(cv, p, dX + 2.3f * tamTexto, py - tamTexto * 0.35f, tamTexto * 0.85f, av,
                    Avatar.foto(context, av) { invalidate() }, COLORES[j])
                p.isFakeBoldText = true
            } else {
                p.color = COLORES[j]; cv.drawCircle(dX + 2.3f * tamTexto, py - tamTexto * 0.35f, tamTexto * 0.5f, p)
            }
            // El nombre, a la IZQUIERDA de su cuenta.
            p.textAlign = Paint.Align.LEFT
            p.color = if (j in fuera) 0xFF9E9E9E.toInt() else 0xFF1C1C1C.toInt()
            val name = nombres.getOrElse(j) { "?" }.take(12)
            cv.drawText(name, dX + 3.4f * tamTexto, py, p)
            // Su reacción en un globo, justo después del nombre.
            reacciones[j]?.let { emoji ->
                val bx = dX + 3.4f * tamTexto + p.measureText(name) + tamTexto * 1.1f
                // bx centers the bubble 1.1·tamTexto past the measured end of the name, so the
                // bubble follows names of any length.
                p.isFakeBoldText = false
                p.color = 0xFFFFFFFF.toInt()
                cv.drawCircle(bx, py - tamTexto * 0.35f, tamTexto * 0.78f, p)
                p.style = Paint.Style.STROKE
                p.strokeWidth = maxOf(1.5f, tamTexto * 0.06f)
                p.color = COLORES[j]
                cv.drawCircle(bx, py - tamTexto * 0.35f, tamTexto * 0.78f, p)
                p.style = Paint.Style.FILL
                p.textAlign = Paint.Align.CENTER
                p.textSize = tamTexto * 1.0f; p.color = 0xFF000000.toInt()
                cv.drawText(emoji, bx, py - tamTexto * 0.35f + tamTexto * 0.36f, p)
                // Restores the size and alignment the name used before the following code changes
                // them again.
                p.textSize = tamTexto; p.textAlign = Paint.Align.LEFT   // restaurar
            }
            p.isFakeBoldText = false
            // Las cuentas clavadas al borde derecho del PANEL.
            p.textAlign = Paint.Align.RIGHT
            if (j in fuera) {
                cv.drawText("arruinado", dRight, py, p)
            } else {
                p.textSize = tamTexto * 0.72f; p.color = 0xFF78909C.toInt()
                // Cash sits 4.4·tamTexto left of the right-aligned patrimonio, at 0.72 of the text
                // size.
                cv.drawText("caja ${Fincas.dinero(s, j)}", dRight - 4.4f * tamTexto, py, p)
                p.textSize = tamTexto; p.isFakeBoldText = true; p.color = 0xFF1C1C1C.toInt()
                cv.drawText("${Fincas.patrimonio(s, j)} €", dRight, py, p)
                p.isFakeBoldText = false
            }
        }

        // Cuadro con lo último que ha pasado, en dos líneas como mucho.
        if (textoUltimo.isNotEmpty()) {
            // The box sits 4.1 cell heights down and is 0.7 cell heights tall, spanning the same
            // width as the ranking column.
            val y = uh + 3.1f * uh
            val h = uh * 0.7f
            p.color = 0xF2FFF8E1.toInt()
            cv.drawRoundRect(dX, y, dRight, y + h, u * 0.15f, u * 0.15f, p)
            p.color = 0xFF5D4037.toInt()
            p.textSize = minOf(u * 0.21f, h * 0.30f)
            p.textAlign = Paint.Align.LEFT
            // Wraps to at most two lines, leaving room equal to the base text size (tamMax) for the
            // 0.15u left margin.
            val lineas = partir(textoUltimo, dRight - dX - tamMax, 2)
            lineas.forEachIndexed { lin, txt ->
                cv.drawText(txt, dX + u * 0.15f, y + h * (if (lineas.size == 1) 0.6f else 0.4f + lin * 0.38f), p)
            }
        }
    }

    // El texto partido en hasta `max` líneas que CABEN en `ancho`; el resto, "…".
    private fun partir(t: String, ancho: Float, max: Int): List<String> {
        // Greedy word wrap that measures with the current paint size. Words are joined while they
        // fit; when one does not, the current line is stored and the word starts a new one. If the
        // limit is reached while words remain, the last stored line gets an ellipsis. Example, max
        // 2: "uno dos" and "tres cuatro" are stored, "cinco" overflows, and the output becomes
        // "uno dos", "tres cuatro…".
        val out = ArrayList<String>()
        var linea = ""
        for (w in t.split(' ')) {
            val prueba = if (linea.isEmpty()) w else "$linea $w"
            if (p.measureText(prueba) <= ancho) { linea = prueba }
            else {
                out.add(linea); linea = w
                // Reaching the limit drops the pending word and everything after it, and marks the
                // text as cut.
                if (out.size == max) { linea = ""; break }
            }
        }
        // Text that ended without overflowing keeps its last partial line and gets no ellipsis.
        if (out.size < max && linea.isNotEmpty()) { out.add(linea); return out }
        if (out.size == max) {                    // no cabe todo: cortar en la última
            var u = out[max - 1]
            // Removes characters from the end until the line plus the ellipsis fits the width,
            // possibly down to the ellipsis alone.
            while (u.isNotEmpty() && p.measureText("$u…") > ancho) u = u.dropLast(1)
            out[max - 1] = "$u…"
        }
        return out
    }

    /**
     * Returns the same 0..1 pulse phase the square layout reads directly.
     */
    private fun pulsoH(): Float = pulso

}
