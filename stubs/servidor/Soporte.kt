/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): the support tickets of each account
 * (soporte_nuevo, soporte_listar, soporte_ver, soporte_responder) and the error reports the phones send
 * (fallos_enviar, kept as they come). The support team's side has no screen in the app: `contestar`
 * plays it (a reply marks the ticket as new for its owner; it may close it).
 */
package stubs.servidor

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Soporte : Modulo {
    class Consulta(val id: String, val cuenta: Int, val asunto: String) {
        var estado = "abierto"
        var nuevo = false
        var actualizado = ServidorFalso.ahora()
        val mensajes = JSONArray()
    }

    private val consultas = mutableListOf<Consulta>()
    /** Los informes de fallos recibidos, cada uno con la cuenta que lo mandó (0 sin sesión). */
    val fallos = mutableListOf<JSONObject>()

    override fun vaciar() { consultas.clear(); fallos.clear() }

    /** El equipo de soporte contesta a la consulta [id] (y la cierra si [cerrar]). */
    fun contestar(id: String, texto: String, cerrar: Boolean = false) = synchronized(ServidorFalso) {
        val q = consultas.first { it.id == id }
        q.mensajes.put(JSONObject().put("autor", "soporte").put("texto", texto))
        q.nuevo = true; q.actualizado = ServidorFalso.ahora()
        if (cerrar) q.estado = "cerrado"
    }

    fun de(usuario: String): List<Consulta> = synchronized(ServidorFalso) {
        consultas.filter { it.cuenta == ServidorFalso.cuenta(usuario).id }
    }

    private fun suya(p: Peticion, id: String) = consultas.firstOrNull { it.id == id && it.cuenta == p.yo.id }

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf(
        "soporte_nuevo" to { p ->
            val asunto = p.cuerpo.optString("asunto").trim(); val texto = p.cuerpo.optString("texto").trim()
            if (asunto.isEmpty() || texto.isEmpty()) error(400, "Escribe el asunto y tu consulta.")
            else {
                val q = Consulta((consultas.size + 1).toString(), p.yo.id, asunto)
                q.mensajes.put(JSONObject().put("autor", p.yo.usuario).put("texto", texto))
                consultas.add(q)
                json(JSONObject().put("id", q.id), 201)
            }
        },
        "soporte_listar" to { p ->
            val mias = consultas.filter { it.cuenta == p.yo.id }.sortedByDescending { it.actualizado }
            json(JSONObject().put("consultas", JSONArray(mias.map {
                JSONObject().put("id", it.id).put("asunto", it.asunto).put("estado", it.estado).put("nuevo", it.nuevo)
                    .put("actualizado", SimpleDateFormat("d MMM, HH:mm", Locale("es", "ES")).format(Date(it.actualizado)))
            })))
        },
        "soporte_ver" to { p ->
            val q = suya(p, p.query["id"] ?: "")
            if (q == null) error(404, "No existe esa consulta.")
            else {
                q.nuevo = false
                json(JSONObject().put("ticket", JSONObject().put("id", q.id).put("asunto", q.asunto).put("estado", q.estado))
                    .put("mensajes", q.mensajes))
            }
        },
        "soporte_responder" to { p ->
            val q = suya(p, p.cuerpo.optString("id")); val texto = p.cuerpo.optString("texto").trim()
            when {
                q == null -> error(404, "No existe esa consulta.")
                q.estado == "cerrado" -> error(409, "La consulta está cerrada.")
                texto.isEmpty() -> error(400, "Escribe tu respuesta.")
                else -> {
                    q.mensajes.put(JSONObject().put("autor", p.yo.usuario).put("texto", texto))
                    q.actualizado = ServidorFalso.ahora()
                    json(JSONObject())
                }
            }
        },
        "fallos_enviar" to { p ->
            val l = p.cuerpo.optJSONArray("fallos") ?: JSONArray()
            for (i in 0 until l.length()) fallos.add(JSONObject(l.getJSONObject(i).toString()).put("cuenta", p.cuenta?.id ?: 0))
            json(JSONObject())
        },
    )
}
