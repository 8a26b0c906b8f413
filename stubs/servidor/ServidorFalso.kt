/*
 * STAND-IN (stub), not the real Vaultia server: a small HTTP server on 127.0.0.1 (a free port) that the
 * tests and the start command (Arranque) run in-process, compiled with the tests. The app reaches it
 * through the JVM property vaultia.red (Servidor.red). Everything is kept in memory.
 *
 * This file is the core: accounts and tokens, request parsing (action `a`, query, JSON body, the account
 * of the Bearer token; 401 when a screen needs an account and the token is missing or stale), JSON and
 * binary replies, and the list of modules. Each area's actions live in their own file as an object that
 * implements Modulo, keeps its own state (maps keyed by the account id) and is listed ONCE in MODULOS.
 */
package stubs.servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** Las acciones de un área: `?a=` de api-vaultia.php y, si las hay, otras rutas ("/api-novedades-vaultia.php"). */
interface Modulo {
    val acciones: Map<String, (Peticion) -> Respuesta>
    val rutas: Map<String, (Peticion) -> Respuesta> get() = emptyMap()
    /** Deja su estado como al arrancar. */
    fun vaciar() {}
}

/** Una cuenta del servidor. [vista] = la primera vez que se vio (de ella sale la prueba de 3 meses). */
class Cuenta(val id: Int, val usuario: String) {
    var nombre = usuario
    var vista = ServidorFalso.ahora()
    var creador = false
}

class Peticion(val ruta: String, val accion: String, val query: Map<String, String>, val bytes: ByteArray,
               val tipo: String, val token: String?, val cuenta: Cuenta?) {
    val cuerpo: JSONObject by lazy {
        if (tipo.startsWith("application/json")) try { JSONObject(String(bytes)) } catch (_: Exception) { JSONObject() }
        else JSONObject()
    }
    /** La cuenta del token; sin ella la respuesta es 401. */
    val yo: Cuenta get() = cuenta ?: throw SinSesion()
}

class SinSesion : RuntimeException()

class Respuesta(val codigo: Int, val bytes: ByteArray, val tipo: String)

fun json(o: JSONObject, codigo: Int = 200) = Respuesta(codigo, o.toString().toByteArray(), "application/json; charset=utf-8")
fun error(codigo: Int, texto: String) = json(JSONObject().put("error", texto), codigo)
fun binario(b: ByteArray) = Respuesta(200, b, "application/octet-stream")

object ServidorFalso {
    /** Una línea por archivo de acciones. */
    private val MODULOS: List<Modulo> = listOf(
        Cuentas,
        Publicado,
        Parque,
        Mensajeria,
        Soporte,
        Trabajos,
        Historias,
        Administracion,
        Ofertas,
        Grupos,
        Comunidades,
        Partidas,
        BurbujasSala,
    )

    private var http: HttpServer? = null
    private val cuentas = mutableMapOf<String, Cuenta>()
    private val tokens = mutableMapOf<String, Int>()

    /** Cuándo llegó cada petición (ms), para las cifras del servidor (Administracion). */
    val peticiones = mutableListOf<Long>()

    /** Reloj del servidor; las pruebas lo adelantan (códigos de un solo uso). */
    @Volatile var desfase = 0L
    fun ahora() = System.currentTimeMillis() + desfase

    /** Arranca (una vez) y da la dirección, p. ej. "http://127.0.0.1:40123". */
    @Synchronized fun arrancar(): String {
        val s = http ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            createContext("/") { atender(it) }
            start()
        }.also { http = it }
        return "http://127.0.0.1:${s.address.port}"
    }

    /** Todo vacío: sin cuentas, sin tokens, y cada módulo como al arrancar. */
    @Synchronized fun vaciar() {
        cuentas.clear(); tokens.clear(); desfase = 0L
        MODULOS.forEach { it.vaciar() }
        peticiones.clear()
    }

    /** La cuenta de ese usuario (se crea la primera vez que se ve). */
    @Synchronized fun cuenta(usuario: String): Cuenta =
        cuentas.getOrPut(usuario.lowercase()) { Cuenta(cuentas.size + 1, usuario) }

    @Synchronized fun cuenta(id: Int): Cuenta? = cuentas.values.firstOrNull { it.id == id }

    /** Un token nuevo para la cuenta; los anteriores dejan de valer (una sesión a la vez). */
    @Synchronized fun nuevoToken(c: Cuenta): String {
        tokens.values.removeAll { it == c.id }
        return Cuentas.azar(24).joinToString("") { "%02x".format(it) }.also { tokens[it] = c.id }
    }

    @Synchronized fun quitarToken(t: String) { tokens.remove(t) }

    private fun atender(x: HttpExchange) {
        val r = try {
            val bytes = x.requestBody.readBytes()
            synchronized(this) { responder(x, bytes) }
        } catch (_: SinSesion) { error(401, "Tu sesión ha caducado: entra otra vez.") }
        catch (e: Throwable) { error(500, e.toString()) }
        x.responseHeaders.add("Content-Type", r.tipo)
        x.sendResponseHeaders(r.codigo, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        if (r.bytes.isNotEmpty()) x.responseBody.use { it.write(r.bytes) } else x.close()
    }

    private fun responder(x: HttpExchange, bytes: ByteArray): Respuesta {
        val query = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        peticiones += ahora()
        val p = Peticion(x.requestURI.path, query["a"] ?: "", query, bytes,
            x.requestHeaders.getFirst("Content-Type") ?: "", token, token?.let { tokens[it] }?.let { cuenta(it) })
        val f = if (p.ruta == "/api-vaultia.php") MODULOS.firstNotNullOfOrNull { it.acciones[p.accion] }
            else MODULOS.firstNotNullOfOrNull { it.rutas[p.ruta] }
        return f?.invoke(p) ?: error(404, "El servidor de prueba no tiene «${p.ruta} ${p.accion}».")
    }
}
