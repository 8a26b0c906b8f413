/*
 * Admin screen showing account and usage figures from the social_admin_usuarios call. The first
 * construir finds no data, shows "Cargando…" and starts the call; the callback stores the JSON in
 * datos and calls construir again, which then draws the cards. Those cards are headline counts, a
 * 30-day sign-up bar chart, a funnel of bars scaled to its first step, and the week's most played
 * games. Missing keys become zeros or empty arrays.
 */
package com.zensarex.vaultia

import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

// Usuarios y uso (para el administrador): las cifras vienen de
// social_admin_usuarios.
class UsuariosAdminActivity : Segura() {
    /**
     * Null until the call returns; its state decides whether construir loads or draws.
     */
    private var datos: JSONObject? = null
    override val rehacerAlVolver = false

    override fun construir() {
        val scroll = pantalla("Usuarios y uso", "Administración · datos de la web", admin = true)
        val d = datos
        // This branch returns early so the cards below are only built once datos has a value.
        if (d == null) {
            scroll.addView(texto("Cargando…", 14f, MUTE))
            Empleo.llamar(this, "social_admin_usuarios", null) {
                datos = it
                construir()
            }
            return
        }
        with(Admin) {
            scroll.addView(fila3(
                cifra(nf.format(d.optInt("cuentas")), "Cuentas", 0xFF2F6FB0.toInt()),
                cifra("+${d.optInt("altas_hoy")}", "Altas hoy", 0xFF1B5E20.toInt()),
                cifra(nf.format(d.optInt("activos_hoy")), "Activos hoy", 0xFFB9531A.toInt())
            ), lp(abajo = 8))
            // Each entry is read as an object with an "n" count; the chart gets one bar per day.
            val dias = d.optJSONArray("dias") ?: JSONArray()
            scroll.addView(tarjeta().apply {
                addView(texto("📈 Altas por día · 30 días (${d.optInt("altas_7")} esta semana)", 13f, TEXTO, true))
                addView(barras((0 until dias.length()).map { dias.getJSONObject(it).optInt("n") },
                    0xFF2F6FB0.toInt(), 76, dias.length() - 1),
                    lp(arriba = 8))
                addView(LinearLayout(this@UsuariosAdminActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // The first day's date sits on the left; its weight of 1 pushes "hoy" to the
                    // right edge under the last bar.
                    addView(texto(dias.optJSONObject(0)?.optString("dia") ?: "", 11f, MUTE),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(texto("hoy", 11f, MUTE))
                })
            }, lp(abajo = 8))
            val embudo = d.optJSONArray("embudo") ?: JSONArray()
            scroll.addView(tarjeta().apply {
                addView(texto("🧭 De la app al uso", 13f, TEXTO, true))
                // The funnel is scaled to the first step's count, at least 1 to avoid dividing by
                // zero; with 200 at the top, a row of 50 fills 25%.
                val maximo = max(1, embudo.optJSONArray(0)?.optInt(1) ?: 1)
                val colores = listOf(0xFF2E7D32.toInt(), 0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFF8E24AA.toInt(), 0xFFF5A623.toInt())
                for (i in 0 until embudo.length()) {
                    val fila = embudo.getJSONArray(i)
                    // Each row is read as [label, count]; colors repeat after five rows, so the
                    // sixth reuses the first.
                    addView(medidor(fila.optString(0), nf.format(fila.optInt(1)),
                        fila.optInt(1) * 100 / maximo, colores[i % colores.size]))
                }
            }, lp(abajo = 8))
            val juegos = d.optJSONArray("juegos") ?: JSONArray()
            scroll.addView(tarjeta().apply {
                addView(texto("🎲 Lo más jugado esta semana", 13f, TEXTO, true))
                // Otherwise builds text such as "juego 12 · juego 5" from each entry's name and
                // count.
                val partJuegos = if (juegos.length() == 0) "Aún no se ha jugado ninguna partida esta semana."
                else (0 until juegos.length()).joinToString(" · ") {
                    val o = juegos.getJSONObject(it)
                    "${o.optString("juego")} ${o.optInt("n")}"
                }
                addView(texto(partJuegos, 14f, TEXTO).apply { setPadding(0, dp(4), 0, 0) })
            })
            scroll.addView(texto("La ficha de cada usuario (móvil, último uso, quién le invitó…) " +
                "sigue en la web: Administración › Usuarios de Vaultia.", 11.5f, MUTE)
                .apply { setPadding(dp(4), dp(8), dp(4), 0) })
        }
    }
}
