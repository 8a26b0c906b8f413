/*
 * Sorts indices by Saber.puntos(s, i) in descending order, because b's score is compared first.
 */
package com.zensarex.vaultia

import kotlin.comparisons.compareValues
import org.json.JSONObject

class PulsadorHorizontalPuntos(private val s: JSONObject) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(Saber.puntos(s, b), Saber.puntos(s, a))
}
