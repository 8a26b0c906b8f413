/*
 * Shrinks a video before it is sent: says whether a file needs it and re-encodes it with the
 * platform's codecs, reporting progress. Declared here; issue 7 writes the bodies.
 */
package com.zensarex.vaultia

import java.io.File

object CompresorVideo {
    /** El vídeo saldría demasiado grande aun comprimido. */
    class Demasiado(mensaje: String) : Exception(mensaje)

    /** ¿Pasa de tamaño, de calidad o de lado y conviene comprimirlo? */
    fun hayQue(f: File): Boolean = TODO("issue 7: true when the size, bitrate or longest side is over the limits")
    /** Bloqueante: recodifica `entrada` en `salida` y da el progreso (0-100). Lanza Demasiado si no cabe. */
    fun comprimir(entrada: File, salida: File, progreso: (Int) -> Unit): Unit =
        TODO("issue 7: re-encode the video smaller with MediaCodec, keeping the audio")
}
