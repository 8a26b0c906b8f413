/*
 * Shows a server status screen built from one JSON object that Empleo.llamar fetches under the key
 * "social_admin_servidor". construir runs twice. On the first pass datos is null, so it draws a
 * loading text and starts the request. The callback stores the reply and calls construir again,
 * which then draws a verdict banner, a card of gauges for disk, memory and processor, a card about
 * chat files and a chart of hourly requests. datos is the only state the screen keeps, and the
 * refresh icon clears it to repeat the whole cycle.
 */
package com.zensarex.vaultia

import android.view.Gravity
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** El servidor en el móvil: disco, memoria, procesador, archivos de los chats y peticiones por horas. */
class ServidorActivity : Segura() {

    override val rehacerAlVolver: Boolean = false

    /**
     * Last reply from the server. Null means nothing has been loaded yet, so construir fetches
     * instead of drawing the cards.
     */
    private var datos: JSONObject? = null

    override fun construir() {
        val raiz = pantalla("Servidor", "Administración · miweb.example", volver = true,
            accionIcono = { datos = null; construir() })
        val d = datos
        if (d == null) {
            raiz.addView(texto("Cargando…", 14f, MUTE))
            // The callback stores the reply and rebuilds. The return below keeps the cards from
            // reading a null object.
            Empleo.llamar(this, "social_admin_servidor", null) { r -> datos = r; construir() }
            return
        }
        // The banner is good only while disk stays under 85 and memory under 90. For example,
        // disco_pct 84 with mem_pct 95 gives the warning. The processor does not count. optInt
        // reads missing keys as 0, so an empty reply counts as healthy.
        val bien = d.optInt("disco_pct") < 85 && d.optInt("mem_pct") < 90

        // veredicto de un vistazo
        raiz.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = this@ServidorActivity.fondo(if (bien) VERDE_SUAVE else ROJO_SUAVE, 16)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            addView(context.texto(if (bien) "✅" else "⚠️", 24f, TEXTO).apply {
                setPadding(0, 0, dp(10), 0)
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(context.texto(if (bien) "Todo funciona" else "Hay que mirar el servidor",
                    15f, if (bien) 0xFF1B5E20.toInt() else 0xFFB3261E.toInt(), negrita = true))
                // bd_ms is printed as received, and a missing key shows as 0 ms.
                addView(context.texto("Comprobado ahora · la base de datos responde en " +
                    "${d.optInt("bd_ms")} ms", 12.5f, MUTE))
            })
        }, lp(bottom = 8))

        // disco / memoria / cpu con barrita
        raiz.addView(tarjeta().apply {
            addView(this@ServidorActivity.texto("💽 Disco, memoria y procesador", 13f, TEXTO, negrita = true))
            // Each gauge takes its percent both for the bar length and for the colour from
            // Admin.colorPct. The disk label adds the used and total sizes formatted by Admin.tam.
            addView(Admin.medidor(this@ServidorActivity, "Disco",
                "${d.optInt("disco_pct")} % · ${Admin.tam(d.optDouble("disco_usado"))} de " +
                Admin.tam(d.optDouble("disco_total")),
                d.optInt("disco_pct"), Admin.colorPct(d.optInt("disco_pct"))))
            addView(Admin.medidor(this@ServidorActivity, "Memoria", "${d.optInt("mem_pct")} %",
                d.optInt("mem_pct"), Admin.colorPct(d.optInt("mem_pct"))))
            addView(Admin.medidor(this@ServidorActivity, "Procesador", "${d.optInt("cpu_pct")} %",
                d.optInt("cpu_pct"), Admin.colorPct(d.optInt("cpu_pct"))))
        }, lp(bottom = 8))

        // archivos de los chats
        raiz.addView(tarjeta().apply {
            addView(this@ServidorActivity.texto("🗂️ Archivos de los chats", 13f, TEXTO, negrita = true))
            addView(this@ServidorActivity.texto(
                "${Admin.tam(d.optDouble("archivos_bytes"))} en ${Admin.nf.format(d.optInt("archivos"))} archivos " +
                    "· ${if (d.optInt("archivos_dias") > 0)
                        "se borran a los ${d.optInt("archivos_dias")} días"
                    else "no caducan"}", 13.5f, TEXTO).apply {
                setPadding(0, dp(4), 0, 0)
            })
            // The line naming who uses the most space appears only when mas_ocupa is non-empty.
            // optString gives an empty string for a missing key, so that case is skipped.
            if (d.optString("mas_ocupa").isNotEmpty())
                addView(this@ServidorActivity.texto("Quien más ocupa: ${d.optString("mas_ocupa")} · " +
                    Admin.tam(d.optDouble("mas_ocupa_bytes")), 12.5f, MUTE).apply {
                    setPadding(0, dp(3), 0, 0)
                })
        }, lp(bottom = 8))

        // peticiones por hora
        val horas = d.optJSONArray("horas") ?: JSONArray()
        raiz.addView(tarjeta().apply {
            addView(this@ServidorActivity.texto("📈 Peticiones de la app · 24 horas",
                13f, TEXTO, negrita = true))
            // Takes one total per entry, in the order the server sent them. getJSONObject throws
            // if an entry is not an object.
            val vals = (0 until horas.length()).map { horas.getJSONObject(it).optInt("total") }
            // The last argument is the index of the last value. It becomes -1 when horas is empty.
            addView(Admin.barras(this@ServidorActivity, vals, 0xFF00838F.toInt(), 84, vals.size - 1),
                lp(top = 8))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Shows the hour of the first entry and uses weight 1 so it takes the free width,
                // pushing the next label right. With no entries it reads only " h".
                addView(context.texto("${horas.optJSONObject(0)?.optString("hora") ?: ""} h",
                    11f, MUTE), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(context.texto("último minuto: ${d.optInt("ultimo_minuto")} peticiones",
                    11f, MUTE))
            })
        })

        raiz.addView(texto("Si el disco pasa del 85 % o AEMET deja de responder, te llega una notificación. " +
            "Cuántos días se guardan los archivos y borrar los caducados se hace en la web (Servidor de Vaultia).",
            11.5f, MUTE).apply {
            setPadding(dp(4), dp(8), dp(4), 0)
        })
    }
}
