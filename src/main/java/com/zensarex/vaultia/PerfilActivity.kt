/*
 * Declared by issue 3 so the callers compile; issue 9 writes it.
 */
package com.zensarex.vaultia

/** La tarjeta profesional de alguien (extra "alias"). */
class PerfilActivity : Segura() {
    override fun construir() {
        TODO("issue 9: professional card of \"alias\" (Ficha, obras, open offers via Empleo.alerta); own card editable, sets Ficha.misServicios, starts NuevaObraActivity")
    }
}
