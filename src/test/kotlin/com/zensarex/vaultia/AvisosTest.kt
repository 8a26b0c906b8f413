/*
 * Tests for alerts: scheduling from a cita's avisos offsets, firing the alarm, the notification it
 * posts, snoozing from its action and rescheduling after a boot broadcast. Alarms are listed and
 * fired through the AlarmManager shadow, and notifications are read from the NotificationManager
 * shadow. esperar follows each fire or send so the work it starts finishes before the checks.
 */
package com.zensarex.vaultia

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar

/** Los avisos: la alarma suena con su notificación, y tras reiniciar el móvil vuelven a programarse. */
class AvisosTest : Prueba() {
    /**
     * A getter, so each use fetches the shadow again.
     */
    private val alarmas get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test fun elAvisoSuenaConSuNotificacionYAbreLaAgenda() {
        abierta(); ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // titulo_aviso on the agenda lets the notification show the item's title.
        val agenda = Cofre.agendas().first().put("titulo_aviso", true)
        Cofre.poner(app, "agendas", agenda)
        // Two hours ahead with an offset of 60 minutes, so the alarm is due in one hour: fecha −
        // 3,600,000 ms.
        val fecha = System.currentTimeMillis() + 2 * 3600_000L
        val cita = JSONObject().put("tipo", "cita").put("titulo", "Dentista").put("agenda", agenda.optString("id"))
            .put("fecha", fecha).put("con_hora", true).put("avisos", JSONArray().put(60)).put("repetir", "no")
        Cofre.poner(app, "items", cita)

        // La pantalla de avisos la enseña y abre la cita.
        val lista = lanzar(AvisosActivity::class.java)
        assertTrue(textos(lista).containsAll(listOf("Dentista", "Avisa el ${fechaHora(fecha - 3600_000L)} · 1 h antes")))
        shadowOf(app).clearNextStartedActivities()
        pulsar(lista, "Dentista")
        assertEquals(cita.optString("id"), shadowOf(app).nextStartedActivity.getStringExtra("id"))

        val alarma = alarmas.scheduledAlarms.single()
        assertEquals(fecha - 3600_000L, alarma.triggerAtTime)
        alarmas.fireAlarm(alarma)
        esperar()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(Avisos.CANAL, n.channelId)
        assertEquals("📅 Dentista", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Dentro de 1 h · ${fechaHora(fecha)} · Agenda Personal", n.extras.getString(Notification.EXTRA_TEXT))
        val i = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        // Tapping the notification opens MainActivity with ir="agenda".
        assertEquals("agenda", i.getStringExtra("ir"))
    }

    @Test fun posponerDesdeLaNotificacionLoVuelveASonarALos10Minutos() {
        abierta(); ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val fecha = System.currentTimeMillis() + 3600_000L
        Cofre.poner(app, "items", JSONObject().put("tipo", "cita").put("titulo", "Dentista").put("fecha", fecha)
            .put("agenda", Cofre.agendas().first().optString("id")).put("avisos", JSONArray().put(0)).put("repetir", "no"))
        alarmas.fireAlarm(alarmas.scheduledAlarms.single())
        esperar()
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
        val posponer = avisos.allNotifications.single().actions.single()
        assertEquals("Posponer", posponer.title)
        val ahora = System.currentTimeMillis()
        // Sending the action removes the notification and marks the alert as pospuesto.
        posponer.actionIntent.send()
        esperar()
        assertTrue(avisos.allNotifications.isEmpty())
        assertTrue(textos(lanzar(AvisosActivity::class.java)).any { it.endsWith("a la hora · pospuesto") })

        // The earliest alarm is taken as the snoozed one.
        val alarma = alarmas.scheduledAlarms.minBy { it.triggerAtTime }
        // Ten minutes is 600,000 ms, and the extra second allows for the time between reading
        // ahora and scheduling.
        assertTrue(alarma.triggerAtTime - ahora in 600_000L..601_000L)
        alarmas.fireAlarm(alarma)
        esperar()
        assertEquals(1, avisos.allNotifications.size)
    }

    @Test fun trasReiniciarLosRepetidosPasanASuProximaVezYLosPasadosSeVan() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Both entries are due three days in the past.
        val base = System.currentTimeMillis() - 3 * 86_400_000L
        fun entrada(k: String, repetir: String) = JSONObject().put("k", k).put("cuando", base).put("evento", base)
            .put("base", base).put("antes", 0).put("repetir", repetir)
        Avisos.cambiarLista(app, JSONArray().put(entrada("a_0", "semana")).put(entrada("b_0", "no")))
        // cambiarLista alone schedules nothing, so any alarm afterwards comes from the boot
        // broadcast.
        assertTrue(alarmas.scheduledAlarms.isEmpty())

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        esperar()
        // Example: base is now − 3 days, so the weekly entry moves to now + 4 days and the one-off
        // entry "no" is dropped.
        val siguiente = Calendar.getInstance().apply { timeInMillis = base; add(Calendar.WEEK_OF_YEAR, 1) }.timeInMillis
        val l = Avisos.leer(app)
        assertEquals(1, l.length())
        assertEquals("a_0", l.getJSONObject(0).getString("k"))
        assertEquals(siguiente, l.getJSONObject(0).getLong("cuando"))
        assertEquals(siguiente, alarmas.scheduledAlarms.single().triggerAtTime)
    }
}
