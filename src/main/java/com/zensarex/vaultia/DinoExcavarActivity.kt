/*
 * The quarry, from the avenue: rock tiles dug with picks for fossil pieces.
 * Declared for the build; the body comes with the issue of the park's incubator, duels, quarry and raids.
 */
package com.zensarex.vaultia

/**
 * La cantera: cada pico, una piedra; debajo, piezas de fósil.
 */
class DinoExcavarActivity : Segura() {
    override fun construir(): Unit =
        TODO("issue 17: a grid of rock tiles, each tap spends a pick (excavar) and shows the find; a completed fossil says it can be incubated")
}
