package com.zensarex.vaultia

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Una pantalla del primer commit hecha con el kit (Soporte), sobre la app y sus recursos. */
@RunWith(RobolectricTestRunner::class)
class PantallaTest {
    private fun textos(v: View): List<String> = when (v) {
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    @Test fun soporteSeguroPideAsuntoYConsultaYSinServidorLoDice() {
        System.setProperty("vaultia.red", "http://127.0.0.1:1")   // nadie escucha ahí: sin conexión
        val a = Robolectric.buildActivity(SoporteActivity::class.java).setup().get()
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val raiz = a.findViewById<View>(android.R.id.content)!!
        assertTrue(textos(raiz).containsAll(listOf("Soporte de Vaultia", "Mis consultas")))

        // Sin asunto ni consulta no se manda nada.
        ArrayList<View>().also { raiz.findViewsWithText(it, "Enviar consulta", View.FIND_VIEWS_WITH_TEXT) }
            .single().performClick()
        assertTrue("Escribe el asunto y tu consulta." in textos(raiz))

        // Sin conexión con el servidor, la lista lo dice.
        val fallo = "No se pueden cargar las consultas ahora."
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (fallo in textos(raiz)) break
            Thread.sleep(50)
        }
        assertTrue(fallo in textos(raiz))
    }
}
