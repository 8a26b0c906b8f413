/*
 * An animal's page, opened from its enclosure with the animal's id in extra "id".
 * Declared for the build; the body comes with the issue of the park's incubator, duels, quarry and raids.
 */
package com.zensarex.vaultia

/**
 * La ficha de un animal.
 */
class DinoFichaActivity : Segura() {
    override fun construir(): Unit =
        TODO("issue 17: the animal of extra id (finish when gone): its data, name it, sell it (DinoMercado.ponerEnVenta), train it (DinoGimnasio.ejercicio)")
}
