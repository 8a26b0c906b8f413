/*
 * Builds the form that publishes a new job offer or edits an existing one, then sends it through
 * Empleo.llamar. The offer being edited arrives as a JSON string extra "oferta", and its presence
 * switches the title, the button text and whether an id is sent. Tapping a jornada or duration
 * chip calls recoger() to stash the typed text in valores, then re-runs construir(), which ends by
 * writing that text back into the fields it finds by tag. publicar() collects the fields again,
 * builds the JSON, rejects an empty puesto and closes the activity on success.
 */
package com.zensarex.vaultia

import android.widget.EditText
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/** «Busco empleado»: publica una oferta que sale como alerta en tu tarjeta.
 *
 *  Dos modos: sin `oferta` es «Busco empleado», estrena oferta. Con
 *  `oferta` es «Cambiar la oferta», mismo formulario, y se manda con el id
 *  de la oferta que se cambia. */
class OfertaNuevaActivity : Segura() {
    /**
     * Text of each field, keyed by its view tag, kept across the rebuilds that construir() does
     * after a chip tap.
     */
    private val valores = mutableMapOf<String, String>()
    private var jornada = "completa"
    /**
     * Days the offer lasts; 0 is the "Hasta que la quite" choice.
     */
    private var dias = 14
    private var previa: JSONObject? = null

    override val rehacerAlVolver = false

    override fun construir() {
        // Invalid JSON falls back to null, so the screen opens in new-offer mode.
        previa = intent.getStringExtra("oferta")?.let {
            try { JSONObject(it) } catch (_: Exception) { null }
        }
        // The stored jornada is copied only on the first build (nothing typed yet is kept), so a
        // chip choice is not overwritten on rebuild.
        previa?.takeIf { valores.isEmpty() }?.let {
            jornada = it.optString("jornada", "completa")
        }
        val raiz = pantalla(if (previa != null) "Cambiar la oferta" else "Busco empleado",
                "Sale como alerta en tu tarjeta", nuevo = true,
                pie = crearBoton(if (previa != null) "Guardar los cambios" else "📢  Publicar «Busco empleado»",
                        0xFF1565C0.toInt()) {
                    publicar()
                })
        // Título de cada apartado del formulario.
        val seccion = { t: String ->
            texto(t, 12f, 0xFF1565C0.toInt(), true).apply { setPadding(0, dp(10), 0, dp(4)) }
        }
        raiz.addView(seccion("PUESTO"))
        raiz.addView(campo("Ayudante de soldador", false, previa?.optString("puesto") ?: "")
                .also { it.tag = "puesto" })
        raiz.addView(seccion("JORNADA"))
        raiz.addView(FlowLayout(this).apply {
            Empleo.JORNADAS.forEach { (codigo, nombre) ->
                addView(Empleo.chip(this@OfertaNuevaActivity, nombre, codigo == jornada) {
                    // The typed text is saved first so the last line of construir() can put it
                    // back after the rebuild.
                    recoger(); jornada = codigo; construir()
                })
            }
        })
        raiz.addView(seccion("DÓNDE"))
        raiz.addView(campo("Morón y alrededores", false, previa?.optString("lugar") ?: "")
                .also { it.tag = "lugar" })
        raiz.addView(seccion("PROVINCIA"))
        raiz.addView(campo("Sevilla", false, previa?.optString("provincia") ?: "")
                .also { it.tag = "provincia" })
        raiz.addView(seccion("LO QUE PIDES (separado por comas)"))
        // Requirements are shown joined with ", "; publicar() splits them back on commas.
        raiz.addView(campo("Carné B, experiencia en taller", false,
                previa?.optJSONArray("requisitos")?.let { a ->
                    (0 until a.length()).joinToString(", ") { a.optString(it) }
                } ?: "")
                .also { it.tag = "requisitos" })
        raiz.addView(seccion("SUELDO (opcional)"))
        raiz.addView(campo("Según convenio", false,
                previa?.optString("sueldo") ?: "")
                .also { it.tag = "sueldo" })
        raiz.addView(seccion("HASTA CUÁNDO"))
        raiz.addView(FlowLayout(this).apply {
            listOf(7 to "1 semana", 14 to "2 semanas", 30 to "1 mes", 0 to "Hasta que la quite").forEach { (d, nombre) ->
                addView(Empleo.chip(this@OfertaNuevaActivity, nombre, d == dias) {
                    recoger(); dias = d; construir()
                })
            }
        })
        texto("⚖️ No pidas edad, foto, estado civil ni nada que no tenga que ver " +
                "con el trabajo. Las ofertas falsas se pueden denunciar y la " +
                "administración las revisa.",
                12.5f, 0xFF6D4C00.toInt()).also {
            it.background = fondo(0xFFFFF8E1.toInt(), 12)
            it.setPadding(dp(12), dp(10), dp(12), dp(10))
            raiz.addView(it, lp(mb = 12))
        }
        // Runs last so that text typed before a rebuild overrides the values prefilled from the
        // stored offer.
        valores.forEach { (id, v) -> window.decorView.findViewWithTag<EditText>(id)?.setText(v) }
    }

    private fun recoger() {
        // Only these five tags are read; jornada and dias are kept in their own fields.
        for (id in listOf("puesto", "lugar", "provincia", "requisitos", "sueldo"))
            window.decorView.findViewWithTag<EditText>(id)?.let { valores[id] = it.text.toString() }
    }

    private fun publicar() {
        if (!puedeEscribirAqui()) return
        recoger()
        val oferta = JSONObject()
            .put("puesto", valores["puesto"]?.trim() ?: "")
            .put("jornada", jornada)
            .put("lugar", valores["lugar"]?.trim() ?: "")
            .put("provincia", valores["provincia"]?.trim() ?: "")
            .put("requisitos", JSONArray((valores["requisitos"] ?: "").split(',')
                    .map { it.trim() }.filter { it.isNotEmpty() }))
            .put("sueldo", valores["sueldo"]?.trim() ?: "")
            .put("dias", dias)
        // Only an edit carries the id; optInt gives 0 if the stored offer has none.
        previa?.let { oferta.put("id", it.optInt("id")) }
        // Checked after trimming, so a puesto made only of spaces is also rejected and nothing is
        // sent.
        if (oferta.optString("puesto").isEmpty()) {
            aviso("Falta el puesto",
                    "Escribe qué puesto buscas, por ejemplo «Ayudante de soldador».")
            return
        }
        Empleo.llamar(this, "social_oferta", oferta) {
            Toast.makeText(this, "📢 Publicada: sale en tu perfil y en Empleo", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
