/*
 * Declared by issue 3 so the callers compile; issue 5 writes it.
 */
package com.zensarex.vaultia

/** Tus agendas: crear, renombrar, colores y reservadas. */
class AgendasActivity : Segura() {
    override fun construir() {
        TODO("issue 5: manage Cofre agendas: create, rename, colour, icon, reservada, titulo_aviso, delete with its items")
    }
}
