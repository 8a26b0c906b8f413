/*
 * The day's objectives (the state's "objetivos"): the three of the day, each with its grade seal (DinoObjetivos.GRADO),
 * its progress and prize, "Recoger" once done ("obj_recoger"), and the chest once the three are collected
 * ("obj_cofre"), with the streak of days. Opening the screen clears the "new" dot of the chip ("obj_visto").
 */
package com.zensarex.vaultia

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Los objetivos del día y el cofre.
 */
class DinoObjetivosActivity : Segura() {
    /**
     * Container from pantalla; pintar does nothing while it is null.
     */
    private var caja: LinearLayout? = null

    override fun construir() {
        caja = pantalla("Objetivos", "Los del día", volver = true)
        // Paints the cached state first, then the fresher answer of "ver".
        Dino.estado?.let { pintar(it) }
        Dino.llamar(this, JSONObject().put("a", "ver")) { r, err ->
            if (err != null) { aviso("DinoValle", err); return@llamar }
            val e = r?.optJSONObject("e") ?: return@llamar
            pintar(e)
            // "obj_visto" goes out only when the state marks the objectives as "nuevo"; its answer
            // and errors are ignored and nothing is repainted.
            if (e.optJSONObject("objetivos")?.optBoolean("nuevo") == true) Dino.llamar(this, JSONObject().put("a", "obj_visto")) { _, _ -> }
        }
    }

    private fun pintar(e: JSONObject) {
        val c = caja ?: return
        // A state without "objetivos" leaves the screen as it was, since this returns before
        // clearing.
        val o = e.optJSONObject("objetivos") ?: return
        c.removeAllViews()
        c.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = fondo(0xFF1B5E20.toInt(), 16); setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(texto("📋 Objetivos del día · ${o.optInt("hechos")}/3", 19f, Color.WHITE, true).apply { gravity = Gravity.CENTER })
            // Singular for exactly 1 ("1 día"), plural otherwise ("2 días"); a streak of 0 shows
            // the hint instead.
            addView(texto(if (o.optInt("racha") > 0) "🔥 Racha: ${o.optInt("racha")} ${if (o.optInt("racha") == 1) "día" else "días"} con el cofre abierto"
                else "Cumple los 3 y abre el cofre cada día para hacer racha", 12.5f, 0xFFC8E6C9.toInt()).apply { gravity = Gravity.CENTER })
        }, lp(abajo = 10))

        val lista = o.optJSONArray("lista") ?: JSONArray()
        for (i in 0 until lista.length()) {
            val x = lista.getJSONObject(i)
            // idx is clamped to 0..2 before indexing GRADO, so 5 takes entry 2 and -1 entry 0; the
            // pair gives the seal's label and color.
            val (grado, color) = DinoObjetivos.GRADO[x.optInt("idx").coerceIn(0, 2)]
            val t = tarjeta()
            t.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(texto(grado, 10.5f, Color.WHITE, true).apply { background = fondo(color, 8); setPadding(dp(7), dp(2), dp(7), dp(2)) })
                addView(texto("  ${x.optString("ic")} ${x.optString("txt")}", 15f, TEXTO, true), LinearLayout.LayoutParams(0, -2, 1f))
            })
            t.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                // The maximum is at least 1, so a total of 0 still makes a valid bar.
                max = maxOf(1, x.optInt("total")); progress = x.optInt("n"); progressTintList = ColorStateList.valueOf(color)
            }, lp(arriba = 6))
            t.addView(texto("${x.optInt("n")} de ${x.optInt("total")} · 🎁 ${x.optString("premio")}", 13f, MUTE))
            // "recogido" is checked before "hecho", so a collected objective never shows the
            // button; one that is neither gets no extra line.
            when {
                x.optBoolean("recogido") -> t.addView(texto("✅ Recogido", 13.5f, 0xFF1B5E20.toInt(), true), lp(arriba = 4))
                x.optBoolean("hecho") -> t.addView(crearBoton("🎁 Recoger", 0xFF2E7D32.toInt()) {
                    // Sends the objective's own idx and repaints from the returned state.
                    Dino.hacer(this, "obj_recoger", JSONObject().put("obj", x.optInt("idx")), true) { Sonidos.sonar(this, "ganar"); pintar(it) }
                }, lp(arriba = 6))
            }
            c.addView(t)
        }

        // Counts collected objectives; the chest is offered only when this is exactly 3.
        val recogidos = (0 until lista.length()).count { lista.getJSONObject(it).optBoolean("recogido") }
        when {
            // An opened chest wins over everything else: it only shows the note.
            o.optBoolean("cofre") -> c.addView(texto("🧰 Ya has abierto el cofre de hoy. Mañana, más objetivos.", 13.5f, MUTE), lp(arriba = 4))
            // The button shows the chest's prize; anything other than exactly 3 collected falls to
            // the explanation below.
            recogidos == 3 -> c.addView(crearBoton("🧰 Abrir el cofre · ${o.optString("premio_cofre")}", 0xFFF57F17.toInt()) {
                Dino.hacer(this, "obj_cofre", espera = true) { Sonidos.sonar(this, "ganar"); pintar(it) }
            }, lp(arriba = 4))
            else -> c.addView(texto("🧰 Con los 3 recogidos se abre el cofre: ${o.optString("premio_cofre")}.", 13.5f, MUTE), lp(arriba = 4))
        }
        c.addView(texto("Cambian cada día a medianoche. Cuando cumples uno, te avisa en el parque.", 12f, MUTE), lp(arriba = 8))
    }
}
