/*
 * The Partidas Públicas lobby: open tables and tournaments, opening and joining one, and the
 * pending invitations.
 */
package com.zensarex.vaultia

/** Salón de Partidas Públicas. */
class MesasActivity : Segura() {
    override fun construir(): Unit =
        TODO("issue 15: list open tables, tournaments and invitations; open, join or create one")
}
