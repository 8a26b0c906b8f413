/*
 * The duel's VS screen, reached from the arena and from a replay's rematch: my team (the state's duelos.equipo)
 * against the rival's in DinoDuelos.rival, pair by pair. "¡A luchar!" sends "duelo" to the server, which resolves the
 * whole duel; its answer goes to DinoDuelos.resultado and DinoPeleaActivity replays it. Without a rival (the process
 * was restarted) the screen closes at once.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mi equipo contra el del rival, y a luchar.
 */
class DinoDueloVsActivity : Segura() {
    private var pidiendo = false

    override fun construir() {
        val rv = DinoDuelos.rival ?: run { finish(); return }
        val d = Dino.estado?.optJSONObject("duelos") ?: JSONObject()
        val c = pantalla("Duelo", "Contra @${rv.optString("alias")}", volver = true)
        val mio = d.optJSONArray("equipo") ?: JSONArray(); val suyo = rv.optJSONArray("equipo") ?: JSONArray()

        c.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = fondo(0xFF4E342E.toInt(), 16); setPadding(dp(10), dp(12), dp(10), dp(12))
            for ((k, t) in listOf("Tu equipo\n⚔️ ${d.optInt("poder")}", "VS", "@${rv.optString("alias")}\n⚔️ ${rv.optInt("poder")}").withIndex())
                addView(texto(t, if (k == 1) 30f else 15f, if (k == 1) 0xFFFFCA28.toInt() else Color.WHITE, true)
                    .apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, if (k == 1) 0.6f else 1f))
        }, lp(abajo = 10))

        // por parejas: el primero de cada equipo contra el primero del otro, y así
        for (k in 0 until maxOf(mio.length(), suyo.length())) c.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = fondo(TARJETA, 14); setPadding(dp(6), dp(6), dp(6), dp(6))
            listOf(mio.optJSONObject(k), null, suyo.optJSONObject(k)).forEachIndexed { lado, x ->
                if (lado == 1) { addView(texto("⚔️", 18f, TEXTO).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(36), -2)); return@forEachIndexed }
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    if (x == null) addView(texto("—\nnadie", 13f, MUTE).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, dp(86)))
                    else {
                        addView(DinoDibujoVista(context, x.optString("esp"), true), LinearLayout.LayoutParams(-1, dp(50)))
                        addView(texto(x.optString("nombre"), 13.5f, TEXTO, true).apply { gravity = Gravity.CENTER; maxLines = 1 })
                        addView(texto("⚔️ ${x.optInt("poder")} · ${DinoDuelos.stats(x)}", 10.5f, MUTE).apply { gravity = Gravity.CENTER })
                    }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        }, lp(abajo = 6))
        if (mio.length() == 0) c.addView(texto("No tienes animales para luchar.", 13.5f, MUTE), lp(abajo = 6))

        c.addView(crearBoton("⚔️ ¡A luchar!", 0xFFC62828.toInt()) { luchar(rv) }, lp(arriba = 8, abajo = 8))
        c.addView(texto("Luchan por parejas y en orden. Gana el duelo quien gane más combates. " +
            "Para cambiar a los tuyos, «✏️ Cambiar el equipo» en la Arena.", 12f, MUTE), lp())
    }

    private fun luchar(rv: JSONObject) {
        if (pidiendo) return
        pidiendo = true
        Dino.llamar(this, JSONObject().put("a", "duelo").put("cuenta", rv.optInt("cuenta"))) { r, err ->
            pidiendo = false
            if (err != null) { aviso("Duelos", err); return@llamar }
            DinoDuelos.resultado = r?.optJSONObject("duelo") ?: return@llamar
            Sonidos.sonar(this, "carta")
            startActivity(Intent(this, DinoPeleaActivity::class.java))
            finish()
        }
    }
}
