/*
 * Remembers, per conversation, the time when its mute ends, stored in the "vaultia" preferences
 * under "silencio_" plus the conversation id. poner writes that time, hasta and silenciado read
 * it, and texto turns it into a short label. elegir offers the durations in a dialog, calls poner
 * and then the caller's callback. Every write also refreshes the home-screen widget.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

/** Silenciar un chat o grupo: 8 horas, una semana o para siempre. Se guarda en el
 * teléfono hasta cuándo dura el silencio de cada conversación. */
object Silencio {
    private fun p(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)

    /** Hasta cuándo está silenciado este chat (0 = no lo está). */
    fun hasta(c: Context, conv: Int): Long = p(c).getLong("silencio_$conv", 0L)

    /**
     * Compares the end time with the clock, so an expired mute reads as unmuted without its entry
     * ever being removed.
     */
    fun silenciado(c: Context, conv: Int): Boolean = hasta(c, conv) > System.currentTimeMillis()

    // Nunca se guarda 0 como "siempre" a secas: 0 ya significa "sin silenciar", así que
    // "siempre" se guarda como el Long más alto, que significa lo mismo en la práctica
    // (no va a caducar dentro de una vida humana).
    fun poner(c: Context, conv: Int, ms: Long) {
        val hasta = when {
            // Any zero or negative duration clears the mute, which is how the remove option
            // passing 0L works.
            ms <= 0L -> 0L                                    // quitar el silencio
            ms == Long.MAX_VALUE -> Long.MAX_VALUE           // siempre
            else -> System.currentTimeMillis() + ms
        }
        // The in-memory preferences change at once, so silenciado sees the new value right after
        // this call.
        p(c).edit().putLong("silencio_$conv", hasta).apply()
        // Se refresca el widget de la pantalla de inicio.
        Widgets.actualizar(c)
    }

    /** Texto corto para mostrarle al usuario cuándo acaba el silencio. */
    fun texto(c: Context, conv: Int): String {
        val hasta = hasta(c, conv)
        val ahora = System.currentTimeMillis()
        // Covers both 0, meaning never muted, and an end time that has already passed.
        if (hasta <= ahora) return ""
        if (hasta == Long.MAX_VALUE) return "Silenciado siempre"
        val restanteMs = hasta - ahora
        // Under 24 hours left, only the time is shown; otherwise the short date comes first. For
        // example, an 8-hour mute shows just the time, while a one-week mute shows date and time.
        val cuand = if (restanteMs < 24 * 60 * 60 * 1000L)
            hora(hasta) else "${fechaCorta(hasta)} ${hora(hasta)}"
        return "Silenciado hasta $cuand"
    }

    /** Un desplegable simple: 8 horas, 1 semana, siempre, cancelar (y quitar el silencio si
     * ya lo está). [despues] se ejecuta tras elegir/quitar, para poder repintar la lista. */
    fun elegir(a: Activity, conv: Int, nombre: String, despues: () -> Unit = {}) {
        val opciones = mutableListOf(
            "🔕  8 horas" to (8 * 60 * 60 * 1000L),
            "🔕  1 semana" to (7 * 24 * 60 * 60 * 1000L),
            "🔕  Siempre" to Long.MAX_VALUE
        )
        // The remove option goes first with duration 0 only when the chat is muted. The click
        // reads the same list by index, so the shifted positions still match.
        if (silenciado(a, conv)) opciones.add(0, "🔔  Quitar el silencio" to 0L)
        AlertDialog.Builder(a).setTitle("Silenciar $nombre")
            .setItems(opciones.map { it.first }.toTypedArray()) { _, w ->
                poner(a, conv, opciones[w].second)
                // Runs after the value is written, so a repaint already sees the new mute state.
                despues()
            }
            .setNegativeButton("Cancelar", null).show()
    }
}
