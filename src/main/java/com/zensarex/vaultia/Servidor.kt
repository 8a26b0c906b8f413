/*
 * Sends requests to a single PHP endpoint, picking the operation through the a query parameter,
 * and keeps the session token in private shared preferences. abrir builds every connection with
 * timeouts and, when a token exists, a bearer header. llamar and subirBinario write a JSON or raw
 * body and pass the connection to leer, which turns the reply into a status code plus a JSON
 * object. bajarBinario returns raw bytes or null instead, and each request method disconnects in a
 * finally block.
 */
package com.zensarex.vaultia

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Capa de red al servidor de Vaultia. */
object Servidor {
    /**
     * A getter, so the vaultia.red property is read again on every access rather than once.
     */
    private val BASE get() = red("https://servidor.example/api-vaultia.php")
    val WEB get() = red("https://servidor.example/")

    /**
     * La dirección de un servidor tal como está en el código, salvo que la propiedad de la JVM
     * vaultia.red (p. ej. "http://127.0.0.1:8080") cambie su esquema y su host: así las pruebas y el
     * arranque hablan con el servidor de prueba de esta máquina.
     */
    fun red(url: String): String =
        System.getProperty("vaultia.red")?.takeIf { it.isNotEmpty() }
            ?.let { url.replaceFirst(Regex("^[a-z]+://[^/]+/?"), Regex.escapeReplacement(it.trimEnd('/') + "/")) } ?: url

    class Respuesta(val codigo: Int, val datos: JSONObject)

    fun token(c: Context): String? =
        c.getSharedPreferences("vaultia", Context.MODE_PRIVATE).getString("token", null)

    /**
     * Putting null for the key removes the stored token; apply updates memory at once and writes
     * to disk in the background.
     */
    fun guardarToken(c: Context, valor: String?) {
        c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
            .edit().putString("token", valor).apply()
    }

    /**
     * extra is appended to the URL unencoded, so callers must encode its values; a null sesion
     * sends no Authorization header.
     */
    private fun abrir(c: Context, accion: String, extra: String = "", sesion: String? = token(c)): HttpURLConnection {
        val url = URL(BASE + "?a=" + URLEncoder.encode(accion, "UTF-8") + extra)
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 60000
            setRequestProperty("Accept", "application/json")
            sesion?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
    }

    /** Llamada JSON (cuerpo opcional). `id` y `extra` añaden query ("&x=y"). */
    fun llamar(c: Context, accion: String, cuerpo: JSONObject? = null,
               id: String? = null, extra: String = "", sesion: String? = token(c)): Respuesta {
        // For example, id "a b" becomes "&id=a+b", placed before extra.
        val ex = (if (id != null) "&id=" + URLEncoder.encode(id, "UTF-8") else "") + extra
        val con = abrir(c, accion, ex, sesion)
        try {
            // Without a body the connection keeps its default GET method.
            if (cuerpo != null) {
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            }
            return leer(con)
        } finally { con.disconnect() }
    }

    /** Subida binaria cruda. */
    fun subirBinario(c: Context, accion: String, b: ByteArray, extra: String = ""): Respuesta {
        val con = abrir(c, accion, extra)
        try {
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/octet-stream")
            // Sends a Content-Length of b.size and streams the bytes instead of buffering them.
            con.setFixedLengthStreamingMode(b.size)
            con.outputStream.use { it.write(b) }
            return leer(con)
        } finally { con.disconnect() }
    }

    /** Bajada binaria cruda; null si no descarga. */
    fun bajarBinario(c: Context, accion: String, extra: String = ""): ByteArray? {
        val con = abrir(c, accion, extra)
        try {
            if (con.responseCode != 200) return null
            val tipo = con.contentType
            // A 200 reply typed as JSON is not accepted as file data and also yields null.
            if (tipo != null && tipo.startsWith("application/json")) return null
            return con.inputStream.use { it.readBytes() }
        } finally { con.disconnect() }
    }

    private fun leer(con: HttpURLConnection): Respuesta {
        val codigo = con.responseCode
        // errorStream can be null, which leaves the body empty; an empty or non-JSON body, such as
        // an HTML page with status 500, becomes an error object naming 500, while codigo keeps the
        // real status.
        val cuerpo = (if (codigo in 200..299) con.inputStream else con.errorStream)
            ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        val datos = try { JSONObject(cuerpo) } catch (e: Exception) {
            JSONObject().put("error", "Respuesta no válida del servidor ($codigo).")
        }
        return Respuesta(codigo, datos)
    }
}
