/*
 * Shows another account's park read-only: a status banner sits above a ParqueVista, the view is
 * started, and then Dino.llamar is asked to "visitar" the account named in the intent. The reply's
 * parque fills the banner and is reshaped into the state that ponerEstado takes.
 */
package com.zensarex.vaultia

import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** Parque de otra cuenta, en solo lectura. */
class DinoVisitaActivity : Segura() {
    override fun construir() {
        val alias = intent.getStringExtra("alias") ?: ""
        val root = pantalla("Parque de @$alias", "De visita", scroll = false, conAtras = true)
        root.setPadding(0, 0, 0, 0)
        val estado = texto("Abriendo su parque…", 14f, TEXTO, true)
        estado.setPadding(dp(12), dp(8), dp(12), dp(8))
        estado.setBackgroundColor(0xFFE3F2FD.toInt())
        root.addView(estado, lp())
        val vista = ParqueVista(this, true)
        root.addView(vista, LinearLayout.LayoutParams(-1, 0, 1f))
        vista.arrancar()
        // A missing "cuenta" extra sends account 0. On error, the notice closes the screen.
        Dino.llamar(this, JSONObject().put("a", "visitar").put("cuenta", intent.getIntExtra("cuenta", 0))) { r, e ->
            if (e != null) { aviso("No se puede visitar", e) { finish() }; return@llamar }
            // A reply without "parque" leaves the banner on its loading text.
            val p = r?.optJSONObject("parque") ?: return@llamar
            // Stars print with a comma decimal, so 3.5 shows as "3,5".
            estado.text = "Nivel ${p.optInt("nivel")} · ⭐ " +
                "${p.optDouble("estrellas")}".replace('.', ',') + " · 🚶 ${p.optInt("vis_h")}/h" +
                if (p.optInt("escapados") > 0) " · 🚨 tiene un dino escapado" else ""
            // Entry is derived from stars: for example, 2.5 stars gives 5 + 7.5 = 12.5. Absent
            // streets become empty containers.
            vista.ponerEstado(JSONObject()
                .put("recintos", p.optJSONArray("recintos"))
                .put("tiendas", p.optJSONObject("tiendas"))
                .put("vis_h", p.optInt("vis_h"))
                .put("entrada", 5 + p.optDouble("estrellas") * 3)
                .put("escondites", 8).put("max_recintos", 0)
                .put("calles", p.optJSONObject("calles") ?: JSONObject())
                .put("nombres_calles", p.optJSONArray("nombres_calles") ?: JSONArray()))
        }
    }
}
