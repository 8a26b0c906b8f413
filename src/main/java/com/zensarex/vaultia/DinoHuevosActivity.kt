/*
 * Builds the hatchery screen from a server state object: gifts sent by other players, the
 * incubator room, incubator upgrades, gift eggs, fossil pieces and the species catalogue.
 * construir draws any cached state first, then sends action "ver" and redraws from the reply's "e"
 * object; every action callback also returns a fresh state that goes back through pintar. pintar
 * wipes the container and the countdown list and stamps pintadoEn, because the server's "quedan"
 * seconds are counted from that moment. Tapping an egg hatches it once quedan minus the time since
 * drawing reaches zero; otherwise it opens the speed-up with the remaining seconds, never less
 * than 1. A ticker runs every second while the screen is resumed and triggers one reload when a
 * countdown expires.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/** La incubadora: los huevos que incuban, los dinos que te regalan, las mejoras de
 *  las incubadoras, los regalos y los fósiles. Aquí se acelera un huevo y se
 *  ubica cada dino que llega. */
class DinoHuevosActivity : Segura() {
    /**
     * Container returned by pantalla; pintar returns without drawing while it is null.
     */
    private var caja: LinearLayout? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Elapsed-realtime stamp of the last pintar, so elapsed time does not shift when the wall
     * clock changes.
     */
    private var pintadoEn = SystemClock.elapsedRealtime()
    /**
     * True while a reload started by contar is in flight, so expired countdowns do not fire a
     * request on every tick.
     */
    private var pidiendo = false
    /**
     * Reposts itself every 1000 ms, so it runs until removeCallbacks is called in onPause or
     * onResume.
     */
    private val tic = object : Runnable {
        override fun run() { contar(); mainHandler.postDelayed(this, 1000) }
    }
    /**
     * Countdowns that contar refreshes; emptied on every pintar so old views are not updated.
     */
    private val cuentas = ArrayList<Cuenta>()
    /**
     * fin is the elapsedRealtime in milliseconds when the egg hatches, and total is the full
     * incubation in seconds, used as the bar's denominator.
     */
    private class Cuenta(val txt: TextView, val barra: ProgressBar,
                         val fin: Long, val total: Int)

    /** Los huevos cuentan atras VIVOS: se mueve un TextView cada segundo. */
    private fun contar() {
        val ahora = SystemClock.elapsedRealtime()
        var podaMas = false
        for (c in cuentas) {
            // Whole seconds, truncated: 1999 ms left gives 1.
            val left = ((c.fin - ahora) / 1000).toInt()
            // Expired entries keep their last text and only flag a reload.
            if (left <= 0) { podaMas = true; continue }
            // Hours appear only from one hour up: 3725 s shows "1:02:05", 125 s shows "2:05".
            c.txt.text = "⏳ Nace en " + if (left >= 3600)
                "%d:%02d:%02d".format(left / 3600, (left % 3600) / 60, left % 60)
                else "%d:%02d".format(left / 60, left % 60)
            // Progress is in thousandths of total; total must be positive. Example: total 600,
            // left 150 gives 450*1000/600 = 750.
            c.barra.progress = ((c.total - left) * 1000L / c.total).toInt()
        }
        if (podaMas && !pidiendo) {
            // Recargar UNA vez, falten los que falten, para tener el estado fresco del servidor.
            pidiendo = true
            // pidiendo is cleared whatever the reply, so a failed reload is retried on a later
            // tick; a reply without "e" redraws nothing.
            Dino.llamar(this, JSONObject().put("a", "ver")) { r, _ ->
                pidiendo = false
                val s = r?.optJSONObject("e") ?: return@llamar
                pintar(s)
            }
        }
    }

    /**
     * Removing before posting keeps a repeated onResume from queuing a second ticker that would
     * tick twice per second.
     */
    override fun onResume() { super.onResume(); mainHandler.removeCallbacks(tic); mainHandler.post(tic) }
    override fun onPause() { super.onPause(); mainHandler.removeCallbacks(tic) }

    override fun construir() {
        caja = pantalla("Incubadora", "Huevos, fósiles y regalos", nav = true)
        // The cached state, if any, is drawn at once so the screen is not empty while the server
        // answers.
        Dino.estado?.let { pintar(it) }
        Dino.llamar(this, JSONObject().put("a", "ver")) { r, e ->
            when {
                // An error goes to a dialog; a reply without an "e" object is ignored.
                e != null -> aviso("DinoValle", e)
                r != null -> { val s = r.optJSONObject("e") ?: return@llamar; pintar(s) }
            }
        }
    }

    private fun pintar(e: JSONObject) {
        val c = caja ?: return
        // pintadoEn is reset here because every egg's "quedan" in e is measured from this draw.
        c.removeAllViews(); cuentas.clear(); pintadoEn = SystemClock.elapsedRealtime()
        c.addView(Dino.barra(this, e), lp(bottom = 8))

        // Missing arrays become empty ones, so the loops and length checks below never meet null.
        val huevos = e.optJSONArray("huevos") ?: JSONArray()
        val incubadoras = e.optInt("incub")
        val regalos = e.optJSONArray("regalos") ?: JSONArray()

        // Llegadas de otros jugadores.
        val llegadas = e.optJSONArray("llegadas") ?: JSONArray()
        // The section and its rows exist only when someone has sent a dinosaur.
        if (llegadas.length() > 0) {
            c.addView(seccion("🎁 Te han regalado"))
            for (i in 0 until llegadas.length()) {
                val ll = llegadas.getJSONObject(i)
                val fila = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    background = fondo(0xFFFCE4EC.toInt(), 14, 0xFFF48FB1.toInt())
                    setPadding(dp(8), dp(8), dp(10), dp(8))
                }
                fila.addView(DinoDibujoVista(this, ll.optString("esp")),
                    LinearLayout.LayoutParams(dp(84), dp(60)))
                val d = texto(ll.optString("nombre") + " · " + Dino.nombreEsp(ll.optString("esp")) +
                        "\nnivel " + ll.optInt("nivel") + " · " +
                        (if (ll.optString("sexo") == "f") "hembra" else "macho") +
                        " · de @" + ll.optString("de"), 13.5f, 0xFF212121.toInt(), true).apply {
                    setPadding(dp(8), 0, dp(6), 0)
                }
                // Zero width with weight 1 gives the text all the space left between the drawing
                // and the button.
                fila.addView(d, LinearLayout.LayoutParams(0, -2, 1f))
                fila.addView(crearBoton("🏡 Ubicar", 0xFF2E7D32.toInt()) {
                    // Passes the arrival's position i and its object; the returned state redraws
                    // the screen.
                    DinoIncubadora.ubicar(this, i, ll, e) { p -> pintar(p) }
                })
                c.addView(fila, lp(bottom = 8))
            }
        }

        // --- La sala de incubadoras (con tope mejorable)
        c.addView(DinoIncubadora.sala(this, e,
            onNacer = { i ->
                val h = huevos.getJSONObject(i)
                if (huevos.getJSONObject(i).optInt("quedan") * 1000L -
                    (SystemClock.elapsedRealtime() - pintadoEn) <= 0L)
                    DinoIncubadora.nacer(this, i, h, e) { p -> pintar(p) }
                else DinoRuletaActivity.acelerar(this, i, h,
                    (h.optInt("quedan") -
                        ((SystemClock.elapsedRealtime() - pintadoEn) / 1000).toInt()).coerceAtLeast(1),
                    e) { p -> pintar(p) }
            },
            onSacarHuevo = { i -> DinoIncubadora.bandeja(this, e, i) { p -> pintar(p) } },
            onAmpliar = {
                confirmar("🥚 Otra incubadora",
                    "Para incubar ${incubadoras + 1} huevos a la vez. " +
                        "Cuesta ${Dino.euros(e.optInt("incub_precio"))}.",
                    "Comprar") {
                    // The confirm text announces incub + 1 because buying adds one slot: with 2
                    // incubators it says 3 eggs at once.
                    Dino.hacer(this, "incubadora") { p -> pintar(p) }
                }
            }), lp(bottom = 10))

        // --- La mejora de temperatura de la incubadora
        val caps = e.optJSONArray("caps") ?: JSONArray()
        // Each entry of caps describes one incubator; nothing is drawn when the server sends none.
        if (caps.length() > 0) {
            c.addView(seccion("🌡️ Mejorar las incubadoras"))
            val tar = tarjeta()
            for (i in 0 until caps.length()) {
                val m = caps.getJSONObject(i)
                // A missing "sig" means there is no next level, which selects the "Al máximo"
                // label below.
                val sig = m.optJSONObject("sig")
                // Level defaults to 1 when the entry has none.
                val nv = m.optInt("nv", 1)
                val apilada = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(5), 0, dp(5))
                }
                val cuerpo = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                // The reduction is shown only when positive: menos 40 adds " · −40 %".
                cuerpo.addView(texto("🥚 Incubadora ${i + 1} · nivel $nv" +
                    (if (m.optInt("menos") > 0) " · −${m.optInt("menos")} %" else ""),
                    13.5f, TEXTO, true))
                val lev = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(4), 0, 0)
                }
                // Five segments, the first nv orange: level 3 gives three orange and two grey.
                for (k in 1..5) lev.addView(View(this).apply {
                    background = fondo(
                        if (k <= nv) 0xFFFF7043.toInt() else 0xFFE0E0E0.toInt(), 3)
                }, LinearLayout.LayoutParams(dp(18), dp(6)).apply { setMarginEnd(dp(3)) })
                cuerpo.addView(lev)
                apilada.addView(cuerpo, LinearLayout.LayoutParams(0, -2, 1f))
                if (sig != null) {
                    apilada.addView(crearBoton(
                        "⬆️ Nv ${sig.optInt("nivel")} · ${Dino.euros(sig.optInt("precio"))}",
                        0xFFE65100.toInt()) {
                        confirmar("🌡️ Mejorar la incubadora ${i + 1}",
                            "Con el nivel ${sig.optInt("nivel")}, los huevos que pongas en esta " +
                                "incubadora tardarán un ${sig.optInt("menos")} % menos en nacer " +
                                "(el que ya tenga dentro sigue con su tiempo). Cuesta " +
                                "${Dino.euros(sig.optInt("precio"))}.", "Mejorar") {
                            // Sends the incubator's index as "cap"; on success it plays the
                            // "ganar" sound before redrawing.
                            Dino.hacer(this, "incub_subir", JSONObject().put("cap", i), true) { p ->
                                Sonidos.sonar(this, "ganar"); pintar(p)
                            }
                        }
                    })
                } else {
                    apilada.addView(texto("⭐ Al máximo\n−70 %", 12.5f, 0xFFE65100.toInt(), true)
                        .apply { gravity = Gravity.END })
                }
                tar.addView(apilada)
            }
            // This table is fixed text and is not read from caps.
            tar.addView(texto("Niveles: 2 → −20 %, 3 → −40 %, 4 → −55 %, " +
                "5 → −70 % del tiempo de incubación. Cada mejora cuesta dinero: " +
                "5.000, 15.000, 35.000 y 80.000 €.", 12f, MUTE), lp(top = 4))
            c.addView(tar, lp(bottom = 10))
        }

        // --- Los regalos
        if (regalos.length() > 0) {
            c.addView(seccion("🎁 Regalos"))
            for (i in 0 until regalos.length()) {
                val r = regalos.getJSONObject(i)
                val esp = r.optString("esp")
                val de = r.optString("de")
                // Only the exact value 1 counts as adult; a missing key reads as 0.
                val adulto = r.optInt("adulto") == 1
                // The button label is empty when every incubator is busy; with 2 eggs and 2
                // incubators no label shows.
                c.addView(fila(
                    Dino.color(esp), if (adulto) "👑" else "🎁",
                    "Huevo de ${Dino.nombreEsp(esp)}" + (if (adulto) " adulto" else ""),
                    (if (de.startsWith("un ") || de == "DinoValle") "Te llega de "
                     else "Te lo regala @") + de +
                        (if (adulto) " · 👑 nace adulto, tarda el doble" else "") +
                        (if (r.optString("sexo").isNotEmpty()) " · " +
                            (if (r.optString("sexo") == "f") "♀" else "♂") else "") +
                        (if (r.optString("nombre").isNotEmpty())
                            " · «${r.optString("nombre")}»" else ""),
                    if (huevos.length() < incubadoras) "Incubar" else "") {
                    // Checked again on tap with the same comparison, so a full room answers with a
                    // toast instead of a request.
                    if (huevos.length() >= incubadoras)
                        Toast.makeText(this, "No tienes incubadoras libres.",
                            Toast.LENGTH_SHORT).show()
                    else Dino.hacer(this, "incubar",
                        JSONObject().put("esp", esp).put("regalo", i)) { p -> pintar(p) }
                }, lp(bottom = 6))
            }
        }

        // --- Los fósiles
        c.addView(seccion("🦴 Tus fósiles"))
        // Maps species key to the number of pieces owned.
        val piezas = e.optJSONObject("piezas") ?: JSONObject()
        val especies = Dino.cat?.optJSONObject("especies")
        var alguno = false
        // Iterates the catalogue's species, so counts for keys outside it are never shown; without
        // a catalogue nothing is listed and the hint below appears.
        if (especies != null) for (esp in especies.keys()) {
            val n = piezas.optInt(esp)
            if (n <= 0) continue
            alguno = true
            // Goal defaults to 5 pieces, and a goal of 3 is labelled "Conchas". With 4 of 5 the
            // row reads "Piezas: 4 de 5" and a tap says 1 is missing.
            val meta = Dino.esp(esp).optInt("piezas", 5)
            val completo = n >= meta
            c.addView(Dino.filaDino(this, esp, Dino.nombreEsp(esp),
                (if (meta == 3) "Conchas" else "Piezas") + ": $n de $meta" +
                    (if (completo) " · ¡completo!" else "") + " · " +
                    (if (Dino.esp(esp).optString("tipo") == "c") "carnívoro" else "herbívoro"),
                if (completo) "Incubar" else "") {
                if (completo) Dino.hacer(this, "incubar",
                    JSONObject().put("esp", esp)) { p -> pintar(p) }
                else Toast.makeText(this, "Te faltan ${meta - n}: sigue excavando.",
                    Toast.LENGTH_SHORT).show()
            }, lp(bottom = 6))
        }
        if (!alguno) c.addView(texto("Todavía no tienes piezas. Pica en la " +
            "⛏️ Cantera de la Avenida del Valle (y desde el nivel 5, manda 🧭 Incursiones).",
            14f, MUTE), lp(bottom = 6))

        // --- Todas las especies del catálogo
        c.addView(seccion("📖 Las ${especies?.length() ?: 0} especies"))
        val vistos = HashSet<String>()
        for ((_, d) in Dino.todosLosDinos(e)) vistos.add(d.optString("esp"))
        val fl = FlowLayout(this)
        especies?.keys()?.forEach { esp ->
            val v = vistos.contains(esp)
            val chip = texto((if (v) Dino.emoji(esp) + " " else "❔ ") +
                Dino.nombreEsp(esp), 12.5f, if (v) TEXTO else MUTE, v)
            // ANDing with 0x55FFFFFF keeps the RGB and caps the alpha, so an opaque colour becomes
            // a translucent tint with alpha 0x55.
            chip.background = fondo(if (v) Dino.color(esp) and 0x55FFFFFF else TARJETA, 14)
            chip.setPadding(dp(10), dp(6), dp(10), dp(6))
            chip.setOnClickListener {
                val b = Dino.esp(esp)
                // The dialog takes its name, diet, fence, visitors and hatch time from the
                // catalogue entry; "min" is in minutes, so it is turned into seconds for
                // Dino.tiempo.
                aviso(Dino.emoji(esp) + " " + b.optString("nombre"),
                    (if (b.optString("tipo") == "c") "Carnívoro" else "Herbívoro") +
                        ". Necesita ${Dino.valla(b.optInt("valla")).lowercase()}.\n" +
                        "Atrae ${b.optInt("vis")} visitantes a la hora.\n" +
                        "Tarda ${Dino.tiempo(b.optInt("min") * 60)} en nacer.")
            }
            fl.addView(chip)
        }
        c.addView(fl, lp(bottom = 12))
        // Called right away so countdowns show correct values without waiting for the next tick.
        contar()
    }

    /** Pide al jugador un recinto compatible donde vivirá el dino que nace. */
    private fun nacer(i: Int, esp: String, e: JSONObject) {
        // A pen is offered only if it passes every filter below; its position r is kept as the
        // index sent to the server.
        val recs = e.optJSONArray("recintos") ?: JSONArray()
        val b = Dino.esp(esp)
        val opciones = ArrayList<Pair<Int, String>>()
        for (r in 0 until recs.length()) {
            val rec = recs.getJSONObject(r)
            val dinos = rec.optJSONArray("dinos") ?: JSONArray()
            // Markets never hold dinosaurs.
            if (rec.optString("tipo") == "mercado") continue
            // The fence level must be at least the species' requirement; a stronger one is
            // accepted.
            if (rec.optInt("valla") < b.optInt("valla")) continue
            // Pen and species both default to "hierba" when they have no terrain.
            if (rec.optString("terreno", "hierba") != b.optString("terreno", "hierba")) continue
            // Any non-zero "roto" excludes the pen.
            if (rec.optInt("roto") != 0) continue
            // Full pens are skipped; capacity defaults to 3.
            if (dinos.length() >= rec.optInt("cap", 3)) continue
            // de la misma especie, o vacío
            if (dinos.length() > 0 && dinos.getJSONObject(0).optString("esp") != esp) continue
            // Shown numbering starts at 1 while the stored index starts at 0.
            opciones.add(r to "Recinto ${r + 1} · ${Dino.VALLA_IC[rec.optInt("valla")]} " +
                (if (dinos.length() == 0) "vacío" else "${dinos.length()} ${Dino.nombreEsp(esp)}"))
        }
        // With no valid pen the player gets the requirements and nothing is sent, so the egg stays
        // where it was.
        if (opciones.isEmpty()) {
            aviso("No hay sitio",
                "Un ${b.optString("nombre")} necesita un recinto de " +
                "${Dino.cat?.optJSONObject("terrenos")?.optJSONObject(b.optString("terreno", "hierba"))
                    ?.optString("nombre")?.lowercase() ?: "hierba"} con " +
                "${Dino.valla(b.optInt("valla")).lowercase()} (o mejor), " +
                "vacío o con los de su especie, y con sitio. Hazle uno en " +
                "🏗️ Construir y vuelve: el huevo espera.")
            return
        }
        // The chosen list position maps back through opciones to the pen's real index in
        // "recintos".
        AlertDialog.Builder(this).setTitle("¿Dónde vivirá?")
            .setItems(opciones.map { it.second }.toTypedArray()) { _, which ->
                Dino.hacer(this, "nacer",
                    JSONObject().put("huevo", i).put("recinto", opciones[which].first), true) { p ->
                    Sonidos.sonar(this, "ganar"); pintar(p)
                }
            }.setNegativeButton("Ahora no", null).show()
    }
}
