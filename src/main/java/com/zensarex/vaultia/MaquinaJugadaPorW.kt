/*
 * Compares indices into mano only by whether their card starts with "W", so every pair of non-W
 * cards, and every pair of W cards, compares as 0.
 */
package com.zensarex.vaultia

import kotlin.comparisons.compareValues

// Ordena las cartas de la mano dejando al final las que empiezan por "W".
class MaquinaJugadaPorW(private val mano: List<String>) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val ca = mano[a]; val cb = mano[b]
        val rango: (String) -> Int = { carta ->
            when {
                carta.startsWith("W") -> 1
                else -> 0
            }
        }
        return compareValues(rango(ca), rango(cb))
    }
}
