/*
 * Declared by issue 3 so the callers compile; issue 10 writes it.
 */
package com.zensarex.vaultia

/** El tiempo para trabajar fuera: pueblo, consejo, horas y días. */
class TiempoActivity : Segura() {
    override fun construir() {
        TODO("issue 10: weather screen: Tiempo.elegirMunicipio, consejo today/tomorrow, hours and days, limits (Tiempo.ponerLimites), switch off")
    }
}
