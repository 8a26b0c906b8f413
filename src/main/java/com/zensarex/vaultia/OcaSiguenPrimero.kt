/*
 * Orders indices not in fuera before those in it, since false sorts before true.
 */
package com.zensarex.vaultia

import kotlin.comparisons.compareValues

class OcaSiguenPrimero(
    private val fuera: Set<Int>
) : Comparator<Int> {

    override fun compare(a: Int, b: Int): Int = compareValues(fuera.contains(a), fuera.contains(b))
}
