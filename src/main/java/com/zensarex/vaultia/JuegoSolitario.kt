/*
 * JuegoActivity's part for Solitario (duelo) and Encuentra las diferencias, two races where everyone
 * plays the same deal or the same picture at once. Solitario: my table (SolitarioVista); a tap on
 * the deck draws ({q, robar}), a tap on a card sends it where it fits (Solitario.destino: {q, de, a,
 * k}) or marks it red when it fits nowhere; q numbers my acts one after another. Diferencias: both
 * pictures (DiferenciasVista); every tap goes out as {x, y}, and a miss locks the pictures for 3 s.
 * Time out: {tiempo}.
 */
package com.zensarex.vaultia

import org.json.JSONObject

fun JuegoActivity.solitario(p: JSONObject, s: JSONObject) {
    val yo = p.optInt("yo")
    val juego = p.optString("fase") == "juego" && yo !in Solitario.fuera(s)
    relojRonda(p, Solitario.SEGUNDOS, "solitario") { JSONObject().put("tiempo", true) }
    caja.addView(texto((0 until Solitario.jugadores(s)).joinToString(" · ") { j ->
        "${Juegos.nombreJugador(p, j)}: ${Solitario.subidas(s, j)} de ${Solitario.CARTAS}" + if (j in Solitario.fuera(s)) " (fuera)" else ""
    } + " cartas subidas", 14f, TEXTO), lp(abajo = 4))
    val v = SolitarioVista(this)
    v.mesa = Solitario.mesa(s, yo); v.activa = juego
    val clave = "solitario:" + p.optString("id")
    // Lo que se manda antes de que vuelva el eco lleva ya el número siguiente.
    fun q() = maxOf(apuntes[clave] as? Int ?: 0, Solitario.procesados(s, yo)) + 1
    if (juego) v.alTocar = { de, i ->
        val m = v.mesa!!
        val a = if (de == "m") "" else Solitario.destino(m, de, if (de.startsWith("t")) i else -1) ?: ""
        if (de != "m" && a.isEmpty()) { v.mal = de to i; v.invalidate() }
        else {
            val q = q(); apuntes[clave] = q; v.mal = null
            mandar(Juegos.mensajeActo(p, if (de == "m") JSONObject().put("q", q).put("robar", true)
                else JSONObject().put("q", q).put("de", de).put("a", a).apply { if (de.startsWith("t")) put("k", i) }))
        }
    }
    aLoAncho(v, 1.15f)
    if (juego) caja.addView(texto("Toca el mazo para sacar cartas y una carta para llevarla a donde vaya.", 13.5f, MUTE))
}

fun JuegoActivity.diferencias(p: JSONObject, s: JSONObject) {
    val yo = p.optInt("yo")
    val esc = Diferencias.escenaDe(s)
    val juego = p.optString("fase") == "juego" && yo !in Diferencias.fuera(s)
    relojRonda(p, Diferencias.SEGUNDOS, "dif") { JSONObject().put("tiempo", true) }
    caja.addView(texto("${Diferencias.TEMAS[esc.tema]} · " + (0 until Diferencias.jugadores(s)).joinToString(" · ") { j ->
        "${Juegos.nombreJugador(p, j)}: ${Diferencias.cuantas(s, j)} de ${esc.difs.size}"
    }, 14f, TEXTO), lp(abajo = 4))
    val v = DiferenciasVista(this)
    v.escena = esc; v.encontradas = Diferencias.encontradas(s, yo)
    v.verTodas = s.optInt("fin", -1) >= 0; v.activa = juego
    if (juego) v.alTocar = { x, y ->
        if (Diferencias.acierta(esc, Diferencias.encontradas(s, yo), x, y) < 0) { v.marcarFallo(x, y, v.ultimoLado); sonar("fallo") }
        else sonar("acierto")
        mandar(Juegos.mensajeActo(p, JSONObject().put("x", x.toDouble()).put("y", y.toDouble())))
    }
    aLoAncho(v, 0.42f)
    if (juego) caja.addView(texto("Toca en cualquiera de las dos lo que cambia. Cada fallo cuenta.", 13.5f, MUTE))
}
