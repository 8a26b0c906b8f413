/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): what is published without an account,
 * the release notes (api-novedades-vaultia.php) and the published version (api-version-vaultia.php).
 * Both are data held here; the tests may replace them. No version is published unless a test sets one.
 */
package stubs.servidor

import org.json.JSONObject

object Publicado : Modulo {
    private const val NOVEDADES = """{"novedades":[{"version":"1.0","fecha":"2025-01-15","titulo":"Vaultia 1.0",
        "resumen":"Tu agenda cifrada, con mensajes, juegos y tu parque.",
        "puntos":["Agenda cifrada con tu huella","Copia cifrada en la nube"],
        "tarjetas":[{"icono":"📅","titulo":"Tu agenda","texto":"Citas, tareas, contactos, claves y notas.","accion":"agenda","color":0},
        {"icono":"💬","titulo":"Mensajes","texto":"Cifrados de punta a punta.","accion":"chats","color":1}]}]}"""

    var novedades = JSONObject(NOVEDADES)
    /** {version, url, codigo, sha256}; vacío = nada publicado. */
    var version = JSONObject()

    override fun vaciar() { novedades = JSONObject(NOVEDADES); version = JSONObject() }

    override val acciones: Map<String, (Peticion) -> Respuesta> = emptyMap()
    override val rutas: Map<String, (Peticion) -> Respuesta> = mapOf(
        "/api-novedades-vaultia.php" to { _ -> json(novedades) },
        "/api-version-vaultia.php" to { _ -> json(version) },
    )
}
