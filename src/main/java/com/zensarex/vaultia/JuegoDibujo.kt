/*
 * JuegoActivity's part for Dibuja y adivina, with its canvas (LienzoVista: the round's strokes on
 * the 1000 × 750 board, scaled to the view; whoever draws adds strokes with a finger). The drawer
 * sees the word and sends each stroke {k, trazo: [x, y, …], c, g} (cut into pieces of 300 points),
 * Deshacer, Borrar, Pasar, and may change the word once before the first stroke ({k, palabra}); the
 * others guess ({k, r}). A round lasts Dibujo.SEGUNDOS from p.desdeQ: {k, tiempo}.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** El lienzo de Dibujo: pinta [trazos] ({p, c, g}) y, si hay [alTrazo], recoge el trazo del dedo. */
class LienzoVista(c: Context, private val trazos: JSONArray) : View(c) {
    /**
     * Stays null for anyone who is not drawing; onTouchEvent then returns false, so the canvas
     * ignores touches and only shows the strokes.
     */
    var alTrazo: ((List<Int>) -> Unit)? = null
    /**
     * Index into Dibujo.COLORES, used only for the stroke still under the finger; pintar clamps it
     * into range.
     */
    var color = 0
    var grosor = 1
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    /**
     * The stroke in progress as flat x, y pairs in board units, not pixels; it is handed on and
     * cleared on ACTION_UP.
     */
    private val actual = ArrayList<Int>()

    init { contentDescription = "Lienzo" }

    /**
     * Pixels per board unit, taken from the width alone: a 500 px wide view gives 0.5, so board
     * point (1000, 750) is drawn at (500, 375).
     */
    private fun escala() = width / Dibujo.ANCHO.toFloat()

    private fun pintar(cv: Canvas, pts: List<Int>, c: Int, g: Int) {
        val k = escala()
        p.color = Dibujo.COLORES[c.coerceIn(0, Dibujo.COLORES.size - 1)]
        p.strokeWidth = Dibujo.GROSORES[g.coerceIn(0, Dibujo.GROSORES.size - 1)] * k
        val r = Path()
        // Points come flat as [x0, y0, x1, y1, …]; size / 2 counts the pairs, so an odd trailing
        // value is never read.
        for (i in 0 until pts.size / 2) if (i == 0) r.moveTo(pts[0] * k, pts[1] * k) else r.lineTo(pts[2 * i] * k, pts[2 * i + 1] * k)
        // A lone point would make a zero-length path; nudging it 0.1 px lets the round cap draw it
        // as a dot.
        if (pts.size == 2) r.lineTo(pts[0] * k + 0.1f, pts[1] * k)
        cv.drawPath(r, p)
    }

    override fun onDraw(cv: Canvas) {
        cv.drawColor(0xFFFFFFFF.toInt())
        for (i in 0 until trazos.length()) trazos.optJSONObject(i)?.let { t ->
            pintar(cv, t.optJSONArray("p").enteros(), t.optInt("c"), t.optInt("g"))
        }
        // The unsent stroke is drawn last, over the saved ones, until the board sends it back in
        // trazos.
        if (actual.isNotEmpty()) pintar(cv, actual, color, grosor)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val f = alTrazo ?: return false
        val k = escala()
        // Every event, down and up included, adds one point, clamped to the board so rounding at
        // the edges stays in range.
        actual += (e.x / k).toInt().coerceIn(0, Dibujo.ANCHO); actual += (e.y / k).toInt().coerceIn(0, Dibujo.ALTO)
        // Keeps a scrolling parent from taking over the gesture halfway through a stroke.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        // toList hands the callback a copy, so clearing the buffer right after does not empty what
        // was sent.
        if (e.actionMasked == MotionEvent.ACTION_UP) { f(actual.toList()); actual.clear() }
        invalidate()
        return true
    }
}

fun JuegoActivity.dibujo(p: JSONObject, s: JSONObject) {
    val yo = p.optInt("yo")
    val k = s.optInt("k")
    val dib = Dibujo.dibuja(s)
    // Outside the game phase, or once out, only the scores line is shown.
    val juego = p.optString("fase") == "juego" && yo !in Dibujo.fuera(s)
    // Every act carries the round k, so it applies to the round it was made in.
    val acto = { m: JSONObject -> mandar(Juegos.mensajeActo(p, m.put("k", k))) }
    caja.addView(texto((0 until Dibujo.jugadores(s)).joinToString(" · ") { "${Juegos.nombreJugador(p, it)}: ${Dibujo.puntos(s, it)}" } +
        " puntos" + (s.optString("anterior").takeIf { it.isNotEmpty() }?.let { "\nLa anterior era «$it»." } ?: ""), 14f, TEXTO), lp(abajo = 4))
    if (!juego) return
    // The key holds k, so the timeout for each round goes out once.
    relojRonda(p, Dibujo.SEGUNDOS, "dibujo:$k") { JSONObject().put("tiempo", true).put("k", k) }
    caja.addView(texto("Ronda ${k + 1} de ${Dibujo.rondas(s)} · " +
        if (dib == yo) "dibuja «${Dibujo.palabra(s)}»" else "dibuja ${Juegos.nombreJugador(p, dib)}: ¿qué es?", 17f, ACENTO, true), lp(abajo = 4))
    val lienzo = LienzoVista(this, Dibujo.trazos(s))
    aLoAncho(lienzo, Dibujo.ALTO / Dibujo.ANCHO.toFloat())
    val ac = Dibujo.acertantes(s)
    if (ac.isNotEmpty()) caja.addView(texto("✔ Lo han adivinado: " + ac.joinToString(", ") { Juegos.nombreJugador(p, it) }, 14f, ACENTO))
    Dibujo.intentos(s).takeLast(6).forEach { (j, t) -> caja.addView(texto("${Juegos.nombreJugador(p, j)}: $t ✖", 13.5f, MUTE)) }
    if (dib != yo) {
        if (yo in ac) return caja.addView(texto("¡Acertaste! Espera a los demás.", 14f, MUTE))
        val campo = campo("¿Qué es?")
        caja.addView(campo, lp(arriba = 4))
        // A blank guess yields null instead of a message.
        jugada("Adivinar") { campo.text.toString().trim().takeIf { it.isNotEmpty() }?.let { Juegos.mensajeActo(p, JSONObject().put("k", k).put("r", it)) } }
        return
    }
    // [colour index, width index], kept in apuntes so the choice survives each pintar(true)
    // rebuild.
    val pincel = apuntes.getOrPut("pincel") { intArrayOf(0, 1) } as IntArray
    lienzo.color = pincel[0]; lienzo.grosor = pincel[1]
    // Each point is two ints, so chunks of 600 are 300 points: a 700-point stroke goes out as 600
    // + 600 + 200 ints, three acts with the same c and g.
    lienzo.alTrazo = { pts -> pts.chunked(600).forEach { acto(JSONObject().put("trazo", JSONArray(it)).put("c", pincel[0]).put("g", pincel[1])) } }
    val colores = LinearLayout(this)
    Dibujo.COLORES.forEachIndexed { i, c ->
        colores.addView(View(this).apply {
            background = fondo(c, 14, LINEA); contentDescription = "color $i"; alpha = if (i == pincel[0]) 1f else 0.4f
            setOnClickListener { pincel[0] = i; pintar(true) }
        }, LinearLayout.LayoutParams(0, dp(28), 1f).apply { marginEnd = dp(3) })
    }
    caja.addView(colores, lp(abajo = 4))
    val grosores = LinearLayout(this)
    listOf("Fino", "Medio", "Grueso").forEachIndexed { i, t ->
        grosores.addView(botonClaro(if (i == pincel[1]) "• $t" else t) { pincel[1] = i; pintar(true) }, LinearLayout.LayoutParams(0, -2, 1f))
    }
    caja.addView(grosores, lp(abajo = 4))
    // Only before the first stroke, and only if camb does not already hold this round, so the word
    // changes at most once per round.
    if (Dibujo.trazos(s).length() == 0 && s.optInt("camb", -1) != k) boton("Otra palabra") {
        val usadas = s.optJSONArray("pal").enteros().toSet()
        // Picks a word index not yet listed in pal.
        acto(JSONObject().put("palabra", Dibujo.PALABRAS.indices.filter { it !in usadas }.random()))
    }
    boton("Deshacer") { acto(JSONObject().put("deshacer", true)) }
    boton("Borrar") { acto(JSONObject().put("borrar", true)) }
    boton("Pasar la ronda") { acto(JSONObject().put("pasar", true)) }
}
