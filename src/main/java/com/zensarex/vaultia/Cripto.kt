package com.zensarex.vaultia

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

// Criptografía de Vaultia. Los secretos nunca se guardan sin cifrar: van
// con AES/GCM (cifrado autenticado). La llave que abre la bóveda vive en el
// chip seguro del teléfono y no se puede copiar. Para migrar a otro dispositivo,
// se exporta una "llave de recuperación" aparte, cifrada con una clave que eliges.
object Cripto {

    private const val ALIAS = "vaultia_llave_v1"
    private const val VUELTAS = 310_000

    private val azar = SecureRandom()

    fun bytes(n: Int): ByteArray = ByteArray(n).also { azar.nextBytes(it) }

    fun nuevaLlaveDatos(): ByteArray = bytes(32)

    // ---------- Llave en el chip seguro ----------

    private fun almacen(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    // Crea la llave del chip. Intenta guardarla en StrongBox (el chip más protegido);
    // si el teléfono no lo tiene, la guarda en su chip seguro normal (TEE).
    fun crearLlaveChip() {
        val ks = almacen()
        // Regenerating under the same alias replaces the key, so a llave.bin sealed by the old key
        // can no longer be opened afterwards.
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
        try {
            generar(strongBox = true)
        } catch (e: StrongBoxUnavailableException) {
            generar(strongBox = false)
        } catch (e: Exception) {
            // Some devices signal a missing StrongBox with a different exception type. Any
            // exception whose class name mentions StrongBox also falls back to the TEE; every
            // other exception propagates.
            if (e.javaClass.simpleName.contains("StrongBox")) {
                generar(strongBox = false)
            } else throw e
        }
    }

    private fun generar(strongBox: Boolean) {
        // Timeout 0 means every use of the key needs its own user authentication before doFinal.
        // Enrolling a new biometric invalidates the key, which leaves llave.bin unreadable.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
            )
            .setInvalidatedByBiometricEnrollment(true)
            .setIsStrongBoxBacked(strongBox)
            .build()
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        kg.init(spec)
        kg.generateKey()
    }

    fun hayLlaveChip(): Boolean = try { almacen().containsAlias(ALIAS) } catch (e: Exception) { false }

    fun borrarLlaveChip() {
        try { almacen().deleteEntry(ALIAS) } catch (e: Exception) { }
    }

    private fun llaveChip(): SecretKey = almacen().getKey(ALIAS, null) as SecretKey

    fun cifradorGuardar(): Cipher {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the keystore picks a fresh one. guardarLlaveDatos reads it back
        // through cifrador.iv.
        c.init(Cipher.ENCRYPT_MODE, llaveChip())
        return c
    }

    fun cifradorAbrir(c: Context): Cipher {
        val iv = File(c.filesDir, "llave.bin").readBytes()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is the first 12 bytes of llave.bin, as written by guardarLlaveDatos. If the file
        // is missing, readBytes throws.
        cipher.init(Cipher.DECRYPT_MODE, llaveChip(), GCMParameterSpec(128, iv, 0, 12))
        return cipher
    }

    fun guardarLlaveDatos(c: Context, cifrador: Cipher, llave: ByteArray) {
        val cifrado = cifrador.doFinal(llave)
        // File layout is IV (12) + ciphertext + 16-byte tag. A 32-byte data key gives 12 + 32 + 16
        // = 60 bytes.
        escribirSeguro(File(c.filesDir, "llave.bin"), cifrador.iv + cifrado)
    }

    fun abrirLlaveDatos(c: Context, cifrador: Cipher): ByteArray {
        val b = File(c.filesDir, "llave.bin").readBytes()
        // Skips the 12-byte IV prefix that the cipher already received at init.
        return cifrador.doFinal(b, 12, b.size - 12)
    }

    fun hayLlaveGuardada(c: Context): Boolean = File(c.filesDir, "llave.bin").exists()

    // ---------- Llave de recuperación (para otro dispositivo) ----------

    private fun derivar(clave: CharArray, sal: ByteArray, vueltas: Int): ByteArray {
        val spec = PBEKeySpec(clave, sal, vueltas, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun llaveRecuperacion(llaveDatos: ByteArray, clave: String): String {
        val sal = bytes(16)
        val kek = derivar(clave.toCharArray(), sal, VUELTAS)
        val iv = bytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(kek, "AES"), GCMParameterSpec(128, iv))
        // Fixed AAD: the blob authenticates only with this same label and must be opened with it.
        cipher.updateAAD("vaultia-recuperacion".toByteArray())
        val cifrado = cipher.doFinal(llaveDatos)
        kek.fill(0)
        // Format is VLTK1:salt:rounds:IV+ciphertext, in Base64 with no wrapping. Base64 never
        // contains ':', so abrirRecuperacion splits it into exactly four fields.
        return "VLTK1:" + b64(sal) + ":" + VUELTAS + ":" + b64(iv + cifrado)
    }

    fun abrirRecuperacion(blob: String, clave: String): ByteArray? {
        val p = blob.split(":")
        if (p.size != 4 || p[0] != "VLTK1") return null
        val sal = try { deb64(p[1]) } catch (e: IllegalArgumentException) { return null }
        // Un blob con parámetros de menos (o corrupto) es ataque o error: no decidas
        // a qué clave abrir con datos manipulables.
        val vueltas = p[2].toIntOrNull() ?: return null
        val contenido = try { deb64(p[3]) } catch (e: IllegalArgumentException) { return null }
        // The round count comes from the blob, so blobs made with an earlier VUELTAS still open.
        // Counts below 10,000 are rejected.
        if (vueltas < 10_000) return null
        // A 12-byte IV plus a 16-byte tag is the smallest valid content, which means an empty
        // plaintext.
        if (contenido.size < 28) return null
        val kek = try { derivar(clave.toCharArray(), sal, vueltas) } catch (e: IllegalArgumentException) { return null }
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(kek, "AES"), GCMParameterSpec(128, contenido, 0, 12))
            cipher.updateAAD("vaultia-recuperacion".toByteArray())
            cipher.doFinal(contenido, 12, contenido.size - 12)
        } catch (e: Exception) {
            null // contraseña equivocada o archivo dañado
        } finally {
            kek.fill(0)
        }
    }

    // ---------- Archivo de copia ----------
    // Cabecera (magic + IV) sin sal: la clave es la llave de datos de la app,
    // no una contraseña, así que no hace falta estirarla. El cuerpo va
    // comprimido con gzip antes de cifrarse. El magic va además como AAD:
    // cambiar la cabecera rompe el descifrado.

    private val MAGIC_DATOS = "VLT1".toByteArray()

    fun cifrarDatos(llave: ByteArray, json: String): ByteArray {
        val cuerpoComprimido = ByteArrayOutputStream().let { baos ->
            java.util.zip.GZIPOutputStream(baos).use { it.write(json.toByteArray()) }
            baos.toByteArray()
        }
        val iv = bytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(llave, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(MAGIC_DATOS)
        val cifrado = cipher.doFinal(cuerpoComprimido)
        // Layout is "VLT1" (4) + IV (12) + ciphertext + tag (16). descifrarDatos relies on these
        // offsets.
        return MAGIC_DATOS + iv + cifrado
    }

    fun descifrarDatos(llave: ByteArray, b: ByteArray): String {
        // Needs more than 32 bytes: 4 magic + 12 IV + 16 tag leaves room for at least one
        // ciphertext byte.
        require(b.size > 32 && String(b, 0, 4) == "VLT1") { "El archivo no es de Vaultia" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(llave, "AES"), GCMParameterSpec(128, b, 4, 12))
        cipher.updateAAD(MAGIC_DATOS)
        // A wrong key or any altered byte, magic included, throws here before gzip sees the data.
        val comprimido = cipher.doFinal(b, 16, b.size - 16)
        val plano = java.util.zip.GZIPInputStream(ByteArrayInputStream(comprimido)).use { it.readBytes() }
        return String(plano)
    }

    // ---------- Registro suelto ----------
    // Sin gzip. El id va como AAD: el registro no se abre con otro id.
    fun cifrarRegistro(llave: ByteArray, rid: String, json: String): String {
        val iv = bytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(llave, "AES"), GCMParameterSpec(128, iv))
        // Binding rid into the AAD makes a record stored under another id fail authentication.
        cipher.updateAAD(("VLR1:$rid").toByteArray(Charsets.UTF_8))
        val cifrado = cipher.doFinal(json.toByteArray(Charsets.UTF_8))
        return b64("VLR1".toByteArray(Charsets.UTF_8) + iv + cifrado)
    }

    fun descifrarRegistro(llave: ByteArray, rid: String, datos: String): String {
        val bytes = deb64(datos)
        // Same 32-byte minimum as descifrarDatos: magic, IV and tag, plus at least one ciphertext
        // byte.
        require(bytes.size > 32 && String(bytes, 0, 4, Charsets.UTF_8) == "VLR1") { "Registro no válido" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(llave, "AES"), GCMParameterSpec(128, bytes, 4, 12))
        cipher.updateAAD(("VLR1:$rid").toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
    }

    // ---------- Utilidades ----------

    fun escribirSeguro(f: File, b: ByteArray) {
        val tmp = File(f.parentFile, f.name + ".tmp")
        FileOutputStream(tmp).use {
            it.write(b)
            it.fd.sync()  // a disco antes de soltar el temporal, o un apagón nos deja sin bóveda
        }
        // If rename over an existing file fails, the old file is deleted and the rename retried.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /** Cifra la copia en una carpeta con su contraseña (no con la llave de datos):
     *  "VLC1" + sal(16) + vueltas(4) + IV(12) + AES-GCM(gzip(json)); la cabecera va como AAD. */
    fun cifrarCopia(json: String, clave: String): ByteArray {
        val sal = bytes(16)
        val cabecera = "VLC1".toByteArray() + sal + java.nio.ByteBuffer.allocate(4).putInt(VUELTAS).array()
        val comprimido = ByteArrayOutputStream().let { baos ->
            java.util.zip.GZIPOutputStream(baos).use { it.write(json.toByteArray()) }
            baos.toByteArray()
        }
        val kek = derivar(clave.toCharArray(), sal, VUELTAS)
        try {
            val iv = bytes(12)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(kek, "AES"), GCMParameterSpec(128, iv))
            cipher.updateAAD(cabecera)
            return cabecera + iv + cipher.doFinal(comprimido)
        } finally {
            kek.fill(0)
        }
    }

    fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    fun deb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
}
