/*
 * The raids, from the avenue when they are open: the map of zones and the teams that are out.
 * Declared for the build; the body comes with the issue of the park's incubator, duels, quarry and raids.
 */
package com.zensarex.vaultia

/**
 * Las incursiones: el mapa, los equipos fuera y su botín.
 */
class DinoIncursionesActivity : Segura() {
    override fun construir(): Unit =
        TODO("issue 17: IncursionesMapa with e's zones and the teams out, send a team (DinoIncursiones.detalle), collect a returned team's loot (DinoIncursiones.botin)")
}
