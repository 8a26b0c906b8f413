/*
 * The games in ChatActivity. Game messages ("t":"juego") are not bubbles: a challenge ("a":"reto")
 * shows as the game's card (icon, name, how it goes; a tap opens JuegoActivity) and the rest only
 * move the partidas. juegos() applies the downloaded messages (Juegos.procesarLista), refreshes the
 * cards and sends what the partidas owe by themselves (the secret number, a busy answer…).
 * retar() is the menu's "Jugar": the game, the rivals among the members, pairs, the goal.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** La meta que se elige al retar, por juego (0 = sin límite): un juego con meta es una línea aquí. */
val METAS_RETO: Map<String, Pair<String, List<Int>>> = mapOf(
    "fincas" to ("¿Cuántas rondas?" to Fincas.OPCIONES_RONDAS.toList()),
    "chinchon" to ("¿A cuántos puntos?" to Chinchon.OPCIONES_TOPE),
    "escoba" to ("¿A cuántos puntos?" to Escoba.OPCIONES_META),
    "stop" to ("¿Cuántas rondas?" to Stop.OPCIONES_RONDAS),
    "saber" to ("¿A cuántos puntos?" to Saber.OPCIONES_META),
    "dibujo" to ("¿Cuántas vueltas?" to Dibujo.OPCIONES_VUELTAS),
)

/** La tarjeta de la partida de un reto (null para los demás mensajes de juego). */
fun ChatActivity.tarjetaPartida(m: Social.Recibido, j: JSONObject): View? {
    if (j.optString("a") != "reto") return null
    val pid = j.optString("p")
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "partida:$pid" }
    col.addView(texto("${Juegos.ICONOS[j.optString("juego")] ?: "🎮"}  ${Juegos.nombre(j.optString("juego"))}", 15.5f, TEXTO, true))
    col.addView(texto(Juegos.partida(pid)?.let { Juegos.estadoTexto(it) } ?: "", 13.5f, MUTE).apply { tag = "estado"; maxWidth = dp(260) })
    col.addView(texto("Abrir la partida ›", 13.5f, ACENTO, true))
    col.setOnClickListener { JuegoActivity.abrir(this, conv, id = pid) }
    return globo(m, col)
}

/** Aplica las jugadas recién bajadas, pone al día las tarjetas y manda lo que las partidas deben solas. */
fun ChatActivity.juegos(nuevos: List<Social.Recibido>) {
    if (nuevos.none { it.j?.optString("t") == "juego" }) return
    val ctx = applicationContext; val gente = miembros
    synchronized(Juegos) { Juegos.procesarLista(ctx, conv, nuevos, gente) }
    for (p in Juegos.partidas(conv))
        lista.findViewWithTag<View>("partida:" + p.optString("id"))?.findViewWithTag<TextView>("estado")?.text = Juegos.estadoTexto(p)
    if (!Ajustes.licenciaVigente(this)) return
    Thread {
        val enviado = try { synchronized(Juegos) { Juegos.enviarPendientes(ctx, conv, gente) } } catch (e: Exception) { false }
        if (enviado) runOnUiThread { if (!isFinishing) cargar() }
    }.start()
}

/** Retar a alguien de la conversación: el juego, contra quién, por parejas y la meta. */
fun ChatActivity.retar() {
    if (!puedeEscribirAqui()) return
    Juegos.enPartida()?.let {
        return aviso("Ya estás en una partida", "Estás jugando a ${Juegos.dondeTexto(it)}. Acábala o retírate antes de empezar otra.")
    }
    val otros = miembros.filter { it.cuenta != Social.yo }
    if (otros.isEmpty()) return aviso("No hay con quién jugar", "En esta conversación no hay nadie más.")
    val juegos = Juegos.NOMBRES.keys.toList()
    AlertDialog.Builder(this).setTitle("🎮  ¿A qué jugáis?")
        .setItems(juegos.map { "${Juegos.ICONOS[it]}  ${Juegos.NOMBRES[it]}" }.toTypedArray()) { _, i -> rivales(juegos[i], otros) }.show()
}

private fun ChatActivity.rivales(juego: String, otros: List<Social.Miembro>) {
    val max = if (juego in Juegos.VARIOS) Juegos.maxJugadores(juego) - 1 else 1
    if (otros.size == 1) return parejas(juego, otros)
    val nombres = otros.map { it.nombre }.toTypedArray()
    if (max == 1) {
        AlertDialog.Builder(this).setTitle("¿Contra quién?").setItems(nombres) { _, i -> parejas(juego, listOf(otros[i])) }.show()
        return
    }
    val marcados = BooleanArray(otros.size)
    AlertDialog.Builder(this).setTitle("¿Contra quiénes? (hasta $max)")
        .setMultiChoiceItems(nombres, marcados) { _, i, si -> marcados[i] = si }
        .setPositiveButton("Retar") { _, _ ->
            val elegidos = otros.filterIndexed { i, _ -> marcados[i] }
            if (elegidos.size !in 1..max) aviso("Elige bien", "En ${Juegos.nombre(juego)} puedes retar de 1 a $max personas.")
            else parejas(juego, elegidos)
        }.setNegativeButton("Cancelar", null).show()
}

private fun ChatActivity.parejas(juego: String, rivales: List<Social.Miembro>) {
    if (juego !in Juegos.CON_PAREJAS || rivales.size != 3) return meta(juego, rivales, false)
    AlertDialog.Builder(this).setTitle("¿Por parejas?").setMessage("Con cuatro podéis jugar por parejas: la tuya, con quien se sienta enfrente.")
        .setPositiveButton("Por parejas") { _, _ -> meta(juego, rivales, true) }
        .setNegativeButton("Cada uno por su lado") { _, _ -> meta(juego, rivales, false) }.show()
}

private fun ChatActivity.meta(juego: String, rivales: List<Social.Miembro>, par: Boolean) {
    val abrir = { m: Int -> JuegoActivity.abrir(this, conv, juego, null, rivales.map { it.cuenta }.toIntArray(), par, m) }
    if (juego == "burbujas") return Burbujas.elegirMeta(this) { abrir(it) }
    val (pregunta, ops) = METAS_RETO[juego] ?: return abrir(-1)
    AlertDialog.Builder(this).setTitle(pregunta).setItems(ops.map { if (it == 0) "Sin límite" else "$it" }.toTypedArray()) { _, i -> abrir(ops[i]) }.show()
}
