/*
 * Renders the park's employment office from a JSON state object: the hourly accounts, the
 * collector's bag, the current staff and today's candidates. construir sets up the screen and
 * paints any cached Dino.estado at once, then requests fresh state with action "ver" and repaints
 * when it arrives. pintar rebuilds the whole content of caja each time it runs. Every action
 * (collect the bag, train, renew, fire, hire) goes through Dino.hacer, and its callback calls
 * pintar with the returned state, so the screen always shows the latest state received. resumen is
 * a standalone text summary built from the same state's work log.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * La Oficina de empleo: la plantilla del parque y los candidatos del día.
 */
class DinoEmpleoActivity : Segura() {

    /**
     * Container returned by pantalla; pintar returns early while it is null, so painting before
     * construir has run does nothing.
     */
    private var caja: LinearLayout? = null

    override fun construir() {
        caja = pantalla("Oficina de empleo", "Trabajadores para tu parque", false, null, true)

        // Painting the cached state first keeps the screen from being empty while the "ver"
        // request is pending; the response then repaints over it.
        Dino.estado?.let { pintar(it) }
        Dino.llamar(this, JSONObject().put("a", "ver")) { s, err ->
            when {
                err != null -> aviso("DinoValle", err)
                // Only the "e" object of a successful response is painted; a response without it
                // leaves the screen as it was.
                s != null -> s.optJSONObject("e")?.let { pintar(it) }
            }
        }
    }

    /**
     * Builds a five-slot star row, for example n = 3 gives "★★★☆☆"; n is expected in 0..5, because
     * a negative count passed to repeat throws.
     */
    private fun estrellas(n: Int) = "★".repeat(n) + "☆".repeat(5 - n)

    /**
     * Looks up em.oficios[of].nombre and falls back to the raw trade code only when "oficios" or
     * that trade's entry is missing.
     */
    private fun nombreOf(em: JSONObject, of: String): String =
        em.optJSONObject("oficios")?.optJSONObject(of)?.optString("nombre") ?: of

    private fun pintar(e: JSONObject) {
        val c = caja ?: return
        // Clearing first is what lets every action callback call pintar again without duplicating
        // sections.
        c.removeAllViews()
        // Missing "emp", "plant" or "cand" become empty values, so the sections still render with
        // zero counts instead of failing.
        val emp = e.optJSONObject("emp") ?: JSONObject()
        val plant = emp.optJSONArray("plant") ?: JSONArray()
        val cand = emp.optJSONArray("cand") ?: JSONArray()

        c.addView(Dino.barra(this, e), lp(0, 0, 0, 8))

        // ---- las cuentas de la hora ----
        val gan = e.optInt("ganancia_h")
        val suel = emp.optInt("sueldos_h")
        // Net hourly result, for example gan 120 and suel 150 give resto −30, shown as "−" plus
        // euros(30); the sign is added by hand because only the absolute value is passed to
        // Dino.euros.
        val resto = gan - suel
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(this@DinoEmpleoActivity.dp(8), this@DinoEmpleoActivity.dp(10),
                this@DinoEmpleoActivity.dp(8), this@DinoEmpleoActivity.dp(10))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF1B5E20.toInt(), 0xFF43A047.toInt())).apply {
                cornerRadius = this@DinoEmpleoActivity.dp(16).toFloat()
            }
        }
        // Three columns with width 0 and weight 1 share the bar equally.
        for ((v, t) in listOf(
            "+${Dino.euros(gan)}" to "por hora, visitantes",
            "−${Dino.euros(suel)}" to "por hora, sueldos",
            (if (resto < 0) "−" else "+") + Dino.euros(kotlin.math.abs(resto)) to "por hora, te queda",
        )) {
            bar.addView(texto("$v\n$t", 12f, 0xffffffff.toInt(), true).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        c.addView(bar, lp(0, 0, 0, 10))

        // ---- la bolsa del recaudador ----
        val bolsa = emp.optJSONObject("bolsa") ?: JSONObject()
        // The bag card appears only when there are tips ("d") or picks ("p") waiting to be
        // collected.
        if (bolsa.optInt("d") > 0 || bolsa.optInt("p") > 0) {
            val b = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = this@DinoEmpleoActivity.fondo(0xFFF3E5F5.toInt(), 14, 0xFFCE93D8.toInt())
                setPadding(this@DinoEmpleoActivity.dp(12), this@DinoEmpleoActivity.dp(10),
                    this@DinoEmpleoActivity.dp(12), this@DinoEmpleoActivity.dp(10))
            }
            b.addView(texto("💰", 30f, 0xFF212121.toInt()))
            b.addView(texto(
                "La bolsa del recaudador\n${Dino.euros(bolsa.optInt("d"))} de propinas" +
                    (if (bolsa.optInt("p") > 0) " y ${bolsa.optInt("p")} ⛏️" else ""),
                13.5f, 0xFF212121.toInt(), true).apply {
                setPadding(this@DinoEmpleoActivity.dp(10), 0, this@DinoEmpleoActivity.dp(10), 0)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            b.addView(crearBoton("Recoger", 0xFF8E24AA.toInt()) {
                // Collecting sends "emp_bolsa", plays the "ganar" sound and repaints with the
                // state it returns.
                Dino.hacer(this, "emp_bolsa") { p ->
                    Sonidos.sonar(this, "ganar")
                    pintar(p)
                }
            })
            c.addView(b, lp(0, 0, 0, 10))
        }

        // ---- la plantilla ----
        c.addView(seccion("👷 Mi plantilla (${plant.length()} de ${emp.optInt("puestos", 1)})"))
        if (plant.length() == 0) {
            c.addView(texto("Aún no tienes trabajadores. Contrata a alguien de " +
                "la lista de abajo: cobran solos cada hora de lo que ganas y mantienen " +
                "el parque mientras no juegas.", 13.5f, MUTE),
                lp(0, 0, 0, 8))
        }
        for (i in 0 until plant.length()) {
            c.addView(fichaPlantilla(emp, plant.getJSONObject(i)), lp(0, 0, 0, 8))
        }

        // ---- los candidatos del día ----
        val candEn = emp.optInt("cand_en")
        c.addView(seccion("🏢 Candidatos de hoy"))
        c.addView(texto("Nuevos candidatos en ${Dino.tiempo(candEn)}. " +
            "Puestos: 1 al empezar, 2 en el nivel 5, 3 en el 10 y 4 en el 15.",
            12.5f, MUTE), lp(0, 0, 0, 6))

        if (cand.length() == 0) {
            c.addView(texto("Ya has contratado a todos los de hoy.",
                13.5f, MUTE), lp(0, 0, 0, 8))
        }
        // Candidates are laid out two per row: a new row starts at every even index and later
        // cards are added to it.
        var fila: LinearLayout? = null
        for (i in 0 until cand.length()) {
            if (i % 2 == 0) {
                fila = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                c.addView(fila, lp(0, 0, 0, 8))
            }
            val x = cand.getJSONObject(i)
            // Whether a post is free is decided from the current staff count. When all posts are
            // taken, the cards are still shown, but their button turns grey and only shows a
            // notice.
            val hayPuesto = plant.length() < emp.optInt("puestos", 1)
            val cromo = cromo(emp, x, i, hayPuesto)
            fila?.addView(cromo, LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                val m = this@DinoEmpleoActivity.dp(3)
                setMargins(m, 0, m, 0)
            })
        }
        // With an odd count, an empty weighted spacer keeps the last card at half width; for
        // example, 3 candidates give rows [0, 1] and [2, spacer].
        if (cand.length() % 2 == 1) {
            fila?.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        }

        c.addView(texto("Lo que hacen ellos te da su dinero (cada caca " +
            "limpia paga ${Dino.euros(e.optInt("limpiar"))}) y sube la experiencia " +
            "del parque como si lo hicieras tú (⭐ 1 por caca, comida, propina o pico " +
            "y 5 por valla), pero no cuenta para los objetivos del día. La comida " +
            "que reparte el cuidador se paga de la caja.", 12f, MUTE),
            lp(0, 0, 4, 12))
    }

    /**
     * Una ficha de la plantilla: el dibujo del empleado a la izquierda y, a su
     * lado, su nombre, oficio, estrellas, estado, sueldo, experiencia y botones.
     */
    private fun fichaPlantilla(em: JSONObject, w: JSONObject): View {
        // Trade code; "bar", "cui" and "mec" have their own texts, and any other code falls into
        // the collector wording.
        val of = w.optString("of")
        val color = TrabajadorPintor.color(of)
        val quedan = w.optInt("quedan")
        val hecho = when (of) {
            "bar" -> "cacas limpias"; "cui" -> "comidas dadas"
            "mec" -> "vallas reparadas"; else -> "cosas recogidas"
        }

        val F = this
        val ficha = LinearLayout(F).apply {
            orientation = LinearLayout.HORIZONTAL
            background = F.fondo(0xFFFFFFFF.toInt(), 16)
            elevation = F.dp(2).toFloat()
        }
        // La ilustración del empleado, a la izquierda.
        val dibujo = TrabajadorVista(F, of, w.optBoolean("faena"))
        // Keeps the trade colour's RGB and replaces its alpha with 0x30, giving a faint tint
        // behind the drawing.
        dibujo.background = F.fondo((color and 0x00FFFFFF) or 0x30000000, 16)
        ficha.addView(dibujo, LinearLayout.LayoutParams(F.dp(78), F.dp(104)))

        val col = LinearLayout(F).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(F.dp(10), F.dp(8), F.dp(10), F.dp(8))
        }
        col.addView(F.texto(
            "${TrabajadorPintor.herramienta(of)} ${w.optString("n")} · ${nombreOf(em, of)}  " +
                estrellas(w.optInt("est")), 14f, 0xFF212121.toInt(), true))
        // A worker with no pending task ("faena" false) gets the idle message; otherwise "prox" of
        // 60 or less reads as working right now, and longer waits show the time left.
        val estado = when {
            !w.optBoolean("faena") -> "😌 Todo en orden: " + when (of) {
                "bar" -> "no hay cacas"; "cui" -> "nadie tiene hambre"
                "mec" -> "las vallas están bien"; else -> "no hay propinas ni picos"
            }
            w.optInt("prox") <= 60 -> "🟢 Trabajando ahora mismo"
            else -> "🟢 Trabajando · la próxima en ${Dino.tiempo(w.optInt("prox"))}"
        }
        col.addView(F.texto("$estado · ${w.optInt("hechos")} $hecho",
            12f, 0xFF212121.toInt()))
        col.addView(F.texto(
            "${Dino.euros(w.optInt("sueldo"))}/h · " +
                (if (w.optString("dur") == "fijo") "fijo" else "contrato: quedan ${Dino.tiempo(quedan)}") +
                " · cobrado ${Dino.euros(w.optInt("cobrado"))}",
            11.5f, 0xFF5F6368.toInt()))
        // La experiencia y su barra: cuánto le queda a su siguiente estrella.
        val enSig = w.optInt("xp_a")
        // The bar measures progress within the current star. For example, xp_de 100, xp_a 250 and
        // wxp 175 give (75 / 150) × 100 = 50. maxOf(1, …) prevents division by zero when the
        // bounds match, and coerceIn clamps the result to 0..100.
        val deAqui = w.optInt("xp_de")
        val xpn = w.optInt("wxp")
        // An xp_a of 0 or less is read as having all five stars, so the bar is shown full.
        val falta = if (enSig > 0) "⭐ Experiencia: $xpn / $enSig para la ${w.optInt("est") + 1}.ª estrella"
        else "⭐ Experiencia: $xpn · ¡ya tiene las 5 estrellas!"
        col.addView(F.texto(falta, 11f, 0xFFF57F17.toInt(), true),
            F.lp(0, 0, 3, 0))
        col.addView(ProgressBar(F, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = if (enSig > 0)
                (((xpn - deAqui).toFloat() / maxOf(1, enSig - deAqui)) * 100).toInt().coerceIn(0, 100)
            else 100
            progressTintList = ColorStateList.valueOf(color)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, F.dp(8)))

        // ---- los botones ----
        val fila = LinearLayout(F).apply { orientation = LinearLayout.HORIZONTAL }
        // Local helper that adds an equal-width button with small margins to fila and wires its
        // click to accion.
        fun boton(txt: String, bg: Int, fg: Int, accion: () -> Unit) {
            val b = F.texto(txt, 12f, fg, true).apply {
                gravity = Gravity.CENTER
                background = F.fondo(bg, 9)
                setPadding(F.dp(4), F.dp(5), F.dp(4), F.dp(5))
                setOnClickListener { accion() }
            }
            fila.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply {
                    val a = F.dp(2); setMargins(a, F.dp(6), a, 0)
                })
        }
        // Training is offered only when "formar" holds a positive cost, and it asks for
        // confirmation before sending "emp_formar" with the worker id.
        if (w.optInt("formar") > 0) {
            boton("⬆️ Formar", 0xFFE3F2FD.toInt(), 0xFF1565C0.toInt()) {
                F.confirmar("⬆️ Formar a ${w.optString("n")}", "Gana una estrella ya " +
                    "(también las va ganando sola con su trabajo): trabaja más rápido y " +
                    "cobra un poco más. Cuesta ${Dino.euros(w.optInt("formar"))}.", "Formar") {
                    Dino.hacer(F, "emp_formar", JSONObject().put("id", w.optInt("id"))) {
                        pintar(it)
                    }
                }
            }
        }
        // Fixed contracts have no end, so the renew button appears only for day and week
        // contracts.
        if (w.optString("dur") != "fijo") {
            boton("🔁 Renovar", 0xFFFFF3E0.toInt(), 0xFFE65100.toInt()) {
                Dino.hacer(F, "emp_renovar", JSONObject().put("id", w.optInt("id"))) { pintar(it) }
            }
        }
        // Firing is always available but goes through a confirmation dialog before sending
        // "emp_despedir".
        boton("👋 Despedir", 0xFFFFEBEE.toInt(), 0xFFC62828.toInt()) {
            F.confirmar("Despedir a ${w.optString("n")}", "Deja de trabajar y de " +
                "cobrar ahora mismo, y no podrás volver a contratarle hasta mañana.",
                "Despedir", "No") {
                Dino.hacer(F, "emp_despedir", JSONObject().put("id", w.optInt("id"))) { pintar(it) }
            }
        }
        col.addView(fila)
        ficha.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return ficha
    }

    // ---- el cromo: cara arriba, texto abajo ----

    private fun cromo(em: JSONObject, x: JSONObject, i: Int, hayPuesto: Boolean): View {
        val of = x.optString("of")
        val color = TrabajadorPintor.color(of)
        val F = this

        val tarjeta = LinearLayout(F).apply {
            orientation = LinearLayout.VERTICAL
            // Strips the alpha from the trade colour so that the card border can use a fixed 0x66
            // alpha.
            val c = color and 0xFFFFFF
            background = F.fondo(0xFFFFFFFF.toInt(), 16, 0x66000000 or c)
            elevation = F.dp(2).toFloat()
        }
        // Arriba, la figura sobre el color del oficio.
        val arriba = LinearLayout(F).apply {
            orientation = LinearLayout.VERTICAL
            val c = color and 0xFFFFFF
            // Combines the trade RGB with alpha 0x33 for the tinted top half; OR-ing 0x00000000
            // leaves the value unchanged.
            background = F.fondo(0x00000000 or c or 0x33000000, 14)
            setPadding(F.dp(6), F.dp(6), F.dp(6), 0)
        }
        // La herramienta junto al nombre del oficio.
        val sello = F.texto("${TrabajadorPintor.herramienta(of)} " +
            nombreOf(em, of).uppercase(), 10.5f, 0xFFFFFFFF.toInt(), true).apply {
            background = F.fondo(color, 8)
            setPadding(F.dp(6), F.dp(1), F.dp(6), F.dp(1))
        }
        arriba.addView(sello, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        arriba.addView(TrabajadorVista(F, of),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, F.dp(86)))
        tarjeta.addView(arriba)

        val col = LinearLayout(F).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(F.dp(8), F.dp(6), F.dp(8), F.dp(8))
        }
        col.addView(F.texto("${x.optString("n")}  ${estrellas(x.optInt("est"))}", 14f,
            0xFF212121.toInt(), true))
        val que = em.optJSONObject("oficios")?.optJSONObject(of)?.optString("que") ?: ""
        col.addView(F.texto(que, 11.5f, 0xFF5F6368.toInt()),
            F.lp(0, 0, 0, 4))
        col.addView(F.texto("${Dino.euros(x.optInt("sueldo"))}/h",
            14f, 0xFF1B5E20.toInt(), true))
        // The button stays clickable even without a free post; the grey colour and the notice take
        // the place of disabling it.
        col.addView(F.crearBoton("Contratar",
            if (hayPuesto) 0xFF2E7D32.toInt() else 0xFFB0BEC5.toInt()) {
            if (!hayPuesto) aviso("Sin puestos libres",
                "Tienes todos los puestos ocupados. Despide a alguien o sube de " +
                    "nivel para tener más (2 en el nivel 5, 3 en el 10 y 4 en el 15).")
            else contrato(em, x, i)
        }, F.lp(0, 0, 6, 0))
        tarjeta.addView(col)
        return tarjeta
    }

    companion object {
        /** Resumen de lo que han hecho los trabajadores según su registro;
         *  vacío si no hay nada que contar. */
        fun resumen(e: JSONObject): String {
            // Returns an empty string when there is no "emp" or no "log", the same as when nothing
            // happened.
            val bits = e.optJSONObject("emp") ?: return ""
            val log = bits.optJSONObject("log") ?: return ""
            val lineas = mutableListOf<String>()
            if (log.optInt("cacas") > 0) lineas += "🧹 Han limpiado ${log.optInt("cacas")} cacas"
            if (log.optInt("comidas") > 0) lineas += "🍖 Han dado de comer ${log.optInt("comidas")} " +
                "veces (${Dino.euros(log.optInt("comida_coste"))} de comida)"
            if (log.optInt("vallas") > 0) lineas += "🔧 Han reparado ${log.optInt("vallas")} vallas"
            if (log.optInt("propinas") > 0 || log.optInt("picos") > 0) lineas +=
                "💰 Han recogido ${Dino.euros(log.optInt("propinas"))} de propinas" +
                    (if (log.optInt("picos") > 0) " y ${log.optInt("picos")} ⛏️" else "") +
                    " (en la bolsa de la Oficina de empleo)"
            if (log.optInt("xp") > 0) lineas +=
                "⭐ Su trabajo ha dado ${log.optInt("xp")} de experiencia al parque"
            // Wages are read as a double and truncated to whole units only after checking that
            // they are positive.
            if (log.optDouble("sueldos", 0.0) > 0) lineas +=
                "💶 Sueldos pagados: ${Dino.euros(log.optDouble("sueldos").toInt())}"
            log.optJSONArray("suben")?.let { s ->
                for (i in 0 until s.length())
                    lineas += "🌟 Sube de estrella con su trabajo: ${s.optString(i)}."
            }
            log.optJSONArray("fuera")?.let { s ->
                for (i in 0 until s.length()) lineas += "👋 Se ha ido ${s.optString(i)}."
            }
            // Returns an empty string rather than a lone header, so callers can tell that there is
            // nothing to show.
            if (lineas.isEmpty()) return ""
            return "👷 Tus trabajadores:\n" + lineas.joinToString("\n")
        }
    }

    private fun contrato(em: JSONObject, x: JSONObject, i: Int) {
        val of = x.optString("of")
        val dia = x.optInt("sueldo")
        // The weekly rate is the daily one less 10 %, rounded to the nearest 10; for example, dia
        // 250 gives 225 / 10 = 22.5, which Math.round makes 23, and that becomes 230.
        val sem = (Math.round(dia * 0.9 / 10) * 10).toInt()
        // The chosen duration starts as "semana". The click listeners change it, and the Firmar
        // button reads it at the moment it is pressed.
        var dur = "semana"
        val F = this

        // El contrato que se firma: el retrato del empleado, sus datos y las
        // tres duraciones a elegir.
        val colCon = LinearLayout(F).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(F.dp(18), F.dp(6), F.dp(18), F.dp(4))
        }
        colCon.addView(TrabajadorVista(F, of, true),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, F.dp(130)))
        colCon.addView(F.texto("📜 CONTRATO DE TRABAJO", 16f, 0xFF3E2723.toInt(), true)
            .apply { gravity = Gravity.CENTER; typeface = Typeface.SERIF },
            F.lp(0, 0, 4, 0))
        colCon.addView(F.texto("${x.optString("n")} · ${nombreOf(em, of)}  " +
            estrellas(x.optInt("est")), 13.5f, 0xFF6D4C41.toInt()).apply {
            gravity = Gravity.CENTER
        })
        colCon.addView(F.texto("${TrabajadorPintor.herramienta(of)} " +
            (em.optJSONObject("oficios")?.optJSONObject(of)?.optString("que") ?: ""),
            13f, 0xFF212121.toInt()), F.lp(0, 0, 6, 8))

        // Each duration view is paired with its key so that marcar can tell which one is selected.
        val botones = mutableListOf<Pair<TextView, String>>()
        val duraciones = LinearLayout(F).apply { orientation = LinearLayout.HORIZONTAL }
        for ((clave, txt) in listOf(
            "dia" to "📅\n1 día\n${Dino.euros(dia)}/h",
            "semana" to "🗓️\n1 semana\n${Dino.euros(sem)}/h\n(−10 %)",
            "fijo" to "♾️\nFijo\n${Dino.euros(dia)}/h",
        )) {
            val b = F.texto(txt, 12.5f, 0xFF212121.toInt(), true).apply {
                gravity = Gravity.CENTER
                setPadding(F.dp(2), F.dp(8), F.dp(2), F.dp(8))
            }
            botones += b to clave
            duraciones.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                .apply { val z = F.dp(3); setMargins(z, 0, z, 0) })
        }

        /** Colorea la duración elegida y apaga las otras. */
        fun marcar() {
            // Repaints all three options, green with a dark border for the one matching dur and
            // white with a light border for the rest.
            for ((vista, d) in botones) {
                vista.background = F.fondo(if (d == dur) 0xFFE8F5E9.toInt() else 0xFFFFFFFF.toInt(),
                    12, if (d == dur) 0xFF1B5E20.toInt() else 0xFFD7CCC8.toInt())
            }
        }
        // A click only changes dur and repaints; nothing is sent until the contract is signed.
        for ((b, clave) in botones) b.setOnClickListener { dur = clave; marcar() }
        // Initial call so that the default week option shows as selected when the dialog opens.
        marcar()
        colCon.addView(duraciones)
        colCon.addView(F.texto("💶 Cobra solo cada hora de lo que ganan tus " +
            "visitantes. Si un día no hay para pagarle, se va. El día y la semana se " +
            "pueden renovar; el fijo trabaja hasta que lo despidas.",
            12f, 0xFF6D4C41.toInt()).apply {
            background = F.fondo(0xFFFFF8E1.toInt(), 10)
            setPadding(F.dp(8), F.dp(6), F.dp(8), F.dp(6))
        }, F.lp(0, 0, 8, 0))

        // "Ahora no" just closes the dialog. Firmar sends "emp_contratar" with the candidate index
        // and the chosen duration, then plays the sound and repaints with the returned state.
        AlertDialog.Builder(F)
            .setView(ScrollView(F).apply { addView(colCon) })
            .setNegativeButton("Ahora no", null)
            .setPositiveButton("✍️ Firmar") { _, _ ->
                Dino.hacer(this, "emp_contratar", JSONObject().put("cand", i).put("dur", dur)) { p ->
                    Sonidos.sonar(this, "ganar")
                    pintar(p)
                }
            }
            .show()
    }
}
