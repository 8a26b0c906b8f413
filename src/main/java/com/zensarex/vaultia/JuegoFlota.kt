/*
 * JuegoActivity's part for Hundir la flota: two 10 × 10 grids of (row, column) cells, the rival's
 * sea with my shots ("a" agua, "t" tocado, "hN" hundido de N, "?" unanswered) and my fleet with the
 * rival's shots. A shot is Juegos.disparar + mensajeJugada (flota is not re-applied by aplicarJuego);
 * the winning answer and the board reveal go out by themselves (Juegos.pendiente). Before the
 * challenge (fase "colocando") and before accepting one, the own fleet can be placed again at random.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

private val AGUA = 0xFFBBDEFB.toInt()
private val BARCO = 0xFF90A4AE.toInt()

/** Lo que dice cada tiro en la casilla donde cayó. */
private fun tiro(r: String?) = when {
    r == null -> ""
    r == "a" -> "💧"
    r == "t" -> "🔥"
    r.startsWith("h") -> "💥"
    else -> "⏳"
}

fun JuegoActivity.flota(p: JSONObject, s: JSONObject) {
    val yo = p.optInt("yo")
    val mios = Juegos.disparos(s, yo).associate { (it.first to it.second) to it.third }
    val suyos = Juegos.disparos(s, 1 - yo).associate { (it.first to it.second) to it.third }
    val rival = p.optJSONObject("rvRival")?.let { Juegos.barcos(it.optString("tab")).flatten().toSet() }.orEmpty()
    caja.addView(seccion("El mar de ${p.optString("rivalNombre")}"))
    caja.addView(rejilla(Juegos.LADO, Juegos.LADO, ancho(), { i ->
        val c = i / Juegos.LADO to i % Juegos.LADO
        tiro(mios[c]).ifEmpty { if (c in rival) "🚢" else "" } to AGUA
    }, if (Juegos.meToca(p)) { i ->
        val s2 = Juegos.disparar(p, i / Juegos.LADO, i % Juegos.LADO)
        mandar(s2?.let { Juegos.mensajeJugada(p, JSONArray().put(i / Juegos.LADO).put(i % Juegos.LADO), it) })
    } else null))
    if (Juegos.meToca(p)) caja.addView(texto("Te toca disparar: toca una casilla de su mar.", 14f, MUTE))
    if (p.has("rvRival") && p.optBoolean("rivalLimpio"))
        caja.addView(texto("✅ ${p.optString("rivalNombre")} ha enseñado su flota: jugó limpio.", 14f, MUTE))
    caja.addView(seccion("Tu flota"))
    flotaPropia(p, suyos)
}

/** Mi flota, con los tiros que ha recibido. */
fun JuegoActivity.flotaPropia(p: JSONObject, tiros: Map<Pair<Int, Int>, String> = emptyMap()) {
    val mia = Juegos.barcos(p.optJSONObject("flota")?.optString("tab") ?: "").flatten().toSet()
    caja.addView(rejilla(Juegos.LADO, Juegos.LADO, (ancho() * 0.8f).toInt(), { i ->
        val c = i / Juegos.LADO to i % Juegos.LADO
        tiro(tiros[c]) to if (c in mia) BARCO else AGUA
    }), lp(abajo = 8))
    if (p.optString("fase") in setOf("colocando", "reto"))
        caja.addView(botonClaro("🔀  Otra colocación") {
            p.getJSONObject("flota").put("tab", Juegos.tableroAzar())
            Juegos.guardarPartida(applicationContext, p); pintar(true)
        })
}

/** Antes de mandar el reto: colocar la flota. */
fun JuegoActivity.colocarFlota(p: JSONObject) {
    flotaPropia(p)
    jugada("Mandar el reto") { Juegos.mensajeReto(p) }
}
