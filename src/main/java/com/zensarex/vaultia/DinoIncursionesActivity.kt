/*
 * The raids screen: the map (IncursionesMapa) with the state's zones and the teams out travelling, a tap on a zone
 * opens its sheet to send a team (DinoIncursiones.detalle), and the list of the teams out with their countdown.
 * A team that is back shows "Recoger": "inc_recoger" brings its loot (DinoIncursiones.botin). While the screen is
 * resumed a tic counts down every second and, when a team gets back, reloads the state once.
 */
package com.zensarex.vaultia

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Las incursiones: el mapa, los equipos fuera y su botín.
 */
class DinoIncursionesActivity : Segura() {
    private var caja: LinearLayout? = null
    private val handler = Handler(Looper.getMainLooper())
    /** Texto de la cuenta atrás y fin (elapsedRealtime en ms) de cada equipo que aún no ha vuelto. */
    private val cuentas = ArrayList<Pair<TextView, Long>>()
    private var pidiendo = false
    private val tic = object : Runnable {
        override fun run() { contar(); handler.postDelayed(this, 1000) }
    }

    override fun construir() {
        caja = pantalla("Incursiones", "Manda equipos a buscar fósiles", volver = true)
        Dino.estado?.let { pintar(it) }
        Dino.llamar(this, JSONObject().put("a", "ver")) { r, err ->
            if (err != null) aviso("DinoValle", err) else r?.optJSONObject("e")?.let { pintar(it) }
        }
    }

    override fun onResume() { super.onResume(); handler.removeCallbacks(tic); handler.post(tic) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(tic) }

    private fun contar() {
        var vuelto = false
        for ((txt, fin) in cuentas) {
            val q = ((fin - SystemClock.elapsedRealtime()) / 1000).toInt()
            if (q <= 0) vuelto = true else txt.text = "⏳ Vuelve en ${DinoIncursiones.reloj(q)}"
        }
        if (vuelto && !pidiendo) {
            pidiendo = true
            Dino.llamar(this, JSONObject().put("a", "ver")) { r, _ -> pidiendo = false; r?.optJSONObject("e")?.let { pintar(it) } }
        }
    }

    private fun pintar(e: JSONObject) {
        val c = caja ?: return
        val inc = e.optJSONObject("incursiones") ?: return
        c.removeAllViews(); cuentas.clear()
        if (!inc.optBoolean("abierto")) { finish(); return }
        c.addView(Dino.barra(this, e), lp(bottom = 8))
        val zonas = inc.optJSONArray("zonas") ?: JSONArray(); val fuera = inc.optJSONArray("fuera") ?: JSONArray()
        val ahora = SystemClock.elapsedRealtime()
        c.addView(IncursionesMapa(this).apply {
            destinos = (0 until zonas.length()).map { zonas.getJSONObject(it) }
            this.fuera = (0 until fuera.length()).map { fuera.getJSONObject(it) }
                .map { Triple(it.optString("dest"), ahora + it.optInt("quedan") * 1000L, it.optInt("seg")) }
            alTocar = { z -> DinoIncursiones.detalle(this@DinoIncursionesActivity, e, z) { pintar(it) } }
        }, LinearLayout.LayoutParams(-1, dp(300)))
        c.addView(texto("Toca una zona del mapa para mandar un equipo (${fuera.length()} de ${inc.optInt("equipos", 3)} fuera).",
            12.5f, MUTE), lp(top = 6))

        c.addView(seccion("🚙 Equipos fuera"))
        if (fuera.length() == 0) c.addView(texto("Ninguno: todos en el campamento.", 13.5f, MUTE))
        for (i in 0 until fuera.length()) {
            val x = fuera.getJSONObject(i)
            val z = (0 until zonas.length()).map { zonas.getJSONObject(it) }.firstOrNull { it.optString("id") == x.optString("dest") } ?: JSONObject()
            val quien = Dino.todosLosDinos(e).map { it.second }.firstOrNull { it.optInt("id") == x.optInt("dino") }
            val fila = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = fondo(DinoIncursiones.color(z) and 0x33FFFFFF, 14); setPadding(dp(10), dp(8), dp(10), dp(8))
            }
            fila.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(texto("${z.optString("ic")} ${z.optString("nombre")}", 14.5f, TEXTO, true))
                addView(texto(quien?.let { "Con ${it.optString("nombre")}" } ?: "El equipo solo", 12f, MUTE))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (x.optInt("quedan") > 0) {
                val txt = texto("", 13.5f, 0xFFE65100.toInt(), true)
                fila.addView(txt); cuentas += txt to ahora + x.optInt("quedan") * 1000L
            } else fila.addView(crearBoton("🎒 Recoger", 0xFF2E7D32.toInt()) { recoger(x.optInt("id")) })
            c.addView(fila, lp(bottom = 6))
        }
        c.addView(texto("Cada zona se abre con un nivel del parque. Traen piezas de fósil, dinero y, a veces, un huevo.",
            12f, MUTE), lp(top = 6))
        contar()
    }

    private fun recoger(id: Int) {
        Dino.llamar(this, JSONObject().put("a", "inc_recoger").put("id", id)) { r, err ->
            if (err != null) { aviso("Incursiones", err); return@llamar }
            r?.optJSONObject("e")?.let { pintar(it) }
            DinoIncursiones.botin(this, r ?: return@llamar)
        }
    }
}
