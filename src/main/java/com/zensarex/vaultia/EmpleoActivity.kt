/*
 * Builds a job screen with several parts: the user's open offers, a CV shortcut, a keyword alert
 * banner, keyword filter chips, the matched offer feed and the CVs the user has sent. construir
 * renders only when both feed and mias are loaded. Otherwise it shows a placeholder and calls
 * cargar, which fetches both lists on a background thread and calls construir again on the UI
 * thread. recargar clears both lists to force that cycle, and it runs after dialogs, offer actions
 * and onRestart. Chip taps only change filtro and rebuild from the cached lists. Each load reads a
 * "last seen" marker kept in shared preferences, and each build moves it.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import org.json.JSONArray
import org.json.JSONObject

/** Empleo: ofertas de trabajo filtradas según tus palabras clave y tu
 *  provincia, envío del currículum con un toque, tus propias ofertas
 *  «Busco empleado» y los currículums que has enviado. */
class EmpleoActivity : Segura() {
    /**
     * Matched offers from the server. Null means not loaded yet, which sends construir into its
     * loading branch.
     */
    private var feed: JSONArray? = null      // ofertas matcheadas
    /**
     * Whole response of the "&mias=1" request, later read for its "ofertas" and "candidaturas"
     * arrays.
     */
    private var mias: JSONObject? = null     // mis ofertas + candidaturas
    /**
     * Selected keyword chip. Changing it calls construir directly, so switching filters never
     * contacts the server.
     */
    private var filtro = ""                  // chip activo ("" = Todas)
    /** The "last seen" marker as this load found it (seconds): offers newer than it are NUEVA. */
    private var vistoAntes = 0L
    /**
     * Reloading when the user returns to this screen is done by the onRestart override below.
     */
    override val rehacerAlVolver = false

    /**
     * Every section is recomputed from feed, mias and filtro each time this runs, whether after a
     * load, a chip tap or a reload.
     */
    override fun construir() {
        val root = pantalla("Empleo", "Ofertas de trabajo y currículums", false, null, true)
        val f = feed
        val m = mias
        // Both responses are required. If either is missing, it starts cargar and returns, so a
        // partial screen is never rendered.
        if (f == null || m == null) {
            root.addView(texto("Cargando…", 14f, MUTE))
            cargar()
            return
        }

        // --- 1) Mis ofertas activas (si publiqué alguna) ---
        val misOfertas = m.optJSONArray("ofertas") ?: JSONArray()
        // Only offers whose abierta flag is true are listed. If none qualify, the "Tus ofertas"
        // header is skipped too.
        val activas = (0 until misOfertas.length()).map { misOfertas.getJSONObject(it) }
                .filter { it.optBoolean("abierta") }
        if (activas.isNotEmpty()) {
            root.addView(seccion("Tus ofertas"))
            for (o in activas)
                // The action callback calls recargar so that closing or editing an offer shows up
                // after a fresh fetch.
                root.addView(Empleo.alerta(this, o, true) { recargar() })
        }

        // --- 2) Acciones: publicar + curriculum ---
        root.addView(crearBoton("📢  Publicar «Busco empleado»", 0xFF1565C0.toInt()) {
            startActivity(Intent(this, OfertaNuevaActivity::class.java))
        }, lp(bottomDp = 8))
        val cv = Empleo.cv()
        // The subtitle has three cases: no CV gives the "prepare it" hint, a CV with an empty
        // summary gives "Listo para enviar", and otherwise the summary itself.
        val resumen = cv?.let { Empleo.resumen(it) } ?: ""
        root.addView(fila(0xFF1565C0.toInt(), "📄", "Mi currículum",
            if (cv == null) "Prepáralo una vez y envíalo con un toque"
            else if (resumen.isEmpty()) "Listo para enviar" else resumen) {
            startActivity(Intent(this, CurriculumActivity::class.java))
        })
        root.addView(fila(0xFFB9531A.toInt(), "🪪", "Mi tarjeta profesional", "Tus servicios, tu horario y tus trabajos") {
            startActivity(Intent(this, PerfilActivity::class.java))
        })

        // --- 3) Alerta de avisos (keywords) — cambiarla sin salir ---
        val palabras = Empleo.palabras(this)
        val prov = Empleo.provincia(this)
        val aviso = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = fondo(if (Tema.oscuro) TARJETA else 0xFFE3F2FD.toInt(), 14)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            layoutParams = lp(topDp = 4, bottomDp = 8)
        }
        aviso.addView(texto("🔔", 20f, TEXTO).apply { setPadding(0, 0, dp(10), 0) })
        // With keywords ["soldador","peón"] and province Sevilla this reads "Te avisamos cuando
        // alguien busque soldador, peón en Sevilla", plus a suffix when notifications are off.
        // Width 0 with weight 1 lets the text fill the row, which keeps "Cambiar" at the right
        // edge.
        aviso.addView(texto(
            if (palabras.isEmpty()) "Dinos de qué buscas trabajo y te avisamos " +
                    "cuando alguien lo busque"
            else "Te avisamos cuando alguien busque " +
                    palabras.joinToString(", ") +
                    (if (prov.isNotEmpty()) " en $prov" else "") +
                    (if (!Empleo.avisos(this)) " (avisos apagados)" else ""),
            13f, TEXTO), android.widget.LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        aviso.addView(texto("Cambiar", 13f, 0xFF1565C0.toInt(), true).apply {
            setPadding(dp(8), 0, 0, 0) })
        // The whole banner, not just "Cambiar", opens the alert editor.
        aviso.setOnClickListener { cambiarAlerta() }
        root.addView(aviso)
        // --- 4) Chips de filtro: Todas + una por palabra clave ---
        if (palabras.isNotEmpty()) {
            val chips = FlowLayout(this)
            // "Todas" shows as selected exactly when filtro is empty. The chips are recreated on
            // each build with the current selection.
            chips.addView(Empleo.chip(this, "Todas", filtro.isEmpty()) {
                filtro = ""; construir()
            })
            for (p in palabras)
                chips.addView(Empleo.chip(this, p, filtro == p) {
                    filtro = p; construir()
                })
            root.addView(chips, lp(bottomDp = 6))
        }

        // --- 5) Feed de ofertas (filtradas por el chip) ---
        val todas = (0 until f.length()).map { f.getJSONObject(it) }
        // The offer's puesto and the JSON text of its requisitos are lowercased and searched for
        // the keyword, with trailing s letters removed. For example, "Camareros" becomes
        // "camarero" and matches a puesto "Camarero de barra".
        val ofertas = if (filtro.isEmpty()) todas else todas.filter { o ->
            "${o.optString("puesto")} ${o.optJSONArray("requisitos")}"
                .lowercase().contains(filtro.lowercase().trimEnd('s'))
        }
        // The count is appended only when there are results, e.g. "Ofertas · 3".
        root.addView(seccion("Ofertas" +
                if (ofertas.isEmpty()) "" else " · ${ofertas.size}"))
        if (ofertas.isEmpty()) {
            root.addView(
                texto(
                    if (prov.isNotEmpty())
                        "Ahora no hay ofertas abiertas en $prov. " +
                            "Te avisamos cuando haya."
                    else
                        "Ahora no hay ofertas abiertas. Te avisamos " +
                            "cuando haya.", 13.5f, MUTE
                ).apply { setPadding(dp(4), 0, dp(4), dp(8)) })
        }
        // «Nuevas desde tu última visita» = creado posterior al marcador
        // An offer gets the NUEVA badge when its creado value, in seconds, is greater than the
        // marker read by this load (cargar). With no marker stored the default 0 applies. The
        // marker is then set to the current time, so the next load no longer marks those offers
        // as new, while a chip tap keeps the badges.
        for (o in ofertas) root.addView(tarjetaOferta(o, o.optLong("creado") > vistoAntes))
        // Marcador (en segundos): lo de ahora queda «visto» para la próxima vez
        getSharedPreferences("vaultia", MODE_PRIVATE).edit()
            .putLong("empleo_visto", System.currentTimeMillis() / 1000L).apply()

        // --- 6) Mis candidaturas ---
        val cand = m.optJSONArray("candidaturas") ?: JSONArray()
        // The section appears only when at least one application exists, and all rows share a
        // single card.
        if (cand.length() > 0) {
            root.addView(seccion("Currículums que has enviado"))
            val caja = tarjeta()
            for (i in 0 until cand.length()) {
                val c = cand.getJSONObject(i)
                val est = c.optString("estado")
                // ESTADOS maps a state to a label and colour. An unknown state falls back to
                // "ENVIADO" in MUTE.
                val (eEt, color) = Empleo.ESTADOS[est] ?: ("ENVIADO" to MUTE)
                // Fila HORIZONTAL por candidatura: izquierda puesto+@oferta,
                // derecha etiqueta de estado; toda la fila pulsable abre el
                // chat del hilo. Estado «nuevo» = recién enviado, aún sin
                // contestación: se muestra como «ENVIADO» en gris.
                val row = android.widget.LinearLayout(this).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(6), 0, dp(6))
                }
                row.addView(android.widget.LinearLayout(this).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    addView(texto(c.optString("puesto"), 14.5f, TEXTO, true))
                    // creado is in seconds and is multiplied by 1000 for fechaCorta. " · cerrada"
                    // is added when the offer is no longer open.
                    addView(texto("@${c.optString("alias")} · " +
                            "${fechaCorta(c.optLong("creado") * 1000L)}" +
                            (if (!c.optBoolean("abierta")) " · cerrada" else ""),
                        12f, MUTE))
                }, android.widget.LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The state "nuevo" always shows the grey "ENVIADO" label, whatever ESTADOS holds
                // for it.
                val nuevo = c.optString("estado") == "nuevo"
                row.addView(Empleo.etiqueta(
                    this,
                    if (nuevo) "ENVIADO" else eEt,
                    if (nuevo) 0xFF90A4AE.toInt() else color))
                row.setOnClickListener {
                    // Opens the conversation for this application, titled with the offer's alias.
                    startActivity(Intent(this, ChatActivity::class.java)
                        .putExtra("conv", c.optInt("conv"))
                        .putExtra("titulo", "@${c.optString("alias")}"))
                }
                caja.addView(row)
            }
            root.addView(caja)
        }

        // --- 7) Pie: aviso de seguridad siempre visible ---
        root.addView(
            texto(
                "Las ofertas las publican los perfiles profesionales con el " +
                    "teléfono o el correo comprobados. Si una oferta te pide " +
                    "dinero o datos del banco, denúnciala desde ⋯.",
                11.5f, MUTE
            ).apply { setPadding(dp(4), dp(8), dp(4), 0) })
    }

    /** Tarjeta de un «Busco empleado» en el feed: avatar + puesto + @alias
     *  con oficio y lugar, y una línea con jornada, sueldo y requisitos.
     *  Pie: «📄 Enviar currículum» (o la etiqueta fija «Currículum enviado»
     *  si ya lo mandaste) + «Ver perfil ›» + ⋯ con las opciones de la
     *  oferta. «NUEVA» si se publicó desde la última visita. */
    private fun tarjetaOferta(o: JSONObject, nueva: Boolean): View {
        val caja = tarjeta()
        val fila = android.widget.LinearLayout(this)
        fila.orientation = android.widget.LinearLayout.HORIZONTAL
        fila.gravity = Gravity.CENTER_VERTICAL
        // The cast relies on avatarVista returning a view that already has
        // LinearLayout.LayoutParams; any other params type would throw here.
        fila.addView(avatarVista(Avatar.Info(o.optInt("cuenta"),
            o.optString("alias"), o.optString("avatar"),
            o.optLong("avatar_ver")), 42).apply {
            (layoutParams as android.widget.LinearLayout.LayoutParams)
                .marginEnd = dp(10)
        })
        val textos = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        textos.addView(texto(o.optString("puesto"), 15f, TEXTO, true))
        // oficio and lugar are added only when non-empty. For example, "@ana · Soldadura ·
        // Sevilla" becomes just "@ana" when both are empty.
        textos.addView(texto(
            "@${o.optString("alias")}" +
                    listOf(o.optString("oficio"), o.optString("lugar"))
                        .filter { it.isNotEmpty() }
                        .joinToString("") { " · $it" }, 12.5f, MUTE))
        fila.addView(textos, android.widget.LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (nueva) fila.addView(Empleo.etiqueta(this, "NUEVA", 0xFF1565C0.toInt()))
        caja.addView(fila)
        val partes = listOf(
            o.optString("jornada_txt"),
            o.optString("sueldo")).filter { it.isNotEmpty() }
        val req = o.optJSONArray("requisitos")
        // jornada_txt "Completa", an empty sueldo and requisitos ["carnet B","PRL"] give "Completa
        // · carnet B, PRL".
        val linea = partes.joinToString(" · ") +
                (if (req != null && req.length() > 0)
                    " · " + (0 until req.length())
                        .joinToString(", ") { req.optString(it) } else "")
        caja.addView(texto(linea, 12.5f, TEXTO).apply {
            setPadding(0, dp(6), 0, dp(4)) })
        val pie = android.widget.LinearLayout(this)
        pie.orientation = android.widget.LinearLayout.HORIZONTAL
        // Pie: SIN tu candidatura → «📄 Enviar currículum» (un toque manda
        // tu CV); YA CON CANDIDATURA → la etiqueta fija «✔️ Currículum
        // enviado», sin acción. «Ver perfil ›» y ⋯ siempre.
        val enviada = o.optBoolean("enviada")
        pie.addView(texto(if (enviada) "✔️ Currículum enviado"
                          else "📄 Enviar currículum", 13.5f,
            if (enviada) 0xFF1B5E20.toInt() else 0xFF1565C0.toInt(), true).apply {
            setPadding(0, dp(4), dp(16), dp(4))
            // A click handler is attached only while the CV is unsent, so the green label does
            // nothing. After sending, recargar fetches the server's enviada flag, which switches
            // the label.
            if (!enviada) {
                setOnClickListener { Empleo.enviarCv(this@EmpleoActivity, o)
                    { recargar() } }
            }
        })
        pie.addView(texto("Ver perfil ›", 13.5f, MUTE, true).apply {
            setPadding(0, dp(4), dp(16), dp(4))
            setOnClickListener { startActivity(Intent(
                this@EmpleoActivity, PerfilActivity::class.java)
                .putExtra("alias", o.optString("alias"))) }
        })
        // This empty weighted view takes the free width and pushes the ⋯ button to the right edge.
        pie.addView(android.view.View(this), android.widget.LinearLayout
            .LayoutParams(0, 1, 1f))
        pie.addView(texto("⋯", 20f, MUTE, true).apply {
            setPadding(dp(10), 0, dp(4), 0)
            // Offer options get recargar as their completion callback, so any change they make is
            // refetched.
            setOnClickListener { Empleo.opcionesOferta(
                this@EmpleoActivity, o) { recargar() } }
        })
        caja.addView(pie)
        return caja
    }

    /** Cambia palabras clave, provincia y el aviso por notificación ahí
     *  mismo. */
    private fun cambiarAlerta() {
        val caja = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        caja.addView(texto("¿De qué buscas trabajo? (separado por comas)",
            12.5f, MUTE, true))
        // Both fields start with the current settings: the keywords joined by ", " and the saved
        // province.
        val campoPal = campo("soldador, montador, peón…", false,
            Empleo.palabras(this).joinToString(", "))
        caja.addView(campoPal)
        caja.addView(texto("Provincia (vacío = toda España)", 12.5f, MUTE, true)
            .apply { setPadding(0, dp(10), 0, 0) })
        val campoProv = campo("Sevilla", false, Empleo.provincia(this))
        caja.addView(campoProv)
        val sw = android.widget.Switch(this).apply {
            text = "Avisarme con una notificación"
            setTextColor(TEXTO)
            isChecked = Empleo.avisos(this@EmpleoActivity)
        }
        caja.addView(sw, lp(topDp = 10))
        AlertDialog.Builder(this)
            .setTitle("🔔 Avisos de empleo")
            .setView(caja)
            .setPositiveButton("Guardar") { _, _ ->
                val pals = campoPal.text.toString().split(',')
                    .map { it.trim() }.filter { it.isNotEmpty() }.take(8)
                Empleo.ponerAlerta(this, pals,
                    campoProv.text.toString().trim(), sw.isChecked)
                filtro = ""            // el chip viejo podría ya no existir
                // A refetch is needed because the server query in cargar is built from the saved
                // keywords and province.
                recargar()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Makes two independent requests on a plain thread. Each exception is swallowed and leaves its
     * response null, which the UI step then treats as a failure.
     */
    private fun cargar() {
        val ctx = applicationContext
        val ui = this
        Thread {
            var r: Servidor.Respuesta? = null; var mm: Servidor.Respuesta? = null
            try {
                // The keywords are sent comma-joined and the province as given, both URI-encoded.
                // The same endpoint with "&mias=1" returns the user's own offers and applications.
                r = Servidor.llamar(ctx, "social_ofertas", null, null,
                    "&palabras=${Uri.encode(
                        Empleo.palabras(ctx).joinToString(","))}" +
                    "&provincia=${Uri.encode(
                        Empleo.provincia(ctx))}")
            } catch (_: Exception) {}
            try { mm = Servidor.llamar(ctx, "social_ofertas", null, null, "&mias=1") }
            catch (_: Exception) {}
            val resp = r
            val respMias = mm
            ui.runOnUiThread {
                // The result arrives after the thread finishes, so nothing is drawn if the
                // activity is closing by then.
                if (ui.isFinishing) return@runOnUiThread
                // Both responses must return code 200 before anything is stored. The error text
                // comes from the first response's "error", then the second's, and is "Sin
                // conexión." when neither has one.
                if (resp != null && resp.codigo == 200 &&
                    respMias != null && respMias.codigo == 200) {
                    // A missing "ofertas" array becomes empty rather than null, so construir shows
                    // the empty state instead of loading again.
                    ui.feed = resp.datos.optJSONArray("ofertas") ?: JSONArray()
                    ui.mias = respMias.datos
                    ui.vistoAntes = getSharedPreferences("vaultia", MODE_PRIVATE).getLong("empleo_visto", 0L)
                    ui.construir()
                } else {
                    val root = ui.pantalla("Empleo", "Ofertas de trabajo y currículums",
                        false, null, true)
                    val msg = resp?.datos?.optString("error")
                        ?.takeIf { it.isNotEmpty() }
                        ?: respMias?.datos?.optString("error")?.takeIf { it.isNotEmpty() }
                        ?: "Sin conexión."
                    root.addView(texto(msg, 14f, MUTE))
                    // Retry goes through recargar, which clears the lists and leads construir back
                    // into cargar.
                    root.addView(crearBoton("Volver a intentarlo", 0xFF2E7D32.toInt()) {
                        ui.recargar() }, lp(topDp = 12))
                }
            }
        }.start()
    }

    /**
     * Clearing both lists forces the loading branch and a fresh cargar. filtro is kept unless the
     * caller resets it.
     */
    private fun recargar() { feed = null; mias = null; construir() }

    // Al volver a la pantalla se recarga todo desde el servidor
    override fun onRestart() {
        super.onRestart()
        // Returning from the screens opened here, such as new offer, CV, chat or profile,
        // refetches everything so changes made there appear.
        recargar()
    }
}
