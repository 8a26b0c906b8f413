/*
 * Routes the player to the market and builds the listing dialog, reading the shared game state in
 * Dino.estado. Depending on the state's "mercado" flags, abrir opens DinoMercadoActivity, offers
 * to build the market, or explains the level lock. ponerEnVenta calls abrir when the market is not
 * open. For an animal already on sale it looks up its listing and removes it. Otherwise it
 * collects a price and duration, sends "vender" and hands the result to the caller's callback.
 * recintosValidos turns the state's enclosures into choices that can take a given species.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** Piezas sueltas del mercado: abrirlo o construirlo, y el cuadro de poner en venta. */
object DinoMercado {

    /**
     * Index 0 is an empty string, so the three icons sit at indices 1 to 3.
     */
    val NIVEL_IC = listOf("", "🎪", "🧱", "⛓️")

    fun abrir(a: Activity) {
        val m = Dino.estado?.optJSONObject("mercado")
        if (m != null && m.optBoolean("abierto")) {
            a.startActivity(Intent(a, DinoMercadoActivity::class.java)); return
        }
        // The build confirmation shows the price from the state, or 10000 when it is absent; after
        // a successful build the market screen opens straight away.
        if (m != null && m.optBoolean("construible")) {
            a.confirmar("🏪 Construir el mercado",
                "Un edificio en la Avenida del Valle (no gasta ningún recinto), para vender y comprar " +
                "animales con jugadores de toda Vaultia. Empieza como puesto de feria (5 puestos) y se " +
                "mejora a lonja y a mercado de hierro y cristal.\n\n" +
                "Cuesta ${Dino.euros(m.optInt("precio", 10000))}.", "Construir") {
                Dino.hacer(a, "mercado_construir", null, true) {
                    a.startActivity(Intent(a, DinoMercadoActivity::class.java))
                }
            }
            return
        }
        // Neither open nor buildable, or no market data at all: the lock notice falls back to
        // level 10, park level 1 and 0 of 1 points for any missing field.
        val e = Dino.estado
        a.aviso("🔒 El mercado abre en el nivel ${m?.optInt("nivel", 10) ?: 10}",
            "Tu parque está en el nivel ${e?.optInt("nivel", 1) ?: 1} " +
            "(${e?.optInt("xp") ?: 0} de ${e?.optInt("xp_hasta", 1) ?: 1} puntos para el siguiente).\n\n" +
            "Para subir: ⛏️ excava y completa fósiles, 🥚 incuba y que nazcan crías, 🏗️ construye y " +
            "mejora recintos, ⬆️ sube de nivel a tus animales.\n\n" +
            "Al llegar al nivel ${m?.optInt("nivel", 10) ?: 10} podrás construir el mercado en la Avenida del Valle.")
    }

    /** Cuadro de poner un animal en venta o quitarlo del mercado. */
    fun ponerEnVenta(a: Activity, d: JSONObject, listo: (JSONObject) -> Unit) {
        val m = Dino.estado?.optJSONObject("mercado")
        // Without an open market this defers to abrir, which shows the build offer or the lock
        // notice instead.
        if (m == null || !m.optBoolean("abierto")) { abrir(a); return }
        // A positive "venta" marks the animal as already listed, so the dialog offers removal
        // instead.
        if (d.optInt("venta") > 0) {
            a.confirmar("Quitar de la venta",
                "${d.optString("nombre")} está en venta por ${Dino.euros(d.optInt("venta"))}. ¿Lo quitas?",
                "Quitar") {
                // The animal holds its price but not its listing id, so the player's own stalls
                // are fetched to find it.
                Dino.llamar(a, JSONObject().put("a", "mercado_mio")) { r, err ->
                    if (err != null) { a.aviso("Mercado", err); return@llamar }
                    // Anuncio en venta de este animal (el último que aparezca)
                    val id = r?.optJSONArray("puestos")?.let { arr ->
                        (0 until arr.length()).mapNotNull { i ->
                            val p = arr.getJSONObject(i)
                            // When several stalls match on state "venta" and dino_id, the last one
                            // wins.
                            if (p.optString("estado") == "venta" &&
                                p.optInt("dino_id") == d.optInt("id")) p.optInt("id") else null
                        }.lastOrNull()
                    } ?: 0
                    // If no listing is found the id stays 0, nothing is sent and listo is never
                    // called.
                    if (id > 0) Dino.hacer(a, "quitar", JSONObject().put("anuncio", id)) { r2 -> listo(r2) }
                }
            }
            return
        }
        val pad = dp(a, 20)
        val caja = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, dp(a, 6), pad, 0) }
        caja.addView(a.texto("Tienes ${m.optInt("puestos")} de ${m.optInt("max")} puestos ocupados. " +
            "Mientras esté en venta sigue en tu parque. El mercado se queda un ${m.optInt("comision", 5)} %.",
            13f, MUTE), a.lp(0, 0, 0, 8))
        val orientativo = d.optInt("orientativo")
        caja.addView(a.texto("Precio (€)", 13f, TEXTO, true))
        // The field is prefilled with the suggested price when there is one, else left empty.
        val campoPrecio = a.campo("Precio", false, if (orientativo > 0) orientativo.toString() else "")
        campoPrecio.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        caja.addView(campoPrecio)
        caja.addView(a.texto(if (orientativo > 0)
            "⚖️ Precio orientativo: ${Dino.euros(orientativo * 85 / 100)} – ${Dino.euros(orientativo * 115 / 100)}"
            else "⚖️ Con la báscula del tasador en tu mercado verías el precio orientativo.",
            12f, MUTE), a.lp(0, 0, 0, 8))
        // Three days is the default, matching the chip highlighted by marcar below.
        var dias = 3
        val chips = FlowLayout(a)
        val botones = ArrayList<TextView>()
        listOf(1, 3, 7).forEach { n ->
            val b = a.texto(if (n == 1) "1 día" else "$n días", 13.5f, TEXTO, true).apply {
                setPadding(dp(a, 14), dp(a, 6), dp(a, 14), dp(a, 6))
                // Each chip writes the captured dias, which the positive button reads when
                // pressed.
                setOnClickListener { dias = n; marcar(botones, n, a) }
            }
            botones.add(b); chips.addView(b)
        }
        marcar(botones, 3, a)
        caja.addView(a.texto("Durante", 13f, TEXTO, true)); caja.addView(chips)
        AlertDialog.Builder(a)
            .setTitle("🏷️ Poner a ${d.optString("nombre")} en venta").setView(caja)
            .setPositiveButton("Ponerlo en venta") { _, _ ->
                val precio = campoPrecio.text.toString().filter { it.isDigit() }.toIntOrNull() ?: 0
                Dino.hacer(a, "vender", JSONObject().put("dino", d.optInt("id")).put("precio", precio).put("dias", dias), true) { listo(it) }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /**
     * Button i stands for the duration at index i of the list 1, 3, 7, so botones must be in that
     * order and hold no more than three entries.
     */
    private fun marcar(botones: List<TextView>, activo: Int, ctxDlg: Activity) {
        botones.forEachIndexed { i, b ->
            val sel = listOf(1, 3, 7)[i] == activo
            b.background = ctxDlg.fondo(if (sel) 0xFF2E7D32.toInt() else TARJETA, 14)
            b.setTextColor(if (sel) Color.WHITE else TEXTO)
        }
    }

    /**
     * Returns pairs of the enclosure's index in the full "recintos" array and its label. Only
     * enclosures that can take species esp are kept. That means no market or gym, a fence at least
     * as strong as the species needs, and the same terrain, with "hierba" as the default. The
     * enclosure must also be unbroken, below capacity (default 3) and empty or already holding
     * that species.
     */
    fun recintosValidos(e: JSONObject, esp: String) =
        e.optJSONArray("recintos")?.let { arr ->
            val mio = Dino.esp(esp)
            (0 until arr.length()).mapNotNull { i ->
                val r = arr.getJSONObject(i)
                if (r.optString("tipo") == "mercado" || r.optString("tipo") == "gimnasio") return@mapNotNull null
                val dinos = r.optJSONArray("dinos") ?: JSONArray()
                val ok = r.optInt("valla") >= mio.optInt("valla") &&
                    r.optString("terreno", "hierba") == mio.optString("terreno", "hierba") &&
                    r.optInt("roto") == 0 && dinos.length() < r.optInt("cap", 3) &&
                    (dinos.length() == 0 || dinos.getJSONObject(0).optString("esp") == esp)
                // The index is the array position, so an unnamed second enclosure with one animal
                // reads "Recinto 2 · icon · 1 de 3".
                if (!ok) null else i to (r.optString("nombre").ifEmpty { "Recinto ${i+1}" } +
                    " · ${Dino.VALLA_IC[r.optInt("valla")]} · ${dinos.length()} de ${r.optInt("cap", 3)}")
            }
        } ?: emptyList()
}
