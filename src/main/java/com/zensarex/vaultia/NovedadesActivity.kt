/*
 * Builds the release-notes screen in two passes. The first pass draws whatever Novedades already
 * holds. A background thread then reloads the official notes and checks for a newer package. Back
 * on the UI thread, the notes are marked as seen and the same container is drawn again. pintar
 * lays out a header comparing the installed and published versions, a horizontal carousel of
 * feature cards, and one tappable row per version that opens detalle.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/**
 * ESTADOS de Vaultia: las novedades de cada versión.
 *
 * Pinta lo que ya hay, carga los estados oficiales en segundo plano y, al terminar,
 * los marca como vistos y vuelve a pintar.
 */
class NovedadesActivity : Segura() {

    override fun construir() {
        val c = pantalla("Novedades", "Estados de Vaultia · oficial", scroll = true)
        pintar(c)
        val app = applicationContext
        // The loading calls run off the main thread and receive the application context. Views are
        // touched only inside runOnUiThread.
        Thread {
            Novedades.cargar(app, forzar = true)         // los estados oficiales…
            Actualizacion.comprobar(app)                 // …y si hay .apk nuevo, también
            // marcarVista runs only after both loading calls return, and only if the activity is
            // not finishing, so a screen closed mid-load is neither marked nor repainted.
            runOnUiThread { if (!isFinishing) { Novedades.marcarVista(app); pintar(c) } }
        }.start()
    }

    private fun pintar(c: LinearLayout) {
        // Clearing first lets the second call, after loading, replace the earlier drawing instead
        // of appending a duplicate below it.
        c.removeAllViews()
        val vs = Novedades.todas(this)

        // ── CABECERA: el anillo del logo y el estado de la versión instalada ──
        val cab = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = fondo(VERDE_SUAVE, 16, 0xFFA5D6A7.toInt())
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        cab.addView(anilloLogo(48, false))
        val txt = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, 0, 0)
        }
        txt.addView(texto("Estados de Vaultia  ✅", 16f, TEXTO, true))
        // This single flag drives the header message, its colour and whether the update button is
        // added.
        val nueva = Novedades.hayVersionNueva(this)
        val msg = if (nueva) "Hay una versión nueva: la ${Actualizacion.versionPublicada(this)} (tienes la ${Actualizacion.versionActual(this)})"
                  else "Tienes la ${Actualizacion.versionActual(this)} · está todo al día"
        txt.addView(texto(msg, 13f, if (nueva) ACENTO else MUTE))
        cab.addView(txt, LinearLayout.LayoutParams(0, -2, 1f))
        c.addView(cab, lp(bottom = 6))

        if (nueva) {  // el botón para ir a actualizar
            c.addView(crearBoton("⬇  Actualizar a la ${Actualizacion.versionPublicada(this)}", 0xFF2E7D32.toInt()) {
                Actualizar.mostrar(this)
            }, lp(bottom = 6))
        }

        // Before the first load the list is empty, so a placeholder is shown and nothing else is
        // drawn. If loading still yields nothing, the placeholder simply stays after the repaint.
        if (vs.isEmpty()) {
            c.addView(texto("Cargando las novedades…", 14f, MUTE)
                .apply { gravity = Gravity.CENTER; setPadding(0, dp(24), 0, 0) })
            return
        }

        // ── LO ÚLTIMO: tarjetas grandes, desde las últimas versiones ──
        val lo = vs.take(4).flatMap { v -> v.tarjetas.map { v to it } }.take(10)
        // lo pairs each card with its version, taking only the first four versions and capping the
        // result at ten. For example, four versions with three cards each give twelve pairs, of
        // which ten are kept. Versions without cards contribute nothing, so lo can be empty while
        // vs is not.
        if (lo.isNotEmpty()) {
            c.addView(seccion("Lo último"))
            val carrusel = LinearLayout(this).apply { setPadding(dp(2), dp(2), dp(2), dp(10)) }
            for ((v, t) in lo) {
                // tarjetaNovedad returns the card with LinearLayout.LayoutParams already set,
                // which is what makes the cast on the next line valid.
                val tarjeta = tarjetaNovedad(v, t, 210, 250)
                (tarjeta.layoutParams as LinearLayout.LayoutParams).marginEnd = dp(12)
                carrusel.addView(tarjeta)
            }
            c.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(carrusel) })
        }

        // ── TODAS LAS NOVEDADES ──
        c.addView(seccion("Todas las novedades"))
        val actual = Actualizacion.versionActual(this)
        for (v in vs) {
            val fila = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = fondo(TARJETA, 14)
                elevation = dp(1).toFloat()
                setPadding(dp(12), dp(10), dp(12), dp(10))
            }
            // la versión en una chapa: naranja si aún no la tienes, verde si ya sí
            fila.addView(texto(v.version, 12.5f, Color.WHITE, true).apply {
                // The same masNueva test against the installed version decides the badge colour
                // here and the "aún no la tienes" suffix on the date line below.
                background = fondo(if (Actualizacion.masNueva(v.version, actual)) 0xFFB9531A.toInt() else 0xFF2E7D32.toInt(), 8)
                setPadding(dp(8), dp(2), dp(8), dp(2))
            })
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, dp(6), 0)
                addView(texto(v.titulo, 15f, TEXTO, true).apply { maxLines = 2 })
                addView(texto(Novedades.fecha(v.fecha) + (if (Actualizacion.masNueva(v.version, actual)) " · aún no la tienes" else ""),
                        12.5f, MUTE))
            }
            fila.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
            fila.addView(texto("›", 20f, MUTE))
            // Every row, whatever its version, opens the detail dialog for that version.
            fila.setOnClickListener { detalle(v) }
            c.addView(fila, lp(bottom = 8))
        }
    }

    /** El detalle de un estado: el resumen + todos sus puntos, y el botón si el estado trae uno. */
    private fun detalle(v: Novedades.Version) {
        // The points are appended only when present. For example, resumen "A" with points x and y
        // becomes "A", a blank line, then "•  x" and "•  y", each on its own line.
        val msg = v.resumen + if (v.puntos.isNotEmpty()) "\n\n" + v.puntos.joinToString("\n") { "•  $it" } else ""
        val d = AlertDialog.Builder(this)
            .setTitle("Vaultia ${v.version} · ${v.titulo}")
            .setMessage(msg)
            .setNegativeButton("Cerrar", null)
        // The positive button appears only if some card carries an action other than "novedades",
        // and the first such card's action is used.
        v.tarjetas.firstOrNull { it.accion != "novedades" }?.let { t ->
            d.setPositiveButton("Probarlo") { _, _ -> Novedades.abrir(this, t.accion) }
        }
        d.show()
    }
}
