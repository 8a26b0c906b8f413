/*
 * Asks the player for a gift code in a dialog, sends it through Dino.llamar and, on success, shows
 * the prize in a second dialog whose icon pops in from a tenth of its size. The caller's listo
 * callback receives the state object carried in the reply so screens can refresh after a redeem,
 * while errors only show a notice.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Canje de códigos de regalo de DinoValle: se escribe el código, se envía al
 * servidor y el premio recibido se muestra con una pequeña animación.
 */
object DinoCodigos {

    fun pedir(a: Activity, listo: (JSONObject) -> Unit) {
        // The flag only asks the keyboard for capitals; the code sent is the trimmed input as
        // typed, not upper-cased.
        val ed = a.campo("Escribe el código", false).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            isSingleLine = true
        }
        val cont = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(20), a.dp(6), a.dp(20), 0)
            addView(a.texto("Si tienes un código de regalo de DinoValle, escríbelo " +
                    "aquí. Cada código se puede canjear una vez.", 13f, MUTE),
                    a.lp(bottom = 8))
            addView(ed)
        }
        AlertDialog.Builder(a)
            .setTitle("🎟️ Canjear un código")
            .setView(cont)
            .setPositiveButton("Canjear") { _, _ ->
                val c = ed.text.toString().trim()
                // Blank or whitespace-only input closes the dialog without sending any request.
                if (c.isEmpty()) return@setPositiveButton
                Dino.llamar(a, JSONObject().put("a", "canjear").put("codigo", c)) { r, err ->
                    if (err != null) { a.aviso("🎟️ Código", err); return@llamar }
                    // A reply without canje falls back to an empty object, so the icon defaults to
                    // 🎁 and the code and prize lines show as empty text.
                    val gana = r?.optJSONObject("canje") ?: JSONObject()
                    Sonidos.sonar(a, "ganar")
                    val caja = LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                        setPadding(a.dp(18), a.dp(14), a.dp(18), a.dp(6))
                        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            intArrayOf(0xFFFFF59D.toInt(), 0xFFFFB300.toInt()))
                    }
                    val ic = a.texto(gana.optString("ic", "🎁"), 84f, TEXTO).apply {
                        gravity = Gravity.CENTER; scaleX = 0.1f; scaleY = 0.1f }
                    caja.addView(ic)
                    caja.addView(a.texto("¡Código canjeado!", 21f, 0xFF4E342E.toInt(), true)
                        .apply { gravity = Gravity.CENTER })
                    caja.addView(a.texto(gana.optString("codigo"), 12.5f, 0xFF5D4037.toInt())
                        .apply { gravity = Gravity.CENTER
                        typeface = Typeface.MONOSPACE },
                        a.lp(bottom = 8))
                    caja.addView(a.texto(gana.optString("premio"), 17f, TEXTO, true)
                        .apply { gravity = Gravity.CENTER; background = a.fondo(Color.WHITE, 14)
                            setPadding(a.dp(10), a.dp(10), a.dp(10), a.dp(10)) },
                        a.lp(bottom = 6))
                    // The match is case-sensitive, so only a prize text containing lowercase huevo
                    // adds the hint line.
                    if (gana.optString("premio").contains("huevo"))
                        caja.addView(a.texto("🥚 El huevo te espera en Huevos, como un regalo.",
                            12.5f, 0xFF4E342E.toInt()).apply { gravity = Gravity.CENTER },
                            a.lp(bottom = 6))
                    AlertDialog.Builder(a).setView(caja)
                        .setPositiveButton("¡Genial!", null).show()
                    // Starting after show makes the growth visible: from 0.1 to full size over 650
                    // ms, overshooting with tension 2.5.
                    ic.animate().scaleX(1f).scaleY(1f).setDuration(650)
                        .setInterpolator(OvershootInterpolator(2.5f)).start()
                    // listo runs only when the reply carries an e object; otherwise the prize
                    // dialog is the only effect.
                    listo(r?.optJSONObject("e") ?: return@llamar)
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }
}
