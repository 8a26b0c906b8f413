/*
 * JuegoActivity's part for Stop. Everyone writes at once a word for each of the 8 categories that
 * starts with the round's letter; whoever fills them all can call STOP ({k, stop, r}). Then the
 * others' answers go out by themselves ({k, r}) and everyone may strike down the others' words
 * ({k, votos: ["j:c"]}). The clocks (from p.desdeQ): writing {k, tiempo}, the wait after STOP
 * {k, cierra} and the vote {k, cierraVotos}. Below, the last round with each word's points.
 */
package com.zensarex.vaultia

import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import org.json.JSONArray
import org.json.JSONObject

fun JuegoActivity.stop(p: JSONObject, s: JSONObject) {
    val yo = p.optInt("yo")
    val k = s.optInt("k")
    val fase = s.optString("fase")
    val n = Stop.jugadores(s)
    val acto = { m: JSONObject -> Juegos.mensajeActo(p, m.put("k", k)) }
    caja.addView(texto((0 until n).joinToString(" · ") { "${Juegos.nombreJugador(p, it)}: ${Stop.puntos(s, it)}" } + " puntos", 14f, TEXTO), lp(abajo = 4))
    val dentro = p.optString("fase") == "juego" && yo !in Stop.fuera(s)
    if (dentro) {
        caja.addView(texto("Letra ${Stop.letra(s)}", 26f, ACENTO, true), lp(abajo = 4))
        @Suppress("UNCHECKED_CAST")
        val mias = apuntes.getOrPut("stop:" + p.optString("id") + ":" + k) { Array(Stop.CATEGORIAS.size) { "" } } as Array<String>
        val r = { JSONArray(mias.toList()) }
        when (fase) {
            "escribir" -> {
                relojRonda(p, Stop.SEG_ESCRIBIR, "escribir:$k") { JSONObject().put("tiempo", true).put("k", k) }
                Stop.CATEGORIAS.forEachIndexed { c, nombre ->
                    caja.addView(campo(nombre, valor = mias[c]).apply {
                        addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(t: CharSequence?, a: Int, b: Int, c2: Int) {}
                            override fun onTextChanged(t: CharSequence?, a: Int, b: Int, c2: Int) {}
                            override fun afterTextChanged(t: Editable?) { mias[c] = t.toString() }
                        })
                    }, lp(abajo = 4))
                }
                boton("🛑  ¡STOP!") {
                    if (mias.any { it.isBlank() }) aviso("Aún no", "Para cantar STOP rellena las ${Stop.CATEGORIAS.size}.")
                    else mandar(acto(JSONObject().put("stop", true).put("r", r())))
                }
            }
            "esperando" -> {
                relojRonda(p, Stop.SEG_ESPERA, "espera:$k") { JSONObject().put("cierra", true).put("k", k) }
                caja.addView(texto((if (s.optInt("stop", -1) >= 0) "¡${Juegos.nombreJugador(p, s.optInt("stop"))} ha cantado STOP!" else "¡Se acabó el tiempo!") +
                    " Esperando las respuestas de los demás…", 14f, MUTE))
                if (Stop.respuestas(s, yo) == null && apuntes.put("stopR:" + p.optString("id") + ":" + k, true) == null)
                    relojDado.post { mandar(acto(JSONObject().put("r", r()))) }
            }
            "votar" -> {
                relojRonda(p, Stop.SEG_VOTAR, "votar:$k") { JSONObject().put("cierraVotos", true).put("k", k) }
                if (s.optJSONObject("votos")?.has("$yo") == true) caja.addView(texto("Ya has votado: esperando a los demás…", 14f, MUTE))
                else votar(p, s, acto)
            }
        }
    }
    val ant = s.optJSONObject("anterior") ?: return
    caja.addView(seccion("La ronda de la ${ant.optString("letra")}"))
    for (j in 0 until n) {
        val resp = ant.optJSONObject("resp")?.optJSONArray("$j") ?: continue
        val pr = ant.optJSONObject("pr")?.optJSONArray("$j")
        caja.addView(texto("${Juegos.nombreJugador(p, j)}: " + Stop.CATEGORIAS.indices.joinToString(", ") { c ->
            resp.optString(c).ifBlank { "—" } + " (${pr?.optInt(c) ?: 0})"
        }, 13.5f, TEXTO), lp(abajo = 4))
    }
}

/** Las palabras de los demás, para tumbar las que no valen. */
private fun JuegoActivity.votar(p: JSONObject, s: JSONObject, acto: (JSONObject) -> JSONObject) {
    val yo = p.optInt("yo")
    val tumbo = LinkedHashSet<String>()
    caja.addView(texto("Marca las palabras que no valen:", 14f, MUTE))
    for (j in Stop.activos(s)) {
        if (j == yo) continue
        val resp = Stop.respuestas(s, j) ?: continue
        caja.addView(texto(Juegos.nombreJugador(p, j), 14f, TEXTO, true), lp(arriba = 4))
        resp.forEachIndexed { c, w ->
            if (w.isBlank()) return@forEachIndexed
            caja.addView(CheckBox(this).apply {
                text = "${Stop.CATEGORIAS[c]}: $w"; setTextColor(TEXTO)
                setOnCheckedChangeListener { _, si -> if (si) tumbo += "$j:$c" else tumbo -= "$j:$c" }
            })
        }
    }
    jugada("Votar") { acto(JSONObject().put("votos", JSONArray(tumbo.toList()))) }
}
