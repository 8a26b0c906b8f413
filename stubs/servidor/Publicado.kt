/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): what is published without an account,
 * the release notes (api-novedades-vaultia.php) and the published version (api-version-vaultia.php).
 * Both are data held here; the tests may replace them. No version is published unless a test sets one
 * (publicar: the version, its versionCode and the APK's bytes, served at /vaultia.apk with their SHA-256).
 */
package stubs.servidor

import org.json.JSONObject
import java.security.MessageDigest

object Publicado : Modulo {
    private const val NOVEDADES = """{"novedades":[{"version":"1.0","fecha":"2025-01-15","titulo":"Vaultia 1.0",
        "resumen":"Tu agenda cifrada, con mensajes, juegos y tu parque.",
        "puntos":["Agenda cifrada con tu huella","Copia cifrada en la nube"],
        "tarjetas":[{"icono":"📅","titulo":"Tu agenda","texto":"Citas, tareas, contactos, claves y notas.","accion":"agenda","color":0},
        {"icono":"💬","titulo":"Mensajes","texto":"Cifrados de punta a punta.","accion":"chats","color":1}]}]}"""

    var novedades = JSONObject(NOVEDADES)
    /** {version, url, codigo, sha256}; vacío = nada publicado. */
    var version = JSONObject()

    /** Los bytes que se sirven como el APK publicado. */
    var apk = ByteArray(0)

    override fun vaciar() { novedades = JSONObject(NOVEDADES); version = JSONObject(); apk = ByteArray(0) }

    /** Publica una versión: su APK se sirve aquí mismo, con su huella SHA-256. */
    fun publicar(v: String, codigo: Long, bytes: ByteArray) {
        apk = bytes
        version = JSONObject().put("version", v).put("codigo", codigo).put("url", ServidorFalso.arrancar() + "/vaultia.apk")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
    }

    override val acciones: Map<String, (Peticion) -> Respuesta> = emptyMap()
    override val rutas: Map<String, (Peticion) -> Respuesta> = mapOf(
        "/api-novedades-vaultia.php" to { _ -> json(novedades) },
        "/api-version-vaultia.php" to { _ -> json(version) },
        "/vaultia.apk" to { _ -> if (apk.isEmpty()) error(404, "No hay APK publicado.") else binario(apk) },
    )
}
