/*
 * Shows one team administrator's record, picked by the "cuenta" extra, and the actions that can be
 * taken on them. The first construir() pass has no data yet, so it shows a loading line and asks
 * the server for "social_admin_equipo_ficha". The callback stores the reply in fichaData and calls
 * construir() again. That second pass draws the header, the pause reason, three figures, the
 * weekly bars, the action summary, the permission chips and the history link. Except for the
 * creator, it then adds buttons whose server calls either clear fichaData and rebuild or, for
 * removal, close the screen.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.view.Gravity
import android.widget.LinearLayout

import org.json.JSONArray
import org.json.JSONObject

// Ficha de un administrador del equipo: sus datos, lo que ha hecho y las acciones sobre él.
class FichaAyudanteActivity : Segura() {
    /**
     * Null means "not loaded". construir() branches on it, and every change sent to the server,
     * like onRestart, resets it to null so the next pass fetches fresh data.
     */
    private var fichaData: JSONObject? = null
    /**
     * Read from the launching intent on every access. A missing extra gives 0, and that 0 is still
     * sent to the server.
     */
    private val cuenta get() = intent.getIntExtra("cuenta", 0)
    override val rehacerAlVolver = true

    override fun construir() {
        val v = pantalla("Ficha del ayudante", "Equipo de Vaultia", false, null, true)
        val ficha = fichaData
        if (ficha == null) {
            v.addView(texto("Cargando…", 14f, MUTE))
            // Calling construir() again from the callback is what draws the full record, because
            // fichaData is no longer null on that pass.
            Empleo.llamar(this, "social_admin_equipo_ficha", null, "&cuenta=$cuenta") { r ->
                fichaData = r; construir()
            }
            return
        }
        val alias = ficha.optString("alias")
        val estado = ficha.optString("estado")
        // The range is bounded by the optional array's length, so a missing "permisos" yields an
        // empty list and getJSONArray is never reached.
        val permisos = (0 until (ficha.optJSONArray("permisos")?.length() ?: 0)).map { i ->
            ficha.getJSONArray("permisos").getString(i)
        }

        // Cabecera: bola + nombre + sello + "desde".
        val cab = tarjeta(this)
        cab.orientation = LinearLayout.HORIZONTAL
        cab.gravity = Gravity.CENTER_VERTICAL
        val b = Equipo.bolaDe(this, alias, 48)
        cab.addView(b, LinearLayout.LayoutParams(dp(this, 48), dp(this, 48)).apply {
            marginEnd = dp(this@FichaAyudanteActivity, 12)
        })
        val col = LinearLayout(this)
        col.orientation = LinearLayout.VERTICAL
        col.addView(texto("@$alias", 17f, TEXTO, true))
        // Any state not listed, including an empty string, is shown as ADMINISTRADOR.
        val sello = when (estado) {
            "creador" -> "CREADOR · EQUIPO VAULTIA"
            "pausado" -> "EN PAUSA"
            "invitado" -> "INVITADO"
            else -> "ADMINISTRADOR"
        }
        col.addView(Equipo.sello(this, sello), LinearLayout.LayoutParams(-2, -2))
        // "desde" is multiplied by 1000, so it is treated as seconds; for example, 86400 becomes
        // 86400000 ms before formatting.
        val desde = if (estado == "creador") "Lo puede todo"
        else "Desde " + fechaCorta(1000L * ficha.optLong("desde"))
        // A missing or zero "ultima" becomes null, so the "última vez" suffix is left out.
        val ultima = ficha.optLong("ultima").takeIf { it > 0 }
        val quien = desde + if (ultima != null) " · última vez ${Admin.hace(ultima)}" else ""
        col.addView(texto(quien, 12f, MUTE).apply { setPadding(0, dp(this@FichaAyudanteActivity, 3), 0, 0) })
        cab.addView(col)
        v.addView(cab, lp(0, 0, 0, 8))

        // Si está pausado, el motivo.
        if (estado == "pausado") {
            val motivo = ficha.optString("motivo")
            if (motivo.isNotEmpty()) {
                v.addView(texto("⏸️ ${ficha.optString("motivo")}", 13f, 0xFFB9531A.toInt(), true).apply {
                    setPadding(dp(this@FichaAyudanteActivity, 4), 0, dp(this@FichaAyudanteActivity, 4), dp(this@FichaAyudanteActivity, 8))
                })
            }
        }

        // Tres cifras: acciones, respuesta a denuncias y deshechas.
        v.addView(Admin.fila3(this,
            Admin.cifra(this, "${ficha.optInt("acciones")}", "Acciones · 7 días", 0xFF7A4FB5.toInt()),
            Admin.cifra(this, if (ficha.has("respuesta") && !ficha.isNull("respuesta"))
                (ficha.optInt("respuesta", -1).let { if (it < 60) "$it min" else "${it / 60} h" }) else "—",
                "Responde a denuncias", 0xFF1B5E20.toInt()),
            Admin.cifra(this, "${ficha.optInt("deshechas")}", "Deshechas por ti", 0xFFB9531A.toInt())),
            lp(0, 0, 0, 8))

        // Su actividad esta semana.
        val dias = ficha.optJSONArray("dias") ?: org.json.JSONArray()
        // A missing "dias" becomes an empty array, leaving the card with no bars and no day
        // labels.
        val cAct = tarjeta(this)
        cAct.addView(texto("📊 Su actividad esta semana", 13f, TEXTO, true))
        cAct.addView(with(Admin) {
            // Each day's "n" becomes one bar, in array order; the label row below walks the same
            // array, so bars and labels line up.
            barras((0 until dias.length()).map { dias.getJSONObject(it).optInt("n") },
                0xFF7A4FB5.toInt(), 70)
        }, lp(0, 0, 8, 0))
        val letras = LinearLayout(this)
        letras.orientation = LinearLayout.HORIZONTAL
        // Each label gets weight 1, so the labels split the width evenly, one slot per bar.
        for (i in 0 until dias.length()) {
            letras.addView(
                texto(dias.getJSONObject(i).optString("dia"), 11f, MUTE).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, -2, 1f))
        }
        cAct.addView(letras)
        v.addView(cAct, lp(0, 0, 0, 8))

        // Qué ha hecho, en español de los de a pie.
        val por = ficha.optJSONObject("por") ?: JSONObject()
        val cPor = tarjeta(this)
        cPor.addView(texto("Qué ha hecho (7 días)", 13f, TEXTO, true))
        val etiquetas = mapOf(
            "archivar" to "🚩 Archivó %d denuncias",
            "suspender" to "⛔ Suspendió %d cuentas",
            "reactivar" to "▶️ Reactivó %d cuentas",
            "aviso" to "💬 Escribió %d avisos en la Comunidad",
            "silenciar" to "🔇 Silenció a %d personas",
            "expulsar" to "➖ Expulsó a %d personas",
            "banear" to "⛔ Baneó a %d personas",
            "borrar_todo" to "🧹 Borró los mensajes de %d personas",
            "fallo" to "💥 Cambió %d fallos",
            "pausa_auto" to "🚨 Se pausó solo %d veces"
        )
        // Only keys that have a template produce a line, and unknown keys are dropped; for
        // example, {"aviso":3,"otra":5} gives just "💬 Escribió 3 avisos en la Comunidad".
        val lineas = por.keys().asSequence().mapNotNull { k ->
            etiquetas[k]?.format(por.optInt(k))
        }.toList()
        // With no matching keys, the card shows "Nada esta semana." instead of staying blank.
        cPor.addView(texto(lineas.ifEmpty { listOf("Nada esta semana.") }.joinToString("\n"),
            14f, TEXTO).apply {
            setLineSpacing(0f, 1.3f)
            setPadding(0, dp(this@FichaAyudanteActivity, 4), 0, 0)
        })
        v.addView(cPor, lp(0, 0, 0, 8))

        // Los permisos, como chips.
        v.addView(with(Equipo) { chips(permisos) }, lp(0, 0, 0, 8))

        // Su historial completo.
        v.addView(fila(0xFF455A64.toInt(), "📜", "Ver todo lo que ha hecho",
            "Su historial, con el motivo de cada cosa") {
            startActivity(Intent(this, HistorialEquipoActivity::class.java).putExtra("cuenta", cuenta))
        })

        // The creator's record ends here, so it never gets the permission, pause or remove
        // buttons.
        if (estado == "creador") return  // el creador no se toca

        // Permisos, pausar / reanudar y quitar.
        val acciones = LinearLayout(this)
        acciones.orientation = LinearLayout.HORIZONTAL
        acciones.addView(botonClaro(this, "✏️  Permisos") {
            // The current permissions are handed to the picker. The chosen list is sent as a JSON
            // array, and on reply the record is reloaded.
            Equipo.elegirPermisos(this, "Permisos de @$alias", permisos) { nuevos ->
                Empleo.llamar(this, "social_admin_equipo_cambiar",
                    JSONObject().put("cuenta", cuenta).put("permisos", JSONArray(nuevos))) {
                    fichaData = null; construir()
                }
            }
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(this@FichaAyudanteActivity, 6) })
        // Invited accounts get no pause or resume button.
        if (estado != "invitado") {
            acciones.addView(botonClaro(this,
                if (estado == "pausado") "▶️  Reanudar" else "⏸️  Pausar") {
                // "pausa" is true unless the account is already paused, so one button toggles: a
                // paused account sends false, and any other state sends true.
                Empleo.llamar(this, "social_admin_equipo_pausar",
                    JSONObject().put("cuenta", cuenta).put("pausa", estado != "pausado")) {
                    fichaData = null; construir()
                }
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(this@FichaAyudanteActivity, 6) })
        }
        // Removal needs a confirmation dialog, then Admin.conHuella, and only then the server
        // call; on reply the screen finishes instead of reloading.
        acciones.addView(crearBoton(this, "🗑️  Quitar", 0xFFB3261E.toInt()) {
            confirmar("Quitar a @$alias",
                "Deja de ser administrador ahora mismo. Lo que hizo se queda en el historial.",
                "Quitar") {
                Admin.conHuella(this, "Para quitar a @$alias del equipo") {
                    Empleo.llamar(this, "social_admin_equipo_quitar",
                        JSONObject().put("cuenta", cuenta)) { finish() }
                }
            }
        }, LinearLayout.LayoutParams(0, -2, 1f))
        v.addView(acciones, lp(0, 0, 6, 0))
    }

    /**
     * Clearing the data here makes the next construir() fetch the record again instead of reusing
     * the old reply.
     */
    override fun onRestart() { super.onRestart(); fichaData = null }
}
