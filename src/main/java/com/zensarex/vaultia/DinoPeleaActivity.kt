/*
 * Replays a duel that is already decided, read from DinoDuelos.resultado. construir builds the
 * screen once, then empezarCombate loads each fight from the "combates" array into PeleaVista and
 * schedules turno. turno applies one turn per main-thread Handler callback and reschedules itself
 * until the turns run out. comb and paso form the shared cursor, and comb only advances inside
 * delayed callbacks, so a single chain of callbacks runs at a time. Every delay is divided by
 * rapido, so the speed button acts from the next scheduled step. saltar, or running out of fights,
 * ends in resultado, which drops pending callbacks and replaces the screen with the summary.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * ============================================================================
 * DUELOS PIXEL: reproduce paso a paso los combates de un duelo ya resuelto
 * (DinoDuelos.resultado), con su barra de vida bajando, el texto del golpe y
 * el registro de los golpes por pantalla. Se puede acelerar o saltar.
 * ============================================================================
 */
class DinoPeleaActivity : Segura() {
    override val rehacerAlVolver = false

    /**
     * Views created in construir; resultado removes every child of caja, so after the summary
     * appears these three are no longer on screen.
     */
    private var vista: PeleaVista? = null
    private var titulo: TextView? = null
    private var registro: LinearLayout? = null
    private var caja: LinearLayout? = null

    private var comb = 0          // combate que se está viendo
    private var paso = 0          // turno que toca aplicar
    /**
     * Set only by saltar, so a turno callback that still fires does nothing; nothing in this
     * activity sets it back to false.
     */
    private var saltado = false
    /**
     * Divisor for every delay, using integer division: at 3, the 950 ms wait between attacks
     * becomes 316 ms.
     */
    private var rapido = 1        // 1 normal, 3 acelerado
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Dropping every pending callback stops scheduled turns from touching views once the activity
     * is gone.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null) }

    /**
     * Gives an empty array when there is no result or no "combates" key, so length checks and
     * loops still work.
     */
    private fun combates(): JSONArray = DinoDuelos.resultado?.optJSONArray("combates") ?: JSONArray()

    override fun construir() {
        // Without a resolved duel there is nothing to replay, so the screen closes at once.
        val r = DinoDuelos.resultado ?: run { finish(); return }

        val c = pantalla("Duelos", "Contra @${r.optString("rival")}",
            scroll = true)
        caja = c

        titulo = texto("", 13.5f, 0xFF6D4C41.toInt(), true).apply { gravity = Gravity.CENTER }
        c.addView(titulo!!, lp(0, 0, 0, 4))

        // Escenario de la pelea.
        vista = PeleaVista(this)
        c.addView(vista!!, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260)))

        // Registro de los últimos golpes.
        registro = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = fondo(0xFFFFFFFF.toInt(), 14)
            setPadding(dp(12), dp(8), dp(12), dp(8))
        }
        c.addView(registro!!, lp(0, 0, 8, 0))

        // Botones: acelerar y saltar al resultado.
        val botones = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // btnV is declared before the button exists so the click lambda can rewrite its own label
        // while toggling rapido between 1 and 3.
        var btnV: View? = null
        btnV = crearBoton(this, "⏩ x2", 0xFF546E7A.toInt()) {
            rapido = if (rapido == 1) 3 else 1
            (btnV as? TextView)?.text = if (rapido == 1) "⏩ x2" else "▶️ x1"
        }
        botones.addView(btnV, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
        botones.addView(
            crearBoton(this, "⏭️ Ver el resultado", 0xFF37474F.toInt()) { saltar() },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
        )
        c.addView(botones, lp(0, 0, 8, 10))

        empezarCombate()
    }

    private fun empezarCombate() {
        val combates = combates()
        // Past the last fight, or when there are none, the summary is shown instead.
        if (comb >= combates.length()) { resultado(); return }
        val co = combates.getJSONObject(comb)
        val v = vista ?: return
        v.yo = co.optJSONObject("yo"); v.el = co.optJSONObject("el")
        v.ganador = -1; v.golpe = -1
        val mx = co.optJSONArray("max") ?: JSONArray()
        // Each maximum is floored at 1, so a missing or zero value still gives a positive maximum.
        v.max = intArrayOf(maxOf(1, mx.optInt(0)), maxOf(1, mx.optInt(1)))
        // A copy, so later changes to vida leave max untouched.
        v.vida = v.max.clone()
        titulo?.text = "COMBATE ${comb + 1} de ${combates.length()}"
        registro?.removeAllViews()
        paso = 0
        val turnos = co.optJSONArray("turnos") ?: JSONArray()
        // With no turns the "gana" field alone decides, and the note tells which side had no
        // animal.
        if (turnos.length() == 0) {
            // Sin turnos: uno de los dos gana sin luchar.
            nota(if (v.yo == null) "Te falta un animal: gana ${v.el?.optString("nombre")} sin luchar"
                 else "${v.el?.optString("nombre") ?: "Su equipo"} no tiene a nadie aquí: ¡gana ${v.yo?.optString("nombre")} sin luchar!")
            v.ganador = co.optInt("gana")
            // Moves to the next fight after 1600 ms (533 ms at x3) without ever calling turno.
            handler.postDelayed({ comb++; empezarCombate() }, 1600L / rapido)
            return
        }
        // The first turn starts after 600 ms (200 ms at x3).
        handler.postDelayed({ turno() }, 600L / rapido)
    }

    /**
     * Side 0 is the player's animal and any other value is the rival's; a missing name gives an
     * empty string.
     */
    private fun nombre(q: Int) = if (q == 0) vista?.yo?.optString("nombre") ?: "" else vista?.el?.optString("nombre") ?: ""

    private fun nota(t: String, color: Int = TEXTO, negrita: Boolean = false) {
        registro?.let { r ->
            r.addView(texto(t, 13f, color, negrita), 0)
            // New lines go on top, and the loop trims the oldest so at most six remain.
            while (r.childCount > 6) r.removeViewAt(r.childCount - 1)
        }
    }

    /** Aplica el siguiente golpe de la pelea y programa el siguiente. */
    private fun turno() {
        if (saltado) return
        val co = combates().getJSONObject(comb)
        val turnos = co.optJSONArray("turnos") ?: JSONArray()
        val v = vista ?: return

        // Once paso reaches the turn count, every turn has been shown and the fight ends.
        if (paso >= turnos.length()) {
            // Acaba el combate: se ve quién gana y se pasa al siguiente.
            v.ganador = co.optInt("gana"); v.golpe = -1
            // A winner of 0 means the player's side, shown in green with the "ganar" sound; any
            // other value is red with "carta".
            nota("🏆 Gana ${nombre(v.ganador)}", if (v.ganador == 0) 0xFF1B5E20.toInt() else 0xFFC62828.toInt(), true)
            Sonidos.sonar(this, if (v.ganador == 0) "ganar" else "carta")
            handler.postDelayed({ comb++; empezarCombate() }, 1700L / rapido)
            return
        }

        // paso advances here, so the next callback reads the following turn.
        val t = turnos.getJSONObject(paso++)
        val q = t.optInt("q")
        val tipo = t.optString("tipo")
        // After a "primero" announcement the next turn comes in 700 ms; after an attack or a dodge
        // it comes in 950 ms.
        val subidaAtaque = if (tipo == "primero") 700L else 950L

        when (tipo) {
            "primero" -> nota("⚡ ${nombre(q)} es más rápido: ataca primero")
            "esquiva" -> {
                v.golpe = q; v.golpeT = SystemClock.elapsedRealtime()
                v.texto = "¡Esquiva!"; v.esquiva = true; v.critico = false
                // 1 - q is the other side: when q is 1 attacks, side 0 dodges.
                nota("💨 ${nombre(1 - q)} esquiva el ataque de ${nombre(q)}")
            }
            else -> {
                // Any type other than "primero" and "esquiva" counts as a hit, and only "critico"
                // marks it critical.
                val critico = t.optString("tipo") == "critico"
                val dano = t.optInt("dano")
                v.golpe = q; v.golpeT = SystemClock.elapsedRealtime()
                v.texto = "-$dano"; v.esquiva = false; v.critico = critico
                // La vida baja un poco después, con el golpe.
                val hp = t.optJSONArray("hp")
                // hp holds both sides' health after this hit; it is applied 200 ms later (66 ms at
                // x3), so the bar drops after the hit shows.
                if (hp != null) handler.postDelayed({ v.vida = intArrayOf(hp.optInt(0), hp.optInt(1)) }, 200L / rapido)
                nota(if (critico) "💥 ¡Golpe crítico de ${nombre(q)}! -$dano"
                     else "🦷 ${nombre(q)} ataca a ${nombre(1 - q)}: -$dano",
                    if (critico) 0xFFE65100.toInt() else TEXTO, critico)
                if (critico) Sonidos.sonar(this, "comer")
            }
        }
        // Each turn schedules the next one; the chain stops only at the end of the turns or
        // through saltado.
        handler.postDelayed({ turno() }, subidaAtaque / rapido)
    }

    /** Se salta a ver el resultado. */
    private fun saltar() {
        saltado = true
        // Pending turns and fight changes are removed before the summary replaces the views they
        // would update.
        handler.removeCallbacksAndMessages(null)
        resultado()
    }

    private fun resultado() {
        // Also reached from empezarCombate after the last fight, so clearing here covers both
        // paths into the summary.
        handler.removeCallbacksAndMessages(null)
        val r = DinoDuelos.resultado ?: return
        val c = caja ?: return
        c.removeAllViews()
        val gano = r.optBoolean("gano")
        // The score is read as [player, rival].
        val marcador = r.optJSONArray("marcador") ?: JSONArray()

        // Marcador final grande.
        val cabecera = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(12), dp(14), dp(12), dp(14))
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                if (gano) intArrayOf(0xFFFFF59D.toInt(), 0xFFF9A825.toInt())
                else intArrayOf(0xFF90A4AE.toInt(), 0xFF455A64.toInt())).apply { cornerRadius = dp(18).toFloat() }
        }
        cabecera.addView(texto(if (gano) "🏆" else "🛡️", 54f, TEXTO).apply { gravity = Gravity.CENTER })
        cabecera.addView(texto(if (gano) "¡VICTORIA ${marcador.optInt(0)} - ${marcador.optInt(1)}!"
            else "DERROTA ${marcador.optInt(0)} - ${marcador.optInt(1)}",
            24f, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER; setShadowLayer(4f, 0f, 2f, 0x66000000)
        })
        cabecera.addView(texto("contra @${r.optString("rival")} · liga ${r.optString("liga")}",
            13f, 0xFFFFFFFF.toInt()).apply { gravity = Gravity.CENTER })
        c.addView(cabecera, lp(0, 0, 0, 10))

        // Quién ganó cada pelea.
        val lista = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = fondo(0xFFFFFFFF.toInt(), 16)
            setPadding(dp(12), dp(8), dp(12), dp(10))
        }
        val co = combates()
        // One row per fight, with "—" for a missing side; "gana" 0 shows a win for the player.
        for (i in 0 until co.length()) {
            val m = co.getJSONObject(i)
            val f = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(5), 0, dp(5)) }
            val nombres = "${m.optJSONObject("yo")?.optString("nombre") ?: "—"} contra ${m.optJSONObject("el")?.optString("nombre") ?: "—"}"
            f.addView(texto(nombres, 13.5f, TEXTO, true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            f.addView(texto(if (m.optInt("gana") == 0) "✅ Gana" else "❌ Pierde", 13.5f,
                if (m.optInt("gana") == 0) 0xFF1B5E20.toInt() else 0xFFC62828.toInt(), true))
            lista.addView(f)
        }

        // Premio: en contadores.
        val premio = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val trofeos = r.optInt("trofeos")
        val pr = r.optJSONObject("premio") ?: JSONObject()
        // A plus sign is added only for positive counts: 5 shows "+5", 0 shows "0", and -5 shows
        // "-5".
        val fichas = mutableListOf(Triple("🏆", "${if (trofeos > 0) "+" else ""}$trofeos", 0xFFFFF8E1.toInt()))
        // The money tile appears only when the prize has positive money.
        if (pr.optInt("dinero") > 0) fichas.add(Triple("💰", Dino.euros(pr.optInt("dinero")), 0xFFE8F5E9.toInt()))
        // A win shows the prize's xp, or 40 when missing; a loss always shows 10.
        fichas.add(Triple("⭐", "+${if (gano) pr.optInt("xp", 40) else 10} puntos", 0xFFE3F2FD.toInt()))
        for ((emoji, valor, color) in fichas) {
            val f = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                background = fondo(color, 12); setPadding(dp(4), dp(8), dp(4), dp(8))
            }
            f.addView(texto(emoji, 24f, TEXTO).apply { gravity = Gravity.CENTER })
            f.addView(texto(valor, 13f, TEXTO, true).apply { gravity = Gravity.CENTER })
            premio.addView(f, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(5) })
        }
        lista.addView(premio, lp(0, 0, 10, 0))

        // Experiencia de combate de los animales.
        val subes = r.optJSONArray("subes") ?: JSONArray()
        if (subes.length() > 0) {
            // The entries in "subes" are joined with " · " into one line.
            val t = (0 until subes.length()).joinToString(" · ") { subes.optString(it) }
            lista.addView(texto("💪 Experiencia de combate: $t", 12.5f, MUTE).apply { gravity = Gravity.CENTER },
                lp(0, 0, 8, 0))
        }
        if (!gano) lista.addView(texto("Entrena a tus animales en el gimnasio o cambia el orden para el próximo duelo.",
            12.5f, MUTE).apply { gravity = Gravity.CENTER }, lp(0, 0, 8, 0))
        c.addView(lista, lp(0, 0, 0, 10))

        // Revancha rápida y seguir.
        c.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; }.also {
            it.addView(crearBoton(this, "🔁 Revancha", 0xFF90A4AE.toInt()) {
                // The rematch screen opens only while DinoDuelos.rival is set; this screen closes
                // either way.
                if (DinoDuelos.rival != null) {
                    startActivity(Intent(this, DinoDueloVsActivity::class.java))
                }
                finish()
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
            it.addView(crearBoton(this, "Seguir", 0xFF1B5E20.toInt()) { finish() },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f))
        }, lp(0, 0, 0, 10))

        // Only a victory plays a sound here.
        if (gano) Sonidos.sonar(this, "ganar")
    }
}
