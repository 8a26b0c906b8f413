/*
 * Formats and checks a presence card's schedule. The card JSON keeps "dias" as ints 1 = Monday
 * through 7 = Sunday and "tramos" as [start, end] pairs in minutes of the day. leerTramos builds
 * the pairs from typed text, textoHorario turns the card back into a short label, and abierto
 * tests it against the current clock. The object also holds field and visibility catalogues, plus
 * a save routine that calls the server off the UI thread and reports back on it.
 */
package com.zensarex.vaultia

import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/** Lógica compartida de la ficha de presencia (horario, etiquetas, catálogos). */
object Ficha {
    /**
     * Indexed by day number minus one, so 1 gives "L" and 7 gives "D".
     */
    private val DIAS = listOf("L", "M", "X", "J", "V", "S", "D")

    var misServicios: List<String> = emptyList()
    /**
     * Each row is positional: id, icon, label, example, section.
     */
    val CAMPOS = listOf(
        // id, icono, etiqueta, ejemplo, sección
        arrayOf("telefono", "📱", "Teléfono y WhatsApp", "+34 600 000 000", "Contacto"),
        arrayOf("email", "✉️", "Correo", "tu@correo.com", "Contacto"),
        arrayOf("web", "🌐", "Web o redes", "tuweb.es", "Contacto"),
        arrayOf("calle", "🏠", "Calle", "C/ …, número", "Dirección"),
        arrayOf("ciudad", "📮", "Código postal y ciudad", "41530 Morón de la Frontera", "Dirección"),
        arrayOf("provincia", "🗺️", "Provincia", "Sevilla", "Dirección"),
        arrayOf("pais", "🏳️", "País", "España", "Dirección"),
        arrayOf("cumple", "🎂", "Cumpleaños", "14 de marzo", "Más sobre mí"),
        arrayOf("idiomas", "🗣️", "Idiomas", "Español, inglés", "Más sobre mí"))
    val QUIEN = listOf(
        "todos" to "🌍 Todos",
        "contactos" to "👥 Contactos",
        "nadie" to "🔒 Solo yo")

    /**
     * Unknown keys fall back to the contacts label.
     */
    fun quienTexto(q: String): String =
        QUIEN.firstOrNull { it.first == q }?.second ?: "👥 Contactos"

    /**
     * Minutes of the day to "h:mm": 545 gives "9:05".
     */
    fun minHora(m: Int) = "${m / 60}:${"%02d".format(Locale.US, m % 60)}"

    fun textoDias(d: List<Int>): String {
        val s = d.sorted()
        return when {
            s.isEmpty() -> ""
            s == (1..7).toList() -> "Todos los días"
            // Three or more consecutive days collapse to a range: [1,2,3,4,5] gives "L–V". Two
            // days stay listed: [1,2] gives "L, M".
            s.size > 2 && s == (s.first()..s.last()).toList() ->
                "${DIAS[s.first() - 1]}–${DIAS[s.last() - 1]}"
            else -> s.joinToString(", ") { DIAS[it - 1] }
        }
    }

    fun textoHorario(pro: JSONObject): String {
        val dias = textoDias(lista(pro.optJSONArray("dias")))
        val horas = tramos(pro).joinToString(" y ") { "${minHora(it.first)}–${minHora(it.second)}" }
        // Empty parts are dropped, so a card with only days or only hours still yields a label.
        return listOf(dias, horas).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * optInt gives 0 for entries that are not numbers.
     */
    fun lista(a: JSONArray?): List<Int> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optInt(it) }

    fun tramos(pro: JSONObject): List<Pair<Int, Int>> {
        val a = pro.optJSONArray("tramos") ?: return emptyList()
        // Entries that are not arrays are skipped.
        return (0 until a.length()).mapNotNull { i ->
            val x = a.optJSONArray(i)
            if (x != null) x.optInt(0) to x.optInt(1) else null
        }
    }

    fun abierto(pro: JSONObject): Boolean? {
        val dias = lista(pro.optJSONArray("dias")); val t = tramos(pro)
        // null means the schedule is incomplete and open or closed cannot be decided.
        if (dias.isEmpty() || t.isEmpty()) return null
        val c = Calendar.getInstance()
        // Calendar numbers Sunday as 1 and Monday as 2. Monday: (2+5)%7 = 0. Sunday: (1+5)%7 = 6.
        val dia = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7  // 0=L..6=D
        val min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        // The end of a range is exclusive: with 9:00–14:00, 14:00 counts as closed.
        return dia + 1 in dias && t.any { min >= it.first && min < it.second }
    }

    /** "9:00-14:00, 17:00-21:00" → lista de tramos, o null si el formato falla. */
    fun leerTramos(s: String): List<Pair<Int, Int>>? {
        if (s.isBlank()) return emptyList()
        val out = mutableListOf<Pair<Int, Int>>()
        // Commas, semicolons, slashes and the letter 'y' all separate ranges. A range uses '-',
        // '–' or 'a' between its ends.
        for (parte in s.split(',', ';', '/', 'y').map { it.trim() }.filter { it.isNotEmpty() }) {
            val m = Regex("""^(\d{1,2})(?::(\d{2}))?\s*[-–a]\s*(\d{1,2})(?::(\d{2}))?$""")
                .find(parte) ?: return null
            val de = m.groupValues[1].toInt() * 60 + (m.groupValues[2].ifEmpty { "0" }.toInt())
            val a = m.groupValues[3].toInt() * 60 + (m.groupValues[4].ifEmpty { "0" }.toInt())
            // Any bad part rejects the whole input. "9-14, 17:30-21" gives [(540,840),
            // (1050,1260)].
            if (de >= a || a > 24 * 60 || listOf(2, 4).any { (m.groupValues[it].toIntOrNull() ?: 0) > 59 }) return null
            out.add(de to a)
        }
        // Only the first three ranges are kept.
        return out.take(3)
    }

    // ───────────────────────────────── Operaciones ─────────────────────────────────

    /** Guarda la ficha en el servidor; devuelve la ficha actualizada o un error legible. */
    fun guardar(a: Activity, f: JSONObject, listo: (JSONObject?, String?) -> Unit) {
        val app = a.applicationContext
        Thread {
            // Any exception from the call becomes null and is reported as "Sin conexión.".
            val r = try { Servidor.llamar(app, "social_ficha", f) } catch (e: Exception) { null }
            a.runOnUiThread {
                // Only code 200 passes the "ficha" object on. Otherwise the server's non-empty
                // "error" text is passed, or "Sin conexión.".
                if (r != null && r.codigo == 200) listo(r.datos.optJSONObject("ficha"), null)
                else listo(null, r?.datos?.optString("error")?.ifEmpty { null } ?: "Sin conexión.")
            }
        }.start()
    }

    /**
     * Opaque ARGB colours. The hex literal is a Long and is converted to Int.
     */
    const val NARANJA_CLARO = 0xFFFFF3E0.toInt()
    const val NARANJA_BORDE = 0xFFFFCC80.toInt()
}
