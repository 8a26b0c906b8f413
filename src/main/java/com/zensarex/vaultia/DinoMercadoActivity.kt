/*
 * Shows the player's market building: onResume asks the server for "mercado_mio", and pintar
 * rebuilds the whole content column from the JSON reply. The column holds, in order, the stalls on
 * sale, sold animals, the buy button, offers the player made as buyer, the delivery truck,
 * upgrades and history. Every action started here (answering an offer, unloading the truck,
 * upgrading, removing a listing) ends by calling cargar, so the screen is always redrawn from a
 * fresh reply rather than patched in place. The only state kept between calls is caja, created
 * once in construir and emptied by pintar before each redraw.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * 🏪 Pantalla del edificio del mercado: puestos en venta, ofertas,
 * camión de reparto, mejoras e historial.
 */
class DinoMercadoActivity : Segura() {
    override val rehacerAlVolver = false

    /**
     * Content column returned by pantalla in construir; it is null until then, and pintar returns
     * early while it is null.
     */
    private var caja: LinearLayout? = null

    /**
     * Builds the screen frame only once; the data arrives later through onResume, so caja starts
     * out empty.
     */
    override fun construir() {
        caja = pantalla(
            "Mercado",
            "Tu edificio del mercado", inicio = true
        )
    }

    /**
     * Reloads on every resume, so coming back from the buy screen shows current stalls and offers.
     */
    override fun onResume() {
        super.onResume()
        cargar()
    }

    private fun cargar() {
        // The callback gets either an error message or the data object; on error the notice closes
        // the activity once it is dismissed, and when both are null nothing is drawn.
        Dino.llamar(this, JSONObject().put("a", "mercado_mio")) { d, err ->
            if (err != null) {
                aviso("Mercado", err) { finish() }
            } else if (d != null) {
                pintar(d)
            }
        }
    }

    private fun pintar(d: JSONObject) {
        val caja = this.caja ?: return
        // Clearing first stops repeated reloads from stacking new sections under the old ones.
        caja.removeAllViews()
        // The status bar is added only when Dino.estado is set.
        Dino.estado?.let { caja.addView(Dino.barra(this, it), lp(0, 0, 0, 8)) }

        val ed = d.optJSONObject("edificio") ?: JSONObject()
        // If the reply has no building object, an empty one is used, which gives level 1.
        val nivel = ed.optInt("nivel", 1)

        // Subtítulo.
        val si = findViewById<View>(android.R.id.content)
            ?.findViewWithTag<TextView>("subtitulo")
        // The subtitle view is found by its tag "subtitulo"; if no view has that tag, this step is
        // skipped. For example, name Plaza, level 2 and commission 8 give "Plaza · nivel 2 ·
        // comisión 8 %".
        si?.text = "${ed.optString("nombre")} · nivel $nivel · " +
            "comisión ${ed.optInt("comision")} %"

        // The banner shows the level icon from DinoMercado.NIVEL_IC, or a default stall emoji when
        // that list has no entry for the level, followed by a second stall emoji.
        caja.addView(
            texto(
                "${DinoMercado.NIVEL_IC.getOrElse(nivel) { "🏪" }}🏪",
                64f, TEXTO
            ).apply {
                gravity = Gravity.CENTER
                // The level is used as an index into a four-entry colour list, so levels 1 to 3
                // each get their own tint, and index 0 holds 0.
                background = fondo(
                    listOf(0, 0xFFFFEBEE.toInt(), 0xFFEFEBE9.toInt(), 0xFFE1F5FE.toInt())[nivel],
                    18
                )
                setPadding(0, dp(10), 0, dp(10))
            }, lp(0, 0, 0, 10)
        )

        // Puestos.
        val puestos = d.optJSONArray("puestos") ?: JSONArray()
        // Number of stall slots, which defaults to 5 when the reply leaves it out.
        val max = d.optInt("max", 5)
        val lista = (0 until puestos.length()).map { puestos.getJSONObject(it) }
        // Only listings in state "venta" take a slot; sold listings are shown further down as text
        // lines.
        val libres = lista.filter { it.optString("estado") == "venta" }
        caja.addView(seccion("🏷️ Tus jaulas en venta (${libres.size} de $max)"))

        val grid = GridLayout(this).apply { columnCount = 3 }
        // The screen width, minus 28 dp of padding, is split into three columns, then 6 dp is
        // taken off for the 3 dp margin on each side. If dp(28) is 84 px and dp(6) is 18 px, a
        // 1080 px screen gives (1080-84)/3-18 = 314 px.
        val ancho = (resources.displayMetrics.widthPixels - dp(28)) / 3 - dp(6)
        // Exactly max cells are always drawn: listings fill the slots in order, the remaining
        // slots show a free placeholder, and listings beyond max are not shown.
        for (i in 0 until max) {
            val jaula = libres.getOrNull(i)
            val celda: View = if (jaula == null) {
                texto("＋\nLibre", 13f, 0xFF8D6E63.toInt(), true).apply {
                    gravity = Gravity.CENTER
                    background = fondo(0xFFEFEBE9.toInt(), 12, 0xFFBCAAA4.toInt())
                    // A free slot cannot be filled from here; tapping it only explains where
                    // listing an animal starts.
                    setOnClickListener {
                        aviso(
                            "Puesto libre",
                            "Toca un animal en su recinto y elige «" +
                                "🏷️ Poner en venta»."
                        )
                    }
                }
            } else {
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    background = fondo(Color.WHITE, 12)
                    addView(
                        DinoDibujoVista(this@DinoMercadoActivity, jaula.optString("esp")),
                        LinearLayout.LayoutParams(-1, dp(44))
                    )
                    addView(
                        texto(
                            "${jaula.optString("nombre").take(10)} " +
                                if (jaula.optString("sexo") == "f") "♀" else "♂",
                            12f, TEXTO, true
                        ).apply { gravity = Gravity.CENTER }
                    )
                    // Counts every offer on the listing whatever its state; a nonzero count turns
                    // the price purple and adds a speech bubble with the count.
                    val ofertas = jaula.optJSONArray("ofertas")?.length() ?: 0
                    addView(
                        texto(
                            Dino.euros(jaula.optInt("precio")) +
                                if (ofertas > 0) " · 💬 $ofertas" else "",
                            11.5f, if (ofertas > 0) 0xFF6A1B9A.toInt() else 0xFF1B5E20.toInt(), true
                        ).apply { gravity = Gravity.CENTER }
                    )
                    // Opens the management menu for this listing, built by jaula.
                    setOnClickListener { jaula(jaula) }
                }
            }
            grid.addView(celda, GridLayout.LayoutParams().apply {
                width = ancho
                // Cells are 5 % taller than they are wide, so a 314 px width gives 329 px after
                // truncation.
                height = (ancho * 1.05f).toInt()
                setMargins(dp(3), dp(3), dp(3), dp(3))
            })
        }
        caja.addView(grid, lp(0, 0, 0, 8))

        // Vendidos.
        lista.filter { it.optString("estado") == "vendido" }.forEach {
            // Each sold listing gets one line using precio_final, the sale amount, rather than the
            // asking price.
            caja.addView(
                texto(
                    "✅ Vendiste a ${it.optString("nombre")} a @${it.optString("comprador")}" +
                        " por ${Dino.euros(it.optInt("precio_final"))} (ya cobrado)",
                    13f, 0xFF1B5E20.toInt()
                ),
                lp(0, 0, 0, 4)
            )
        }

        // Comprar.
        val botones = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        botones.addView(
            crearBoton("🛒 Comprar animales", 0xFF2E7D32.toInt()) {
                // Opens the buy screen; when the user comes back, onResume reloads this one.
                startActivity(Intent(this, DinoComprarActivity::class.java))
            },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) }
        )
        caja.addView(botones, lp(0, 0, 4, 10))

        // TUS OFERTAS (comprador).
        val mis = d.optJSONArray("mis_ofertas") ?: JSONArray()
        // The section for offers the player made as buyer appears only when there is at least one.
        if (mis.length() > 0) {
            caja.addView(seccion("💬 Tus ofertas"))
            for (i in 0 until mis.length()) {
                val o = mis.getJSONObject(i)
                // The state picks text and colour. Accepted shows the offer price, contra shows
                // the seller's counter price next to the original offer, closed and rejected are
                // greyed, and any other state counts as still waiting.
                val (t, c) = when (o.optString("estado")) {
                    "aceptada" -> "✅ ¡Aceptada! Cómpralo por " +
                        Dino.euros(o.optInt("precio")) to 0xFF1B5E20.toInt()
                    "contra" -> "🔁 Te pide ${Dino.euros(o.optInt("contra"))}" +
                        " (ofreciste ${Dino.euros(o.optInt("precio"))})" to 0xFF2F6FB0.toInt()
                    "cerrada" -> "Ya no está en venta" to MUTE
                    "rechazada" -> "✖ No ha querido (${Dino.euros(o.optInt("precio"))})" to MUTE
                    else -> "⏳ Esperando respuesta a " +
                        Dino.euros(o.optInt("precio")) to MUTE
                }
                // The Comprar label appears only when the listing is open and the offer was
                // accepted or countered.
                caja.addView(
                    Dino.filaDino(
                        this, o.optString("esp"),
                        o.optString("nombre") + " de @" + o.optString("alias"),
                        t,
                        if (o.optBoolean("abierto") &&
                            o.optString("estado") in setOf("aceptada", "contra")
                        ) "Comprar" else ""
                    ) {
                        // Tapping opens the purchase dialog whenever the listing is still open.
                        if (o.optBoolean("abierto")) {
                            // Builds the listing object that comprarDialogo receives, priced by
                            // state: the offer price when accepted, the counter price when
                            // countered, and otherwise the field pedido. cargar is passed as the
                            // callback so this screen refreshes when that callback runs.
                            DinoComprarActivity.comprarDialogo(
                                this,
                                JSONObject()
                                    .put("id", o.optInt("anuncio"))
                                    .put("esp", o.optString("esp"))
                                    .put("nombre", o.optString("nombre"))
                                    .put("alias", o.optString("alias"))
                                    .put(
                                        "precio",
                                        if (o.optString("estado") == "aceptada")
                                            o.optInt("precio")
                                        else if (o.optString("estado") == "contra")
                                            o.optInt("contra")
                                        else o.optInt("pedido")
                                    ),
                                false
                            ) { cargar() }
                        }
                    }, lp(0, 0, 0, 6)
                )
            }
        }

        // CAMIÓN / COLA de descarga.
        val camion = d.optJSONArray("camion") ?: JSONArray()
        // Animals on the truck are waiting for an enclosure; the section is hidden when the truck
        // is empty.
        if (camion.length() > 0) {
            caja.addView(seccion("🚚 En el camión de reparto"))
            for (i in 0 until camion.length()) {
                val c = camion.getJSONObject(i)
                caja.addView(
                    Dino.filaDino(
                        this, c.optString("esp"),
                        c.optString("nombre") + " " +
                            if (c.optString("sexo") == "f") "♀" else "♂",
                        "Espera a que le hagas sitio", "Llevar"
                    ) {
                        // Suitable enclosures are worked out from the local Dino.estado, or an
                        // empty object when it is unset, and the animal's species. Each result
                        // pairs the id to send with the label to show.
                        val validos = DinoMercado.recintosValidos(
                            Dino.estado ?: JSONObject(), c.optString("esp")
                        )
                        // With no suitable enclosure, the user is pointed to building one instead
                        // of getting an empty list.
                        if (validos.isEmpty()) {
                            aviso(
                                "No hay sitio",
                                "Hazle un recinto adecuado en 🏗️ Construir."
                            )
                        } else {
                            // Sends the truck index i, taken from this reply's array order, with
                            // the chosen enclosure id; the reload that follows redraws the truck
                            // in its new order.
                            AlertDialog.Builder(this)
                                .setTitle("¿A qué recinto?")
                                .setItems(validos.map { it.second }.toTypedArray()) { _, w ->
                                    Dino.hacer(
                                        this, "descargar",
                                        JSONObject().put("camion", i)
                                            .put("recinto", validos[w].first)
                                    ) { cargar() }
                                }
                                .show()
                        }
                    }, lp(0, 0, 0, 6)
                )
            }
        }

        // ⭐ Mejorar.
        caja.addView(seccion("⭐ Mejorar el mercado"))
        // Each upgrade row shows a tick when it is done and its price otherwise.
        val mejoras = ed.optJSONArray("mejoras") ?: JSONArray()
        for (i in 0 until mejoras.length()) {
            val m = mejoras.getJSONObject(i)
            val act = m.optBoolean("hecha")
            caja.addView(
                fila(
                    0xFF8E24AA.toInt(),
                    m.optString("ic"), m.optString("nombre"),
                    m.optString("txt"),
                    if (act) "✓" else Dino.euros(m.optInt("precio"))
                ) {
                    // Taps on finished upgrades do nothing.
                    if (!act) {
                        confirmar(
                            m.optString("nombre"),
                            "¿Lo pones por ${Dino.euros(m.optInt("precio"))}?",
                            "Poner"
                        ) {
                            // Sends only the upgrade id and reloads when the call completes.
                            Dino.hacer(
                                this,
                                "mercado_mejora",
                                JSONObject().put("mejora", m.optString("id"))
                            ) { cargar() }
                        }
                    }
                }, lp(0, 0, 0, 6)
            )
        }
        // The level-up button appears only when the price subir is positive; zero or a missing
        // value hides it.
        if (ed.optInt("subir") > 0) {
            caja.addView(
                crearBoton(
                    "⬆️ Subir a ${ed.optString("siguiente").lowercase()} · " +
                        Dino.euros(ed.optInt("subir")), 0xFF6A1B9A.toInt()
                ) {
                    confirmar(
                        "Subir el mercado",
                        "Más puestos y menos comisión. ¿Lo subes por " +
                            "${Dino.euros(ed.optInt("subir"))}?", "Subir"
                    ) {
                        // Unlike the other actions here, this one passes cobrar = true and sends
                        // no extra data.
                        Dino.hacer(this, "mercado_subir", cobrar = true) { cargar() }
                    }
                }, lp(0, 0, 4, 10)
            )
        }

        // Historial.
        val hist = d.optJSONArray("historial") ?: JSONArray()
        if (hist.length() > 0) {
            caja.addView(seccion("📜 Historial"))
            // Shows at most the first 10 entries. Each entry is an array whose second element is
            // the text, and an entry that is not an array shows as a blank line.
            for (i in 0 until minOf(10, hist.length())) {
                val h = hist.optJSONArray(i)
                caja.addView(
                    texto(h?.optString(1) ?: "", 12.5f, MUTE),
                    lp(0, 0, 0, 3)
                )
            }
        }
    }

    /** Gestión de un puesto en venta. */
    private fun jaula(a: JSONObject) {
        // Each menu item pairs a label with the action it runs, so the index chosen in setItems
        // maps straight to its action.
        val ofertas = a.optJSONArray("ofertas") ?: JSONArray()
        val opc = mutableListOf<Pair<String, () -> Unit>>()
        for (i in 0 until ofertas.length()) {
            val o = ofertas.getJSONObject(i)
            // Only pending offers can be answered; accepted or countered ones are listed for
            // information and their item does nothing.
            if (o.optString("estado") == "pendiente") {
                opc.add(
                    ("💬 @${o.optString("alias")} ofrece " +
                        Dino.euros(o.optInt("precio"))) to {
                        // All three answers go to the server action "responder" with resp set to
                        // aceptar, contra or no, and each one reloads afterwards.
                        AlertDialog.Builder(this)
                            .setTitle(
                                "Oferta de @${o.optString("alias")}: " +
                                    Dino.euros(o.optInt("precio"))
                            )
                            .setMessage("Pedías ${Dino.euros(a.optInt("precio"))}.")
                            .setPositiveButton("✅ Aceptar") { _, _ ->
                                Dino.llamar(
                                    this, JSONObject().put("a", "responder")
                                        .put("oferta", o.optInt("id")).put("resp", "aceptar")
                                ) { r, e ->
                                    Toast.makeText(this, e ?: r?.optString("msg"), Toast.LENGTH_LONG)
                                        .show()
                                    // After a toast with either the error or the reply's message,
                                    // the screen reloads whether the answer succeeded or not.
                                    cargar()
                                }
                            }
                            .setNeutralButton("🔁 Contraoferta") { _, _ ->
                                val txt = campo(
                                    "Tu precio", false,
                                    ((o.optInt("precio") + a.optInt("precio")) / 2).toString()
                                )
                                // The counteroffer field starts at the midpoint of the offer and
                                // the asking price. For example, an offer of 800 against an asking
                                // price of 1000 gives 900, and integer division drops any half.
                                txt.inputType = InputType.TYPE_CLASS_NUMBER
                                AlertDialog.Builder(this).setTitle("Contraoferta")
                                    .setView(FrameLayout(this).apply {
                                        setPadding(dp(20), dp(8), dp(20), 0); addView(txt)
                                    })
                                    .setPositiveButton("Enviar") { _, _ ->
                                        Dino.llamar(
                                            this, JSONObject().put("a", "responder")
                                                .put("oferta", o.optInt("id")).put("resp", "contra")
                                                .put(
                                                    "precio",
                                                    txt.text.toString()
                                                        .filter { c -> c.isDigit() }.toIntOrNull() ?: 0
                                                )
                                        ) { r, e ->
                                            Toast.makeText(
                                                this, e ?: r?.optString("msg"), Toast.LENGTH_LONG
                                            ).show()
                                            // Non-digits were stripped from the price before
                                            // sending, so "1.200" goes as 1200, while empty input
                                            // or a number too large for an Int goes as 0.
                                            cargar()
                                        }
                                    }
                                    .setNegativeButton("Cancelar", null).show()
                            }
                            .setNegativeButton("✖ No") { _, _ ->
                                Dino.llamar(
                                    this, JSONObject().put("a", "responder")
                                        .put("oferta", o.optInt("id")).put("resp", "no")
                                ) { _, _ -> cargar() }
                            }
                            .show()
                    }
                )
            } else {
                // Answered offers show the counter price when countered and the offer price
                // otherwise.
                opc.add(
                    ((if (o.optString("estado") == "aceptada") "✅" else "🔁") +
                        " @${o.optString("alias")}: " +
                        Dino.euros(
                            if (o.optString("estado") == "contra") o.optInt("contra")
                            else o.optInt("precio")
                        ) + " (esperando que compre)") to {}
                )
            }
        }
        // Removal is always the last item, after all the offers.
        opc.add(
            "🗑️ Quitarlo de la venta" to {
                confirmar(
                    "Quitar",
                    "¿Quitas a ${a.optString("nombre")} del mercado?", "Quitar"
                ) {
                    // Runs only after the confirmation and sends the listing id.
                    Dino.hacer(this, "quitar", JSONObject().put("anuncio", a.optInt("id"))) { cargar() }
                }
            }
        )
        // The title shows the species emoji, the name and the asking price; Cerrar closes the menu
        // without running any action.
        AlertDialog.Builder(this)
            .setTitle(
                Dino.emoji(a.optString("esp")) + " " +
                    a.optString("nombre") + " · " + Dino.euros(a.optInt("precio"))
            )
            .setItems(opc.map { it.first }.toTypedArray()) { _, w -> opc[w].second() }
            .setNegativeButton("Cerrar", null).show()
    }
}
