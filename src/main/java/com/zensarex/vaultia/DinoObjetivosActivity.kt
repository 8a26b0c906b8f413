/*
 * The day's objectives, from the avenue and from the objectives chip.
 * Declared for the build; the body comes with the issue of the park's incubator, duels, quarry and raids.
 */
package com.zensarex.vaultia

/**
 * Los objetivos del día.
 */
class DinoObjetivosActivity : Segura() {
    override fun construir(): Unit =
        TODO("issue 17: the day's objectives with their progress and streak, and collecting each done one (obj_recoger)")
}
