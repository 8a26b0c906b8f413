package com.zensarex.vaultia

import android.app.AlertDialog
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.Soporte

/** Una pantalla hecha con el kit (Soporte): las consultas con el servidor, y sin él. */
class PantallaTest : Prueba() {
    private fun dialogo(): List<String> =
        vistas(ShadowDialog.getLatestDialog().window!!.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    @Test fun soporteSeguroPideAsuntoYConsultaYSinServidorLoDice() {
        System.setProperty("vaultia.red", "http://127.0.0.1:1")   // nadie escucha ahí: sin conexión
        val a = lanzar(SoporteActivity::class.java)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(textos(a).containsAll(listOf("Soporte de Vaultia", "Mis consultas")))
        // Sin asunto ni consulta no se manda nada.
        pulsar(a, "Enviar consulta")
        assertTrue("Escribe el asunto y tu consulta." in textos(a))
        // Sin conexión con el servidor, la lista lo dice.
        esperar { "No se pueden cargar las consultas ahora." in textos(a) }
    }

    @Test fun unaConsultaSuRespuestaYLaMia() {
        entrar()
        val c = Robolectric.buildActivity(SoporteActivity::class.java).setup()
        val a = c.get()
        esperar { "Todavía no has enviado ninguna consulta." in textos(a) }
        escribir(a, "Asunto", "No me suena el aviso")
        escribir(a, "Tu consulta", "Desde ayer no suena nada.")
        pulsar(a, "Enviar consulta")
        esperar { "Consulta enviada. Te responderemos aquí." in textos(a) && "No me suena el aviso" in textos(a) }

        // El equipo contesta: al volver a la pantalla se ve como nueva, y se abre con todo el hilo.
        val q = Soporte.de("ana").single()
        Soporte.contestar(q.id, "Mira Opciones › Alarmas exactas.")
        c.pause().resume()
        esperar { textos(a).any { it.startsWith("NUEVA · abierta · ") } }
        pulsar(a, "No me suena el aviso")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue("Tú:\nDesde ayer no suena nada.\n\nSoporte:\nMira Opciones › Alarmas exactas." in dialogo())
        escribir(a, "Tu respuesta", "Ya suena, gracias.")
        pulsar(a, "Responder")
        esperar { dialogo().any { it.endsWith("Tú:\nYa suena, gracias.") } }
        assertEquals(3, q.mensajes.length())
        esperar { textos(a).any { it.startsWith("abierta · ") } }

        // Cerrada, se lee pero no se responde.
        Soporte.contestar(q.id, "Resuelto.", cerrar = true)
        ShadowDialog.getLatestDialog().dismiss()
        pulsar(a, "No me suena el aviso")
        esperar { dialogo().any { it.endsWith("Soporte:\nResuelto.") } }
        assertEquals(View.GONE, (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).visibility)
    }
}
