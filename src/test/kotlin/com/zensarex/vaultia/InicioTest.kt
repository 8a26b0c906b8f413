/*
 * Tests for the home screen. With a creator account, every entry in ENTRADAS must open something
 * when tapped. An entry with a pantalla must open that exact activity. An entry without one must
 * start some activity or show a new dialog. When the trial is over, the screen shows a banner, and
 * its licence button opens the purchase page in the browser.
 */
package com.zensarex.vaultia

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.ServidorFalso
import java.util.Calendar

/** El inicio: cada entrada abre su parte y, acabada la prueba, lo dice y ofrece la licencia. */
class InicioTest : Prueba() {
    @Test fun cadaEntradaAbreSuParte() {
        ServidorFalso.cuenta("ana").creador = true; abierta()
        // La app lo sabe por el panel del servidor, que el inicio refresca al abrirse.
        lanzar(InicioActivity::class.java)
        // The first launch only refreshes the account state. The test waits until the app sees the
        // creator flag, then opens the screen again so it is built with it.
        esperar { Creador.es(app) }
        val a = lanzar(InicioActivity::class.java)
        assertFalse(textos(a).any { it.startsWith("La prueba ha terminado") })
        for (e in ENTRADAS) {
            shadowOf(app).clearNextStartedActivities()
            // Remembers the current dialog so that a new one can be told apart by identity after
            // the tap.
            val dialogo = ShadowDialog.getLatestDialog()
            pulsar(a, e.titulo)
            val i: Intent? = shadowOf(app).nextStartedActivity
            if (e.pantalla != null) assertEquals(e.pantalla!!.name, i?.component?.className)
            else assertTrue(e.titulo, i != null || ShadowDialog.getLatestDialog() !== dialogo)
        }
    }

    @Test fun acabadaLaPruebaLoDiceYOfreceLaLicencia() {
        ServidorFalso.cuenta("ana").vista = Calendar.getInstance().apply { add(Calendar.MONTH, -4) }.timeInMillis
        abierta()
        val a = lanzar(InicioActivity::class.java)
        assertTrue("La prueba ha terminado: puedes ver tus datos, pero no añadir nada." in textos(a))
        pulsar(a, "Activar la licencia")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The licence button must open Servidor.WEB plus the purchase page as a VIEW intent.
        assertEquals(Servidor.WEB + "vaultia-comprar.php", i.dataString)
    }
}
