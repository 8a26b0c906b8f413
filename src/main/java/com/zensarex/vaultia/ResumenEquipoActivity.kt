/*
 * Shows the team's weekly summary fetched through Empleo.llamar. construir runs twice: with no
 * data it shows a loading text and requests "social_admin_equipo_resumen", and the callback stores
 * the result and calls construir again to build the real screen. The screen has a header card with
 * totals, then one card per member who is not invited, most actions first. Tapping a card opens
 * FichaAyudanteActivity for that account.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.view.Gravity
import android.widget.LinearLayout

import org.json.JSONArray
import org.json.JSONObject

/** Resumen del equipo en los últimos 7 días: acciones, denuncias atendidas a tiempo y, por persona, actividad, tiempo de respuesta y acciones deshechas. */
class ResumenEquipoActivity : Segura() {
    override val rehacerAlVolver = false
    /**
     * Stays null until the request answers, and it decides which branch construir takes.
     */
    private var resumen: JSONObject? = null

    override fun construir() {
        val raw = pantalla("Tu equipo", "Resumen de 7 días", scroll = true)
        val r = resumen
        if (r == null) {
            raw.addView(texto("Cargando…", 14f, MUTE))
            // The callback sets resumen before calling construir, so the second pass skips this
            // branch and renders the data.
            Empleo.llamar(this, "social_admin_equipo_resumen", null) { res -> resumen = res; construir() }; return
        }
        raw.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = fondo(VERDE_SUAVE, 16)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            addView(texto("Esta semana el equipo ha hecho", 13f, MUTE))
            // Only exactly 1 takes the singular, so 0 and 2 both read "acciones".
            addView(texto("${r.optInt("acciones")} ${if (r.optInt("acciones") == 1) "acción" else "acciones"}", 22f, 0xFF1B5E20.toInt(), true))
            // When there are zero reports a fixed sentence replaces "De 0 denuncias…".
            addView(texto(if (r.optInt("denuncias") == 0) "No ha llegado ninguna denuncia."
                          else "De ${r.optInt("denuncias")} denuncias, ${r.optInt("a_tiempo")} atendidas en menos de 2 horas", 12.5f, MUTE))
        }, lp(bottom = 8))

        raw.addView(seccion("Quién hace más"))
        val equipo = r.optJSONArray("equipo") ?: JSONArray()
        // Missing "acciones" counts as 0, so such members sort to the end.
        val lista = (0 until equipo.length()).map { equipo.getJSONObject(it) }.filter { it.optString("estado") != "invitado" }
            .sortedByDescending { it.optInt("acciones") }
        if (lista.isEmpty()) raw.addView(texto("Aún no hay nadie en el equipo.", 14f, MUTE))
        for (m in lista) {
            val alias = m.optString("alias")
            // The comparison is in epoch seconds with a five-day limit of 432000 s. At now =
            // 1,000,000 and ultima = 500,000 the member is flagged, and a missing "ultima" reads
            // as 0 and is flagged too. Creators are never flagged.
            val inactivo = m.optString("estado") != "creador" && m.optLong("ultima") < System.currentTimeMillis() / 1000 - 86400L * 5
            raw.addView(tarjeta().apply {
                addView(LinearLayout(this@ResumenEquipoActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    val bola = Equipo.bolaDe(this@ResumenEquipoActivity, alias, 38)
                    addView(bola, LinearLayout.LayoutParams(dp(38), dp(38)).apply { marginEnd = dp(10) })
                    addView(LinearLayout(this@ResumenEquipoActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        val estado = m.optString("estado")
                        addView(texto("@$alias" + when {
                            // A paused member gets a pause mark and the creator gets a crown, and
                            // any other state shows only the alias.
                            estado == "pausado" -> "  ⏸️"; estado == "creador" -> "  👑"; else -> "" }, 15f, TEXTO, true))
                        if (inactivo) addView(texto("poco activo", 11f, 0xFFE65100.toInt(), true).apply { background = fondo(0xFFFFF3E0.toInt(), 8); setPadding(dp(7), dp(1), dp(7), dp(1)) },
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                        // A missing or zero "ultima" shows a dash instead of a relative time.
                        val ult = m.optLong("ultima").takeIf { it > 0 }?.let { Admin.hace(it) } ?: "—"
                        addView(texto("Última vez $ult", 12f, MUTE))
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(texto("${m.optInt("acciones")}", 20f, 0xFF7A4FB5.toInt(), true))
                })
                addView(LinearLayout(this@ResumenEquipoActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // tiempo de respuesta en minutos; desde 60 se muestra en horas
                    val esperaTxt = if (!m.has("respuesta") || m.isNull("respuesta")) "—"
                        else m.optInt("respuesta").let { if (it < 60) "$it min" else "${it / 60} h" }
                    // A missing or JSON-null "respuesta" shows a dash. Hours use integer division,
                    // so 135 minutes shows "2 h".
                    addView(texto("⏱️ responde en $esperaTxt", 12f, TEXTO).apply { background = fondo(0xFFF3F6FA.toInt(), 8); setPadding(dp(8), dp(5), dp(8), dp(5)) },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
                    addView(texto("↩️ deshechas: ${m.optInt("deshechas")}", 12f, TEXTO).apply { background = fondo(0xFFF3F6FA.toInt(), 8); setPadding(dp(8), dp(5), dp(8), dp(5)) },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }, lp(top = 6))
                // A missing "cuenta" is sent as 0.
                setOnClickListener { startActivity(Intent(this@ResumenEquipoActivity, FichaAyudanteActivity::class.java).putExtra("cuenta", m.optInt("cuenta"))) }
            }, lp(bottom = 8))
        }
        raw.addView(texto("«Deshechas» = las que tú has vuelto atrás: si alguien tiene muchas, quizá necesite que le expliques los criterios.", 11.5f, MUTE)
            .apply { setPadding(dp(4), dp(4), dp(4), 0) })
    }
}
