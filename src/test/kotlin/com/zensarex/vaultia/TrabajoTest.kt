package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.ServidorFalso
import stubs.servidor.Trabajos
import java.util.Calendar

/**
 * Ayudas de las pruebas de trabajo (las de los diálogos, las fotos y los chats vienen de PruebaMensajes): el título
 * y los textos del diálogo a la vista, una vista de la pantalla, trazar con el dedo.
 */
abstract class PruebaObra : PruebaMensajes() {
    /**
     * Fails at once when the latest dialog is no longer showing, so titulo() and textosDialogo()
     * never read a dismissed one.
     */
    private fun aLaVista(): AlertDialog = dialogo().takeIf { it.isShowing } ?: throw AssertionError("No hay diálogo")
    fun titulo(): String = shadowOf(aLaVista()).title.toString()
    fun textosDialogo(): List<String> = textos(aLaVista().window!!.decorView)

    inline fun <reified T : View> vista(a: Activity): T = vistas(a.window.decorView).filterIsInstance<T>().first()

    /** Arrastra el dedo por la vista por esos puntos (x, y en píxeles). */
    fun trazar(v: View, vararg p: Float) {
        val t = SystemClock.uptimeMillis()
        // p is a flat x, y list, so point k sits at index 2k and its event gets time t + 40k ms;
        // for trazar(v, 10f, 20f, 30f, 40f): DOWN at (10, 20) at t, MOVE at (30, 40) at t + 40, UP
        // at (30, 40) at t + 40. At least one point (two floats) is required.
        fun ev(accion: Int, i: Int) = MotionEvent.obtain(t, t + i * 20L, accion, p[i], p[i + 1], 0).also { v.dispatchTouchEvent(it) }
        ev(MotionEvent.ACTION_DOWN, 0)
        // Every point after the first becomes a MOVE, the last one included, before the UP repeats
        // that last point.
        for (i in 2 until p.size step 2) ev(MotionEvent.ACTION_MOVE, i)
        ev(MotionEvent.ACTION_UP, p.size - 2)
        esperar()
    }
}

/** El reloj de fichar y los trabajos hechos. */
class TrabajoTest : PruebaObra() {
    /** Trabajo › «Traer mis datos de Picadas» › Traer, hasta que sale su aviso. */
    private fun traerDePicadas(a: Activity) {
        pulsar(a, "Traer mis datos de Picadas")
        pulsar(a, "Traer")
        // The import is done once its result dialog, titled "Picadas", is showing.
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true && titulo() == "Picadas" }
    }

    /** Trabajo › ＋ a mano: ese día a esa hora; se pulsa cuando el reloj va por esos milisegundos de su segundo. */
    private fun aMano(a: Activity, dia: Calendar, hh: Int, mm: Int, que: String, ms: IntRange = 0..999) {
        // Busy-waits until the wall clock's milliseconds within the current second fall in ms; the
        // default range 0..999 lets any moment through.
        while (System.currentTimeMillis() % 1000 !in ms) Thread.sleep(1)
        pulsar(a, "＋ a mano")
        (dialogo() as DatePickerDialog).apply {
            // Calendar.MONTH is zero-based, which is what DatePickerDialog.updateDate expects, so
            // the month passes through unchanged.
            updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH))
            getButton(Dialog.BUTTON_POSITIVE).performClick()
        }
        // Lets the time picker open so that dialogo() returns it rather than the date picker.
        esperar()
        (dialogo() as TimePickerDialog).apply { updateTime(hh, mm); getButton(Dialog.BUTTON_POSITIVE).performClick() }
        esperar()
        // The last dialog asks whether the manual punch is an entry or an exit.
        elegir(que)
    }

    @Test fun ficharCorregirYEnviarLasHoras() {
        abierta()
        val a = lanzar(TrabajoActivity::class.java)
        // La frase del día llega del servidor, se queda para hoy y sale en cuanto llega su aviso al hilo principal.
        esperar {
            // The stored day number must be today's, and the phrase must already be painted on the
            // screen.
            app.getSharedPreferences("vaultia", 0).getInt("trabajo_frase_dia", 0) == Trabajo.dia(System.currentTimeMillis()) &&
                Trabajo.frase(app) in textos(a)
        }

        pulsar(a, "▶  Fichar la entrada")
        assertTrue(Trabajo.dentro())
        pulsar(a, "⏹  Fichar la salida")
        assertFalse(Trabajo.dentro())

        // A mano: ayer a las 8, una entrada.
        val ayer = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        aMano(a, ayer, 8, 0, "▶  Entrada")
        // first() is yesterday's manual entry, which comes before today's two punches; the later
        // check of entrada flags relies on that same order.
        val aMano = Trabajo.fichajes().first()
        assertEquals(Trabajo.dia(ayer.timeInMillis), Trabajo.dia(aMano.optLong("cuando")))
        assertEquals("08:00", hora(aMano.optLong("cuando")))
        assertTrue(aMano.optBoolean("entrada"))

        // Mantener pulsada la entrada de hoy la borra.
        vistas(a.window.decorView).first { (it as? TextView)?.text?.matches(Regex("▶ \\d\\d:\\d\\d")) == true }.performLongClick()
        pulsar(a, "Borrar")
        assertEquals(listOf(true, false), Trabajo.fichajes().map { it.optBoolean("entrada") })

        pulsar(a, "Enviar las horas del mes")
        // The share goes through a chooser, so the intent carrying the month's text is the
        // EXTRA_INTENT nested inside it.
        val enviar = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Trabajo.textoMes(Trabajo.mes()), enviar.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun aManoDeLas730ALas1415SonSeisHorasYTresCuartos() {
        abierta()
        val a = lanzar(TrabajoActivity::class.java)
        val ayer = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        // La salida se apunta en un momento de su segundo anterior al de la entrada.
        aMano(a, ayer, 7, 30, "▶  Entrada", 600..700)
        // The exit is pressed at 100–200 ms into its second and the entry at 600–700 ms; if the
        // stored instants kept those milliseconds, the span would fall some 400–600 ms short of 6
        // h 45 min and a count rounded down would give 404.
        aMano(a, ayer, 14, 15, "⏹  Salida", 100..200)
        // 07:30 to 14:15 is 6 h 45 min, that is 405 minutes.
        assertEquals(405, Trabajo.minutos(0, Long.MAX_VALUE))
    }

    @Test fun unTrabajoConFotoCroquisYFicha() {
        abierta()
        // The sketch exists beforehand so its name is offered in the sketch list.
        val croquis = Croquis.nuevo(app, "Reja del patio", "trabajos", 1400f)
        val a = lanzar(TrabajoActivity::class.java)
        pulsar(a, "＋  Apuntar un trabajo hecho")
        val e = siguiente()
        escribir(e, "Descripción del trabajo (por ejemplo, «Reja del patio: soldada y enmasillada»)", "Reja soldada")
        escribir(e, "Cliente (opcional)", "Sra. Carmen")
        // The comma decimal "3,5" has to be stored as 3.5.
        escribir(e, "Horas", "3,5")
        pulsar(e, "✏️  Añadir un croquis")
        elegir("Reja del patio")
        pulsar(e, "🖼️  De la galería")
        devolver(e, foto())
        // The photo appears only after the picked file has been read.
        esperar { "Sin fotos." !in textos(e) }
        pulsar(e, "📄  Ficha de obra en PDF")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true && titulo() == "📄 PDF listo" }
        dialogo().dismiss()
        pulsar(e, "Guardar")

        val t = Trabajo.trabajos().single()
        assertEquals("Reja soldada", t.optString("texto"))
        assertEquals("Sra. Carmen", t.optString("cliente"))
        assertEquals(3.5, t.optDouble("horas"), 0.0)
        assertEquals(1, t.getJSONArray("fotos").length())
        assertEquals(croquis.optString("id"), t.getJSONArray("croquis").getString(0))
        val b = lanzar(TrabajoActivity::class.java)
        assertTrue("Reja soldada" in textos(b))
        // The list row joins the sketch count and the client.
        assertTrue("✏️ 1 croquis · Sra. Carmen" in textos(b))
    }

    @Test fun traerLoDePicadasSinDuplicar() {
        abierta()
        val ayer = Trabajo.hoy() - 86_400_000L
        synchronized(ServidorFalso) {
            Trabajos.fotos["p1"] = jpeg()
            // One punch, one day with entry 16 hours before its exit, one job with photo p1, and
            // one note.
            Trabajos.picadas[ServidorFalso.cuenta("ana").id] = JSONObject()
                .put("fichajes", JSONArray().put(JSONObject().put("id", 1).put("cuando", ayer + 8 * 3_600_000L).put("entrada", true)))
                .put("jornadas", JSONArray().put(JSONObject().put("id", 1).put("entrada", ayer - 86_400_000L).put("salida", ayer - 57_600_000L)))
                .put("trabajos", JSONArray().put(JSONObject().put("id", 1).put("cuando", ayer).put("texto", "Cancela").put("fotos", JSONArray().put("p1"))))
                .put("notas", JSONArray().put(JSONObject().put("id", 4).put("titulo", "Medidas").put("texto", "120 × 100").put("cuando", ayer)))
        }
        val a = lanzar(TrabajoActivity::class.java)
        traerDePicadas(a)
        // 3 punches come from the single punch plus the day's entry and exit; the job's one photo
        // is downloaded with it.
        assertTrue("Traídos 3 fichajes, 1 trabajos (1 fotos) y 1 notas." in textosDialogo())
        assertEquals("Cancela", Trabajo.trabajos().single().optString("texto"))
        val nota = Cofre.items("nota").single()
        // The note is stored in the vault under the agenda named "Trabajo".
        assertEquals("Trabajo", Cofre.agenda(nota.optString("agenda"))!!.optString("nombre"))
        dialogo().dismiss()

        pulsar(a, "Volver a traer lo de Picadas")
        pulsar(a, "Traer")
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true && titulo() == "Picadas" }
        // A second import finds everything already present, and the punch count stays at 3.
        assertTrue("Ya lo tenías todo: no había nada nuevo en Picadas." in textosDialogo())
        assertEquals(3, Trabajo.fichajes().size)
    }

    @Test fun unTrabajoDePicadasCuyaFotoNoBajaSeTraeAlVolver() {
        abierta()
        synchronized(ServidorFalso) {
            // Photo p1 is not in Trabajos.fotos, so its download fails.
            Trabajos.picadas[ServidorFalso.cuenta("ana").id] = JSONObject()
                .put("trabajos", JSONArray().put(JSONObject().put("id", 1).put("cuando", Trabajo.hoy()).put("texto", "Cancela").put("fotos", JSONArray().put("p1"))))
        }
        val a = lanzar(TrabajoActivity::class.java)
        traerDePicadas(a)
        // La foto no baja: el trabajo se queda para la próxima vez, sin guardarse a medias.
        assertTrue(Trabajo.trabajos().isEmpty())
        dialogo().dismiss()

        synchronized(ServidorFalso) { Trabajos.fotos["p1"] = jpeg() }
        traerDePicadas(a)
        assertEquals(1, Trabajo.trabajos().single().getJSONArray("fotos").length())
    }

    @Test fun lasHorasConPausaYPasadaLaMedianoche() {
        abierta()
        // El día 10 del mes pasado: de 22 a 2 (pasa la medianoche) y el 11, de 8 a 10 y de 10:30 a 13.
        val mes = Calendar.getInstance().apply { timeInMillis = Trabajo.mes(); add(Calendar.MONTH, -1) }.timeInMillis
        // Adding 9 days to the month's start lands on day 10; d10 is only used to find the day
        // numbers.
        val d10 = mes + 9 * 86_400_000L + 3_600_000L * 2     // margen por si cambia la hora
        val dia10 = Trabajo.inicioDe(Trabajo.dia(d10)); val dia11 = Trabajo.inicioDe(Trabajo.dia(d10 + 86_400_000L))
        // h(dia, 24) is the start of the next day.
        fun h(dia: Long, hh: Int, mm: Int = 0) = dia + hh * 3_600_000L + mm * 60_000L
        for ((t, e) in listOf(h(dia10, 22) to true, h(dia11, 2) to false, h(dia11, 8) to true, h(dia11, 10) to false,
                h(dia11, 10, 30) to true, h(dia11, 13) to false)) Trabajo.fichar(app, t, e)
        // Only 22:00–24:00 of the overnight shift falls on day 10: 120 minutes.
        assertEquals(120, Trabajo.minutos(dia10, dia11))
        // Day 11: 00:00–02:00 (120) + 08:00–10:00 (120) + 10:30–13:00 (150) = 390 minutes.
        assertEquals(120 + 120 + 150, Trabajo.minutos(dia11, h(dia11, 24)))
        // The whole month is 120 + 390 = 510 minutes, the "8 h 30 min" total in the text.
        assertEquals(510, Trabajo.minutos(mes, Trabajo.mes()))
        val texto = Trabajo.textoMes(mes)
        assertTrue(texto, ": 2 h (22:00–00:00)\n" in texto)
        assertTrue(texto, ": 6 h 30 min (00:00–02:00, 08:00–10:00, 10:30–13:00)\n" in texto)
        assertTrue(texto, "Total: 8 h 30 min de " in texto)

        // Dentro ahora: cuenta hasta ahora, no más.
        Trabajo.fichar(app, System.currentTimeMillis() - 90 * 60_000L, true)
        // The newest punch is an entry, so the person is still in.
        assertTrue(Trabajo.dentro())
        // The window opens 3 h ago, but the only punch inside it is the entry 90 minutes ago, and
        // with no exit the count stops at now: 90.
        assertEquals(90, Trabajo.minutos(System.currentTimeMillis() - 3 * 3_600_000L, Long.MAX_VALUE))
        assertEquals("1:30", Trabajo.horasCorto(90))
        // 152 × 60 + 20 = 9140 minutes shows as whole hours only, without the 20 minutes.
        assertEquals("152 h", Trabajo.horasCorto(152 * 60 + 20))
    }
}
