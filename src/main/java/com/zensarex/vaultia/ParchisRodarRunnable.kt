/*
 * Animates a Parchís roll of one or two dice and, after landing on dd, writes the result below;
 * 650 ms later it sets tirado, clears the selection and repaints instead of playing a move.
 */
package com.zensarex.vaultia

import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/** Una tirada animada de Parchis, con uno o dos dados. */
class ParchisRodarRunnable(
    private val activity: JuegoActivity,
    private val vuelta: Ref.IntRef,
    private val cara: FilaDados,
    private val dd: List<Int>,
    private val pie: TextView,
) : Runnable {
    override fun run() {
        if (activity.isFinishing) return
        if (vuelta.element++ < 9) {
            cara.poner(dd.map { (Math.random() * 6).toInt() + 1 })
            cara.agitar(vuelta.element)
            activity.relojDado.postDelayed(this, 70L + 12L * vuelta.element)
        } else {
            cara.quietos()
            cara.poner(dd)
            // With two dice, equal values add the doubles note, so [4, 4] gives "¡Has sacado 4 y
            // 4! Dobles…".
            pie.text = if (dd.size == 2)
                "\u00A1Has sacado ${dd[0]} y ${dd[1]}!" +
                        if (dd[0] == dd[1]) " Dobles: luego vuelves a tirar." else ""
            else "\u00A1Has sacado un ${dd[0]}!"
            activity.relojDado.postDelayed({
                activity.tirando = false
                activity.tirado = true
                // Clears every choice from the earlier roll: elegidos is emptied and no die or
                // piece is selected (fichaSel -1).
                activity.elegidos = JSONArray()
                activity.dadoSel = null; activity.fichaSel = -1
                activity.pintar(true)
            }, 650)
        }
    }
}
