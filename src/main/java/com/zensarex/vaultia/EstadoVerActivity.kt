/*
 * Shows statuses full screen as a slideshow. construir decides which statuses to show, builds the
 * view tree once and fills gente with one entry per person, then mostrar paints the slide at
 * personIndex and stateIndex. A ticker posted every 40 ms on the main handler turns elapsed time
 * into the fraction drawn by barras, and calls siguiente once the slide's duracion is used up.
 * pausar and seguir bank and restart that time through acumulado and empezo. Media slides keep the
 * bar still until a background thread has fetched the file, and every background result checks
 * that the same status is still on screen before touching views.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import org.json.JSONObject

/** Visor de estados. Vale tanto para mis estados (mios=true) como para abrir los de un contacto
 *  (indice de Estados.otros). Toca a la derecha para el siguiente, a la izquierda para el
 *  anterior, y mantén pulsado para pausar. Al pasar a otra persona salta directamente a su
 *  primer estado sin ver. Los de texto duran unos segundos; los multimedia esperan a descifrarse
 *  y, en los vídeos, la barra de progreso se rige por la duración real del clip. */
class EstadoVerActivity : Segura() {
    /**
     * Bound to the main looper so the ticker and its redraws run on the UI thread; onDestroy
     * removes everything posted here.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The author is null both for my own statuses and for the single group of official slides.
     * pintarAbajo and menu tell those two cases apart with the oficial flag.
     */
    private var gente: List<Pair<Social.Miembro?, List<Estados.E>>> = emptyList()  // cada persona con sus estados
    /**
     * Together with stateIndex this must always point at an existing status, because actual() and
     * autor() index the lists directly.
     */
    private var personIndex = 0      // persona mostrada (navegación entre personas)
    private var stateIndex = 0       // estado dentro de la persona
    private var oficial = false      // Estados de Vaultia: son novedades
    private lateinit var avatar: AvatarVista
    private lateinit var logoOficial: FrameLayout   // el anillo con el logo, para los oficiales
    private lateinit var nombre: TextView
    private lateinit var cuando: TextView
    private lateinit var barras: BarrasVista
    private lateinit var contenido: FrameLayout  // el cuadro donde se pinta el estado
    private lateinit var pie: TextView           // el texto que trae el estado
    private lateinit var abajo: LinearLayout     // la cajita de responder + las reacciones
    private var entrada: EditText? = null
    private var video: VideoView? = null
    private var pausado = false
    /**
     * Set in mostrar before a media download starts and cleared only by arrancar, so the ticker
     * idles until the slide has real content or an error.
     */
    private var cargando = false     // mientras se descifra el medio, la barra no corre
    private var pase = 0             // cuenta cada pintado, para que un hilo viejo no toque el nuevo
    override val rehacerAlVolver = false
    /**
     * Official slide i stores i in its JSON, and mostrar and pintarAbajo use that number to look
     * up the version and card here.
     */
    private var novedades: List<Pair<Novedades.Version, Novedades.Tarjeta>> = emptyList()

    /**
     * Wall-clock time when the current running stretch began; it is reset on every start and every
     * resume.
     */
    private var empezo = 0L
    private var acumulado = 0L       // ms consumidos antes de la pausa
    private var duracion = 6000L     // ms de esta diapositiva

    /**
     * Fraction shown = (acumulado + now − empezo) / duracion. For example, with duracion 6000,
     * 2000 ms banked before a pause and 1000 ms since resuming, the bar is at 0.5.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // While paused or loading, the bar is left alone but the runnable still reposts
            // itself, so resuming needs no new post.
            if (!pausado && !cargando) {
                val f = (acumulado + System.currentTimeMillis() - empezo).toFloat() / duracion
                barras.f = f
                // Returns without reposting. siguiente leads to mostrar or finish, and mostrar's
                // arrancar posts a fresh ticker for the next slide.
                if (f >= 1f) { siguiente(); return }
            }
            // 40 ms gives about 25 bar updates per second.
            handler.postDelayed(this, 40)
        }
    }

    public override fun construir() {
        seguro()
        window.statusBarColor = 0xFF000000.toInt()
        // The extras choose one of three sources: official slides, my own statuses starting at
        // "desde", or another person chosen by index into Estados.otros.
        val soyYo = intent.getBooleanExtra("mios", false)
        oficial = intent.getBooleanExtra("oficial", false)
        when {
            oficial -> {
                // Sin novedades que mostrar, se cierra.
                novedades = Novedades.diapositivas(this)
                if (novedades.isEmpty()) { finish(); return }
                // Each official slide becomes one synthetic status with a distinct negative id
                // (-1, -2, …), so the id checks in mostrar still tell slides apart. Its JSON
                // carries type "novedad" and the slide index "i".
                gente = listOf(null to novedades.mapIndexed { i, _ ->
                    Estados.E(-1L - i, 0, 0L, 0L, JSONObject().put("t", "novedad").put("i", i),
                                    0, 0, null, true, "", 0)
                })
                // The official slides are marked as seen as soon as the viewer opens, not slide by
                // slide.
                Novedades.marcarVista(this)
            }
            soyYo -> { gente = listOf(null to Estados.mios); stateIndex = intent.getIntExtra("desde", 0) }
            else -> {
                val todos = Estados.otros
                val silenciados = Estados.silenciados(this)
                // A person index past the end of Estados.otros closes the viewer.
                val elegido = todos.getOrNull(intent.getIntExtra("persona", 0)) ?: run { finish(); return }
                // If the chosen person is silenced, only that person is shown; otherwise silenced
                // people are left out, so moving between people skips them. Example: with A, B
                // (silenced) and C, choosing C gives [A, C] at index 1, and choosing B gives [B].
                val visibles = if (silenciados.contains(elegido.m.cuenta)) listOf(elegido)
                               else todos.filter { !silenciados.contains(it.m.cuenta) }
                gente = visibles.map { it.m to it.estados }
                personIndex = visibles.indexOf(elegido).coerceAtLeast(0)
                // Opening another person starts at their first unseen status.
                stateIndex = primeroSinVer(gente[personIndex].second)
            }
        }
        // Checked before any view exists, so the first actual() call in mostrar always finds an
        // element.
        if (gente.isEmpty() || gente[personIndex].second.isEmpty()) { finish(); return }

        // The content fills the root, and the header and footer added later overlap it at the top
        // and bottom.
        val raiz = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        contenido = FrameLayout(this)
        raiz.addView(contenido, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // --- cabecera + barras (solapada por arriba) ---
        val cab = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(4))
            // A gradient from translucent black to transparent keeps the white header text
            // readable over any photo.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x99000000.toInt(), 0))
        }
        barras = BarrasVista(this)
        // -1 is MATCH_PARENT, giving bars the full width and 3 dp of height.
        cab.addView(barras, LinearLayout.LayoutParams(-1, dp(3)))

        val fila = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8), 0, dp(6)) }
        fila.addView(texto("‹", 30f, 0xFFFFFFFF.toInt()).apply {
            setPadding(dp(4), 0, dp(10), dp(4)); setOnClickListener { finish() }
            contentDescription = "Volver"
        })
        avatar = avatarVista(Avatar.mio(), 38)
        fila.addView(avatar)
        // En los oficiales, el avatar se cambia por el anillo con el logo: son de Vaultia, no de
        // una persona.
        logoOficial = anilloLogo(38, false).apply { visibility = View.GONE }
        fila.addView(logoOficial)
        if (oficial) { avatar.visibility = View.GONE; logoOficial.visibility = View.VISIBLE }
        val info = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, 0, 0) }
        nombre = texto("", 16f, 0xFFFFFFFF.toInt(), true)
        cuando = texto("", 12f, 0xCCFFFFFF.toInt())
        info.addView(nombre); info.addView(cuando)
        // Width 0 with weight 1 lets the name block take the spare space and pushes the menu mark
        // to the right edge.
        fila.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
        fila.addView(texto("⋮", 24f, 0xFFFFFFFF.toInt()).apply {
            setPadding(dp(14), dp(4), dp(10), dp(4))
            setOnClickListener { menu() }
            contentDescription = "Menú"
        })
        cab.addView(fila)
        raiz.addView(cab, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))

        // --- pie: el texto del estado (si lo tiene) y, debajo, la barrita de responder ---
        val cont = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The gradient runs from the bottom up, darkening behind the caption and reply row.
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xAA000000.toInt(), 0))
            setPadding(dp(10), dp(30), dp(10), dp(14))
        }
        pie = texto("", 16f, 0xFFFFFFFF.toInt()).apply {
            gravity = Gravity.CENTER; setPadding(dp(12), dp(6), dp(12), dp(6))
            background = fondo(0x8C000000.toInt(), 10)
        }
        cont.addView(pie, LinearLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(10)
        })
        // pintarAbajo empties and refills this row on every slide.
        abajo = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        cont.addView(abajo, LinearLayout.LayoutParams(-1, -2))
        raiz.addView(cont, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        // --- toques: izquierda anterior, derecha siguiente, mantener pausar ---
        var pulsado = 0L
        contenido.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                // Every touch pauses at once, so keeping a finger down holds the slide.
                MotionEvent.ACTION_DOWN -> { pulsado = System.currentTimeMillis(); pausar() }
                MotionEvent.ACTION_UP -> {
                    // Si estaba escribiendo, no pasamos de estado: cerramos el teclado y listo.
                    val txt = entrada
                    // A tap while the reply box has focus only drops focus and the keyboard, then
                    // resumes the same slide.
                    if (txt != null && txt.hasFocus()) {
                        txt.clearFocus()
                        ocultarTeclado()
                        seguir()
                    } else if (System.currentTimeMillis() - pulsado < 260L) {
                        if (ev.x < v.width / 3f) anterior() else siguiente()
                    } else seguir()
                    // Lets accessibility services see the touch as a click.
                    v.performClick()
                }
                // A cancelled gesture resumes, so the slide is not left paused.
                MotionEvent.ACTION_CANCEL -> seguir()
            }
            // Consuming every event is what makes ACTION_UP reach this listener after ACTION_DOWN.
            true
        }

        setContentView(raiz)
        // onPause and onResume check this flag, so they skip timer work when construir has not run
        // or returned early, while the lateinit views are still unset.
        construido = true
        mostrar()
    }
    private var construido = false

    /** Primer estado no visto de la persona; si ya los vio todos, empieza por el primero. */
    private fun primeroSinVer(lista: List<Estados.E>): Int =
        lista.indexOfFirst { !it.visto }.takeIf { it >= 0 } ?: 0

    /**
     * Both read the current indexes without bounds checks and throw if those indexes are out of
     * range.
     */
    private fun actual(): Estados.E = gente[personIndex].second[stateIndex]
    private fun autor(): Social.Miembro? = gente[personIndex].first

    /** Cierra el teclado (al responder o al tocar el estado). */
    private fun ocultarTeclado() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(contenido.windowToken, 0)
    }

    /** Pinta el estado actual. */
    private fun mostrar() {
        // The previous slide is torn down first: its ticker, its video and its views.
        handler.removeCallbacks(ticker)
        video?.stopPlayback(); video = null
        contenido.removeAllViews()

        val e = actual()
        // An empty object stands in when there is no JSON, so the opt* reads below return empty
        // strings and zeros.
        val c = e.j ?: JSONObject()
        val m = autor()

        // Cabecera
        barras.n = gente[personIndex].second.size
        barras.i = stateIndex
        barras.f = 0f
        avatar.info = if (m == null) Avatar.mio() else Avatar.de(m)
        nombre.text = when {
            oficial -> "Estados de Vaultia ✓"
            m == null -> "Mi estado"
            else -> "@" + m.alias
        }
        // Official slides show version and date from the entry at the same index; other statuses
        // show the relative creation time.
        cuando.text = if (oficial)
            novedades.getOrNull(stateIndex)?.let { (via, _) -> "Novedad · versión ${via.version} · ${Novedades.fecha(via.fecha)}" } ?: ""
        else Estados.hace(e.creado)

        // Pie con el texto que traiga
        val leyenda = c.optString("txt")
        pie.text = leyenda
        // The caption is shown over media only; a text status already uses it as its body.
        pie.visibility = if (leyenda.isNotEmpty() && e.tipo != "texto") View.VISIBLE else View.GONE
        pintarAbajo(e)

        // Contenido
        pausado = false; acumulado = 0L
        when (e.tipo) {
            "novedad" -> {
                // Reads back the slide index stored in the synthetic JSON built in construir.
                val (via, tar) = novedades[c.optInt("i")]
                contenido.background = Novedades.fondo(tar.color)
                contenido.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(30), dp(110), dp(30), dp(150))
                    addView(texto("NOVEDAD · ${via.version}", 13f, 0xE6FFFFFF.toInt(), true))
                    addView(texto(tar.icono, 64f, 0xFFFFFFFF.toInt()).apply { setPadding(0, dp(10), 0, dp(4)) })
                    addView(texto(tar.titulo, 30f, 0xFFFFFFFF.toInt(), true).apply { setLineSpacing(0f, 1.05f) })
                    addView(texto(tar.texto, 18f, 0xFFFFFFFF.toInt()).apply {
                        setPadding(0, dp(12), 0, 0); setLineSpacing(0f, 1.15f)
                    })
                }, FrameLayout.LayoutParams(-1, -1))
                duracion = 7000L; arrancar()
            }
            "texto" -> {
                contenido.background = Estados.fondo(c.optInt("fondo"))
                // Shorter text gets a bigger font: under 60 characters 32 sp, under 160 characters
                // 25 sp, otherwise 19 sp.
                val grande = when { leyenda.length < 60 -> 32f; leyenda.length < 160 -> 25f; else -> 19f }
                contenido.addView(texto(leyenda, grande, 0xFFFFFFFF.toInt(), true).apply {
                    gravity = Gravity.CENTER
                    typeface = Estados.letra(c.optInt("letra"))
                    setPadding(dp(28), dp(90), dp(28), dp(120))
                    setLineSpacing(0f, 1.1f)
                }, FrameLayout.LayoutParams(-1, -1))
                // Example: 100 characters give 3500 + 5500 = 9000 ms; 10 characters give 4050,
                // raised to 5000; 200 characters give 14500, capped at 12000.
                duracion = (3500L + leyenda.length * 55L).coerceIn(5000L, 12000L)
                arrancar()
            }
            else -> {
                // foto / video / gif: primero la miniatura y luego el medio real.
                contenido.setBackgroundColor(0xFF000000.toInt())
                val imagen = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                try {
                    // Decodes the "mini" string with Cripto.deb64. Any failure leaves the image
                    // empty over the black background.
                    val min = Cripto.deb64(c.optString("mini"))
                    if (min.isNotEmpty()) imagen.setImageBitmap(BitmapFactory.decodeByteArray(min, 0, min.size))
                } catch (_: Exception) { }
                contenido.addView(imagen, FrameLayout.LayoutParams(-1, -1))

                val carga = texto("Descifrando…", 14f, 0xFFFFFFFF.toInt()).apply {
                    background = fondo(0x8C000000.toInt(), 14)
                    setPadding(dp(12), dp(6), dp(12), dp(6))
                }
                contenido.addView(carga, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))

                // La barra no avanza mientras descifra.
                cargando = true
                // The background thread gets the application context, not the activity.
                val app = applicationContext
                // The id is captured to check, after the download, that this status is still the
                // one on screen.
                val id = e.id
                val turno = ++pase
                Thread {
                    // Estados.bajar reports progress through the callback. Any exception becomes a
                    // null file and ends in the error message below.
                    val archivo = try { Estados.bajar(app, e) { pct ->
                        runOnUiThread { if (actual().id == id && pase == turno) carga.text = "Descifrando… $pct %" }
                    } } catch (_: Exception) { null }
                    runOnUiThread {
                        if (isFinishing || actual().id != id || pase != turno) return@runOnUiThread   // ya pasaron de largo
                        contenido.removeView(carga)
                        if (archivo == null) {
                            contenido.addView(texto("No se ha podido abrir este estado.", 15f, 0xFFFFFFFF.toInt()).apply { gravity = Gravity.CENTER },
                                FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
                            // A failed download still gets a 3-second slide showing the message,
                            // then the viewer moves on as usual.
                            duracion = 3000L; arrancar(); return@runOnUiThread
                        }
                        when (e.tipo) {
                            "video" -> {
                                // Kept in video so that pausar, seguir, mostrar and onDestroy can
                                // control it.
                                val vv = VideoView(this).also { video = it }
                                contenido.addView(vv, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
                                // Once the clip is prepared, the bar follows its real length. A
                                // 120000 ms clip runs 95000 ms, and a 500 ms clip runs 1000 ms. If
                                // the viewer is paused, the clip is not started, but the timer is
                                // reset.
                                vv.setOnPreparedListener { mp ->
                                    imagen.visibility = View.GONE
                                    // La duración se acota entre 1 y 95 segundos.
                                    duracion = mp.duration.toLong().coerceIn(1000L, 95000L)
                                    if (!pausado) vv.start()
                                    arrancar()
                                }
                                // A playback error turns the slide into a 3-second one; returning
                                // true marks the error as handled.
                                vv.setOnErrorListener { _, _, _ -> duracion = 3000L; arrancar(); true }
                                vv.setVideoPath(archivo.path)
                            }
                            "gif" -> {
                                // When Gif.animado returns null or throws, the still thumbnail
                                // stays.
                                try { Gif.animado(archivo.readBytes())?.let { imagen.setImageDrawable(it) } }
                                catch (_: Exception) { }   // gif raro: queda la miniatura fija
                                duracion = 7000L; arrancar()
                            }
                            "foto" -> {
                                // Una foto de cámara se reduce por potencias de dos antes de pintarla.
                                val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                BitmapFactory.decodeFile(archivo.path, opciones)
                                // Finds the first power of two n where the longest side divided by
                                // 2n is under 1800. For 4000×3000: n=1 gives 2000, not enough, and
                                // n=2 gives 1000, so the photo decodes at 2000×1500. A 3000 px
                                // side already passes at n=1 and decodes at full size.
                                val escala = generateSequence(1) { it * 2 }.first { n ->
                                    maxOf(opciones.outWidth, opciones.outHeight) / (n * 2) < 1800
                                }
                                BitmapFactory.decodeFile(archivo.path, BitmapFactory.Options().apply { inSampleSize = escala })
                                    ?.let { imagen.setImageBitmap(it) }
                                duracion = 6000L; arrancar()
                            }
                        }
                    }
                }.start()
            }
        }

        // De los estados ajenos, marcamos aquí que se ha visto.
        if (m != null && !e.visto && !oficial) { e.visto = true; Estados.visto(this, e) }

        // Bajamos el siguiente medio en segundo plano para que avance sin pestañeo.
        val sig = gente[personIndex].second.getOrNull(stateIndex + 1)
            ?: gente.getOrNull(personIndex + 1)?.second?.firstOrNull()
        if (sig != null && sig.adjunto > 0 && !oficial) {
            val app = applicationContext
            Thread { try { Estados.bajar(app, sig) } catch (_: Exception) { } }.start()
        }
    }

    /** Reacciones rápidas y responder con texto, al pie, en los estados ajenos; los propios
     *  muestran el ojo con las vistas y los oficiales, los botones de novedades. */
    private fun pintarAbajo(e: Estados.E) {
        // entrada is cleared, so the touch handler and onResume never act on the previous slide's
        // field.
        abajo.removeAllViews()
        entrada = null
        if (oficial) {
            // The card matching the current slide; null leaves out the "Probarlo" button.
            val tarjeta = novedades.getOrNull(stateIndex)?.second
            abajo.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Si hay una versión nueva publicada, botón para actualizar desde aquí.
                if (Novedades.hayVersionNueva(this@EstadoVerActivity)) {
                    addView(texto("⬇  Actualizar a la ${Actualizacion.versionPublicada(this@EstadoVerActivity)}", 15f, 0xFF1B5E20.toInt(), true).apply {
                        gravity = Gravity.CENTER; background = fondo(0xFFFFFFFF.toInt(), 12)
                        setPadding(0, dp(11), 0, dp(11))
                        setOnClickListener { pausar(); Actualizar.mostrar(this@EstadoVerActivity) }
                    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
                }
                addView(LinearLayout(this@EstadoVerActivity).apply {
                    // "Probarlo" solo si la tarjeta lleva una acción propia.
                    if (tarjeta != null && tarjeta.accion != "novedades") addView(texto("Probarlo ›", 15f, 0xFFFFFFFF.toInt(), true).apply {
                        gravity = Gravity.CENTER; background = fondo(0x38FFFFFF, 12)
                        setPadding(0, dp(11), 0, dp(11))
                        // Opens the card's action and closes the viewer.
                        setOnClickListener { Novedades.abrir(this@EstadoVerActivity, tarjeta.accion); finish() }
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
                    addView(texto("Todas las novedades", 15f, 0xFFFFFFFF.toInt(), true).apply {
                        gravity = Gravity.CENTER; background = fondo(0x38FFFFFF, 12)
                        setPadding(0, dp(11), 0, dp(11))
                        setOnClickListener {
                            startActivity(Intent(this@EstadoVerActivity, NovedadesActivity::class.java)); finish()
                        }
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                })
            }, LinearLayout.LayoutParams(-1, -2))
            return
        }
        val m = autor()
        if (m == null) {
            // Mis estados: el contador de vistas, que abre el detalle.
            abajo.addView(texto("👁  Visto por ${e.vistos}  ›", 15f, 0xFFFFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(10), 0, dp(10))
                // Passes the current index so the detail screen opens on the same status.
                setOnClickListener { startActivity(Intent(this@EstadoVerActivity, MiEstadoActivity::class.java).putExtra("sel", stateIndex)) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            return
        }
        val campo = EditText(this).apply {
            hint = "Responder a @" + m.alias + "…"; setHintTextColor(0xCCFFFFFF.toInt())
            setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
            background = fondo(0x33000000, 22, 0x99FFFFFF.toInt())
            setPadding(dp(16), dp(10), dp(16), dp(10))
            imeOptions = EditorInfo.IME_ACTION_SEND
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // Al entrar en la caja para escribir, el estado se pausa.
            setOnFocusChangeListener { _, tieneFoco -> if (tieneFoco) pausar() }
            // Only the send action sends; other editor actions return false and get the default
            // handling.
            setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_SEND) { enviar(text.toString().trim()); true } else false
            }
        }
        entrada = campo
        abajo.addView(campo, LinearLayout.LayoutParams(0, -2, 1f))
        // Only the first three reactions are offered. Once one is chosen, the others are dimmed to
        // 0.45 and the chosen one stays fully opaque.
        Estados.reacciones.take(3).forEach { r ->
            abajo.addView(texto(r, 25f, 0xFFFFFFFF.toInt()).apply {
                setPadding(dp(8), dp(2), dp(2), dp(2))
                alpha = if (e.reaccion.isEmpty() || e.reaccion == r) 1f else 0.45f
                contentDescription = "Reaccionar con " + r
                setOnClickListener { reaccionar(r) }
            })
        }
    }

    private fun enviar(t: String) {
        // Does nothing for my own or official slides, which have no author, or for blank text.
        val m = autor() ?: return
        if (t.isEmpty()) return
        val e = actual(); val app = applicationContext
        entrada?.setText(""); entrada?.clearFocus(); ocultarTeclado()
        Thread {
            // A null result from Estados.responder counts as sent; any other value is the error
            // shown. An exception becomes its message, or "Sin conexión." when it has none.
            val ko = try { Estados.responder(app, m, e, t) } catch (ex: Exception) { ex.message ?: "Sin conexión." }
            runOnUiThread {
                Toast.makeText(app, ko ?: ("Enviado a @" + m.alias), Toast.LENGTH_SHORT).show()
                // Resumes the slide after the result, which also undoes the pause caused by
                // focusing the reply box.
                seguir()
            }
        }.start()
    }

    private fun reaccionar(r: String) {
        val m = autor() ?: return
        val e = actual(); val app = applicationContext
        // The reaction is set on the status and the footer is repainted before the network call,
        // so the chosen emoji highlights at once.
        e.reaccion = r   // pintado optimista: el pie se marca al instante, el aviso llega cuando llega
        pintarAbajo(e)
        // The reaction is passed to Estados.visto together with the status before the reply is
        // sent.
        Estados.visto(this, e, r)
        Thread {
            val ko = try { Estados.responder(app, m, e, r) } catch (ex: Exception) { ex.message ?: "Sin conexión." }
            runOnUiThread {
                Toast.makeText(app, ko ?: (r + " enviado a @" + m.alias), Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private fun menu() {
        // Pauses while the menu is open; cancelling the dialog resumes.
        pausar()
        if (oficial) {
            AlertDialog.Builder(this).setItems(arrayOf("📰  Todas las novedades")) { _, _ ->
                startActivity(Intent(this, NovedadesActivity::class.java)); finish()
            }.setOnCancelListener { seguir() }.show()
            return
        }
        val m = autor()
        AlertDialog.Builder(this)
            .setItems(if (m == null) arrayOf("🗑️  Borrar este estado", "👁  Quién lo ha visto")
                      else arrayOf(
                          (if (Estados.silenciados(this).contains(m.cuenta)) "🔔  Quitar el silencio a @" else "🔕  Silenciar los estados de @") + m.alias,
                          "💬  Ir al chat con @" + m.alias)
            ) { _, op ->
                if (m == null) {
                    // After a confirmed delete, gente is rebuilt from Estados.mios and the index
                    // is clamped. Deleting the third of three leaves two statuses and shows index
                    // 1; deleting the last one closes the viewer.
                    if (op == 0) {
                        confirmar("Borrar estado", "Se borra para todos ahora mismo.", "Borrar") {
                            val borrado = actual(); val app = applicationContext
                            Thread {
                                val ko = try { Estados.borrar(app, borrado) } catch (e: Exception) { "Sin conexión." }
                                runOnUiThread {
                                    // On failure the alert is shown and the current slide stays as
                                    // it was.
                                    if (ko != null) { aviso("No se ha podido", ko); return@runOnUiThread }
                                    gente = listOf(null to Estados.mios)
                                    if (Estados.mios.isEmpty()) finish() else {
                                        stateIndex = stateIndex.coerceAtMost(Estados.mios.size - 1); mostrar()
                                    }
                                }
                            }.start()
                        }
                    } else startActivity(Intent(this, MiEstadoActivity::class.java).putExtra("sel", stateIndex))
                } else when (op) {
                    0 -> {
                        // Toggles the silence and tells which way it went. The current list of
                        // people is not rebuilt here.
                        val ahora = Estados.silenciados(this).contains(m.cuenta)
                        Estados.silenciar(this, m.cuenta, !ahora)
                        Toast.makeText(this, if (!ahora) "Silenciado: sus estados irán al final"
                                             else "Ya no está silenciado", Toast.LENGTH_SHORT).show()
                        seguir()
                    }
                    else -> {
                        val app = applicationContext
                        Thread {
                            // Asks the server for the conversation with this alias and opens the
                            // chat only on code 200; any other outcome leaves the viewer as it is.
                            val r = try { Servidor.llamar(app, "social_abrir", JSONObject().put("alias", m.alias)) } catch (e: Exception) { null }
                            runOnUiThread {
                                if (r != null && r.codigo == 200) {
                                    startActivity(Intent(this, ChatActivity::class.java)
                                        .putExtra("conv", r.datos.optInt("conv")).putExtra("titulo", "@" + m.alias))
                                    finish()
                                }
                            }
                        }.start()
                    }
                }
            }
            .setOnCancelListener { seguir() }   // cierra el menú y sigue la historia
            .show()
    }

    // --- barras + ciclo de vida ---
    private fun arrancar() { cargando = false; empezo = System.currentTimeMillis(); acumulado = 0L; handler.removeCallbacks(ticker); handler.post(ticker) }
    /**
     * Banks elapsed time only when not loading, because empezo is stale until arrancar runs;
     * repeated calls do nothing.
     */
    private fun pausar() { if (!pausado) { if (!cargando) acumulado += System.currentTimeMillis() - empezo; pausado = true; video?.pause() } }
    /**
     * Starts a new running stretch on top of the banked time; with 2000 ms banked, the bar
     * continues from 2000 ms.
     */
    private fun seguir() { if (pausado) { empezo = System.currentTimeMillis(); pausado = false; video?.start() } }
    /**
     * Order: next status of this person, then the next person's first unseen status, then close
     * when nothing is left.
     */
    private fun siguiente() {
        val lista = gente[personIndex].second
        when {
            stateIndex + 1 < lista.size -> { stateIndex++; mostrar() }
            personIndex + 1 < gente.size -> { personIndex++; stateIndex = primeroSinVer(gente[personIndex].second); mostrar() }
            else -> finish()
        }
    }
    /**
     * Going back to the previous person starts at their first status; at the very first slide,
     * mostrar just restarts the current one.
     */
    private fun anterior() {
        when {
            stateIndex > 0 -> { stateIndex--; mostrar() }
            personIndex > 0 -> { personIndex--; stateIndex = 0; mostrar() }
            else -> mostrar()
        }
    }
    /**
     * Pauses the slide and any video while the activity is in the background.
     */
    override fun onPause() { super.onPause(); if (construido) pausar() }
    /**
     * If the reply box has focus, the slide stays paused until the user taps or sends.
     */
    override fun onResume() { super.onResume(); if (construido) { if (entrada?.hasFocus() == true) return; seguir() } }
    /**
     * Removes every pending post, the ticker included, so nothing runs after the activity is gone.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null); video?.stopPlayback() }
}
