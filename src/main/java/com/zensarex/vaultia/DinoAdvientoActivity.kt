/*
 * Shows the Advent calendar screen. construir creates the container once, and each onResume asks
 * the engine for state with action "ver" and repaints through pintar. pintar rebuilds a header, a
 * four-column grid of day cells and a footer, all from the "adviento" object. Tapping today's
 * cell, or confirming a missed one, calls abrir, which sends "adv_abrir" with the day and shows a
 * prize dialog. When that dialog closes, the screen repaints from the state returned in the same
 * reply. caja is the only state shared between these steps.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class DinoAdvientoActivity : Segura() {
    override val rehacerAlVolver = false

    /**
     * Filled by pintar on every repaint; it stays null until construir runs, and pintar does
     * nothing while it is null.
     */
    private var caja: LinearLayout? = null

    override fun construir() {
        caja = pantalla("Adviento", "Calendario de Adviento", volver = true)
        (caja?.parent as? View)?.setBackgroundColor(0xFF1B5E20.toInt())
    }

    override fun onResume() {
        super.onResume()
        // The state is fetched on every resume, not just at creation, so the grid reflects changes
        // made while the screen was in the background. On an error, the notice is given finish as
        // its follow-up, so the screen closes instead of showing an empty calendar.
        Dino.llamar(this, JSONObject().put("a", "ver")) { r, err ->
            when {
                err != null -> aviso("DinoValle", err) { finish() }
                else -> r?.optJSONObject("e")?.let { pintar(it) }
            }
        }
    }

    private fun pintar(d: JSONObject) {
        val c = caja ?: return
        // This returns before removeAllViews, so a reply without the calendar object leaves the
        // previous content on screen rather than a blank page.
        val a = d.optJSONObject("adviento") ?: return  // sin Navidad no hay calendario
        // The subtitle is found by its "subtitulo" tag under the content view; if no view carries
        // that tag, the text is left unchanged.
        c.removeAllViews()
        // El subtítulo marca el día del calendario.
        findViewById<View>(android.R.id.content)?.findViewWithTag<TextView>("subtitulo")?.text =
            if (a.optBoolean("activo")) "${a.optInt("hoy")} de diciembre" else "Hasta la próxima Navidad"

        val cab = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = fondo(0xFF1B5E20.toInt(), 16)
            setPadding(dp(this@DinoAdvientoActivity, 10), dp(this@DinoAdvientoActivity, 12), dp(this@DinoAdvientoActivity, 10), dp(this@DinoAdvientoActivity, 12))
        }
        cab.addView(texto("🎄 Calendario de Adviento", 20f, Color.WHITE, true).apply { gravity = Gravity.CENTER })
        val abiertos = a.optInt("abiertos")
        // The opened count is always shown against a fixed 24, and the completion suffix is added
        // only when "trofeo" is true.
        cab.addView(texto("Una casilla cada día · abiertas $abiertos de 24" +
            (if (a.optBoolean("trofeo")) " · 🏆 Navidad completa" else ""),
            12.5f, 0xFFC8E6C9.toInt()).apply { gravity = Gravity.CENTER })
        c.addView(cab, lp(abajo = 8))

        val grid = GridLayout(this).apply {
            columnCount = 4
            background = fondo(0xFF0D3B12.toInt(), 16)
            setPadding(dp(this@DinoAdvientoActivity, 4), dp(this@DinoAdvientoActivity, 4), dp(this@DinoAdvientoActivity, 4), dp(this@DinoAdvientoActivity, 4))
        }
        // Cell width is the screen width minus a 44-unit inset, split four ways. For example, with
        // a 1080 px screen and an inset of 132 px, cells are (1080 − 132) / 4 = 237 px wide and
        // 237 × 0.92 ≈ 218 px tall.
        val ancho = (resources.displayMetrics.widthPixels - dp(this, 44)) / 4
        // A missing "dias" array gives an empty grid. getJSONObject below throws if any entry is
        // not an object.
        val dias = a.optJSONArray("dias") ?: JSONArray()
        for (i in 0 until dias.length()) {
            val dd = dias.getJSONObject(i)
            val dia = dd.optInt("dia")
            val estado = dd.optString("estado")
            val celda = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(this@DinoAdvientoActivity, 2), dp(this@DinoAdvientoActivity, 2), dp(this@DinoAdvientoActivity, 2), dp(this@DinoAdvientoActivity, 2))
                // The state string sets both the cell's look and its tap behaviour below. Any
                // value other than "abierto", "hoy" or "pasado", including an empty one, is drawn
                // and handled as a locked future day.
                when (estado) {
                    "abierto" -> {
                        background = fondo(0xFFFFF8E1.toInt(), 12, DinoAdviento.ORO)
                        addView(texto(dd.optString("ic"), 22f, TEXTO).apply { gravity = Gravity.CENTER })
                        addView(texto(dd.optString("txt"), 9.5f,
                            0xFF5D4037.toInt(), true).apply { gravity = Gravity.CENTER; maxLines = 2 })
                    }
                    "hoy" -> {
                        background = fondo(DinoAdviento.ROJO_N, 12, DinoAdviento.ORO)
                        addView(texto("🎁", 26f, TEXTO).apply { gravity = Gravity.CENTER })
                        addView(texto("¡Ábreme!", 11f, Color.WHITE, true).apply { gravity = Gravity.CENTER })
                        // Hinchar y deshinchar: que se vea que es hoy.
                        animate().scaleX(1.06f).scaleY(1.06f).setDuration(600).withEndAction {
                            // The pulse runs only once per paint: it grows for 600 ms and shrinks
                            // back over another 600 ms, with no repeat.
                            animate().scaleX(1f).scaleY(1f).setDuration(600).start()
                        }.start()
                    }
                    "pasado" -> {
                        background = fondo(0xFFB71C1C.toInt(), 12, 0xFFFFCDD2.toInt())
                        addView(texto("🔁", 18f, TEXTO).apply { gravity = Gravity.CENTER })
                        // Every missed cell shows the same calendar-wide "recuperar" price, which
                        // is also used in the confirmation dialog and the footer.
                        addView(texto("Se te pasó\n${Dino.euros(a.optInt("recuperar"))}", 9.5f, Color.WHITE, true).apply { gravity = Gravity.CENTER })
                    }
                    else -> {  // futuro: candadito
                        background = fondo(0xFF2E7D32.toInt(), 12, 0xFF43A047.toInt())
                        addView(texto("🔒", 16f, TEXTO).apply { gravity = Gravity.CENTER; alpha = 0.6f })
                    }
                }
            }
            // The day number is overlaid at the top-left of the cell. It is brown on open cells,
            // whose background is light, and white on every other state.
            val celdaWrap = FrameLayout(this).apply {
                // -1 is MATCH_PARENT, so the cell fills the whole wrapper sized at the grid's
                // LayoutParams.
                addView(celda, FrameLayout.LayoutParams(-1, -1))
                addView(texto("$dia", 13f,
                    if (estado == "abierto") 0xFF5D4037.toInt() else Color.WHITE, true)
                    .apply { setPadding(dp(this@DinoAdvientoActivity, 6), dp(this@DinoAdvientoActivity, 2), 0, 0) })
            }
            // Each listener captures its own estado, dia and dd from this iteration, so taps
            // always act on the cell's values as painted.
            celdaWrap.setOnClickListener {
                when (estado) {
                    "hoy" -> abrir(dia)
                    "pasado" -> confirmar("Día $dia",
                        "Se te pasó este día. ¿Lo abres ahora por ${Dino.euros(a.optInt("recuperar"))}?", "Abrir") { abrir(dia) }
                    "abierto" -> android.widget.Toast.makeText(this,
                        "Día $dia: ${dd.optString("ic")} ${dd.optString("txt")}", android.widget.Toast.LENGTH_SHORT).show()
                    else -> android.widget.Toast.makeText(this,
                        if (a.optBoolean("activo")) "🔒 Se abre el $dia de diciembre" else "🔒 El calendario vuelve en diciembre",
                        android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            grid.addView(celdaWrap, GridLayout.LayoutParams().apply {
                width = ancho; height = (ancho * 0.92f).toInt()
                setMargins(dp(this@DinoAdvientoActivity, 3), dp(this@DinoAdvientoActivity, 3), dp(this@DinoAdvientoActivity, 3), dp(this@DinoAdvientoActivity, 3))
            })
        }
        c.addView(grid, lp(abajo = 10))

        c.addView(texto(
            "🎁 Una casilla cada día del 1 al 24 de diciembre. Si se te pasa alguna, la puedes abrir hasta el 31 por ${Dino.euros(a.optInt("recuperar"))}. " +
            "Las decoraciones que ganes se quedan en tu parque hasta Reyes. El día 24: 🦌 un huevo de Megaloceros, el ciervo gigante de la Edad de Hielo, la especie más difícil de encontrar en la cantera. Con las 24 abiertas, trofeo «Navidad ${java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)}».",
            12.5f, MUTE), lp())
    }

    private fun abrir(dia: Int) {
        Dino.llamar(this, JSONObject().put("a", "adv_abrir").put("dia", dia)) { r, err ->
            if (err != null) { aviso("Adviento", err); return@llamar }
            // If the reply has no "adv" object, an empty one is used, so the dialog falls back to
            // the 🎁 icon and an empty prize line.
            val ad = r?.optJSONObject("adv") ?: JSONObject()
            Sonidos.sonar(this, "ganar")
            val dlg = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(this@DinoAdvientoActivity, 18), dp(this@DinoAdvientoActivity, 14), dp(this@DinoAdvientoActivity, 18), dp(this@DinoAdvientoActivity, 6))
                background = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFFFFECB3.toInt(), 0xFFE57373.toInt()))
            }
            val icono = texto(ad.optString("ic", "🎁"), 84f, TEXTO).apply { gravity = Gravity.CENTER }
            // The icon starts tiny and tilted; the animation started after show() grows it to full
            // size and straight with an overshoot.
            icono.scaleX = 0.1f; icono.scaleY = 0.1f; icono.rotation = -30f
            dlg.addView(icono)
            dlg.addView(texto(if (dia == 24) "🌟 ¡Nochebuena! 🌟" else "¡Día $dia!", 22f, 0xFF4E342E.toInt(), true)
                .apply { gravity = Gravity.CENTER }, lp(abajo = 8))
            dlg.addView(texto("TE HA TOCADO", 12f, MUTE, true).apply { gravity = Gravity.CENTER })
            dlg.addView(texto(ad.optString("premio"), 18f, TEXTO, true).apply {
                gravity = Gravity.CENTER
                background = fondo(0xFFFFFFFF.toInt(), 14)
                setPadding(dp(this@DinoAdvientoActivity, 10), dp(this@DinoAdvientoActivity, 10), dp(this@DinoAdvientoActivity, 10), dp(this@DinoAdvientoActivity, 10))
            }, lp(arriba = 4, abajo = 8))
            // Adelanto de la casilla de mañana.
            ad.optJSONObject("manana")?.let { m ->
                dlg.addView(texto(
                    "Mañana, día ${m.optInt("dia")}: ${m.optString("ic")} ${m.optString("txt")}",
                    12.5f, 0xFF4E342E.toInt()).apply { gravity = Gravity.CENTER }, lp(abajo = 6))
            }
            // The day-24 egg note depends only on the day number, not on anything in the reply.
            if (dia == 24) dlg.addView(texto(
                "🥚 Lo tienes en 🥚 Huevos, listo para la incubadora. Vive en recintos de nieve.",
                12.5f, 0xFF4E342E.toInt()).apply { gravity = Gravity.CENTER }, lp(abajo = 6))
            if (ad.optBoolean("trofeo")) dlg.addView(texto(
                "🏆 ¡Has abierto las 24! Trofeo «Navidad» para tu parque.", 13f,
                0xFF4E342E.toInt(), true).apply { gravity = Gravity.CENTER }, lp(abajo = 6))
            // The button has no listener and just closes the dialog. The dismiss listener repaints
            // from the reply's "e" object, so no extra "ver" call is needed; if "e" is missing,
            // the grid stays stale until the next resume.
            AlertDialog.Builder(this).setView(dlg).setPositiveButton("¡Gracias!", null)
                .setOnDismissListener { r?.optJSONObject("e")?.let { pintar(it) } }.show()
            // This is started after show() so the reveal plays while the dialog is on screen.
            icono.animate().scaleX(1f).scaleY(1f).rotation(0f).setDuration(700)
                .setInterpolator(android.view.animation.OvershootInterpolator(2.5f)).start()
        }
    }
}
