/*
 * Estimates ironwork material from a JSON job description. calcular converts the cm measurements
 * to metres and splits the job by type into a frame part plus an optional bar part. It then adds
 * the waste percentage and turns metres into kg using each profile's kg/m. Finally it prices iron,
 * labour, extras and 21 % VAT. texto renders that Resultado with the Spanish-locale helpers n and
 * eur, while precios and recordar keep the last prices in SharedPreferences.
 */
package com.zensarex.vaultia

import android.content.Context
import org.json.JSONObject
import java.util.Locale

/**
 * Calculadora de materiales para herrería: metros, kilos y precio de rejas,
 * puertas, barandillas y marcos a partir de las medidas en cm.
 */
object Material {

    /** Tipos de obra (clave → nombre). */
    val TIPOS = listOf(
        "reja" to "🪟 Reja",
        "puerta" to "🚪 Puerta",
        "barandilla" to "🧱 Barandilla",
        "marco" to "⬜ Marco",
    )

    /** Perfiles comerciales con su peso en kg/m. */
    val PERFILES = listOf(
        Triple("t20", "Tubo 20×20×1,5", 0.85),
        Triple("t30", "Tubo 30×30×1,5", 1.31),
        Triple("t40", "Tubo 40×40×1,5", 1.78),
        Triple("t40g", "Tubo 40×40×2", 2.31),
        Triple("t50", "Tubo 50×50×2", 2.93),
        Triple("r4020", "Rectangular 40×20×1,5", 1.31),
        Triple("r6040", "Rectangular 60×40×2", 2.93),
        Triple("r8040", "Rectangular 80×40×2", 3.56),
        Triple("m12", "Macizo 12", 1.13),
        Triple("m14", "Macizo 14", 1.54),
        Triple("m16", "Macizo 16", 2.01),
        Triple("m20", "Macizo 20", 3.14),
        Triple("red12", "Redondo 12", 0.89),
        Triple("red16", "Redondo 16", 1.58),
        Triple("p306", "Pletina 30×6", 1.41),
        Triple("p408", "Pletina 40×8", 2.51),
        Triple("l30", "Ángulo 30×30×3", 1.36),
        Triple("l40", "Ángulo 40×40×4", 2.42),
    )

    /**
     * Unknown keys fall back to PERFILES[1], the "t30" tube at 1.31 kg/m, which is also calcular's
     * default frame.
     */
    fun perfil(k: String) = PERFILES.firstOrNull { it.first == k } ?: PERFILES[1]

    /** Una línea del listado de material: un perfil y los metros que lleva. */
    class Linea(
        val perfil: String,   // "Tubo 30×30×1,5"
        val que: String,      // "marco" · "12 barrotes de 1,2 m"
        val metros: Double,   // metros lineales totales (ya con la merma)
        val kg: Double,       // peso del perfil en esa línea
    ) {
        /**
         * The small epsilon keeps exact multiples from rounding up, so 12.0 m gives 2 bars while
         * 12.3 m gives 3.
         */
        val barras: Int get() = Math.ceil(metros / 6.0 - 1e-6).toInt() // barra de 6 m
    }

    /** Resultado del cálculo: líneas de material e importes. */
    class Resultado(
        val lineas: List<Linea>,
        val kg: Double,
        val hierro: Double,   // kg × precio
        val mano: Double,     // horas × precio
        val otros: Double,
        val iva: Double,
        val total: Double,
    )

    /** Calcula el material a partir de los datos del trabajo en JSON. */
    fun calcular(c: JSONObject): Resultado {
        /**
         * Missing width or height defaults to 100 cm, i.e. 1.0 m.
         */
        val an = c.optDouble("an", 100.0) / 100.0            // m
        val al = c.optDouble("al", 100.0) / 100.0
        /**
         * The bar spacing is clamped to at least 3 cm, which bounds the bar count; the default 12
         * becomes 0.12 m.
         */
        val sep = c.optDouble("sep", 12.0).coerceAtLeast(3.0) / 100.0
        /**
         * A 5 % waste becomes the factor 1.05.
         */
        val merma = 1.0 + c.optDouble("merma", 5.0) / 100.0
        val marco = perfil(c.optString("marco", "t30"))
        val barrote = perfil(c.optString("barrote", "m12"))
        /**
         * A positive kgm_* value overrides the catalogue weight; a missing value or 0 keeps the
         * profile's own kg/m.
         */
        fun por(def: Triple<String, String, Double>, bajo: String) =
            if (c.optDouble(bajo, 0.0) > 0.0) c.optDouble(bajo) else def.third // 0 = default

        // Las partes del trabajo, en metros lineales: (perfil, (lo que es, metros))
        val partes = ArrayList<Pair<Triple<String, String, Double>, Pair<String, Double>>>()
        /**
         * Any unrecognised tipo falls to the else branch, which is a bare frame.
         */
        when (c.optString("tipo", "reja")) {
            "barandilla" -> {
                // pasamanos + bajo + postes (default cada 1,5 m)
                val posteCm = c.optDouble("poste", 150.0).coerceAtLeast(30.0) / 100.0
                // This counts spans between posts, for example 3 m with posts every 1.5 m gives 2
                // spans and therefore 3 posts.
                val postes = Math.ceil(an / posteCm - 1e-6).toInt().coerceAtLeast(1)
                // Two rails along the width plus one height per post; for 3 m × 1 m that is 6 + 3
                // = 9 m.
                partes.add(marco to ("pasamanos, bajo y ${postes + 1} postes" to 2 * an + (postes + 1) * al))
                // Bars are counted per span and then multiplied: 1.5 m / 0.12 = 12.5, which rounds
                // up to 13 gaps, leaving 12 bars per span and 24 in total.
                val vanos = (Math.ceil(an / postes / sep - 1e-6) - 1).toInt().coerceAtLeast(0) * postes
                // Bars are 10 cm shorter than the height, but never shorter than 10 cm.
                val bLen = (al - 0.10).coerceAtLeast(0.10)
                if (vanos > 0) partes.add(barrote to ("$vanos barrotes de ${n(bLen)} m" to vanos * bLen))
            }
            "puerta" -> {
                // marco + hoja, barrotes en la hoja
                val hLen = (an - 0.08).coerceAtLeast(0.10)
                val vLen = (al - 0.08).coerceAtLeast(0.10)
                // Frame perimeter plus a leaf 8 cm smaller each way; for 100 × 200 cm this is 6 +
                // 5.68 = 11.68 m.
                partes.add(marco to ("marco y hoja" to 2 * (an + al) + 2 * (hLen + vLen)))
                // Bars span the leaf width, so a 0.92 m leaf gives ceil(7.67) − 1 = 7 bars of 1.92
                // m.
                val vanos = (Math.ceil(hLen / sep - 1e-6) - 1).toInt().coerceAtLeast(0)
                if (vanos > 0) partes.add(barrote to ("$vanos barrotes de ${n(vLen)} m" to vanos * vLen))
            }
            "reja" -> {
                partes.add(marco to ("marco" to 2 * (an + al))) // cuatro perfiles = 2 anchos + 2 altos
                // A 1 m wide grille gives ceil(8.33) − 1 = 8 full-height bars, since gaps = bars +
                // 1.
                val vanos = (Math.ceil(an / sep - 1e-6) - 1).toInt().coerceAtLeast(0)
                if (vanos > 0) partes.add(barrote to ("$vanos barrotes de ${n(al)} m" to vanos * al))
            }
            else -> partes.add(marco to ("marco" to 2 * (an + al))) // "marco": sin barrotes
        }

        // Todo a kilos (peso comercial del perfil) y los metros ya con la merma
        val lineas = ArrayList<Linea>()
        /**
         * Every branch adds the frame first, so index 0 takes kgm_marco and any later part takes
         * kgm_barrote.
         */
        for ((i, p) in partes.withIndex()) {
            val (perf, e) = p
            // Waste is applied to the metres, and the kg are computed from those already-increased
            // metres.
            val m = e.second * merma
            lineas.add(Linea(perf.second, e.first, m, m * por(perf, if (i == 0) "kgm_marco" else "kgm_barrote")))
        }
        val kg = lineas.fold(0.0) { ac, l -> ac + l.kg }
        val hierro = kg * c.optDouble("precio_kg", 1.60)
        /**
         * Labour stays 0 unless horas is given, and the hourly rate defaults to 25.
         */
        val mano = c.optDouble("horas", 0.0) * c.optDouble("precio_hora", 25.0)
        val otros = c.optDouble("otros", 0.0)
        val base = hierro + mano + otros
        /**
         * VAT applies unless con_iva is explicitly false.
         */
        val iva = if (c.optBoolean("con_iva", true)) base * 0.21 else 0.0
        return Resultado(lineas, kg, hierro, mano, otros, iva, base + iva)
    }

    /** Texto legible del cálculo. */
    fun texto(titulo: String, c: JSONObject, r: Resultado): String {
        // Taking the text after the first space drops the emoji, so "🚪 Puerta" becomes "Puerta".
        val tipo = TIPOS.firstOrNull { it.first == c.optString("tipo") }?.second?.substringAfter(' ') ?: "Trabajo"
        return buildString {
            append("🧮 Material · $tipo «$titulo»\n")
            append("Medidas: ${Croquis.medida(c.optDouble("an", 100.0))} × ${Croquis.medida(c.optDouble("al", 100.0))}\n")
            for (l in r.lineas)
                append("• ${l.perfil} (${l.que}): ${n(l.metros)} m · ${l.barras} ${if (l.barras == 1) "barra" else "barras"} de 6 m · ${n(l.kg, 1)} kg\n")
            append("Hierro: ${n(r.kg, 1)} kg × ${eur(c.optDouble("precio_kg", 1.60))}/kg = ${eur(r.hierro)}\n")
            if (r.mano > 0) append("Mano de obra: ${n(c.optDouble("horas"), 1)} h × ${eur(c.optDouble("precio_hora", 25.0))} = ${eur(r.mano)}\n")
            if (r.otros > 0) append("Otros (pintura, tornillería…): ${eur(r.otros)}\n")
            if (r.iva > 0) append("IVA 21 %: ${eur(r.iva)}\n")
            append("TOTAL: ${eur(r.total)}")
            // The waste note is shown only when the waste is positive, rounded to whole percent.
            if (c.optDouble("merma", 5.0) > 0) append("\n(con ${n(c.optDouble("merma", 5.0), 0)} % de merma en los metros)")
        }
    }

    /**
     * The es_ES locale uses a decimal comma, so 1.5 becomes "1,50".
     */
    fun n(d: Double, dec: Int = 2) = String.format(Locale("es", "ES"), "%.${dec}f", d)
    /**
     * The comma flag adds Spanish grouping, so 1234.5 becomes "1.234,50 €".
     */
    fun eur(d: Double) = String.format(Locale("es", "ES"), "%,.2f €", d)

    /** Últimos precios de material guardados (kg y hora). */
    fun precios(c: Context): Pair<Double, Double> {
        // Prices are stored as floats, and the defaults match calcular's 1.60 €/kg and 25 €/h.
        val p = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
        return Pair(p.getFloat("mat_precio_kg", 1.60f).toDouble(), p.getFloat("mat_precio_hora", 25f).toDouble())
    }

    /**
     * apply() returns without waiting, writing both prices together in one edit.
     */
    fun recordar(c: Context, kg: Double, hora: Double) {
        c.getSharedPreferences("vaultia", Context.MODE_PRIVATE).edit()
            .putFloat("mat_precio_kg", kg.toFloat()).putFloat("mat_precio_hora", hora.toFloat()).apply()
    }
}
