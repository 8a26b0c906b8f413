/*
 * The weather screen for outdoor work. It paints from the cached forecast (Tiempo.guardada) at
 * once and asks for a fresh one on a worker thread the first time (⟳ forces it); the reply or its
 * error line repaints the screen. The town is chosen with Tiempo.elegirMunicipio, the warning
 * limits are set with Tiempo.ponerLimites.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/** El tiempo para trabajar fuera: pueblo, consejo, horas y días. */
class TiempoActivity : Segura() {
    /**
     * Whether a forecast has already been asked for; construir runs again after every reply, and
     * without this each repaint would start another request.
     */
    private var pedido = false
    /**
     * Holds the last error line from Tiempo.actualizar, painted in red above the forecast; null
     * shows nothing.
     */
    private var error: String? = null

    override fun construir() {
        // The action icon always asks, with forzar=true, whatever pedido says.
        val raiz = pantalla("El tiempo", "Para trabajar fuera", accionIcono = { pedir(true) })
        val cab = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = Tiempo.fondoAzul(this@TiempoActivity, 18)
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }
        cab.addView(texto("📍 " + Tiempo.nombre(this).ifEmpty { "Sin pueblo" }, 20f, Color.WHITE, true))
        cab.addView(texto("Vaultia no usa el GPS: el pueblo lo eliges tú.", 12.5f, 0xDDFFFFFF.toInt()))
        cab.addView(botonClaro(if (Tiempo.municipio(this).isEmpty()) "📍  Elegir mi pueblo" else "📍  Cambiar de pueblo") {
            // Once a town is chosen, pedido and the error are cleared so the repaint asks for the
            // new town's forecast.
            Tiempo.elegirMunicipio(this) { error = null; pedido = false; construir() }
        }, lp(top = 10))
        raiz.addView(cab, lp(bottom = 8))
        // With no town chosen, the screen stops after the header and no request is made.
        if (Tiempo.municipio(this).isEmpty()) {
            raiz.addView(texto("Elige tu pueblo y verás, hora a hora, si conviene trabajar en la calle.", 14f, MUTE))
            return
        }
        // Only the first paint with a town starts a fetch; the reply's repaint finds pedido true
        // and does not loop.
        if (!pedido) { pedido = true; pedir(false) }
        error?.let { raiz.addView(texto(it, 13.5f, 0xFFB3261E.toInt()), lp(bottom = 6)) }
        // Paints the cached forecast at once; with none yet, shows the loading line and waits for
        // pedir's repaint.
        val d = Tiempo.guardada(this)
        if (d == null) {
            raiz.addView(texto("Cargando la previsión…", 14f, MUTE))
            return
        }

        // Hoy y mañana: el consejo del día, en el color de su veredicto.
        for ((nombre, t) in listOf("Hoy" to Trabajo.hoy() + 3_600_000L, "Mañana" to Trabajo.hoy() + 25 * 3_600_000L)) {
            // The two instants are Trabajo.hoy() plus one hour and plus 25 hours, and the same
            // instant is passed to Tiempo.diaDe for the icon.
            val (estado, consejo) = Tiempo.consejo(this, d, t)
            // The colour comes from the verdict's prefix: "Sin…" is grey, "Buen…" is
            // VEREDICTOS[0], "Mal…" is VEREDICTOS[2], and anything else is VEREDICTOS[1].
            val color = when {
                estado.startsWith("Sin") -> MUTE
                estado.startsWith("Buen") -> Tiempo.VEREDICTOS[0].second
                estado.startsWith("Mal") -> Tiempo.VEREDICTOS[2].second
                else -> Tiempo.VEREDICTOS[1].second
            }
            // A missing day or an empty "cielo" falls back to 🌤️.
            raiz.addView(fila(color, Tiempo.diaDe(d, t)?.optString("cielo")?.ifEmpty { null } ?: "🌤️",
                "$nombre · $estado", consejo, ""))
        }

        // Hora a hora, desde la hora en curso.
        raiz.addView(seccion("Hora a hora"))
        // The cut-off is one hour back, so the hour in progress stays: at 10:20, an hour stamped
        // 10:00 is later than 09:20 and is kept, while 09:00 is dropped.
        val ahora = System.currentTimeMillis() - 3_600_000L
        val horas = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for (h in Tiempo.horas(d).filter { it.optLong("t") > ahora }) {
            val t = h.optLong("t")
            horas.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                background = fondo(TARJETA, 12); setPadding(dp(8), dp(6), dp(8), dp(6))
                addView(texto(Tiempo.diaSemana(t), 11f, MUTE))
                addView(texto("${Tiempo.horaDe(t)} h", 13.5f, TEXTO, true))
                addView(texto(h.optString("cielo"), 18f))
                addView(texto("${h.optInt("temp")}°", 14f, TEXTO, true))
                addView(texto("💧${h.optInt("lluvia")} %", 11.5f, MUTE))
                addView(texto("💨${h.optInt("viento")}", 11.5f, MUTE))
                addView(View(this@TiempoActivity).apply {
                    // A small square coloured by that hour's Tiempo.veredicto, used as an index
                    // into VEREDICTOS.
                    background = fondo(Tiempo.VEREDICTOS[Tiempo.veredicto(this@TiempoActivity, h)].second, 5)
                }, LinearLayout.LayoutParams(dp(10), dp(10)).apply { topMargin = dp(4) })
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(6) })
        }
        raiz.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(horas) })

        raiz.addView(seccion("Los próximos días"))
        for (dia in Tiempo.dias(d)) {
            val f = dia.optLong("fecha")
            raiz.addView(fila(Tiempo.AZUL, dia.optString("cielo").ifEmpty { "·" }, Tiempo.diaSemana(f, corto = false),
                "${dia.optInt("max")}° / ${dia.optInt("min")}° · 💧 ${dia.optInt("lluvia")} % · 💨 ${dia.optInt("viento")} km/h", ""))
        }

        raiz.addView(seccion("Avisos"))
        raiz.addView(fila(0xFFF9A825.toInt(), "⚠️", "Cuándo avisar",
            "Ojo desde ${Tiempo.lluviaOjo(this)} % de lluvia o ${Tiempo.vientoOjo(this)} km/h de viento; " +
                "mejor no desde ${Tiempo.lluviaNo(this)} % o ${Tiempo.vientoNo(this)} km/h.") { limites() })
        // Tiempo.edad is divided by 60000 to give whole minutes, so 330000 ms shows as 5 min; the
        // source shows AEMET when "fuente" is empty.
        raiz.addView(texto("${d.optString("fuente").ifEmpty { "AEMET" }} · hace ${Tiempo.edad(this) / 60_000} min",
            11.5f, MUTE).apply { gravity = Gravity.END }, lp(top = 12))
    }

    /** Pide la previsión en un hilo y repinta con lo que haya (o con el error). */
    private fun pedir(forzar: Boolean) {
        // The worker thread gets the application context, not the activity.
        val app = applicationContext
        Thread {
            val e = Tiempo.actualizar(app, forzar)
            // Skipped if the activity is finishing; otherwise the returned string becomes the
            // error line (null clears it) and the screen is repainted.
            runOnUiThread { if (!isFinishing) { error = e; construir() } }
        }.start()
    }

    private fun limites() {
        // Four numeric fields filled with the current limits, in the same order that ponerLimites
        // takes them below.
        val campos = listOf(
            "Lluvia: ojo desde (%)" to Tiempo.lluviaOjo(this), "Lluvia: mejor no desde (%)" to Tiempo.lluviaNo(this),
            "Viento: ojo desde (km/h)" to Tiempo.vientoOjo(this), "Viento: mejor no desde (km/h)" to Tiempo.vientoNo(this),
        ).map { (pista, v) -> campo(pista, valor = "$v", numerico = true) }
        val caja = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
            // Each field's hint is also shown as a label above it.
            campos.forEach { c -> addView(texto(c.hint.toString(), 13f, MUTE)); addView(c, lp(bottom = 6)) }
        }
        AlertDialog.Builder(this).setTitle("⚠️ Cuándo avisar").setView(caja)
            .setPositiveButton("Guardar") { _, _ ->
                val n = campos.map { it.text.toString().trim().toIntOrNull() }
                // If any box is blank or not a whole number, nothing is saved.
                if (n.any { it == null }) { aviso("Cuándo avisar", "Escribe un número en cada casilla."); return@setPositiveButton }
                Tiempo.ponerLimites(this, n[0]!!, n[1]!!, n[2]!!, n[3]!!)
                // Repaints so the Avisos row shows the new limits.
                construir()
            }.setNegativeButton("Cancelar", null).show()
    }
}
