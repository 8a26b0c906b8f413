/*
 * Translation in ChatActivity (Traductor): the chat's languages (what I receive is translated into
 * one, what I write into another before it is sent), the phone's languages (TraducirActivity), the
 * automatic translation under each text received, and "Traducir" on a long press of a text.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

/** Los idiomas de esta conversación y los del móvil. */
fun ChatActivity.traducirMenu() {
    fun nombre(cod: String) = if (cod.isEmpty()) "sin traducir" else Traductor.al(cod)
    val opciones = listOf<Pair<String, () -> Unit>>(
        "📥  Lo que recibo: ${nombre(Traductor.chat(this, conv))}" to {
            elegirIdioma("Traducir lo que recibo") { Traductor.ponerChat(this, conv, it) }
        },
        "📤  Lo que escribo: ${nombre(Traductor.envio(this, conv))}" to {
            elegirIdioma("Traducir lo que escribo antes de enviarlo") { Traductor.ponerEnvio(this, conv, it) }
        },
        "🌐  Idiomas del móvil…" to { startActivity(Intent(this, TraducirActivity::class.java)) },
    )
    AlertDialog.Builder(this).setTitle("🌐 Traducir")
        .setItems(opciones.map { it.first }.toTypedArray()) { _, i -> opciones[i].second() }.show()
}

/** «No traducir» o uno de los idiomas del traductor; «elegido» recibe su código ("" = no traducir). */
private fun ChatActivity.elegirIdioma(titulo: String, elegido: (String) -> Unit) {
    val items = listOf("No traducir") + Traductor.IDIOMAS.map { (_, n, b) -> "$b  $n" }
    AlertDialog.Builder(this).setTitle(titulo).setItems(items.toTypedArray()) { _, i ->
        elegido(if (i == 0) "" else Traductor.IDIOMAS[i - 1].first)
    }.show()
}

/**
 * Un texto recibido con su traducción debajo cuando la conversación traduce lo que recibe; mantenerlo
 * pulsado ofrece traducirlo a mi idioma.
 */
fun ChatActivity.traducible(m: Social.Recibido, txt: String, v: View): View {
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(v) }
    val linea = texto("", 13f, MUTE).apply { maxWidth = dp(270); visibility = View.GONE }
    col.addView(linea)
    val ctx = applicationContext
    fun poner(de: String?, t: String?, err: String?) = Traductor.enPrincipal {
        linea.text = if (t != null) "🌐 Traducido ${Traductor.del(de ?: "")}:\n$t" else "🌐 ${err ?: return@enPrincipal}"
        linea.visibility = View.VISIBLE
    }
    val a = Traductor.chat(this, conv)
    if (a.isNotEmpty() && m.emisor != Social.yo) Traductor.traducirAuto(ctx, txt, a) { de, t, err -> poner(de, t, err) }
    col.setOnLongClickListener {
        AlertDialog.Builder(this).setItems(arrayOf("🌐  Traducir")) { _, _ ->
            val mio = Traductor.mio(this)
            Traductor.detectar(txt) { de -> Traductor.enPrincipal {
                when (de) {
                    "und" -> Toast.makeText(this, "No se sabe en qué idioma está.", Toast.LENGTH_SHORT).show()
                    mio -> Toast.makeText(this, "Ya está en tu idioma.", Toast.LENGTH_SHORT).show()
                    else -> Traductor.traducir(ctx, txt, de, mio) { t, err -> poner(de, t, err) }
                }
            } }
        }.show()
        true
    }
    return col
}

/** Antes de enviar un texto, a la lengua de envío de la conversación si tiene una; si no se puede, se pregunta. */
fun ChatActivity.traducirAntes(txt: String, siFalla: () -> Unit, seguir: (String) -> Unit) {
    val a = Traductor.envio(this, conv)
    if (a.isEmpty()) return seguir(txt)
    Traductor.traducir(applicationContext, txt, Traductor.mio(this), a) { t, err -> Traductor.enPrincipal {
        if (t != null) seguir(t)
        else if (!isFinishing) AlertDialog.Builder(this).setTitle("No se ha traducido").setMessage("$err\n\nEl mensaje aún no se ha enviado.")
            .setPositiveButton("Enviar sin traducir") { _, _ -> seguir(txt) }
            .setNegativeButton("Cancelar") { _, _ -> siFalla() }.setCancelable(false).show()
    } }
}
