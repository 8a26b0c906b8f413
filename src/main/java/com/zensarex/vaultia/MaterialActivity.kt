/*
 * Builds an editable material calculation for one saved sketch: ancho, alto, tipo, profiles,
 * prices and extras are kept as keys in the `calculo` JSON, and every edit recomputes the result
 * card. `construir` loads the sketch once and then redraws the whole screen whenever a choice
 * changes the layout, such as the tipo or a profile. Number fields and the IVA switch only update
 * `calculo` and repaint the result. Saving merges `calculo` and its total into the latest stored
 * copy of the sketch, and sharing saves first and then sends the full text.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import org.json.JSONObject

/**
 * Cálculo del material de un croquis: medidas, perfiles y precios, con el resultado para guardar o compartir.
 */
class MaterialActivity : Segura() {

    /**
     * Stays null until `construir` finds the sketch whose id arrived in the intent; every other
     * method returns early while it is null.
     */
    private var croquis: JSONObject? = null
    override val rehacerAlVolver = false
    private var resultado: TextView? = null
    /**
     * Holds the user's current inputs across redraws. It is read by `Material.calcular` and stored
     * under "calculo" when saving.
     */
    private var calculo = JSONObject()

    override fun construir() {
        // `construir` runs again after each chip or dialog choice, so this guard keeps loading and
        // defaulting to the first call and later edits in `calculo` survive the redraw.
        if (croquis == null) {
            croquis = Croquis.todos().firstOrNull { it.optString("id") == intent.getStringExtra("id") }
                ?.let { JSONObject(it.toString()) }
            // If no sketch has that id, the screen closes at once.
            if (croquis == null) { finish(); return }
            // A previously saved calculation is restored as a copy, and the defaults below only
            // fill the keys it lacks.
            calculo = croquis!!.optJSONObject("calculo")?.let { JSONObject(it.toString()) } ?: JSONObject()
            // Las medidas salen de las cotas del croquis cuando las hay.
            val (an, al) = Croquis.medidas(croquis!!)
            // When the sketch has no usable dimension, 100.0 cm is used for that side.
            if (!calculo.has("an")) calculo.put("an", an ?: 100.0)
            if (!calculo.has("al")) calculo.put("al", al ?: 100.0)
            // Only "barandilla" and "puerta" templates carry over, and any other template starts
            // as "reja". The "marco" tipo can only be picked with a chip.
            if (!calculo.has("tipo")) calculo.put("tipo", when (croquis!!.optString("plantilla")) {
                "barandilla" -> "barandilla"; "puerta" -> "puerta"; else -> "reja" })
            // Los precios recordados de la última vez.
            val (precioKg, precioHora) = Material.precios(this)
            if (!calculo.has("precio_kg")) calculo.put("precio_kg", precioKg)
            if (!calculo.has("precio_hora")) calculo.put("precio_hora", precioHora)
        }
        // Reached on redraws as well. It returns only if loading failed above.
        val c = croquis ?: return

        val footies = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(this@MaterialActivity, 14), dp(this@MaterialActivity, 8), dp(this@MaterialActivity, 14), dp(this@MaterialActivity, 10))
            setBackgroundColor(TARJETA)
            addView(botonClaro(this@MaterialActivity, "📤  Compartir") { compartir() },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(this@MaterialActivity, 8) })
            addView(crearBoton(this@MaterialActivity, "💾  Guardar", 0xFF00897B.toInt()) { guardar(true) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        val col = pantalla("Calcular el material", "✏️ " + c.optString("titulo").ifEmpty { "Croquis" },
                footer = footies, constrain = true)

        // Computed again only to pick the hint: the manual-entry text when both sides are missing,
        // the "taken from your dimensions" text otherwise.
        val (an, al) = Croquis.medidas(c)
        col.addView(texto(if (an == null && al == null)
                "Este croquis no tiene cotas con medida: escribe el ancho y el alto a mano (o pon cotas en el croquis y vuelve)."
            else "📐 Medidas sacadas de tus cotas: la horizontal más larga y la vertical más larga. Cámbialas si hace falta.",
                if (an == null && al == null) 13f else 12.5f, MUTE), lp(top = 8))

        col.addView(seccion(this, "Qué es"))
        col.addView(FlowLayout(this).apply {
            for ((id, nombre) in Material.TIPOS) addView(Empleo.chip(this@MaterialActivity, nombre, calculo.optString("tipo") == id) {
                // Changing the tipo rebuilds the screen because labels and the bar and post
                // sections depend on it.
                calculo.put("tipo", id); construir()
            })
        })

        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(num(if (calculo.optString("tipo") == "barandilla") "Largo (cm)" else "Ancho (cm)", "an"),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(this@MaterialActivity, 8) })
            addView(num("Alto (cm)", "al"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, lp(bottom = 6))

        col.addView(seccion(this, if (calculo.optString("tipo") == "barandilla") "Perfil del pasamanos y los postes" else "Perfil del marco"))
        col.addView(perfiles("marco", "t30"))

        // Bars and spacing are shown for every tipo except "marco", and post spacing only for
        // "barandilla".
        if (calculo.optString("tipo") != "marco") {
            col.addView(seccion(this, "Perfil de los barrotes"))
            col.addView(perfiles("barrote", "m12"))
            col.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(num("Barrotes cada (cm)", "sep", 12.0),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(this@MaterialActivity, 8) })
                if (calculo.optString("tipo") == "barandilla")
                    addView(num("Postes cada (cm)", "poste", 150.0),
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }, lp(bottom = 6))
        }

        col.addView(seccion(this, "Precios"))
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(num("Hierro (€/kg)", "precio_kg", 1.6, true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(this@MaterialActivity, 8) })
            addView(num("Merma (%)", "merma", 5.0),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(num("Horas de trabajo", "horas", 0.0, true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(this@MaterialActivity, 8) })
            addView(num("€ por hora", "precio_hora", 25.0, true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, lp(bottom = 6))
        col.addView(num("Otros: pintura, tornillería, bisagras… (€)", "otros", 0.0, true), lp(bottom = 6))
        col.addView(Switch(this).apply {
            text = "Sumar el IVA (21 %)"; textSize = 15f; isChecked = calculo.optBoolean("con_iva", true)
            setTextColor(TEXTO)
            setOnCheckedChangeListener { _, on -> calculo.put("con_iva", on); pintar() }
        }, lp(bottom = 8))

        col.addView(seccion(this, "Resultado"))
        val card = tarjeta(this)
        resultado = texto("", 14.5f, TEXTO).apply { setLineSpacing(0f, 1.15f); setTextIsSelectable(true) }
        card.addView(resultado)
        col.addView(card)
        col.addView(texto("Los kilos por metro son aproximados (perfiles corrientes). Si tu proveedor te da otro peso, pulsa «⚖️ kg/m» en el perfil.",
                11.5f, MUTE).apply { setPadding(dp(this@MaterialActivity, 4), dp(this@MaterialActivity, 8), dp(this@MaterialActivity, 4), 0) })
        pintar()
    }

    /**
     * Makes a labelled numeric field bound to `key`. `def` only affects what is shown while the
     * key is absent, because the default is never written into `calculo`.
     */
    private fun num(et: String, key: String, def: Double = 0.0, decimales: Boolean = false) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(this@MaterialActivity.texto(et, 12f, MUTE))
        val valor = calculo.optDouble(key, def)
        // Un 0 en horas u otros deja el campo vacío.
        val shown = if (valor == 0.0 && def == 0.0 && key in setOf("horas", "otros")) ""
                    else Material.n(valor, if (decimales || valor % 1 != 0.0) 2 else 0).replace(",00", "")
        addView(this@MaterialActivity.campo(et, false, shown).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            addTextChangedListener(object : TextWatcher {
                // Runs on every keystroke. A comma is accepted as the decimal mark, and empty or
                // unparsable text is stored as 0.0 before repainting.
                override fun afterTextChanged(s: Editable?) { calculo.put(key, s.toString().replace(',', '.').toDoubleOrNull() ?: 0.0); pintar() }
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, n: Int) {}
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, n: Int) {}
            })
        })
    }

    /**
     * Profile picker for key `k`, either "marco" or "barrote". The default id is written into
     * `calculo` if absent, so the calculation always has a profile.
     */
    private fun perfiles(k: String, def: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val actual = calculo.optString(k, def)
        if (!calculo.has(k)) calculo.put(k, def)
        // Solo la familia del perfil elegido: «red» entera o, si no, la primera letra.
        val familia = actual.takeWhile { it.isLetter() }.let { if (it == "red") "red" else it.take(1) }
        addView(FlowLayout(this@MaterialActivity).apply {
            for ((id, nombre, kg) in Material.PERFILES.filter { it.first == actual || it.first.startsWith(familia) })
                addView(Empleo.chip(this@MaterialActivity, nombre + " · " + Material.n(kg) + " kg/m",
                        id == actual) { calculo.put(k, id); calculo.remove("kgm_$k"); construir() })
            addView(Empleo.chip(this@MaterialActivity, "➕ Otros perfiles", false) {
                // The dialog lists every profile, not only the current family, so it can switch
                // families.
                val lista = Material.PERFILES
                AlertDialog.Builder(this@MaterialActivity).setTitle("Perfil")
                    .setItems(lista.map { "${it.second}  ·  ${Material.n(it.third)} kg/m" }.toTypedArray()) { _, i ->
                        calculo.put(k, lista[i].first); calculo.remove("kgm_$k"); construir()
                    }.show()
            })
            // A custom weight is stored as "kgm_" plus the key, for example "kgm_marco". Zero
            // means none, and the chip is then shown unselected with no value.
            val mio = calculo.optDouble("kgm_$k", 0.0)
            addView(Empleo.chip(this@MaterialActivity,
                "⚖️ kg/m" + if (mio > 0) ": ${Material.n(mio)}" else "", mio > 0) {
                val field = this@MaterialActivity.campo("kg por metro", false,
                    Material.n(calculo.optDouble("kgm_$k", Material.perfil(calculo.optString(k)).third))).apply {
                        inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                    }
                AlertDialog.Builder(this@MaterialActivity)
                    .setTitle("⚖️ Peso de " + Material.perfil(calculo.optString(k)).second)
                    .setView(LinearLayout(this@MaterialActivity).apply {
                        setPadding(dp(this@MaterialActivity, 20), dp(this@MaterialActivity, 8), dp(this@MaterialActivity, 20), 0)
                        addView(field, LinearLayout.LayoutParams(-1, -2))
                    })
                    .setPositiveButton("Poner") { _, _ ->
                        val v = field.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                        // A zero, negative or unreadable value removes the override rather than
                        // storing it, so the table weight applies again.
                        if (v > 0) calculo.put("kgm_$k", v) else calculo.remove("kgm_$k")
                        construir()
                    }
                    .setNeutralButton("El de la tabla") { _, _ -> calculo.remove("kgm_$k"); construir() }
                    .setNegativeButton("Cancelar", null).show()
            })
        })
    }

    /**
     * `resultado` exists only after `construir` has built the card, so earlier calls do nothing.
     */
    private fun pintar() {
        val c = croquis ?: return
        val r = resultado ?: return
        // Se muestra el texto sin su primera línea.
        r.text = Material.texto(c.optString("titulo").ifEmpty { "Croquis" }, calculo, Material.calcular(calculo))
                .substringAfter('\n')
    }

    private fun guardar(salir: Boolean) {
        val c = croquis ?: return
        // Nothing is saved and the screen stays open when `puedeEscribirAqui` refuses.
        if (!puedeEscribirAqui(this)) return
        // The prices are remembered so the next sketch starts with them, which is why `construir`
        // reads `Material.precios`.
        Material.recordar(this, calculo.optDouble("precio_kg", 1.6), calculo.optDouble("precio_hora", 25.0))
        // Se parte de la versión guardada más reciente del croquis, si la hay.
        val reciente = Croquis.todos().firstOrNull { it.optString("id") == c.optString("id") } ?: c
        val total = Material.calcular(calculo)
        Cofre.poner(this, "items", JSONObject(reciente.toString())
            .put("calculo", calculo).put("calculo_total", total.total))
        Toast.makeText(this, "💾 Guardado en el croquis", Toast.LENGTH_SHORT).show()
        if (salir) finish()
    }

    private fun compartir() {
        val c = croquis ?: return
        // Saves without closing, so the shared figures match what is stored.
        guardar(false)
        val texto = Material.texto(c.optString("titulo").ifEmpty { "Croquis" }, calculo, Material.calcular(calculo))
        // `startActivity` throws when no app can take plain text, and the user then gets a notice
        // instead.
        try {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, texto), "Compartir el cálculo"))
        } catch (e: Exception) { aviso("No se puede", "No hay ninguna app para compartir.") }
    }
}
