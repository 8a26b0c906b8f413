/*
 * Runs the same ten-call roll on activity.relojDado with no caption, and the spin ends at (9 × 40)
 * % 360 = 0; sale is then shown and, 650 ms later, played on the stored game or p.
 */
package com.zensarex.vaultia

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Una tirada animada de la Oca horizontal. */
class OcaHorizontalRodarRunnable(
    private val activity: JuegoActivity,
    private val vuelta: Ref.IntRef,
    private val cara: FilaDados,
    private val sale: Int,
    private val p: JSONObject,
) : Runnable {
    override fun run() {
        if (activity.isFinishing) return
        if (vuelta.element++ < 9) {
            cara.poner(listOf((Math.random() * 6).toInt() + 1))
            cara.rotation = (vuelta.element * 40f) % 360f
            activity.relojDado.postDelayed(this, 70L + 12L * vuelta.element)
        } else {
            // Rotation is reset so the landed die is drawn upright, whatever frame the spin
            // stopped on.
            cara.rotation = 0f
            cara.poner(listOf(sale))
            activity.relojDado.postDelayed({
                val s = Juegos.partida(activity.id) ?: p
                val res = Juegos.jugar(s, JSONObject())
                if (res == null) { activity.tirando = false; activity.pintar(true) }
                else activity.mandar(res)
            }, 650)
        }
    }
}
