/*
 * Animates a single-die Oca roll on activity.relojDado by spinning the face, then shows sale,
 * writes it under the die and, 650 ms later, plays on the stored game or on p.
 */
package com.zensarex.vaultia

import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Una tirada animada de la Oca. Al soltar el dado, juega sobre la partida guardada
 *  (o la recibida, si no la hay). */
class OcaTiradaRunnable(
    private val activity: JuegoActivity,
    private val vuelta: Ref.IntRef,
    private val cara: FilaDados,
    private val sale: Int,
    private val pie: TextView,
    private val p: JSONObject,
) : Runnable {
    override fun run() {
        if (activity.isFinishing) return
        // The shared vuelta counter survives each repost, so starting from 0 there are nine
        // spinning frames before the landing call.
        if (vuelta.element++ < 9) {
            cara.poner(listOf((Math.random() * 6).toInt() + 1))
            cara.rotation = (vuelta.element * 40f) % 360f
            activity.relojDado.postDelayed(this, 70L + 12L * vuelta.element)
        } else {
            cara.rotation = 0f
            cara.poner(listOf(sale))
            pie.text = "\u00A1Has sacado un $sale!"
            activity.relojDado.postDelayed({
                val s = Juegos.partida(activity.id) ?: p
                val res = Juegos.jugar(s, JSONObject())
                // A null result is not sent through mandar: tirando is cleared and the board is
                // repainted instead.
                if (res == null) { activity.tirando = false; activity.pintar(true) }
                else activity.mandar(res)
            }, 650)
        }
    }
}
