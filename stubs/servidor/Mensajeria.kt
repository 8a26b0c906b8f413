/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): messaging. Profiles with their
 * public keys, conversations (1:1 and groups, members, admins), store-and-forward of the encrypted
 * messages and attachment parts, unread marks, the block list, reports (kept in `denuncias` for the
 * admin screens) and avatars and group photos. It never decrypts: it keeps `cuerpo`, one `sobre` per
 * recipient and the parts as they come, and gives each reader only their own `sobre`, with the
 * author's public key at sending time (`clave_emisor`).
 *
 * Action names the app's code doesn't give, chosen here once (the app uses the same):
 *   social_perfil (GET) → {perfil | null}; social_mensajes (GET &conv=&desde=) → {conv, miembros,
 *   mensajes:[{id, emisor, fecha, clave_emisor, sobre, cuerpo, adjunto, partes}]}, and marks the chat read;
 *   social_enviar {conv, cuerpo, sobres:[{cuenta, sobre}], adjunto} → 201 {id, fecha};
 *   social_miembros (GET &conv=) → {miembros}; social_archivo_subir (binary, &parte=&partes=[&id=]) → {id};
 *   social_archivo (GET &id=&parte=) → the part; social_leer_todo {}; social_denunciar {cuenta, motivo, conv};
 *   social_grupo_anadir {conv, alias:[…]}, social_grupo_quitar {conv, cuenta}, social_grupo_salir {conv},
 *   social_grupo_titulo {conv, titulo}, social_grupo_imagen {conv, imagen}, social_grupo_foto (binary,
 *   &conv=) → {imagen_ver}; social_avatar {avatar}, social_avatar_subir (binary) → {avatar_ver}.
 * A member is {cuenta, alias, nombre, avatar, avatar_ver, clave_pub[, admin]}. Other areas add fields to
 * a conversation's replies through Conv.extra (rol, solo_texto, con_clave…).
 */
package stubs.servidor

import org.json.JSONArray
import org.json.JSONObject

object Mensajeria : Modulo {
    class Perfil(val cuenta: Int, var alias: String, var nombre: String, var pub: String) {
        var avatar = ""
        var avatarVer = 0L
        var foto: ByteArray? = null
    }

    class Conv(val id: Int, val tipo: String, var titulo: String) {
        val miembros = linkedSetOf<Int>()
        val admins = mutableSetOf<Int>()
        /** El último mensaje que ha leído cada cuenta. */
        val leido = mutableMapOf<Int, Long>()
        var imagen = ""
        var imagenVer = 0L
        var foto: ByteArray? = null
        val extra = JSONObject()
    }

    class Mensaje(val id: Long, val conv: Int, val emisor: Int, val fecha: Long, val claveEmisor: String,
                  val cuerpo: String, val sobres: MutableMap<Int, String>, val adjunto: Int)

    class Archivo(val dueno: Int, val partes: Array<ByteArray?>)

    val perfiles = mutableMapOf<Int, Perfil>()
    val convs = mutableMapOf<Int, Conv>()
    val mensajes = mutableListOf<Mensaje>()
    val archivos = mutableMapOf<Int, Archivo>()
    /** A quién bloquea cada cuenta. */
    val bloqueos = mutableMapOf<Int, MutableSet<Int>>()
    /** Las denuncias: {id, creado, de, contra, motivo, conv}. */
    val denuncias = mutableListOf<JSONObject>()
    var seq = 0
    private val ALIAS = Regex("[a-z0-9_.]{3,30}")

    override fun vaciar() {
        perfiles.clear(); convs.clear(); mensajes.clear(); archivos.clear(); bloqueos.clear(); denuncias.clear(); seq = 0
    }

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf(
        "social_perfil" to ::perfil,
        "social_convs" to { p ->
            json(JSONObject().put("convs", JSONArray(misConvs(p.yo.id).map { c ->
                datosConv(c, p.yo.id).put("sin_leer", sinLeer(c, p.yo.id)).put("miembros", miembros(c))
                    .put("ultimo_fecha", mensajes.lastOrNull { it.conv == c.id }?.fecha ?: 0)
            })))
        },
        "social_abrir" to ::abrir,
        "social_grupo" to ::grupo,
        "social_bloqueados" to { p -> json(JSONObject().put("bloqueados", JSONArray(bloqueos[p.yo.id].orEmpty().mapNotNull { miembro(it) }))) },
        "social_bloquear" to { p ->
            val s = bloqueos.getOrPut(p.yo.id) { mutableSetOf() }
            if (p.cuerpo.optBoolean("si")) s += p.cuerpo.optInt("cuenta") else s -= p.cuerpo.optInt("cuenta")
            json(JSONObject())
        },
        "social_mensajes" to ::mensajesDe,
        "social_enviar" to ::enviar,
        "social_miembros" to { p -> conv(p, p.query["conv"]?.toIntOrNull())?.let { json(JSONObject().put("miembros", miembros(it))) } ?: fuera() },
        "social_archivo_subir" to ::subir,
        "social_archivo" to { p ->
            val id = p.query["id"]?.toIntOrNull() ?: 0
            if (!puedeBajar(p.yo.id, id)) error(403, "No puedes bajar ese archivo.")
            else archivos[id]?.partes?.getOrNull(p.query["parte"]?.toIntOrNull() ?: -1)?.let { binario(it) } ?: error(404, "Falta esa parte.")
        },
        "social_leer_todo" to { p -> misConvs(p.yo.id).forEach { leer(it, p.yo.id) }; json(JSONObject()) },
        "social_denunciar" to { p ->
            val motivo = p.cuerpo.optString("motivo").trim()
            if (motivo.isEmpty()) error(400, "Cuenta qué ha pasado.")
            else JSONObject().put("id", ++seq).put("creado", ahora()).put("de", p.yo.id).put("contra", p.cuerpo.optInt("cuenta"))
                .put("motivo", motivo).put("conv", p.cuerpo.optInt("conv")).let { denuncias += it; json(JSONObject().put("id", it.getInt("id")), 201) }
        },
        "social_novedades" to { p ->
            val yo = p.yo.id
            val con = misConvs(yo).map { it to sinLeer(it, yo) }.filter { it.second > 0 }
            json(JSONObject().put("perfil", perfiles[yo] != null).put("sin_leer", con.sumOf { it.second }).put("estados", Historias.novedades(yo))
                .put("equipo", Administracion.equipo(p.yo)).put("invitaciones", Partidas.invitaciones(yo))
                .put("convs", JSONArray(con.map { (c, n) -> JSONObject().put("conv", c.id).put("n", n).put("titulo", titulo(c, yo)).put("tipo", c.tipo) })))
        },
        "social_grupo_anadir" to { p ->
            admin(p)?.let { c ->
                val nuevos = alias(p) ?: return@let error(404, "No hay nadie con alguno de esos nombres de usuario.")
                c.miembros += nuevos; json(JSONObject().put("miembros", miembros(c)))
            } ?: soloAdmin()
        },
        "social_grupo_quitar" to { p ->
            admin(p)?.let { c -> c.miembros -= p.cuerpo.optInt("cuenta"); c.admins -= p.cuerpo.optInt("cuenta"); json(JSONObject()) } ?: soloAdmin()
        },
        "social_grupo_salir" to { p ->
            conv(p, p.cuerpo.optInt("conv"))?.takeIf { it.tipo == "grupo" }?.let { c ->
                if (c.extra.optBoolean("todos_dentro")) return@let error(403, "De este grupo de la comunidad no se puede salir: puedes silenciarlo.")
                c.miembros -= p.yo.id; c.admins -= p.yo.id
                if (c.admins.isEmpty()) c.miembros.firstOrNull()?.let { c.admins += it }
                json(JSONObject())
            } ?: fuera()
        },
        "social_grupo_titulo" to { p ->
            val t = p.cuerpo.optString("titulo").trim()
            admin(p)?.let { c -> if (t.isEmpty()) error(400, "Ponle un nombre al grupo.") else { c.titulo = t; json(JSONObject()) } } ?: soloAdmin()
        },
        "social_grupo_imagen" to { p -> admin(p)?.let { c -> c.imagen = p.cuerpo.optString("imagen"); json(JSONObject()) } ?: soloAdmin() },
        "social_grupo_foto" to { p ->
            admin(p)?.let { c -> c.foto = p.bytes; c.imagen = "foto"; c.imagenVer++; json(JSONObject().put("imagen_ver", c.imagenVer)) } ?: soloAdmin()
        },
        "social_grupo_foto_ver" to { p -> conv(p, p.query["conv"]?.toIntOrNull())?.foto?.let { binario(it) } ?: error(404, "Sin foto.") },
        "social_avatar" to { p -> perfiles[p.yo.id]?.let { it.avatar = p.cuerpo.optString("avatar"); json(JSONObject()) } ?: sinPerfil() },
        "social_avatar_subir" to { p ->
            perfiles[p.yo.id]?.let { it.foto = p.bytes; it.avatar = "foto"; it.avatarVer++; json(JSONObject().put("avatar_ver", it.avatarVer)) } ?: sinPerfil()
        },
        "social_avatar_ver" to { p -> p.yo; perfiles[p.query["cuenta"]?.toIntOrNull()]?.foto?.let { binario(it) } ?: error(404, "Sin foto.") },
    )

    private fun ahora() = ServidorFalso.ahora() / 1000
    private fun fuera() = error(403, "No estás en esta conversación.")
    private fun soloAdmin() = error(403, "Solo quien administra el grupo puede hacerlo.")
    private fun sinPerfil() = error(400, "Crea antes tu usuario de mensajes.")
    private fun bloquea(quien: Int, a: Int) = a in bloqueos[quien].orEmpty()
    private fun porAlias(a: String) = perfiles.values.firstOrNull { it.alias == a.trim().removePrefix("@").lowercase() }

    fun miembro(cuenta: Int, c: Conv? = null): JSONObject? = perfiles[cuenta]?.let { f ->
        JSONObject().put("cuenta", f.cuenta).put("alias", f.alias).put("nombre", f.nombre).put("avatar", f.avatar)
            .put("avatar_ver", f.avatarVer).put("clave_pub", f.pub).apply { if (c != null) put("admin", f.cuenta in c.admins) }
    }

    private fun miembros(c: Conv) = JSONArray(c.miembros.mapNotNull { miembro(it, c) })
    private fun conv(p: Peticion, id: Int?): Conv? = convs[id]?.takeIf { p.yo.id in it.miembros }
    private fun admin(p: Peticion): Conv? =
        conv(p, p.cuerpo.optInt("conv", p.query["conv"]?.toIntOrNull() ?: 0))?.takeIf { it.tipo == "grupo" && p.yo.id in it.admins }
    /** Las cuentas de `alias` del cuerpo; null si alguna no existe o bloquea a quien pide. */
    private fun alias(p: Peticion): List<Int>? {
        val a = p.cuerpo.optJSONArray("alias") ?: JSONArray()
        return (0 until a.length()).map { i -> porAlias(a.getString(i))?.takeIf { !bloquea(it.cuenta, p.yo.id) }?.cuenta ?: return null }
    }

    private fun misConvs(cuenta: Int) = convs.values.filter { cuenta in it.miembros }
        .sortedByDescending { c -> mensajes.lastOrNull { it.conv == c.id }?.id ?: c.id.toLong() }
    private fun titulo(c: Conv, cuenta: Int) =
        if (c.tipo == "grupo") c.titulo else c.miembros.firstOrNull { it != cuenta }?.let { perfiles[it]?.nombre } ?: "Conversación"
    private fun sinLeer(c: Conv, cuenta: Int) = mensajes.count { it.conv == c.id && it.emisor != cuenta && it.id > (c.leido[cuenta] ?: 0L) }
    private fun leer(c: Conv, cuenta: Int) { mensajes.lastOrNull { it.conv == c.id }?.let { c.leido[cuenta] = it.id } }

    private fun datosConv(c: Conv, cuenta: Int) = JSONObject(c.extra.toString()).put("id", c.id).put("tipo", c.tipo)
        .put("titulo", titulo(c, cuenta)).put("imagen", c.imagen).put("imagen_ver", c.imagenVer).put("admin", cuenta in c.admins)
        .apply { if (c.tipo == "uno") put("bloqueado", c.miembros.any { it != cuenta && bloquea(cuenta, it) }) }

    /** Lo baja su dueño, quien está en una conversación con un mensaje que lo lleva o quien puede ver su estado. */
    fun puedeBajar(cuenta: Int, id: Int) = archivos[id]?.dueno == cuenta ||
        mensajes.any { it.adjunto == id && cuenta in convs[it.conv]?.miembros.orEmpty() } || Historias.puedeBajar(cuenta, id)

    private fun perfil(p: Peticion): Respuesta {
        val yo = p.yo.id
        if (p.bytes.isEmpty()) return json(JSONObject().put("perfil", miembro(yo) ?: JSONObject.NULL))
        val alias = p.cuerpo.optString("alias").trim().lowercase()
        if (!alias.matches(ALIAS)) return error(400, "Ese nombre de usuario no vale: de 3 a 30 letras minúsculas, números, puntos o guiones bajos.")
        if (perfiles.values.any { it.alias == alias && it.cuenta != yo }) return error(409, "Ese nombre de usuario ya existe.")
        val f = perfiles.getOrPut(yo) { Perfil(yo, alias, "", "") }
        f.alias = alias; f.nombre = p.cuerpo.optString("nombre").trim()
        f.pub = p.cuerpo.optString("clave_pub").ifEmpty { f.pub }
        return json(JSONObject().put("perfil", miembro(yo)))
    }

    private fun abrir(p: Peticion): Respuesta {
        val yo = p.yo.id
        if (perfiles[yo] == null) return sinPerfil()
        // Quien me bloquea no me aparece.
        val otro = porAlias(p.cuerpo.optString("alias"))?.takeIf { !bloquea(it.cuenta, yo) }
            ?: return error(404, "No hay nadie con ese nombre de usuario.")
        if (otro.cuenta in Administracion.suspendidas) return error(404, "No hay nadie con ese nombre de usuario.")
        if (otro.cuenta == yo) return error(400, "Ese nombre de usuario es el tuyo.")
        val c = convs.values.firstOrNull { it.tipo == "uno" && it.miembros == setOf(yo, otro.cuenta) }
            ?: Conv(++seq, "uno", "").also { it.miembros += listOf(yo, otro.cuenta); convs[it.id] = it }
        return json(JSONObject().put("conv", c.id))
    }

    private fun grupo(p: Peticion): Respuesta {
        val yo = p.yo.id
        if (perfiles[yo] == null) return sinPerfil()
        val titulo = p.cuerpo.optString("titulo").trim()
        if (titulo.isEmpty()) return error(400, "Ponle un nombre al grupo.")
        val gente = alias(p) ?: return error(404, "No hay nadie con alguno de esos nombres de usuario.")
        val c = Conv(++seq, "grupo", titulo).also { convs[it.id] = it }
        c.miembros += yo; c.miembros += gente; c.admins += yo
        return json(JSONObject().put("conv", c.id), 201)
    }

    /** A group the server itself makes (a public table's chat), [admin] administering it. */
    fun nuevoGrupo(titulo: String, gente: List<Int>, admin: Int) =
        Conv(++seq, "grupo", titulo).also { convs[it.id] = it; it.miembros += gente; it.admins += admin }

    private fun mensajesDe(p: Peticion): Respuesta {
        val yo = p.yo.id
        val c = conv(p, p.query["conv"]?.toIntOrNull()) ?: return fuera()
        val desde = p.query["desde"]?.toLongOrNull() ?: 0L
        val lista = mensajes.filter { it.conv == c.id && it.id > desde }.map { m ->
            JSONObject().put("id", m.id).put("emisor", m.emisor).put("fecha", m.fecha).put("clave_emisor", m.claveEmisor)
                .put("sobre", m.sobres[yo] ?: "").put("cuerpo", m.cuerpo).put("adjunto", m.adjunto)
                .put("partes", archivos[m.adjunto]?.partes?.size ?: 0)
        }
        leer(c, yo)
        return json(JSONObject().put("conv", datosConv(c, yo)).put("miembros", miembros(c)).put("mensajes", JSONArray(lista)))
    }

    private fun enviar(p: Peticion): Respuesta {
        val yo = p.yo.id
        if (yo in Administracion.suspendidas) return error(403, "Tu cuenta está suspendida: no puedes escribir.")
        val c = conv(p, p.cuerpo.optInt("conv")) ?: return fuera()
        if (c.tipo == "uno" && c.miembros.any { it != yo && bloquea(it, yo) }) return error(403, "No puedes escribir a esta persona.")
        if (c.tipo == "uno" && c.miembros.any { it != yo && bloquea(yo, it) })
            return error(403, "Has bloqueado a esta persona: desbloquéala para escribirle.")
        if (c.extra.optString("rol") == "avisos" && yo !in c.admins) return error(403, "En Avisos solo escriben los administradores.")
        val adjunto = p.cuerpo.optInt("adjunto")
        if (adjunto != 0 && c.extra.optBoolean("solo_texto")) return error(403, "En este grupo solo se escribe texto.")
        if (adjunto != 0 && archivos[adjunto]?.dueno != yo) return error(400, "Ese archivo no es tuyo.")
        val sobres = mutableMapOf<Int, String>()
        val a = p.cuerpo.optJSONArray("sobres") ?: JSONArray()
        for (i in 0 until a.length()) a.getJSONObject(i).let { if (it.optInt("cuenta") in c.miembros) sobres[it.optInt("cuenta")] = it.optString("sobre") }
        val m = Mensaje((++seq).toLong(), c.id, yo, ahora(), perfiles[yo]?.pub ?: "", p.cuerpo.optString("cuerpo"), sobres, adjunto)
        mensajes += m
        return json(JSONObject().put("id", m.id).put("fecha", m.fecha), 201)
    }

    private fun subir(p: Peticion): Respuesta {
        val n = (p.query["partes"]?.toIntOrNull() ?: 1).coerceIn(1, 2000)
        val i = p.query["parte"]?.toIntOrNull() ?: 0
        val id = p.query["id"]?.toIntOrNull() ?: (++seq).also { archivos[it] = Archivo(p.yo.id, arrayOfNulls(n)) }
        val a = archivos[id]?.takeIf { it.dueno == p.yo.id } ?: return error(404, "No existe ese archivo.")
        if (i !in a.partes.indices) return error(400, "No existe esa parte.")
        a.partes[i] = p.bytes
        return json(JSONObject().put("id", id))
    }
}
