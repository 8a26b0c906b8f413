package com.zensarex.vaultia

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject

/**
 * Actualización de Vaultia fuera de Google Play.
 *
 * Reparto:
 *
 *  - api-version-vaultia.php  →  qué versión hay publicada, dónde está el
 *    APK y qué huella tiene.
 *  - el APK en sí            →  se descarga de la URL publicada y se comprueba
 *    su huella si la hay.
 *  - la instalación          →  un PackageInstaller con sesión; la instalación
 *    la confirma la persona.
 *
 * El cerrojo sigue el código interno (versionCode del APK) si el servidor lo
 * da; si no, compara el número de versión (3.2, 3.10…).
 */
object Actualizacion {

    private val URL_VERSION get() = Servidor.red("https://actualizaciones.example/api-version-vaultia.php")
    private const val PREFS = "actualizacion_vaultia"
    private const val APK_TEMPORAL = "actualizacion.apk"

    fun versionActual(c: Context): String = try {
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /** versionCode del APK. */
    fun codigoActual(c: Context): Long = try {
        c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode
    } catch (e: Exception) {
        0L
    }

    /**
     * Pregunta al servidor qué versión hay publicada. Silenciosa: si no hay
     * red, no cambia lo que se haya visto antes.
     */
    fun comprobar(c: Context) {
        try {
            val conn = (URL(URL_VERSION).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                useCaches = false
            }
            val texto = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val json = JSONObject(texto)

            val version = json.optString("version")
            val url = json.optString("url")
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .apply {
                    // Sin versión o sin URL no hay nada que ofrecer: se limpia
                    // lo guardado.
                    if (version.isNotBlank() && url.isNotBlank()) {
                        putString("version", version)
                        putString("url", url)
                        putLong("codigo", json.optLong("codigo", 0))
                        putString("sha256", json.optString("sha256", ""))
                    } else {
                        remove("version"); remove("url"); remove("codigo"); remove("sha256")
                    }
                }
                .apply()
        } catch (e: Exception) {
            // Sin red o con el servidor caído se deja lo que hubiera.
        }
    }

    fun versionPublicada(c: Context): String =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("version", "") ?: ""

    fun urlPublicada(c: Context): String =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("url", "") ?: ""

    private fun codigoPublicado(c: Context): Long =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("codigo", 0)

    private fun shaPublicado(c: Context): String =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("sha256", "") ?: ""

    /** Cerrojo: ¿hay que exigir la actualización? */
    fun bloqueada(c: Context): Boolean {
        val recibida = versionPublicada(c)
        if (recibida.isBlank()) return false // nunca se ha recibido nada: no inventar
        val codigoServidor = codigoPublicado(c)
        // Si el servidor da código interno, manda el código; si no, el número
        // de versión.
        return if (codigoServidor > 0)
            codigoServidor > codigoActual(c)
        else
            masNueva(recibida, versionActual(c)) // sin codigo
    }

    /** ¿La persona ya ha permitido a Vaultia instalar paquetes? */
    fun puedeInstalar(c: Context): Boolean = c.packageManager.canRequestPackageInstalls()

    /**
     * Descarga el APK publicado, comprueba su huella si la hay y lanza la
     * instalación en sesión.
     *
     * Bloqueante: llamar desde un hilo, no desde el principal. `progreso`
     * recibe el % (entero, de 0 a 100) cuando el tamaño es conocido, y -1
     * cuando no.
     */
    fun descargarEInstalar(c: Context, progreso: (Int) -> Unit) {
        val url = urlPublicada(c)
        if (url.isBlank()) throw Exception("no hay ninguna versión publicada")

        val destino = File(c.cacheDir, APK_TEMPORAL)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
        }
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK)
                throw Exception("el servidor responde ${conn.responseCode}")

            val total = conn.contentLengthLong
            val sha = MessageDigest.getInstance("SHA-256")
            var leido = 0L
            var ultimo = -2
            conn.inputStream.use { entrada ->
                destino.outputStream().use { salida ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val n = entrada.read(buffer)
                        if (n <= 0) break
                        salida.write(buffer, 0, n)
                        sha.update(buffer, 0, n)
                        leido += n
                        val pct = if (total > 0) (leido * 100 / total).toInt() else -1
                        if (pct != ultimo) {
                            ultimo = pct
                            progreso(pct)
                        }
                    }
                }
            }

            // Un APK cortado no se instala.
            if (total > 0 && leido != total)
                throw Exception("la descarga se ha cortado")

            val esperado = shaPublicado(c)
            if (esperado.isNotBlank()) {
                val real = sha.digest().joinToString("") { "%02x".format(it) }
                if (real != esperado.lowercase())
                    throw Exception("el archivo descargado no coincide con el publicado")
            }
        } finally {
            conn.disconnect()
        }

        instalar(c, destino)
    }

    /**
     * Instalación en sesión del PackageInstaller. Ciclo: crear sesión → copiar
     * el APK → cerrar → commit. El resultado lo recibe ActualizacionReceiver.
     */
    private fun instalar(c: Context, apk: File) {
        val installer = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(c.packageName)
        params.setSize(apk.length())

        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            apk.inputStream().use { entrada ->
                session.openWrite("vaultia.apk", 0, apk.length()).use { salida ->
                    entrada.copyTo(salida, DEFAULT_BUFFER_SIZE * 8)
                    session.fsync(salida)
                }
            }
            // Desde Android 12 se añade FLAG_MUTABLE.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val recepcion = PendingIntent.getBroadcast(
                c,
                sessionId,
                Intent(c, ActualizacionReceiver::class.java),
                flags
            )
            session.commit(recepcion.intentSender)
        } catch (e: Exception) {
            session.abandon()
            throw e
        } finally {
            session.close()
        }
    }

    fun limpiar(c: Context) {
        File(c.cacheDir, APK_TEMPORAL).delete()
    }

    /** "3.10" frente a "3.9": comparado por partes, no como texto. */
    fun masNueva(publicada: String, instalada: String): Boolean {
        val a = publicada.split('.').map { it.toIntOrNull() ?: 0 }
        val b = instalada.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val va = a.getOrElse(i) { 0 }
            val vb = b.getOrElse(i) { 0 }
            if (va != vb) return va > vb
        }
        return false
    }
}
