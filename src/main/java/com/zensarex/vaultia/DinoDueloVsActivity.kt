/*
 * The duel's VS screen, reached from the arena and from a replay's rematch: my team against the rival in DinoDuelos.rival.
 * Declared for the build; the body comes with the issue of the park's incubator, duels, quarry and raids.
 */
package com.zensarex.vaultia

/**
 * Mi equipo contra el del rival, y a luchar.
 */
class DinoDueloVsActivity : Segura() {
    override fun construir(): Unit =
        TODO("issue 17: my team against DinoDuelos.rival's, the fight call that sets DinoDuelos.resultado, then DinoPeleaActivity (finish when no rival)")
}
