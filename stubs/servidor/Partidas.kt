/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): public tables, tournaments, the game
 * reports, the ranking and who is still in their games. Everything in memory.
 *
 * Tables: social_mesas (GET) → {mesas (the open ones), torneos, invitaciones}; social_mesa_nueva {juego,
 * plazas, meta} → 201 {mesa}; social_mesa_unirme {id}; social_mesa (GET &id=) → {mesa}; social_mesa_expulsar
 * {id, cuenta}, social_mesa_plazas {id, plazas} (both the opener's); social_mesa_salir {id} (the opener
 * cancels it, a guest stands up); social_mesa_lanzar {id} → {mesa} (once: a group chat "<game> · mesa
 * pública" with those seated); social_mesa_invitar {id, cuenta}. A table as the app reads it: {id, juego,
 * plazas, estado abierta|lanzada|cancelada|terminada|cerrada, mia, dentro, echado, torneo, sentados (members,
 * the opener first), invitados, creador, conv, meta}. An open table left alone for 2 h is closed.
 * Tournaments: social_torneo_nuevo {juego, plazas 4|8, meta} → 201 {torneo}; social_torneo_unirme {id};
 * social_torneo (GET &id=); social_torneo_salir {id} (the creator cancels it). Once full, the players are
 * paired at random, one two-seat table per match (its first player opens it); the report of a match's game
 * gives its winner, a draw or a match not played in 24 h is decided by a coin, and the winners of a round
 * are paired in order for the next one. One not full in 24 h expires.
 * social_partida {pid, juego, conv, jug, estado, ganan, empate…} from a player of jug who is in conv: kept
 * by pid; a finished one ends the launched table of its chat. social_ranking → {lista} of the caller and
 * the people they share a chat with, over the finished games only they played. social_presente {convs}
 * (seen now in those chats) and social_presencia (GET &conv=) → {ahora, vistos:{cuenta: s}}.
 * Game names and seat counts are the app's own (Juegos.nombre, Mesas.opcionesSillas).
 */
package stubs.servidor

import com.zensarex.vaultia.Juegos
import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

object Partidas : Modulo {
    class Mesa(val id: Int, val juego: String, var plazas: Int, val creador: Int, val meta: Int, val torneo: Int = 0) {
        var estado = "abierta"
        val sentados = mutableListOf(creador)
        /** Invitado → quien le invitó. */
        val invitados = linkedMapOf<Int, Int>()
        val echados = mutableSetOf<Int>()
        var conv = 0
        var ganan = listOf<Int>()
        var movida = ahora()
    }

    class Cruce(val a: Int, val b: Int, val mesa: Int, val desde: Long) { var gana = 0 }

    class Torneo(val id: Int, val juego: String, val plazas: Int, val creador: Int, val meta: Int) {
        var estado = "abierto"
        val apuntados = mutableListOf(creador)
        val rondas = mutableListOf<List<Cruce>>()
        val creado = ahora()
    }

    val mesas = linkedMapOf<Int, Mesa>()
    val torneos = linkedMapOf<Int, Torneo>()
    val informes = linkedMapOf<String, JSONObject>()
    /** Conversación → cuenta → la última vez que se la vio jugando (s). */
    val vistos = mutableMapOf<Int, MutableMap<Int, Long>>()
    private var seq = 0
    private const val DIA = 24 * 3600L

    override fun vaciar() { mesas.clear(); torneos.clear(); informes.clear(); vistos.clear(); seq = 0 }

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf(
        "social_mesas" to { p ->
            val yo = p.yo.id; repasar()
            json(JSONObject()
                .put("mesas", JSONArray(mesas.values.filter { it.torneo == 0 && it.estado == "abierta" && yo !in it.echados }
                    .map { datos(it, yo) }))
                .put("torneos", JSONArray(torneos.values.filter { it.estado == "abierto" || (it.estado == "jugando" && yo in it.apuntados) }
                    .map { datos(it, yo) }))
                .put("invitaciones", invitaciones(yo)))
        },
        "social_mesa_nueva" to { p ->
            val juego = p.cuerpo.optString("juego")
            val plazas = p.cuerpo.optInt("plazas")
            when {
                Mensajeria.perfiles[p.yo.id] == null -> sinPerfil()
                juego !in Juegos.NOMBRES -> error(400, "Ese juego no existe.")
                plazas !in com.zensarex.vaultia.Mesas.opcionesSillas(juego) -> error(400, "${Juegos.nombre(juego)} no se juega de $plazas.")
                else -> Mesa(++seq, juego, plazas, p.yo.id, p.cuerpo.optInt("meta", -1))
                    .also { mesas[it.id] = it }.let { json(JSONObject().put("mesa", datos(it, p.yo.id)), 201) }
            }
        },
        "social_mesa_unirme" to { p ->
            val yo = p.yo.id
            mesa(p)?.let { m ->
                when {
                    yo in m.sentados -> null
                    Mensajeria.perfiles[yo] == null -> sinPerfil()
                    m.torneo > 0 -> error(403, "Es una partida de torneo.")
                    yo in m.echados -> error(403, "Quien abrió la mesa te ha sacado de ella.")
                    m.estado != "abierta" -> error(409, "Esa mesa ya no está abierta.")
                    m.sentados.size >= m.plazas -> error(409, "La mesa está llena.")
                    else -> { m.sentados += yo; m.invitados -= yo; m.movida = ahora(); null }
                } ?: json(JSONObject().put("mesa", datos(m, yo)))
            } ?: noHay()
        },
        "social_mesa" to { p -> repasar(); mesa(p)?.let { json(JSONObject().put("mesa", datos(it, p.yo.id))) } ?: noHay() },
        "social_mesa_expulsar" to { p ->
            deQuienAbre(p) { m ->
                val c = p.cuerpo.optInt("cuenta")
                if (c == m.creador || !m.sentados.remove(c)) error(400, "No está sentado en la mesa.")
                else { m.echados += c; null }
            }
        },
        "social_mesa_plazas" to { p ->
            deQuienAbre(p) { m ->
                val n = p.cuerpo.optInt("plazas")
                if (n !in com.zensarex.vaultia.Mesas.opcionesSillas(m.juego) || n < m.sentados.size) error(400, "La mesa no puede ser de $n.")
                else { m.plazas = n; null }
            }
        },
        "social_mesa_salir" to { p ->
            val yo = p.yo.id
            mesa(p)?.takeIf { yo in it.sentados }?.let { m ->
                if (m.estado != "abierta" || m.torneo > 0) error(409, "Esa mesa ya no está abierta.")
                else {
                    if (m.creador == yo) m.estado = "cancelada" else m.sentados -= yo
                    m.movida = ahora(); json(JSONObject())
                }
            } ?: noHay()
        },
        "social_mesa_lanzar" to { p ->
            val yo = p.yo.id
            mesa(p)?.takeIf { it.creador == yo }?.let { m ->
                when {
                    m.estado == "lanzada" -> null
                    m.estado != "abierta" -> error(409, "Esa mesa ya no está abierta.")
                    m.sentados.size < 2 || (m.juego == "billar" && m.sentados.size == 3) -> error(400, "Aún no hay con quién jugar.")
                    else -> {
                        m.conv = Mensajeria.nuevoGrupo("${Juegos.nombre(m.juego)} · mesa pública", m.sentados, yo).id
                        m.estado = "lanzada"; m.movida = ahora(); null
                    }
                } ?: json(JSONObject().put("mesa", datos(m, yo)))
            } ?: soloQuienAbre()
        },
        "social_mesa_invitar" to { p ->
            val yo = p.yo.id
            val c = p.cuerpo.optInt("cuenta")
            mesa(p)?.takeIf { yo in it.sentados && it.estado == "abierta" }?.let { m ->
                if (Mensajeria.perfiles[c] == null || c in m.sentados || c in m.echados) error(400, "No se le puede invitar.")
                else { m.invitados[c] = yo; json(JSONObject()) }
            } ?: noHay()
        },

        "social_torneo_nuevo" to { p ->
            val juego = p.cuerpo.optString("juego")
            val plazas = p.cuerpo.optInt("plazas")
            when {
                Mensajeria.perfiles[p.yo.id] == null -> sinPerfil()
                juego !in Juegos.NOMBRES -> error(400, "Ese juego no existe.")
                plazas != 4 && plazas != 8 -> error(400, "Un torneo es de 4 o de 8.")
                else -> Torneo(++seq, juego, plazas, p.yo.id, p.cuerpo.optInt("meta", -1))
                    .also { torneos[it.id] = it }.let { json(JSONObject().put("torneo", datos(it, p.yo.id)), 201) }
            }
        },
        "social_torneo_unirme" to { p ->
            val yo = p.yo.id; repasar()
            torneo(p)?.let { t ->
                when {
                    yo in t.apuntados -> null
                    Mensajeria.perfiles[yo] == null -> sinPerfil()
                    t.estado != "abierto" -> error(409, "Ese torneo ya no admite a nadie.")
                    else -> {
                        t.apuntados += yo
                        // Lleno: se sortean los cruces de la primera ronda.
                        if (t.apuntados.size == t.plazas) { t.estado = "jugando"; ronda(t, t.apuntados.shuffled()) }
                        null
                    }
                } ?: json(JSONObject().put("torneo", datos(t, yo)))
            } ?: noHay()
        },
        "social_torneo" to { p -> repasar(); torneo(p)?.let { json(JSONObject().put("torneo", datos(it, p.yo.id))) } ?: noHay() },
        "social_torneo_salir" to { p ->
            val yo = p.yo.id
            torneo(p)?.takeIf { yo in it.apuntados }?.let { t ->
                when {
                    t.creador == yo && t.estado in setOf("abierto", "jugando") -> { t.estado = "cancelado"; json(JSONObject()) }
                    t.estado != "abierto" -> error(409, "El torneo ya ha empezado.")
                    else -> { t.apuntados -= yo; json(JSONObject()) }
                }
            } ?: noHay()
        },

        "social_partida" to { p ->
            val yo = p.yo.id
            val r = p.cuerpo
            val conv = r.optInt("conv")
            if (yo !in enteros(r.optJSONArray("jug")) || yo !in Mensajeria.convs[conv]?.miembros.orEmpty())
                error(400, "Esa partida no es tuya.")
            else {
                informes[r.optString("pid")] = r
                if (r.optString("estado") == "fin") mesas.values.filter { it.conv == conv && it.estado == "lanzada" }.forEach {
                    it.estado = "terminada"; it.ganan = enteros(r.optJSONArray("ganan"))
                }
                repasar()
                json(JSONObject())
            }
        },
        "social_ranking" to { p -> json(JSONObject().put("lista", clasificacion(p.yo.id))) },
        "social_presente" to { p ->
            val yo = p.yo.id
            for (c in enteros(p.cuerpo.optJSONArray("convs")))
                if (yo in Mensajeria.convs[c]?.miembros.orEmpty()) vistos.getOrPut(c) { mutableMapOf() }[yo] = ahora()
            json(JSONObject())
        },
        "social_presencia" to { p ->
            Mensajeria.convs[p.query["conv"]?.toIntOrNull()]?.takeIf { p.yo.id in it.miembros }?.let { c ->
                val v = JSONObject()
                c.miembros.forEach { m -> vistos[c.id]?.get(m)?.let { v.put("$m", it) } }
                json(JSONObject().put("ahora", ahora()).put("vistos", v))
            } ?: error(403, "No estás en esta conversación.")
        },
    )

    private fun ahora() = ServidorFalso.ahora() / 1000
    private fun noHay() = error(404, "Eso ya no existe.")
    private fun sinPerfil() = error(400, "Crea antes tu usuario de mensajes.")
    private fun soloQuienAbre() = error(403, "Solo quien abrió la mesa puede hacerlo.")
    private fun enteros(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optInt(it) }
    private fun alias(c: Int) = Mensajeria.perfiles[c]?.alias ?: ServidorFalso.cuenta(c)?.usuario ?: "?"
    private fun mesa(p: Peticion) = mesas[p.cuerpo.optInt("id", p.query["id"]?.toIntOrNull() ?: 0)]
    private fun torneo(p: Peticion) = torneos[p.cuerpo.optInt("id", p.query["id"]?.toIntOrNull() ?: 0)]

    /** Un cambio que solo hace quien abrió la mesa, mientras está abierta: [f] da el error o null. */
    private fun deQuienAbre(p: Peticion, f: (Mesa) -> Respuesta?): Respuesta {
        val m = mesa(p)?.takeIf { it.creador == p.yo.id } ?: return soloQuienAbre()
        if (m.estado != "abierta") return error(409, "Esa mesa ya no está abierta.")
        m.movida = ahora()
        return f(m) ?: json(JSONObject())
    }

    /** Las mesas abiertas con sitio a las que han invitado a [yo] (también para social_novedades). */
    fun invitaciones(yo: Int) = JSONArray(mesas.values.filter {
        it.estado == "abierta" && yo in it.invitados && yo !in it.sentados && it.sentados.size < it.plazas
    }.map {
        JSONObject().put("mesa", it.id).put("juego", it.juego).put("plazas", it.plazas).put("sentados", it.sentados.size)
            .put("quien", alias(it.invitados.getValue(yo)))
    })

    private fun datos(m: Mesa, yo: Int) = JSONObject().put("id", m.id).put("juego", m.juego).put("plazas", m.plazas)
        .put("estado", m.estado).put("mia", m.creador == yo).put("dentro", yo in m.sentados).put("echado", yo in m.echados)
        .put("torneo", m.torneo).put("creador", m.creador).put("conv", m.conv).put("meta", m.meta)
        .put("sentados", JSONArray(m.sentados.map { Mensajeria.miembro(it) ?: JSONObject().put("cuenta", it).put("alias", alias(it)) }))
        .put("invitados", JSONArray(m.invitados.keys))

    private fun datos(t: Torneo, yo: Int): JSONObject {
        val mio = t.rondas.lastOrNull()?.firstOrNull { (it.a == yo || it.b == yo) && it.gana == 0 }?.takeIf { t.estado == "jugando" }
        return JSONObject().put("id", t.id).put("estado", t.estado).put("plazas", t.plazas).put("juego", t.juego)
            .put("nombre_juego", Juegos.nombre(t.juego)).put("meta", t.meta)
            .put("apuntados", JSONArray(t.apuntados.map { alias(it) })).put("creador", alias(t.creador))
            .put("dentro", yo in t.apuntados).put("mio", t.creador == yo)
            .put("mi_mesa", mio?.mesa ?: 0).put("mi_rival", mio?.let { alias(if (it.a == yo) it.b else it.a) } ?: "")
            .put("eliminado", t.rondas.any { r -> r.any { (it.a == yo || it.b == yo) && it.gana != 0 && it.gana != yo } })
            .put("ganador", if (t.estado == "terminado") alias(t.rondas.last().single().gana) else "")
            .put("rondas", JSONArray(t.rondas.map { r ->
                JSONObject().put("nombre", when (r.size) { 1 -> "Final"; 2 -> "Semifinales"; else -> "Cuartos de final" })
                    .put("cruces", JSONArray(r.map { x ->
                        JSONObject().put("a", alias(x.a)).put("b", alias(x.b)).put("gana", if (x.gana == 0) "" else alias(x.gana))
                            .put("mio", x.a == yo || x.b == yo)
                    }))
            }))
    }

    /** Una ronda: los jugadores, por parejas en su orden, cada pareja en su mesa de dos. */
    private fun ronda(t: Torneo, gente: List<Int>) {
        t.rondas += gente.chunked(2).map { (a, b) ->
            val m = Mesa(++seq, t.juego, 2, a, t.meta, t.id).also { it.sentados += b; mesas[it.id] = it }
            Cruce(a, b, m.id, ahora())
        }
    }

    /** Cierra las mesas paradas y los torneos sin llenar, y pasa de ronda a los que ya la tienen acabada. */
    private fun repasar() {
        for (m in mesas.values) if (m.estado == "abierta" && m.torneo == 0 && ahora() - m.movida > 2 * 3600) m.estado = "cerrada"
        for (t in torneos.values) {
            if (t.estado == "abierto" && ahora() - t.creado > DIA) t.estado = "caducado"
            if (t.estado != "jugando") continue
            val ultima = t.rondas.last()
            for (x in ultima.filter { it.gana == 0 }) {
                val m = mesas.getValue(x.mesa)
                val moneda = if (Random.nextBoolean()) x.a else x.b
                if (m.estado == "terminada") x.gana = m.ganan.firstOrNull { it == x.a || it == x.b } ?: moneda
                else if (ahora() - x.desde > DIA) { x.gana = moneda; m.estado = "cerrada" }
            }
            if (ultima.any { it.gana == 0 }) continue
            if (ultima.size == 1) t.estado = "terminado" else ronda(t, ultima.map { it.gana })
        }
    }

    private fun clasificacion(yo: Int): JSONArray {
        val gente = Mensajeria.convs.values.filter { yo in it.miembros }.flatMap { it.miembros }.toSet() + yo
        val acabadas = informes.values.filter { it.optString("estado") == "fin" && enteros(it.optJSONArray("jug")).let { j -> j.isNotEmpty() && gente.containsAll(j) } }
        class Fila(val cuenta: Int, val jugadas: Int, val ganadas: List<String>)
        return JSONArray(gente.map { c ->
            val suyas = acabadas.filter { c in enteros(it.optJSONArray("jug")) }
            Fila(c, suyas.size, suyas.filter { c in enteros(it.optJSONArray("ganan")) }.map { it.optString("juego") })
        }.filter { it.jugadas > 0 || it.cuenta == yo }
            .sortedWith(compareByDescending<Fila> { it.ganadas.size }.thenByDescending { it.ganadas.size.toDouble() / maxOf(1, it.jugadas) }
                .thenBy { alias(it.cuenta) })
            .map { f ->
                JSONObject().put("cuenta", f.cuenta).put("alias", alias(f.cuenta)).put("nombre", Mensajeria.perfiles[f.cuenta]?.nombre ?: "")
                    .put("jugadas", f.jugadas).put("ganadas", f.ganadas.size)
                    .put("mejor", f.ganadas.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: "")
            })
    }
}
