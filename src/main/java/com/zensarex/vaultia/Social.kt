/*
 * Messaging core: my profile, the end-to-end key pair kept in the vault, one envelope per
 * recipient for each message and status, attachments encrypted in parts, the unread count and
 * the background check for new messages. Declared here; issues 6 and 7 write the bodies.
 */
package com.zensarex.vaultia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.PrivateKey

object Social {
    /** Mi cuenta, mi @alias (sin «@»), mi nombre visible y mi avatar; vacíos hasta prepararPerfil. */
    @Volatile var yo = 0
    @Volatile var miAlias = ""
    @Volatile var miNombre = ""
    @Volatile var miAvatar = ""
    @Volatile var miAvatarVer = 0L

    /** Un miembro de una conversación, con su llave pública (`clave_pub`). */
    class Miembro(val cuenta: Int, val alias: String, val nombre: String,
                  val avatar: String, val avatarVer: Long, val pub: String) {
        companion object {
            fun de(j: JSONObject): Miembro =
                TODO("issue 6: read cuenta, alias, nombre (\"@alias\" when empty), avatar, avatar_ver, clave_pub")
            fun lista(a: JSONArray?): List<Miembro> = TODO("issue 6: de() of each entry, empty for null")
        }
    }

    /** Un mensaje bajado y abierto: `j` es null si su sobre no se abrió. */
    class Recibido(val emisor: Int, val j: JSONObject?)

    /** Bloqueante: (perfil, null), (null, null) sin perfil, (null, "401") o (perfil|null, mensaje). */
    fun prepararPerfil(c: Context): Pair<JSONObject?, String?> =
        TODO("issue 6: fetch my profile, fill yo/miAlias/miNombre/miAvatar, make sure my key pair exists and is published")
    /** Bloqueante: null si se ha creado, o el motivo. */
    fun crearPerfil(c: Context, alias: String, nombre: String): String? =
        TODO("issue 6: check the alias, create the key pair and post social_perfil {alias, nombre, clave_pub}")
    /** Mi llave privada (null con la agenda cerrada) y mi llave pública en base64; null si no hay. */
    fun llave(c: Context, crear: Boolean): Pair<PrivateKey?, String>? =
        TODO("issue 6: the key pair kept in the vault, created when asked and the vault is open")
    fun codigoSeguridad(pub: String): String = TODO("issue 6: fingerprint of a public key as digit groups")

    /** Bloqueante: cifra `j` con `clave` (o una nueva) y un sobre por miembro, yo incluido. 201 = enviado. */
    fun enviar(c: Context, conv: Int, miembros: List<Miembro>, j: JSONObject,
               clave: ByteArray? = null, adjunto: Int = 0): Servidor.Respuesta =
        TODO("issue 6: encrypt the message for every member (fetched when the list is empty) and post it")
    /** Bloqueante: la respuesta (con `miembros` y la conversación) y los mensajes abiertos. */
    fun bajarMensajes(c: Context, conv: Int, desde: Long): Pair<Servidor.Respuesta, List<Recibido>> =
        TODO("issue 6: download the messages after `desde` and open each with my private key")
    /** Bloqueante: sube el archivo cifrado con `k` por partes y devuelve su id. Lanza si falla. */
    fun subirArchivo(c: Context, f: File, k: ByteArray, progreso: (Int) -> Unit): Int =
        TODO("issue 6: encrypt the file in parts with k and upload them")
    /** Bloqueante: baja y descifra las partes en `destino`. Lanza si falla. */
    fun bajarArchivo(c: Context, id: Int, partes: Int, k: ByteArray, destino: File, progreso: (Int) -> Unit): Unit =
        TODO("issue 6: download the parts, decrypt them with k and write destino")
    /** (cuerpo cifrado con `k`, sobres [{cuenta, sobre}]) para cada (cuenta, llave pública). */
    fun cifrarEstado(c: Context, j: JSONObject, dests: List<Pair<Int, String>>, k: ByteArray): Pair<String, JSONArray> =
        TODO("issue 7: encrypt the status body with k and wrap k for each destination")
    /** (llave, contenido) de un estado de `autor`, o null si no se abre. */
    fun abrirEstado(miPriv: PrivateKey, autor: Int, claveEmisor: String, sobre: String, cuerpo: String): Pair<ByteArray, JSONObject>? =
        TODO("issue 7: unwrap the envelope with my private key and the author's key, then decrypt the body")

    /** Carpeta de los adjuntos que salen y de los que se abren. */
    fun cache(c: Context): File = TODO("issue 6: the social folder under cacheDir")
    /** Al bloquear: borra los adjuntos abiertos (la carpeta de cache(c)) y lo descifrado que queda en memoria. */
    fun limpiarCache(c: Context) {
        File(c.cacheDir, "social").deleteRecursively()
        Fotos.limpiarMemoria(); Estados.olvidar()
    }
    /** Guarda el total sin leer, avisa con Notificaciones.mensajes si toca y repinta los widgets. */
    fun anotarSinLeer(c: Context, total: Int, avisar: Boolean): Unit =
        TODO("issue 6: store the unread total and post or clear the messages notification")
    /** Los canales de los avisos de mensajería (y demás de Notificaciones), al arrancar la app. */
    fun crearCanal(c: Context) = Notificaciones.canales(c)
    fun programarAviso(c: Context): Unit = TODO("issue 6: schedule the periodic background check for new messages")
}
