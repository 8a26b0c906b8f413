package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.Mensajeria
import stubs.servidor.Partidas
import stubs.servidor.ServidorFalso

/**
 * Partidas Públicas: el salón, una mesa (sillas, invitar, empezar), los torneos y la presencia en las partidas,
 * hasta la pantalla de juego (JuegoActivity) que abre la mesa: el reto de quien la abre y el de los demás aceptado solo.
 */
class MesasTest : PruebaJuegos() {
    /** Una pantalla con su controlador (para dejarla y volver a ella); sin intent, la última que se abrió. */
    private fun <T : Activity> control(cls: Class<T>, i: Intent? = null): ActivityController<T> {
        // With no intent given, this waits (through esperar, so within its time limit) for the app
        // to start a screen and takes it off the started-activity queue, so each call consumes the
        // next one in order.
        val intent = i ?: run { esperar { shadowOf(app).peekNextStartedActivity() != null }; shadowOf(app).nextStartedActivity }
        // The class check fails the test when the app opened a different screen from the one
        // expected.
        assertEquals(cls.name, intent.component!!.className)
        // setup() runs create, start and resume, so the screen is already showing; returning the
        // controller lets a test pause and resume it later.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * Opens a table screen for that table through the extra "mesa", the same extra the lobby's sit
     * button is checked to carry.
     */
    private fun mesa(id: Int) = control(MesaActivity::class.java, Intent(app, MesaActivity::class.java).putExtra("mesa", id))
    /**
     * Calls the action through Mesas.llamar, adding &id= only for a positive id, and turns a
     * missing result into a test failure that carries the error, so callers get the reply data
     * directly; e.g. social_mesa_unirme with id left at 0 is sent with no suffix.
     */
    private fun servidor(accion: String, cuerpo: JSONObject? = null, id: Int = 0) =
        Mesas.llamar(app, accion, cuerpo, if (id > 0) "&id=$id" else "").let { (d, err) -> d ?: throw AssertionError(err) }

    /** La pantalla de juego que la mesa ha abierto al lanzarse, con su reto ya mandado (quien abre) o aceptado (los demás). */
    private fun alJuego(): JuegoActivity {
        // Only peeks, so the started intent stays queued; siguiente() then consumes it and
        // launches it.
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        // Waits until the screen is no longer ocupada and partida(a) reports yo 0 or fase "juego";
        // a null partida keeps the wait going because the comparison with true fails.
        return (siguiente() as JuegoActivity).also { a ->
            jugando { !a.ocupada && partida(a)?.let { it.optInt("yo") == 0 || it.optString("fase") == "juego" } == true }
        }
    }

    /** Ana abre una mesa de dos de tres en raya y Bea se sienta; da su número. */
    private fun mesaLlena(): Int {
        anaYBea()
        // Creates a two-seat tres table server-side and reads its id from the reply's mesa object.
        val id = servidor("social_mesa_nueva", JSONObject().put("juego", "tres").put("plazas", 2)).getJSONObject("mesa").getInt("id")
        // With plazas 2, this single join fills the table, which unaMesaLlenaNoAdmiteAOtro relies
        // on.
        en("2"); servidor("social_mesa_unirme", JSONObject().put("id", id))
        return id
    }

    /**
     * Waits until the latest dialog is a showing AlertDialog with exactly that title; a dialog of
     * another type or a hidden one keeps the wait going.
     */
    private fun esperarDialogo(titulo: String) =
        esperar { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && shadowOf(dialogo()).title == titulo }

    @Test fun elSalonAbreMesasConSusSillasYSuMetaYOtrosSeSientan() {
        anaYBea()
        val salon = control(MesasActivity::class.java, Intent(app, MesasActivity::class.java)).get()
        esperar { "No hay ninguna mesa abierta. Abre una y que se sienten los demás." in textos(salon) }
        pulsar(salon, "＋  Abrir una mesa"); elegir("Chinchón"); elegir("🪑  3 sillas"); elegir("A 75 puntos")
        // No intent is passed, so this takes the table screen that the lobby started after the
        // last choice.
        val mia = control(MesaActivity::class.java).get()
        esperar { "Tu mesa en Partidas Públicas" in textos(mia) }
        assertTrue(textos(mia).containsAll(listOf("@ana", "abre la mesa", "libre", "1 de 3 sentados · empieza sola al llenarse")))
        val id = synchronized(ServidorFalso) { Partidas.mesas.values.single().also { assertEquals(75, it.meta) }.id }
        mia.finish(); salon.finish()

        en("2")
        val otro = control(MesasActivity::class.java, Intent(app, MesasActivity::class.java)).get()
        esperar { "Mesa de @ana · 1 de 3 sentados · a 75 puntos" in textos(otro) }
        pulsar(otro, "Sentarme")
        val suya = control(MesaActivity::class.java).get()
        assertEquals(id, suya.intent.getIntExtra("mesa", 0))
        esperar { "2 de 3 sentados · empieza sola al llenarse" in textos(suya) }
        assertTrue(textos(suya).containsAll(listOf("Mesa de @ana", "@bea", "Levantarme de la mesa")))
        // The lobby that the sit was made from is still alive and refreshes to show the table as
        // "Tu mesa".
        esperar { "Tu mesa" in textos(otro) }
    }

    @Test fun unaMesaLlenaNoAdmiteAOtro() {
        val id = mesaLlena()
        conPerfil("3", "carla")
        val salon = control(MesasActivity::class.java, Intent(app, MesasActivity::class.java)).get()
        // Waits for the lobby to load and mark the table full; tapping the game name then attempts
        // to sit.
        esperar { "Llena" in textos(salon) }
        pulsar(salon, "Tres en raya")
        esperarDialogo("No te has podido sentar")
        assertEquals("La mesa está llena.", mensaje())
        // The seated list is unchanged, order included, so the refused join left nothing behind on
        // the server.
        assertEquals(listOf(id("ana"), id("bea")), synchronized(ServidorFalso) { Partidas.mesas.getValue(id).sentados.toList() })
    }

    @Test fun enLaMesaSeInvitaYAlLlenarseEmpiezaLaPartidaParaLosSentados() {
        anaYBea()
        val chat = chatCon("bea")
        val id = servidor("social_mesa_nueva", JSONObject().put("juego", "tres").put("plazas", 2)).getJSONObject("mesa").getInt("id")
        val a = mesa(id).get()
        esperar { "Tu mesa en Partidas Públicas" in textos(a) }
        // Tapping the free seat opens the invite picker.
        pulsar(a, "libre")
        esperarDialogo("¿A quién invitas?")
        elegir("Bea")
        esperar { "📨 1 invitado pendiente" in textos(a) }
        a.finish()

        // A Bea le llegan el mensaje por su chat, el aviso y la invitación en el salón.
        en("2")
        // Reads the chat from message 0; single() requires the invitation to be the only message
        // there.
        assertTrue(Social.bajarMensajes(app, chat, 0L).second.single().j!!.getString("txt")
            .startsWith("📨 Te invito a una mesa de ❌ Tres en raya en Partidas Públicas."))
        // Lo de Panel.refrescar para las invitaciones (el resto de su repaso es de otras partes).
        Panel.guardar(app, Servidor.llamar(app, "social_novedades").datos); Notificaciones.otros(app)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString(Notification.EXTRA_TITLE) == "🎮 @ana te invita a Tres en raya" })
        val salon = control(MesasActivity::class.java, Intent(app, MesasActivity::class.java)).get()
        esperar { "@ana te invita · 1 de 2 sentados" in textos(salon) }
        pulsar(salon, "Unirme")
        // Kept as a controller so this table screen can be paused now and resumed after the table
        // is launched.
        val b = control(MesaActivity::class.java)
        esperar { "Levantarme de la mesa" in textos(b.get()) }
        b.pause()

        // Ana vuelve a su mesa, ya llena: se lanza, con un grupo para los dos, y se le abre una partida que reta a Bea.
        en("1")
        // Clears the started queue so the peek below sees only what the reopened table starts.
        shadowOf(app).clearNextStartedActivities()
        val a2 = mesa(id).get()
        // Opening a table that is already full makes the screen launch it and finish itself.
        esperar { a2.isFinishing }
        val conv = synchronized(ServidorFalso) {
            val m = Partidas.mesas.getValue(id)
            assertEquals("lanzada", m.estado)
            val grupo = Mensajeria.convs.getValue(m.conv)
            assertEquals("Tres en raya · mesa pública", grupo.titulo)
            assertEquals(setOf(id("ana"), id("bea")), grupo.miembros)
            m.conv
        }
        // The group conversation id is stored as a string in the "convs" set of the mesas_publicas
        // preferences.
        assertTrue(conv.toString() in app.getSharedPreferences("mesas_publicas", 0).getStringSet("convs", null)!!)
        val nueva = shadowOf(app).peekNextStartedActivity()
        assertEquals(JuegoActivity::class.java.name, nueva.component!!.className)
        assertEquals(conv, nueva.getIntExtra("conv", 0))
        assertEquals("tres", nueva.getStringExtra("juego"))
        // cuentas carries only Bea's account, not the opener's.
        assertEquals(listOf(id("bea")), nueva.getIntArrayExtra("cuentas")!!.toList())
        assertFalse(nueva.getBooleanExtra("par", true))
        assertEquals(-1, nueva.getIntExtra("meta", 0))
        assertNull(nueva.getStringExtra("partida"))
        val juego = alJuego()
        assertTrue("Esperando a que Bea acepte" in textos(juego))
        // The challenge id is kept so the test can check that Bea's side opens this same game.
        val reto = juego.id!!
        cerrar(juego)

        // Bea vuelve a la mesa: encuentra el reto de Ana y lo abre, y la partida lo acepta sola, una vez.
        en("2")
        shadowOf(app).clearNextStartedActivities()
        // Resuming the paused table screen is what leads to the game start checked below, with
        // partida and aceptarSolo set.
        b.resume()
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).peekNextStartedActivity()
        assertEquals(conv, i.getIntExtra("conv", 0))
        assertEquals(reto, i.getStringExtra("partida"))
        assertTrue(i.getBooleanExtra("aceptarSolo", false))
        val suyo = alJuego()
        assertEquals(reto, suyo.id)
        jugando { "Te toca" in textos(suyo) || "Le toca a Ana" in textos(suyo) }
        // Exactly one "acepta" message in the group chat shows that the automatic acceptance ran
        // once.
        assertEquals(1, Social.bajarMensajes(app, conv, 0L).second.count { it.j?.optString("a") == "acepta" })
    }

    /**
     * Reopening a launched table as its opener must reach the same challenge, and the group chat
     * must still hold a single message, so no second challenge was sent.
     */
    @Test fun quienAbreUnaMesaYaEmpezadaVuelveASuRetoSinMandarOtro() {
        val id = mesaLlena()
        en("1")
        mesa(id)
        val reto = alJuego().also { cerrar(it) }.id
        mesa(id)
        val otra = alJuego()
        assertEquals(reto, otra.id)
        val conv = synchronized(ServidorFalso) { Partidas.mesas.getValue(id).conv }
        assertEquals(1, synchronized(ServidorFalso) { Mensajeria.mensajes.count { it.conv == conv } })
    }

    @Test fun elInvitadoQueDejaLaPantallaSigueEsperandoElRetoAlVolver() {
        val id = mesaLlena()
        en("1")
        // The table is launched by a direct server call, skipping the opener's table screen, so no
        // challenge exists yet when Bea opens hers.
        val conv = servidor("social_mesa_lanzar", JSONObject().put("id", id)).getJSONObject("mesa").getInt("conv")
        en("2")
        val b = mesa(id)
        esperar { "Esperando el reto de @ana: se acepta solo." in textos(b.get()) }
        // Una búsqueda hecha (sin reto aún) y la siguiente en espera, y Bea deja la pantalla.
        repeat(40) { esperar(); Thread.sleep(25) }
        b.pause()

        en("1")
        mesa(id)
        val reto = alJuego().also { cerrar(it) }.id
        en("2")
        shadowOf(app).clearNextStartedActivities()
        b.resume()
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent; its partida extra must match Ana's challenge
        // id.
        assertEquals(reto, shadowOf(app).nextStartedActivity.getStringExtra("partida"))
    }

    @Test fun enElTorneoSeVeElCuadroYSeSaleDeEl() {
        anaYBea()
        val salon = control(MesasActivity::class.java, Intent(app, MesasActivity::class.java)).get()
        esperar { "No hay torneos abiertos." in textos(salon) }
        pulsar(salon, "🏆  Organizar un torneo"); elegir("Tres en raya"); elegir("🏆  4 jugadores")
        val t = control(TorneoActivity::class.java).get()
        esperar { "APUNTADOS: 1 DE 4" in textos(t) }
        assertTrue(textos(t).containsAll(listOf("🏆 ❌ Tres en raya", "Torneo de 4 · abre @ana", "🪑  @ana", "⬜  libre", "✖️  Cancelar el torneo")))
        t.finish(); salon.finish()

        en("2")
        val otro = control(MesasActivity::class.java, Intent(app, MesasActivity::class.java)).get()
        esperar { "1 de 4 apuntados · abre @ana" in textos(otro) }
        pulsar(otro, "Apuntarme")
        val suyo = control(TorneoActivity::class.java).get()
        esperar { "APUNTADOS: 2 DE 4" in textos(suyo) }
        assertTrue("🪑  @bea" in textos(suyo))
        // Leaving asks for confirmation; the second tap hits the dialog's Sí button, which pulsar
        // searches before the screen.
        pulsar(suyo, "Salir del torneo"); pulsar(suyo, "Sí")
        esperar { suyo.isFinishing }
        // Only Ana remains signed up.
        assertEquals(listOf(id("ana")), synchronized(ServidorFalso) { Partidas.torneos.values.single().apuntados.toList() })
    }

    /**
     * Four players fill a four-place tournament, which yields one round of two pairings; each
     * pairing is played until a resignation, and the second round must seat both winners at the
     * final table.
     */
    @Test fun unaRondaDelTorneoEmparejaALosGanadores() {
        val gente = listOf("ana", "bea", "carla", "dani")
        // Phone names "1" to "4" go to the players in list order; movil maps each name back to its
        // phone.
        gente.forEachIndexed { i, u -> conPerfil("${i + 1}", u) }
        val movil = gente.associateWith { "${gente.indexOf(it) + 1}" }
        en("1")
        val torneo = servidor("social_torneo_nuevo", JSONObject().put("juego", "tres").put("plazas", 4)).getJSONObject("torneo").getInt("id")
        // Everyone except the first player joins, which brings the tournament to its 4 places.
        for (u in gente.drop(1)) { en(movil.getValue(u)); servidor("social_torneo_unirme", JSONObject().put("id", torneo)) }
        // single() asserts that there is exactly one round so far; each pairing is captured as
        // accounts a and b together with its table.
        val cruces = synchronized(ServidorFalso) { Partidas.torneos.getValue(torneo).rondas.single().map { Triple(it.a, it.b, it.mesa) } }
        // alias maps an account id back to its user name.
        val alias = gente.associateBy { id(it) }
        // Opens the tournament as player u, taps the play button against that rival, takes the
        // table screen this starts, and returns the game screen that the table then opens.
        fun suPartida(u: Int, rival: Int): JuegoActivity {
            en(movil.getValue(alias.getValue(u)))
            val t = control(TorneoActivity::class.java, Intent(app, TorneoActivity::class.java).putExtra("torneo", torneo)).get()
            pulsar(t, "▶  Jugar tu partida contra @${alias.getValue(rival)}")
            // The table screen is only taken off the queue; the game screen that follows it is
            // what alJuego waits for.
            control(MesaActivity::class.java); t.finish()
            return alJuego()
        }

        // En cada cruce el primero entra en su partida y la mesa reta al segundo, que entra, acepta solo y se rinde;
        // su móvil informa del final.
        for ((a, b, mesa) in cruces) {
            // The first player of the pairing enters and the table challenges the second; closing
            // the screen leaves that challenge waiting.
            cerrar(suPartida(a, b))
            val p = suPartida(b, a)
            // The second player resigns, so the first player of each pairing wins.
            pulsar(p, "🏳️  Rendirme"); pulsar(p, "Sí")
            jugando { partida(p)!!.optString("fase") == "fin" && !p.ocupada }
            cerrar(p)
            Presencia.avisar(app)
            esperar { synchronized(ServidorFalso) { Partidas.mesas.getValue(mesa).estado == "terminada" } }
        }

        // The winners are the first players of the two pairings, in pairing order, so g1 faces g2
        // in the final.
        val (g1, g2) = cruces.map { alias.getValue(it.first) }
        en(movil.getValue(g1))
        val t = control(TorneoActivity::class.java, Intent(app, TorneoActivity::class.java).putExtra("torneo", torneo)).get()
        esperar { "FINAL" in textos(t) }
        assertTrue(textos(t).containsAll(listOf("SEMIFINALES", "🏅 @$g1", "🏅 @$g2", "@$g1", "@$g2", "▶  Jugar tu partida contra @$g2")))
        synchronized(ServidorFalso) {
            val final = Partidas.torneos.getValue(torneo).rondas[1].single()
            // The final table seats g1, then g2.
            assertEquals(listOf(id(g1), id(g2)), Partidas.mesas.getValue(final.mesa).sentados.toList())
        }
        // La clasificación con sus contactos cuenta la partida ganada.
        val e = lanzar(EstadisticasActivity::class.java)
        // The statistics count g1's single game as a win.
        esperar { "1 ganadas de 1 (100 %) · fuerte en ❌ Tres en raya" in textos(e) }
    }

    @Test fun elServidorSabeQuienSigueJugandoYAlSalirConUnaPartidaSeAvisaParaVolver() {
        anaYBea()
        val conv = chatCon("bea")
        val reto = enJuego(conv, "tres", "bea")

        // Otras pruebas dejan pantallas abiertas: la cuenta de pantallas a la vista empieza de cero.
        Presencia::class.java.getDeclaredField("visibles").apply { isAccessible = true }.setInt(Presencia, 0)
        val pantalla = control(MesasActivity::class.java, Intent(app, MesasActivity::class.java))
        esperar { synchronized(ServidorFalso) { Partidas.vistos[conv]?.containsKey(id("ana")) == true &&
            Partidas.informes[reto.getString("id")]?.getString("estado") == "juego" } }
        en("2")
        val (ahora, vistos) = Presencia.consultar(app, conv)!!
        // Ana's last sighting must be less than 30 behind the server's current time, in the units
        // consultar returns.
        assertTrue(ahora - vistos.getValue(id("ana")) < 30)

        en("1")
        // After the only visible screen is stopped, the test waits for notification 524 to appear.
        pantalla.pause().stop()
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
        esperar { avisos.getNotification(524) != null }
        val n = avisos.getNotification(524)
        assertEquals("⏳ Vuelve a tu partida de Tres en raya", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Has dejado abierta una partida de Tres en raya con Bea. Tienes 3 minutos para volver; si no, gana Bea.",
            n.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification must reopen the game screen on this chat and this challenge.
        val i = shadowOf(n.contentIntent).savedIntent
        assertEquals(JuegoActivity::class.java.name, i.component!!.className)
        assertEquals(conv, i.getIntExtra("conv", 0))
        assertEquals(reto.getString("id"), i.getStringExtra("partida"))

        // Al volver a la app, el aviso se quita.
        pantalla.start().resume()
        assertNull(avisos.getNotification(524))
    }

    @Test fun laPartidaMarcaAlRivalQueSeHaIdoYALosTresMinutosLeDaPorIdo() {
        anaYBea()
        val conv = chatCon("bea")
        val id = enJuego(conv, "tres", "bea").getString("id")
        // El último anuncio de Bea en ese chat (el de Presencia.avisar), hace un minuto.
        en("2")
        // Bea announces herself present in the chat; the clock is then pushed 60 s forward, so
        // that announcement is a minute old.
        Servidor.llamar(app, "social_presente", JSONObject().put("convs", JSONArray().put(conv)))
        ServidorFalso.desfase += 60_000
        en("1")
        val a = abrir(conv, id)
        jugando { "💤 Bea no está en Vaultia ahora mismo" in textos(a) }
        // Another 150 s brings the total to 210 s since Bea's announcement, past three minutes, so
        // the game must end with Ana as the winner and an "abandona" message in the chat.
        ServidorFalso.desfase += 150_000
        jugando { partida(a)!!.optString("fase") == "fin" }
        assertTrue(Juegos.heGanado(partida(a)!!))
        assertTrue(Social.bajarMensajes(app, conv, 0L).second.any { it.j?.optString("a") == "abandona" })
    }
}
