/*
 * JuegoActivity's part for the Rosco de palabras: my ring of 25 letters (RoscoVista) with the
 * definition of the letter I am on, an answer box, Responder ({l, r}) and Pasapalabra ({l, pasa}),
 * all sent as acts (everyone plays at once). The clock runs from p.desdeQ: at Rosco.SEGUNDOS the
 * act {tiempo} ends the game for all. Once done, the answers are shown.
 */
package com.zensarex.vaultia

import android.text.Editable
import android.text.TextWatcher
import org.json.JSONObject

fun JuegoActivity.rosco(p: JSONObject, s: JSONObject) {
    val yo = p.optInt("yo")
    val hecho = Rosco.hecho(s, yo)
    val actual = Rosco.actual(s, yo)
    val vista = RoscoVista(this).apply { setBackgroundColor(0xFF0D1B2A.toInt()) }
    fun quedan(q: JSONObject) = (Rosco.SEGUNDOS - (System.currentTimeMillis() - q.optLong("desdeQ")) / 1000).coerceAtLeast(0)
    fun sub(q: JSONObject) = "⏱ ${duracion(quedan(q) * 1000)} · ✔ ${Rosco.aciertos(s, yo)} · ✖ ${Rosco.fallos(s, yo)}"
    vista.poner(Rosco.estados(s, yo), if (hecho) -1 else actual,
        if (hecho) "¡Rosco terminado!" else Rosco.def(s, actual).enunciado(), sub(p))
    aLoAncho(vista)
    for (j in 0 until Rosco.jugadores(s)) if (j != yo)
        caja.addView(texto("${Juegos.nombreJugador(p, j)}: ✔ ${Rosco.aciertos(s, j)} · ✖ ${Rosco.fallos(s, j)}" +
            if (Rosco.hecho(s, j) && s.optInt("fin", -1) < 0) " · ha terminado" else "", 14f, TEXTO))
    if (hecho) {
        caja.addView(seccion("Las respuestas"))
        val e = Rosco.estados(s, yo)
        for (i in 0 until 25) caja.addView(texto("${if (e[i] == 'v') "✔" else "✖"} ${RoscoBanco.LETRAS[i]}: " +
            Rosco.def(s, i).respuesta, 14f, if (e[i] == 'v') 0xFF2E7D32.toInt() else 0xFFB3261E.toInt()))
        return
    }
    if (p.optString("fase") != "juego") return
    cadaSegundo = { q ->
        vista.subtitulo = sub(q); vista.invalidate()
        if (quedan(q) <= 0 && apuntes.put("roscoTiempo", q.optString("id")) == null)
            mandar(Juegos.mensajeActo(q, JSONObject().put("tiempo", true)))
    }
    val campo = campo("Tu respuesta", valor = apuntes["rosco"] as? String ?: "")
    campo.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(t: CharSequence?, a: Int, b: Int, c: Int) {}
        override fun onTextChanged(t: CharSequence?, a: Int, b: Int, c: Int) {}
        override fun afterTextChanged(t: Editable?) { apuntes["rosco"] = t.toString() }
    })
    caja.addView(campo, lp(arriba = 8))
    jugada("Responder") {
        val r = campo.text.toString().trim()
        if (r.isEmpty()) return@jugada null
        apuntes.remove("rosco")
        sonar(if (Rosco.def(s, actual).vale(r)) "acierto" else "fallo")
        Juegos.mensajeActo(p, JSONObject().put("l", actual).put("r", r))
    }
    jugada("Pasapalabra") { apuntes.remove("rosco"); Juegos.mensajeActo(p, JSONObject().put("l", actual).put("pasa", true)) }
}
