/*
 * Shows the daily objectives in three places: a counter chip that opens DinoObjetivosActivity, a
 * lookup of progress on chosen objectives, and pop-up cards for objectives just completed.
 * Everything reads the "objetivos" object of the state passed in. The cards let the player claim a
 * reward through Dino.hacer. When the screen behind is DinoValleActivity, the returned state is
 * repainted there.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

object DinoObjetivos {

    /** Grado de cada misión con el color de su sello. */
    val GRADO = listOf(
        "FÁCIL" to 0xFF2E7D32.toInt(),
        "MEDIO" to 0xFF1E88E5.toInt(),
        "DIFÍCIL" to 0xFF8E24AA.toInt(),
    )

    /** Chip con el contador de objetivos; al tocarlo abre la pantalla de objetivos. */
    fun boton(a: Activity, e: JSONObject): View? {
        // No "objetivos" block means no chip, and callers receive null.
        val obj = e.optJSONObject("objetivos") ?: return null
        val box = FrameLayout(a)
        val b = a.texto("📋 Objetivos ${obj.optInt("hechos")}/3" +
            if (obj.optInt("racha") > 0) "  ·  🔥 ${obj.optInt("racha")}" else "", 13f, TEXTO, true).apply {
            background = a.fondo(Color.WHITE, 14)
            setPadding(dp(a, 11), dp(a, 5), dp(a, 11), dp(a, 5)); elevation = dp(a, 2).toFloat()
        }
        box.addView(b, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(a, 4), dp(a, 4), 0) })
        // A "nuevo" objective adds a small red dot in the top-end corner, overlapping the chip's 4
        // dp margin.
        if (obj.optBoolean("nuevo")) box.addView(View(a).apply {
            background = a.fondo(0xFFB3261E.toInt(), 7, Color.WHITE); elevation = dp(a, 3).toFloat()
        }, FrameLayout.LayoutParams(dp(a, 13), dp(a, 13), Gravity.TOP or Gravity.END))
        box.setOnClickListener { a.startActivity(Intent(a, DinoObjetivosActivity::class.java)) }
        return box
    }

    /** Primer objetivo no hecho cuya id está entre ids, junto con su contador n/total. */
    fun contador(e: JSONObject?, vararg ids: String): Pair<JSONObject, String>? =
        e?.optJSONObject("objetivos")?.optJSONArray("lista")?.let { arr ->
            (0 until arr.length()).firstNotNullOfOrNull { i ->
                val o = arr.getJSONObject(i)
                // Only the first matching objective that is not done is returned, e.g. n 2 of
                // total 5 gives "2/5"; null when e, the list or any match is missing.
                if (o.optString("id") in ids && !o.optBoolean("hecho")) o to "${o.optInt("n")}/${o.optInt("total")}"
                else null
            }
        }

    /** Tarjeta por cada objetivo cumplido, con botón para recoger el premio;
     *  se retira sola a los 6 segundos. */
    fun avisar(a: Activity, hechos: JSONArray) {
        val root = a.findViewById<FrameLayout>(android.R.id.content) ?: return
        Sonidos.sonar(a, "ganar")
        for (n in 0 until hechos.length()) {
            val o = hechos.getJSONObject(n)
            val card = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                elevation = dp(a, 10).toFloat(); background = a.fondo(Color.WHITE, 18, 0xFF2E7D32.toInt())
                setPadding(dp(a, 12), dp(a, 10), dp(a, 10), dp(a, 10))
            }
            card.addView(a.texto("✅", 30f, TEXTO),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(a, 10) })
            val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL
                addView(a.texto("¡OBJETIVO CUMPLIDO!", 11.5f, 0xFF1B5E20.toInt(), true))
                addView(a.texto("${o.optString("ic")} ${o.optString("txt")}", 14.5f, TEXTO, true))
                addView(a.texto("🎁 ${o.optString("premio")}", 12.5f, MUTE)) }
            card.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Recoger pide el premio al servidor, repinta el valle si es la
            // pantalla de detrás y retira la tarjeta.
            var quitar = {}
            card.addView(crearBoton(a, "Recoger", 0xFF2E7D32.toInt()) {
                Dino.hacer(a, "obj_recoger", JSONObject().put("obj", o.optInt("idx")), true) {
                    (a as? DinoValleActivity)?.run { pintarEstado(it) }
                }
                // The card is dismissed at once, without waiting for the server's reply.
                quitar()
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val parms = FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply {
                // Cards stack 92 dp apart from 64 dp down, so the third card (n = 2) sits at 248
                // dp.
                setMargins(dp(a, 12), dp(a, 64 + n * 92), dp(a, 12), 0)
            }
            root.addView(card, parms)
            card.translationY = -dp(a, 200).toFloat(); card.animate().translationY(0f).setDuration(350).start()
            quitar = {
                card.animate().translationY(-dp(a, 220).toFloat()).alpha(0f).setDuration(300)
                    .withEndAction { root.removeView(card) }.start()
            }
            // The parent check skips the automatic dismissal when the card has already been
            // removed.
            card.postDelayed({ if (card.parent != null) quitar() }, 6000)
        }
    }
}
