/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): the jobs board and the professional
 * card, kept per account in memory.
 *  - social_ofertas (GET): with &mias=1 the caller's own offers (closed ones too, with the CVs received
 *    in `candidatos`) and the caller's applications (`candidaturas`); otherwise the open, unexpired offers
 *    of others, newest first, in the province given (accents and case aside) and, when words are given,
 *    with any of them in the post, the trade, the requirements or the working day's name.
 *  - social_oferta {puesto, jornada, lugar, provincia, requisitos, sueldo, dias (0 = until closed), id?}
 *    publishes (201) or, with the id of one's own offer, changes it (200); social_oferta_cerrar {id}.
 *  - social_candidatura {oferta} applies: opens the 1:1 chat with the author through the messaging
 *    module (social_abrir) and answers 201 {id, conv}; social_candidatura_estado {id, estado} is the
 *    author's mark (visto, interesa, descartado).
 *  - social_tarjeta (GET &alias=, empty = mine): the card {cuenta, alias, nombre, avatar, avatar_ver,
 *    ficha | null, obras, ofertas, mio}; each contact field only for whom its `quien` lets see it
 *    (todos; contactos = someone with a 1:1 chat with the owner; nadie = only the owner).
 *  - social_ficha (the card), social_obra_foto (binary → 201 {foto}), social_obra (201),
 *    social_obra_foto_ver (GET &id=, the photo's bytes as uploaded).
 * An offer's report goes to the messaging module's social_denunciar.
 */
package stubs.servidor

import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer

object Ofertas : Modulo {
    private val JORNADAS = mapOf("completa" to "Jornada completa", "media" to "Media jornada", "horas" to "Por horas",
        "fines" to "Fines de semana", "temporal" to "Por obra / temporal")
    private val ESTADOS = setOf("visto", "interesa", "descartado")

    /** Las ofertas {id, cuenta, puesto, jornada, lugar, provincia, requisitos, sueldo, creado, caduca, abierta}. */
    val ofertas = mutableListOf<JSONObject>()
    /** Los currículums enviados {id, oferta, cuenta, conv, creado, estado}. */
    val candidaturas = mutableListOf<JSONObject>()
    /** La tarjeta de cada cuenta, tal como la guardó. */
    val fichas = mutableMapOf<Int, JSONObject>()
    /** Los trabajos publicados {id, cuenta, titulo, servicio, lugar, antes_despues, fotos, creado}. */
    val obras = mutableListOf<JSONObject>()
    /** Las fotos de los trabajos por su id: (cuenta, bytes). */
    val fotos = mutableMapOf<String, Pair<Int, ByteArray>>()
    private var seq = 0

    override fun vaciar() { ofertas.clear(); candidaturas.clear(); fichas.clear(); obras.clear(); fotos.clear(); seq = 0 }

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf(
        "social_ofertas" to ::listar,
        "social_oferta" to ::publicar,
        "social_oferta_cerrar" to { p ->
            mia(p, p.cuerpo.optInt("id"))?.let { it.put("abierta", false); json(JSONObject()) } ?: error(404, "No tienes esa oferta.")
        },
        "social_candidatura" to ::candidatura,
        "social_candidatura_estado" to { p ->
            val e = p.cuerpo.optString("estado")
            val c = candidaturas.firstOrNull { it.optInt("id") == p.cuerpo.optInt("id") && mia(p, it.optInt("oferta")) != null }
            when {
                c == null -> error(404, "No has recibido ese currículum.")
                e !in ESTADOS -> error(400, "Ese estado no existe.")
                else -> { c.put("estado", e); json(JSONObject()) }
            }
        },
        "social_tarjeta" to ::tarjeta,
        "social_ficha" to { p ->
            val f = p.cuerpo
            if (f.optString("oficio").isBlank()) error(400, "Escribe tu oficio.")
            else { fichas[p.yo.id] = f; json(JSONObject().put("ficha", f)) }
        },
        "social_obra_foto" to { p ->
            if (p.bytes.isEmpty()) error(400, "La foto está vacía.")
            else "f${++seq}".let { fotos[it] = p.yo.id to p.bytes; json(JSONObject().put("foto", it), 201) }
        },
        "social_obra" to { p ->
            val b = p.cuerpo
            val ids = (0 until (b.optJSONArray("fotos")?.length() ?: 0)).map { b.getJSONArray("fotos").getString(it) }
            when {
                b.optString("titulo").isBlank() -> error(400, "Ponle un título al trabajo.")
                ids.isEmpty() || ids.any { fotos[it]?.first != p.yo.id } -> error(400, "Faltan las fotos del trabajo.")
                else -> JSONObject().put("id", ++seq).put("cuenta", p.yo.id).put("titulo", b.optString("titulo"))
                    .put("servicio", b.optString("servicio")).put("lugar", b.optString("lugar"))
                    .put("antes_despues", b.optBoolean("antes_despues")).put("fotos", JSONArray(ids)).put("creado", ahora())
                    .let { obras += it; json(JSONObject().put("obra", it), 201) }
            }
        },
        "social_obra_foto_ver" to { p -> p.yo; fotos[p.query["id"]]?.let { binario(it.second) } ?: error(404, "No está esa foto.") },
    )

    private fun ahora() = ServidorFalso.ahora() / 1000
    private fun llano(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase().trim()
    private fun mia(p: Peticion, id: Int) = ofertas.firstOrNull { it.optInt("id") == id && it.optInt("cuenta") == p.yo.id }
    private fun abierta(o: JSONObject) = o.optBoolean("abierta") && (o.optLong("caduca") == 0L || o.optLong("caduca") > ahora())
    private fun perfil(cuenta: Int) = Mensajeria.perfiles[cuenta]

    /** La oferta como la ve [yo]: con quien la publica, su oficio, el nombre de la jornada y si ya le mandó su currículum. */
    private fun vista(o: JSONObject, yo: Int) = JSONObject(o.toString()).put("alias", perfil(o.optInt("cuenta"))?.alias ?: "")
        .put("avatar", perfil(o.optInt("cuenta"))?.avatar ?: "").put("avatar_ver", perfil(o.optInt("cuenta"))?.avatarVer ?: 0)
        .put("oficio", fichas[o.optInt("cuenta")]?.optString("oficio") ?: "").put("jornada_txt", JORNADAS[o.optString("jornada")])
        .put("enviada", candidaturas.any { it.optInt("oferta") == o.optInt("id") && it.optInt("cuenta") == yo })
        .put("abierta", abierta(o))
        .apply {
            if (o.optInt("cuenta") == yo) put("candidatos", JSONArray(candidaturas.filter { it.optInt("oferta") == o.optInt("id") }.map {
                JSONObject(it.toString()).put("alias", perfil(it.optInt("cuenta"))?.alias ?: "")
            }))
        }

    private fun listar(p: Peticion): Respuesta {
        val yo = p.yo.id
        if (p.query["mias"] == "1") return json(JSONObject()
            .put("ofertas", JSONArray(ofertas.filter { it.optInt("cuenta") == yo }.reversed().map { vista(it, yo) }))
            .put("candidaturas", JSONArray(candidaturas.filter { it.optInt("cuenta") == yo }.reversed().map { c ->
                val o = ofertas.first { it.optInt("id") == c.optInt("oferta") }
                JSONObject(c.toString()).put("puesto", o.optString("puesto")).put("alias", perfil(o.optInt("cuenta"))?.alias ?: "")
                    .put("abierta", abierta(o))
            })))
        val provincia = llano(p.query["provincia"].orEmpty())
        val palabras = p.query["palabras"].orEmpty().split(',').map { llano(it).trimEnd('s') }.filter { it.isNotEmpty() }
        return json(JSONObject().put("ofertas", JSONArray(ofertas.reversed().map { vista(it, yo) }.filter { o ->
            o.optInt("cuenta") != yo && o.optBoolean("abierta") && (provincia.isEmpty() || llano(o.optString("provincia")) == provincia) &&
                (palabras.isEmpty() || llano(listOf("puesto", "oficio", "requisitos", "jornada_txt").joinToString(" ") { o.optString(it) })
                    .let { texto -> palabras.any { it in texto } })
        })))
    }

    private fun publicar(p: Peticion): Respuesta {
        val b = p.cuerpo
        val vieja = if (b.has("id")) mia(p, b.optInt("id")) ?: return error(404, "No tienes esa oferta.") else null
        if (b.optString("puesto").isBlank()) return error(400, "Escribe el puesto que buscas.")
        if (b.optString("jornada") !in JORNADAS) return error(400, "Esa jornada no existe.")
        val dias = b.optInt("dias").coerceIn(0, 90)
        val o = (vieja ?: JSONObject().put("id", ++seq).put("cuenta", p.yo.id).put("creado", ahora()).also { ofertas += it })
        for (k in listOf("puesto", "jornada", "lugar", "provincia", "sueldo")) o.put(k, b.optString(k).trim())
        o.put("requisitos", b.optJSONArray("requisitos") ?: JSONArray()).put("dias", dias)
            .put("caduca", if (dias == 0) 0 else ahora() + dias * 86_400L).put("abierta", true)
        return json(JSONObject().put("oferta", vista(o, p.yo.id)), if (vieja == null) 201 else 200)
    }

    private fun candidatura(p: Peticion): Respuesta {
        val yo = p.yo.id
        val o = ofertas.firstOrNull { it.optInt("id") == p.cuerpo.optInt("oferta") }?.takeIf { abierta(it) }
            ?: return error(404, "Esa oferta ya no está abierta.")
        if (o.optInt("cuenta") == yo) return error(400, "Esa oferta es tuya.")
        if (candidaturas.any { it.optInt("oferta") == o.optInt("id") && it.optInt("cuenta") == yo })
            return error(409, "Ya le mandaste tu currículum.")
        val alias = perfil(o.optInt("cuenta"))?.alias ?: return error(404, "Quien la publicó ya no está en Vaultia.")
        // El chat con quien la publica, el mismo que abre la mensajería.
        val abrir = Mensajeria.acciones.getValue("social_abrir")(Peticion(p.ruta, "social_abrir", emptyMap(),
            JSONObject().put("alias", alias).toString().toByteArray(), "application/json", p.token, p.cuenta))
        if (abrir.codigo !in 200..201) return abrir
        val c = JSONObject().put("id", ++seq).put("oferta", o.optInt("id")).put("cuenta", yo)
            .put("conv", JSONObject(String(abrir.bytes)).getInt("conv")).put("creado", ahora()).put("estado", "nuevo")
        candidaturas += c
        return json(JSONObject().put("id", c.getInt("id")).put("conv", c.getInt("conv")), 201)
    }

    private fun tarjeta(p: Peticion): Respuesta {
        val yo = p.yo.id
        val alias = p.query["alias"].orEmpty().trim().removePrefix("@").lowercase()
        val cuenta = if (alias.isEmpty()) yo else Mensajeria.perfiles.values.firstOrNull { it.alias == alias }?.cuenta
            ?: return error(404, "No hay nadie con ese nombre de usuario.")
        val mio = cuenta == yo
        val contacto = Mensajeria.convs.values.any { it.tipo == "uno" && it.miembros == setOf(yo, cuenta) }
        val ficha = fichas[cuenta]?.let { f ->
            val quien = f.optJSONObject("quien") ?: JSONObject()
            val campos = f.optJSONObject("campos") ?: JSONObject()
            val visibles = JSONObject()
            for (k in campos.keys()) when (quien.optString(k, "contactos")) {
                "todos" -> true; "contactos" -> mio || contacto; else -> mio
            }.let { if (it) visibles.put(k, campos.get(k)) }
            JSONObject(f.toString()).put("campos", visibles).apply { if (!mio) remove("quien") }
        }
        val pf = perfil(cuenta)
        return json(JSONObject().put("cuenta", cuenta).put("alias", pf?.alias ?: "").put("nombre", pf?.nombre ?: "")
            .put("avatar", pf?.avatar ?: "").put("avatar_ver", pf?.avatarVer ?: 0).put("ficha", ficha ?: JSONObject.NULL)
            .put("obras", JSONArray(obras.filter { it.optInt("cuenta") == cuenta }.reversed()))
            .put("ofertas", JSONArray(ofertas.filter { it.optInt("cuenta") == cuenta && abierta(it) }.reversed().map { vista(it, yo) }))
            .put("mio", mio))
    }
}
