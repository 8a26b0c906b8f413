/*
 * Animates a Fincas dice roll by reposting itself on activity.relojDado, then shows the real dice
 * dd and, 450 ms later, plays "tirar" and sends the result.
 */
package com.zensarex.vaultia

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Una tirada animada de Fincas: al acabar se juega con "tirar". */
class FincasTiradaRunnable(
    private val activity: JuegoActivity,
    private val vuelta: Ref.IntRef,
    private val vista: FincasVista,
    private val dd: List<Int>,
    private val p: JSONObject,
) : Runnable {
    override fun run() {
        if (activity.isFinishing) return
        // Starting from 0, calls 1 to 9 show random faces with delays of 82 to 178 ms, and call 10
        // lands on dd.
        if (vuelta.element++ < 9) {
            vista.ponerDados((1..2).map { (Math.random() * 6).toInt() + 1 })
            activity.relojDado.postDelayed(this, 70L + 12L * vuelta.element)
        } else {
            vista.ponerDados(dd)
            activity.relojDado.postDelayed({
                activity.tirando = false
                activity.mandar(Juegos.jugar(p, JSONObject().put("tirar", true)))
            }, 450)
        }
    }
}
