/*
 * JuegoActivity's part for La oca: the square board (OcaVista, with OcaTiradaRunnable and its
 * caption) upright, the spiral with everyone's picture (OcaCaracolVista, OcaHorizontalRodarRunnable
 * and a ranking) on its side. The move is {}: its die comes from the shared seed, so the runnable
 * shows the real result before the move goes out. A new move hops square by square along
 * ult.camino (and ult.salto, with a long last hop), with the sound of the square it ends on.
 */
package com.zensarex.vaultia

import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

fun JuegoActivity.oca(p: JSONObject, s: JSONObject, nueva: Boolean) {
    val pos = s.getJSONArray("pos")
    val vista: View = if (horizontal) OcaCaracolVista(this, s, avatares(p)) else OcaVista(this, s)
    aLoAncho(vista, if (horizontal) 0.5f else 1f)
    val fila = FilaDados(this, 56)
    fila.poner(listOf(s.optJSONObject("ult")?.optInt("dado") ?: 0))
    caja.addView(fila, lp(abajo = 4))
    val pie = texto("", 14f, MUTE).also { caja.addView(it, lp(abajo = 4)) }
    // Cómo va cada uno: primero los que siguen, de la casilla más alta a la más baja.
    val orden = pos.length().let { 0 until it }.sortedWith(OcaPorCasilla(OcaSiguenPrimero(Oca.fuera(s)), pos))
    caja.addView(texto(orden.joinToString("\n") { j ->
        "${Parchis.COLOR_JUGADOR[j % 4].substringBefore(" ")} ${Juegos.nombreJugador(p, j)}: " +
            when {
                j in Oca.fuera(s) -> "se ha retirado"
                s.optInt("pozo", -1) == j -> "casilla ${pos.optInt(j)}, en el pozo"
                (s.optJSONArray("pierde")?.optInt(j) ?: 0) > 0 -> "casilla ${pos.optInt(j)}, sin tirar ${s.getJSONArray("pierde").optInt(j)}"
                else -> "casilla ${pos.optInt(j)}"
            }
    }, 14f, TEXTO), lp(abajo = 6))
    val ult = s.optJSONObject("ult")
    if (nueva && ult?.has("camino") == true) {
        val cam = ult.getJSONArray("camino").enteros() + (if (ult.has("salto")) listOf(ult.optInt("salto")) else emptyList())
        val largo = ult.has("salto")
        val alCaer = { _: Int, l: Boolean -> sonar(if (l) "salto" else "paso") }
        val alAcabar = { sonidoCasilla(ult.optInt("casilla"), ult.optInt("a"))?.let { sonar(it) }; Unit }
        if (vista is OcaVista) vista.animar(ult.optInt("j"), cam, largo, 0, alCaer, alAcabar)
        else (vista as OcaCaracolVista).animar(ult.optInt("j"), cam, largo, 0, alCaer, alAcabar)
    }
    if (!Juegos.meToca(p) || tirando) return
    pie.text = "Te toca tirar."
    boton("🎲  Tirar el dado") { b ->
        b.visibility = View.GONE; tirando = true; sonar("dado")
        val sale = Azar.dado(s.optString("sem"), p.optInt("n") + 1)
        relojDado.post(if (horizontal) OcaHorizontalRodarRunnable(this, Ref.IntRef(), fila, sale, p)
            else OcaTiradaRunnable(this, Ref.IntRef(), fila, sale, pie, p))
    }
}

/** El sonido de la casilla donde se cae. */
private fun sonidoCasilla(casilla: Int, fin: Int) = when {
    fin == Oca.META -> "meta"
    casilla in Oca.OCAS -> "graznido"
    else -> when (casilla) {
        6, 12 -> "puente"; 19 -> "posada"; 26, 53 -> "salto"; 31 -> "pozo"
        42 -> "laberinto"; 52 -> "carcel"; 58 -> "calavera"; else -> null
    }
}
