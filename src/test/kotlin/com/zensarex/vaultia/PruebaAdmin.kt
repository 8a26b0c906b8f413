/*
 * Test helpers of the administration area, on top of PruebaJuegos (games to count, chats):
 *
 *   panel()                    the background refresh (Panel.refrescar), as the current phone
 *   creador(movil, usuario)    on that phone, that account with its messaging user, marked as the creator in the
 *                              server stand-in, and the panel refreshed (so the app knows it)
 *   delEquipo(usuario, p…)     that account in the team, active, with those permissions (set in the stand-in)
 */
package com.zensarex.vaultia

import stubs.servidor.Administracion
import stubs.servidor.ServidorFalso

abstract class PruebaAdmin : PruebaJuegos() {
    fun panel() = Panel.refrescar(app)

    fun creador(m: String = "1", usuario: String = "ana") {
        ServidorFalso.cuenta(usuario).creador = true
        conPerfil(m, usuario); panel()
    }

    fun delEquipo(usuario: String, vararg permisos: String) = synchronized(ServidorFalso) {
        Administracion.miembros[id(usuario)] = Administracion.Miembro(id(usuario), permisos.toList()).apply { estado = "activo" }
    }
}
