/*
 * Tests the admin team. The creator invites someone through the chat, and the invite is accepted
 * there. The member page pauses, resumes, changes permissions and removes with a fingerprint
 * check. A member who acts too fast is paused automatically, and their actions can be undone from
 * the creator panel and from the review list, with the summary counting them. Each step is checked
 * against ServidorFalso's Administracion store, read under its lock.
 */
package com.zensarex.vaultia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.servidor.Administracion
import stubs.servidor.ServidorFalso

/** El equipo: añadir a alguien por el chat, su ficha, el resumen, lo que hay que revisar y deshacer lo que hizo. */
class EquipoTest : PruebaAdmin() {
    @Test fun elCreadorInvitaPorElChatYLaOtraPersonaAcepta() {
        conPerfil("2", "bea"); creador()
        val a = lanzar(EquipoActivity::class.java)
        esperar { "@ana" in textos(a) }
        pulsar(a, "＋  Añadir a alguien")
        // The name is typed with an "@" and a capital letter, but the list shows it as "@bea".
        escribir(a, "Su nombre de usuario (por ejemplo, ana.garcia)", "@Bea")
        tocarEnDialogo("🛡️ Moderador")
        // Choosing the Moderador role shows what it allows, starting with reports.
        assertTrue(vistas(dialogo().window!!.decorView).any { (it as? android.widget.TextView)?.text?.startsWith("🚩 Denuncias: Ver, archivar") == true })
        pulsar(a, "Invitar")
        esperar { "INVITADO" in textos(a) }
        assertTrue("@bea" in textos(a))

        en("2")
        val chat = abrirChat(chatCon("ana"), "Ana")
        esperar { "🛡️ Invitación al equipo de Vaultia" in textos(chat) }
        // Bea is not a team member until she accepts in the chat.
        assertFalse(Equipo.es(app))
        pulsar(chat, "Aceptar")
        esperar { Equipo.es(app) }
        // The moderator role gives exactly these two permissions, in this order.
        assertEquals(listOf("denuncias", "comunidad"), Equipo.permisos(app))

        en("1")
        val b = lanzar(EquipoActivity::class.java)
        esperar { "@bea" in textos(b) }
        // Once Bea has accepted, the INVITADO mark is gone from the creator's list.
        assertFalse("INVITADO" in textos(b))
    }

    @Test fun laFichaCambiaPermisosPausaYQuitaConLaHuella() {
        conPerfil("2", "bea"); creador(); delEquipo("bea", "denuncias")
        val a = lanzar(EquipoActivity::class.java)
        esperar { "@bea" in textos(a) }
        pulsar(a, "@bea")
        val ficha = siguiente()
        esperar { "🛡️ ADMINISTRADOR" in textos(ficha) }
        pulsar(ficha, "⏸️  Pausar")
        esperar { "🛡️ EN PAUSA" in textos(ficha) }
        assertEquals("pausado", synchronized(ServidorFalso) { Administracion.miembros[id("bea")]!!.estado })
        pulsar(ficha, "▶️  Reanudar")
        esperar { "🛡️ ADMINISTRADOR" in textos(ficha) }

        pulsar(ficha, "✏️  Permisos")
        // The item at position 4 in the permissions list is "💥 Fallos", which is added next to
        // "denuncias".
        shadowOf(dialogo()).clickOnItem(4)
        pulsar(ficha, "Guardar")
        esperar { "💥 Fallos" in textos(ficha) }
        assertEquals(listOf("denuncias", "fallos"), synchronized(ServidorFalso) { Administracion.miembros[id("bea")]!!.permisos })

        pulsar(ficha, "🗑️  Quitar"); pulsar(ficha, "Quitar")
        // A failed fingerprint leaves the member in place. Removal only happens on the second try,
        // which passes.
        huella(false)
        assertTrue(id("bea") in synchronized(ServidorFalso) { Administracion.miembros.keys })
        pulsar(ficha, "🗑️  Quitar"); pulsar(ficha, "Quitar")
        huella()
        esperar { ficha.isFinishing }
        assertFalse(id("bea") in synchronized(ServidorFalso) { Administracion.miembros.keys })
    }

    @Test fun deshacerLoQueHizoAlguienDelEquipo() {
        for ((m, u) in listOf("3" to "carlos", "4" to "dani", "5" to "eva")) conPerfil(m, u)
        conPerfil("2", "bea"); creador(); delEquipo("bea", "denuncias")
        // Bea suspende a tres en un momento: se queda en pausa sola y al creador le llega el aviso.
        en("2")
        // Three suspensions in a row from Bea are enough for the server to pause her on its own.
        for (u in listOf("carlos", "dani", "eva"))
            assertEquals(200, Servidor.llamar(app, "social_admin_suspender", org.json.JSONObject().put("cuenta", id(u)).put("motivo", "spam")).codigo)
        panel()
        // After loading the panel, Bea is no longer an active team member.
        assertFalse(Equipo.es(app) && Equipo.estado(app) == "activo")
        en("1")
        val panelCreador = lanzar(CreadorActivity::class.java)
        esperar { "@bea se ha pausado solo" in textos(panelCreador) }
        pulsar(panelCreador, "@bea se ha pausado solo")
        pulsar(panelCreador, "Deshacer todo")
        // Undoing everything needs the fingerprint, and the result message starts with the number
        // undone.
        huella()
        esperar { mensaje().startsWith("3 acciones deshechas") }
        pulsar(panelCreador, "Vale")
        val historial = siguiente()
        // The history marks each of the three suspensions as undone, and no account stays
        // suspended.
        esperar { textos(historial).count { it.contains("↩️ deshecho") } == 3 }
        assertTrue(synchronized(ServidorFalso) { Administracion.suspendidas.isEmpty() })

        // Sigue en pausa: en «Para revisar» está su pausa; deshacerla le devuelve al trabajo.
        val revisar = lanzar(RevisarEquipoActivity::class.java)
        esperar { "@bea se ha pausado solo" in textos(revisar) }
        pulsar(revisar, "↩️  Deshacer"); pulsar(revisar, "Deshacer")
        esperar { "No queda nada por revisar. 👌" in textos(revisar) }
        assertEquals("activo", synchronized(ServidorFalso) { Administracion.miembros[id("bea")]!!.estado })

        val resumen = lanzar(ResumenEquipoActivity::class.java)
        // The summary counts the three undone actions.
        esperar { "↩️ deshechas: 3" in textos(resumen) }
    }
}
