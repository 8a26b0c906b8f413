/*
 * The quarry of the avenue: a grid of 20 rocks (those already dug today are holes, from the state's
 * cantera.cavadas). Each tap spends a pick ("excavar" with the rock's number) and shows the find: a fossil piece
 * or a shell of a species, money or nothing; a fossil that is complete can then be incubated. Below, the pieces
 * gathered so far. Every answer repaints from its state.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * La cantera: se pica, se encuentran fósiles.
 */
class DinoExcavarActivity : Segura() {
    /**
     * Container returned by pantalla in construir; pintar returns without drawing while it is
     * still null.
     */
    private var caja: LinearLayout? = null
    /**
     * Guards against overlapping "excavar" requests: it is set before the call and cleared in its
     * callback, so taps made while one is pending do nothing.
     */
    private var pidiendo = false

    override fun construir() {
        caja = pantalla("Cantera", "Pica las rocas y saca fósiles", volver = true)
        // Paints from the cached state right away, then paints again from the "ver" answer.
        Dino.estado?.let { pintar(it) }
        Dino.llamar(this, JSONObject().put("a", "ver")) { r, err ->
            if (err != null) aviso("DinoValle", err) else r?.optJSONObject("e")?.let { pintar(it) }
        }
    }

    private fun pintar(e: JSONObject) {
        val c = caja ?: return
        // Each paint rebuilds the whole content from the state it is given.
        c.removeAllViews()
        c.addView(Dino.barra(this, e), lp(bottom = 8))
        c.addView(texto("⛏️ Tienes ${e.optInt("picos")} picos: cada roca que picas gasta uno.", 14f, TEXTO, true), lp(bottom = 8))
        val cavadas = e.optJSONObject("cantera")?.optJSONArray("cavadas") ?: JSONArray()
        // Dug rock numbers as a set for the lookups below; a missing or empty list leaves all 20
        // rocks diggable.
        val hechas = (0 until cavadas.length()).map { cavadas.optInt(it) }.toSet()
        // Side of each square cell is the screen width minus dp(56) for paddings and margins,
        // split over 5 columns; e.g. 1080 px at density 3 gives (1080 - 168) / 5 = 182 px.
        val lado = (resources.displayMetrics.widthPixels - dp(56)) / 5
        c.addView(GridLayout(this).apply {
            columnCount = 5; background = fondo(0xFF8D6E63.toInt(), 16); setPadding(dp(4), dp(4), dp(4), dp(4))
            // Cells 0 to 19 fill five columns by four rows; k is the number sent as "celda".
            for (k in 0 until 20) addView(texto(if (k in hechas) "🕳️" else "⛏️", 26f, TEXTO).apply {
                gravity = Gravity.CENTER
                background = fondo(if (k in hechas) 0xFF4E342E.toInt() else 0xFFBCAAA4.toInt(), 10)
                // Only undug rocks get a listener, so holes cannot be tapped.
                if (k !in hechas) setOnClickListener { picar(k) }
            }, GridLayout.LayoutParams().apply { width = lado; height = lado; setMargins(dp(2), dp(2), dp(2), dp(2)) })
        }, lp(bottom = 10))

        c.addView(seccion("🦴 Tus piezas"))
        val piezas = e.optJSONObject("piezas") ?: JSONObject()
        // Only species with a positive count are listed; keys with 0 are skipped.
        val mias = piezas.keys().asSequence().filter { piezas.optInt(it) > 0 }.toList()
        for (esp in mias) {
            // Pieces needed for a complete fossil, 5 when the species data has no "piezas".
            val meta = Dino.esp(esp).optInt("piezas", 5)
            // With 5 pieces and a goal of 5 this reads "5 de 5 · ¡completo!…"; any count at or
            // above the goal adds the notice.
            c.addView(texto("${Dino.emoji(esp)} ${Dino.nombreEsp(esp)}: ${piezas.optInt(esp)} de $meta" +
                (if (piezas.optInt(esp) >= meta) " · ¡completo! Incúbalo en 🥚 Huevos" else ""), 13.5f, TEXTO), lp(bottom = 3))
        }
        if (mias.isEmpty()) c.addView(texto("Todavía ninguna. Con las piezas de una especie, la incubas.", 13.5f, MUTE))
        c.addView(texto("Las rocas vuelven cada día. Con más nivel salen especies de más suelos.", 12f, MUTE), lp(top = 8))
    }

    private fun picar(celda: Int) {
        if (pidiendo) return
        pidiendo = true
        Dino.llamar(this, JSONObject().put("a", "excavar").put("celda", celda)) { r, err ->
            pidiendo = false
            if (err != null) { aviso("Cantera", err); return@llamar }
            // Repaints before the find dialog so the new hole is already drawn behind it; an
            // answer without "hallazgo" opens no dialog.
            r?.optJSONObject("e")?.let { pintar(it) }
            hallazgo(r?.optJSONObject("hallazgo") ?: return@llamar)
        }
    }

    /** Lo que ha salido de la roca. */
    private fun hallazgo(h: JSONObject) {
        val esp = h.optString("esp"); val n = h.optInt("n"); val tipo = h.optString("tipo")
        // Every type except "nada" plays the success sound.
        Sonidos.sonar(this, if (tipo == "nada") "paso" else "acierto")
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(16), dp(8), dp(16), dp(4))
        }
        // Pieces and shells show the species drawing; any other type shows an emoji, 💰 only for
        // "dinero".
        if (tipo == "pieza" || tipo == "concha") box.addView(DinoDibujoVista(this, esp), LinearLayout.LayoutParams(dp(180), dp(110)))
        else box.addView(texto(if (tipo == "dinero") "💰" else "🕳️", 56f, TEXTO).apply { gravity = Gravity.CENTER })
        box.addView(texto(when (tipo) {
            "pieza" -> "🦴 Una pieza de ${Dino.nombreEsp(esp)}"
            "concha" -> "🐚 Una concha del ${Dino.nombreEsp(esp)}"
            "dinero" -> "💰 ${Dino.euros(n)}"
            else -> "Nada esta vez: solo piedra."
        }, 16f, TEXTO, true).apply { gravity = Gravity.CENTER }, lp(top = 6))
        // The server's "completo" flag adds both the green notice and the incubator button.
        val completo = h.optBoolean("completo")
        if (completo) box.addView(texto("🦴 ¡Fósil de ${Dino.nombreEsp(esp)} completo! Ya puedes incubarlo", 13f,
            0xFF1B5E20.toInt(), true).apply { gravity = Gravity.CENTER; background = fondo(0xFFE8F5E9.toInt(), 10)
            setPadding(dp(8), dp(6), dp(8), dp(6)) }, lp(top = 6))
        val b = AlertDialog.Builder(this).setTitle("⛏️ ¡Has picado!").setView(box).setNegativeButton("Seguir", null)
        // Starts DinoHuevosActivity without closing this screen, so back returns to the quarry.
        if (completo) b.setPositiveButton("🥚 A la incubadora") { _, _ -> startActivity(Intent(this, DinoHuevosActivity::class.java)) }
        b.show()
    }
}
