/*
 * Shrinks a video before it is sent: says whether a file needs it (over 10 MB, over 2.5 Mb/s or a side
 * over 1280 px) and re-encodes it with the platform's codecs: MediaExtractor → the video decoder → each
 * frame scaled in its YUV planes (flexible YUV 4:2:0 images) → an H.264 encoder at 2 Mb/s with the long
 * side at 1280 px at most → MediaMuxer, the audio copied as it is and the rotation kept as a hint.
 * Progress comes from the frames' times.
 */
package com.zensarex.vaultia

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

object CompresorVideo {
    /** El vídeo saldría demasiado grande aun comprimido. */
    class Demasiado(mensaje: String) : Exception(mensaje)

    private const val TAMANO = 10L * 1024 * 1024
    private const val CALIDAD = 2_500_000
    private const val LADO = 1280
    private const val SALIDA = 2_000_000
    private const val MAXIMO = 50L * 1024 * 1024
    private const val ESPERA = 10_000L
    private const val FIN = MediaCodec.BUFFER_FLAG_END_OF_STREAM
    private const val YUV = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible

    /** ¿Pasa de tamaño, de calidad o de lado y conviene comprimirlo? */
    fun hayQue(f: File): Boolean {
        if (f.length() > TAMANO) return true
        val mm = MediaMetadataRetriever()
        return try {
            mm.setDataSource(f.path)
            fun n(k: Int) = mm.extractMetadata(k)?.toIntOrNull() ?: 0
            n(MediaMetadataRetriever.METADATA_KEY_BITRATE) > CALIDAD ||
                maxOf(n(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), n(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) > LADO
        } catch (e: Exception) { false } finally { mm.release() }
    }

    private fun pista(ex: MediaExtractor, tipo: String) =
        (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(tipo) == true } ?: -1

    private fun entero(f: MediaFormat, k: String, si: Int) = if (f.containsKey(k)) f.getInteger(k) else si

    /** Bloqueante: recodifica `entrada` en `salida` y da el progreso (0-100). Lanza Demasiado si no cabe. */
    fun comprimir(entrada: File, salida: File, progreso: (Int) -> Unit) {
        val ex = MediaExtractor().apply { setDataSource(entrada.path) }
        var dec: MediaCodec? = null; var enc: MediaCodec? = null; var mux: MediaMuxer? = null; var empezado = false
        try {
            val pv = pista(ex, "video/")
            if (pv < 0) throw IllegalArgumentException("No es un vídeo.")
            val fv = ex.getTrackFormat(pv)
            val dur = if (fv.containsKey(MediaFormat.KEY_DURATION)) fv.getLong(MediaFormat.KEY_DURATION) else 0L
            val pa = pista(ex, "audio/")
            val fa = if (pa >= 0) ex.getTrackFormat(pa) else null
            val bps = SALIDA + (fa?.let { entero(it, MediaFormat.KEY_BIT_RATE, 128_000) } ?: 0)
            if (bps / 8.0 * dur / 1_000_000 > MAXIMO)
                throw Demasiado("El vídeo es demasiado largo para enviarlo: recórtalo antes en la galería.")
            val w = fv.getInteger(MediaFormat.KEY_WIDTH); val h = fv.getInteger(MediaFormat.KEY_HEIGHT)
            val f = minOf(1f, LADO / maxOf(w, h).toFloat())
            val ow = (w * f).toInt() and 1.inv(); val oh = (h * f).toInt() and 1.inv()

            ex.selectTrack(pv)
            val dc = MediaCodec.createDecoderByType(fv.getString(MediaFormat.KEY_MIME)!!).also { dec = it }.apply {
                fv.setInteger(MediaFormat.KEY_COLOR_FORMAT, YUV); configure(fv, null, null, 0); start()
            }
            val cod = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { enc = it }.apply {
                configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, ow, oh).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, YUV); setInteger(MediaFormat.KEY_BIT_RATE, SALIDA)
                    setInteger(MediaFormat.KEY_FRAME_RATE, 30); setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            val m = MediaMuxer(salida.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { mux = it }
            m.setOrientationHint(entero(fv, MediaFormat.KEY_ROTATION, 0))
            val audio = fa?.let { try { m.addTrack(it) } catch (e: Exception) { -1 } } ?: -1
            var video = -1; var hecho = -1
            val info = MediaCodec.BufferInfo(); val sale = MediaCodec.BufferInfo()
            var finEntrada = false; var finDec = false; var finEnc = false

            // Lo que ya ha codificado el codificador, al archivo (el muxer arranca con su formato).
            fun drenar() {
                val s = cod.dequeueOutputBuffer(sale, ESPERA)
                if (s == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { video = m.addTrack(cod.outputFormat); m.start(); empezado = true }
                if (s < 0) return
                if (sale.size > 0 && sale.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && video >= 0) {
                    m.writeSampleData(video, cod.getOutputBuffer(s)!!, sale)
                    val p = if (dur > 0) (sale.presentationTimeUs * 100 / dur).toInt().coerceIn(0, 99) else 0
                    if (p != hecho) { hecho = p; progreso(p) }
                }
                if (sale.flags and FIN != 0) finEnc = true
                cod.releaseOutputBuffer(s, false)
            }

            while (!finEnc) {
                if (!finEntrada) dc.dequeueInputBuffer(ESPERA).takeIf { it >= 0 }?.let { i ->
                    val n = ex.readSampleData(dc.getInputBuffer(i)!!, 0)
                    if (n < 0) { dc.queueInputBuffer(i, 0, 0, 0, FIN); finEntrada = true }
                    else { dc.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
                }
                if (!finDec) {
                    val o = dc.dequeueOutputBuffer(info, ESPERA)
                    if (o >= 0) {
                        val fin = info.flags and FIN != 0; val t = info.presentationTimeUs; val hay = info.size > 0
                        if (hay || fin) {
                            var e = cod.dequeueInputBuffer(ESPERA)
                            while (e < 0) { drenar(); e = cod.dequeueInputBuffer(ESPERA) }
                            val lleno = if (hay) dc.getOutputImage(o)?.use { de ->
                                cod.getInputImage(e)?.let { a -> escalar(de, a); ow * oh * 3 / 2 } } ?: 0 else 0
                            cod.queueInputBuffer(e, 0, lleno, t, if (fin) FIN else 0)
                        }
                        dc.releaseOutputBuffer(o, false)
                        if (fin) finDec = true
                    }
                }
                drenar()
            }

            // El audio, tal cual, detrás del vídeo.
            if (audio >= 0) {
                val ea = MediaExtractor().apply { setDataSource(entrada.path); selectTrack(pa) }
                try {
                    val b = ByteBuffer.allocate(entero(fa!!, MediaFormat.KEY_MAX_INPUT_SIZE, 1 shl 20))
                    while (true) {
                        val n = ea.readSampleData(b, 0); if (n < 0) break
                        info.set(0, n, ea.sampleTime, if (ea.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                        m.writeSampleData(audio, b, info); ea.advance()
                    }
                } finally { ea.release() }
            }
            progreso(100)
        } catch (e: Exception) {
            salida.delete(); throw e
        } finally {
            ex.release()
            runCatching { dec?.stop() }; dec?.release()
            runCatching { enc?.stop() }; enc?.release()
            runCatching { if (empezado) mux?.stop() }; mux?.release()
        }
    }

    /** Copia un fotograma YUV 4:2:0 a otro tamaño (el píxel más cercano), plano a plano. */
    private fun escalar(de: Image, a: Image) {
        val r = de.cropRect
        for (p in 0 until 3) {
            val d = if (p == 0) 1 else 2
            val o = de.planes[p]; val s = a.planes[p]
            val ob = o.buffer; val sb = s.buffer
            val sw = r.width() / d; val sh = r.height() / d; val x0 = r.left / d; val y0 = r.top / d
            val dw = a.width / d; val dh = a.height / d
            for (y in 0 until dh) {
                val fila = (y0 + y * sh / dh) * o.rowStride
                for (x in 0 until dw)
                    sb.put(y * s.rowStride + x * s.pixelStride, ob.get(fila + (x0 + x * sw / dw) * o.pixelStride))
            }
        }
    }
}
