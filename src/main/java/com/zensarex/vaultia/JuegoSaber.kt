/*
 * JuegoActivity's part for Sabelotodo (the buzzer game Juegos plays): the question with its
 * category, the buzzer with its countdown ring (PulsadorVista: lit while I may still answer) and the
 * four answers; the first right one scores ({resp: q, r}), a wrong one leaves me out of this
 * question. At Saber.SEG_PREGUNTA from p.desdeQ the question passes ({pasaq: q}). The scores, best
 * first (SaberPuntos, or PulsadorHorizontalPuntos on its side), up to the goal.
 */
package com.zensarex.vaultia

import org.json.JSONObject

fun JuegoActivity.saber(p: JSONObject, s: JSONObject) {
    val yo = p.optInt("yo")
    val n = Saber.jugadores(s)
    val orden = (0 until n).sortedWith(if (horizontal) PulsadorHorizontalPuntos(s) else SaberPuntos(s))
    caja.addView(texto("A ${Saber.meta(s)} puntos · " + orden.joinToString(" · ") { "${Juegos.nombreJugador(p, it)}: ${Saber.puntos(s, it)}" },
        14f, TEXTO), lp(abajo = 6))
    if (p.optString("fase") != "juego") return
    val k = s.optInt("k")
    val q = Saber.preguntaK(s, k)
    val puedo = yo !in Saber.fallan(s) && yo !in Saber.fuera(s)
    caja.addView(texto("${Preguntas.ICONOS[q.cat]}  ${Preguntas.CATEGORIAS[q.cat]} · pregunta ${k + 1}", 13.5f, Preguntas.COLORES[q.cat], true))
    caja.addView(texto(q.texto, 18f, TEXTO, true), lp(arriba = 2, abajo = 6))
    val pulsador = PulsadorVista(this).apply { activo = puedo; texto = if (puedo) "¡Responde!" else "Fallaste" }
    caja.addView(pulsador, android.widget.LinearLayout.LayoutParams(-1, dp(150)))
    val tic = { x: JSONObject ->
        val pasan = (System.currentTimeMillis() - x.optLong("desdeQ")) / 1000
        pulsador.segundos = (Saber.SEG_PREGUNTA - pasan).coerceAtLeast(0)
        pulsador.fraccion = pulsador.segundos / Saber.SEG_PREGUNTA.toFloat()
        if (pulsador.segundos <= 0 && apuntes.put("pasaq:" + x.optString("id") + ":" + k, true) == null)
            mandar(Juegos.mensajePasaPregunta(x, k))
    }
    tic(p); cadaSegundo = tic
    q.opciones.forEachIndexed { i, o ->
        val b = boton("${"ABCD"[i]})  $o") {
            sonar(if (i == q.buena) "acierto" else "fallo")
            mandar(Juegos.mensajeRespuesta(p, k, i))
        }
        b.isEnabled = puedo; if (!puedo) b.alpha = 0.5f
    }
    if (!puedo) caja.addView(texto("Has fallado esta: espera a la siguiente.", 13.5f, MUTE), lp(arriba = 4))
}
