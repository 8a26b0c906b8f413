/*
 * Robolectric tests for the admin side against ServidorFalso, built on the PruebaAdmin helpers.
 * Accounts are prepared with conPerfil and creador, and en comes before the calls each test makes
 * for a given account. Screens are launched with lanzar, driven by their visible texts with pulsar
 * and escribir, and polled with esperar until the expected text appears. Background checks call
 * Admin.revisar directly and read the posted notifications from the NotificationManager shadow.
 */
package com.zensarex.vaultia

import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.servidor.Administracion
import stubs.servidor.Partidas
import stubs.servidor.ServidorFalso

/** Administración: denuncias, usuarios y servidor, fallos, el aviso en segundo plano y quién puede qué. */
class AdministracionTest : PruebaAdmin() {
    /**
     * Files a report against the account of usuario with reason motivo, and requires the server to
     * answer 201.
     */
    private fun denunciar(usuario: String, motivo: String) =
        assertEquals(201, Servidor.llamar(app, "social_denunciar", JSONObject().put("cuenta", id(usuario)).put("motivo", motivo)).codigo)

    /**
     * bea files two reports, one against ana and one against carlos. Suspending carlos needs a
     * written reason, and archiving, listing and reactivating are then checked from the same
     * screen.
     */
    @Test fun lasDenunciasSeArchivanSuspendenYReactivan() {
        conPerfil("2", "bea"); conPerfil("3", "carlos")
        val conv = chatCon("bea")
        en("2"); denunciar("ana", "Spam"); denunciar("carlos", "Me insulta")
        creador()
        val a = lanzar(DenunciasActivity::class.java)
        esperar { "Contra @carlos" in textos(a) }
        assertTrue("Nuevas (2)" in textos(a))
        pulsar(a, "⛔  Suspender")
        // No reason is written yet, so the app answers with a message starting "Escribe por qué"
        // and nothing is suspended.
        pulsar(a, "Suspender")
        assertTrue(mensaje().startsWith("Escribe por qué"))
        pulsar(a, "Vale")
        pulsar(a, "⛔  Suspender")
        escribir(a, "Por qué (lo verá el creador)", "Insultos")
        pulsar(a, "Suspender")
        // Suspending removes the report against carlos from the new list, while the one against
        // ana stays.
        esperar { "Contra @carlos" !in textos(a) && "Contra @ana" in textos(a) }
        // Suspendida: no puede escribir y nadie la encuentra.
        en("3")
        assertEquals(403, Social.enviar(app, conv, emptyList(), JSONObject().put("t", "texto").put("txt", "hola")).codigo)
        en("2")
        assertEquals(404, Servidor.llamar(app, "social_abrir", JSONObject().put("alias", "carlos")).codigo)

        en("1")
        pulsar(a, "📁  Archivar")
        // After archiving, the new list is empty, and both reports appear under Archivadas with
        // the one against carlos marked as suspended.
        esperar { "No hay denuncias nuevas. 👌" in textos(a) }
        pulsar(a, "Archivadas")
        esperar { "Contra @carlos  ⛔ SUSPENDIDA" in textos(a) && "Contra @ana" in textos(a) }
        pulsar(a, "Suspendidas (1)")
        esperar { "@carlos" in textos(a) }
        pulsar(a, "@carlos"); pulsar(a, "Reactivar")
        esperar { "No hay ninguna cuenta suspendida." in textos(a) }
        // Once reactivated, carlos can send again and opening his alias gives 200.
        en("3"); texto(conv, "hola")
        en("2")
        assertEquals(200, Servidor.llamar(app, "social_abrir", JSONObject().put("alias", "carlos")).codigo)
    }

    /**
     * The users screen shows the account count, and the server screen shows a usage line such as
     * "42 % · 3 GB de 64 GB" and a last-minute figure that does not start with 0.
     */
    @Test fun usuariosYServidor() {
        conPerfil("2", "bea"); creador()
        val u = lanzar(UsuariosAdminActivity::class.java)
        esperar { "Cuentas" in textos(u) }
        assertTrue(textos(u).containsAll(listOf("2", "+2", "Crean su usuario de mensajes")))
        val s = lanzar(ServidorActivity::class.java)
        esperar { "💽 Disco, memoria y procesador" in textos(s) }
        assertTrue(textos(s).any { it.matches(Regex("\\d+ % · .+ de .+B")) })
        assertTrue(textos(s).any { it.startsWith("último minuto: ") && !it.startsWith("último minuto: 0 ") })
    }

    @Test fun loMasJugadoSaleDeLasPartidasDeLaSemana() {
        anaYBea()
        val partida = enJuego(chatCon("bea"), "tres", "bea").getString("id")
        Presencia.avisar(app)
        // Polls until Partidas.informes has an entry for this game, reading it while holding the
        // ServidorFalso monitor. Only then is "Tres en raya 1" expected on the users screen.
        esperar { synchronized(ServidorFalso) { Partidas.informes.containsKey(partida) } }
        ServidorFalso.cuenta("ana").creador = true; panel()
        pulsar(lanzar(InicioActivity::class.java), "Usuarios")
        val u = siguiente()
        esperar { "Tres en raya 1" in textos(u) }
    }

    /**
     * The same IllegalStateException sent from two profiles groups into one entry counted "2 veces
     * · 2 personas". Marking it fixed moves it to Arreglados, and reopening brings it back to Sin
     * arreglar.
     */
    @Test fun losFallosDeTodosLosMovilesSeMarcanArregladosYSeReabren() {
        fun fallar() = Fallos.anotar(IllegalStateException("roto"))
        conPerfil("2", "bea"); fallar(); Fallos.enviar(app)
        creador(); fallar(); Fallos.enviar(app)
        val a = lanzar(FallosActivity::class.java)
        esperar { "IllegalStateException" in textos(a) }
        assertTrue(textos(a).any { it.startsWith("2 veces · 2 personas") })
        pulsar(a, "✅  Arreglado")
        esperar { "No hay fallos sin arreglar. 👌" in textos(a) }
        pulsar(a, "Arreglados")
        esperar { "↩️  Reabrir" in textos(a) }
        pulsar(a, "↩️  Reabrir")
        pulsar(a, "Sin arreglar")
        esperar { "IllegalStateException" in textos(a) }
    }

    /**
     * Running revisar twice over one report must still give exactly one admin notification.
     * single() fails on zero or two, and the saved summary counts 1 report.
     */
    @Test fun elPanelAvisaUnaVezDeLoNuevo() {
        conPerfil("3", "carlos"); conPerfil("2", "bea"); denunciar("carlos", "Me insulta")
        creador()
        Admin.revisar(app); Admin.revisar(app)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.channelId == "admin" }
        assertEquals("🚩 1 denuncia nueva", n.extras.getString("android.title"))
        assertEquals("admin_denuncias", shadowOf(n.contentIntent).savedIntent.getStringExtra("ir"))
        assertEquals(1, Admin.resumenGuardado(app)!!.optInt("denuncias"))
    }

    /**
     * A failure and then a report, each followed by revisar, must leave two separate admin
     * notifications, each opening its own screen.
     */
    @Test fun unAvisoNuevoNoTapaElDeOtraCosa() {
        conPerfil("3", "carlos"); creador()
        Fallos.anotar(IllegalStateException("roto")); Fallos.enviar(app); Admin.revisar(app)
        denunciar("carlos", "Me insulta"); Admin.revisar(app)
        val ns = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == "admin" }
        assertEquals(mapOf("🚩 1 denuncia nueva" to "admin_denuncias", "💥 1 fallo sin mirar" to "admin_fallos"),
            ns.associate { it.extras.getString("android.title") to shadowOf(it.contentIntent).savedIntent.getStringExtra("ir") })
    }

    /**
     * bea is on the team for denuncias only, so that screen loads while the server screen refuses
     * her.
     */
    @Test fun cadaUnoSoloLoQueLeTocaYFueraDelEquipoSeOlvida() {
        creador("1"); conPerfil("2", "bea"); delEquipo("bea", "denuncias"); panel()
        assertTrue(Equipo.es(app))
        val d = lanzar(DenunciasActivity::class.java)
        esperar { "No hay denuncias nuevas. 👌" in textos(d) }
        val s = lanzar(ServidorActivity::class.java)
        // runCatching lets esperar keep polling while mensaje() throws.
        esperar { runCatching { mensaje() }.getOrNull() == "No tienes permiso para esto." }
        assertFalse("💽 Disco, memoria y procesador" in textos(s))
        // Fuera del equipo, la app lo olvida.
        synchronized(ServidorFalso) { Administracion.miembros.clear() }
        Admin.revisar(app)
        assertFalse(Equipo.es(app))
    }
}
