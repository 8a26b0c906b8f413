/*
 * Drives the vault's flows through their activities against ServidorFalso. The flows covered are
 * setup in four steps, fingerprint unlock, the automatic lock, recovery on a new phone, changing
 * the recovery password, new emergency codes and moving the authenticator. Each test presses
 * buttons by their labels, waits for text or a dialog, and then checks both Cofre and Ana's
 * security record on the fake server. seguridad reads that record under the server's lock. dialogo
 * casts the latest dialog to AlertDialog, so it only fits screens that show one.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.Cuentas
import stubs.servidor.ServidorFalso

/** El cofre: prepararlo, abrirlo, el bloqueo solo, recuperarlo en otro móvil y su seguridad. */
class CofreTest : Prueba() {
    /**
     * The fake server is read while holding its lock, the same way the tests read it elsewhere.
     */
    private fun seguridad() = synchronized(ServidorFalso) { Cuentas.seguridad(ServidorFalso.cuenta("ana")) }
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    private val apuntados = "Los he apuntado en un papel y lo guardo en lugar seguro"

    @Test fun prepararVaultiaConLosCuatroPasos() {
        entrar()
        val a = lanzar(ConfigurarActivity::class.java)
        esperar { "Crea tu contraseña de recuperación" in textos(a) }
        escribir(a, "Contraseña de recuperación", CLAVE_REC); escribir(a, "Repite la contraseña", CLAVE_REC)
        pulsar(a, "Seguir")
        esperar { "Comprobar el código" in textos(a) }
        // The setup secret is shown as text starting with "Clave: ".
        assertTrue(textos(a).any { it.startsWith("Clave: ") })

        // "000000" is sent as a wrong code first; the error appears and the step does not advance.
        escribir(a, "Código de 6 cifras", "000000")
        pulsar(a, "Comprobar el código")
        esperar { "El código no es correcto." in textos(a) }
        escribir(a, "Código de 6 cifras", codigo())
        pulsar(a, "Comprobar el código")
        esperar { "Apunta tus 10 códigos de emergencia" in textos(a) }
        // After the code is verified, the server holds exactly 10 emergency codes.
        assertEquals(10, seguridad().codigos.size)

        pulsar(a, "Seguir")
        // Pressing Seguir before confirming the codes are written down only shows the "Apúntalos"
        // dialog.
        assertEquals("Apúntalos", shadowOf(dialogo()).title); pulsar(a, "Vale")
        pulsar(a, apuntados)
        pulsar(a, "Seguir")
        pulsar(a, "Proteger con mi huella o mi cara")
        huella()

        assertTrue(Cofre.abierto && Ajustes.configurada(app))
        // A new vault starts with two agendas, in the order Personal, Trabajo.
        assertEquals(listOf("Personal", "Trabajo"), Cofre.agendas().map { it.optString("nombre") })
        // La copia de la llave en el servidor se abre con la contraseña de recuperación.
        assertTrue(Cripto.abrirRecuperacion(seguridad().escrow!!, CLAVE_REC)!!.contentEquals(Cofre.llaveActual()))
        val inicio = siguiente()
        assertTrue(inicio is InicioActivity)
        assertEquals("¡Bienvenido a Vaultia!", shadowOf(dialogo()).title)
    }

    @Test fun desbloquearConLaHuellaYSeguirAdondeIba() {
        // Closing the vault forces the next launch to go through the lock screen.
        abierta(); Cofre.cerrar()
        // The "ir" extra names the screen to reach once the vault is open.
        lanzar(Intent(app, MainActivity::class.java).putExtra("ir", "novedades"))
        val bloqueo = siguiente()
        assertTrue(bloqueo is BloqueoActivity)
        // A failed fingerprint leaves the vault closed; the 👆 button then tries again.
        huella(ok = false)
        assertFalse(Cofre.abierto)
        pulsar(bloqueo, "👆")
        huella()
        assertTrue(Cofre.abierto)
        siguiente()
        // After unlocking, the app goes on to Novedades, so the destination survives the detour
        // through the lock screen.
        assertEquals(NovedadesActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun seBloqueaSoloTrasElTiempoFuera() {
        abierta(); Ajustes.ponerBloqueo(app, 0)   // "En cuanto salgo": 3 s como poco
        val c = Robolectric.buildActivity(InicioActivity::class.java).setup()
        // Pauses and stops the activity, sleeps for real for ms, and then brings it back.
        val fuera = { ms: Long -> c.pause().stop(); Thread.sleep(ms); c.restart().resume() }
        // Coming back at once leaves the vault open.
        fuera(0)
        assertTrue(Cofre.abierto)
        // 3100 ms is over the 3 s minimum, so the vault locks on return.
        fuera(3100)
        assertFalse(Cofre.abierto)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(BloqueoActivity::class.java.name, i.component!!.className)
        // The lock screen is started with "volver" set, so it returns to the screen that was left.
        assertTrue(i.getBooleanExtra("volver", false))
    }

    @Test fun recuperarEnUnMovilNuevoTraeLaAgenda() {
        abierta()
        val agenda = Cofre.agendas().first().optString("id")
        Cofre.poner(app, "items", JSONObject().put("id", "n1").put("tipo", "nota").put("agenda", agenda).put("titulo", "Comprar pan"))
        // Sync.ejecutar returns null here, which is the expected result of uploading the note.
        assertEquals(null, Sync.ejecutar(app))

        // Switches to a fresh phone named "nuevo" and signs in there, where only the server's data
        // is available.
        movil("nuevo"); entrar()
        val configurar = lanzar(ConfigurarActivity::class.java)
        esperar { "Ya usas Vaultia" in textos(configurar) }
        pulsar(configurar, "Recuperar mis datos")
        val a = siguiente()
        escribir(a, "Contraseña de recuperación", CLAVE_REC)
        // The same field accepts either an authenticator code or an emergency code.
        escribir(a, "Código de Google Authenticator o de emergencia", codigo())
        pulsar(a, "Recuperar mis datos")
        huella()
        assertTrue(Cofre.abierto && Ajustes.configurada(app))
        // The note saved on the first phone shows up after recovery.
        assertEquals("Comprar pan", Cofre.item("n1")!!.optString("titulo"))
        assertTrue(siguiente() is InicioActivity)
    }

    @Test fun cambiarLaContrasenaDeRecuperacion() {
        abierta()
        val a = lanzar(CambiarRecuperacionActivity::class.java)
        escribir(a, "Contraseña de recuperación nueva", "otra frase mas larga")
        escribir(a, "Repítela", "otra frase mas larga")
        escribir(a, "Código de Google Authenticator", codigo())
        pulsar(a, "Guardar")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Hecho", shadowOf(dialogo()).title)
        // The server's copy of the key now opens with the new password.
        assertTrue(Cripto.abrirRecuperacion(seguridad().escrow!!, "otra frase mas larga")!!.contentEquals(Cofre.llaveActual()))
    }

    @Test fun codigosDeEmergenciaNuevosYOtroAuthenticator() {
        abierta()
        // The old codes are saved as a set to check that none is reused.
        val antes = seguridad().codigos.toSet()
        val a = lanzar(OpcionesActivity::class.java)
        pulsar(a, "Códigos de emergencia")
        escribir(a, "Código de Google Authenticator", codigo())
        pulsar(a, "Crear")
        esperar { shadowOf(dialogo()).title == "Apunta tus códigos" }
        val nuevos = seguridad().codigos
        assertTrue(nuevos.none { it in antes })
        // Each code appears in the dialog in groups of four joined by '-', so "ABCDEFGH" appears
        // as "ABCD-EFGH".
        assertTrue(nuevos.all { it.chunked(4).joinToString("-") in shadowOf(dialogo()).message })
        pulsar(a, "Ya los he apuntado")

        val secreto = seguridad().secreto
        pulsar(a, "Google Authenticator en otro móvil")
        val c = siguiente()
        // Moving the authenticator first asks for the current code or an emergency code.
        esperar { textos(c).any { it.startsWith("Tu cuenta ya tiene Google Authenticator") } }
        escribir(c, "Código actual o de emergencia", codigo())
        pulsar(c, "Seguir")
        esperar { "Comprobar el código" in textos(c) }
        escribir(c, "Código de 6 cifras", codigo())
        pulsar(c, "Comprobar el código")
        esperar { "Apunta tus 10 códigos de emergencia" in textos(c) }
        pulsar(c, apuntados); pulsar(c, "Seguir")
        assertEquals("Listo", shadowOf(dialogo()).title)
        // A new authenticator secret replaces the old one on the server.
        assertFalse(seguridad().secreto.contentEquals(secreto))
    }
}
