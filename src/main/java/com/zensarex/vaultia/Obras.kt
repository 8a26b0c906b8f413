/*
 * Declared by issue 3 so the callers compile; issue 9 writes it.
 */
package com.zensarex.vaultia

import android.graphics.Bitmap

/** Las fotos de los trabajos que se publican en la tarjeta. */
object Obras {
    /** La foto lista para publicar, sin datos ocultos (GPS, fecha); null si no se puede. No recicla [b]. */
    fun limpiar(b: Bitmap): ByteArray? =
        TODO("issue 9: scale so the long side is at most 1600 px and re-encode as JPEG (no EXIF); null on failure")
}
