/*
 * Builds the agenda screen from the vault: a chip row picks one visible agenda or all of them, and
 * buttons open the editor for each item type. One section per type then lists the matching items,
 * each type sorted its own way. Reserved agendas stay out of view until a biometric check adds
 * their ids to Cofre.reservadasAbiertas. Every change of choice, unlock or task tick rebuilds the
 * whole screen through construir. detalle writes each row's subtitle, and the top-level proxima
 * works out when a dated item next falls.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.widget.CheckBox
import org.json.JSONObject

/** La agenda: citas, tareas, contactos, claves y notas de cada agenda. */
class AgendaActivity : Segura() {

    /** La agenda que se ve ("" = todas las que están a la vista). */
    private var elegida = ""

    override fun construir() {
        // Las reservadas solo se ven tras confirmar que eres tú (hasta que el cofre se cierra).
        val vistas = Cofre.agendas().filter { !it.optBoolean("reservada") || it.optString("id") in Cofre.reservadasAbiertas }
        val cerradas = Cofre.agendas().filter { it !in vistas }
        // If the chosen agenda is gone or is a reserved one that is closed again, the screen falls
        // back to all visible agendas.
        if (vistas.none { it.optString("id") == elegida }) elegida = ""
        val agenda = Cofre.agenda(elegida)
        val L = pantalla("Agenda", agenda?.let { "${it.optString("icono")} ${it.optString("nombre")}" } ?: "Todas las agendas")

        val sel = mutableSetOf(elegida)
        L.addView(chips(listOf("" to "Todas") + vistas.map { it.optString("id") to "${it.optString("icono")} ${it.optString("nombre")}" } +
            (if (cerradas.isEmpty()) emptyList() else listOf("🔒" to "🔒 Reservadas")), sel) {
            // The chips leave the single picked key in sel. "🔒" is not an agenda id but the entry
            // that asks to unlock every closed one. A failed check just rebuilds, so the previous
            // choice shows again.
            val s = sel.first()
            if (s != "🔒") { elegida = s; construir() }
            else Bio.pedir(this, "Agendas reservadas", "Confirma que eres tú", null,
                ok = { Cofre.reservadasAbiertas.addAll(cerradas.map { it.optString("id") }); construir() },
                fallo = { _, _ -> construir() })
        }, lp(abajo = 8))

        val nuevos = FlowLayout(this)
        for ((id, t) in TIPOS) nuevos.addView(botonClaro(t.nuevo) {
            if (!puedeEscribirAqui()) return@botonClaro
            // With "Todas" chosen, a new item goes to the first visible agenda, and the extra is
            // null when none is visible.
            startActivity(Intent(this, EditarActivity::class.java).putExtra("tipo", id)
                .putExtra("agenda", elegida.ifEmpty { vistas.firstOrNull()?.optString("id") }))
        })
        nuevos.addView(botonClaro("🔔 Avisos") {
            startActivity(Intent(this, AvisosActivity::class.java).apply { if (elegida.isNotEmpty()) putExtra("agenda", elegida) })
        })
        L.addView(nuevos, lp(abajo = 6))

        // The items shown are those of the chosen agenda, or of every visible agenda when none is
        // chosen.
        val ids = (if (agenda != null) listOf(agenda) else vistas).map { it.optString("id") }.toSet()
        val hoy = Trabajo.hoy()
        var alguno = false
        for ((tipoId, tipo) in TIPOS) {
            // For citas, past dates get the key Long.MAX_VALUE - p. With hoy 1000, a date of 1200
            // sorts first, then 900 before 500, and undated ones (0) come last. Tareas put pending
            // before done, then sort by date with undated last.
            val lista = Cofre.items(tipoId).filter { it.optString("agenda") in ids }.let { l ->
                when (tipoId) {
                    // Lo que viene primero, de lo más cercano a lo más lejano; lo pasado detrás, lo último antes.
                    "cita" -> l.sortedBy { proxima(it, hoy).let { p -> if (p >= hoy) p else Long.MAX_VALUE - p } }
                    "tarea" -> l.sortedWith(compareBy({ it.optBoolean("hecho") },
                        { proxima(it, hoy).let { p -> if (p > 0) p else Long.MAX_VALUE } }))
                    else -> l.sortedBy { it.optString("titulo").lowercase() }
                }
            }
            if (lista.isEmpty()) continue
            alguno = true
            L.addView(seccion(tipo.titulo + "s"))
            for (o in lista) {
                val ag = Cofre.agenda(o.optString("agenda"))
                val donde = if (agenda == null) ag?.let { " · ${it.optString("icono")} ${it.optString("nombre")}" }.orEmpty() else ""
                val f = fila(ag?.optInt("color", tipo.color) ?: tipo.color, tipo.icono, o.optString("titulo"),
                    detalle(o, hoy) + donde) {
                    startActivity(Intent(this, EditarActivity::class.java).putExtra("tipo", tipoId).putExtra("id", o.optString("id")))
                }
                // The checkbox is inserted at position 0 of the row.
                if (tipoId == "tarea") f.addView(CheckBox(this).apply {
                    isChecked = o.optBoolean("hecho")
                    // The changed copy is stored only when writing is allowed, but the screen is
                    // rebuilt either way, so a refused tick shows the stored state again.
                    setOnCheckedChangeListener { _, hecha ->
                        if (puedeEscribirAqui()) Cofre.poner(this@AgendaActivity, "items", JSONObject(o.toString()).put("hecho", hecha))
                        construir()
                    }
                }, 0)
                L.addView(f)
            }
        }
        if (!alguno) L.addView(texto("No hay nada aquí todavía. Crea una cita, una tarea, un contacto, una clave o una nota con los botones de arriba.",
            15f, MUTE).apply { setPadding(dp(4), dp(16), dp(4), 0) })
    }

    /** Lo que se lee bajo el título: cuándo, dónde, el teléfono o el usuario (la clave nunca). */
    private fun detalle(o: JSONObject, hoy: Long): String = when (o.optString("tipo")) {
        "cita", "tarea" -> {
            // "Hoy" covers the 86,400,000 ms from hoy. A cita shows its time unless con_hora is
            // false; a tarea shows it only when con_hora is true.
            val p = proxima(o, hoy)
            listOfNotNull(
                "✔️ Hecha".takeIf { o.optBoolean("hecho") },
                if (p <= 0) "Sin fecha" else (if (p in hoy until hoy + 86_400_000L) "Hoy" else fechaCorta(p)) +
                    (if (o.optBoolean("con_hora", o.optString("tipo") == "cita")) " · ${hora(p)}" else ""),
                "🔁".takeIf { o.optString("repetir", "no") != "no" },
                o.optString("lugar").ifEmpty { null },
            ).joinToString(" · ")
        }
        "contacto" -> listOf(o.optString("telefono"), o.optString("email")).filter { it.isNotEmpty() }.joinToString(" · ")
        "clave" -> listOf(o.optString("usuario"), "••••••").filter { it.isNotEmpty() }.joinToString(" · ")
        else -> o.optString("texto").lineSequence().first().take(80)
    }
}

/** Cuándo cae una cita o tarea desde [desde]: la primera repetición de ese momento en adelante; sin repetir, su fecha (0 = sin fecha). */
fun proxima(o: JSONObject, desde: Long): Long {
    val base = o.optLong("fecha")
    if (base <= 0) return 0L
    // Only the second value of Avisos.proximo is used; when it is not positive, the stored date
    // stands.
    val (_, cae) = Avisos.proximo(base, 0, o.optString("repetir", "no"), desde - 1)
    return if (cae > 0) cae else base
}
