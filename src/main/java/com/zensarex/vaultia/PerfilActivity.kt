/*
 * A person's professional card (extra "alias"; none = one's own), from the server (social_tarjeta):
 * name, trade, services, days and hours with "open now" (Ficha), the contact fields the owner lets
 * the reader see, open job offers (Empleo.alerta) and published works with their photos. Another
 * person's card opens a chat with them. One's own card sets Ficha.misServicios (NuevaObraActivity's
 * service chips), edits the card (Ficha.guardar) and starts NuevaObraActivity.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.Gravity
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** La tarjeta profesional de alguien (extra "alias"). */
class PerfilActivity : Segura() {
    /**
     * Set to false; onRestart below does its own reload, and only when the editor is not open.
     */
    override val rehacerAlVolver = false
    /**
     * The server's answer for this card. Null means not loaded yet: construir then shows
     * "Cargando…" and fetches it, and recargar clears it to force a new fetch.
     */
    private var datos: JSONObject? = null
    /**
     * When true and datos is loaded, construir shows the editor instead of the card. It goes back
     * to false only after a successful save.
     */
    private var editando = false
    /**
     * Decoded work photos by id, so a rebuild of the card reuses them instead of downloading
     * again. It is only written on the UI thread.
     */
    private val fotos = mutableMapOf<String, Bitmap>()
    /** Lo elegido en el editor: los días (1 = lunes) y quién ve cada dato. */
    private var dias = mutableSetOf<String>()
    /**
     * The who-sees-it map the editor works on. editor fills it with defaults and then assigns it
     * here, and guardar sends it.
     */
    private var quien = JSONObject()

    /**
     * Turns each element into a string. A null array gives an empty list, and a!! is only reached
     * when the length is above zero.
     */
    private fun lista(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }

    /**
     * Runs in two passes. With datos null it draws the loading screen and starts the request, and
     * the callback stores the answer and calls construir again.
     */
    override fun construir() {
        val alias = intent.getStringExtra("alias") ?: ""
        val d = datos
        if (d != null && editando) return editor(d.optJSONObject("ficha") ?: JSONObject())
        // Once loaded, the server's "mio" decides. Before that, a missing alias means it is one's
        // own card.
        val mio = d?.optBoolean("mio") ?: alias.isEmpty()
        val raiz = pantalla(if (mio) "Mi tarjeta profesional" else "@$alias", "Tarjeta profesional")
        if (d == null) {
            raiz.addView(texto("Cargando…", 14f, MUTE))
            // Uri.encode keeps characters such as & in the alias from breaking the query string.
            return Empleo.llamar(this, "social_tarjeta", null, "&alias=" + Uri.encode(alias)) { datos = it; construir() }
        }
        val ficha = d.optJSONObject("ficha")
        // Refreshed each time one's own card is drawn, so NuevaObraActivity's service chips follow
        // the last loaded services.
        if (mio) Ficha.misServicios = lista(ficha?.optJSONArray("servicios"))

        val cab = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        cab.addView(avatarVista(Avatar.Info(d.optInt("cuenta"), d.optString("alias"), d.optString("avatar"), d.optLong("avatar_ver")), 64)
            .apply { (layoutParams as LinearLayout.LayoutParams).marginEnd = dp(14) })
        cab.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(texto(d.optString("nombre").ifEmpty { "@" + d.optString("alias") }, 19f, TEXTO, true))
            // length > 1 drops a bare "@" (empty alias) and an empty trade. For example, alias
            // "ana" with oficio "" shows just "@ana".
            addView(texto(listOf("@" + d.optString("alias"), ficha?.optString("oficio") ?: "").filter { it.length > 1 }.joinToString(" · "), 14f, MUTE))
        })
        raiz.addView(cab, lp(abajo = 10))

        if (ficha == null) raiz.addView(texto(if (mio) "Aún no tienes tarjeta: cuenta qué haces, cuándo trabajas y cómo te encuentran."
            else "Aún no ha rellenado su tarjeta profesional.", 14f, MUTE), lp(abajo = 8))
        else pintarFicha(raiz, ficha, mio)

        if (mio) {
            // Opening the editor only flips the flag and rebuilds. The loaded ficha is what the
            // editor fills in.
            raiz.addView(crearBoton("✏️  Editar mi tarjeta", 0xFF1565C0.toInt()) { editando = true; construir() }, lp(arriba = 8))
            raiz.addView(botonClaro("📸  Nuevo trabajo") { startActivity(Intent(this, NuevaObraActivity::class.java)) }, lp(arriba = 8))
        } else raiz.addView(crearBoton("💬  Escribir a @$alias", 0xFF2E7D32.toInt()) {
            // social_abrir answers with the conversation id that ChatActivity receives as "conv".
            Empleo.llamar(this, "social_abrir", JSONObject().put("alias", alias)) { r ->
                startActivity(Intent(this, ChatActivity::class.java).putExtra("conv", r.optInt("conv")).putExtra("titulo", "@$alias"))
            }
        }, lp(arriba = 8))

        val ofertas = d.optJSONArray("ofertas") ?: JSONArray()
        if (ofertas.length() > 0) raiz.addView(seccion("Busca empleado"))
        // recargar is the callback, so a change to an offer refetches the whole card.
        for (i in 0 until ofertas.length()) raiz.addView(Empleo.alerta(this, ofertas.getJSONObject(i), mio) { recargar() })

        val obras = d.optJSONArray("obras") ?: JSONArray()
        if (obras.length() > 0) raiz.addView(seccion("Trabajos hechos"))
        for (i in 0 until obras.length()) raiz.addView(obra(obras.getJSONObject(i)))
    }

    /** Servicios, horario con «abierto ahora» y los datos de contacto que se dejan ver. */
    private fun pintarFicha(raiz: LinearLayout, f: JSONObject, mio: Boolean) {
        val servicios = lista(f.optJSONArray("servicios"))
        if (servicios.isNotEmpty()) raiz.addView(FlowLayout(this).apply {
            servicios.forEach { s -> addView(texto(s, 13f, CHIP_TEXTO).apply {
                background = fondo(CHIP_FONDO, 14, CHIP_BORDE); setPadding(dp(10), dp(5), dp(10), dp(5)) }) }
        }, lp(abajo = 8))
        val horario = Ficha.textoHorario(f)
        if (horario.isNotEmpty()) {
            val abierto = Ficha.abierto(f)
            raiz.addView(fila(if (abierto == true) 0xFF2E7D32.toInt() else 0xFF78909C.toInt(), "🕒", horario,
                when (abierto) { true -> "Abierto ahora"; false -> "Cerrado ahora"; null -> "" }, ""))
        }
        val campos = f.optJSONObject("campos") ?: JSONObject()
        val quien = f.optJSONObject("quien") ?: JSONObject()
        // In each CAMPOS row, [0] is the key in campos, [1] the label shown before the value and
        // [4] the section it is grouped under. Fields with an empty value are left out, so an
        // empty section gets no heading.
        for ((seccion, filas) in Ficha.CAMPOS.filter { campos.optString(it[0]).isNotEmpty() }.groupBy { it[4] }) {
            raiz.addView(seccion(seccion))
            val caja = tarjeta()
            // Only the owner sees, after each value, who is allowed to see it.
            for (c in filas) caja.addView(texto("${c[1]}  ${campos.optString(c[0])}" +
                (if (mio) "   ${Ficha.quienTexto(quien.optString(c[0]))}" else ""), 14.5f, TEXTO).apply { setPadding(0, dp(3), 0, dp(3)) })
            raiz.addView(caja)
        }
    }

    /** Un trabajo publicado: título, servicio y sitio, y sus fotos. */
    private fun obra(o: JSONObject): LinearLayout {
        val caja = tarjeta()
        caja.addView(texto(o.optString("titulo"), 15.5f, TEXTO, true))
        caja.addView(texto(listOf(o.optString("servicio"), o.optString("lugar"), if (o.optBoolean("antes_despues")) "antes y después" else "")
            .filter { it.isNotEmpty() }.joinToString(" · "), 13f, MUTE))
        val fila = LinearLayout(this)
        for (id in lista(o.optJSONArray("fotos"))) {
            val img = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = fondo(LINEA, 9); clipToOutline = true }
            fila.addView(img, LinearLayout.LayoutParams(dp(96), dp(96)).apply { marginEnd = dp(6) })
            // A cached bitmap is used at once. Otherwise a thread downloads and decodes the photo
            // at inSampleSize 4 (a quarter of the width and height) and posts it back. A failed
            // download or decode leaves the image blank and uncached, so the next rebuild tries
            // again.
            fotos[id]?.let { img.setImageBitmap(it) } ?: Thread {
                val b = try { Servidor.bajarBinario(applicationContext, "social_obra_foto_ver", "&id=" + Uri.encode(id)) } catch (e: Exception) { null }
                val bmp = b?.let { BitmapFactory.decodeByteArray(it, 0, it.size, BitmapFactory.Options().apply { inSampleSize = 4 }) }
                runOnUiThread { if (bmp != null) { fotos[id] = bmp; img.setImageBitmap(bmp) } }
            }.start()
        }
        caja.addView(HorizontalScrollView(this).apply { addView(fila) }, lp(arriba = 8))
        return caja
    }

    /** Tu tarjeta para cambiarla: oficio, servicios, días y horas, y cada dato con quién lo ve. */
    private fun editor(f: JSONObject) {
        val raiz = pantalla("Editar mi tarjeta", "Tarjeta profesional", pie = crearBoton("💾  Guardar mi tarjeta", 0xFF1565C0.toInt()) { guardar() })
        val campos = f.optJSONObject("campos") ?: JSONObject()
        // Copied through toString, so the click handlers change this copy and not the loaded
        // datos. It is kept in this.quien below.
        val quien = JSONObject((f.optJSONObject("quien") ?: JSONObject()).toString())
        fun poner(titulo: String, tag: String, ejemplo: String, valor: String) {
            raiz.addView(seccion(titulo)); raiz.addView(campo(ejemplo, valor = valor).apply { this.tag = tag })
        }
        poner("Oficio", "oficio", "Cerrajero, herrero…", f.optString("oficio"))
        poner("Servicios (separados por comas)", "servicios", "Rejas, cancelas, barandillas", lista(f.optJSONArray("servicios")).joinToString(", "))
        raiz.addView(seccion("Días que trabajas"))
        // Days are held as strings to match the chip keys "1" to "7".
        dias = Ficha.lista(f.optJSONArray("dias")).map { "$it" }.toMutableSet()
        // Day n takes letter n-1 of "LMXJVSD", so "3" is labelled X.
        raiz.addView(chips((1..7).map { "$it" to "LMXJVSD"[it - 1].toString() }, dias, multiple = true))
        poner("Horario", "tramos", "9:00-14:00, 17:00-20:00",
            Ficha.tramos(f).joinToString(", ") { "${Ficha.minHora(it.first)}-${Ficha.minHora(it.second)}" })
        for (c in Ficha.CAMPOS) {
            poner("${c[1]} ${c[2]}", c[0], c[3], campos.optString(c[0]))
            // A field with no setting defaults to "contactos". It is written back so guardar sends
            // it even if never tapped.
            val q = quien.optString(c[0], "contactos")
            quien.put(c[0], q)
            raiz.addView(texto("Lo ve: " + Ficha.quienTexto(q), 12.5f, 0xFF1565C0.toInt(), true).apply {
                setPadding(dp(4), dp(4), 0, 0)
                setOnClickListener {
                    // Moves to the next QUIEN option, and the last one wraps to the first. An
                    // unknown value gives indexOfFirst -1, so it moves to the first option.
                    val sig = Ficha.QUIEN[(Ficha.QUIEN.indexOfFirst { it.first == quien.optString(c[0]) } + 1) % Ficha.QUIEN.size].first
                    quien.put(c[0], sig); text = "Lo ve: " + Ficha.quienTexto(sig)
                }
            })
        }
        this.quien = quien
    }

    private fun guardar() {
        if (!puedeEscribirAqui()) return
        // Reads the EditText that poner tagged with the same key, trimmed.
        fun v(tag: String) = window.decorView.findViewWithTag<EditText>(tag).text.toString().trim()
        // A schedule Ficha.leerTramos cannot parse stops the save and shows the expected format.
        val tramos = Ficha.leerTramos(v("tramos"))
            ?: return aviso("El horario no se entiende", "Escríbelo así: 9:00-14:00, 17:00-20:00")
        val campos = JSONObject().apply { Ficha.CAMPOS.forEach { put(it[0], v(it[0])) } }
        // Services are split on commas and empties dropped, so "Rejas, , cancelas" becomes
        // ["Rejas", "cancelas"]. Days are sent as sorted numbers.
        val f = JSONObject().put("oficio", v("oficio"))
            .put("servicios", JSONArray(v("servicios").split(',').map { it.trim() }.filter { it.isNotEmpty() }))
            .put("dias", JSONArray(dias.map { it.toInt() }.sorted()))
            .put("tramos", JSONArray(tramos.map { JSONArray().put(it.first).put(it.second) }))
            .put("campos", campos).put("quien", quien)
        // On success the editor closes and the card is fetched again, so it shows what the server
        // stored.
        Ficha.guardar(this, f) { _, error ->
            if (error != null) aviso("No se ha guardado", error) else { editando = false; recargar() }
        }
    }

    /**
     * Dropping datos makes construir take its loading path again.
     */
    private fun recargar() { datos = null; construir() }

    /**
     * Returning from NuevaObraActivity or a chat shows fresh data. This is skipped while editing
     * so the editor's unsaved input is not rebuilt away.
     */
    override fun onRestart() {
        super.onRestart()
        if (!editando) recargar()
    }
}
