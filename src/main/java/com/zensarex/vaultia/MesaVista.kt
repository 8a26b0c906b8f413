/*
 * A public table seen from above: the game in the middle and its chairs around it, taken or free.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONObject

/** Mesa redonda con sus sillas; alTocar recibe el número de silla (≥ sentados = libre). */
class MesaVista(c: Context) : FrameLayout(c) {
    var alTocar: ((Int) -> Unit)? = null

    fun poner(juego: String, sentados: List<JSONObject>, plazas: Int, mia: Boolean) {
        removeAllViews()
        val c = context
        // Rueda: the first child in the middle (the table), the chairs on the circle around it.
        val rueda = Rueda(c)
        rueda.addView(c.texto((Juegos.ICONOS[juego] ?: "🎲") + "\n" + Juegos.nombre(juego).substringBefore(" ("),
            14f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; setPadding(c.dp(8), 0, c.dp(8), 0)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF2E7D32.toInt()) }
        }, ViewGroup.LayoutParams(c.dp(118), c.dp(118)))
        for (i in 0 until maxOf(plazas, sentados.size)) {
            val j = sentados.getOrNull(i)
            val alias = j?.optString("alias").orEmpty()
            val silla = LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(c.dp(6), c.dp(4), c.dp(6), c.dp(4))
                // The opener may tap the others to remove them: their chairs get a frame.
                if (j == null || (mia && i > 0)) background = c.fondo(TARJETA, 12, LINEA)
                setOnClickListener { alTocar?.invoke(i) }
            }
            silla.addView(if (j == null) c.bola(0xFFBDBDBD.toInt(), "🪑", 40)
                else c.bola(colorDe(alias), inicial(alias), 40))
            silla.addView(c.texto(if (j == null) "libre" else "@$alias", 12.5f,
                if (j == null) MUTE else TEXTO, j != null).apply { gravity = Gravity.CENTER })
            // The opener sits first.
            if (i == 0 && j != null) silla.addView(c.texto("abre la mesa", 10.5f, MUTE).apply { gravity = Gravity.CENTER })
            rueda.addView(silla, ViewGroup.LayoutParams(-2, -2))
        }
        addView(rueda, LayoutParams(-1, -1))
    }
}
