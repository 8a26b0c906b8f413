/*
 * Turns a picked photo or video into a file ready to send plus a JSON description carrying an
 * embedded preview. Photos are scaled and rewritten as JPEG. Videos are copied into the cache and
 * checked against a length limit. They then go through CompresorVideo when it asks for it, are
 * held to a 50 MB cap and are sampled for a preview frame. Every file lives under the cache folder
 * "estados", and each failure path deletes what it created before raising a user-facing error.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Fabricación de los medios del estado. La foto o el vídeo original se pasa a
 * fichero, se comprime y se genera una miniatura.
 */
object EstadoMedios {

    fun leer(c: Context, u: Uri, max: Int): Bitmap? = escalar(leerImagen(c, u, max), max)

    /**
     * Only shrinks and never enlarges, keeping the aspect ratio: 4000×3000 with max 1600 gives f =
     * 0.4 and becomes 1600×1200. Each side is floored at 1 pixel.
     */
    fun escalar(b: Bitmap, max: Int): Bitmap {
        val m = maxOf(b.width, b.height); if (m <= max) return b
        val f = max / m.toFloat()
        return Bitmap.createScaledBitmap(b, (b.width * f).toInt().coerceAtLeast(1), (b.height * f).toInt().coerceAtLeast(1), true)
    }

    fun mini(b: Bitmap): String {
        // The preview is capped at 360 px and JPEG quality 60, then turned into a string with
        // Cripto.b64 for the JSON.
        val s = ByteArrayOutputStream(); escalar(b, 360).compress(Bitmap.CompressFormat.JPEG, 60, s)
        return Cripto.b64(s.toByteArray())
    }

    private fun dir(c: Context) = File(c.cacheDir, "estados").apply { mkdirs() }

    /** Foto de un estado. Devuelve el JSON del estado y el fichero a enviar. */
    fun foto(c: Context, u: Uri): Pair<JSONObject, File> {
        val b = leer(c, u, 1600) ?: error("Esa imagen no se puede abrir.")
        // System.nanoTime() in the name keeps successive sends from overwriting each other.
        val out = File(dir(c), "envio_" + System.nanoTime() + ".jpg")
        FileOutputStream(out).use { b.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        return JSONObject().put("t", "foto").put("mini", mini(b)).put("ancho", b.width).put("alto", b.height) to out
    }

    /**
     * Vídeo de un estado: se limita a 90 s y se comprime con [CompresorVideo].
     */
    fun video(c: Context, u: Uri, estado: (String) -> Unit): Pair<JSONObject, File> {
        estado("Preparando el vídeo…")
        var out = File(dir(c), "orig_" + System.nanoTime() + ".mp4")
        // The retriever and the compressor below work on a file path, so the source is copied into
        // the cache first.
        c.contentResolver.openInputStream(u)!!.use { entrada -> FileOutputStream(out).use { entrada.copyTo(it) } }

        val mm = MediaMetadataRetriever()
        val dur = try {
            mm.setDataSource(out.path)
            mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) { 0L } finally { mm.release() }
        // Milliseconds: 91500 lets a clip run up to 1.5 s past 90 s before it is rejected.
        if (dur > 91500L) {
            out.delete()
            error("Un estado puede tener un vídeo de 90 segundos como mucho. Recórtalo antes en la galería.")
        }

        // Comprimir. Si falla, se sigue con el original mientras no pase de 50 MB.
        if (CompresorVideo.hayQue(out)) {
            val comp = File(dir(c), "envio_" + System.nanoTime() + ".mp4")
            try {
                CompresorVideo.comprimir(out, comp) { p -> estado("Comprimiendo el vídeo… " + p + " %") }
                // On success the uncompressed copy is removed, and out points at the compressed
                // file for the size check and thumbnail.
                out.delete(); out = comp
            } catch (e: CompresorVideo.Demasiado) { comp.delete(); out.delete(); error(e.message ?: "El vídeo es demasiado largo.") }
            catch (e: Exception) {
                comp.delete()
                if (out.length() > 50L * 1024 * 1024) {
                    out.delete()
                    error("No se ha podido comprimir el vídeo en este móvil.")
                }
            }
        }
        // Also covers the compressed output and videos that hayQue chose not to compress.
        if (out.length() > 50L * 1024 * 1024) {
            out.delete()
            error("El vídeo ocupa más de 50 MB incluso comprimido.")
        }

        // Miniatura y duración real.
        val mm2 = MediaMetadataRetriever()
        try {
            mm2.setDataSource(out.path)
            val d = mm2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // If no frame can be extracted, a flat 320×180 bitmap is used, so the JSON always has
            // a mini.
            val b = mm2.getFrameAtTime(0) ?: Bitmap.createBitmap(320, 180, Bitmap.Config.RGB_565).apply { eraseColor(0xFF444444.toInt()) }
            // dur is read from the file actually sent, so it reflects any compression.
            return JSONObject().put("t", "video").put("mini", mini(b)).put("dur", d) to out
        } finally { mm2.release() }
    }
}
