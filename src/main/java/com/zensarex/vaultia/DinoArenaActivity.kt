/*
 * Shows the duel arena screen. It paints the cached Dino.estado at once, then on every resume
 * requests fresh state ("ver") followed by the rival list ("duelo_rivales"), and repaints after
 * each answer. pintar rebuilds the whole page from the "duelos" object: a header with league and
 * trophies, the team slots, rival rows with daily-limit checks, the recent log drawn by ultimos,
 * and the league table. Team edits go through DinoDuelos.elegirEquipo, whose callback repaints
 * with the state it returns. The rivales field is shared by cargar and pintar, so a repaint always
 * shows the last list loaded.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

class DinoArenaActivity : Segura() {
    override val rehacerAlVolver = false
    /**
     * Container returned by pantalla; pintar returns early while it is null, so nothing is drawn
     * before construir has run.
     */
    private var caja: LinearLayout? = null
    /**
     * Starts empty, so the first paint shows the "no contacts yet" hint until duelo_rivales
     * answers.
     */
    private var rivales = org.json.JSONArray()
    /**
     * Paints the cached state straight away so the screen is not blank while cargar waits for the
     * server.
     */
    override fun construir() { caja = pantalla("Duelos", "Arena de DinoValle", atras = true); Dino.estado?.let { pintar(it) } }
    /**
     * Reloading on every resume means that coming back from a duel shows updated trophies and
     * daily counts.
     */
    override fun onResume() { super.onResume(); cargar() }

    private fun cargar() {
        // On error, the message is shown and finish is passed as the aviso callback, so the screen
        // closes after the notice.
        Dino.llamar(this, org.json.JSONObject().put("a", "ver")) { resp, error ->
            if (error != null) aviso("DinoValle", error) { finish() }
            else resp?.optJSONObject("e")?.let { pintar(it) }
            // The rival request is nested inside the first callback, so it runs only after "ver"
            // answers, even when that call failed. Its errors are ignored and the old list is
            // kept. It repaints from Dino.estado rather than from resp.
            Dino.llamar(this, org.json.JSONObject().put("a", "duelo_rivales")) { r2, _ ->
                r2?.optJSONArray("rivales")?.let { rivales = it; Dino.estado?.let { e -> pintar(e) } }
            }
        }
    }

    /** Últimos duelos: combates (rival, resultado y trofeos) y, aparte, premios de liga. */
    private fun ultimos(c: LinearLayout, log: org.json.JSONArray) {
        val activity = this
        val caja = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = fondo(0xFF1E1E1E.toInt(), 14, 0xFF333333.toInt())
            setPadding(0, dp(2), 0, dp(2))
        }
        val premios = mutableListOf<org.json.JSONObject>()
        // Captures the alias after @ up to a space or parenthesis, the "a - b" score and a signed
        // trophy count that may use the Unicode minus. Example: "… @rex (3 - 1, −5)" gives rival
        // "rex", res "3 - 1" and, after the minus is replaced, tro -5.
        val regexPts = Regex("""@([^ (]+).*\((\d+ - \d+), ([+−-]?\d+)""")
        // Counts the combat rows drawn. It also decides whether a divider goes before a row and
        // whether the box is added at all.
        var ptsCombate = 0
        // Only the first ten entries are scanned, so prizes after index ten never appear.
        val vistos = minOf(10, log.length())
        for (i in 0 until vistos) {
            val it = log.getJSONObject(i)
            var txt = it.optString("txt")
            var modo = it.optString("modo")
            var rival = it.optString("rival")
            var res = it.optString("res")
            var tro = it.optInt("tro")
            var gano = it.optBoolean("gano")
            // Entries without "modo" are classified from their text. Rival, score and trophies are
            // overwritten only when the regex matches, but gano is always recomputed.
            if (modo.isEmpty()) { // sin "modo": se deduce todo del texto
                modo = when {
                    txt.startsWith("🎁") -> "premio"
                    txt.contains("te retó") -> "defensa"
                    else -> "reto"
                }
                regexPts.find(txt)?.let { m ->
                    rival = m.groupValues[1]
                    res = m.groupValues[2]
                    tro = m.groupValues[3].replace("−", "-").toIntOrNull() ?: 0
                }
                // For defences the win is read from "ganó" anywhere in the text; for challenges it
                // is read from a leading check mark.
                if (modo == "defensa") gano = txt.contains("ganó") else gano = txt.startsWith("✅")
            }
            // Prizes are set aside for the separate list and do not count toward the eight combat
            // rows.
            if (modo == "premio") { premios.add(it); continue }
            // Once eight combats are drawn, the loop continues only to collect prizes from the
            // remaining entries.
            if (ptsCombate >= 8) continue
            // Defences are always amber, whatever the outcome; challenges are green on a win and
            // red on a loss. This colour tints both the score badge and the trophy text.
            val accent = when {
                modo == "defensa" -> 0xFFFFCA28.toInt()
                gano -> 0xFF66BB6A.toInt()
                else -> 0xFFEF5350.toInt()
            }
            // A one-pixel divider is added before every row except the first.
            if (ptsCombate > 0) caja.addView(View(activity).apply {
                setBackgroundColor(0xFF333333.toInt())
            }, LinearLayout.LayoutParams(-1, 1))
            caja.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(6),
                    dp(10), dp(6))
                // Shows the species drawing when "esp" is present, otherwise an emoji in the same
                // 52×38 dp box, so the rows stay aligned.
                val espDuelo = it.optString("esp")
                if (espDuelo.isNotEmpty()) {
                    addView(DinoDibujoVista(activity, espDuelo),
                        LinearLayout.LayoutParams(dp(52),
                            dp(38)))
                } else addView(texto(
                    if (modo == "defensa") "🛡️" else "⚔️", 24f, Color.WHITE).apply {
                        gravity = Gravity.CENTER
                    }, LinearLayout.LayoutParams(dp(52), dp(38)))
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(8), 0, dp(6), 0)
                    // With a known rival the title becomes "@alias"; otherwise the raw log text is
                    // shown, cut to one line.
                    if (rival.isNotEmpty()) txt = "@$rival"
                    addView(texto(txt, 14f, Color.WHITE, true).apply {
                        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                    })
                    val etiqueta = if (modo == "defensa") "🛡️ Te retó" else "⚔️ Retaste"
                    // Only defences state the outcome in words; for challenges the result is
                    // carried by the badge colour.
                    val resTxt = if (modo == "defensa")
                        "$etiqueta · ${if (gano) "tu equipo ganó" else "tu equipo perdió"} · ${cuando(it.optLong("t"))}"
                    else "$etiqueta · ${cuando(it.optLong("t"))}"
                    addView(texto(resTxt, 11.5f, 0xFF9E9E9E.toInt()))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // No badge is drawn when the score is empty.
                if (res.isNotEmpty()) addView(texto(res, 15f,
                    0xFF111111.toInt(), true).apply {
                        gravity = Gravity.CENTER
                        background = fondo(accent, 10)
                        setPadding(dp(9), dp(3),
                            dp(9), dp(3))
                    })
                // The sign is built separately with a Unicode minus around the absolute value: -5
                // gives "−5🏆", 0 gives "0🏆" and 12 gives "+12🏆".
                val sgn = if (tro > 0) "+" else if (tro < 0) "−" else ""
                addView(texto("$sgn${kotlin.math.abs(tro)}🏆", 12.5f,
                    accent, true).apply { gravity = Gravity.END },
                    LinearLayout.LayoutParams(dp(54), -2))
            })
            ptsCombate++
        }
        // The combat box is added only if it holds at least one row. Up to three prizes then
        // follow as separate lines.
        if (ptsCombate > 0) c.addView(caja, lp(abajo = 8))
        // Premios de liga: avisos discretos aparte
        for (pLigas in premios.take(3)) c.addView(texto(
            pLigas.optString("txt") + " · " + cuando(pLigas.optLong("t")),
            12.5f, 0xFFE1BEE7.toInt()).apply {
                background = fondo(0xFF2A1F33.toInt(), 12)
                setPadding(dp(10), dp(8),
                    dp(10), dp(8))
            }, lp(abajo = 6))
    }

    /**
     * Turns Unix seconds into relative text. For example, 7200 s ago gives "hace 2 h", 30 s ago
     * gives "hace 1 min" thanks to maxOf, and 100000 s ago gives "ayer". t ≤ 0 yields an empty
     * string.
     */
    private fun cuando(t: Long): String {
        val l = System.currentTimeMillis() / 1000 - t
        if (t <= 0L) return ""
        return when {
            l < 3600L -> "hace ${maxOf(1L, l / 60)} min"
            l < 86400L -> "hace ${l / 3600} h"
            l < 172800L -> "ayer"
            else -> "hace ${l / 86400} días"
        }
    }

    private fun pintar(e: org.json.JSONObject) {
        val dx = caja ?: return
        val d = e.optJSONObject("duelos") ?: return
        // If the arena is not open, the screen closes itself, including on repaints triggered by
        // the team picker.
        if (!d.optBoolean("abierto")) { finish(); return }
        // Every call rebuilds the page from scratch, so repeated paints never duplicate views.
        dx.removeAllViews(); val activity = this
        // Cabecera de arena
        dx.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF8D6E63.toInt(), 0xFF4E342E.toInt())).apply {
                cornerRadius = dp(16).toFloat() }
            setPadding(dp(12), dp(12),
                dp(12), dp(10))
            addView(texto("⚔️ ARENA DE DINOVALLE", 19f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER })
            addView(texto("${d.optString("liga_ic")} Liga ${d.optString("liga")} · 🏆 ${d.optInt("trofeos")} trofeos",
                14f, 0xFFFFE082.toInt(), true).apply { gravity = Gravity.CENTER })
            d.optJSONObject("siguiente")?.let { sg -> addView(texto(
                "Liga ${sg.optString("nombre")} ${sg.optString("ic")} a los ${sg.optInt("desde")} 🏆",
                12f, 0xDDFFFFFF.toInt()).apply { gravity = Gravity.CENTER }) }
            addView(texto("Duelos de hoy: ${d.optInt("hoy")} de ${d.optInt("por_dia")} · ✅ ${d.optInt("ganados")} ganados · ❌ ${d.optInt("perdidos")} perdidos",
                12f, Color.WHITE).apply { gravity = Gravity.CENTER },
                lp(arriba = 4))
        }, lp(abajo = 10))

        // Equipo de duelo: tocar cualquier casilla abre la elección del equipo.
        val equipo = d.optJSONArray("equipo") ?: org.json.JSONArray()
        dx.addView(texto("🛡️ Tu equipo de duelo · ⚔️ ${d.optInt("poder")}",
            14.5f, TEXTO, true), lp(abajo = 4))
        val filaEq = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // The slot count comes from "tam", defaulting to 5. Missing members show a plus
        // placeholder of similar height.
        repeat(d.optInt("tam", 5)) { slot ->
            val prop = equipo.optJSONObject(slot)
            val casilla = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                background = fondo(Color.WHITE, 10)
                setPadding(dp(2), dp(4),
                    dp(2), dp(4))
                if (prop != null) {
                    addView(DinoDibujoVista(context, prop.optString("esp")),
                        LinearLayout.LayoutParams(-1, dp(40)))
                    addView(texto(prop.optString("nombre"), 10.5f, TEXTO, true).apply {
                        gravity = Gravity.CENTER; maxLines = 1 })
                    addView(texto("⚔️${prop.optInt("poder")}", 10f,
                        MUTE).apply { gravity = Gravity.CENTER })
                } else {
                    addView(texto("＋", 22f, MUTE).apply { gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(-1, dp(68)))
                }
                // The whole slot is clickable. The picker receives the state captured at paint
                // time, and its result repaints the screen.
                setOnClickListener { DinoDuelos.elegirEquipo(activity, e) { pintar(it) } }
            }
            filaEq.addView(casilla, LinearLayout.LayoutParams(0, -2, 1f)
                .apply { marginEnd = dp(4) })
        }
        dx.addView(filaEq)
        dx.addView(botonClaro("✏️ Cambiar el equipo") {
            DinoDuelos.elegirEquipo(activity, e) { pintar(it) } }, lp(arriba = 6, abajo = 10))

        dx.addView(seccion("👥 Reta a tus amigos"))
        if (rivales.length() == 0) dx.addView(texto(
            "Cuando tus contactos lleguen al nivel ${d.optInt("nivel_min", 10)} en DinoValle, saldrán aquí para retarlos.",
            13f, MUTE), lp(abajo = 8))
        // The remaining count is fixed when the page is painted. Each tap checks it, then the
        // per-rival limit of two, before opening the duel.
        val duelosQuedan = d.optInt("por_dia") - d.optInt("hoy")
        for (ri in 0 until rivales.length()) {
            val rv = rivales.getJSONObject(ri)
            // A rival's count for today is shown only when it is above zero, against the fixed
            // maximum of two.
            val sub = "🏆 ${rv.optInt("trofeos")} · equipo ⚔️ ${rv.optInt("poder")}" +
                if (rv.optInt("hoy") > 0) " · hoy ${rv.optInt("hoy")} de 2" else ""
            dx.addView(Dino.filaDino(activity, rv.optString("esp"), "@${rv.optString("alias")}", sub,
                "⚔️ Retar") {
                    if (duelosQuedan <= 0) aviso("Sin duelos por hoy",
                        "Ya has hecho tus ${d.optInt("por_dia")} duelos de hoy. Mañana más.")
                    else if (rv.optInt("hoy") >= 2) aviso("Ya basta por hoy",
                        "Hoy ya has retado 2 veces a @${rv.optString("alias")}.")
                    else {
                        // The rival is handed over through DinoDuelos, since the Intent carries no
                        // extras.
                        DinoDuelos.rival = rv
                        startActivity(Intent(activity, DinoDueloVsActivity::class.java))
                    }
                }, lp(abajo = 6))
        }
        // The log section and its heading are added only when the log is non-empty.
        val log = d.optJSONArray("log") ?: org.json.JSONArray()
        if (log.length() > 0) {
            dx.addView(seccion("📜 Últimos duelos")); ultimos(dx, log)
        }
        dx.addView(seccion("🥇 Ligas"))
        val ligasLista = d.optJSONArray("ligas") ?: org.json.JSONArray()
        for (i in 0 until ligasLista.length()) {
            val lg = ligasLista.getJSONObject(i)
            // The player's own league is matched by name and shown in bold green.
            val esMia = lg.optString("nombre") == d.optString("liga")
            dx.addView(texto("${lg.optString("ic")} ${lg.optString("nombre")} (desde ${lg.optInt("desde")} 🏆): ${lg.optString("premio")}",
                12.5f, if (esMia) 0xFF1B5E20.toInt() else TEXTO, esMia),
                lp(abajo = 2))
        }
        dx.addView(texto(
            "Cada lunes llega el premio de tu liga. Ganar da trofeos, dinero y puntos; perder solo quita algunos trofeos. Tus animales nunca se hacen daño de verdad.\n" +
            "💪 Fuerza: el daño · 🛡️ Aguante: la vida y lo que para · ⚡ Rapidez: quién ataca primero y si esquiva.",
            12f, MUTE), lp(arriba = 6, abajo = 10))
    }
}
