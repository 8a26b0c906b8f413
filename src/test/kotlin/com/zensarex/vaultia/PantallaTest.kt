package com.zensarex.vaultia

import android.app.Activity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Una pantalla hecha con el kit, con los recursos de la app (R de aapt). */
@RunWith(RobolectricTestRunner::class)
class PantallaTest {
    @Test fun pantallaSeguraConCabeceraYLogo() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        a.seguro()
        val caja = a.pantalla("Soporte", "Consultas")
        caja.addView(a.logo(72))
        caja.addView(a.texto(a.getString(R.string.app_name), 20f))

        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val raiz = a.findViewById<ViewGroup>(android.R.id.content)!!
        assertEquals("Consultas", raiz.findViewWithTag<TextView>("subtitulo").text)
        assertEquals("Vaultia", (caja.getChildAt(1) as TextView).text)
        assertNotNull((caja.getChildAt(0) as ImageView).drawable)
        // La flecha de la cabecera cierra la pantalla.
        val cabecera = (raiz.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        cabecera.getChildAt(0).performClick()
        assertTrue(a.isFinishing)
    }
}
