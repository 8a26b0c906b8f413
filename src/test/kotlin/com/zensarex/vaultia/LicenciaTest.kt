/*
 * Checks that writing depends on the saved licence. With no licence it is refused. With a trial
 * licence whose end is still ahead it is allowed and no dialog appears. After that end it is
 * refused, and a dialog titled "Tu prueba ha terminado" appears whose positive button opens the
 * saved purchase URL.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** La licencia manda sobre cada escritura: puedeEscribirAqui solo deja pasar dentro de la prueba. */
@RunWith(RobolectricTestRunner::class)
class LicenciaTest {
    private val a: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private val dia = 24 * 3600_000L

    /**
     * Saves a trial licence through Ajustes.guardarLicencia, ending at fin, with url_comprar set
     * to the URL that the expiry dialog later opens.
     */
    private fun cuenta(fin: Long) = Ajustes.guardarLicencia(a, JSONObject()
        .put("licencia", "prueba").put("licencia_fin", fin).put("url_comprar", "http://127.0.0.1/comprar"))

    @Test fun sinLicenciaGuardadaNoSeEscribe() {
        assertFalse(a.puedeEscribirAqui())
    }

    @Test fun laPruebaDejaEscribirHastaSuFin() {
        cuenta(System.currentTimeMillis() + dia)
        assertTrue(a.puedeEscribirAqui())
        // The dialog check shows that a trial still running refuses nothing and offers nothing.
        assertTrue(ShadowDialog.getLatestDialog() == null)
    }

    @Test fun trasElFinDeLaPruebaSeNiegaYOfreceComprar() {
        cuenta(System.currentTimeMillis() - dia)
        assertFalse(puedeEscribirAqui(a))
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Tu prueba ha terminado", shadowOf(d).title)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click leaves pending on the main looper before reading which activity
        // was started.
        shadowOf(Looper.getMainLooper()).idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("http://127.0.0.1/comprar", i.dataString)
    }
}
