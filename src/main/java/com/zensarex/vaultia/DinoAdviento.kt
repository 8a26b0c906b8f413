/*
 * Builds the optional Advent badge from the engine state JSON. It returns null unless an
 * "adviento" object exists with "activo" true. Otherwise it returns a FrameLayout holding a red
 * pill with the current day from "hoy", plus a gold dot in the top-end corner while "pendiente" is
 * true. Tapping the badge opens DinoAdvientoActivity, which reuses the ORO and ROJO_N colours for
 * its cells.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * Globito de Navidad. El permiso lo da el estado del motor
 * (.optJSONObject("adviento") con "activo"), no el reloj del teléfono.
 */
object DinoAdviento {
    /**
     * ARGB literals are Long in Kotlin, so toInt turns them into the signed Int colour values the
     * view APIs take.
     */
    val ORO = 0xFFF9A825.toInt()
    val ROJO_N = 0xFFC62828.toInt()

    /** Vista lista para inyectar si toca; null si no hay Adviento activo. */
    fun boton(a: Activity, e: JSONObject): View? {
        val adv = e.optJSONObject("adviento") ?: return null
        // optBoolean returns false when "activo" is absent, so a missing flag hides the badge just
        // like false does.
        if (!adv.optBoolean("activo")) return null  // solo existe en Navidad
        val c = a
        val wrap = FrameLayout(c)
        // optInt falls back to 0, so a state without "hoy" would label the badge "día 0".
        val bot = c.texto("🎄 Adviento · día ${adv.optInt("hoy")}", 13f, Color.WHITE, true).apply {
            background = c.fondo(ROJO_N, 14)
            setPadding(dp(c, 11), dp(c, 5), dp(c, 11), dp(c, 5))
            elevation = dp(c, 2).toFloat()
        }
        // Top and end margins pull the pill away from the corner, so the 13-unit dot placed at TOP
        // or END overlaps the pill's corner instead of covering its text.
        wrap.addView(bot, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(0, dp(c, 4), dp(c, 4), 0) })
        // Punto dorado mientras quede algún día pendiente de abrir.
        if (adv.optBoolean("pendiente")) {
            wrap.addView(View(c).apply {
                background = c.fondo(ORO, 7, Color.WHITE)
                elevation = dp(c, 3).toFloat()
            }, FrameLayout.LayoutParams(dp(c, 13), dp(c, 13), Gravity.TOP or Gravity.END))
        }
        // The listener is on the wrapper rather than the pill, covering the whole badge area
        // including the dot.
        wrap.setOnClickListener {
            a.startActivity(
                Intent(a, DinoAdvientoActivity::class.java)
            )
        }
        return wrap
    }
}
