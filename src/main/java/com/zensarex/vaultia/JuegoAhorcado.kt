/*
 * JuegoActivity's part for El ahorcado: the gallows (AhorcadoVista, built for the misses so far),
 * the category and the word with its gaps, the points, and on my turn a keyboard of the letters not
 * said yet on the shared grid (rejilla) — {l} — and a box to say the whole word, {p}.
 */
package com.zensarex.vaultia

import org.json.JSONObject

fun JuegoActivity.ahorcado(p: JSONObject, s: JSONObject) {
    val toca = Juegos.meToca(p)
    aLoAncho(AhorcadoVista(this, s.optInt("fallos")), 0.5f)
    caja.addView(texto("${Ahorcado.categoria(s)} · ${s.optInt("fallos")} de ${Ahorcado.MAX_FALLOS} fallos", 14f, MUTE))
    caja.addView(texto(if (s.optInt("fin", -1) >= 0) Ahorcado.palabra(s) else Ahorcado.visible(s), 24f, TEXTO, true), lp(arriba = 4, abajo = 4))
    caja.addView(texto((0..1).joinToString(" · ") { "${Juegos.nombreJugador(p, it)}: ${Ahorcado.puntos(s, it)} puntos" }, 14f, TEXTO), lp(abajo = 6))
    if (!toca) return
    val letras = Ahorcado.LETRAS.filter { it !in s.optString("letras") }
    caja.addView(rejilla((letras.length + 6) / 7, 7, ancho(), { i -> (letras.getOrNull(i)?.toString() ?: "") to TARJETA }, { i ->
        letras.getOrNull(i)?.let { mandar(Juegos.jugar(p, JSONObject().put("l", it.toString()))) }
    }), lp(abajo = 6))
    val campo = campo("La palabra entera")
    caja.addView(campo, lp(arriba = 4))
    jugada("Resolver") { campo.text.toString().trim().takeIf { it.isNotEmpty() }?.let { Juegos.jugar(p, JSONObject().put("p", it)) } }
}
