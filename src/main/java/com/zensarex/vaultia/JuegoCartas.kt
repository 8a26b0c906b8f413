/*
 * JuegoActivity's part for the games of the Spanish deck: Brisca and Tute, Chinchón and Escoba.
 * My hand is the fan (AbanicoVista: press a card and let go on it to throw it); the cards on the
 * table are drawn one by one (CartaVista, DibujoCarta's painter). Brisca and Tute send {c} and, on
 * my turn, {cantar}, {tute} or {cambiar}; Chinchón {robar: "mazo"|"desc"} and then {tirar} or, in
 * closing mode, {cerrar}; Escoba {c, t} with the table cards the thrown one takes (asked when more
 * than one set adds up to fifteen).
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** Una carta de la baraja española (null o dorso = boca abajo); marca = orla verde. */
class CartaVista(c: Context, private val carta: String?, private val dorso: Boolean = false, private val marca: Boolean = false) : View(c) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    init { contentDescription = if (carta == null || dorso) "Carta boca abajo" else Baraja.nombre(carta) }
    override fun onDraw(cv: Canvas) = DibujoCarta.pintar(cv, p, carta, dorso || carta == null, 2f, 2f, width - 6f, height - 6f, marca)
}

/** Una fila de cartas de la mesa, con un texto al pie de cada una si se da. */
fun JuegoActivity.filaCartas(cartas: List<String?>, pies: List<String> = emptyList(), marcadas: Set<Int> = emptySet()) {
    val fila = LinearLayout(this)
    cartas.forEachIndexed { i, c ->
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(CartaVista(this, c, marca = i in marcadas), LinearLayout.LayoutParams(dp(52), dp(80)))
        pies.getOrNull(i)?.let { col.addView(texto(it, 11.5f, MUTE)) }
        fila.addView(col, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(4) })
    }
    caja.addView(HorizontalScrollView(this).apply { addView(fila) }, lp(abajo = 6))
}

/** Mi mano en abanico; [alEchar] recibe el índice de la carta que se suelta. */
fun JuegoActivity.abanico(mano: List<String>, activa: Boolean, validas: Set<Int>, alEchar: (Int) -> Unit) {
    val v = AbanicoVista(this)
    v.mano = mano; v.activa = activa; v.validas = validas
    v.alEchar = { i -> sonar("carta"); alEchar(i) }
    aLoAncho(v, 0.5f)
    if (activa) caja.addView(texto("Toca una carta para verla y suéltala encima para echarla.", 13f, MUTE))
}

// ── Brisca y Tute ───────────────────────────────────────────────────────────

fun JuegoActivity.brisca(p: JSONObject, s: JSONObject, nueva: Boolean) {
    val yo = p.optInt("yo")
    val toca = Juegos.meToca(p) && yo !in Brisca.fuera(s)
    if (nueva) sonar("carta")
    val mazo = Brisca.mazo(s).size
    caja.addView(texto("Pinta: ${Baraja.NOMBRE_PALO[Brisca.pinta(s)]}" + if (mazo > 0) " · en el mazo, $mazo" else "", 14f, TEXTO, true))
    if (mazo > 0) filaCartas(listOf(s.optString("muestra"), null), listOf("muestra", "mazo"))
    val mesa = Brisca.mesa(s)
    val ult = s.optJSONArray("ultBaza")
    if (mesa.isNotEmpty()) filaCartas(mesa.map { it.second }, mesa.map { Juegos.nombreJugador(p, it.first) })
    else if (ult != null && ult.length() > 0) {
        caja.addView(texto("Última baza, para ${Juegos.nombreJugador(p, s.optInt("ganaBaza"))}:", 13.5f, MUTE))
        val b = (0 until ult.length()).map { ult.getJSONArray(it) }
        filaCartas(b.map { it.getString(1) }, b.map { Juegos.nombreJugador(p, it.getInt(0)) })
    }
    val equipos = (0 until Brisca.jugadores(s)).groupBy { Brisca.equipo(s, it) }
    caja.addView(texto(equipos.entries.joinToString(" · ") { (e, js) ->
        js.joinToString(" y ") { Juegos.nombreJugador(p, it) } + ": ${Brisca.puntosEquipo(s, e)}"
    } + " puntos", 14f, TEXTO), lp(abajo = 4))
    if (yo in Brisca.fuera(s)) return
    abanico(Brisca.mano(s, yo), toca, Brisca.validas(s, yo).toSet()) { mandar(Juegos.jugar(p, JSONObject().put("c", it))) }
    if (!toca) return
    for (palo in Brisca.cantables(s, yo))
        jugada("🎤  Cantar las ${if (palo == Brisca.pinta(s)) 40 else 20} en ${Baraja.NOMBRE_PALO[palo]}") {
            Juegos.jugar(p, JSONObject().put("cantar", palo.toString()))
        }
    if (Brisca.puedeTute(s, yo)) jugada("👑  Cantar el tute") { Juegos.jugar(p, JSONObject().put("tute", true)) }
    if (Brisca.puedeCambiar(s, yo)) jugada("🔄  Cambiar el 7 por la muestra") { Juegos.jugar(p, JSONObject().put("cambiar", true)) }
}

// ── Chinchón ────────────────────────────────────────────────────────────────

fun JuegoActivity.chinchon(p: JSONObject, s: JSONObject, nueva: Boolean) {
    val yo = p.optInt("yo")
    val toca = Juegos.meToca(p) && yo !in Chinchon.fuera(s)
    if (nueva) sonar("carta")
    val pts = s.optJSONArray("pts")
    val elim = s.optJSONArray("elim").enteros()
    caja.addView(texto("Ronda ${s.optInt("ronda")} · a ${Chinchon.tope(s)} puntos, quien pasa queda fuera\n" +
        (0 until Chinchon.jugadores(s)).joinToString(" · ") { j ->
            "${Juegos.nombreJugador(p, j)}: ${pts?.optInt(j)}" + if (j in elim) " (fuera)" else ""
        }, 14f, TEXTO), lp(abajo = 4))
    s.optJSONArray("cierre")?.takeIf { it.length() > 0 }?.let { c ->
        caja.addView(texto("Cómo quedó la última ronda:", 13.5f, MUTE))
        for (i in 0 until c.length()) {
            val o = c.getJSONObject(i); val k = o.optInt("k")
            caja.addView(texto("${Juegos.nombreJugador(p, o.optInt("j"))}: ${if (o.optInt("p") >= 0) "+" else ""}${o.optInt("p")}", 13.5f, TEXTO))
            val m = o.optJSONArray("m").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getString(it) } }
            filaCartas(m, marcadas = m.indices.filter { k and (1 shl it) != 0 }.toSet())
        }
    }
    if (p.optString("fase") != "juego") return
    val arriba = Chinchon.arriba(s)
    filaCartas(listOfNotNull(arriba) + null, listOfNotNull(arriba?.let { "descarte" }) + "mazo: ${s.optJSONArray("mazo")?.length() ?: 0}")
    if (yo in Chinchon.fuera(s)) return
    val mano = Chinchon.mano(s, yo)
    val tirar = toca && s.optString("fase") == "tirar"
    val cerrando = tirar && apuntes["cerrar"] == p.optInt("n")
    val cierran = mano.indices.filter { tirar && Chinchon.puedeCerrar(mano, it) }.toSet()
    abanico(mano, tirar, if (cerrando) cierran else mano.indices.toSet()) { i ->
        mandar(Juegos.jugar(p, JSONObject().put(if (cerrando) "cerrar" else "tirar", i)))
    }
    if (mano.size == 7) caja.addView(texto("Sueltas: ${Chinchon.sueltas(mano).first} puntos.", 13.5f, MUTE))
    if (toca && s.optString("fase") == "robar") {
        jugada("Robar del mazo") { Juegos.jugar(p, JSONObject().put("robar", "mazo")) }
        if (arriba != null) jugada("Coger ${Baraja.nombre(arriba)}") { Juegos.jugar(p, JSONObject().put("robar", "desc")) }
    }
    if (cerrando) {
        caja.addView(texto("Echa la carta con la que cierras.", 13.5f, ACENTO, true))
        boton("No cierro") { apuntes.remove("cerrar"); pintar(true) }
    } else if (cierran.isNotEmpty()) boton("🔒  Cerrar") { apuntes["cerrar"] = p.optInt("n"); pintar(true) }
}

// ── Escoba ──────────────────────────────────────────────────────────────────

fun JuegoActivity.escoba(p: JSONObject, s: JSONObject, nueva: Boolean) {
    val yo = p.optInt("yo")
    val toca = Juegos.meToca(p) && yo !in Escoba.fuera(s)
    if (nueva) sonar("carta")
    val n = Escoba.jugadores(s)
    caja.addView(texto("A ${Escoba.meta(s)} puntos · " + (0 until n).joinToString(" · ") { j ->
        "${Juegos.nombreJugador(p, j)}: ${Escoba.puntos(s, j)}" + if (Escoba.escobas(s, j) > 0) " (🧹 ${Escoba.escobas(s, j)})" else ""
    }, 14f, TEXTO), lp(abajo = 4))
    s.optJSONObject("resumen")?.let { r ->
        fun quien(k: String) = r.optInt(k, -1).let { if (it < 0) "nadie" else Juegos.nombreJugador(p, it) }
        caja.addView(texto("Ronda anterior: cartas, ${quien("cartas")}; oros, ${quien("oros")}; siete de oros, ${quien("velo")}; " +
            "sietes, ${quien("sietes")}.", 13f, MUTE), lp(abajo = 4))
    }
    val mesa = Escoba.mesa(s)
    caja.addView(texto(if (mesa.isEmpty()) "La mesa está vacía." else "En la mesa:", 13.5f, MUTE))
    if (mesa.isNotEmpty()) filaCartas(mesa)
    if (yo in Escoba.fuera(s) || p.optString("fase") != "juego") return
    abanico(Escoba.mano(s, yo), toca, Escoba.mano(s, yo).indices.toSet()) { i -> llevar(p, s, i) }
}

/** Echa la carta i: sin nada que sume quince va a la mesa; si hay con qué, se elige qué llevarse. */
private fun JuegoActivity.llevar(p: JSONObject, s: JSONObject, i: Int) {
    val yo = p.optInt("yo")
    val m = { t: List<Int> -> mandar(Juegos.jugar(p, JSONObject().put("c", i).put("t", JSONArray(t)))) }
    val ops = Escoba.capturas(s, yo, i)
    if (ops.isEmpty()) return m(emptyList())
    val mesa = Escoba.mesa(s)
    val textos = ops.map { t -> "Llevarme " + t.joinToString(", ") { Baraja.nombre(mesa[it]).removePrefix("el ") } } + "Dejarla en la mesa"
    AlertDialog.Builder(this).setTitle("Con ${Baraja.nombre(Escoba.mano(s, yo)[i])}…")
        .setItems(textos.toTypedArray()) { _, k -> m(ops.getOrElse(k) { emptyList() }) }.show()
}
