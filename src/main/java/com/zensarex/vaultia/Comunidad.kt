/*
 * Builds the square leading views for a community list, using a group's image or an emoji icon as
 * fallback, plus a logo box, and starts a group's chat. The avatar and the chat launcher both read
 * the conversation id from "conv", falling back to "id", so they point at the same chat.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject

object Comunidad {
    fun icono(a: Context, e: String, rol: String, tam: Int = 46): View =
        texto(a, e.ifEmpty { "👥" }, tam * 0.42f, Color.WHITE).apply {
            gravity = Gravity.CENTER
            // Role "avisos" gets the darker green, and the corner radius is 28% of the size, so 46
            // gives 12.
            background = fondo(a, if (rol == "avisos") 0xFF1B5E20.toInt() else 0xFF00897B.toInt(), (tam * 0.28).toInt())
            layoutParams = LinearLayout.LayoutParams(dp(a, tam), dp(a, tam)).apply { marginEnd = dp(a, 12) }
        }

    fun imagen(a: Context, g: JSONObject, tam: Int = 46): View =
        if (g.optString("imagen").isEmpty()) icono(a, g.optString("icono"), g.optString("rol"), tam)
        else avatarVista(a, Avatar.deGrupo(g.optInt("conv", g.optInt("id")), g.optString("titulo"), g), tam).apply {
            // Keeps the size params avatarVista set, read as LinearLayout.LayoutParams, and adds
            // the same 12dp end margin as icono.
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { marginEnd = dp(a, 12) }
        }

    fun logoCaja(a: Context, tam: Int): View = LinearLayout(a).apply {
        gravity = Gravity.CENTER
        background = fondo(a, Color.WHITE, (tam * .28).toInt(), 0xFFDDE3E0.toInt())
        elevation = dp(a, 1).toFloat()
        addView(logo(a, (tam * .8).toInt()))
        layoutParams = LinearLayout.LayoutParams(dp(a, tam), dp(a, tam)).apply { marginEnd = dp(a, 12) }
    }

    fun abrirChat(a: Activity, g: JSONObject) {
        a.startActivity(Intent(a, ChatActivity::class.java)
            .putExtra("conv", g.optInt("conv", g.optInt("id")))
            .putExtra("titulo", g.optString("titulo")))
    }
}
