/*
 * Shows one community and its groups and votes, with data fetched from the server on background
 * threads and every result handed back on the UI thread. Every change of state ends in pintar,
 * which clears the container and rebuilds the whole screen from the cached community response plus
 * the currently selected tab. The votes list is fetched separately and only when the votes tab is
 * entered, while joining or proposing a group calls the server and then reloads the community. The
 * overflow menu and the bottom button read the same cached community object, so both stay idle
 * until the first load succeeds.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pantalla de la comunidad: la cabecera, sus grupos, sus votaciones y el
 * menú para administrarla o proponer un grupo.
 */
class ComunidadActivity : Segura() {

    /**
     * Last successful social_comunidad response; null until the first load finishes, and pintar
     * and menu both depend on it.
     */
    private var datos: JSONObject? = null
    private lateinit var caja: LinearLayout
    /**
     * Selected tab: false shows the group lists, true the votes; the tab click handler changes it
     * and pintar reads it.
     */
    private var verVotaciones = false
    /**
     * Stays null until cargarVotaciones succeeds; null means "still loading" in pintarVotaciones
     * and a badge count of zero in pintar.
     */
    private var votaciones: JSONArray? = null

    /**
     * Paints the cached data at once if there is any, otherwise a loading placeholder, and then
     * always asks the server again.
     */
    override fun construir() {
        caja = pantalla("Comunidad", "Vaultia ✔️", trasScroll = { menu() }, atras = true)
        datos?.let { pintar(it) } ?: run {
            val ahora = texto("Cargando…", 15f, MUTE)
            ahora.gravity = Gravity.CENTER
            ahora.setPadding(0, dp(40), 0, 0)
            caja.addView(ahora)
        }
        cargar()
    }

    private fun cargar() {
        val app = applicationContext
        // A network exception is turned into null so it follows the same path as a non-200 reply.
        Thread {
            val res = try { Servidor.llamar(app, "social_comunidad") } catch (e: Exception) { null }
            runOnUiThread {
                // Skips touching views if the activity is already closing when the reply arrives.
                if (isFinishing) return@runOnUiThread
                if (res == null || res.codigo != 200) {
                    caja.removeAllViews()
                    // Prefers the server's "error" text; with no response or an empty field the
                    // message falls back to "Sin conexión.".
                    val motivo = res?.datos?.optString("error").orEmpty().ifEmpty { "Sin conexión." }
                    caja.addView(texto(motivo, 15f, 0xFFB3261E.toInt()))
                    return@runOnUiThread
                }
                // Stored before painting so the tabs, the menu and later repaints all use this
                // response.
                datos = res.datos
                datos?.let { pintar(it) }
            }
        }.start()
    }

    /**
     * Rebuilds everything from scratch; if the response lacks "comunidad" the container is left
     * empty.
     */
    private fun pintar(d: JSONObject) {
        caja.removeAllViews()
        val c = d.optJSONObject("comunidad") ?: return
        val grupos = d.optJSONArray("grupos") ?: JSONArray()
        val lista = (0 until grupos.length()).map { grupos.getJSONObject(it) }

        // Counts votes that are not closed and that the user has not voted in yet; for example 3
        // votes with 1 closed and 1 voted gives 1, and it is 0 before the votes are loaded.
        val votado = getSharedPreferences("votaciones", MODE_PRIVATE)
        val sinVotar = votaciones?.let { vs ->
            (0 until vs.length()).count {
                val v = vs.getJSONObject(it)
                !v.optBoolean("cerrada") && !votado.getBoolean("${v.optInt("conv")}:${v.optLong("mensaje")}", false)
            }
        } ?: 0

        // Cabecera: logo, nombre, miembros y descripción.
        val cab = LinearLayout(this)
        cab.orientation = LinearLayout.VERTICAL
        cab.gravity = Gravity.CENTER_HORIZONTAL
        val logo = Comunidad.logoCaja(this, 84)
        (logo.layoutParams as LinearLayout.LayoutParams).marginEnd = 0
        cab.addView(logo)
        val titulo = texto(c.optString("titulo") + " ✔️", 21f, TEXTO, true)
        titulo.gravity = Gravity.CENTER
        titulo.setPadding(0, dp(8), 0, 0)
        cab.addView(titulo)
        val miembros = texto("Comunidad oficial · ${c.optInt("miembros")} miembros", 13f, MUTE)
        miembros.gravity = Gravity.CENTER
        cab.addView(miembros)
        val desc = c.optString("descripcion")
        if (desc.isNotEmpty()) {
            val d0 = texto(desc, 13.5f, TEXTO)
            d0.gravity = Gravity.CENTER
            d0.setPadding(dp(10), dp(8), dp(10), 0)
            cab.addView(d0)
        }
        caja.addView(cab, lp(abajo = 12))

        // Pestañas: grupos y votaciones.
        val tabs = LinearLayout(this)
        tabs.orientation = LinearLayout.HORIZONTAL
        tabs.background = fondo(if (Tema.oscuro) TARJETA else 0xFFE8EEEA.toInt(), 22)
        tabs.setPadding(dp(4), dp(4), dp(4), dp(4))
        // Both tabs are built from (isVotesTab, label) pairs, and the votes label gets the badge
        // only when the count is above zero, e.g. "🗳️ Votaciones  2".
        for ((esVot, etiqueta) in listOf(false to "👥 Grupos", true to "🗳️ Votaciones" + if (sinVotar > 0) "  $sinVotar" else "")) {
            // Marks the tab that matches the current selection, which gets the highlighted colour
            // and background.
            val on = esVot == verVotaciones
            val b = texto(etiqueta, 14f, if (on) 0xFF1B5E20.toInt() else MUTE, true)
            b.gravity = Gravity.CENTER
            b.setPadding(dp(4), dp(9), dp(4), dp(9))
            if (on) {
                b.background = fondo(TARJETA, 18)
                b.elevation = dp(1).toFloat()
            }
            b.setOnClickListener {
                // A click on the active tab does nothing. Otherwise the screen repaints at once,
                // showing the loading text the first time, and the votes are downloaded again.
                if (on) return@setOnClickListener
                verVotaciones = esVot
                datos?.let { pintar(it) }
                if (esVot) cargarVotaciones()
            }
            // Zero width with weight 1 splits the row evenly between the two tabs.
            tabs.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        caja.addView(tabs, lp(abajo = 10))

        // The votes tab replaces the group lists and the admin/propose button entirely.
        if (verVotaciones) {
            pintarVotaciones(c, lista)
            return
        }

        // Only the first group with rol "avisos" gets its own card, always without a join button,
        // whether or not the user is inside.
        val avisos = lista.find { it.optString("rol") == "avisos" }
        if (avisos != null) {
            val tarjeta = tarjeta()
            tarjeta.addView(pintarFilaGrupo(this, avisos, mostrarUnirme = false))
            caja.addView(tarjeta)
        }

        // The avisos groups are excluded from both lists, so that group never appears twice; the
        // rest split on "dentro".
        val tuyos = lista.filter { it.optString("rol") != "avisos" && it.optBoolean("dentro") }
        val otros = lista.filter { it.optString("rol") != "avisos" && !it.optBoolean("dentro") }
        if (tuyos.isNotEmpty()) {
            caja.addView(texto("TUS GRUPOS DE LA COMUNIDAD", 12.5f, 0xFF1B5E20.toInt(), true), lp(arriba = 6, abajo = 4))
            val t = tarjeta()
            for (g in tuyos) t.addView(pintarFilaGrupo(this, g, mostrarUnirme = false))
            caja.addView(t)
        }
        if (otros.isNotEmpty()) {
            caja.addView(texto("OTROS GRUPOS", 12.5f, 0xFF1B5E20.toInt(), true), lp(arriba = 6, abajo = 4))
            val t = tarjeta()
            for (g in otros) t.addView(pintarFilaGrupo(this, g, mostrarUnirme = true))
            caja.addView(t)
        }

        if (c.optBoolean("admin")) {
            caja.addView(botonClaro("⚙️  Administrar la comunidad") {
                startActivity(Intent(this, ComunidadAdminActivity::class.java))
            }, lp(arriba = 8))
        } else if (c.optString("proponer") == "todos") {
            caja.addView(botonClaro("💡  Proponer un grupo") { proponer() }, lp(arriba = 8))
        }
    }

    // Fila de un grupo. Si no formas parte, lleva un botón para entrar
    // (con candado si tiene clave).
    private fun pintarFilaGrupo(act: Segura, g: JSONObject, mostrarUnirme: Boolean): View {
        // The subtitle depends on the row kind: join rows read like "12 miembros · con contraseña
        // · desc", member rows show the description or "12 miembros".
        val sinLeer = g.optInt("sin_leer")
        val titulo = g.optString("titulo") + if (g.optBoolean("con_clave")) " 🔒" else ""
        val sub = if (mostrarUnirme) {
            buildString {
                append("${g.optInt("miembros")} miembros")
                if (g.optBoolean("con_clave")) append(" · con contraseña")
                g.optString("descripcion").takeIf { it.isNotEmpty() }?.let { append(" · $it") }
            }
        } else {
            g.optString("descripcion").ifEmpty { "${g.optInt("miembros")} miembros" }
        }
        // Member rows show "🟢 3" for unread messages or "›", while join rows leave the right text
        // empty because a button is appended instead.
        val fila = act.fila(0xFF2E7D32.toInt(), "", titulo, sub, if (mostrarUnirme) "" else (if (sinLeer > 0) "🟢 $sinLeer" else "›")) {
            if (mostrarUnirme) unirme(g) else Comunidad.abrirChat(act, g)
        }
        // La primera vista de la fila se cambia por la imagen del grupo.
        fila.removeViewAt(0)
        fila.addView(Comunidad.imagen(act, g), 0)
        if (mostrarUnirme) {
            // Groups with a password get a purple "🔒 Entrar" button; the button and the row tap
            // both lead to unirme.
            val b = texto(if (g.optBoolean("con_clave")) "🔒 Entrar" else "Unirme", 13f, 0xFFFFFFFF.toInt(), true)
            b.background = fondo(if (g.optBoolean("con_clave")) 0xFF6A1B9A.toInt() else 0xFF2E7D32.toInt(), 12)
            b.setPadding(dp(11), dp(6), dp(11), dp(6))
            b.setOnClickListener { unirme(g) }
            fila.addView(b)
        }
        return fila
    }

    // ---- Votaciones ---------------------------------------------------

    // Se baja cada vez que se entra en la pestaña.
    private fun cargarVotaciones() {
        val app = applicationContext
        Thread {
            val res = try { Servidor.llamar(app, "social_votaciones") } catch (e: Exception) { null }
            runOnUiThread {
                // Failures are silent: votaciones keeps its previous value, so a first failure
                // leaves the loading text on screen.
                if (isFinishing || res == null || res.codigo != 200) return@runOnUiThread
                // A missing array becomes empty, so the "no votes yet" message appears instead of
                // endless loading.
                votaciones = res.datos.optJSONArray("votaciones") ?: JSONArray()
                datos?.let { pintar(it) }
            }
        }.start()
    }

    /**
     * Appends below the tabs that pintar has already drawn; it does not clear the container
     * itself.
     */
    private fun pintarVotaciones(c: JSONObject, grupos: List<JSONObject>) {
        val vs0 = votaciones
        if (vs0 == null) {
            caja.addView(texto("Cargando las votaciones…", 14f, MUTE))
            return
        }
        // Si ya has votado, se sabe sin tener que mirar dentro.
        val voto = getSharedPreferences("votaciones", MODE_PRIVATE)
        // Open and closed votes keep the server's order within each section.
        val vs = (0 until vs0.length()).map { vs0.getJSONObject(it) }
        val abiertas = vs.filter { !it.optBoolean("cerrada") }
        val cerradas = vs.filter { it.optBoolean("cerrada") }

        // With no votes, the empty message shows and execution still reaches the new-vote button
        // below.
        if (vs.isEmpty()) {
            val vacio = texto("Todavía no hay votaciones en la comunidad.", 14f, MUTE)
            vacio.gravity = Gravity.CENTER
            vacio.setPadding(0, dp(16), 0, dp(8))
            caja.addView(vacio)
        }
        if (abiertas.isNotEmpty()) {
            caja.addView(texto("ABIERTAS", 12.5f, 0xFF1B5E20.toInt(), true), lp(arriba = 4, abajo = 4))
            val t = tarjeta()
            for (v in abiertas) t.addView(pintarVotacionesFila(voto, this, v))
            caja.addView(t)
        }
        if (cerradas.isNotEmpty()) {
            caja.addView(texto("CERRADAS", 12.5f, 0xFF1B5E20.toInt(), true), lp(arriba = 8, abajo = 4))
            val t = tarjeta()
            for (v in cerradas) t.addView(pintarVotacionesFila(voto, this, v))
            caja.addView(t)
        }

        // Las nuevas se crean en un grupo: en los que administras o, si no
        // hay ninguno, en cualquiera en el que estés.
        val delGrupo = grupos.filter { it.optBoolean("dentro") && (c.optBoolean("admin") || it.optBoolean("admin")) }
        // Users who are neither community admins nor admins of a joined group get no button.
        if (delGrupo.isEmpty() && !c.optBoolean("admin")) return
        caja.addView(crearBoton("＋  Nueva votación (administradores y creadores)", 0xFF2E7D32.toInt()) {
            val elegibles = delGrupo.ifEmpty { grupos.filter { it.optBoolean("dentro") } }
            val opciones = elegibles.map { it.optString("titulo") }.toTypedArray()
            AlertDialog.Builder(this)
                .setTitle("🗳️ ¿En qué grupo?")
                .setItems(opciones) { _, i ->
                    // Al chat de ese grupo, pidiendo abrir una nueva votación.
                    startActivity(Intent(this, ChatActivity::class.java)
                        .putExtra("conv", elegibles[i].optInt("conv"))
                        .putExtra("titulo", elegibles[i].optString("titulo"))
                        .putExtra("nueva_votacion", true))
                }
                .show()
        }, lp(arriba = 12))
    }

    // Fila de una votación: la pregunta, el grupo y su estado, y a la
    // derecha votar o ver.
    private fun pintarVotacionesFila(voto: SharedPreferences, act: Segura, v: JSONObject): View {
        val cerrada = v.optBoolean("cerrada")
        // Looks up the key "conv:mensaje", e.g. conv 7 and mensaje 1234 give "7:1234"; a missing
        // key counts as not voted.
        val yaVoto = voto.getBoolean("${v.optInt("conv")}:${v.optLong("mensaje")}", false)
        val sub = v.optString("grupo") + " · " +
            if (!cerrada) {
                // "cierra" is in seconds and is multiplied by 1000 for fechaHora; 0 or a missing
                // value shows "abierta".
                if (v.optLong("cierra") > 0) "cierra " + fechaHora(v.optLong("cierra") * 1000) else "abierta"
            } else "cerrada"
        return act.fila(0xFF2E7D32.toInt(), "", v.optString("pregunta").ifEmpty { "Votación" }, sub,
            if (cerrada) "Ver ›" else if (yaVoto) "✓ Votado" else "Votar ›") {
            // Opens the group chat with no nueva_votacion extra, unlike the new-vote dialog.
            act.startActivity(Intent(act, ChatActivity::class.java)
                .putExtra("conv", v.optInt("conv"))
                .putExtra("titulo", v.optString("grupo")))
        }.also { fila ->
            // La imagen del grupo en lugar de la primera vista de la fila.
            fila.removeViewAt(0)
            // Copied through toString so that setting "titulo" to the group name leaves v itself
            // unchanged.
            val g = JSONObject(v.toString()).put("titulo", v.optString("grupo"))
            fila.addView(Comunidad.imagen(act, g, 42), 0)
        }
    }

    // ---- Unirse -------------------------------------------------------

    // Los grupos con clave piden la contraseña; los abiertos se unen
    // directamente, y los demás solo avisan.
    private fun unirme(g: JSONObject) {
        // The password flow is delegated to ClaveGrupo; after a successful join the chat opens and
        // the community reloads.
        if (g.optBoolean("con_clave")) {
            ClaveGrupo.pedir(this, g) { clave, listo ->
                val body = JSONObject().put("conv", g.optInt("conv")).put("clave", clave)
                ClaveGrupo.entrar(this, "social_comunidad_unirme", body, listo) {
                    Comunidad.abrirChat(this, g)
                    cargar()
                }
            }
            return
        }
        // A group that is neither open nor password-protected only produces a notice and sends no
        // request.
        if (!g.optBoolean("abierto")) {
            aviso(g.optString("titulo"), "Ese grupo no está abierto: pídeselo a quien lo administra.")
            return
        }
        val app = applicationContext
        Thread {
            val res = try {
                // Open groups need only the conversation id.
                Servidor.llamar(app, "social_comunidad_unirme", JSONObject().put("conv", g.optInt("conv")))
            } catch (e: Exception) { null }
            runOnUiThread {
                // A failure shows the server's reason or "Sin conexión.".
                if (res == null || res.codigo != 200) {
                    val motivo = res?.datos?.optString("error").orEmpty().ifEmpty { "Sin conexión." }
                    aviso("No te has unido", motivo)
                    return@runOnUiThread
                }
                Comunidad.abrirChat(this, g)
                // The reload moves the group from "OTROS GRUPOS" into the user's own groups.
                cargar()
            }
        }.start()
    }

    // ---- Menú ---------------------------------------------------------

    private fun menu() {
        // Does nothing until the community has loaded.
        val c = datos?.optJSONObject("comunidad") ?: return
        val opciones = mutableListOf<Pair<String, () -> Unit>>()
        if (c.optBoolean("admin")) {
            opciones.add("⚙️  Administrar la comunidad" to { startActivity(Intent(this, ComunidadAdminActivity::class.java)) })
        }
        // Unlike the bottom button, the menu offers proposing to admins as well.
        if (c.optBoolean("admin") || c.optString("proponer") == "todos") {
            opciones.add("💡  Proponer un grupo" to { proponer() })
        }
        opciones.add("ℹ️  Qué es una comunidad" to {
            aviso("La comunidad Vaultia",
                "Reúne varios grupos. En «Avisos» solo escriben los administradores y estamos todos. «Charla general» es para hablar entre todos. Los demás grupos son abiertos: únete a los que te interesen.\n\nNo se puede salir de la comunidad, pero puedes silenciar cualquier grupo manteniéndolo pulsado en Mensajes.")
        })
        AlertDialog.Builder(this)
            .setItems(opciones.map { it.first }.toTypedArray()) { _, i -> opciones[i].second() }
            .show()
    }

    // La propuesta les llega a los administradores de la comunidad.
    private fun proponer() {
        ComunidadAdminActivity.formulario(this, "💡 Proponer un grupo", null, false) { body ->
            val app = applicationContext
            Thread {
                val res = try { Servidor.llamar(app, "social_comunidad_proponer", body) } catch (e: Exception) { null }
                runOnUiThread {
                    // Success here is 201, not the 200 the other calls expect.
                    if (res == null || res.codigo != 201) {
                        val motivo = res?.datos?.optString("error").orEmpty().ifEmpty { "Sin conexión." }
                        aviso("No se ha enviado", motivo)
                        return@runOnUiThread
                    }
                    aviso("Propuesta enviada", "Los administradores de la comunidad la verán. Si la aprueban, el grupo será tuyo y lo administrarás tú.")
                }
            }.start()
        }
    }
}
