/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): the official community and its votes.
 * The community is made on first use with two groups that everyone is in, «Avisos» (only its admins
 * write; they are the community's admins, at first the accounts marked `creador`) and «Charla general».
 * Every messaging user is put in the «todos dentro» groups when a community action is called. Its admins
 * create and set up groups (open, everyone in, text only), approve or reject the groups people propose
 * (an approved one is open and administered by whoever proposed it) and set who may propose and the
 * description. Nobody leaves an «everyone in» group, and a «text only» group takes no files
 * (Mensajeria's rules read Conv.extra: comunidad, rol, todos_dentro, solo_texto).
 *
 * Votes: the question of a vote message is registered in plain text when it is sent, so that the
 * community's votes tab can list it; the votes themselves go as encrypted messages in the chat.
 * Action names the app's code doesn't give, chosen here: social_votacion_nueva {conv, mensaje,
 * pregunta, opciones, cierra (s, 0 = no end)} → 201.
 */
package stubs.servidor

import org.json.JSONArray
import org.json.JSONObject

object Comunidades : Modulo {
    class Grupo(var icono: String, var descripcion: String, val rol: String, var abierto: Boolean,
                var todosDentro: Boolean, var soloTexto: Boolean)
    class Propuesta(val id: Int, val de: Int, val titulo: String, val icono: String, val descripcion: String)
    class Votacion(val conv: Int, val mensaje: Long, val pregunta: String, val cierra: Long)

    var descripcion = ""
    var proponer = "todos"
    val grupos = linkedMapOf<Int, Grupo>()
    val propuestas = mutableListOf<Propuesta>()
    val votaciones = mutableListOf<Votacion>()

    override fun vaciar() { grupos.clear(); propuestas.clear(); votaciones.clear(); descripcion = ""; proponer = "todos" }

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf(
        "social_comunidad" to { p -> conPerfil(p) { yo -> comunidad(yo) } },
        "social_comunidad_unirme" to { p ->
            conPerfil(p) { yo ->
                val c = grupos[p.cuerpo.optInt("conv")]?.let { Mensajeria.convs[p.cuerpo.optInt("conv")] }
                    ?: return@conPerfil error(404, "Ese grupo ya no está en la comunidad.")
                when {
                    yo in c.miembros -> json(JSONObject().put("conv", c.id))
                    Grupos.claves[c.id] != null -> Grupos.comprobar(yo, c.id, p.cuerpo.optString("clave")) ?: Grupos.meter(c, yo)
                    grupos.getValue(c.id).abierto -> Grupos.meter(c, yo)
                    else -> error(403, "Ese grupo no está abierto: pídeselo a quien lo administra.")
                }
            }
        },
        "social_comunidad_proponer" to { p ->
            conPerfil(p) { yo ->
                val j = p.cuerpo
                when {
                    proponer != "todos" && !esAdmin(yo) -> error(403, "Ahora solo los administradores proponen grupos.")
                    j.optString("titulo").isBlank() -> error(400, "Ponle un nombre al grupo.")
                    else -> {
                        propuestas += Propuesta((propuestas.maxOfOrNull { it.id } ?: 0) + 1, yo, j.optString("titulo").trim(),
                            j.optString("icono").trim(), j.optString("descripcion").trim())
                        json(JSONObject(), 201)
                    }
                }
            }
        },
        "social_comunidad_grupo" to { p -> soloAdmin(p) { yo -> guardarGrupo(yo, p.cuerpo) } },
        "social_comunidad_propuesta" to { p ->
            soloAdmin(p) { _ ->
                val pr = propuestas.firstOrNull { it.id == p.cuerpo.optInt("id") } ?: return@soloAdmin error(404, "Esa propuesta ya no está.")
                propuestas -= pr
                if (!p.cuerpo.optBoolean("aprobar")) json(JSONObject())
                else json(JSONObject().put("conv", crear(pr.de, pr.titulo, Grupo(pr.icono, pr.descripcion, "", true, false, false)).id), 201)
            }
        },
        "social_comunidad_ajustes" to { p ->
            soloAdmin(p) { _ ->
                if (p.cuerpo.has("proponer")) proponer = if (p.cuerpo.optString("proponer") == "todos") "todos" else "admins"
                if (p.cuerpo.has("descripcion")) descripcion = p.cuerpo.optString("descripcion").trim()
                json(JSONObject())
            }
        },
        "social_votacion_nueva" to { p ->
            val j = p.cuerpo
            val c = Mensajeria.convs[j.optInt("conv")]?.takeIf { p.yo.id in it.miembros }
                ?: return@to error(403, "No estás en esta conversación.")
            when {
                Mensajeria.mensajes.none { it.id == j.optLong("mensaje") && it.conv == c.id && it.emisor == p.yo.id } ->
                    error(404, "Ese mensaje no es tuyo.")
                j.optString("pregunta").isBlank() -> error(400, "Escribe la pregunta.")
                else -> { votaciones += Votacion(c.id, j.optLong("mensaje"), j.optString("pregunta").trim(), j.optLong("cierra")); json(JSONObject(), 201) }
            }
        },
        "social_votaciones" to { p ->
            conPerfil(p) { yo ->
                val ahora = ServidorFalso.ahora() / 1000
                json(JSONObject().put("votaciones", JSONArray(votaciones.reversed().mapNotNull { v ->
                    val c = Mensajeria.convs[v.conv]?.takeIf { yo in it.miembros } ?: return@mapNotNull null
                    val g = grupos[v.conv] ?: return@mapNotNull null
                    JSONObject().put("conv", v.conv).put("mensaje", v.mensaje).put("pregunta", v.pregunta).put("grupo", c.titulo)
                        .put("cierra", v.cierra).put("cerrada", v.cierra in 1 until ahora).put("imagen", c.imagen)
                        .put("imagen_ver", c.imagenVer).put("icono", g.icono).put("rol", g.rol)
                })))
            }
        },
    )

    private val avisos get() = grupos.entries.firstOrNull { it.value.rol == "avisos" }?.let { Mensajeria.convs[it.key] }
    fun esAdmin(cuenta: Int) = avisos?.admins?.contains(cuenta) == true

    /** La comunidad al día: sus dos grupos la primera vez, y cada usuario en los de «todos dentro». */
    private fun alDia() {
        if (grupos.isEmpty()) {
            crear(0, "Avisos", Grupo("📣", "Las noticias de Vaultia", "avisos", false, true, false))
            crear(0, "Charla general", Grupo("💬", "Para hablar entre todos", "charla", false, true, false))
        }
        avisos?.admins?.takeIf { it.isEmpty() }?.addAll(Mensajeria.perfiles.keys.filter { ServidorFalso.cuenta(it)?.creador == true })
        for ((id, g) in grupos) if (g.todosDentro) Mensajeria.convs[id]?.miembros?.addAll(Mensajeria.perfiles.keys)
    }

    private fun crear(admin: Int, titulo: String, g: Grupo): Mensajeria.Conv {
        val c = Mensajeria.Conv(++Mensajeria.seq, "grupo", titulo)
        Mensajeria.convs[c.id] = c; grupos[c.id] = g
        if (admin != 0) { c.miembros += admin; c.admins += admin }
        extra(c, g)
        return c
    }

    private fun extra(c: Mensajeria.Conv, g: Grupo) {
        c.extra.put("comunidad", true).put("rol", g.rol).put("todos_dentro", g.todosDentro).put("solo_texto", g.soloTexto)
    }

    private fun guardarGrupo(yo: Int, j: JSONObject): Respuesta {
        val titulo = j.optString("titulo").trim()
        if (titulo.isEmpty()) return error(400, "Ponle un nombre al grupo.")
        val nuevo = Grupo(j.optString("icono").trim(), j.optString("descripcion").trim(), "", j.optBoolean("abierto"),
            j.optBoolean("todos_dentro"), j.optBoolean("solo_texto"))
        val id = j.optInt("conv")
        if (id == 0) return json(JSONObject().put("conv", crear(yo, titulo, nuevo).id).also { alDia() }, 201)
        val g = grupos[id] ?: return error(404, "Ese grupo no es de la comunidad.")
        val c = Mensajeria.convs.getValue(id)
        c.titulo = titulo
        g.icono = nuevo.icono; g.descripcion = nuevo.descripcion; g.abierto = nuevo.abierto
        g.todosDentro = nuevo.todosDentro; g.soloTexto = nuevo.soloTexto
        extra(c, g); alDia()
        return json(JSONObject())
    }

    private fun comunidad(yo: Int): Respuesta {
        val admin = esAdmin(yo)
        val lista = grupos.mapNotNull { (id, g) ->
            val c = Mensajeria.convs[id] ?: return@mapNotNull null
            Grupos.ficha(c).put("icono", g.icono).put("descripcion", g.descripcion).put("rol", g.rol)
                .put("dentro", yo in c.miembros).put("admin", yo in c.admins).put("abierto", g.abierto)
                .put("todos_dentro", g.todosDentro).put("solo_texto", g.soloTexto)
                .put("sin_leer", Mensajeria.mensajes.count { it.conv == id && it.emisor != yo && it.id > (c.leido[yo] ?: 0L) })
        }
        return json(JSONObject()
            .put("comunidad", JSONObject().put("titulo", "Vaultia").put("miembros", Mensajeria.perfiles.size)
                .put("descripcion", descripcion).put("admin", admin).put("proponer", proponer))
            .put("grupos", JSONArray(lista))
            .put("propuestas", JSONArray(if (!admin) emptyList() else propuestas.map {
                JSONObject().put("id", it.id).put("titulo", it.titulo).put("icono", it.icono).put("descripcion", it.descripcion)
                    .put("alias", Mensajeria.perfiles[it.de]?.alias.orEmpty())
            })))
    }

    private fun conPerfil(p: Peticion, f: (Int) -> Respuesta): Respuesta {
        if (Mensajeria.perfiles[p.yo.id] == null) return error(400, "Crea antes tu usuario de mensajes, en Mensajes.")
        alDia()
        return f(p.yo.id)
    }

    private fun soloAdmin(p: Peticion, f: (Int) -> Respuesta) = conPerfil(p) { yo ->
        if (esAdmin(yo)) f(yo) else error(403, "Solo los administradores de la comunidad pueden hacerlo.")
    }
}
