/*
 * The bubble of a sketch sent as an editable copy (CroquisChat.paquete's "croquis" message): its
 * preview, title and number of measures. A tap on the preview downloads it and shows it whole
 * (CroquisChat.imagenRecibida, in VerActivity); «Abrir una copia» stores it as one's own sketch and
 * opens it in the editor (CroquisChat.abrirCopia). A sketch sent as an image is a plain photo.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject
import java.io.File

fun ChatActivity.burbujaCroquis(m: Social.Recibido, j: JSONObject): View {
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val mini = Cripto.deb64(j.optString("mini"))
    BitmapFactory.decodeByteArray(mini, 0, mini.size)?.let { b ->
        col.addView(ImageView(this).apply {
            adjustViewBounds = true; maxWidth = dp(240); maxHeight = dp(300); setImageBitmap(b)
            setOnClickListener { abrirAdjunto(m, "json") { verCroquis(m, it) } }
        })
    }
    val n = j.optInt("cotas")
    col.addView(texto("✏️  " + j.optString("tit"), 15f, TEXTO, true))
    col.addView(texto("Croquis · " + (if (n == 1) "1 medida" else "$n medidas") + (if (j.optBoolean("foto")) " · 📷" else ""), 12.5f, MUTE))
    col.addView(botonClaro("✏️  Abrir una copia") {
        if (puedeEscribirAqui()) abrirAdjunto(m, "json") { CroquisChat.abrirCopia(this, it, conv) }
    }, lp(arriba = 6))
    return col
}

/** El croquis recibido, pintado entero en un JPEG junto a su archivo y abierto en el visor. */
private fun ChatActivity.verCroquis(m: Social.Recibido, f: File) {
    val jpg = File(Social.cache(this), "m${conv}_${m.id}_croquis.jpg")
    val ctx = applicationContext
    Thread {
        val bien = try { CroquisChat.imagenRecibida(ctx, f, jpg); true } catch (e: Exception) { false }
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            if (bien) startActivity(Intent(this, VerActivity::class.java).putExtra("ruta", jpg.path))
            else aviso("No se puede abrir", "Este croquis no se puede mostrar.")
        }
    }.start()
}
