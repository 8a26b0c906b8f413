/*
 * A finished job's photo made ready to publish on the professional card: scaled down and re-encoded
 * as a new JPEG, which carries none of the original file's metadata (EXIF: GPS position, date, camera).
 */
package com.zensarex.vaultia

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** Las fotos de los trabajos que se publican en la tarjeta. */
object Obras {
    /** La foto lista para publicar, sin datos ocultos (GPS, fecha); null si no se puede. No recicla [b]. */
    fun limpiar(b: Bitmap): ByteArray? = try {
        val f = minOf(1f, 1600f / maxOf(b.width, b.height))
        val lista = if (f < 1f) Bitmap.createScaledBitmap(b, (b.width * f).toInt().coerceAtLeast(1),
            (b.height * f).toInt().coerceAtLeast(1), true) else b
        val out = ByteArrayOutputStream()
        val ok = lista.compress(Bitmap.CompressFormat.JPEG, 85, out)
        if (lista !== b) lista.recycle()
        if (ok) out.toByteArray() else null
    } catch (e: Exception) { null }
}
