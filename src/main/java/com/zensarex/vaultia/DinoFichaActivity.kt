/*
 * An animal's page, opened from its enclosure with the animal's id in extra "id": its drawing and data from the last
 * state (it closes when the animal is no longer in the park), and what can be done with it: name it, level it up,
 * train it (DinoGimnasio.ejercicio), sell it or take it off sale (DinoMercado.ponerEnVenta) and take it to another
 * enclosure. Every action repaints from the state it returns.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject

/**
 * La ficha de un animal.
 */
class DinoFichaActivity : Segura() {
    /**
     * Container from pantalla; null until construir runs.
     */
    private var caja: LinearLayout? = null

    override fun construir() {
        caja = pantalla("Ficha", "Tu animal", volver = true)
        // Without a cached state there is nothing to show, so the screen closes.
        Dino.estado?.let { pintar(it) } ?: finish()
    }

    private fun pintar(e: JSONObject) {
        val c = caja ?: return
        // Read on every paint; the id defaults to 0 when the extra is missing.
        val id = intent.getIntExtra("id", 0)
        // Searches every enclosure; r is the enclosure index and d the animal. When the returned
        // state no longer holds it, the screen closes, so any action that takes the animal out of
        // the park ends here.
        val (r, d) = Dino.todosLosDinos(e).firstOrNull { it.second.optInt("id") == id } ?: return finish()
        val esp = d.optString("esp"); val nombre = d.optString("nombre")
        c.removeAllViews()
        // Updates the header subtitle by its "subtitulo" tag; the index is shown 1-based, so r = 0
        // reads "recinto 1".
        findViewById<View>(android.R.id.content)?.findViewWithTag<TextView>("subtitulo")?.text =
            "${Dino.nombreEsp(esp)} · recinto ${r + 1}"
        // Masking with 0x33FFFFFF keeps the RGB and cuts alpha to at most 0x33; an opaque color
        // (alpha FF) becomes 0x33, about 20 % opacity, as a pale backdrop.
        c.addView(DinoDibujoVista(this, esp, color = Dino.color(esp) and 0x33FFFFFF), LinearLayout.LayoutParams(-1, dp(170)))
        c.addView(texto("$nombre  ${Dino.sexo(d)}", 24f, TEXTO, true).apply { gravity = Gravity.CENTER }, lp(arriba = 8))
        c.addView(texto("${Dino.emoji(esp)} ${Dino.nombreEsp(esp)} · ${Dino.etapa(d.optString("etapa"))} · " +
            "${Dino.edad(d.optDouble("dias"))} · nivel ${d.optInt("nivel")}", 13.5f, MUTE).apply { gravity = Gravity.CENTER }, lp(abajo = 10))

        val t = tarjeta()
        t.addView(texto("😊 ${d.optInt("contento")} % contento", 14f, TEXTO, true))
        // Contentment is drawn on a 0 to 100 bar.
        t.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = d.optInt("contento"); progressTintList = ColorStateList.valueOf(0xFF2E7D32.toInt())
        }, lp(abajo = 6))
        // Optional lines that come out empty are filtered out, leaving no blank rows.
        listOf("⚔️ Poder ${d.optInt("poder")} · ${DinoDuelos.stats(d)}",
            "🚶 Atrae ${d.optInt("vis")} visitantes a la hora",
            if (d.optString("padres").isNotEmpty()) "👪 Hijo de ${d.optString("padres")}" else "",
            when {
                // Only the first matching status shows, checked in this order: training, raid,
                // sale.
                d.optInt("entrena") > 0 -> "🏋️ Ahora entrena en el gimnasio"
                d.optInt("inc") > 0 -> "🚙 Ahora está de incursión"
                d.optInt("venta") > 0 -> "🏷️ En venta por ${Dino.euros(d.optInt("venta"))}"
                else -> ""
            }).filter { it.isNotEmpty() }.forEach { t.addView(texto(it, 13.5f, TEXTO), lp(abajo = 3)) }
        c.addView(t)

        c.addView(botonClaro("✏️ Ponerle nombre") { nombrar(d) }, lp(abajo = 6))
        // The level-up button appears only while "subir", its price, is positive.
        if (d.optInt("subir") > 0) c.addView(botonClaro("⬆️ Subir al nivel ${d.optInt("nivel") + 1} · ${Dino.euros(d.optInt("subir"))}") {
            confirmar("⬆️ Subir de nivel", "$nombre pasa al nivel ${d.optInt("nivel") + 1}: más poder de combate. " +
                "Cuesta ${Dino.euros(d.optInt("subir"))}.", "Subir") {
                // Plays the sound and repaints from the state returned by "subir_nivel".
                Dino.hacer(this, "subir_nivel", JSONObject().put("dino", id)) { Sonidos.sonar(this, "ganar"); pintar(it) }
            }
        }, lp(abajo = 6))
        c.addView(botonClaro("🏋️ Entrenar en el gimnasio") { DinoGimnasio.ejercicio(this, d) { pintar(it) } }, lp(abajo = 6))
        // The label follows "venta"; the same ponerEnVenta call serves both putting on and taking
        // off sale.
        c.addView(botonClaro(if (d.optInt("venta") > 0) "🏷️ Quitar de la venta" else "🏷️ Poner en venta") {
            DinoMercado.ponerEnVenta(this, d) { pintar(it) }
        }, lp(abajo = 6))
        // Passes the state and enclosure of this paint, so the choices match what is drawn.
        c.addView(botonClaro("↔️ Llevar a otro recinto") { mover(e, r, d) }, lp(abajo = 6))
    }

    private fun nombrar(d: JSONObject) {
        // The field starts with the current name.
        val campo = campo("Nombre", valor = d.optString("nombre"))
        AlertDialog.Builder(this).setTitle("✏️ ¿Cómo se llama?")
            .setView(LinearLayout(this).apply { setPadding(dp(20), dp(6), dp(20), 0); addView(campo, lp()) })
            .setPositiveButton("Guardar") { _, _ ->
                Dino.hacer(this, "nombre_dino", JSONObject().put("dino", d.optInt("id")).put("nombre", campo.text.toString())) { pintar(it) }
            }.setNegativeButton("Cancelar", null).show()
    }

    private fun mover(e: JSONObject, r: Int, d: JSONObject) {
        // The current enclosure is removed from the valid ones, so moving to the same place is
        // never offered.
        val sitios = DinoMercado.recintosValidos(e, d.optString("esp")).filter { it.first != r }
        // With no other place, explains the requirements instead of showing an empty list.
        if (sitios.isEmpty()) {
            aviso("No hay otro sitio", "Para llevarlo a otro recinto, tiene que ser de su suelo, con su valla (o mejor), " +
                "vacío o con los de su especie, y con sitio.")
            return
        }
        // Items show the names; choice k sends sitios[k].first as the target enclosure.
        AlertDialog.Builder(this).setTitle("↔️ ¿A qué recinto va ${d.optString("nombre")}?")
            .setItems(sitios.map { it.second }.toTypedArray()) { _, k ->
                Dino.hacer(this, "mover_dino", JSONObject().put("dino", d.optInt("id")).put("recinto", sitios[k].first)) {
                    Sonidos.sonar(this, "carta"); pintar(it)
                }
            }.setNegativeButton("Cancelar", null).show()
    }
}
