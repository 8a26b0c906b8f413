/*
 * Builds the park's construction screen from a game-state JSON object and a shared catalogue in
 * `Dino.cat`. The cached `Dino.estado` is drawn first, then a "ver" request runs and its returned
 * "e" object is drawn over it. `pintar` always clears the container and redraws the bar, the tab
 * row and the selected tab's content. Each purchase goes through `Dino.hacer`, whose callback
 * passes the new state back into `pintar`, so the screen always reflects the latest server answer.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** Construcción: cuatro pestañas —Recintos, Calles, Tiendas y Mejoras. */
class DinoConstruirActivity : Segura() {

    /**
     * Content container from `pantalla`; `pintar` returns without drawing while it is null, so
     * `construir` must set it before any paint.
     */
    private var caja: LinearLayout? = null
    /**
     * Selected tab, 0 to 3, first taken from the "pestana" intent extra; any other value draws
     * only the bar and the tabs because the `when` has no else branch.
     */
    private var pestana = 0

    /**
     * Painting the cached state first keeps the screen filled while the request runs; on error
     * only a notice appears and whatever was drawn stays.
     */
    override fun construir() {
        caja = pantalla("Construir", "Recintos, calles, tiendas y mejoras", atras = true)
        pestana = intent.getIntExtra("pestana", 0)
        Dino.estado?.let { pintar(it) }
        Dino.llamar(this, JSONObject().put("a", "ver")) { res, err ->
            if (err != null) aviso("DinoValle", err)
            else res?.optJSONObject("e")?.let { pintar(it) }
        }
    }

    /**
     * Called again after every tab switch and every purchase, always with a complete state object.
     */
    private fun pintar(e: JSONObject) {
        val caja = caja ?: return
        // Clearing first is required because repeated calls would otherwise stack duplicate rows.
        caja.removeAllViews()
        caja.addView(
            Dino.barra(this, e),
            lp(mb = 8)
        )

        // Pestañas
        val tabs = FlowLayout(this)
        listOf("Recintos", "Calles", "Tiendas", "Mejoras").forEachIndexed { i, nombre ->
            tabs.addView(texto(nombre, 14f, if (i == pestana) 0xFFFFFFFF.toInt() else TEXTO, true).apply {
                background = fondo(if (i == pestana) 0xFF2E7D32.toInt() else TARJETA, 16)
                setPadding(dp(14), dp(7), dp(14), dp(7))
                // Switching tabs repaints from the same captured `e` without a new request.
                setOnClickListener { pestana = i; pintar(e) }
            })
        }
        caja.addView(tabs, lp(mb = 8))

        // With no catalogue, the shop tab draws nothing and the street tab shows only its intro
        // and the street names.
        val cat = Dino.cat
        when (pestana) {
            0 -> {
                // Missing "recintos" counts as 0 and missing "max_recintos" as 0, so with no max
                // every build attempt hits the "No caben más" notice.
                val recintos = e.optJSONArray("recintos")?.length() ?: 0
                val max = e.optInt("max_recintos")
                caja.addView(texto("Tienes $recintos de $max recintos (6 por página; con más nivel, más sitio). En cada recinto, una especie: 3, o 5 si lo amplías. Elige el suelo según el animal y la valla según su fuerza.", 13f, MUTE),
                    lp(mb = 8))
                val terrenos = cat?.optJSONObject("terrenos")
                listOf("hierba" to "🌱 Hierba: dinosaurios", "pantano" to "🐊 Pantano: cocodrilos",
                    "nieve" to "❄️ Nevado: mamuts y dientes de sable", "templo" to "🏛️ Templo: caracoles mitológicos").forEach { (clave, nombre) ->
                    val t = terrenos?.optJSONObject(clave)
                    // A ground type missing from the catalogue defaults to level 1 and price 0, so
                    // once unlocked its row reads "Solo la valla".
                    val nivelMin = t?.optInt("nivel") ?: 1
                    val precio = t?.optInt("precio") ?: 0
                    // Example: park level 4 with a ground needing level 6 gives `libre` false and
                    // the subtitle "🔒 Desde el nivel 6".
                    val libre = e.optInt("nivel") >= nivelMin
                    val sub = when {
                        !libre -> "🔒 Desde el nivel $nivelMin"
                        precio > 0 -> "Suelo: ${Dino.euros(precio)} + la valla"
                        else -> "Solo la valla"
                    }
                    // El icono va delante del primer espacio, el nombre detrás.
                    pintarArticulo(caja, nombre.substringBefore(' '), 0xFF8BC34A.toInt(), nombre.substringAfter(' '), sub, 0, false) {}
                    // La fila del suelo abre la elección de valla en vez de la compra directa.
                    caja.getChildAt(caja.childCount - 1).setOnClickListener {
                        // The row was drawn with `disponible` false so its own click does nothing;
                        // this replacement listener relies on `pintarArticulo` adding exactly one
                        // child. The level lock is checked before capacity.
                        if (!libre) { aviso("Aún no", "El suelo «${t?.optString("nombre")}» se desbloquea en el nivel $nivelMin."); return@setOnClickListener }
                        if (recintos >= max) { aviso("No caben más", "Sube de nivel para tener más sitio."); return@setOnClickListener }
                        // Cada valla, con su precio sumado al del suelo.
                        val nombres = (0..2).map { i ->
                            val p = Dino.vallaPrecio(i) + precio
                            "${Dino.VALLA_IC[i]}  ${Dino.valla(i)} · ${Dino.euros(p)}"
                        }
                        // The chosen item index is sent as the fence index together with the
                        // ground key; each label already includes the ground price, e.g. a ground
                        // of 500 adds 500 to every fence price shown.
                        AlertDialog.Builder(this)
                            .setTitle("¿Qué valla?")
                            .setItems(nombres.toTypedArray()) { _, i ->
                                Dino.hacer(this, "recinto", JSONObject().put("valla", i).put("terreno", clave)) { pintar(it) }
                            }.show()
                    }
                }
                // Edificios de la Avenida del Valle, mientras no estén abiertos.
                e.optJSONObject("gimnasio")?.let { g ->
                    if (!g.optBoolean("abierto")) {
                        // The gym row appears only while not open; "construible" picks both
                        // subtitle and price, with 8 and 8000 used when the keys are absent.
                        val sub = if (g.optBoolean("construible"))
                            "Entrena la fuerza, el aguante y la rapidez de tus animales. " +
                                "En la Avenida del Valle, sin gastar un recinto"
                        else "🔒 Se abre cuando tu parque llega al nivel ${g.optInt("nivel_min", 8)}"
                        val precio = if (g.optBoolean("construible")) Dino.euros(g.optInt("precio", 8000)) else "🔒"
                        caja.addView(fila(0xFF37474F.toInt(), "💪", "Gimnasio (edificio)", sub, precio) {
                            // The click opens the gym screen whether or not it is locked.
                            DinoGimnasio.abrir(this)
                        }, lp(mb = 6))
                    }
                }
                // Same pattern as the gym, but the level comes from "nivel" (default 10) and the
                // price defaults to 10000.
                e.optJSONObject("mercado")?.let { m ->
                    if (!m.optBoolean("abierto")) {
                        val sub = if (m.optBoolean("construible"))
                            "Para vender y comprar animales con toda Vaultia. " +
                                "En la Avenida del Valle, sin gastar un recinto"
                        else "🔒 Se abre cuando tu parque llega al nivel ${m.optInt("nivel", 10)}"
                        val precio = if (m.optBoolean("construible")) Dino.euros(m.optInt("precio", 10000)) else "🔒"
                        caja.addView(fila(0xFF6A1B9A.toInt(), "🏪", "Mercado (edificio)", sub, precio) {
                            DinoMercado.abrir(this)
                        }, lp(mb = 6))
                    }
                }
                caja.addView(texto("Para la valla, las mejoras (comedero, bebedero, sombra, juguete, balcón-mirador, ampliar) y el cartel, toca el recinto en el parque.", 13f, MUTE),
                    lp(mt = 8))
            }
            1 -> {
                val calles = e.optJSONObject("calles") ?: JSONObject()
                val cCat = cat?.optJSONObject("calles")
                caja.addView(texto("Lo que pones en las calles del parque: da estrellas y visitantes.", 13f, MUTE),
                    lp(mb = 8))
                // Rows follow the catalogue's key order; `getJSONObject` throws if an entry is not
                // an object.
                cCat?.keys()?.forEach { k ->
                    val c = cCat.getJSONObject(k); val nivel = calles.optInt(k); val max = c.optInt("max")
                    // A wagon needs at least one train; the same test both adds the hint and
                    // blocks the purchase.
                    val vagonBloqueado = k == "vagon" && calles.optInt("tren") == 0
                    // Buyable while owned count is below max: owning 2 of 3 shows the price, 3 of
                    // 3 shows an empty price and ignores clicks.
                    pintarArticulo(caja, c.optString("ic"), 0xFF8D6E63.toInt(), c.optString("nombre"),
                        c.optString("txt") + " · tienes $nivel de $max" + if (vagonBloqueado) " · primero el tren" else "",
                        c.optInt("precio"), nivel < max && (k != "vagon" || calles.optInt("tren") > 0)
                    ) { Dino.hacer(this, "calle", JSONObject().put("tipo", k)) { pintar(it) } }
                }
                caja.addView(seccion("🪧 Nombres de las calles"))
                // Three fixed street slots; `optString` gives "" for a missing index, so the slot
                // falls back to its default label.
                val nombres = e.optJSONArray("nombres_calles") ?: JSONArray()
                (0..2).forEach { i ->
                    val actual = nombres.optString(i)
                    val puesto = actual.ifEmpty {
                        listOf("Calle de arriba", "Calle de entre la 1.ª y la 2.ª fila",
                            "Calle de entre la 2.ª y la 3.ª fila")[i]
                    }
                    // Naming a street the first time shows the catalogue's "nombre_calle" cost
                    // (200 if absent); once named, the subtitle says renaming is free, and the
                    // same "nombre_calle" action is sent either way.
                    caja.addView(fila(0xFF1B5E20.toInt(), "🪧", puesto,
                        if (actual.isEmpty()) "Ponle nombre (${Dino.euros(cat?.optInt("nombre_calle", 200) ?: 200)})"
                        else "Cambiar el nombre es gratis", "✏️") {
                        // The field starts with the current name so a rename edits it in place.
                        val campo = campo("Nombre de la calle", false, actual)
                        AlertDialog.Builder(this).setTitle("Nombre de la calle")
                            .setView(FrameLayout(this).also {
                                // Padding keeps the field off the dialog edges.
                                it.setPadding(dp(20), dp(8), dp(20), 0)
                                it.addView(campo)
                            })
                            .setPositiveButton("Guardar") { _, _ ->
                                Dino.hacer(this, "nombre_calle",
                                    JSONObject().put("calle", i).put("nombre", campo.text.toString())) { pintar(it) }
                            }.setNegativeButton("Cancelar", null).show()
                    }, lp(mb = 6))
                }
            }
            2 -> {
                val tiendas = e.optJSONObject("tiendas") ?: JSONObject()
                val tCat = cat?.optJSONObject("tiendas")
                tCat?.keys()?.forEach { k ->
                    val t = tCat.getJSONObject(k); val nivel = tiendas.optInt(k); val max = t.optInt("max")
                    // Amounts are shown with a comma decimal: a spend of 2.0 shows "+2 € por
                    // visitante", 1.5 shows "+1,5"; entries without spend show stars instead, e.g.
                    // 0.5 gives "+0,5 estrellas".
                    val dato = if (t.optDouble("gasto") > 0) "+" + t.optDouble("gasto").toString().removeSuffix(".0").replace('.', ',') + " € por visitante"
                        else "+" + t.optDouble("estrellas").toString().replace('.', ',') + " estrellas"
                    pintarArticulo(caja, t.optString("ic"), 0xFFB9531A.toInt(), t.optString("nombre"),
                        "$dato · tienes $nivel de $max", t.optInt("precio"), nivel < max
                    ) { Dino.hacer(this, "tienda", JSONObject().put("tienda", k)) { pintar(it) } }
                }
            }
            3 -> {
                // A price of 0 means the maximum is reached, so the row shows "Ya tienes las 5"
                // and cannot be bought.
                val precio = e.optInt("incub_precio")
                pintarArticulo(caja, "🥚", 0xFFFFB74D.toInt(), "Incubadora",
                    if (precio > 0) "Para incubar más huevos a la vez (tienes ${e.optInt("incub")})" else "Ya tienes las 5",
                    precio, precio > 0) { Dino.hacer(this, "incubadora") { pintar(it) } }
            }
        }
    }

    /**
     * Adds exactly one row; unavailable items show an empty price and ignore clicks, available
     * ones ask for confirmation and run `comprar` only on yes.
     */
    private fun pintarArticulo(
        caja: LinearLayout, icono: String, color: Int, nombre: String, sub: String,
        precio: Int, disponible: Boolean, comprar: () -> Unit,
    ) {
        caja.addView(fila(color, icono, nombre, sub,
            if (disponible) Dino.euros(precio) else "") {
            if (disponible) confirmar(nombre, "¿Lo compras por ${Dino.euros(precio)}?", "Comprar", onYes = comprar)
        }, lp(mb = 6))
    }
}
