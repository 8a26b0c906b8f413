/*
 * Covers the community through ComunidadActivity, its admin panel and the group chat. Setup and
 * side actions call the server directly through Servidor.llamar or Social.enviar, switching phones
 * with en. The results are then checked on screen and in the fake server's Comunidades and
 * Mensajeria records. comunidad flags Ana as creator, so her phone sees the admin options and
 * Bea's does not. grupoLlamado finds a conversation by its title and gives null when none exists,
 * which is how a rejected proposal is detected.
 */
package com.zensarex.vaultia

import android.widget.Switch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.servidor.Comunidades
import stubs.servidor.Mensajeria
import stubs.servidor.ServidorFalso

/** La comunidad: sus grupos, proponer uno, el panel de administración y las votaciones. */
class ComunidadTest : PruebaMensajes() {
    /** Bea y Ana; Ana es la creadora de Vaultia: administra «Avisos» y, con él, la comunidad. */
    private fun comunidad() {
        // Bea's profile is made first; Ana's account is flagged as creator on the fake server
        // before her own profile is set up.
        conPerfil("2", "bea"); ServidorFalso.cuenta("ana").creador = true; conPerfil("1", "ana")
    }

    /**
     * Creates an open community group by calling the server directly and returns its conversation
     * id, skipping the admin screens.
     */
    private fun grupoDeLaComunidad(titulo: String) = Servidor.llamar(app, "social_comunidad_grupo", JSONObject()
        .put("titulo", titulo).put("icono", "🥾").put("descripcion", "").put("abierto", true)).datos.getInt("conv")

    /**
     * Uses the first conversation with that title, under the server's lock.
     */
    private fun grupoLlamado(titulo: String) = synchronized(ServidorFalso) { Mensajeria.convs.values.firstOrNull { it.titulo == titulo } }

    @Test fun seEntraEnSusGruposYSeProponeUno() {
        comunidad()
        grupoDeLaComunidad("Senderismo")
        en("2")
        val c = lanzar(ComunidadActivity::class.java)
        esperar { "OTROS GRUPOS" in textos(c) }
        // Bea sees Avisos and the general chat as her groups, and Senderismo among the others.
        assertTrue(textos(c).containsAll(listOf("Avisos", "TUS GRUPOS DE LA COMUNIDAD", "Charla general", "Senderismo")))
        pulsar(c, "Unirme")
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        // Joining opens the group's chat at once.
        assertEquals("Senderismo", (siguiente() as ChatActivity).titulo)
        // With Senderismo joined, the "other groups" section goes away.
        esperar { "OTROS GRUPOS" !in textos(c) }
        assertTrue(id("bea") in grupoLlamado("Senderismo")!!.miembros)

        pulsar(c, "⋮"); elegir("💡  Proponer un grupo")
        escribir(c, "Nombre del grupo", "Ajedrez"); escribir(c, "Emoji (por ejemplo, 🎲)", "♟️")
        pulsar(c, "Proponer")
        esperar { shadowOf(dialogo()).title == "Propuesta enviada" }
        // The proposal is stored on the server, and it is the only one.
        assertEquals("Ajedrez", synchronized(ServidorFalso) { Comunidades.propuestas.single().titulo })
    }

    @Test fun elPanelCreaYAjustaGruposYDecideLasPropuestas() {
        comunidad()
        en("2")
        // Bea makes two proposals by calling the server directly from her phone.
        for (t in listOf("Ajedrez", "Cocina")) Servidor.llamar(app, "social_comunidad_proponer", JSONObject().put("titulo", t).put("icono", "").put("descripcion", ""))
        en("1")
        val c = lanzar(ComunidadActivity::class.java)
        esperar { "⚙️  Administrar la comunidad" in textos(c) }
        pulsar(c, "⚙️  Administrar la comunidad")
        val a = siguiente()
        esperar { "＋ Crear un grupo en la comunidad" in textos(a) }
        pulsar(a, "＋ Crear un grupo en la comunidad")
        escribir(a, "Nombre del grupo", "Senderismo"); escribir(a, "Emoji (por ejemplo, 🎲)", "🥾")
        pulsar(a, "Guardar")
        esperar { "Senderismo" in textos(a) }
        pulsar(a, "Senderismo")
        // Turns on the "Solo texto" switch inside the group's edit dialog.
        vistas(dialogo().window!!.decorView).filterIsInstance<Switch>().first { it.text == "Solo texto" }.isChecked = true
        pulsar(a, "Guardar")
        esperar { textos(a).any { it.startsWith("Abierto · solo texto") } }

        pulsar(a, "Ajedrez"); pulsar(a, "Aprobar")
        // Waits until the proposal disappears from the list or the group exists.
        esperar { "Ajedrez" !in textos(a) || grupoLlamado("Ajedrez") != null }
        pulsar(a, "Cocina"); pulsar(a, "Rechazar")
        esperar { "PROPUESTAS PENDIENTES" !in textos(a) }
        // The approved group is run by Bea, who proposed it.
        assertEquals(setOf(id("bea")), grupoLlamado("Ajedrez")!!.admins)
        // The rejected proposal creates no conversation.
        assertEquals(null, grupoLlamado("Cocina"))

        pulsar(a, "Quién puede proponer grupos"); elegir("Solo los administradores")
        esperar { "Solo los administradores" in textos(a) }
    }

    @Test fun unaVotacionNuevaDesdeLaComunidadSeVotaEnElChat() {
        comunidad()
        val conv = grupoDeLaComunidad("Senderismo")
        // Bea joins the group through the server, so both are members when the vote is created.
        en("2"); Servidor.llamar(app, "social_comunidad_unirme", JSONObject().put("conv", conv))
        en("1")
        val c = lanzar(ComunidadActivity::class.java)
        esperar { "🗳️ Votaciones" in textos(c) }
        pulsar(c, "🗳️ Votaciones")
        esperar { "Todavía no hay votaciones en la comunidad." in textos(c) }
        // Only community groups are offered, and choosing one opens its chat with the vote form.
        pulsar(c, "＋  Nueva votación (administradores y creadores)"); elegir("Senderismo")
        val chat = siguiente() as ChatActivity
        esperar { "Cargando…" !in textos(chat) }
        // The options end with a newline, and the chat still shows only two options.
        escribir(chat, "Pregunta", "¿Sábado o domingo?"); escribir(chat, "Opciones, una por línea", "Sábado\nDomingo\n")
        pulsar(chat, "Enviar")
        esperar { "○  Sábado · 0" in textos(chat) }
        pulsar(chat, "○  Sábado · 0"); pulsar(chat, "Votar")
        esperar { "◉  Sábado · 1" in textos(chat) }
        val id = synchronized(ServidorFalso) { Comunidades.votaciones.single().mensaje }
        // The app records its own vote in the "votaciones" preferences, under the key
        // "conv:message id".
        assertTrue(app.getSharedPreferences("votaciones", 0).getBoolean("$conv:$id", false))
        chat.finish(); c.finish()

        en("2")
        val b = lanzar(ComunidadActivity::class.java)
        esperar { "🗳️ Votaciones" in textos(b) }
        pulsar(b, "🗳️ Votaciones")
        esperar { "¿Sábado o domingo?" in textos(b) && "Votar ›" in textos(b) }
        pulsar(b, "¿Sábado o domingo?")
        val chatB = siguiente() as ChatActivity
        esperar { "○  Domingo · 0" in textos(chatB) }
        pulsar(chatB, "○  Domingo · 0"); pulsar(chatB, "Votar")
        esperar { "◉  Domingo · 1" in textos(chatB) }
        // Ana's vote for Sábado is visible on Bea's phone.
        assertTrue("○  Sábado · 1" in textos(chatB))
        chatB.finish(); b.finish()
        val b2 = lanzar(ComunidadActivity::class.java)
        esperar { "🗳️ Votaciones" in textos(b2) }
        pulsar(b2, "🗳️ Votaciones")
        esperar { "✓ Votado" in textos(b2) }
        assertTrue("🗳️ Votaciones" in textos(b2))    // ya votada: la pestaña no la cuenta como pendiente
    }

    @Test fun cadaMiembroCuentaUnaSolaVez() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = grupo("Obra", "bea")
        val r = Social.enviar(app, conv, emptyList(), JSONObject().put("t", "votacion").put("pregunta", "¿Pintamos?")
            .put("opciones", JSONArray(listOf("Sí", "No"))).put("cierra", 0))
        val ref = r.datos.getLong("id")
        // The server answers 201 to every vote, including the repeated one.
        fun votar(op: Int) = assertEquals(201, Social.enviar(app, conv, emptyList(), JSONObject().put("t", "voto").put("ref", ref).put("op", op)).codigo)
        en("2"); votar(0); votar(1)          // Bea vota dos veces: cuenta la primera
        en("1"); votar(1)
        val a = abrirChat(conv, "Obra")
        // Ana's own choice is marked ◉, and No has the one vote she cast.
        esperar { "◉  No · 1" in textos(a) }
        assertTrue("○  Sí · 1" in textos(a))
        // Three votes were sent but only two count, one per member.
        assertTrue(textos(a).any { it.startsWith("Sin fecha de cierre · 2 votos") })
    }
}
