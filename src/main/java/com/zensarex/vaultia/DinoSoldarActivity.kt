/*
 * Lets the player repair one enclosure by tracing a line. The index comes from the "r" extra,
 * SoldaduraVista reports the trace precision through alAcabar, and that score is sent with the
 * "soldar" action of Dino.hacer. The reply's recintos array is checked at the same index: health
 * 100 closes the screen, and anything else resets the trace for another try.
 */
package com.zensarex.vaultia

import android.widget.LinearLayout
import org.json.JSONObject

/**
 * ============================================================================
 * SOLDAR LA VALLA: se repara el recinto pasando el dedo por la línea de puntos.
 * La nota del trazo se envía con "soldar"; si el recinto queda al 100 % se
 * sale, si no se vuelve a intentar.
 * ============================================================================
 */
class DinoSoldarActivity : Segura() {

    /**
     * Zero-based index, shown to the player as recinto + 1.
     */
    private var recinto = 0

    override fun construir() {
        recinto = intent.getIntExtra("r", 0)
        val c = pantalla("Soldar la valla", "Recinto ${recinto + 1}", false,
            scroll = true)
        c.addView(texto(
            "🔥 Pasa el dedo por la línea de puntos, de izquierda a derecha, sin salirte. " +
            "Cuanto más pegado a la línea, mejor queda el cordón.", 14f, TEXTO
        ), lp(0, 0, 0, 8))

        val soldadura = SoldaduraVista(this)
        soldadura.alAcabar = { precision ->
            Dino.hacer(this, "soldar", JSONObject()
                .put("recinto", recinto).put("nota", precision), true) { d ->
                // ¿Quedó soldado del todo? Sale. Si no, vuelve a intentarlo.
                val r = d.optJSONArray("recintos")?.optJSONObject(recinto)
                // A missing entry counts as unfinished, so the trace restarts.
                if (r != null && r.optInt("salud") == 100) {
                    Sonidos.sonar(this, "ganar")
                    finish()
                } else {
                    soldadura.reiniciar()
                }
            }
        }
        c.addView(soldadura, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }
}
