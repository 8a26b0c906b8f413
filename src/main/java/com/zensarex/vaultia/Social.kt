/*
 * Messaging core: my profile, the end-to-end key pair kept in the vault, one envelope per
 * recipient for each message and status, attachments encrypted in parts, the unread count and
 * the background check for new messages. Statuses (cifrarEstado/abrirEstado) use the same envelopes.
 *
 * Formats (the server keeps all of them as they come and never opens one):
 *  - key pair: EC P-256, in the vault item {"tipo":"llave_social","agenda":"","priv":b64 PKCS#8,
 *    "pub":b64 X.509}, so it is synced and restored with the agenda; the public half is also kept
 *    in the prefs ("social_pub") for when the vault is closed.
 *  - each message has a fresh 32-byte key k. cuerpo = Cripto.cifrarRegistro(k, "m<conv>", json)
 *    ("e<autor>" for statuses); the attachment, if any, goes under the same k.
 *  - sobre (k for one recipient) = b64("VLS1" ‖ iv12 ‖ AES-GCM(kek, k)), AAD "VLS1:<autor>:<dest>",
 *    kek = HMAC-SHA256(ECDH(one side's private key, the other's public key), that AAD): the author
 *    makes it with the recipient's key, the recipient opens it with the author's (`clave_emisor`).
 *  - attachment part i of n (1 MiB each) = "VLA1" ‖ iv12 ‖ AES-GCM(k, bytes), AAD "VLA1:<i>:<n>".
 */
package com.zensarex.vaultia

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Social {
    /** Mi cuenta, mi @alias (sin «@»), mi nombre visible y mi avatar; vacíos hasta prepararPerfil. */
    @Volatile var yo = 0
    @Volatile var miAlias = ""
    @Volatile var miNombre = ""
    @Volatile var miAvatar = ""
    @Volatile var miAvatarVer = 0L

    /** La acción de la alarma que revisa en segundo plano si hay mensajes (la atiende NotifAccionReceiver). */
    const val REVISAR = "com.zensarex.vaultia.REVISAR_MENSAJES"
    private const val LLAVE = "llave_social"
    private const val PARTE = 1 shl 20
    private val ALIAS = Regex("[a-z0-9_.]{3,30}")

    /** Un miembro de una conversación, con su llave pública (`clave_pub`); `admin` en los grupos. */
    class Miembro(val cuenta: Int, val alias: String, val nombre: String,
                  val avatar: String, val avatarVer: Long, val pub: String, val admin: Boolean = false) {
        companion object {
            fun de(j: JSONObject): Miembro = Miembro(j.optInt("cuenta"), j.optString("alias"),
                j.optString("nombre").ifEmpty { "@" + j.optString("alias") }, j.optString("avatar"),
                j.optLong("avatar_ver"), j.optString("clave_pub"), j.optBoolean("admin"))
            fun lista(a: JSONArray?): List<Miembro> = (0 until (a?.length() ?: 0)).map { de(a!!.getJSONObject(it)) }
        }
    }

    /** Un mensaje bajado y abierto: `j` es null si su sobre no se abrió; `k` abre su adjunto (`adjunto`, en `partes`). */
    class Recibido(val id: Long, val emisor: Int, val fecha: Long, val j: JSONObject?,
                   val adjunto: Int, val partes: Int, val k: ByteArray?)

    private fun prefs(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)

    private fun ponerPerfil(p: JSONObject) {
        yo = p.optInt("cuenta"); miAlias = p.optString("alias"); miNombre = p.optString("nombre")
        miAvatar = p.optString("avatar"); miAvatarVer = p.optLong("avatar_ver")
    }

    /** Bloqueante: (perfil, null), (null, null) sin perfil, (null, "401") o (perfil|null, mensaje). */
    fun prepararPerfil(c: Context): Pair<JSONObject?, String?> {
        val r = Servidor.llamar(c, "social_perfil")
        if (r.codigo == 401) return null to "401"
        if (r.codigo != 200) return null to r.datos.optString("error", "Error ${r.codigo}")
        val p = r.datos.optJSONObject("perfil") ?: return null to null
        ponerPerfil(p)
        val pub = llave(c, true)?.second ?: return p to "La agenda está cerrada: ábrela para leer tus mensajes."
        if (pub == p.optString("clave_pub")) return p to null
        // Llave nueva en este móvil (o el servidor tenía otra): se publica la mía.
        val s = Servidor.llamar(c, "social_perfil", JSONObject().put("alias", miAlias).put("nombre", miNombre).put("clave_pub", pub))
        return p to (if (s.codigo == 200) null else "No se ha podido publicar tu llave: de momento nadie puede cifrar mensajes para ti.")
    }

    /** Bloqueante: null si se ha creado, o el motivo. */
    fun crearPerfil(c: Context, alias: String, nombre: String): String? {
        if (alias.isEmpty()) return "Escribe un nombre de usuario."
        if (!alias.matches(ALIAS)) return "El nombre de usuario lleva de 3 a 30 letras minúsculas, números, puntos o guiones bajos (sin espacios ni acentos)."
        val pub = llave(c, true)?.second ?: return "La agenda está cerrada."
        val r = Servidor.llamar(c, "social_perfil", JSONObject().put("alias", alias).put("nombre", nombre).put("clave_pub", pub))
        if (r.codigo != 200) return r.datos.optString("error", "Error ${r.codigo}")
        ponerPerfil(r.datos.optJSONObject("perfil") ?: return "Respuesta no válida del servidor.")
        return null
    }

    /** Mi llave privada (null con la agenda cerrada) y mi llave pública en base64; null si no hay. */
    @Synchronized
    fun llave(c: Context, crear: Boolean): Pair<PrivateKey?, String>? {
        Cofre.items(LLAVE).firstOrNull()?.let { o ->
            val pub = o.optString("pub")
            if (prefs(c).getString("social_pub", null) != pub) prefs(c).edit().putString("social_pub", pub).apply()
            return KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Cripto.deb64(o.optString("priv")))) to pub
        }
        if (!Cofre.abierto) return prefs(c).getString("social_pub", null)?.let { null to it }
        if (!crear) return null
        val par = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pub = Cripto.b64(par.public.encoded)
        Cofre.poner(c, "items", JSONObject().put("tipo", LLAVE).put("agenda", "")
            .put("priv", Cripto.b64(par.private.encoded)).put("pub", pub))
        prefs(c).edit().putString("social_pub", pub).apply()
        return par.private to pub
    }

    /** La huella de una llave pública en 12 grupos de 5 cifras (4 por línea), para compararla en persona. */
    fun codigoSeguridad(pub: String): String {
        if (pub.isEmpty()) return "—"
        val h = MessageDigest.getInstance("SHA-256").digest(Cripto.deb64(pub))
        return BigInteger(1, h).toString().padStart(60, '0').takeLast(60).chunked(5).chunked(4)
            .joinToString("\n") { it.joinToString(" ") }
    }

    // ── Sobres y cifrado por partes ─────────────────────────────────────────

    private fun kek(priv: PrivateKey, pub: String, aad: String): SecretKeySpec {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(priv)
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Cripto.deb64(pub))), true)
        val s = ka.generateSecret()
        try { return SecretKeySpec(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(s, "HmacSHA256")) }.doFinal(aad.toByteArray()), "AES") }
        finally { s.fill(0) }
    }

    private fun cifrar(k: SecretKeySpec, magia: String, aad: String, b: ByteArray): ByteArray {
        val iv = Cripto.bytes(12)
        val ci = Cipher.getInstance("AES/GCM/NoPadding")
        ci.init(Cipher.ENCRYPT_MODE, k, GCMParameterSpec(128, iv)); ci.updateAAD(aad.toByteArray())
        return magia.toByteArray() + iv + ci.doFinal(b)
    }

    private fun descifrar(k: SecretKeySpec, magia: String, aad: String, b: ByteArray): ByteArray {
        require(b.size >= 32 && String(b, 0, 4) == magia) { "No es un $magia" }
        val ci = Cipher.getInstance("AES/GCM/NoPadding")
        ci.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, b, 4, 12)); ci.updateAAD(aad.toByteArray())
        return ci.doFinal(b, 16, b.size - 16)
    }

    /** La llave `k` de un mensaje o estado de `autor` (yo) envuelta para `dest`, con su llave pública. */
    fun sobre(miPriv: PrivateKey, autor: Int, dest: Int, pubDest: String, k: ByteArray): String {
        val aad = "VLS1:$autor:$dest"
        return Cripto.b64(cifrar(kek(miPriv, pubDest, aad), "VLS1", aad, k))
    }

    /** La llave de un sobre de `autor` para `dest` (yo), con la llave pública del autor; null si no se abre. */
    fun abrirSobre(miPriv: PrivateKey, autor: Int, dest: Int, claveEmisor: String, sobre: String): ByteArray? = try {
        val aad = "VLS1:$autor:$dest"
        descifrar(kek(miPriv, claveEmisor, aad), "VLS1", aad, Cripto.deb64(sobre))
    } catch (e: Exception) { null }

    // ── Mensajes ────────────────────────────────────────────────────────────

    /** Bloqueante: cifra `j` con `clave` (o una nueva) y un sobre por miembro, yo incluido. 201 = enviado. */
    fun enviar(c: Context, conv: Int, miembros: List<Miembro>, j: JSONObject,
               clave: ByteArray? = null, adjunto: Int = 0): Servidor.Respuesta {
        val priv = llave(c, false)?.first
            ?: return Servidor.Respuesta(0, JSONObject().put("error", "La agenda está cerrada."))
        if (yo == 0) prepararPerfil(c)
        val gente = miembros.ifEmpty {
            val r = Servidor.llamar(c, "social_miembros", extra = "&conv=$conv")
            if (r.codigo != 200) return r
            Miembro.lista(r.datos.optJSONArray("miembros"))
        }
        val k = clave ?: Cripto.bytes(32)
        try {
            val sobres = JSONArray()
            for (m in gente) if (m.pub.isNotEmpty())
                sobres.put(JSONObject().put("cuenta", m.cuenta).put("sobre", sobre(priv, yo, m.cuenta, m.pub, k)))
            return Servidor.llamar(c, "social_enviar", JSONObject().put("conv", conv)
                .put("cuerpo", Cripto.cifrarRegistro(k, "m$conv", j.toString())).put("sobres", sobres).put("adjunto", adjunto))
        } finally { if (clave == null) k.fill(0) }
    }

    /** Bloqueante: la respuesta (con `miembros` y la conversación) y los mensajes abiertos. */
    fun bajarMensajes(c: Context, conv: Int, desde: Long): Pair<Servidor.Respuesta, List<Recibido>> {
        if (yo == 0) prepararPerfil(c)
        val r = Servidor.llamar(c, "social_mensajes", extra = "&conv=$conv&desde=$desde")
        if (r.codigo != 200) return r to emptyList()
        val priv = llave(c, false)?.first
        val a = r.datos.optJSONArray("mensajes") ?: JSONArray()
        return r to (0 until a.length()).map { i ->
            val m = a.getJSONObject(i)
            val k = priv?.let { abrirSobre(it, m.optInt("emisor"), yo, m.optString("clave_emisor"), m.optString("sobre")) }
            val j = k?.let {
                try { JSONObject(Cripto.descifrarRegistro(it, "m$conv", m.optString("cuerpo"))) } catch (e: Exception) { null }
            }
            Recibido(m.optLong("id"), m.optInt("emisor"), m.optLong("fecha"), j, m.optInt("adjunto"), m.optInt("partes"), k)
        }
    }

    /** Bloqueante: sube el archivo cifrado con `k` por partes y devuelve su id. Lanza si falla. */
    fun subirArchivo(c: Context, f: File, k: ByteArray, progreso: (Int) -> Unit): Int {
        val n = ((f.length() + PARTE - 1) / PARTE).toInt().coerceAtLeast(1)
        val llave = SecretKeySpec(k, "AES")
        var id = 0
        DataInputStream(f.inputStream()).use { ent ->
            for (i in 0 until n) {
                val trozo = ByteArray(minOf(PARTE.toLong(), f.length() - i.toLong() * PARTE).toInt()).also { ent.readFully(it) }
                val r = Servidor.subirBinario(c, "social_archivo_subir", cifrar(llave, "VLA1", "VLA1:$i:$n", trozo),
                    "&parte=$i&partes=$n" + (if (id > 0) "&id=$id" else ""))
                if (r.codigo !in 200..201) throw IOException(r.datos.optString("error", "Error ${r.codigo}"))
                id = r.datos.optInt("id")
                progreso((i + 1) * 100 / n)
            }
        }
        return id
    }

    /** Bloqueante: baja y descifra las partes en `destino`. Lanza si falla. */
    fun bajarArchivo(c: Context, id: Int, partes: Int, k: ByteArray, destino: File, progreso: (Int) -> Unit) {
        val llave = SecretKeySpec(k, "AES")
        destino.parentFile?.mkdirs()
        val tmp = File(destino.path + ".part")
        try {
            tmp.outputStream().use { sal ->
                for (i in 0 until partes) {
                    val b = Servidor.bajarBinario(c, "social_archivo", "&id=$id&parte=$i")
                        ?: throw IOException("No se ha podido bajar el archivo.")
                    sal.write(descifrar(llave, "VLA1", "VLA1:$i:$partes", b))
                    progreso((i + 1) * 100 / partes)
                }
            }
            if (!tmp.renameTo(destino)) throw IOException("No se ha podido guardar el archivo.")
        } finally { tmp.delete() }
    }

    /** (cuerpo cifrado con `k`, sobres [{cuenta, sobre}]) para cada (cuenta, llave pública). */
    fun cifrarEstado(c: Context, j: JSONObject, dests: List<Pair<Int, String>>, k: ByteArray): Pair<String, JSONArray> {
        val priv = llave(c, false)?.first ?: throw IOException("La agenda está cerrada.")
        val sobres = JSONArray()
        for ((cuenta, pub) in dests) if (pub.isNotEmpty())
            sobres.put(JSONObject().put("cuenta", cuenta).put("sobre", sobre(priv, yo, cuenta, pub, k)))
        return Cripto.cifrarRegistro(k, "e$yo", j.toString()) to sobres
    }
    /** (llave, contenido) de un estado de `autor`, o null si no se abre. */
    fun abrirEstado(miPriv: PrivateKey, autor: Int, claveEmisor: String, sobre: String, cuerpo: String): Pair<ByteArray, JSONObject>? {
        val k = abrirSobre(miPriv, autor, yo, claveEmisor, sobre) ?: return null
        return try { k to JSONObject(Cripto.descifrarRegistro(k, "e$autor", cuerpo)) } catch (e: Exception) { k.fill(0); null }
    }

    /** Carpeta de los adjuntos que salen y de los que se abren. */
    fun cache(c: Context): File = File(c.cacheDir, "social")
    /** Al bloquear: borra los adjuntos abiertos (la carpeta de cache(c)) y lo descifrado que queda en memoria. */
    fun limpiarCache(c: Context) {
        cache(c).deleteRecursively()
        Fotos.limpiarMemoria(); Estados.olvidar()
    }

    /** Guarda el total sin leer, avisa con Notificaciones.mensajes si toca y repinta los widgets. */
    fun anotarSinLeer(c: Context, total: Int, avisar: Boolean) {
        // Suenan solo los que están en chats sin silenciar (el desglose es el del último panel).
        val convs = Panel.convs(c)
        val suenan = when {
            total == 0 -> 0
            convs.isEmpty() -> total
            else -> convs.filter { !Silencio.silenciado(c, it.optInt("conv")) }.sumOf { it.optInt("n") }
        }
        val antes = prefs(c).getInt("sin_leer_suenan", 0)
        prefs(c).edit().putInt("sin_leer", total).putInt("sin_leer_suenan", suenan).apply()
        Notificaciones.mensajes(c, total, suenan, antes, avisar)
        Widgets.actualizar(c)
    }
    /** Los canales de los avisos de mensajería (y demás de Notificaciones), al arrancar la app. */
    fun crearCanal(c: Context) = Notificaciones.canales(c)

    /** Cada 15 minutos, más o menos, NotifAccionReceiver refresca el panel (mensajes nuevos y demás avisos). */
    fun programarAviso(c: Context) {
        val pi = PendingIntent.getBroadcast(c, 7403, Intent(c, NotifAccionReceiver::class.java).setAction(REVISAR),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        c.getSystemService(AlarmManager::class.java)!!.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi)
    }
}
