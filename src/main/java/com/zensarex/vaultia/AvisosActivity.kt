/*
 * Builds a screen of the reminders stored by Avisos, soonest alert first, narrowed to one agenda
 * when the "agenda" extra is set. Each entry's key leads back to its item in Cofre. Entries whose
 * item or agenda is missing are hidden, as are those whose agenda is reserved and not in
 * Cofre.reservadasAbiertas. A warning shows when exact alarms are not allowed, and tapping a row
 * opens EditarActivity for that item.
 */
package com.zensarex.vaultia

import android.content.Intent

// Avisos activos: lista los recordatorios programados.
// Pasa "agenda" = id para ver solo los de esa agenda; sin él, todos.
class AvisosActivity : Segura() {

    override fun construir() {
        // With no extra, "todas" goes to Cofre.agenda. If that returns null, agenda stays null and
        // no agenda filter applies.
        val idAgenda = intent.getStringExtra("agenda") ?: "todas"
        val agenda = Cofre.agenda(idAgenda)
        val sub = if (agenda != null) "${agenda.optString("icono")} ${agenda.optString("nombre")}" else "Todas las agendas"
        val p = pantalla("Avisos", sub, atras = true)

        if (!Avisos.puedeExactas(this)) {
            val t = texto("⚠️ Android no deja a Vaultia poner alarmas exactas: los avisos pueden llegar unos minutos tarde. Actívalo en Opciones › Avisos.",
                14f, -4631782)
            t.setPadding(0, 0, 0, dp(10))
            p.addView(t)
        }

        val lista = Avisos.leer(this)
        val items = (0 until lista.length()).map { lista.getJSONObject(it) }.sortedBy { it.optLong("cuando") }
        // A key such as "abc_15" yields item id "abc", since substringBefore cuts at the first
        // underscore. A postponed key ending in "_pospuesto" maps to the same item.
        val visibles = items.filter { a ->
            val item = Cofre.item(a.optString("k").substringBefore("_")) ?: return@filter false
            (agenda == null || item.optString("agenda") == idAgenda) &&
                Cofre.agenda(item.optString("agenda"))?.let { !it.optBoolean("reservada") || it.optString("id") in Cofre.reservadasAbiertas } == true
        }

        if (visibles.isEmpty()) {
            val t = texto("No hay avisos programados. Al crear una cita o una tarea con fecha, elige «Avisarme».",
                15f, -10525848)
            t.setPadding(dp(4), dp(16), dp(4), 0)
            p.addView(t)
        }

        visibles.forEach { a ->
            val item = Cofre.item(a.optString("k").substringBefore("_")) ?: return@forEach
            val ag = Cofre.agenda(item.optString("agenda"))
            // An "antes" value that matches none of the ANTES options gets an empty label.
            val etiqueta = Avisos.ANTES.firstOrNull { it.first == a.optInt("antes") }?.second ?: ""
            val color = ag?.optInt("color", -13730510) ?: -13730510
            val titulo = item.optString("titulo")
            val icono = "🔔"
            val cuando = fechaHora(a.optLong("cuando"))
            val rep = if (a.optString("repetir") != "no") " · 🔁" else ""
            val pos = if (a.optString("k").endsWith("_pospuesto")) " · pospuesto" else ""
            p.addView(fila(color = color, inicial = icono, titulo = titulo,
                subtitulo = "Avisa el $cuando · ${etiqueta.lowercase()}$rep$pos"
            ) { startActivity(Intent(this, EditarActivity::class.java)
                .putExtra("tipo", item.optString("tipo")).putExtra("id", item.optString("id"))) })
        }
    }
}
