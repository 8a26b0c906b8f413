/*
 * STAND-IN (stub) module of the server stand-in: the reports of the games played in chats
 * (`social_partida`, sent by Presencia with Juegos.informe: {pid, juego, conv, jug, estado, empezada,
 * parejas?, empate?, ganan?, detalle?}). The games themselves travel as chat messages (Mensajeria) and
 * the server never sees them; it keeps the last report of each game, if the sender sits at it and all
 * who sit are members of its conversation. Other modules read them (`informes`).
 */
package stubs.servidor

import org.json.JSONObject

object Partidas : Modulo {
    /** El último informe de cada partida, por su id. */
    val informes = mutableMapOf<String, JSONObject>()

    override fun vaciar() = informes.clear()

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf(
        "social_partida" to { p ->
            val i = p.cuerpo
            val jug = i.optJSONArray("jug")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty()
            val conv = Mensajeria.convs[i.optInt("conv")]
            if (i.optString("pid").isEmpty() || p.yo.id !in jug || conv == null || !conv.miembros.containsAll(jug) ||
                i.optString("estado") !in setOf("juego", "fin")) error(400, "Ese informe no vale.")
            else { informes[i.optString("pid")] = i; json(JSONObject()) }
        },
    )
}
