/*
 * Sorts JSON objects by "creada" in descending order, and a missing or non-numeric value reads as
 * 0.
 */
package com.zensarex.vaultia

import kotlin.comparisons.compareValues
import org.json.JSONObject

class JuegosRecortarCreadaDesc : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optLong("creada"), a.optLong("creada"))
}
