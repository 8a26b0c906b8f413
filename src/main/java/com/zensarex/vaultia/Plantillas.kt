/*
 * Turns real measurements in centimetres into a to-scale sketch made of separate, editable
 * elements. elegir lists the template types, and pedir then shows a numeric form with defaults
 * from CAMPOS, checks the sizes and calls crear. crear picks a grid size and draws lines, frames,
 * dimensions and labels through Dibujo. Dibujo holds the scale and origin and collects every
 * element in one JSONArray. The elements are wrapped into a new item, stored through Cofre and
 * returned to the callback.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dibujo por "plantilla": tú no encajas nada, las medidas mandan.
 *
 * Se da la medida real de la puerta o la ventana, se genera un croquis a
 * escala con su cuadrícula y las cotas ya puestas, y luego se
 * cambia todo lo que se quiera a mano (que para eso son elementos de verdad,
 * no una imagen pegada).
 */
object Plantillas {

    /** tipo interno + nombre en pantalla */
    val TIPOS = listOf(
        "puerta" to "🚪  Puerta",
        "reja" to "🪟  Reja de ventana",
        "barandilla" to "🧱  Barandilla",
        "escalera" to "🪜  Escalera (de perfil)",
        "marquesina" to "⛱️  Marquesina (de lado)"
    )

    // clave interna + etiqueta + valor por defecto
    private val CAMPOS = mapOf(
        "puerta" to listOf(
            arrayOf("an", "Ancho (cm)", "90"),
            arrayOf("al", "Alto (cm)", "210"),
            arrayOf("sep", "Barrotes cada (cm, 0 = sin barrotes)", "12")
        ),
        "reja" to listOf(
            arrayOf("an", "Ancho (cm)", "120"),
            arrayOf("al", "Alto (cm)", "100"),
            arrayOf("sep", "Barrotes cada (cm)", "12")
        ),
        "barandilla" to listOf(
            arrayOf("an", "Largo (cm)", "300"),
            arrayOf("al", "Alto (cm)", "90"),
            arrayOf("sep", "Barrotes cada (cm)", "11"),
            arrayOf("poste", "Postes cada (cm)", "150")
        ),
        "escalera" to listOf(
            arrayOf("al", "Altura que sube (cm)", "280"),
            arrayOf("an", "Largo en el suelo (cm)", "350"),
            arrayOf("n", "Número de peldaños", "16")
        ),
        "marquesina" to listOf(
            arrayOf("an", "Vuelo, lo que sale de la pared (cm)", "120"),
            arrayOf("al", "Altura en la pared (cm)", "250"),
            arrayOf("caida", "Caída de la punta (cm)", "20"),
            arrayOf("ancho", "Ancho de la marquesina (cm)", "300")
        )
    )

    /** Primero se elige el tipo y luego se piden las medidas. */
    fun elegir(a: Segura, titulo: String, carpeta: String, listo: (JSONObject) -> Unit) {
        // The tapped row index is looked up in TIPOS, so the order of TIPOS decides which type
        // each row opens.
        AlertDialog.Builder(a)
            .setTitle("📐 ¿Qué plantilla?")
            .setItems(TIPOS.map { it.second }.toTypedArray()) { _, i ->
                pedir(a, TIPOS[i].first, titulo, carpeta, listo)
            }.show()
    }

    private fun pedir(segura: Segura, tipo: String, titulo: String, carpeta: String, listo: (JSONObject) -> Unit) {
        val ctx = segura
        val form = LinearLayout(ctx)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(ctx.dp(20), ctx.dp(8), ctx.dp(20), 0)
        // Keeps the fields in CAMPOS order, keyed by the short keys that crear reads.
        val campos = LinkedHashMap<String, EditText>()
        // An unknown type gives an empty form, so v has no an or al and the size check below
        // rejects it.
        for ((clave, etiqueta, def) in CAMPOS[tipo] ?: emptyList()) {
            form.addView(ctx.texto(etiqueta, 13f, MUTE))
            val e = ctx.campo(def, false, def)
            e.inputType = InputType.TYPE_CLASS_NUMBER
            campos[clave] = e
            form.addView(e, ctx.lp(botDp = 6))
        }
        form.addView(ctx.texto("Sale dibujado a escala con su cuadrícula y sus cotas. Luego lo cambias como quieras.", 12f, MUTE))

        AlertDialog.Builder(ctx)
            .setTitle(TIPOS.first { it.first == tipo }.second.trim())
            .setView(ScrollView(ctx).apply { addView(form) })
            .setPositiveButton("Dibujar") { _, _ ->
                val v = LinkedHashMap<String, Double>()
                for ((clave, e) in campos) {
                    // A comma becomes a dot, so "12,5" reads as 12.5. Empty or unreadable text
                    // falls back to that field's default in CAMPOS.
                    val n = e.text.toString().replace(',', '.').toDoubleOrNull()
                        ?: CAMPOS[tipo]!!.first { it[0] == clave }[2].toDouble()
                    v[clave] = n
                }
                // Only an and al are checked here. The other values, such as sep or n, are clamped
                // inside crear.
                if ((v["an"] ?: 0.0) < 5 || (v["al"] ?: 0.0) < 5) {
                    segura.aviso("Medidas", "El ancho y el alto tienen que ser de al menos 5 cm."); return@setPositiveButton
                }
                // Returns before anything is created or stored when puedeEscribirAqui says no.
                if (!puedeEscribirAqui(segura)) return@setPositiveButton
                listo(crear(segura, tipo, titulo, carpeta, v))
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /** 27,2 -> "27,2"; 27,0 -> "27" (un decimal, sin ",0") */
    private fun cm(d: Double) = "%.1f".format(Locale("es", "ES"), d).replace(",0", "")

    // ---------- el generador

    fun crear(a: Segura, tipo: String, titulo: String, carpeta: String, v: Map<String, Double>): JSONObject {
        // The callers must supply an and al; pedir always does.
        val an = v["an"]!!
        val al = v["al"]!!
        val cuadros = Croquis.CUADROS.map { it.first }
        // el primer cuadro con el que el dibujo quepa en 640 de ancho y 900 de alto
        val cuadroCm = cuadros.firstOrNull { c ->
            val e = 40.0 / c
            // A grid square is always 40 px, so e is px per cm. For example, if a candidate were
            // 10 cm, e would be 4, and a 90 x 210 door would take 360 x 840 px and fit. If no
            // candidate fits, the scale falls back to 100.
            e * an <= 640 && e * al <= 900
        } ?: 100

        val unit = 40f / cuadroCm  // px por cm en el lienzo de 1000
        // Centres the drawing on a canvas 1000 px wide. It keeps at least 110 px on the left so
        // the height dimension at ox - 60 stays visible. A 90 cm door at 4 px/cm starts at (1000 -
        // 360) / 2 = 320.
        val ox = ((1000f - unit * an) / 2).toFloat().coerceAtLeast(110f)
        val oy = 170f
        val d = Dibujo(unit, ox, oy)

        // cota abajo de todo: ancho total
        val cotaY = d.suY(al) + 60f
        // The width dimension sits 60 px below the drawing and the height dimension 60 px to its
        // left. The legends go 70 and 110 px below cotaY.
        val cotaX = ox - 60f

        when (tipo) {
            "puerta", "reja" -> {
                // Coordinates are in cm from the top-left, with y growing downward, so al is the
                // floor.
                d.rect(0.0, 0.0, an, al)
                // la puerta lleva un marco interior de 4 cm
                val marco = if (tipo == "puerta") 4.0 else 0.0
                if (tipo == "puerta") {
                    // The inner frame is inset 4 cm on every side. The knob sits 8 cm in from its
                    // right edge at half height.
                    d.rect(marco, marco, an - marco, al - marco, 4.0)
                    d.circulo(an - marco - 8, al * 0.5, 2.5)   // el pomo
                }
                val paso = v["sep"] ?: 0.0
                if (paso > 0) {
                    val ini = marco
                    val ancho = an - 2 * marco
                    // The bars split the clear width into n + 1 equal gaps no wider than paso. For
                    // the default reja, 120 / 12 = 10, so there are 9 bars with gaps of exactly 12
                    // cm. The 1e-6 stops an exact multiple from adding a bar. For the default
                    // door, 82 / 12 ≈ 6.8 rounds up to 7, giving 6 bars.
                    val n = (ceil(ancho / paso - 1e-6) - 1).toInt().coerceIn(0, 200)
                    for (i in 1..n) {
                        val x = ini + i * ancho / (n + 1)
                        d.linea(x, marco, x, al - marco, 4.0)
                    }
                    // The label shows the real spacing, which can be smaller than the requested
                    // one: 82 / 7 gives "11,7".
                    d.texto(ox, cotaY + 70f, "$n barrotes · cada ${cm(ancho / (n + 1))} cm")
                }
                d.cota(d.suX(0.0), cotaY, d.suX(an), cotaY, an)
                d.cota(cotaX, d.suY(0.0), cotaX, d.suY(al), al)
            }

            "barandilla" -> {
                // The floor line runs rem cm past each end. The bottom rail sits 10 cm above the
                // floor.
                val rem = 10.0  // el suelo asoma 10 cm a cada lado
                // suelo
                d.linea(-rem, al, an + rem, al, 3.0, 0xFF8D6E63.toInt())
                // pasamanos y zapata abajo
                d.linea(0.0, 0.0, an, 0.0, 9.0)
                d.linea(0.0, al - 10.0, an, al - 10.0, 6.0)
                // los postes
                val paso = (v["poste"] ?: 150.0).coerceAtLeast(30.0)
                val postes = ceil(an / paso - 1e-6).toInt()
                for (i in 0..postes) {
                    val x = an * i / postes
                    d.linea(x, 0.0, x, al, 8.0)
                }
                // los barrotes entre poste y poste, calculados igual que cualquier reja
                val sep = (v["sep"] ?: 11.0).coerceAtLeast(3.0)
                var tot = 0
                for (p in 0 until postes) {
                    val x0 = an * p / postes
                    val hueco = an / postes
                    // Same rule as the reja, applied to each gap. 150 / 11 ≈ 13.6 rounds up to 14,
                    // so each gap gets 13 bars, 26 in total. Bars stop at the bottom rail.
                    val n = (ceil(hueco / sep - 1e-6) - 1).toInt().coerceIn(0, 100)
                    tot += n
                    for (i in 1..n) {
                        val x = x0 + i * hueco / (n + 1)
                        d.linea(x, 0.0, x, al - 10.0, 3.5)
                    }
                }
                d.cota(d.suX(0.0), cotaY, d.suX(an), cotaY, an)
                d.cota(cotaX, d.suY(0.0), cotaX, d.suY(al), al)
                d.texto(ox, cotaY + 70f, "${postes + 1} postes · $tot barrotes")
            }

            "escalera" -> {
                // A decimal count is truncated, then kept between 2 and 60.
                val n = (v["n"] ?: 16.0).toInt().coerceIn(2, 60)
                val tabica = al / n
                val huella = an / n
                // los peldaños: una escalera sube hacia la derecha
                for (i in 0 until n) {
                    val x0 = huella * i
                    // Step i starts i risers above the floor. With the defaults, each riser is 280
                    // / 16 = 17.5 cm and each tread 350 / 16 = 21.875 cm.
                    val y1 = al - tabica * i
                    val y2 = al - tabica * (i + 1)
                    d.linea(x0, y1, x0, y2, 6.0)               // la tabica (vertical)
                    d.linea(x0, y2, x0 + huella, y2, 6.0)      // la huella (horizontal)
                }
                // suelo y lo abierto de la escalera
                d.linea(0.0, al, an, al, 3.0, 0xFF8D6E63.toInt())
                // Drawn along the pitch, from the foot of the stair to its top.
                d.angulo(0.0, al, an, 0.0)
                d.cota(d.suX(0.0), cotaY, d.suX(an), cotaY, an)
                // The height dimension goes 60 px right of the stair, on the side where it rises.
                d.cota(d.suX(an) + 60f, d.suY(0.0), d.suX(an) + 60f, d.suY(al), al)
                d.texto(ox, cotaY + 70f, "$n peldaños · tabica ${cm(tabica)} cm · huella ${cm(huella)} cm")
                // el ojo: 2 tabicas + 1 huella, cómodo entre 60 y 66 cm
                val ojo = 2 * tabica + huella
                // With the defaults, 2 × 17.5 + 21.875 = 56.875, so the warning shows "56,9".
                if (ojo < 60 || ojo > 66) {
                    d.texto(ox, cotaY + 110f, "Ojo: 2 tabicas + 1 huella = ${cm(ojo)} cm (cómodo: 60–66)", 22.0)
                }
            }

            "marquesina" -> {
                // This is a side view, so an is how far the canopy projects from the wall.
                val vuelo = an
                val caida = v["caida"] ?: 20.0
                // la pared
                d.linea(0.0, -20.0, 0.0, al, 12.0, 0xFF8D6E63.toInt())
                // el suelo
                d.linea(0.0, al, vuelo + 20, al, 3.0, 0xFF8D6E63.toInt())
                // marquesina: de arriba en la pared a la punta abajo (lo que se ve de lado)
                d.linea(0.0, 0.0, vuelo, caida, 8.0)
                // The brace leaves the wall at the lower of 35 % of the height or 80 % of the
                // projection. With the defaults that is min(87.5, 96) = 87.5 cm, and it meets the
                // canopy at 85 % of its length.
                d.linea(0.0, min(al * 0.35, vuelo * 0.8), vuelo * 0.85, caida * 0.85, 5.0) // montantes
                d.angulo(0.0, 0.0, vuelo, caida)
                // The projection dimension sits at y = 100 px, above the drawing, which starts at
                // oy = 170.
                d.cota(d.suX(0.0), 100f, d.suX(vuelo), 100f, vuelo)
                d.cota(cotaX, d.suY(0.0), cotaX, d.suY(al), al)
                // The drop dimension is drawn only when caida is above zero, 50 px right of the
                // tip.
                if (caida > 0) d.cota(d.suX(vuelo) + 50f, d.suY(0.0), d.suX(vuelo) + 50f, d.suY(caida), caida)
                // The side view cannot show the canopy's width, so the width only appears as text.
                d.texto(ox, cotaY + 70f, "Ancho de la marquesina: ${Croquis.medida(v["ancho"] ?: 300.0)}")
            }
        }

        // el lienzo, al menos tan alto como el dibujo y como la pantalla
        val altoMin = cotaY + 200f
        // Converts the screen height, minus 260 dp, into canvas units, where the canvas width is
        // 1000.
        val altoPantalla = (a.resources.displayMetrics.heightPixels - a.dp(260)) *
            1000f / a.resources.displayMetrics.widthPixels
        val item = Croquis.nuevo(a, titulo, carpeta, max(altoPantalla, altoMin))
        // The item is rebuilt from its string form before the elements are added. cuadro_cm
        // matches the scale chosen above, so the grid squares line up with the drawing.
        val nuevo = JSONObject(item.toString())
            .put("el", d.el)
            .put("cuadricula", true)
            .put("cuadro_cm", cuadroCm)
            .put("ajustar", true)
            .put("plantilla", tipo)
        // The stored object is the same one returned to the caller.
        Cofre.poner(a, "items", nuevo)
        return nuevo
    }

    /** Construye los elementos del croquis en cm, ya pasados a la escala del lienzo. */
    private class Dibujo(val unit: Float, val ox: Float, val oy: Float) {
        /**
         * Every drawing method appends here, so the array order is the drawing order.
         */
        val el = JSONArray()
        // X/Y en cm (como quien mide) -> px del lienzo
        fun suX(x: Double) = ox + (x * unit).toFloat()
        /**
         * Turns cm into canvas px: origin plus cm times px per cm.
         */
        fun suY(y: Double) = oy + (y * unit).toFloat()

        private fun p(vararg n: Float): JSONArray {
            // Rounds each coordinate to one decimal, so 123.456 becomes 123.5.
            val a = JSONArray(); for (f in n) a.put(Math.round(f * 10) / 10.0); return a
        }

        /**
         * Lines default to a 6-unit stroke in dark grey.
         */
        fun linea(x1: Double, y1: Double, x2: Double, y2: Double, g: Double = 6.0, c: Int = 0xFF212121.toInt()) =
            el.put(JSONObject().put("k", "linea").put("c", c).put("g", g)
                .put("p", p(suX(x1), suY(y1), suX(x2), suY(y2))))

        fun rect(x1: Double, y1: Double, x2: Double, y2: Double, g: Double = 7.0) =
            el.put(JSONObject().put("k", "rect").put("c", 0xFF212121.toInt()).put("g", g)
                .put("p", p(suX(x1), suY(y1), suX(x2), suY(y2))))

        /**
         * A circle is stored as its bounding box in px.
         */
        fun circulo(cx: Double, cy: Double, r: Double) =
            el.put(JSONObject().put("k", "circulo").put("c", 0xFF212121.toInt()).put("g", 4.0)
                .put("p", p(suX(cx - r), suY(cy - r), suX(cx + r), suY(cy + r))))

        /**
         * Takes canvas px directly, so callers can offset it in px. The value in cm only becomes
         * the label.
         */
        fun cota(x1: Float, y1: Float, x2: Float, y2: Float, valorCm: Double) =
            el.put(JSONObject().put("k", "cota").put("c", 0xFFB3261E.toInt()).put("g", 3)
                .put("txt", txt(valorCm)).put("p", p(x1, y1, x2, y2)))

        fun angulo(x1: Double, y1: Double, x2: Double, y2: Double) =
            el.put(JSONObject().put("k", "angulo").put("c", 0xFF1E5AA8.toInt()).put("g", 4.0)
                .put("p", p(suX(x1), suY(y1), suX(x2), suY(y2))))

        /**
         * The position is in px; tam is the text size.
         */
        fun texto(x: Float, y: Float, t: String, tam: Double = 26.0) =
            el.put(JSONObject().put("k", "texto").put("c", 0xFF1E5AA8.toInt()).put("t", tam)
                .put("txt", t).put("p", p(x, y)))

        fun txt(valorCm: Double) = Croquis.medida(valorCm)
    }
}
