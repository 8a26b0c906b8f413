/*
 * Ticks every second to show the remaining time on reloj, and on expiry shows 0 and sends the
 * timeout play through activity.mandar.
 */
package com.zensarex.vaultia

import android.os.CountDownTimer
import android.widget.TextView
import org.json.JSONObject

/** Cuenta atrás: si se agota el tiempo, se manda la respuesta -1. */
class SaberCuentaAtras(
    milis: Long, private val reloj: TextView,
    private val activity: JuegoActivity, private val p: JSONObject
) : CountDownTimer(milis, 1000) {
    /**
     * The +1 keeps the count above 0 during ticks, so 400 ms shows 1.
     */
    override fun onTick(ms: Long) { reloj.text = "\u23F1 ${ms / 1000 + 1}" }
    override fun onFinish() {
        reloj.text = "\u23F1 0"
        activity.mandar(Juegos.jugar(p, JSONObject().put("r", -1)))
    }
}
