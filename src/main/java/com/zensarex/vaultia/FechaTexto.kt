/*
 * Pulls one instant out of free Spanish text. The text is normalized first. Date forms are then
 * tried in a fixed order (numeric, "N de mes", relative words, weekday), and the first that yields
 * a date wins. An hour is then searched for separately. Every date starts as a copy of the
 * reference calendar set to 9:00, so a date with no hour lands at 9:00. The result is the millis
 * plus whether an hour was found, or null when neither a date nor an hour appears.
 */
package com.zensarex.vaultia

import java.text.Normalizer
import java.util.Calendar
import java.util.Locale

/**
 * Buscador de fechas, hora y días de la semana en texto libre, en español.
 */
object FechaTexto {

    private val MESES = listOf("enero", "febrero", "marzo", "abril",
        "mayo", "junio", "julio", "agosto", "septiembre", "octubre",
        "noviembre", "diciembre")
    private val DIAS = listOf("domingo", "lunes", "martes", "miercoles",
        "jueves", "viernes", "sabado")
    // Un 12/8 dentro de "8 € por barba" no es fecha.
    private val NO_ES = "(?!\\s?(?:€|e\\b|euros?|eur\\b|kg|kilos?|" +
        "gramos?|litros?|l\\b|m\\b|metros?|cm|mm|%))"

    /**
     * Lowercases with the Spanish locale, decomposes to NFD and strips combining marks, so
     * "Miércoles" becomes "miercoles" and "mañana" becomes "manana", matching the accentless lists
     * and patterns.
     */
    private fun limpio(t: String): String =
        Normalizer.normalize(t.lowercase(Locale("es", "ES")),
            Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

    /** Devuelve el instante detectado y si lleva hora. */
    fun buscar(t0: String, ahora: Calendar = Calendar.getInstance()):
            Pair<Long, Boolean>? {
        // Padding with spaces and flattening newlines gives the lookbehinds and word boundaries a
        // neighbour at both ends of the text.
        val t = " " + limpio(t0).replace('\n', ' ') + " "
        var fecha: Calendar? = null
        // Fecha numérica: 12/8/2026, 12/8, 12-08-2026
        Regex("(?<![\\d/])(\\d{1,2})[/-](\\d{1,2})(?:[/-](\\d{2,4}))?" +
                "(?![\\d/])$NO_ES").find(t)?.let { m ->
            val d = m.groupValues[1].toInt()
            val mo = m.groupValues[2].toInt()
            // An out-of-range day or month leaves fecha null, so the "N de mes" form below still
            // gets a chance.
            if (d in 1..31 && mo in 1..12) {
                var y = m.groupValues[3].toIntOrNull() ?: ahora.get(Calendar.YEAR)
                // Two-digit years are read as 20xx: "12/8/26" becomes 2026.
                if (y < 100) y += 2000
                fecha = buscarBase(ahora).apply {
                    set(Calendar.YEAR, y); set(Calendar.MONTH, mo - 1)
                    set(Calendar.DAY_OF_MONTH, d)
                }
                // Without a year, anything before yesterday 9:00 moves to next year: on 20
                // September, "12/8" gives 12 August of the following year.
                if (m.groupValues[3].isEmpty() && fecha!!
                        .before(buscarBase(ahora).apply { add(Calendar.DAY_OF_MONTH, -1) }))
                    fecha!!.add(Calendar.YEAR, 1)
            }
        }
        // "12 de agosto" / "12 de agosto de 2026"
        if (fecha == null) {
            Regex("\\b(\\d{1,2}) de (${MESES.joinToString("|")})" +
                    "(?: de (\\d{4}))?").find(t)?.let { m ->
                val d = m.groupValues[1].toInt()
                // The list order makes this index equal to Calendar.MONTH, 0 for January.
                val mo = MESES.indexOf(m.groupValues[2])
                if (d in 1..31) {
                    fecha = buscarBase(ahora).apply {
                        m.groupValues[3].toIntOrNull()?.let { set(Calendar.YEAR, it) }
                        set(Calendar.MONTH, mo); set(Calendar.DAY_OF_MONTH, d)
                    }
                    if (m.groupValues[3].isEmpty() && fecha!!
                            .before(buscarBase(ahora).apply { add(Calendar.DAY_OF_MONTH, -1) }))
                        fecha!!.add(Calendar.YEAR, 1)
                }
            }
        }
        // Palabras relativas
        if (fecha == null) {
            when {
                Regex("\\bpasado manana\\b").containsMatchIn(t) ->
                    fecha = buscarBase(ahora).apply { add(Calendar.DAY_OF_MONTH, 2) }
                // The lookbehind keeps "la manana", "esta manana" and "por la manana" (morning)
                // from being read as tomorrow.
                Regex("(?<!la |esta |por la )\\bmanana\\b").containsMatchIn(t) ->
                    fecha = buscarBase(ahora).apply { add(Calendar.DAY_OF_MONTH, 1) }
                Regex("\\b(hoy|esta tarde|esta noche|esta manana)\\b").containsMatchIn(t) ->
                    fecha = buscarBase(ahora)
            }
        }
        // Día de la semana
        if (fecha == null) {
            Regex("\\b(${DIAS.joinToString("|")})\\b").find(t)?.let { m ->
                val dm = DIAS.indexOf(m.groupValues[1]) + 1  // Calendar.SUNDAY=1
                val c = buscarBase(ahora)
                var safety = 0
                // Counting starts at tomorrow, so naming today's weekday gives the same day next
                // week; safety caps the loop at 8 steps.
                do { c.add(Calendar.DAY_OF_MONTH, 1); safety++ }
                while (c.get(Calendar.DAY_OF_WEEK) != dm && safety < 8)
                fecha = c
            }
        }
        // Hora: 17:30, 7.45, "a las 10", "a las 10 y media", "8h", "a las 5 de la tarde"
        var minutos = 0; var hora = -1; var posHora = 0
        // hh:mm or hh.mm. The lookahead rejects longer decimals such as "7.45,5" and amounts
        // followed by units.
        Regex("\\b(\\d{1,2})[:.](\\d{2})\\b(?![.,]\\d)$NO_ES").find(t)?.let {
            hora = it.groupValues[1].toInt(); minutos = it.groupValues[2].toInt()
            posHora = it.groups[1]!!.range.first
            if (hora !in 0..23 || minutos !in 0..59) { hora = -1; minutos = 0 }
        }
        if (hora < 0) {
            Regex("\\ba (?:las|la) (\\d{1,2})(?: y (media|cuarto))?(?: menos cuarto)?")
                .find(t)?.let { m ->
                hora = m.groupValues[1].toInt(); posHora = m.groups[1]!!.range.first
                if (hora in 0..23) {
                    minutos = when (m.groupValues[2]) {
                        "media" -> 30; "cuarto" -> 15; else -> 0
                    }
                    if (m.value.endsWith("menos cuarto")) {
                        // "menos cuarto" takes the previous hour at :45. "a las 5 menos cuarto"
                        // gives 4:45, and hour 0 wraps to 23.
                        hora = (hora + 23) % 24; minutos = 45
                    }
                } else hora = -1
            }
        }
        if (hora < 0) {
            Regex("\\b(\\d{1,2}) ?(?:h|hrs?|horas)\\b").find(t)?.let {
                hora = it.groupValues[1].toInt(); posHora = it.groups[1]!!.range.first
                if (hora !in 0..23) hora = -1
            }
        }
        // "a las 5 de la tarde" → 17
        if (hora in 1..11) {
            val desdePalabras = t.substring(posHora)
            val tras = desdePalabras.take(30)
            if (Regex("de la (tarde|noche)").containsMatchIn(tras) ||
                (Regex("\\b(esta tarde|esta noche|por la tarde|por la noche)\\b")
                    .containsMatchIn(t) && hora <= 11) ||
                (hora in 1..7 && !Regex("de la (manana|madrugada)").containsMatchIn(tras))
            ) hora += 12
        }
        if (fecha == null && hora < 0) return null
        val resultado = fecha ?: buscarBase(ahora)
        if (hora >= 0) {
            resultado.set(Calendar.HOUR_OF_DAY, hora)
            resultado.set(Calendar.MINUTE, minutos)
        }
        // Sin fecha explícita y la hora ya pasó hoy → mañana
        if (fecha == null && resultado.timeInMillis < ahora.timeInMillis)
            resultado.add(Calendar.DAY_OF_MONTH, 1)
        return resultado.timeInMillis to (hora >= 0)
    }

    /**
     * Works on a clone so the caller's calendar is untouched. Seconds and millis are zeroed.
     */
    private fun buscarBase(c: Calendar): Calendar =
        (c.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
}
