/*
 * Robolectric tests for the agenda list, the item editor, the agendas editor and the date rules
 * behind them. Items and agendas are written straight into Cofre with poner or Cofre.poner.
 * Screens are launched and driven by their visible texts, and started activities are read from the
 * application shadow. Each test checks both what the screen shows and what Cofre holds afterwards.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.widget.CheckBox
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.ServidorFalso
import java.util.Calendar

/** La agenda, editar cada tipo, las agendas y las reglas en que se apoyan (reservadas, repeticiones, licencia). */
class AgendaTest : Prueba() {
    /**
     * The id of the first agenda in Cofre, used as the default target for new items.
     */
    private fun personal() = Cofre.agendas().first().optString("id")

    /**
     * Builds an item of the given type, title and agenda plus any extra fields, stores it in
     * "items" and returns it, so tests can read the id it gets.
     */
    private fun poner(tipo: String, titulo: String, agenda: String, vararg campos: Pair<String, Any>) =
        JSONObject().put("tipo", tipo).put("titulo", titulo).put("agenda", agenda)
            .apply { campos.forEach { (k, v) -> put(k, v) } }.also { Cofre.poner(app, "items", it) }

    /**
     * Takes the next started activity from the shadow's queue, so each call sees a different
     * intent, or null if none is left.
     */
    private fun abierto(): Intent? = shadowOf(app).nextStartedActivity

    /** Pulsa una vista del diálogo abierto por su texto o su descripción. */
    private fun enDialogo(t: String) {
        // Takes the first view in the latest dialog whose text or content description equals t,
        // clicks it and waits.
        vistas(ShadowDialog.getLatestDialog().window!!.decorView)
            .first { (it as? TextView)?.text?.toString() == t || it.contentDescription == t }.performClick()
        esperar()
    }

    @Test fun laAgendaEnsenaCadaTipoYAbreLoSuyo() {
        abierta()
        // Three days ahead: 3 × 86,400,000 ms = 259,200,000 ms.
        val dentro = System.currentTimeMillis() + 3 * 86_400_000L
        poner("cita", "Dentista", personal(), "fecha" to dentro, "con_hora" to true)
        val tarea = poner("tarea", "Comprar pan", personal())
        val luis = poner("contacto", "Luis", personal(), "telefono" to "600111222")
        poner("clave", "Banco", personal(), "usuario" to "ana", "clave" to "secreta123")
        poner("nota", "Ideas", personal(), "texto" to "Pintar la valla\nY más")
        poner("croquis", "Plano de la cocina", "")
        val a = lanzar(AgendaActivity::class.java)
        val t = textos(a)
        assertTrue(t.containsAll(listOf("CITAS", "TAREAS", "CONTACTOS", "CLAVES", "NOTAS", "Dentista", "Comprar pan",
            "Luis", "Banco", "ana · •••••• · 📅 Personal", "Ideas", "Pintar la valla · 📅 Personal")))
        // The password stays masked, and a croquis with an empty agenda is not listed at all.
        assertFalse(t.any { "secreta123" in it || "Plano de la cocina" in it })

        // Emptied first, so abierto only sees intents started by the taps that follow.
        shadowOf(app).clearNextStartedActivities()
        pulsar(a, "＋ Nueva nota")
        abierto()!!.let { assertEquals("nota", it.getStringExtra("tipo")); assertEquals(personal(), it.getStringExtra("agenda")) }
        pulsar(a, "Luis")
        abierto()!!.let { assertEquals(EditarActivity::class.java.name, it.component!!.className); assertEquals(luis.optString("id"), it.getStringExtra("id")) }

        // The task is the only item with a checkbox, so single() picks it, and the click marks it
        // done in Cofre.
        vistas(a.window.decorView).filterIsInstance<CheckBox>().single().performClick()
        assertTrue(Cofre.item(tarea.optString("id"))!!.optBoolean("hecho"))
        assertTrue(textos(a).any { it.startsWith("✔️ Hecha") })

        pulsar(a, "💼 Trabajo")
        assertTrue(textos(a).any { it.startsWith("No hay nada aquí todavía") })
        pulsar(a, "🔔 Avisos")
        abierto()!!.let { assertEquals(AvisosActivity::class.java.name, it.component!!.className)
            // After choosing "💼 Trabajo", Avisos is expected to open with the id of the second
            // agenda in Cofre.
            assertEquals(Cofre.agendas()[1].optString("id"), it.getStringExtra("agenda")) }
    }

    @Test fun unaReservadaNoSeVeHastaConfirmar() {
        abierta()
        // A new agenda marked reservada, holding one note.
        val secreta = Cofre.agendaNueva("Secreta", COLORES_AGENDA[8], "🎁").put("reservada", true)
        Cofre.poner(app, "agendas", secreta)
        poner("nota", "Regalo sorpresa", secreta.optString("id"))
        val a = lanzar(AgendaActivity::class.java)
        assertFalse(textos(a).any { "Regalo sorpresa" in it || "Secreta" in it })
        // A failed fingerprint keeps the reserved agenda and its note hidden. A successful one
        // shows them and removes the "🔒 Reservadas" button.
        pulsar(a, "🔒 Reservadas"); huella(ok = false)
        assertFalse("Regalo sorpresa" in textos(a))
        pulsar(a, "🔒 Reservadas"); huella()
        assertTrue(textos(a).containsAll(listOf("Regalo sorpresa", "🎁 Secreta")))
        assertFalse("🔒 Reservadas" in textos(a))
    }

    @Test fun unaCitaRepetidaCaeEnSuProximaVez() {
        val hoy = Trabajo.hoy()
        // Builds a Calendar that many days from hoy with the hour set, leaving the minutes as hoy
        // has them.
        val cal = { dias: Int, h: Int -> Calendar.getInstance().apply { timeInMillis = hoy; add(Calendar.DATE, dias); set(Calendar.HOUR_OF_DAY, h) } }
        val semanal = cal(-20, 10)
        // Hace 20 días, cada semana: la próxima vez es mañana a la misma hora.
        assertEquals(semanal.apply { add(Calendar.WEEK_OF_YEAR, 3) }.timeInMillis,
            proxima(JSONObject().put("fecha", cal(-20, 10).timeInMillis).put("repetir", "semana"), hoy))
        // La de cada día a las 00:00 cae hoy, aunque esa hora ya haya pasado.
        assertEquals(hoy, proxima(JSONObject().put("fecha", cal(-5, 0).timeInMillis).put("repetir", "dia"), hoy))
        // Sin repetir, su fecha aunque haya pasado; sin fecha, 0.
        assertEquals(cal(-5, 9).timeInMillis, proxima(JSONObject().put("fecha", cal(-5, 9).timeInMillis).put("repetir", "no"), hoy))
        // The type is "mes", but with no date the result is still 0.
        assertEquals(0L, proxima(JSONObject().put("repetir", "mes"), hoy))
    }

    @Test fun editarCreaCambiaYBorraCadaTipo() {
        // Exact alarms are allowed before any save.
        abierta(); ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Hint text of the title field for each type, with "¿Qué es?" for every other type.
        val pistas = mapOf("contacto" to "Nombre", "nota" to "Título", "clave" to "Nombre (por ejemplo, «Banco» o «Wifi de casa»)")
        for (tipo in TIPOS.keys) {
            val pista = pistas[tipo] ?: "¿Qué es?"
            val nueva = lanzar(Intent(app, EditarActivity::class.java).putExtra("tipo", tipo).putExtra("agenda", personal()))
            escribir(nueva, pista, "Uno $tipo")
            pulsar(nueva, "Guardar")
            // single() assumes no item of this type existed before the save.
            val o = Cofre.items(tipo).single()
            assertTrue(nueva.isFinishing)
            assertEquals("Uno $tipo", o.optString("titulo"))
            val id = o.optString("id")
            // Una tarea nueva es «sin hora», como la enseña el formulario.
            if (tipo == "tarea") assertFalse(o.getBoolean("con_hora"))

            val cambiar = lanzar(Intent(app, EditarActivity::class.java).putExtra("tipo", tipo).putExtra("id", id))
            escribir(cambiar, pista, "Dos $tipo")
            pulsar(cambiar, "Guardar cambios")
            assertEquals("Dos $tipo", Cofre.item(id)!!.optString("titulo"))

            val borrar = lanzar(Intent(app, EditarActivity::class.java).putExtra("tipo", tipo).putExtra("id", id))
            // The first Borrar opens the confirmation, and the second confirms it.
            pulsar(borrar, "Borrar"); pulsar(borrar, "Borrar")
            assertNull(Cofre.item(id))
        }
    }

    @Test fun unContactoDeUnMiembroLlegaRelleno() {
        abierta()
        val a = lanzar(AgendaActivity::class.java)
        // Member 7 with alias luis opens the editor pre-filled, and saving stores the name and
        // vaultia_cuenta 7.
        Contactos.anadir(a, Social.Miembro(7, "luis", "Luis Pérez", "", 0, ""))
        pulsar(siguiente(), "Guardar")
        val o = Contactos.de("luis")!!
        assertEquals("Luis Pérez", o.optString("titulo"))
        assertEquals(7, o.optInt("vaultia_cuenta"))
        // La segunda vez abre el que ya hay.
        Contactos.anadir(a, Social.Miembro(7, "luis", "Luis Pérez", "", 0, ""))
        assertEquals(o.optString("id"), abierto()!!.getStringExtra("id"))
    }

    @Test fun acabadaLaPruebaNoSeGuardaNada() {
        // An account last seen four months ago is past its trial.
        ServidorFalso.cuenta("ana").vista = Calendar.getInstance().apply { add(Calendar.MONTH, -4) }.timeInMillis
        abierta()
        val e = lanzar(Intent(app, EditarActivity::class.java).putExtra("tipo", "nota"))
        escribir(e, "Título", "No cabe")
        pulsar(e, "Guardar")
        assertEquals("Tu prueba ha terminado", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        assertTrue(Cofre.items("nota").isEmpty())
        val a = lanzar(AgendaActivity::class.java)
        shadowOf(app).clearNextStartedActivities()
        pulsar(a, "＋ Nueva nota")
        // With the trial over, the new-note button starts nothing.
        assertNull(abierto())
    }

    @Test fun lasAgendasSeCreanCambianYBorranConLoSuyo() {
        abierta()
        val a = lanzar(AgendasActivity::class.java)
        pulsar(a, "＋ Nueva agenda")
        escribir(a, "Nombre de la agenda", "Casa")
        // The "Color 5" label maps to COLORES_AGENDA[4], since the labels count from 1 and the
        // array from 0.
        enDialogo("🏠"); enDialogo("Color 5")
        enDialogo("Reservada: solo se ve tras confirmar con la huella"); enDialogo("El aviso enseña el título")
        pulsar(a, "Guardar")
        val casa = Cofre.agendas().single { it.optString("nombre") == "Casa" }
        val id = casa.optString("id")
        assertEquals("🏠", casa.optString("icono"))
        assertEquals(COLORES_AGENDA[4], casa.optInt("color"))
        assertTrue(casa.optBoolean("reservada") && casa.optBoolean("titulo_aviso"))
        assertTrue("🔒 Reservada · El aviso enseña el título" in textos(a))

        // Cambiar una reservada pide confirmar que eres tú.
        pulsar(a, "Casa"); huella()
        escribir(a, "Nombre de la agenda", "Hogar")
        pulsar(a, "Guardar")
        assertEquals("Hogar", Cofre.agenda(id)!!.optString("nombre"))

        poner("nota", "Llaves del trastero", id)
        pulsar(a, "Hogar")
        // Deleting the agenda also removes the note placed in it.
        pulsar(a, "Borrar"); pulsar(a, "Borrar")
        assertNull(Cofre.agenda(id))
        assertTrue(Cofre.items(agenda = id).isEmpty())
        assertFalse("Hogar" in textos(a))
    }
}
