/*
 * The bubbles of ChatActivity: burbuja() picks one by the message kind ("t"): texto (with a quoted
 * status when it answers one), sis (a grey system line), foto and video (thumbnail; a tap downloads,
 * decrypts and opens it in VerActivity) and voz (a voice note that plays on a tap). A message that
 * didn't open shows 🔒; sketches, game cards, team invitations, CVs and votes have their own.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject
import java.io.File

/** El globo de un mensaje según su tipo; null = ese mensaje no se pinta como globo. */
fun ChatActivity.burbuja(m: Social.Recibido): View? {
    val j = m.j ?: return globo(m, texto("🔒 Este mensaje no se puede abrir en este móvil.", 14f, MUTE))
    val dentro: View = when (j.optString("t")) {
        "sis" -> return texto(j.optString("txt"), 13f, MUTE).apply { gravity = Gravity.CENTER; setPadding(dp(16), dp(6), dp(16), dp(6)) }
        "texto" -> traducible(m, j.optString("txt"), burbujaTexto(j))
        "foto", "video" -> burbujaMedio(m, j)
        "voz" -> texto("▶  🎤  " + duracion(j.optLong("dur")), 15f, TEXTO, true).apply {
            setOnClickListener { abrirAdjunto(m, "m4a") { reproducir(it) } }
        }
        "croquis" -> burbujaCroquis(m, j)
        "equipo_inv" -> invitacionEquipo(m, j)
        "cv" -> texto(Empleo.textoCv(j), 14.5f, TEXTO).apply { maxWidth = dp(270) }
        "juego" -> return tarjetaPartida(m, j)
        "votacion" -> TarjetaVotacion(this, m.id, j)
        "voto" -> { voto(m, j); return null }
        else -> texto("Este mensaje es de un tipo que esta versión de Vaultia aún no sabe mostrar.", 14f, MUTE)
    }
    return globo(m, dentro)
}

/** Mis mensajes a la derecha y los demás a la izquierda; en un grupo, con la imagen y el nombre de quien escribe. */
fun ChatActivity.globo(m: Social.Recibido, dentro: View): View {
    val mio = m.emisor == Social.yo
    val autor = miembros.firstOrNull { it.cuenta == m.emisor }
    val fila = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = if (mio) Gravity.END else Gravity.START
        setPadding(0, dp(3), 0, dp(3))
    }
    if (!mio && esGrupo && autor != null)
        fila.addView(avatarVista(Avatar.de(autor), 30).apply { (layoutParams as LinearLayout.LayoutParams).marginEnd = dp(6) })
    val caja = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(6), dp(10), dp(6))
        background = fondo(if (mio) VERDE_SUAVE else TARJETA, 14, LINEA)
    }
    if (!mio && esGrupo) caja.addView(texto(autor?.nombre ?: "Alguien que ya no está", 12.5f, colorDe(autor?.alias ?: ""), true))
    caja.addView(dentro)
    caja.addView(texto(hora(m.fecha * 1000), 11f, MUTE).apply { gravity = Gravity.END })
    fila.addView(caja, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    return fila
}

private fun ChatActivity.burbujaTexto(j: JSONObject): View {
    val txt = texto(j.optString("txt"), 15.5f, TEXTO).apply { maxWidth = dp(270) }
    val ref = j.optJSONObject("estado") ?: return txt
    // Respuesta a un estado: su miniatura (o su fondo y su texto) encima.
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(previaEstado(ref, 36, 48, 8))
            addView(texto("Respuesta a un estado", 12.5f, MUTE).apply { setPadding(dp(8), 0, 0, 0) })
        }, lp(abajo = 4))
        addView(txt)
    }
}

private fun ChatActivity.burbujaMedio(m: Social.Recibido, j: JSONObject): View {
    val video = j.optString("t") == "video"
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val mini = Cripto.deb64(j.optString("mini"))
    BitmapFactory.decodeByteArray(mini, 0, mini.size)?.let { b ->
        col.addView(ImageView(this).apply {
            adjustViewBounds = true; maxWidth = dp(240); maxHeight = dp(300); setImageBitmap(b)
        })
    }
    col.addView(texto(if (video) "▶  Vídeo · " + duracion(j.optLong("dur")) else "📷  Foto", 13f, MUTE, true))
    if (j.optString("txt").isNotEmpty()) col.addView(texto(j.optString("txt"), 15f, TEXTO).apply { maxWidth = dp(240) })
    col.setOnClickListener {
        abrirAdjunto(m, if (video) "mp4" else "jpg") { f ->
            startActivity(Intent(this, VerActivity::class.java).putExtra("ruta", f.path).putExtra("video", video))
        }
    }
    return col
}

/** El adjunto de un mensaje, bajado y descifrado en Social.cache (se borra al bloquear la agenda). */
fun ChatActivity.abrirAdjunto(m: Social.Recibido, ext: String, listo: (File) -> Unit) {
    val f = File(Social.cache(this), "m${conv}_${m.id}.$ext")
    if (f.exists()) return listo(f)
    val k = m.k
    if (k == null || m.adjunto == 0) return aviso("No se puede abrir", "Este mensaje no trae un archivo que se pueda abrir aquí.")
    val ctx = applicationContext
    Thread {
        val error = try { Social.bajarArchivo(ctx, m.adjunto, m.partes, k, f) {}; null } catch (e: Exception) { e.message ?: "Sin conexión." }
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            if (error == null) listo(f) else aviso("No se ha podido abrir", error)
        }
    }.start()
}

/** Suena una nota de voz; tocar otra vez la para. */
private fun ChatActivity.reproducir(f: File) {
    val antes = reproductor
    reproductor = null
    antes?.release()
    if (antes != null) return
    val nuevo = MediaPlayer()
    try {
        reproductor = nuevo.apply {
            setDataSource(f.path); setOnCompletionListener { release(); reproductor = null }; prepare(); start()
        }
    } catch (e: Exception) { nuevo.release(); reproductor = null; aviso("No se puede escuchar", "Esta nota de voz no se puede reproducir en este móvil.") }
}
