/*
 * GIFs for statuses: a search panel over the server's GIFs (`social_gifs &q=` → {gifs:[{gif, ancho,
 * alto}]}, the most used ones when the search is empty), the download of the chosen one with a size
 * cap and an animated drawable of its bytes.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.graphics.ImageDecoder
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer

object Gif {
    /** Un resultado de la búsqueda: `gif` es la dirección del GIF entero. */
    class Res(val gif: String, val ancho: Int, val alto: Int)

    private const val TOPE = 10 * 1024 * 1024

    /** Panel con buscador y cuadrícula; al tocar uno se cierra y llama a `elegido`. */
    fun panel(a: Activity, elegido: (Res) -> Unit) {
        val caja = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(a.dp(16), a.dp(8), a.dp(16), 0) }
        val buscar = a.campo("Buscar un GIF").apply { imeOptions = EditorInfo.IME_ACTION_SEARCH }
        val rejilla = FlowLayout(a)
        caja.addView(buscar, a.lp(abajo = 8))
        caja.addView(ScrollView(a).apply { addView(rejilla) }, LinearLayout.LayoutParams(-1, a.dp(360)))
        val d = AlertDialog.Builder(a).setTitle("🎞️ GIF").setView(caja).setNegativeButton("Cancelar", null).show()
        fun pintar(q: String) = Empleo.llamar(a, "social_gifs", null, "&q=" + URLEncoder.encode(q, "UTF-8")) { r ->
            rejilla.removeAllViews()
            val gifs = r.optJSONArray("gifs")
            if (gifs == null || gifs.length() == 0) rejilla.addView(a.texto("No hay GIFs de «$q».", 14f, MUTE))
            for (i in 0 until (gifs?.length() ?: 0)) {
                val o = gifs!!.getJSONObject(i)
                val g = Res(o.optString("gif"), o.optInt("ancho"), o.optInt("alto"))
                val img = ImageView(a).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(0xFF263238.toInt())
                    contentDescription = "GIF"
                    setOnClickListener { d.dismiss(); elegido(g) }
                }
                rejilla.addView(img, LinearLayout.LayoutParams(a.dp(96), a.dp(96)).apply { setMargins(0, 0, a.dp(6), a.dp(6)) })
                val app = a.applicationContext
                Thread { bajar(app, g.gif)?.let { b -> a.runOnUiThread { animado(b)?.let { img.setImageDrawable(it) } } } }.start()
            }
        }
        buscar.setOnEditorActionListener { _, _, _ -> pintar(buscar.text.toString().trim()); true }
        pintar("")
    }

    /** Bloqueante: los bytes del GIF, o null si no se ha podido bajar. */
    fun bajar(c: Context, url: String): ByteArray? {
        val con = try { URL(url).openConnection() as HttpURLConnection } catch (e: Exception) { return null }
        try {
            con.connectTimeout = 15000; con.readTimeout = 30000
            if (con.responseCode != 200 || con.contentLengthLong > TOPE) return null
            con.inputStream.use { ent ->
                val sal = ByteArrayOutputStream(); val buf = ByteArray(16384)
                while (true) { val n = ent.read(buf); if (n < 0) break; sal.write(buf, 0, n); if (sal.size() > TOPE) return null }
                return sal.toByteArray()
            }
        } catch (e: Exception) { return null } finally { con.disconnect() }
    }

    /** El GIF ya animado, o null si no se puede leer. */
    fun animado(b: ByteArray): Drawable? = try {
        ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(b))).also { (it as? AnimatedImageDrawable)?.start() }
    } catch (e: Exception) { null }
}
