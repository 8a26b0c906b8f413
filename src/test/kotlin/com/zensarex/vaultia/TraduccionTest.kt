/*
 * Tests message translation where no translation engine is available: the language is still
 * detected, and the screens report that the text could not be translated. One test sets up two
 * phones, sends an English and a Spanish message from the second, then on the first asks to
 * translate one message, sets translation of incoming messages, tries outgoing translation and
 * falls back to sending untranslated. The other test changes the phone's own language and
 * downloads and removes a language pack from TraducirActivity.
 */
package com.zensarex.vaultia

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * La traducción. No hay motor de traducción que se pueda tener aquí (stubs/mlkit): el idioma sí se detecta,
 * y la app dice con verdad que no ha podido traducir.
 */
class TraduccionTest : PruebaMensajes() {
    /**
     * The exact notice the chat shows when it cannot translate; the waits below look for it.
     */
    private val NO_TRADUCE = "🌐 No se ha podido traducir: esta versión de Vaultia no trae el motor de traducción."
    private val INGLES = "Hello my friend, I hope you are having a wonderful day at work today."

    @Test fun unChatTraduceLoQueRecibeYLoQueEscribe() {
        // Bea's phone is set up first so that Ana's phone 1 is the current one afterwards.
        conPerfil("2", "bea"); conPerfil("1", "ana")
        Traductor.ponerMio(app, "es")
        val conv = chatCon("bea")
        en("2"); texto(conv, INGLES); texto(conv, "Hola, ¿qué tal estás hoy? Espero que todo vaya muy bien por ahí.")
        en("1")
        val a = abrirChat(conv, "@bea")
        // «Traducir» al mantener pulsado un mensaje.
        val v = vistas(a.window.decorView).first { (it as? TextView)?.text?.toString() == INGLES }
        // Climbs from the message text to the first ancestor whose long press is handled.
        generateSequence(v) { it.parent as? View }.first { it.performLongClick() }
        elegir("🌐  Traducir")
        esperar { NO_TRADUCE in textos(a) }
        a.finish()

        // Lo que recibe esta conversación, al español: solo el que está en inglés.
        val a2 = abrirChat(conv, "@bea")
        pulsar(a2, "⋮"); elegir("🌐  Traducir"); elegir("📥  Lo que recibo: sin traducir"); elegir("🇪🇸  Español")
        assertEquals("es", Traductor.chat(app, conv))
        a2.finish()
        val a3 = abrirChat(conv, "@bea")
        esperar { NO_TRADUCE in textos(a3) }
        // Only the English message gets the notice, so a single line starts with 🌐.
        assertEquals(1, textos(a3).count { it.startsWith("🌐") })

        // Lo que escribe, al inglés antes de enviarlo: como no se puede, lo pregunta.
        pulsar(a3, "⋮"); elegir("🌐  Traducir"); elegir("📤  Lo que escribo: sin traducir"); elegir("🇬🇧  Inglés")
        escribir(a3, "Mensaje", "Nos vemos mañana"); pulsar(a3, "➤")
        // Outgoing translation fails, so a dialog asks before sending; the next tap sends the
        // original text.
        esperar { shadowOf(dialogo()).title == "No se ha traducido" }
        pulsar(a3, "Enviar sin traducir")
        esperar { "Nos vemos mañana" in textos(a3) }

        pulsar(a3, "⋮"); elegir("🌐  Traducir"); elegir("🌐  Idiomas del móvil…")
        assertEquals(TraducirActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun losIdiomasDelMovil() {
        abierta()
        val t = lanzar(TraducirActivity::class.java)
        esperar { "OTROS IDIOMAS" in textos(t) }
        pulsar(t, "Cambiar"); elegir("🇫🇷  Francés")
        assertEquals("fr", Traductor.mio(app))
        esperar { "Los mensajes se traducen a este · toca para cambiarlo" in textos(t) }
        // The row is the grandparent of the language's name label; estado reads its second child's
        // second child, and accion taps its third child.
        fun fila(nombre: String) = vistas(t.window.decorView).first { (it as? TextView)?.text?.toString() == nombre }.parent.parent as LinearLayout
        fun estado(nombre: String) = ((fila(nombre).getChildAt(1) as LinearLayout).getChildAt(1) as TextView).text.toString()
        fun accion(nombre: String) = fila(nombre).getChildAt(2).performClick()
        assertEquals("Sin bajar · unos 30 MB", estado("Portugués"))
        // The action downloads the pack; tapping it again removes it and restores the initial
        // status.
        accion("Portugués")
        esperar { estado("Portugués") == "Listo, funciona sin internet" }
        accion("Portugués")
        esperar { estado("Portugués") == "Sin bajar · unos 30 MB" }

        // Downloads are wifi-only by default; one tap on the switch turns this off.
        assertTrue(Traductor.soloWifi(app))
        pulsar(t, "Bajar los idiomas solo con wifi")
        assertFalse(Traductor.soloWifi(app))
    }
}
