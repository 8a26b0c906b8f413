/*
 * Builds the small views for statuses: a square avatar ring and a rounded preview box filled from
 * a status JSON. The box reads the "t" and "mini" keys that EstadoMedios writes. For text statuses
 * it also reads "txt", "fondo" and "letra", taking the background and font from Estados. Other
 * statuses get a decoded thumbnail with a corner badge.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Vistas comunes de los estados: el anillo de un avatar y la miniatura de un
 * estado.
 */

/** El anillo con el que se pinta un avatar rodeado. */
fun Context.anillo(i: Avatar.Info, segs: List<Boolean>, tamDp: Int, mas: Boolean = false): AnilloVista {
    // tamDp is used for both sides, so the ring is always square.
    return AnilloVista(this, i, segs, mas).apply {
        layoutParams = LinearLayout.LayoutParams(dp(tamDp), dp(tamDp))
    }
}

/**
 * Una caja con esquinas suaves con el interior de un estado al tamaño
 * indicado: la miniatura cubriendo, el chip de ▶/GIF, o el fondo y la letra de
 * un texto. Los anchos y alturas van en dp.
 */
fun Context.previaEstado(j: JSONObject?, wDp: Int, hDp: Int, radioDp: Int = 12): FrameLayout {
    val caja = FrameLayout(this).also { f ->
        f.background = if (j != null && j.optString("t") == "texto")
            // Text statuses take their background from the stored "fondo" index. Everything else,
            // including a null JSON, gets one fixed rounded fill.
            Estados.fondo(j.optInt("fondo"), dp(radioDp).toFloat()) else fondo(this, 0xFF263238.toInt(), radioDp)
        // Clips children such as the thumbnail to the rounded background.
        f.clipToOutline = true
        f.layoutParams = LinearLayout.LayoutParams(dp(wDp), dp(hDp))
    }
    // A null JSON leaves just the empty box.
    if (j != null) {
        if (j.optString("t") == "texto") {
            val txt = j.optString("txt")
            // Tamaño menor en las cajas muy diminutas y tope de líneas.
            val txtVista = texto(this, txt, if (wDp < 60) 7f else 12f, 0xFFFFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER; typeface = Estados.letra(j.optInt("letra"))
                maxLines = 6; setPadding(dp(4), dp(4), dp(4), dp(4))
            }
            caja.addView(txtVista, FrameLayout.LayoutParams(-1, -1))
        } else {
            try {
                val bytes = Cripto.deb64(j.optString("mini"))
                // An empty or missing mini adds no image. Decoding errors go to Fallos.anotar and
                // leave the box plain.
                if (bytes.isNotEmpty()) {
                    val img = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP
                        setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) }
                    caja.addView(img, FrameLayout.LayoutParams(-1, -1))
                }
            } catch (e: Exception) { Fallos.anotar(e) }
            // Only "video" and "gif" get a badge. Photos and unknown types get none.
            val ico = when (j.optString("t")) { "video" -> "▶"; "gif" -> "GIF"; else -> "" }
            // Chip solo si la caja es generosa.
            if (ico.isNotEmpty() && wDp >= 60) {
                caja.addView(texto(this, ico, 11f, 0xFFFFFFFF.toInt(), true).apply {
                    background = fondo(this@previaEstado, 0x8C000000.toInt(), 6)
                    setPadding(dp(5), dp(1), dp(5), dp(1))
                }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
                    setMargins(0, dp(5), dp(5), 0)
                })
            }
        }
    }
    return caja
}
