/*
 * Declared by issue 3 so the callers compile; issue 9 writes it.
 */
package com.zensarex.vaultia

/** Tu currículum, guardado cifrado en la agenda. */
class CurriculumActivity : Segura() {
    override fun construir() {
        TODO("issue 9: edit and save the one CV (Cofre item tipo \"cv\"), delete it; writes behind puedeEscribirAqui")
    }
}
