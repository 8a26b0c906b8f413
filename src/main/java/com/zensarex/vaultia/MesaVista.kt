/*
 * A public table seen from above: the game in the middle and its chairs around it, taken or free.
 */
package com.zensarex.vaultia

import android.content.Context
import android.widget.FrameLayout
import org.json.JSONObject

/** Mesa redonda con sus sillas; alTocar recibe el número de silla (≥ sentados = libre). */
class MesaVista(c: Context) : FrameLayout(c) {
    var alTocar: ((Int) -> Unit)? = null

    fun poner(juego: String, sentados: List<JSONObject>, plazas: Int, mia: Boolean): Unit =
        TODO("issue 15: draw the table of juego with plazas chairs and who sits on them")
}
