/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): private groups and invitation links.
 * A group's admin sets or removes its password and hint, which gives the group a code of six letters and
 * digits; with the code and the password anyone with a messaging user joins. Five wrong passwords for a
 * group make that account wait 15 minutes (the rule ClaveGrupo tells). Links are one-use or permanent,
 * may ask for the password too and are annulled by an admin; a one-use link is used up by the first who
 * joins with it. The group's con_clave and pista go into its replies through Conv.extra.
 *
 * Action names the app's code doesn't give, chosen here: social_grupo_clave {conv, clave, pista} →
 * {con_clave, pista} (an empty clave removes it); social_grupo_admin {conv, cuenta, si}.
 */
package stubs.servidor

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps group passwords, invitation links and failed-attempt counters in in-memory maps that
 * vaciar empties, and works on the conversations and profiles held by Mensajeria. Joining adds the
 * account to Conv.miembros through meter, and admin checks read Conv.admins. The six-character
 * group code and the ten-character link token are both drawn from Cuentas.azar over a 32-symbol
 * alphabet, and are redrawn until no existing one matches. Failed attempts are counted for each
 * pair of account and group: a correct password removes the counter, and a lockout starts the
 * count again from zero. A new link's id is the list size plus one.
 */
object Grupos : Modulo {
    class Clave(val clave: String, val pista: String, val codigo: String)

    class Enlace(val id: Int, val conv: Int, val token: String, val tipo: String, val conClave: Boolean,
                 val para: String, val creador: Int, val creado: Long) {
        var estado = if (tipo == "uno") "sin_usar" else "activo"
        var usado = 0L
        var usadoPor = ""
        var usos = 0
    }

    private class Intentos { var fallos = 0; var hasta = 0L }

    val claves = mutableMapOf<Int, Clave>()
    val enlaces = mutableListOf<Enlace>()
    private val intentos = mutableMapOf<Pair<Int, Int>, Intentos>()
    private const val INTENTOS = 5
    private const val ESPERA = 15 * 60_000L
    private const val LETRAS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    override fun vaciar() { claves.clear(); enlaces.clear(); intentos.clear() }

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf(
        "social_grupo_clave" to ::ponerClave,
        "social_grupo_codigo" to { p ->
            val codigo = p.query["codigo"].orEmpty().trim().uppercase()
            val (id, _) = claves.entries.firstOrNull { it.value.codigo == codigo }?.toPair()
                ?: return@to error(404, "No hay ningún grupo privado con ese código.")
            val c = Mensajeria.convs.getValue(id)
            json(JSONObject().put("grupo", ficha(c).put("dentro", p.yo.id in c.miembros)
                .put("creador", c.admins.firstOrNull()?.let { Mensajeria.perfiles[it]?.alias }.orEmpty())))
        },
        "social_grupo_entrar" to { p ->
            val c = grupo(p.cuerpo.optInt("conv")) ?: return@to error(404, "Ese grupo ya no existe.")
            when {
                Mensajeria.perfiles[p.yo.id] == null -> sinPerfil()
                p.yo.id in c.miembros -> json(JSONObject().put("conv", c.id))
                claves[c.id] == null -> error(403, "Ese grupo ya no tiene contraseña: pide a quien lo administra que te añada.")
                else -> comprobar(p.yo.id, c.id, p.cuerpo.optString("clave")) ?: meter(c, p.yo.id)
            }
        },
        "social_grupo_admin" to { p ->
            val c = admin(p) ?: return@to soloAdmin()
            val quien = p.cuerpo.optInt("cuenta")
            when {
                quien !in c.miembros -> error(404, "Esa persona ya no está en el grupo.")
                p.cuerpo.optBoolean("si") -> { c.admins += quien; json(JSONObject()) }
                c.admins == setOf(quien) -> error(400, "El grupo necesita a alguien que lo administre.")
                else -> { c.admins -= quien; json(JSONObject()) }
            }
        },
        "social_enlaces" to { p -> admin(p)?.let { json(listaEnlaces(it)) } ?: soloAdmin() },
        "social_enlace_nuevo" to { p ->
            val c = admin(p) ?: return@to soloAdmin()
            val tipo = p.cuerpo.optString("tipo")
            if (tipo != "uno" && tipo != "siempre") return@to error(400, "Elige si el enlace es de un solo uso o permanente.")
            val e = Enlace(enlaces.size + 1, c.id, nuevoCodigo(10) { t -> enlaces.none { it.token == t } }, tipo,
                p.cuerpo.optBoolean("con_clave") && claves[c.id] != null,
                if (tipo == "uno") p.cuerpo.optString("para").trim() else "", p.yo.id, ahora())
            enlaces += e
            json(JSONObject().put("enlace", datos(e)), 201)
        },
        "social_enlace_anular" to { p ->
            val e = enlaces.firstOrNull { it.id == p.cuerpo.optInt("id") } ?: return@to error(404, "Ese enlace no existe.")
            val c = Mensajeria.convs[e.conv]?.takeIf { p.yo.id in it.admins } ?: return@to soloAdmin()
            if (e.estado == "activo" || e.estado == "sin_usar") e.estado = "anulado"
            json(listaEnlaces(c))
        },
        "social_enlace_ver" to { p ->
            val e = enlace(p.query["t"]) ?: return@to json(JSONObject().put("valido", false).put("motivo", "Ese enlace no existe."))
            val c = Mensajeria.convs.getValue(e.conv)
            json(JSONObject().put("dentro", p.yo.id in c.miembros).put("valido", motivo(e) == null).put("motivo", motivo(e).orEmpty())
                .put("tipo", e.tipo).put("invita", Mensajeria.perfiles[e.creador]?.alias.orEmpty())
                .put("pide_clave", pideClave(e)).put("grupo", ficha(c)))
        },
        "social_enlace_entrar" to { p ->
            val e = enlace(p.cuerpo.optString("t")) ?: return@to error(404, "Ese enlace no existe.")
            val c = Mensajeria.convs.getValue(e.conv)
            when {
                Mensajeria.perfiles[p.yo.id] == null -> sinPerfil()
                p.yo.id in c.miembros -> json(JSONObject().put("conv", c.id))
                motivo(e) != null -> error(410, motivo(e)!!)
                else -> (if (pideClave(e)) comprobar(p.yo.id, c.id, p.cuerpo.optString("clave")) else null) ?: run {
                    if (e.tipo == "uno") { e.estado = "usado"; e.usado = ahora(); e.usadoPor = Mensajeria.perfiles[p.yo.id]!!.alias }
                    else e.usos++
                    meter(c, p.yo.id)
                }
            }
        },
    )

    /**
     * Null si la contraseña del grupo vale (o no tiene); si no, el error. Cinco fallos seguidos de una cuenta
     * en un grupo la hacen esperar 15 minutos, acierte o no.
     */
    fun comprobar(cuenta: Int, conv: Int, clave: String): Respuesta? {
        val k = claves[conv] ?: return null
        val i = intentos.getOrPut(cuenta to conv) { Intentos() }
        val ahora = ServidorFalso.ahora()
        if (i.hasta > ahora) return error(429, "Has fallado la contraseña $INTENTOS veces: espera ${(i.hasta - ahora + 59_999) / 60_000} minutos y vuelve a intentarlo.")
        if (clave == k.clave) { intentos.remove(cuenta to conv); return null }
        if (++i.fallos >= INTENTOS) {
            i.fallos = 0; i.hasta = ahora + ESPERA
            return error(429, "Contraseña incorrecta. Has fallado $INTENTOS veces: espera 15 minutos para volver a intentarlo.")
        }
        val quedan = INTENTOS - i.fallos
        return error(403, "Contraseña incorrecta. " + if (quedan == 1) "Te queda 1 intento." else "Te quedan $quedan intentos.")
    }

    fun meter(c: Mensajeria.Conv, cuenta: Int): Respuesta { c.miembros += cuenta; return json(JSONObject().put("conv", c.id)) }

    private fun ponerClave(p: Peticion): Respuesta {
        val c = admin(p) ?: return soloAdmin()
        val clave = p.cuerpo.optString("clave")
        if (clave.isEmpty()) {
            claves.remove(c.id)
            c.extra.put("con_clave", false).remove("pista")
        } else {
            if (clave.length < 4) return error(400, "La contraseña lleva al menos 4 caracteres.")
            val k = Clave(clave, p.cuerpo.optString("pista").trim(),
                claves[c.id]?.codigo ?: nuevoCodigo(6) { cod -> claves.values.none { it.codigo == cod } })
            claves[c.id] = k
            c.extra.put("con_clave", true).put("pista", k.pista)
        }
        return json(JSONObject().put("con_clave", claves[c.id] != null).put("pista", claves[c.id]?.pista.orEmpty()))
    }

    private fun ahora() = ServidorFalso.ahora() / 1000
    private fun sinPerfil() = error(400, "Crea antes tu usuario de mensajes.")
    private fun soloAdmin() = error(403, "Solo quien administra el grupo puede hacerlo.")
    private fun grupo(id: Int) = Mensajeria.convs[id]?.takeIf { it.tipo == "grupo" }
    private fun admin(p: Peticion) =
        grupo(p.cuerpo.optInt("conv", p.query["conv"]?.toIntOrNull() ?: 0))?.takeIf { p.yo.id in it.admins }
    private fun enlace(t: String?) = enlaces.firstOrNull { it.token == t.orEmpty().trim().uppercase() }
    private fun pideClave(e: Enlace) = e.conClave && claves[e.conv] != null
    private fun motivo(e: Enlace) = when (e.estado) {
        "anulado" -> "Quien administra el grupo ha anulado este enlace."
        "usado" -> "Este enlace era de un solo uso y ya ha entrado alguien con él."
        else -> null
    }

    private fun nuevoCodigo(n: Int, libre: (String) -> Boolean): String {
        while (true) {
            val t = Cuentas.azar(n).joinToString("") { LETRAS[(it.toInt() and 0xFF) % LETRAS.length].toString() }
            if (libre(t)) return t
        }
    }

    /** Lo que se ve de un grupo antes de entrar. */
    fun ficha(c: Mensajeria.Conv): JSONObject = JSONObject().put("conv", c.id).put("titulo", c.titulo).put("imagen", c.imagen)
        .put("imagen_ver", c.imagenVer).put("con_clave", claves[c.id] != null).put("miembros", c.miembros.size)
        .put("pista", claves[c.id]?.pista.orEmpty())

    private fun datos(e: Enlace) = JSONObject().put("id", e.id).put("token", e.token).put("url", "https://invita.example/g/${e.token}")
        .put("tipo", e.tipo).put("estado", e.estado).put("con_clave", e.conClave).put("para", e.para).put("creado", e.creado)
        .put("usado", e.usado).put("usado_por", e.usadoPor).put("usos", e.usos)
        .put("creador", Mensajeria.perfiles[e.creador]?.alias.orEmpty())

    private fun listaEnlaces(c: Mensajeria.Conv) = JSONObject().put("con_clave", claves[c.id] != null)
        .put("enlaces", JSONArray(enlaces.filter { it.conv == c.id }.reversed().map { datos(it) }))
}
