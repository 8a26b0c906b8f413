/*
 * Declared by issue 3 so the callers compile; issue 11 writes it.
 */
package com.zensarex.vaultia

/** El equipo de administración: quién es, qué puede y cómo va. */
class EquipoActivity : Segura() {
    override fun construir() {
        TODO("issue 11: team list from social_admin_equipo, add someone (PLANTILLAS, elegirPermisos, invitarPorChat), links to Ficha/Historial/Resumen/Revisar and admin screens")
    }
}
