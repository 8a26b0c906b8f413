/*
 * pos decides only when antes returns 0, and an out-of-range index reads as 0
 * through optInt; with pos [3, 7], index 1 sorts before 0.
 */
package com.zensarex.vaultia

import kotlin.comparisons.compareValues
import org.json.JSONArray

class OcaPorCasilla(
    private val antes: Comparator<Int>,
    private val pos: JSONArray
) : Comparator<Int> {

    override fun compare(a: Int, b: Int): Int =
        antes.compare(a, b).takeIf { it != 0 }
            // A igualdad, por posición de mayor a menor.
            ?: compareValues(pos.optInt(b), pos.optInt(a))
}
