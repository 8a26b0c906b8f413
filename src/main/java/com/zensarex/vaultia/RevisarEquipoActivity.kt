/*
 * Declared by issue 3 so the callers compile; issue 11 writes it.
 */
package com.zensarex.vaultia

/** Lo que hizo el equipo y espera tu revisión. */
class RevisarEquipoActivity : Segura() {
    override fun construir() {
        TODO("issue 11: team actions waiting for review, decide bien/deshacer/comentar via social_admin_equipo_accion")
    }
}
