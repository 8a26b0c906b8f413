package com.zensarex.vaultia

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Calendar

// Avisos de las citas y tareas con fecha. La lista se guarda cifrada en
// avisos.json y cada aviso se programa como una alarma del sistema.
object Avisos {

    private const val ARCHIVO = "avisos.json"
    const val CANAL = "avisos"

    // Opciones de «Avisarme», en minutos antes del evento. De más cerca a más lejos.
    val ANTES = listOf(
        0 to "A la hora",
        5 to "5 min antes",
        15 to "15 min antes",
        30 to "30 min antes",
        60 to "1 h antes",
        120 to "2 h antes",
        1440 to "1 día antes",
        2880 to "2 días antes",
        10080 to "1 semana antes",
    )

    // Opciones de repetición. "no" = la cita es única.
    val REPETIR = listOf(
        "no" to "No",
        "dia" to "Cada día",
        "semana" to "Cada semana",
        "mes" to "Cada mes",
        "anio" to "Cada año",
    )

    // La siguiente ocurrencia de una fecha repetida: la base más N periodos.
    // N=0 es la ocurrencia original. Así nunca se acumula error al adelantar.
    fun siguiente(base: Long, repetir: String, veces: Int): Long {
        // A one-off date, or veces 0, comes back unchanged.
        if (repetir == "no" || veces == 0) return base
        val c = Calendar.getInstance()
        c.timeInMillis = base
        // Each call adds veces periods to the base in one step, so a month clamp does not carry
        // over: from 31 January, veces 1 gives the last day of February but veces 2 gives 31
        // March.
        when (repetir) {
            "dia" -> c.add(Calendar.DAY_OF_MONTH, veces)
            "semana" -> c.add(Calendar.WEEK_OF_YEAR, veces)
            "mes" -> c.add(Calendar.MONTH, veces)
            "anio" -> c.add(Calendar.YEAR, veces)
        }
        return c.timeInMillis
    }

    // ¿Cae alguna ocurrencia del evento durante el día dado? Acota a 20000
    // repeticiones para no colgarse en un día muy lejano.
    fun siguienteDia(item: JSONObject, dia: Long): Boolean {
        val base = item.optLong("fecha", 0L)
        if (base <= 0) return false
        // The day window is exactly 86,400,000 ms long, starting at dia.
        val finDia = dia + 24 * 60 * 60 * 1000L
        for (veces in 0..19999) {
            val f = siguiente(base, item.optString("repetir", "no"), veces)
            // Occurrences only move forward, so the first one past the window ends the search.
            if (f >= finDia) return false
            if (f >= dia) return true
            if (item.optString("repetir", "no") == "no") return false
        }
        return false
    }

    // El próximo momento útil de un aviso dada su fecha y la antelación. Si ya
    // ha pasado, avanza a la siguiente repetición. Devuelve (cuándo avisar,
    // cuándo cae el evento) para poder mostrarlo.
    fun proximo(evento: Long, antes: Int, repetir: String, desde: Long = System.currentTimeMillis()): Pair<Long, Long> {
        for (veces in 0..19999) {
            val f = siguiente(evento, repetir, veces)
            // For example, antes 1440 moves the alert 86,400,000 ms before the event.
            val cuando = f - antes * 60_000L
            // The alert must be strictly after desde, so one due this very millisecond moves on to
            // the next occurrence.
            if (cuando > desde) return cuando to f
            if (repetir == "no") break
        }
        // The pair (0, 0) means there is no future alert, and callers test cuando <= 0.
        return 0L to 0L
    }

    // ── La lista ──────────────────────────────────────────────────────────────
    // Una entrada por aviso: { k, cuando, evento, base, antes, repetir, con_hora,
    // agenda, icono, color, titulo }.

    // Vuelve a construir la lista de avisos programados a partir de los datos d.
    fun reprogramar(c: Context, d: JSONObject) {
        // Agenda rápida por id.
        val agendas = HashMap<String, JSONObject>()
        d.optJSONArray("agendas")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // If an id appears twice, the last agenda with it wins.
                agendas[o.optString("id")] = o
            }
        }
        val lista = JSONArray()
        val datos = d.optJSONArray("items") ?: JSONArray()
        for (i in 0 until datos.length()) {
            val it = datos.getJSONObject(i)
            val tipo = it.optString("tipo")
            // Solo citas y tareas con fecha; una tarea ya marcada no avisa.
            if (tipo != "cita" && tipo != "tarea") continue
            if (tipo == "tarea" && it.optBoolean("hecho")) continue
            val base = it.optLong("fecha", 0L)
            if (base <= 0) continue
            // Items with an unknown agenda or with no avisos list get no alerts.
            val agenda = agendas[it.optString("agenda")] ?: continue
            val lista2 = it.optJSONArray("avisos") ?: continue
            for (j in 0 until lista2.length()) {
                // A non-numeric entry reads as 0, which means at the event time.
                val antes = lista2.optInt(j)
                val (cuando, evento) = proximo(base, antes, it.optString("repetir", "no"))
                if (cuando <= 0) continue
                // The key k is the item id, then "_", then the minutes, so the same item and lead
                // always map to the same key and therefore the same alarm.
                lista.put(JSONObject()
                    .put("k", it.optString("id") + "_" + antes)
                    .put("cuando", cuando)
                    .put("evento", evento)
                    .put("base", base)
                    .put("antes", antes)
                    .put("repetir", it.optString("repetir", "no"))
                    .put("con_hora", it.optBoolean("con_hora", true))
                    .put("agenda", agenda.optString("nombre"))
                    .put("icono", agenda.optString("icono"))
                    .put("color", agenda.optInt("color", -13730510))
                    // Sin "titulo_aviso", la notificación no dice de qué va.
                    .put("titulo", if (agenda.optBoolean("titulo_aviso")) it.optString("titulo") else ""))
            }
        }
        cambiarLista(c, lista)
    }

    fun leer(c: Context): JSONArray {
        return try {
            // A missing or unreadable file yields an empty list.
            JSONArray(File(c.filesDir, ARCHIVO).readText())
        } catch (e: Exception) {
            JSONArray()
        }
    }

    // Cambia la lista de avisos: cancela los del fichero anterior, guarda la
    // lista nueva cifrada y programa sus avisos.
    fun cambiarLista(c: Context, lista: JSONArray) {
        // The old keys are read before the file is replaced. Once the new list is written, alarms
        // that dropped out of it could no longer be found to cancel.
        val viejo = leer(c)
        for (i in 0 until viejo.length()) cancelar(c, viejo.getJSONObject(i).optString("k"))
        Cripto.escribirSeguro(File(c.filesDir, ARCHIVO), lista.toString().toByteArray(Charsets.UTF_8))
        for (i in 0 until lista.length()) programar(c, lista.getJSONObject(i))
    }

    // Vuelve a programar los avisos guardados: los normales avanzan a su
    // próxima ocurrencia y los pospuestos siguen solo si aún no han llegado.
    fun reprogramarGuardados(c: Context) {
        val viejo = leer(c)
        val lista = JSONArray()
        for (i in 0 until viejo.length()) {
            val a = viejo.getJSONObject(i)
            val (cuando, evento) = proximo(a.optLong("base"), a.optInt("antes"), a.optString("repetir"))
            // Postponed entries keep their own time rather than being recalculated from base, and
            // they are dropped once that time has passed.
            if (a.optString("k").endsWith("_pospuesto")) {
                if (a.optLong("cuando") > System.currentTimeMillis()) lista.put(a)
            } else if (cuando > 0) {
                // The entry that was read is updated in place with its new times.
                lista.put(a.put("cuando", cuando).put("evento", evento))
            }
        }
        cambiarLista(c, lista)
    }

    // ── Programar y cancelar alarmas ──────────────────────────────────────────

    // Programa una entrada de la lista en el planificador del sistema.
    fun programar(c: Context, a: JSONObject) {
        val am = c.getSystemService(AlarmManager::class.java)!!
        val pi = intento(c, a.optString("k"))
        val cuando = a.optLong("cuando")
        // En el pasado ya no hay nada que despertar.
        if (cuando <= System.currentTimeMillis()) return
        // Con permiso de alarmas exactas, a su hora; si no, en cuanto el sistema
        // pueda. El permiso lo advierte la pantalla Avisos.
        if (am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuando, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuando, pi)
        }
    }

    fun cancelar(c: Context, k: String) {
        c.getSystemService(AlarmManager::class.java)!!.cancel(intento(c, k))
    }

    fun intento(c: Context, k: String, accion: String = "aviso"): PendingIntent {
        val i = Intent(c, AvisoReceiver::class.java).setAction(accion).putExtra("k", k)
        // PendingIntent matching ignores extras, so the action, the receiver and the k.hashCode()
        // request code decide which alarm cancelar hits. FLAG_UPDATE_CURRENT refreshes the k
        // extra.
        return PendingIntent.getBroadcast(c, k.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // ¿Puede esta app programar alarmas exactas? Sin ellas, el aviso puede llegar
    // unos minutos tarde: la pantalla Avisos lo advierte.
    fun puedeExactas(c: Context): Boolean =
        c.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

    fun crearCanal(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)!!
        // An existing channel is left untouched, so later changes to its name or importance here
        // never reach it.
        if (nm.getNotificationChannel(CANAL) == null) {
            val canal = NotificationChannel(CANAL, "Avisos de la agenda", NotificationManager.IMPORTANCE_HIGH)
            canal.description = "Avisos de tus citas y tareas"
            // En la pantalla de bloqueo se oculta el contenido del aviso.
            canal.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            nm.createNotificationChannel(canal)
        }
    }

    // ── Textos de la notificación ─────────────────────────────────────────────

    // Título y texto de la notificación de un aviso.
    fun textos(a: JSONObject): Pair<String, String> {
        val evento = a.optLong("evento")
        val hora = if (a.optBoolean("con_hora", true)) "a las ${hora(evento)}" else "hoy"
        val titulo = a.optString("titulo")
        val cabecera = if (titulo.isNotEmpty()) "${a.optString("icono")} $titulo"
            else "🔔 Tienes un aviso $hora"
        val antes = a.optInt("antes")
        // Amounts are whole units rounded down: 90 gives "Dentro de 1 h" and 2880 gives "Dentro de
        // 2 días".
        val cuanto = if (antes <= 0) "Ahora"
            else if (antes < 60) "Dentro de $antes min"
            else if (antes < 1440) "Dentro de ${antes / 60} h"
            else "Dentro de ${antes / 1440} días"
        return cabecera to "$cuanto · ${fechaHora(evento)} · Agenda ${a.optString("agenda")}"
    }
}
