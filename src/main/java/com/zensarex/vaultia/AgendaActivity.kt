/*
 * Declared by issue 3 so the callers compile; issue 5 writes it.
 */
package com.zensarex.vaultia

/** La agenda: citas, tareas, contactos, claves y notas de cada agenda. */
class AgendaActivity : Segura() {
    override fun construir() {
        TODO("issue 5: list the items of each agenda by TIPOS, reserved agendas behind Bio, new/open via EditarActivity, tarea done toggle, link to AvisosActivity")
    }
}
