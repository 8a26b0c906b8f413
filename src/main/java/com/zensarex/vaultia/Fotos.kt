/*
 * Stores photos as encrypted files under filesDir/fotos and keeps a JSON map of per-id pending
 * changes for sync. nueva and desdeJpeg decode and shrink an image, then guardarBitmap
 * recompresses it to JPEG, encrypts its base64 with the current Cofre key, writes it, and calls
 * marcar to record the change and schedule Sync. jpeg reverses the encryption, and mini builds
 * sampled thumbnails kept in an in-memory LRU cache. On the sync side, cambiosPendientes hands out
 * a batch, registro builds each upload payload, subidas clears entries that were not edited again,
 * and aplicarRemota writes incoming changes without marking them pending.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import android.util.LruCache
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * Fotos guardadas CIFRADAS con la llave del Cofre.
 *
 * - Cada foto se guarda en filesDir/fotos/<id>.vf
 *   (base64 del JPEG -> texto cifrado vía Cripto).
 * - Cada id lleva un cambio pendiente {c,b} en pendientes.json hasta que se sube.
 */
object Fotos {

    /**
     * Snapshot of one pending entry; cambiado is the stored "c" time, which subidas compares to
     * tell whether a newer edit replaced it.
     */
    class Cambio(val id: String, val cambiado: Long, val borrado: Boolean)

    // Miniaturas ya descifradas, en memoria.
    private val minis = LruCache<String, Bitmap>(40)

    /**
     * Calls mkdirs on every use, so the folder exists before any file in it is read or written.
     */
    private fun carpeta(c: Context): File = File(c.filesDir, "fotos").apply { mkdirs() }
    private fun archivo(c: Context, id: String): File = File(carpeta(c), "$id.vf")
    private fun pendientesArchivo(c: Context): File = File(carpeta(c), "pendientes.json")

    @Synchronized
    private fun pendientes(c: Context): JSONObject = try {
        // A missing, unreadable or malformed file gives an empty map, so it reads as no pending
        // changes.
        JSONObject(pendientesArchivo(c).readText())
    } catch (_: Exception) { JSONObject() }

    @Synchronized
    private fun guardarPendientes(c: Context, o: JSONObject) {
        Cripto.escribirSeguro(pendientesArchivo(c), o.toString().toByteArray(Charsets.UTF_8))
    }

    /** Lee una imagen desde un Uri, la reduce, la endereza y la guarda cifrada. */
    fun nueva(c: Context, u: Uri): String? {
        // 1) Medir sin decodificar
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        c.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // outWidth stays at or below zero when the stream cannot be opened or the data is not an
        // image.
        if (opts.outWidth <= 0) return null
        // 2) Decodificar muestreado (potencias de 2) hasta ~1280px: muchísima menos RAM
        var muestra = 1
        // Picks the largest power-of-two sample that keeps the longer side at least 1280; for
        // 4000px, 4000/2=2000 passes and 4000/4=1000 stops, so muestra is 2.
        while (opts.outWidth.coerceAtLeast(opts.outHeight) / (muestra * 2) >= 1280) muestra *= 2
        // Each decode consumes its stream, so the Uri is reopened for the pixels and again for the
        // EXIF data.
        val raw = c.contentResolver.openInputStream(u)?.use {
            val o2 = BitmapFactory.Options().apply { inSampleSize = muestra }
            BitmapFactory.decodeStream(it, null, o2)
        } ?: return null
        // 3) Orientación EXIF
        val orientacion = try {
            c.contentResolver.openInputStream(u)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (_: Exception) { ExifInterface.ORIENTATION_NORMAL }
        return guardarBitmap(c, enderezar(raw, orientacion))
    }

    /** Guarda cifrado un JPEG en claro; con un id dado conserva ese id. */
    fun desdeJpeg(c: Context, jpg: ByteArray, id: String? = null): String? {
        val bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.size) ?: return null
        return guardarBitmap(c, bmp, id)
    }

    private fun guardarBitmap(c: Context, b0: Bitmap, idDado: String? = null): String? {
        var b = b0
        val m = maxOf(b.width, b.height)
        // Caps the longer side at 1280 keeping the aspect ratio; 2000x1500 becomes 1280x960.
        if (m > 1280) {
            val s = 1280f / m
            b = Bitmap.createScaledBitmap(b, (b.width * s).toInt(), (b.height * s).toInt(), true)
        }
        // Priorizar el PESO: calidad que baja lentamente y, si aun así
        // pasa del objetivo, también se reduce el tamaño.
        val limite = 180_000
        var calidad = 82
        var out = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, calidad, out)
        var jpg = out.toByteArray()
        // Quality steps 82, 74, 66, 58, 50; at 50 or below, if still over 260000 bytes the image
        // shrinks to 3/4 and quality resets to 75. The loop stops once at most 180000 bytes or
        // quality reaches 40, so the result can still exceed the limit.
        while (jpg.size > limite && calidad > 40) {
            calidad -= 8
            if (calidad <= 50 && jpg.size > limite + 80_000) {
                b = Bitmap.createScaledBitmap(b, b.width * 3 / 4, b.height * 3 / 4, true)
                calidad = 75
            }
            out = ByteArrayOutputStream()
            b.compress(Bitmap.CompressFormat.JPEG, calidad, out)
            jpg = out.toByteArray()
        }
        // With no key available nothing is written, no id is created and no change is recorded.
        val llave = Cofre.llaveActual() ?: run { return null }
        val id = idDado ?: UUID.randomUUID().toString()
        try {
            val b64 = Base64.encodeToString(jpg, Base64.NO_WRAP)
            Cripto.escribirSeguro(archivo(c, id), Cripto.cifrarDatos(llave, b64))
            minis.remove(id)
        } finally {
            // The key copy is zeroed even if encryption or the write throws.
            llave.fill(0)
        }
        marcar(c, id, System.currentTimeMillis(), false)
        return id
    }

    /**
     * Read-modify-write under the object lock so two concurrent marks cannot drop each other's
     * entry; a later mark for the same id replaces the earlier one.
     */
    private fun marcar(c: Context, id: String, cuando: Long, borrada: Boolean) {
        synchronized(this) {
            val o = pendientes(c)
            o.put(id, JSONObject().put("c", cuando).put("b", borrada))
            guardarPendientes(c, o)
        }
        Sync.programar(c.applicationContext, 4000)
    }

    /** JPEG en claro. null si no existe o no se puede descifrar. */
    fun jpeg(c: Context, id: String): ByteArray? {
        val f = archivo(c, id)
        if (!f.exists()) return null
        val llave = Cofre.llaveActual() ?: return null
        return try {
            // Any failure to decrypt or decode base64 yields null.
            val b64 = Cripto.descifrarDatos(llave, f.readBytes())
            Base64.decode(b64, Base64.NO_WRAP)
        } catch (_: Exception) { null } finally {
            llave.fill(0)
        }
    }

    fun mini(c: Context, id: String, lado: Int = 240): Bitmap? {
        minis.get(id)?.let { return it }
        val jpg = jpeg(c, id) ?: return null
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpg, 0, jpg.size, o)
        var m = 1
        // Largest power-of-two sample keeping the longer side at least lado; a 1280px photo with
        // lado 240 gets m=4, decoding to 320px.
        while (o.outWidth.coerceAtLeast(o.outHeight) / (m * 2) >= lado) m *= 2
        val bmp = BitmapFactory.decodeByteArray(
            jpg, 0, jpg.size, BitmapFactory.Options().apply { inSampleSize = m }
        ) ?: return null
        minis.put(id, bmp)
        return bmp
    }

    fun borrar(c: Context, id: String) {
        // Deleting still records a pending change with b=true so the removal is uploaded.
        archivo(c, id).delete()
        minis.remove(id)
        marcar(c, id, System.currentTimeMillis(), true)
    }

    fun limpiarMemoria() { minis.evictAll() }

    // ---- Sincronización ----

    fun cambiosPendientes(c: Context, max: Int): List<Cambio> {
        val o = pendientes(c)
        val out = ArrayList<Cambio>()
        // Keys are copied to a list first; the batch follows the JSONObject key order and stops at
        // max, so max of zero or less returns an empty list.
        for (id in o.keys().asSequence().toList()) {
            if (out.size >= max) break
            val e = o.getJSONObject(id)
            out += Cambio(id, e.optLong("c"), e.optBoolean("b"))
        }
        return out
    }

    /** Registro plano de una foto (para subir como cambio). null si no existe. */
    fun registro(c: Context, id: String): String? {
        val jpg = jpeg(c, id) ?: return null
        return JSONObject().put("jpg", Base64.encodeToString(jpg, Base64.NO_WRAP)).toString()
    }

    fun subidas(c: Context, l: List<Cambio>) {
        synchronized(this) {
            val o = pendientes(c)
            for (s in l) {
                // Solo si sigue siendo el mismo cambio (pudo editarse otro encima)
                val e = o.optJSONObject(s.id) ?: continue
                // If "c" differs, marcar wrote a newer change after the batch was taken, so the
                // entry stays for the next upload.
                if (e.optLong("c") == s.cambiado) o.remove(s.id)
            }
            guardarPendientes(c, o)
        }
    }

    fun hayPendientes(c: Context): Boolean = pendientes(c).length() > 0

    /** Aplica un cambio remoto: guarda la foto cifrada o la borra.
     *  Regex estricto: el id nunca forma una ruta que escape de la carpeta. */
    fun aplicarRemota(c: Context, llave: ByteArray, id: String, borrado: Boolean, obj: JSONObject?) {
        // Only hex digits and hyphens, 8 to 64 long, as in the UUIDs guardarBitmap generates;
        // slashes and dots can never reach the file path.
        if (!id.matches(Regex("[a-f0-9-]{8,64}"))) return
        if (borrado) {
            // Remote changes, deletions included, never go into the pending map, so they are not
            // sent back.
            archivo(c, id).delete(); minis.remove(id)
            return
        }
        val b64 = obj?.optString("jpg") ?: ""
        // A null obj or a missing or empty "jpg" leaves the local file untouched.
        if (b64.isEmpty()) return
        Cripto.escribirSeguro(archivo(c, id), Cripto.cifrarDatos(llave, b64))
        minis.remove(id)
    }
}
