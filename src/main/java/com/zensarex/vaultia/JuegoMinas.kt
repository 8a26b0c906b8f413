/*
 * JuegoActivity's part for Buscaminas (mitad y mitad), and the round clock that the games played by
 * everyone at once share (relojRonda: from p.desdeQ; when it runs out, the act it is given goes out
 * once). First each one hides 12 mines in the other's field (MinasVista "esconder", the start zone
 * locked; Listo sends {minas}); then each clears their own field (tap {abrir}, long press for a
 * flag) while watching the rival's. Time out: {tiempo}.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/** El reloj de la ronda de un juego de todos a la vez; al acabarse manda [acto] una sola vez por [clave]. */
fun JuegoActivity.relojRonda(p: JSONObject, segundos: Long, clave: String, acto: () -> JSONObject) {
    if (p.optString("fase") != "juego") return
    val reloj = texto("", 15f, ACENTO, true).also { caja.addView(it, lp(abajo = 4)) }
    val tic = { q: JSONObject ->
        val quedan = (segundos - (System.currentTimeMillis() - q.optLong("desdeQ")) / 1000).coerceAtLeast(0)
        reloj.text = "⏱ " + duracion(quedan * 1000)
        if (quedan <= 0 && apuntes.put("tiempo:" + q.optString("id") + ":" + clave, true) == null) mandar(Juegos.mensajeActo(q, acto()))
    }
    tic(p); cadaSegundo = tic
}

fun JuegoActivity.minas(p: JSONObject, s: JSONObject) {
    val yo = p.optInt("yo")
    val fase = s.optString("fase")
    caja.addView(texto((0..1).joinToString(" · ") { "${Juegos.nombreJugador(p, it)}: ${Minas.puntos(s, it)} puntos" }, 14f, TEXTO), lp(abajo = 4))
    if (fase == "esconder") {
        relojRonda(p, Minas.SEG_ESCONDER, "esconder") { JSONObject().put("tiempo", true) }
        if (Minas.hechoEsconder(s, yo)) return caja.addView(texto("Has escondido tus minas: esperando a ${Juegos.nombreJugador(p, 1 - yo)}.", 14f, MUTE))
        @Suppress("UNCHECKED_CAST")
        val puestas = apuntes.getOrPut("minas:" + p.optString("id")) { LinkedHashSet<Int>() } as MutableSet<Int>
        val v = MinasVista(this)
        v.modo = "esconder"; v.bloqueadas = Minas.zonaSalida(s); v.minas = puestas
        v.alTocar = { c ->
            if (c !in v.bloqueadas && (c in puestas || puestas.size < Minas.MINAS)) { if (!puestas.remove(c)) puestas += c; pintar(true) }
        }
        caja.addView(texto("Esconde ${Minas.MINAS} minas en el campo de ${Juegos.nombreJugador(p, 1 - yo)} (llevas ${puestas.size}). " +
            "La zona de salida queda libre.", 14f, MUTE))
        aLoAncho(v, Minas.FILAS / Minas.COLS.toFloat())
        if (puestas.size == Minas.MINAS) jugada("✅  Listo") { Juegos.mensajeActo(p, JSONObject().put("minas", JSONArray(puestas.toList()))) }
        return
    }
    val fin = fase == "fin"
    relojRonda(p, Minas.SEG_DESPEJAR, "despejar") { JSONObject().put("tiempo", true) }
    @Suppress("UNCHECKED_CAST")
    val banderas = apuntes.getOrPut("banderas:" + p.optString("id")) { HashSet<Int>() } as MutableSet<Int>
    val mio = MinasVista(this)
    mio.modo = if (fin) "ver" else "jugar"
    mio.estados = Minas.abiertas(s, yo); mio.numero = { Minas.numero(s, yo, it) }
    mio.banderas = banderas; if (fin) mio.minas = Minas.minasDe(s, yo)
    if (!fin) {
        mio.alTocar = { c -> if (c !in banderas) mandar(Juegos.mensajeActo(p, JSONObject().put("abrir", c))) }
        mio.alLargo = { c -> if (!banderas.remove(c)) banderas += c; mio.invalidate() }
    }
    caja.addView(texto("Tu campo: ${Minas.abiertasSeguras(s, yo)} de ${Minas.seguras(s, yo)} casillas limpias" +
        if (fin) "." else ". Toca para abrir; mantén pulsado para poner una bandera.", 14f, MUTE))
    aLoAncho(mio, Minas.FILAS / Minas.COLS.toFloat())
    val suyo = MinasVista(this)
    suyo.modo = "ver"; suyo.estados = Minas.abiertas(s, 1 - yo); suyo.minas = Minas.minasDe(s, 1 - yo)
    caja.addView(texto("El campo de ${Juegos.nombreJugador(p, 1 - yo)}: ${Minas.abiertasSeguras(s, 1 - yo)} de ${Minas.seguras(s, 1 - yo)}", 14f, MUTE))
    caja.addView(suyo, android.widget.LinearLayout.LayoutParams(-1, (ancho() * 0.6f).toInt()))
}
