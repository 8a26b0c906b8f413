/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): statuses and GIFs.
 *
 * Statuses: social_estado_nuevo {cuerpo, sobres:[{cuenta, sobre}], adjunto} → 201 {id}; social_estados →
 * {mios, otros:[{miembro…, estados}], contactos}; social_estado_visto {id, reaccion?};
 * social_estado_vistos (&id=, the author only) → {vistos:[{miembro…, visto, reaccion}]};
 * social_estado_borrar {id} (the author only). Like the messages, it never decrypts: it keeps `cuerpo` and
 * one `sobre` per reader. Each status goes only to its audience — the accounts it has a `sobre` for among
 * the author's contacts (the people they share a 1:1 chat with) — and is deleted, with its file, 24 h
 * after it was published. Its readers may download its file (Mensajeria.puedeBajar) and the authors with
 * statuses I haven't seen go in social_novedades' `estados`.
 *
 * GIFs: social_gifs (&q=, a word of their names; all of them when empty) → {gifs:[{id, gif, ancho, alto}]},
 * `gif` being the address of the file on this server (/gif?id=N). No GIF service can be had here: the
 * GIFs are drawn here, plainly (a coloured background and a white ball that moves, four frames).
 */
package stubs.servidor

import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode

object Historias : Modulo {
    class Estado(val id: Long, val autor: Int, val creado: Long, val claveEmisor: String, val cuerpo: String,
                 val sobres: Map<Int, String>, val adjunto: Int) {
        val caduca get() = creado + DIA
        /** Quién lo ha visto: cuenta → (cuándo, reacción). */
        val vistos = linkedMapOf<Int, Pair<Long, String>>()
    }

    const val DIA = 24 * 3600L
    val estados = mutableListOf<Estado>()
    private var seq = 0L
    private val NOMBRES = listOf("hola" to 0x2E7D32, "gracias" to 0x2F6FB0, "risa" to 0xB9531A, "fiesta" to 0x7A4FB5,
        "gato" to 0x6D4C41, "corazón" to 0xC62828, "buenos días" to 0xF9A825, "ánimo" to 0x00838F)
    private val gifs: List<ByteArray> by lazy { NOMBRES.map { dibujar(it.second) } }

    override fun vaciar() { estados.clear(); seq = 0 }

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf(
        "social_estado_nuevo" to ::nuevo,
        "social_estados" to { p ->
            val yo = p.yo.id; caducar()
            val otros = estados.filter { it.autor != yo && yo in it.sobres }.groupBy { it.autor }
            json(JSONObject().put("mios", JSONArray(estados.filter { it.autor == yo }.map { fila(it, yo) }))
                .put("otros", JSONArray(otros.mapNotNull { (a, l) -> Mensajeria.miembro(a)?.put("estados", JSONArray(l.map { fila(it, yo) })) }))
                .put("contactos", JSONArray(contactos(yo).mapNotNull { Mensajeria.miembro(it) })))
        },
        "social_estado_visto" to { p ->
            val yo = p.yo.id; caducar()
            estados.firstOrNull { it.id == p.cuerpo.optLong("id") && it.autor != yo && yo in it.sobres }?.let { e ->
                val antes = e.vistos[yo]
                e.vistos[yo] = (antes?.first ?: ahora()) to (p.cuerpo.optString("reaccion").ifEmpty { antes?.second ?: "" })
                json(JSONObject())
            } ?: noEsta()
        },
        "social_estado_vistos" to { p ->
            mio(p, p.query["id"]?.toLongOrNull())?.let { e ->
                json(JSONObject().put("vistos", JSONArray(e.vistos.mapNotNull { (c, v) ->
                    Mensajeria.miembro(c)?.put("visto", v.first)?.put("reaccion", v.second) })))
            } ?: noEsta()
        },
        "social_estado_borrar" to { p ->
            mio(p, p.cuerpo.optLong("id"))?.let { e -> estados -= e; Mensajeria.archivos.remove(e.adjunto); json(JSONObject()) } ?: noEsta()
        },
        "social_gifs" to { p ->
            p.yo
            val q = p.query["q"].orEmpty().trim().lowercase()
            json(JSONObject().put("gifs", JSONArray(NOMBRES.indices.filter { q in NOMBRES[it].first }.map {
                JSONObject().put("id", it + 1).put("gif", ServidorFalso.arrancar() + "/gif?id=${it + 1}").put("ancho", 120).put("alto", 90)
            })))
        },
    )

    override val rutas: Map<String, (Peticion) -> Respuesta> = mapOf(
        "/gif" to { p -> gifs.getOrNull((p.query["id"]?.toIntOrNull() ?: 0) - 1)?.let { Respuesta(200, it, "image/gif") } ?: error(404, "No existe ese GIF.") },
    )

    private fun ahora() = ServidorFalso.ahora() / 1000
    private fun noEsta() = error(404, "Ese estado ya no existe.")
    private fun mio(p: Peticion, id: Long?): Estado? { caducar(); return estados.firstOrNull { it.id == id && it.autor == p.yo.id } }

    /** Fuera los que tienen 24 horas, con su archivo. */
    private fun caducar() {
        estados.removeAll { e -> (e.caduca <= ahora()).also { if (it && e.adjunto != 0) Mensajeria.archivos.remove(e.adjunto) } }
    }

    /** Mis contactos: con quien tengo un chat de uno a uno. */
    fun contactos(yo: Int): List<Int> = Mensajeria.convs.values.filter { it.tipo == "uno" && yo in it.miembros }
        .flatMap { it.miembros }.filter { it != yo }.distinct()

    /** Quien puede leer un estado puede bajar su archivo mientras dura. */
    fun puedeBajar(cuenta: Int, id: Int) = estados.any { it.adjunto == id && cuenta in it.sobres && it.caduca > ahora() }

    /** Los autores de estados que aún no he visto. */
    fun novedades(yo: Int): JSONArray = JSONArray(estados.filter { it.autor != yo && yo in it.sobres && yo !in it.vistos && it.caduca > ahora() }
        .map { it.autor }.distinct().mapNotNull { a -> Mensajeria.perfiles[a]?.let { JSONObject().put("alias", it.alias).put("cuenta", a) } })

    private fun fila(e: Estado, yo: Int) = JSONObject().put("id", e.id).put("creado", e.creado).put("caduca", e.caduca)
        .put("clave_emisor", e.claveEmisor).put("sobre", e.sobres[yo] ?: "").put("cuerpo", e.cuerpo).put("adjunto", e.adjunto)
        .put("partes", Mensajeria.archivos[e.adjunto]?.partes?.size ?: 0).put("visto", e.autor == yo || yo in e.vistos)
        .put("reaccion", e.vistos[yo]?.second ?: "").put("vistos", e.vistos.size)

    private fun nuevo(p: Peticion): Respuesta {
        val yo = p.yo.id
        val perfil = Mensajeria.perfiles[yo] ?: return error(400, "Crea antes tu usuario de mensajes.")
        val cuerpo = p.cuerpo.optString("cuerpo")
        if (cuerpo.isEmpty()) return error(400, "El estado está vacío.")
        val adjunto = p.cuerpo.optInt("adjunto")
        if (adjunto != 0 && Mensajeria.archivos[adjunto]?.dueno != yo) return error(400, "Ese archivo no es tuyo.")
        // Solo a mis contactos y a mí: un sobre para cualquier otra cuenta no se guarda.
        val pueden = contactos(yo) + yo
        val a = p.cuerpo.optJSONArray("sobres") ?: JSONArray()
        val sobres = (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optInt("cuenta") in pueden }
            .associate { it.optInt("cuenta") to it.optString("sobre") }
        val e = Estado(++seq, yo, ahora(), perfil.pub, cuerpo, sobres, adjunto)
        estados += e
        return json(JSONObject().put("id", e.id), 201)
    }

    private fun nodo(raiz: IIOMetadataNode, nombre: String) = (raiz.getElementsByTagName(nombre).item(0) as? IIOMetadataNode)
        ?: IIOMetadataNode(nombre).also { raiz.appendChild(it) }

    /** Un GIF de cuatro fotogramas (0,25 s cada uno, en bucle): el color de fondo y una bola blanca que avanza. */
    private fun dibujar(color: Int): ByteArray {
        val w = ImageIO.getImageWritersByFormatName("gif").next()
        val sal = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(sal).use { ios ->
            w.output = ios; w.prepareWriteSequence(null)
            for (i in 0 until 4) {
                val img = BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB)
                img.createGraphics().apply { this.color = Color(color); fillRect(0, 0, 120, 90)
                    this.color = Color.WHITE; fillOval(8 + i * 26, 30, 30, 30); dispose() }
                val meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null)
                val formato = meta.nativeMetadataFormatName
                val raiz = meta.getAsTree(formato) as IIOMetadataNode
                nodo(raiz, "GraphicControlExtension").apply {
                    setAttribute("disposalMethod", "none"); setAttribute("userInputFlag", "FALSE")
                    setAttribute("transparentColorFlag", "FALSE"); setAttribute("delayTime", "25"); setAttribute("transparentColorIndex", "0")
                }
                if (i == 0) nodo(raiz, "ApplicationExtensions").appendChild(IIOMetadataNode("ApplicationExtension").apply {
                    setAttribute("applicationID", "NETSCAPE"); setAttribute("authenticationCode", "2.0")
                    userObject = byteArrayOf(1, 0, 0)
                })
                meta.setFromTree(formato, raiz)
                w.writeToSequence(IIOImage(img, null, meta), null)
            }
            w.endWriteSequence()
        }
        return sal.toByteArray()
    }
}
