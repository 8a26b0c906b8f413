/*
 * Compares indices by Saber.puntos(s, i) with b first, so higher scores sort earlier.
 */
package com.zensarex.vaultia

import kotlin.comparisons.compareValues
import org.json.JSONObject

class SaberPuntos(private val s: JSONObject) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int =
        compareValues(Saber.puntos(s, b), Saber.puntos(s, a))
}
