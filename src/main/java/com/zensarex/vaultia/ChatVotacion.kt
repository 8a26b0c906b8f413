/*
 * Votes in ChatActivity. A "votacion" message {pregunta, opciones, cierra (s, 0 = no end)} is a card;
 * its question is also registered with the server (social_votacion_nueva) so that the community's votes
 * tab lists it. A vote is a "voto" message {ref (the votacion's id), op (the option's index)}, drawn as no
 * bubble: it is counted on its card, once per member (the first one) and only before the vote closes.
 * Voting writes prefs "votaciones" "<conv>:<id>", which ComunidadActivity reads.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

/** La pregunta, las opciones (una por línea) y cuándo se cierra; se manda al chat y se apunta en la comunidad. */
fun ChatActivity.nuevaVotacion() {
    val caja = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
    val pregunta = campo("Pregunta")
    val opciones = campo("Opciones, una por línea", lineas = 4)
    val cierre = mutableSetOf("3")
    caja.addView(pregunta, lp(abajo = 8)); caja.addView(opciones, lp(abajo = 8))
    caja.addView(texto("Se cierra", 13f, MUTE), lp(abajo = 4))
    caja.addView(chips(listOf("1" to "En 1 día", "3" to "En 3 días", "7" to "En una semana", "0" to "Sin fecha"), cierre))
    AlertDialog.Builder(this).setTitle("🗳️ Nueva votación").setView(ScrollView(this).apply { addView(caja) })
        .setPositiveButton("Enviar") { _, _ ->
            val ops = opciones.text.lines().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            val dias = cierre.first().toLong()
            if (pregunta.text.isBlank() || ops.size < 2) aviso("Falta algo", "Escribe la pregunta y al menos dos opciones, una por línea.")
            else enviarVotacion(JSONObject().put("pregunta", pregunta.text.toString().trim()).put("opciones", JSONArray(ops))
                .put("cierra", if (dias == 0L) 0L else System.currentTimeMillis() / 1000 + dias * 86_400))
        }.setNegativeButton("Cancelar", null).show()
}

private fun ChatActivity.enviarVotacion(v: JSONObject) {
    if (!puedeEscribirAqui()) return
    val ctx = applicationContext; val gente = miembros
    Thread {
        val (r, apuntada) = try {
            val r = Social.enviar(ctx, conv, gente, JSONObject(v.toString()).put("t", "votacion"))
            r to (r.codigo == 201 && try { Servidor.llamar(ctx, "social_votacion_nueva",
                v.put("conv", conv).put("mensaje", r.datos.optLong("id"))).codigo == 201 } catch (e: Exception) { false })
        } catch (e: Exception) { null to false }
        runOnUiThread {
            when {
                r?.codigo == 401 -> Sync.expulsar(ctx)
                r?.codigo != 201 -> aviso("No se ha enviado", r?.datos?.optString("error")?.ifEmpty { null } ?: "Sin conexión. Vuelve a intentarlo.")
                else -> { cargar(); if (!apuntada) aviso("Enviada al grupo", "La votación está en el chat, pero no se ha podido apuntar en la comunidad.") }
            }
        }
    }.start()
}

private fun votado(c: Context) = c.getSharedPreferences("votaciones", Context.MODE_PRIVATE)

/** La tarjeta de una votación: cada opción con sus votos; se vota tocando una mientras está abierta. */
class TarjetaVotacion(private val a: ChatActivity, private val id: Long, private val j: JSONObject) : LinearLayout(a) {
    private val opciones = j.optJSONArray("opciones") ?: JSONArray()
    private val cierra = j.optLong("cierra")
    /** El voto de cada miembro: el primero que manda. */
    private val votos = LinkedHashMap<Int, Int>()

    init { orientation = VERTICAL; tag = "votacion:$id"; pintar() }

    fun anotar(emisor: Int, op: Int, fecha: Long) {
        if (op !in 0 until opciones.length() || emisor in votos || (cierra > 0 && fecha > cierra)) return
        votos[emisor] = op
        if (emisor == Social.yo) votado(a).edit().putBoolean("${a.conv}:$id", true).apply()
        pintar()
    }

    private fun pintar() {
        removeAllViews()
        val abierta = cierra == 0L || System.currentTimeMillis() / 1000 < cierra
        val mio = votos[Social.yo]
        addView(a.texto("🗳️ VOTACIÓN", 11.5f, 0xFF1B5E20.toInt(), true))
        addView(a.texto(j.optString("pregunta"), 15.5f, TEXTO, true).apply { maxWidth = a.dp(260) })
        for (i in 0 until opciones.length()) {
            val n = votos.values.count { it == i }
            addView(a.texto("${if (mio == i) "◉" else "○"}  ${opciones.optString(i)} · $n", 15f, TEXTO).apply {
                setPadding(0, a.dp(6), 0, a.dp(6))
                if (abierta && mio == null) setOnClickListener { votar(i) }
            })
        }
        addView(a.texto((if (!abierta) "Cerrada" else if (cierra > 0) "Se cierra el " + fechaHora(cierra * 1000) else "Sin fecha de cierre") +
            " · " + (if (votos.size == 1) "1 voto" else "${votos.size} votos") + (if (mio != null) " · ✓ has votado" else ""), 12f, MUTE))
    }

    private fun votar(i: Int) = a.confirmar("Votar", "¿Votas «${opciones.optString(i)}»? Luego no se puede cambiar.", "Votar") {
        votado(a).edit().putBoolean("${a.conv}:$id", true).apply()
        a.mandar(JSONObject().put("t", "voto").put("ref", id).put("op", i)) { votado(a).edit().remove("${a.conv}:$id").apply() }
    }
}

/** Un voto no se pinta: cuenta en la tarjeta de su votación, si está en el chat. */
fun ChatActivity.voto(m: Social.Recibido, j: JSONObject) =
    (lista.findViewWithTag<View>("votacion:${j.optLong("ref")}") as? TarjetaVotacion)?.anotar(m.emisor, j.optInt("op", -1), m.fecha)
