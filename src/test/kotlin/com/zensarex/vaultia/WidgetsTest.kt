/*
 * Checks the five home-screen widgets against Robolectric's AppWidgetManager shadow. Unread chats
 * are seeded with Panel.guardar and an appointment with Cofre.poner before any widget is created.
 * Each widget is then created with its layout, and its TextViews are read off the view the shadow
 * holds. The same app state is then changed step by step: names hidden and a chat muted, a newer
 * version published through the Publicado stub, and finally the session token cleared. Each step's
 * assertions depend on the state left by the steps before it.
 */
package com.zensarex.vaultia

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.servidor.Publicado

/** Los cinco cuadros del escritorio: cada uno pinta lo suyo, se repinta cuando cambia y al tocarlo abre su parte. */
class WidgetsTest : Prueba() {
    /**
     * A getter, so every use fetches the shadow of the app's AppWidgetManager again.
     */
    private val cuadros get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * The `!!` makes a view missing from the layout fail the test at once.
     */
    private fun View.texto(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test fun cadaCuadroPintaLoSuyoYAbreSuParte() {
        abierta()
        Panel.guardar(app, JSONObject().put("sin_leer", 3).put("convs", JSONArray()
            .put(JSONObject().put("conv", 1).put("n", 2).put("titulo", "Ana").put("tipo", "chat"))
            .put(JSONObject().put("conv", 2).put("n", 1).put("titulo", "Obra").put("tipo", "grupo"))))
        // The appointment falls 3 × 86,400,000 ms ahead, so "today" stays empty; it goes into the
        // first agenda, which the assertions below expect to be shown as "Personal".
        Cofre.poner(app, "items", JSONObject().put("tipo", "cita").put("titulo", "Dentista").put("agenda", Cofre.agendas()[0].optString("id"))
            .put("fecha", System.currentTimeMillis() + 3 * 86_400_000L).put("avisos", JSONArray().put(0)))

        val hoy = cuadros.createWidget(WidgetHoy::class.java, R.layout.widget_hoy)
        val grande = cuadros.createWidget(WidgetGrande::class.java, R.layout.widget_grande)
        val mediano = cuadros.createWidget(WidgetMediano::class.java, R.layout.widget_mediano)
        val mensajes = cuadros.createWidget(WidgetMensajes::class.java, R.layout.widget_mensajes)
        val tiempo = cuadros.createWidget(WidgetTiempo::class.java, R.layout.widget_tiempo)
        // Reads the view the shadow holds at call time, so later calls see the repainted widget.
        val v = { id: Int -> cuadros.getViewFor(id)!! }

        assertTrue(v(hoy).texto(R.id.w_prox).startsWith("Próximo: "))
        assertEquals("Hoy no tienes más avisos", v(grande).texto(R.id.w_hoy))
        assertTrue(v(grande).texto(R.id.w_avisos).endsWith(" · 📅 Personal"))
        assertEquals("💬 3 mensajes sin leer", v(grande).texto(R.id.w_mensajes))
        assertEquals("🌦️ Elige tu pueblo: sin previsión", v(grande).texto(R.id.w_tiempo))
        assertEquals("💬 3 mensajes sin leer", v(mediano).texto(R.id.w_mensajes))
        // One line per conversation, "title · count", in the order they were seeded.
        assertEquals("Ana · 2\nObra · 1", v(mensajes).texto(R.id.w_lista))
        assertEquals("Sin pueblo", v(tiempo).texto(R.id.w_estado))
        assertEquals(View.GONE, v(grande).findViewById<View>(R.id.w_version)!!.visibility)

        // Sin nombres en el escritorio, y un chat silenciado: se repinta al cambiarlo.
        Panel.ponerNombres(app, false)
        // Conversation 2 is "Obra"; an end time of Long.MAX_VALUE keeps it muted for the rest of
        // the test.
        Silencio.poner(app, 2, Long.MAX_VALUE)
        assertEquals("Un chat · 2\nUn grupo 🔕 · 1", v(mensajes).texto(R.id.w_lista))

        // Hay versión nueva: cada cuadro lo dice, y tocarlo lleva a actualizar.
        Publicado.publicar("9.9", 999, "apk".toByteArray())
        // The update check runs before the repaint, so every widget already knows version 9.9 when
        // it is redrawn.
        Actualizacion.comprobar(app)
        Widget.actualizar(app)
        for (id in listOf(hoy, grande, mediano, mensajes, tiempo)) {
            val aviso = v(id).findViewById<TextView>(R.id.w_version)!!
            assertEquals(View.VISIBLE, aviso.visibility)
            assertEquals("⬆️ Vaultia 9.9: toca para actualizar", aviso.text.toString())
        }
        for ((id, vista, ir) in listOf(Triple(mensajes, R.id.w_raiz, "chats"), Triple(tiempo, R.id.w_raiz, "tiempo"),
                Triple(grande, R.id.w_avisos, "agenda"), Triple(mediano, R.id.w_version, "actualizar"))) {
            // Cleared so that nextStartedActivity returns only the activity this click starts.
            shadowOf(app).clearNextStartedActivities()
            v(id).findViewById<View>(vista)!!.performClick()
            val i = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, i.component!!.className)
            assertEquals(ir, i.getStringExtra("ir"))
        }

        // Sin sesión, el de mensajes pide entrar.
        Servidor.guardarToken(app, null)
        Widgets.actualizar(app)
        assertEquals("Entra en Vaultia", v(mensajes).texto(R.id.w_titulo))
        assertEquals("", v(mensajes).texto(R.id.w_lista))
    }
}
