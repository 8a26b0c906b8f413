/*
 * Builds and rebuilds the roulette screen from a state JSON: the cached `Dino.estado` is drawn
 * first, then the state returned by the server for `"ver"` replaces it. `pintar` lays out the
 * free, accelerator and streak counters, the wheel, the spin buttons, a prize-odds table and the
 * recent history. A spin sends `"ruleta"` with a payment mode, turns the wheel to the cell the
 * server picked, and then `premio` opens a dialog whose closing repaints with the new state.
 * `pidiendo` and `rueda.girando` keep spins from overlapping, and the companion `acelerar` dialog
 * can be opened from any activity.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

// 🎡 pantalla de la ruleta: muestra las tiradas, gira y enseña el premio
class DinoRuletaActivity : Segura() {

    /**
     * Container returned by `pantalla`; `pintar` does nothing while it is null, so `construir`
     * must have run first.
     */
    private var caja: LinearLayout? = null
    /**
     * Replaced on every repaint; each new wheel takes over the previous wheel's angle.
     */
    private var rueda: RuletaVista? = null
    /**
     * True while a spin request is in flight; it blocks a second `girar` until the callback runs.
     */
    private var pidiendo = false

    override fun construir() {
        caja = pantalla(
            "Ruleta del Valle",
            "Huevos, aceleradores y fósiles",
            iconoVuelta = true
        )
        Dino.estado?.let { pintar(it) }
        // The fresh state is ignored while the wheel is turning, because repainting would remove
        // the spinning view before it stops.
        Dino.llamar(this, JSONObject().put("a", "ver")) { r, err ->
            if (err != null) aviso("DinoValle", err)
            else r?.optJSONObject("e")?.let { if (rueda?.girando != true) pintar(it) }
        }
    }

    private fun pintar(e: JSONObject) {
        val c = caja ?: return
        // Every view is rebuilt from scratch, so `pintar` can be called again with any newer
        // state.
        c.removeAllViews()
        c.addView(Dino.barra(this, e), lp(bottom = 8))

        // A missing `"ruleta"` object becomes an empty one, so every `optInt` gives 0 or its
        // default (5, 7 or 120).
        val r = e.optJSONObject("ruleta") ?: JSONObject()

        // la ruleta bonita
        val tapete = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(10), dp(10), dp(14))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF5E35B1.toInt(), 0xFF311B92.toInt(), 0xFF1A0D3D.toInt())
            ).apply { cornerRadius = dp(18).toFloat() }
        }
        // gratis · aceleradores · racha
        val libres = r.optInt("gratis")
        val tope = r.optInt("gratis_max", 5)
        // The "+1 en …" line is shown only when this value is positive.
        val proxMin = r.optInt("gratis_en")
        // The plural suffix depends on the count: 1 gives "1 acelerador", 2 gives "2
        // aceleradores".
        val trozos = listOf(
            "🎡" to "$libres de $tope gratis" +
                (if (proxMin > 0) "\n+1 en ${Dino.tiempo(proxMin)}" else ""),
            "⏩" to "${r.optInt("acel")} acelerador" + if (r.optInt("acel") == 1) "" else "es",
            "🔥" to "racha ${r.optInt("racha")} día" +
                if (r.optInt("racha") == 1) "" else "s"
        )
        tapete.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            for ((ico, txt) in trozos) addView(
                texto("$ico\n$txt", 11.5f, 0xFFFFFFFF.toInt(), true).apply {
                    gravity = Gravity.CENTER
                    background = fondo(0x26FFFFFF, 12)
                    setPadding(dp(4), dp(5), dp(4), dp(5))
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMargins(dp(3), 0, dp(3), 0)
                }
            )
        })

        val casillas = r.optJSONArray("casillas") ?: JSONArray()
        rueda = RuletaVista(this).apply {
            // Each cell becomes an (icon, text) pair, in the server's order, which is also the
            // order of the cell indexes used when spinning.
            this.casillas = (0 until casillas.length()).map {
                casillas.getJSONObject(it).optString("ic") to casillas.getJSONObject(it).optString("t")
            }
            alTic = { Sonidos.sonar(this@DinoRuletaActivity, "paso", 0.6f) }
            // Inside `apply` the property `rueda` still holds the old wheel, because the
            // assignment happens only after `apply` returns, so this copies its angle and the
            // wheel does not jump back.
            rueda?.let { angulo = it.angulo }
        }
        tapete.addView(rueda, lp(top = 6))

        // botón de girar según lo que tenga
        if (r.optInt("gratis") > 0) {
            tapete.addView(
                botonGirar("🎡  ¡GIRAR!", "Tirada gratis · te quedan ${r.optInt("gratis")}",
                    0xFF2E7D32.toInt()) { girar("gratis") },
                lp(top = 6)
            )
        } else if (r.optInt("extra") > 0) {
            tapete.addView(
                botonGirar("🎡  Girar · ${Dino.euros(r.optInt("precio"))}",
                    "Tirada extra · te quedan ${r.optInt("extra")} hoy",
                    0xFF2E7D32.toInt()) { girar("dinero") },
                lp(top = 6)
            )
            tapete.addView(
                botonGirar("⛏️  Girar · ${r.optInt("picos")} picos",
                    "Tienes ${e.optInt("picos")} picos",
                    0xFF6D4C41.toInt()) { girar("picos") },
                lp(top = 8)
            )
        } else {
            tapete.addView(
                texto("Hoy ya has girado todo lo que se puede. ¡Vuelve mañana!",
                    14f, 0xFFD1C4E9.toInt(), true).apply { gravity = Gravity.CENTER },
                lp(top = 8)
            )
        }
        // Days until the next streak bonus. With racha 10 and racha_cada 7 this is 7 − 3 = 4; with
        // racha 6 it is 1, which picks the "tomorrow" text; with racha 0 or 7 it is 7.
        val proxRacha = r.optInt("racha_cada", 7) -
            r.optInt("racha") % r.optInt("racha_cada", 7)
        // Integer division by 60: the default 120 gives 2, and 90 would give 1.
        val minTaza = r.optInt("gratis_cada", 120) / 60
        tapete.addView(
            texto(
                "Se recarga una tirada gratis cada $minTaza horas y se guardan hasta $tope: " +
                "si las gastas, se vuelven a recargar." +
                (if (proxRacha == 1) " ¡Mañana, una más por tu racha de ${r.optInt("racha_cada",7)} días!"
                 else " Cada ${r.optInt("racha_cada", 7)} días seguidos, una más.") +
                (if (r.optInt("gratis") == 0 && r.optInt("extra") > 0)
                    " Extras: ${Dino.euros(r.optInt("precio"))} o ${r.optInt("picos")} ⛏️ " +
                    "(${r.optInt("extra")} más hoy)."
                 else ""),
                12f, 0xFFD1C4E9.toInt()).apply { gravity = Gravity.CENTER },
            lp(top = 8)
        )
        c.addView(tapete, lp(bottom = 10))

        // lo que puede tocar, sumando probabilidades por tipo de premio
        c.addView(seccion("🎲 Lo que puede tocar"))
        // Probabilities are summed per prize description rather than per cell. Any icon other than
        // ⏩, 🦴 or 👑 counts as an egg, so two ⏩ cells with p 10 and 15 show as one 25 % row.
        val tabla = HashMap<String, Int>()
        for (i in 0 until casillas.length()) {
            val ic = casillas.getJSONObject(i).optString("ic")
            val txt = when (ic) {
                "⏩" -> "⏩ Acelerador de 1 hora (×1 o ×2)"
                "🦴" -> "🦴 Fósil de una especie al azar (×1 o ×2)"
                "👑" -> "👑 Huevo que nace adulto"
                else -> "🥚 Huevo de una especie al azar"
            }
            tabla[txt] = (tabla[txt] ?: 0) + casillas.getJSONObject(i).optInt("p")
        }
        val hoja = tarjeta()
        // Rows are listed from most to least likely; the sums are printed as they are, followed by
        // "%".
        tabla.entries.sortedByDescending { it.value }.forEach { en ->
            hoja.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(3), 0, dp(3))
                addView(texto(en.key, 14f, TEXTO),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(texto("${en.value} %", 14f, TEXTO, true))
            })
        }
        hoja.addView(texto(
            "⏩ Los aceleradores se usan en la 🥚 Incubadora: toca un huevo que aún no ha " +
            "nacido y quítale horas.",
            12.5f, MUTE), lp(top = 6))
        c.addView(hoja, lp(bottom = 10))

        // los últimos premios
        val hist = r.optJSONArray("hist") ?: JSONArray()
        // The history card appears only when there is at least one entry.
        if (hist.length() > 0) {
            c.addView(seccion("📜 Tus últimos premios"))
            val h = tarjeta()
            for (i in 0 until hist.length()) {
                val p = hist.getJSONObject(i)
                // `t` is compared with the clock in seconds, so it is read as epoch seconds.
                h.addView(texto("${p.optString("ic")}  ${p.optString("txt").replaceFirstChar { it.uppercase() }} · ${cuando(p.optLong("t"))}",
                    13.5f, TEXTO), lp(top = 3, bottom = 3))
            }
            c.addView(h, lp(bottom = 12))
        }
    }

    /**
     * Relative age in Spanish. For example, 30 s gives "hace 1 min" because of the `max`, 7200
     * gives "hace 2 h", 100000 gives "ayer" and 200000 gives "hace 2 días"; a future time also
     * gives "hace 1 min".
     */
    private fun cuando(t: Long): String {
        val s = System.currentTimeMillis() / 1000 - t
        return when {
            s < 3600 -> "hace ${max(1L, s / 60)} min"
            s < 86400 -> "hace ${s / 3600} h"
            s < 172800 -> "ayer"
            else -> "hace ${s / 86400} días"
        }
    }

    /**
     * A bold two-line TextView styled as a button, with a title and a subtitle; it runs `accion`
     * on click.
     */
    private fun botonGirar(t: String, sub: String, col: Int, accion: () -> Unit) =
        texto("$t\n$sub", 17f, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER
            background = fondo(col, 18)
            setPadding(dp(10), dp(12), dp(10), dp(12))
            elevation = dp(4).toFloat()
            setOnClickListener { accion() }
        }

    private fun girar(pago: String) {
        // Ignored while a request is pending or the wheel is still turning.
        if (pidiendo || rueda?.girando == true) return
        pidiendo = true
        Dino.llamar(this, JSONObject().put("a", "ruleta").put("pago", pago)) { r, err ->
            pidiendo = false
            // `pidiendo` is cleared before the error check, so a failed request lets the user try
            // again.
            if (err != null) { aviso("Ruleta", err); return@llamar }
            // If the answer lacks the prize or the new state, nothing is shown and the wheel does
            // not move.
            val pr = r?.optJSONObject("ruleta_premio") ?: return@llamar
            val e = r?.optJSONObject("e") ?: return@llamar
            // The wheel spins to the server's `casilla` index and calls `premio` when it stops;
            // the elvis branch shows the prize at once when there is no wheel to animate.
            Sonidos.sonar(this, "dado")
            // ¡y a pararse justito donde toca!
            rueda?.girar(pr.optInt("casilla")) { premio(pr, e) }
                ?: premio(pr, e)
        }
    }

    /**
     * Builds the prize dialog. Huevo and adulto show a hatching view with the adult flag, fosil
     * shows a drawing, and every other type is shown as an accelerator with "×n" only when n > 1.
     */
    private fun premio(pr: JSONObject, e: JSONObject) {
        Sonidos.sonar(this, "ganar")
        val tipo = pr.optString("tipo"); val esp = pr.optString("esp")
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16), dp(8), dp(16), dp(4))
        }
        box.addView(texto("🎉 ¡PREMIO!", 15f, 0xFFF9A825.toInt(), true).apply {
            gravity = Gravity.CENTER })
        when (tipo) {
            "huevo", "adulto" -> box.addView(NacimientoVista(this, esp,
                tipo == "adulto", true),
                lp())
            "fosil" -> box.addView(DinoDibujoVista(this, esp),
                LinearLayout.LayoutParams(dp(180), dp(120)))
            else -> box.addView(texto("⏩" + (if (pr.optInt("n") > 1) " ×${pr.optInt("n")}" else ""),
                64f, 0xFF1E88E5.toInt(), true).apply {
                gravity = Gravity.CENTER
            }, lp())
        }
        box.addView(texto(pr.optString("txt").replaceFirstChar { it.uppercase() },
            17f, TEXTO, true).apply { gravity = Gravity.CENTER }, lp(top = 6))
        box.addView(texto(
            when (tipo) {
                "fosil" -> "🦴 Sumado a tus fósiles. Cuando lo completes, lo incubas."
                "huevo", "adulto" -> "🎁 Va a tus regalos de la incubadora."
                else -> "Úsalo en la 🥚 Incubadora: toca un huevo y quítale una hora."
            }, 13f, MUTE).apply { gravity = Gravity.CENTER }, lp(top = 4))

        // al cerrar el diálogo se repinta con el estado nuevo
        val alerta = AlertDialog.Builder(this)
            .setView(box)
            .setNegativeButton("Seguir") { _, _ -> pintar(e) }
            .setOnCancelListener { pintar(e) }
        // "Incubar ya" is offered only for egg prizes when the incubator capacity minus the
        // current eggs is still positive and the prize carries a gift index of 0 or more. It
        // incubates that gift, repaints with the state it returns and opens the egg screen.
        if ((tipo == "huevo" || tipo == "adulto") &&
            e.optInt("incub") - (e.optJSONArray("huevos")?.length() ?: 0) > 0 &&
            pr.optInt("regalo") >= 0) {
            alerta.setPositiveButton("🥚 Incubar ya") { _, _ ->
                Dino.hacer(this, "incubar",
                    JSONObject().put("esp", esp).put("regalo", pr.optInt("regalo"))) { e2 -> pintar(e2)
                        startActivity(Intent(this, DinoHuevosActivity::class.java)) }
            }
        } else if (tipo == "acel" &&
            (e.optJSONArray("huevos")?.length() ?: 0) > 0) {
            alerta.setPositiveButton("🥚 Ir a la incubadora") { _, _ ->
                pintar(e); startActivity(Intent(this, DinoHuevosActivity::class.java)) }
        }
        // The negative button and cancelling both repaint with the state from the spin answer.
        alerta.show()
    }

    /**
     * Shared dialog for spending accelerators on egg `i`, which hatches in `quedan`; `listo`
     * receives the server's answer after use.
     */
    companion object {
        // 🥚+⏩ diálogo para elegir cuántos aceleradores gastar en un huevo
        fun acelerar(a: Activity, i: Int, hv: JSONObject, quedan: Int, e: JSONObject,
                     listo: (JSONObject) -> Unit) {
            val acel = e.optJSONObject("ruleta")?.optInt("acel") ?: 0
            val esp = hv.optString("esp"); val nombre = Dino.nombreEsp(esp)
            // Without accelerators the dialog only reports the hatch time and returns.
            if (acel <= 0) {
                a.aviso("🥚 $nombre",
                    "Nace en ${Dino.tiempo(quedan)}.\n\n" +
                    "No tienes ⏩ aceleradores: tócalos en la 🎡 Ruleta de la Avenida del Valle " +
                    "(cada uno quita 1 hora).")
                return
            }
            // Number of hours chosen, 1 by default; the buttons' click handlers and the "Usar"
            // handler share it.
            var elegidas = 1
            val contenido = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(a.dp(20), a.dp(4), a.dp(20), 0)
            }
            contenido.addView(a.texto(
                "Le quedan ${Dino.tiempo(quedan)} · tienes $acel acelerador" +
                "${if (acel == 1) "" else "es"}", 13.5f, MUTE),
                a.lp(bottom = 10))
            val botones = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
            val casillas = ArrayList<TextView>()
            // Highlights the button whose position + 1 equals `elegidas` and resets the others.
            fun marcar() {
                casillas.forEachIndexed { k, b ->
                    val sel = k + 1 == elegidas
                    b.background = a.fondo(if (sel) 0xFFE3F2FD.toInt() else 0xFFFFFFFF.toInt(),
                        14, if (sel) 0xFF1E88E5.toInt() else 0xFFCFD8DC.toInt())
                }
            }
            // The option count is limited to 3, to the accelerators owned, and to the hours needed
            // rounded up. For example, quedan 5000 gives (5000 + 3599) / 3600 = 2, so with 5
            // accelerators there are 2 buttons.
            val maxH = min(3, min(acel, (quedan + 3599) / 3600))
            for (n in 1..maxH) {
                // Time left after n hours. For example, 5000 − 7200 = −2200, so that button reads
                // "¡nace ya!".
                val restante = quedan - n * 3600
                casillas += a.texto("\u2212$n h\n${if (restante <= 0) "¡nace ya!" else "quedan ${Dino.tiempo(restante)}"}",
                    13f, TEXTO, true).apply {
                    gravity = Gravity.CENTER
                    setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(10))
                }
                botones.addView(casillas.last(),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { setMargins(a.dp(3), 0, a.dp(3), 0) })
            }
            // Handlers are attached after every button exists, so index k maps to n = k + 1.
            casillas.forEachIndexed { k, b -> b.setOnClickListener { elegidas = k + 1; marcar() } }
            marcar()
            contenido.addView(botones)
            // "Usar" sends the egg index and the chosen count; on success a sound plays and the
            // answer goes to `listo`.
            AlertDialog.Builder(a)
                .setTitle("⏩ Acelerar $nombre")
                .setView(contenido)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("⏩ Usar") { _, _ ->
                    Dino.hacer(a, "acelerar",
                        JSONObject().put("huevo", i).put("n", elegidas)) { r2 ->
                        Sonidos.sonar(a, "acierto"); listo(r2) }
                }
                .show()
        }
    }
}
