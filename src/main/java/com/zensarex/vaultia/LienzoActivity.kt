/*
 * Declared by issue 3 so the callers compile; issue 10 writes it.
 */
package com.zensarex.vaultia

/** El lienzo de un croquis (extra "id", y "conv" si viene del chat). */
class LienzoActivity : Segura() {
    override fun construir() {
        TODO("issue 10: sketch editor around CroquisVista: tools, colours, undo, grid, save on change; menu MaterialActivity, EscalaPdf, chat")
    }
}
