/*
 * Orders game objects by their "creada" long, newest first, and a missing key counts as 0.
 */
package com.zensarex.vaultia

import kotlin.comparisons.compareValues
import org.json.JSONObject

class JuegosPartidasCreadaDesc : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optLong("creada"), a.optLong("creada"))
}
