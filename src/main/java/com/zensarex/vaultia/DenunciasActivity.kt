/*
 * Builds the admin's report inbox as a single screen that construir() rebuilds from scratch each
 * time. Two fields hold the state: que names the selected tab and datos holds the last server
 * response. Clearing datos and calling construir() makes Empleo.llamar fetch again, and its
 * callback stores the result and rebuilds. A response is drawn only when its "que" field matches
 * the current tab. Every action on a row calls an Admin helper and then restarts the same
 * fetch-and-rebuild cycle.
 */
package com.zensarex.vaultia

import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bandeja de denuncias para el admin de la instancia.
 *
 * Pestañas: NUEVAS, ARCHIVADAS y SUSPENDIDAS (cuentas suspendidas, que se
 * pueden reactivar).
 */
class DenunciasActivity : Segura() {

    override val rehacerAlVolver = false
    /**
     * Holds "nuevas", "archivadas" or "suspendidas". It is sent as the &que= parameter and
     * compared with the "que" field of the response.
     */
    private var que = "nuevas"
    private var datos: JSONObject? = null

    override fun construir() {
        // takeIf drops a zero count so the subtitle gets no suffix. A count of 1 gives
        // "Administración · 1 nueva" and 3 gives "· 3 nuevas". A count of 0, or no data yet,
        // leaves just "Administración".
        val nuevas = datos?.optInt("nuevas")?.takeIf { it > 0 }
        val sub = "Administración" + (nuevas?.let { " · $it ${if (it == 1) "nueva" else "nuevas"}" } ?: "")
        val raiz = pantalla("Denuncias", sub, atras = true)

        // pestañas: solo nuevas y suspendidas muestran contador
        val pestanas = FlowLayout(this)
        listOf("nuevas" to "Nuevas", "archivadas" to "Archivadas",
            "suspendidas" to "Suspendidas").forEach { (k, lbl) ->
            val conteo = when {
                // Counts come from whatever response is loaded. Because a tab switch clears datos,
                // the counts disappear while the new tab loads.
                k == "nuevas" -> datos?.let { " (${it.optInt("nuevas")})" } ?: ""
                k == "suspendidas" -> datos?.let { " (${it.optInt("suspendidas")})" } ?: ""
                else -> ""
            }
            pestanas.addView(Empleo.chip(this, lbl + conteo, k == que) {
                // Clearing datos sends the rebuild through the loading branch, which fetches the
                // newly selected tab.
                que = k; datos = null; construir()
            })
        }
        raiz.addView(pestanas)

        val d = datos
        // If the tab changes while a request is in flight, the older reply fails this check. The
        // screen then shows the loading text and requests the current tab again.
        if (d == null || d.optString("que") != que) {
            raiz.addView(texto("Cargando…", 14f, MUTE))
            Empleo.llamar(this, "social_admin_denuncias", null, "&que=$que") { r ->
                datos = r; construir()
            }
            // Stops here so nothing is drawn from stale data. The callback's construir() redraws
            // the whole screen.
            return
        }

        val lista = d.optJSONArray("lista") ?: JSONArray()
        if (lista.length() == 0) raiz.addView(texto(
            when (que) {
                "nuevas" -> "No hay denuncias nuevas. 👌"
                "archivadas" -> "No hay denuncias archivadas."
                else -> "No hay ninguna cuenta suspendida."
            }, 14f, MUTE
        ).apply { setPadding(dp(this@DenunciasActivity, 4), dp(this@DenunciasActivity, 10),
            dp(this@DenunciasActivity, 4), 0) })

        for (i in 0 until lista.length()) {
            val de = lista.getJSONObject(i)

            // Suspended accounts appear as a compact row instead of a card. Tapping the row
            // reactivates the account by "cuenta" and then refetches.
            if (que == "suspendidas") {
                raiz.addView(fila(this, 0xFFB3261E.toInt(), "⛔",
                    "@" + de.optString("alias"),
                    "${de.optInt("denuncias")} ${if (de.optInt("denuncias") == 1) "denuncia" else "denuncias"} · toca para reactivar",
                    "▶️"
                ) { Admin.reactivar(this, de.optInt("cuenta"), de.optString("alias")) {
                    datos = null; construir()
                } })
                continue
            }

            val card = tarjeta(this)
            // Only new reports get the tighter padding and the TARJETA background. Archived ones
            // keep the default look that tarjeta gives them.
            if (que == "nuevas") {
                card.setPadding(dp(this, 14), dp(this, 10), dp(this, 12), dp(this, 10))
                card.background = fondo(TARJETA, 16)
            }

            val cab = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            cab.addView(
                texto(
                    (if (que == "nuevas") "NUEVA · " else "Archivada · ") + Admin.hace(de.optLong("creado")),
                    12f, if (que == "nuevas") 0xFFB3261E.toInt() else MUTE, que == "nuevas"
                ),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
            cab.addView(texto("de @" + de.optString("de"), 12f, MUTE))
            card.addView(cab)

            card.addView(
                texto(
                    "Contra @" + de.optString("contra") +
                            (if (de.optBoolean("suspendida")) "  ⛔ SUSPENDIDA" else ""),
                    15.5f, TEXTO, true
                ).apply { setPadding(0, dp(this@DenunciasActivity, 3), 0, 0) }
            )
            // aviso de reincidencia
            if (de.optInt("contra_total") > 1)
                card.addView(
                    texto(
                        "Tiene ${de.optInt("contra_total")} denuncias en total",
                        12.5f, 0xFFB9531A.toInt(), true
                    )
                )
            card.addView(
                texto("«" + de.optString("motivo") + "»", 14f, TEXTO)
                    .apply { setPadding(0, dp(this@DenunciasActivity, 3), 0, 0) }
            )

            val acc = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // The Archive button appears only on the Nuevas tab. Archived reports offer only
            // Suspend or Reactivate.
            if (que == "nuevas")
                acc.addView(
                    botonClaro(this, "📁  Archivar") {
                        Admin.archivar(this, de.optInt("id")) { datos = null; construir() }
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { marginEnd = dp(this@DenunciasActivity, 6) }
                )
            // The report's "suspendida" flag chooses the button. Suspending also passes the report
            // "id" along with the account and alias.
            if (de.optBoolean("suspendida"))
                acc.addView(
                    crearBoton(this, "▶️  Reactivar", 0xFF2E7D32.toInt()) {
                        Admin.reactivar(
                            this,
                            de.optInt("cuenta"), de.optString("contra")
                        ) { datos = null; construir() }
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
            else
                acc.addView(
                    crearBoton(this, "⛔  Suspender", 0xFFB3261E.toInt()) {
                        Admin.suspender(
                            this, de.optInt("cuenta"), de.optString("contra"),
                            de.optInt("id")
                        ) { datos = null; construir() }
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
            // The action row is added last, below the motive, with a top margin.
            card.addView(acc, lp(top = 8))
            raiz.addView(card, lp(bot = 8))
        }

        // This footer appears under every list that gets drawn. It never appears while loading,
        // because of the early return above.
        raiz.addView(
            texto(
                "Los mensajes van cifrados: solo ves lo que escribió quien denuncia. " +
                        "Suspender = no puede escribir y nadie le encuentra; se puede deshacer.",
                11.5f, MUTE
            ).apply { setPadding(dp(this@DenunciasActivity, 4), dp(this@DenunciasActivity, 6),
                dp(this@DenunciasActivity, 4), 0) }
        )
    }
}
