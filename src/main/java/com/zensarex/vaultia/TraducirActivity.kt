/*
 * Builds a screen listing translator languages in three groups (your language, downloaded ones,
 * the rest) and lets the user change their language, delete or download one, and limit downloads
 * to wifi. construir lays out the fixed parts once and then hands the downloaded set from
 * Traductor to pintar, which clears and rebuilds the whole list. Every action ends by fetching
 * that set again and calling pintar, so the list always redraws from fresh state.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch

/**
 * "Traducir": pantalla donde se eligen los idiomas del traductor del móvil.
 * Cada idioma pesa unos 30 MB; se baja una vez y luego funciona sin internet.
 * Se elige tu idioma, cuáles se bajan o borran y, si quieres, que baje solo con wifi.
 */
class TraducirActivity : Segura() {

    /**
     * Codes whose download started here and hasn't reported back; pintar shows them as "Bajando…"
     * with no clickable action, so a second tap can't start the same download.
     */
    private val bajando = mutableSetOf<String>()

    override fun construir() {
        val root = pantalla("Traducir", "Idiomas en el móvil", conCabecera = true)

        // Cabecera que lo explica: cifrado + local + qué pesa cada idioma.
        root.addView(tarjeta().apply {
            addView(texto("🌐 Traducir los mensajes", 16f, TEXTO, true))
            addView(texto(
                "Vaultia traduce dentro del móvil: los mensajes siguen cifrados y no salen de tu " +
                "teléfono. Cada idioma se baja una vez (unos 30 MB) y luego funciona sin internet.",
                13.5f, MUTE).apply { setPadding(0, dp(4), 0, 0) })
        })

        // Filled later by pintar; added before the wifi card, so the list sits between the header
        // and the switch.
        val contenedor = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(contenedor)

        // Solo wifi para bajar.
        root.addView(tarjeta().apply {
            addView(Switch(this@TraducirActivity).apply {
                text = "Bajar los idiomas solo con wifi"
                textSize = 15f
                isChecked = Traductor.soloWifi(this@TraducirActivity)
                setTextColor(TEXTO)
                setOnCheckedChangeListener { _: CompoundButton, v: Boolean ->
                    Traductor.ponerSoloWifi(this@TraducirActivity, v)
                }
            })
        }, lp(mt = 8))

        // The set arrives through a callback; isFinishing stops painting into a closing activity.
        Traductor.bajados { b -> if (!isFinishing) pintar(contenedor, b) }
    }

    private fun pintar(c: LinearLayout, bajados: Set<String>) {
        c.removeAllViews()
        val mio = Traductor.mio(this)

        // ── Tu idioma ─────────────────────────────────────────────────────────
        c.addView(seccion("Tu idioma"))
        // A code missing from IDIOMAS falls back to Traductor.nombre and a globe, so the top row
        // is still drawn.
        val (_, nomMio, banMio) = Traductor.IDIOMAS.firstOrNull { it.first == mio }
            ?: Triple(mio, Traductor.nombre(mio), "🌐")
        pintarFila(c, mio, nomMio, banMio, "Los mensajes se traducen a este · toca para cambiarlo",
            "Cambiar", 0xFF1B5E20.toInt()) { elegirTuIdioma(c) }

        // ── Idiomas bajados (funcionan sin internet) ──────────────────────────
        val lista = Traductor.IDIOMAS.filter { bajados.contains(it.first) && it.first != mio }
        // Your language is left out of both lower sections: with mio "es" and bajados {"es","en"},
        // "es" shows only on top and "en" under downloaded. The heading is skipped when nothing
        // else is downloaded.
        if (lista.isNotEmpty()) {
            c.addView(seccion("Idiomas bajados"))
        }
        lista.forEach { (cod, nom, ban) ->
            pintarFila(c, cod, nom, ban, "Listo, funciona sin internet", "Borrar",
                0xFFB3261E.toInt()) {
                Traductor.borrar(cod) { Traductor.bajados { x -> if (!isFinishing) pintar(c, x) } }
            }
        }

        // ── El resto: para bajar ──────────────────────────────────────────────
        c.addView(seccion("Otros idiomas"))
        Traductor.IDIOMAS.filter { !bajados.contains(it.first) && it.first != mio }.forEach { (cod, nom, ban) ->
            val estaBajando = cod in bajando
            val estado = if (estaBajando) "Bajando…" else "Sin bajar · unos 30 MB"
            pintarFila(c, cod, nom, ban, estado, if (estaBajando) "" else "Bajar",
                0xFF1B5E20.toInt(), go = if (estaBajando) null else ({
                    // Marked before the immediate repaint, so that redraw already shows this row
                    // as "Bajando…".
                    bajando += cod
                    Traductor.bajados { x -> if (!isFinishing) pintar(c, x) }
                    Traductor.bajar(this, cod) { err ->
                        bajando -= cod
                        // bajando is cleared on any outcome; the error and repaint happen only
                        // while the activity is open.
                        if (!isFinishing) {
                            if (err != null) aviso("No se ha bajado", err)
                            Traductor.bajados { x -> pintar(c, x) }
                        }
                    }
                }))
        }
    }

    /** Un idioma del listado: bandera, nombre, estado y a la derecha la acción (Bajar / Borrar / Cambiar). */
    private fun pintarFila(
        c: LinearLayout, @Suppress("UNUSED_PARAMETER") cod: String,
        nombre: String, bandera: String, estado: String, accion: String, color: Int,
        go: (() -> Unit)?
    ) {
        val fila = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = fondo(TARJETA, 14)
            elevation = dp(1).toFloat()
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        fila.addView(texto(bandera, 24f, TEXTO))
        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0)
        }
        info.addView(texto(nombre, 15.5f, TEXTO, true))
        info.addView(texto(estado, 12.5f, MUTE))
        // Width 0 with weight 1 gives the name block the leftover space, pushing the action label
        // to the right edge.
        fila.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val boton = texto(accion, 14f, color, true).apply {
            setPadding(dp(10), dp(6), 0, dp(6))
            // With go null the label has no listener and is plain text.
            if (go != null) setOnClickListener { go() }
        }
        fila.addView(boton)
        c.addView(fila, lp(mb = 8))
    }

    /** Diálogo para elegir tu idioma. */
    private fun elegirTuIdioma(c: LinearLayout) {
        // Items follow IDIOMAS order, so tapped index i maps back to IDIOMAS[i].
        val items = Traductor.IDIOMAS.map { (_, n, b) -> "$b  $n" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Tu idioma")
            .setItems(items) { _, i ->
                Traductor.ponerMio(this, Traductor.IDIOMAS[i].first)
                // The repaint moves the chosen language to the top and out of the lower sections.
                Traductor.bajados { x -> if (!isFinishing) pintar(c, x) }
            }.show()
    }
}
