/*
 * Tests for the help side: the news screen, the update check and install, the failure log sent to
 * the server, the photo viewer and the camera file provider. Versions and APKs come from
 * Publicado, and reported failures are read back from Soporte. Dialogs are read through
 * ShadowDialog, and started activities through the application shadow.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.Publicado
import stubs.servidor.Soporte
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO

/** Novedades, la actualización, el registro de fallos, el visor de fotos y los archivos que se comparten. */
class AyudaTest : Prueba() {
    /**
     * Class name of the next started activity, or null if none is queued.
     */
    private fun abierto() = shadowOf(app).nextStartedActivity?.component?.className

    @Test fun lasNovedadesSeVenYProbarloAbreSuParte() {
        abierta()
        val a = lanzar(NovedadesActivity::class.java)
        // Vistas en cuanto llegan.
        esperar { "Vaultia 1.0" in textos(a) && !Novedades.sinVer(app) }
        assertTrue(textos(a).containsAll(listOf("Tu agenda", "Mensajes", "Probarlo ›")))
        shadowOf(app).clearNextStartedActivities()
        pulsar(a, "Vaultia 1.0")
        assertEquals("Vaultia 1.0 · Vaultia 1.0", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        pulsar(a, "Probarlo")
        // "Probarlo" in the dialog and "Probarlo ›" in the list both open AgendaActivity.
        assertEquals(AgendaActivity::class.java.name, abierto())
        pulsar(a, "Probarlo ›")
        assertEquals(AgendaActivity::class.java.name, abierto())
    }

    @Test fun laAppLlevaSuVersionYLaMismaPublicadaEstaAlDia() {
        abierta()
        // The published version has the same name and code 1, so the check reports "Al día".
        Publicado.publicar("1.0", 1, "el APK de la 1.0".toByteArray())
        val a = lanzar(OpcionesActivity::class.java)
        assertTrue("Tienes la 1.0" in textos(a))
        pulsar(a, "Buscar actualizaciones")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Al día", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
    }

    @Test fun laActualizacionSeDescargaYSoloSiguePorSuHuella() {
        abierta()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = "el APK de la 9.9".toByteArray()
        // Code 999 is newer, so the update dialog appears and cannot be dismissed.
        Publicado.publicar("9.9", 999, apk)
        val a = lanzar(OpcionesActivity::class.java)
        pulsar(a, "Buscar actualizaciones")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog)
        assertEquals("Actualizar Vaultia", d.title)
        assertFalse(d.isCancelable)

        Publicado.apk = "otro APK".toByteArray()
        pulsar(a, "Actualizar")
        // With different bytes served, the download is rejected and no installer session is
        // opened.
        esperar { "el archivo descargado no coincide con el publicado" in d.message }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        Publicado.apk = apk
        pulsar(a, "Actualizar")
        // With the matching bytes back, exactly one installer session is opened.
        esperar { d.message.endsWith("Instalando… Confirma en la ventana de Android.") }
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun laActualizacionSigueObligandoEnUnaPantallaNueva() {
        abierta()
        Publicado.publicar("9.9", 999, "el APK de la 9.9".toByteArray())
        val a = lanzar(OpcionesActivity::class.java)
        pulsar(a, "Buscar actualizaciones")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        val vieja = ShadowDialog.getLatestDialog()
        a.finish()
        pulsar(lanzar(OpcionesActivity::class.java), "Buscar actualizaciones")
        // A new screen gets its own update dialog, a different instance from the one on the
        // finished screen.
        esperar { ShadowDialog.getLatestDialog() !== vieja }
        assertEquals("Actualizar Vaultia", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
    }

    @Test fun unFalloSeApuntaYSeMandaAlServidor() {
        entrar()
        // An exception thrown on another thread is recorded as fatal.
        Thread { throw IllegalStateException("se rompió") }.apply { start(); join() }
        repeat(2) { Fallos.anotar(IllegalArgumentException("casero")) }   // el segundo, en el mismo minuto, solo cuenta
        // With the duplicate counted once and the timeout ignored, two entries are pending.
        Fallos.anotar(java.net.SocketTimeoutException())                  // la red no es un fallo de Vaultia
        assertEquals(2, Fallos.pendientes(app))
        Fallos.enviar(app)
        assertEquals(0, Fallos.pendientes(app))
        val enviados = Soporte.fallos.associateBy { it.getString("clase") }
        assertEquals(setOf("java.lang.IllegalStateException", "java.lang.IllegalArgumentException"), enviados.keys)
        assertTrue(enviados.getValue("java.lang.IllegalStateException").getBoolean("fatal"))
        // donde starts with the file where anotar was called.
        assertTrue(enviados.getValue("java.lang.IllegalArgumentException").getString("donde").startsWith("AyudaTest.kt:"))
    }

    @Test fun elVisorEnsenaLaFotoYSeCierra() {
        abierta()
        // A 40 × 30 PNG, so the viewer's bitmap must be 40 wide.
        val f = File(app.cacheDir, "foto.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val a = lanzar(Intent(app, VerActivity::class.java).putExtra("ruta", f.path))
        val foto = vistas(a.window.decorView).filterIsInstance<ImageView>().single()
        assertEquals(40, (foto.drawable as BitmapDrawable).bitmap.width)
        pulsar(a, "✕")
        assertTrue(a.isFinishing)
        assertTrue(lanzar(Intent(app, VerActivity::class.java)).isFinishing)   // sin ruta no hay nada que ver
    }

    @Test fun laCamaraCompartePorUriSoloLoDeSuCarpeta() {
        CamaraProvider.archivo(app, "foto_1.jpg").writeText("la foto")
        val u = CamaraProvider.uri(app, "foto_1.jpg")
        assertEquals("la foto", app.contentResolver.openInputStream(u)!!.reader().readText())
        assertEquals("image/jpeg", app.contentResolver.getType(u))
        File(app.filesDir, "vaultia.dat").writeText("el cofre")
        assertThrows(FileNotFoundException::class.java) {
            // A path with encoded "../" segments pointing into files/vaultia.dat must throw
            // FileNotFoundException instead of opening that file.
            app.contentResolver.openInputStream(Uri.parse("content://${app.packageName}.camara/..%2F..%2Ffiles%2Fvaultia.dat"))
        }
    }
}
