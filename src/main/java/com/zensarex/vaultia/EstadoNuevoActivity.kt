/*
 * Composes and publishes a status: either text on a coloured background with a chosen font, or a
 * photo, video or GIF with an optional caption, plus who may see it. construir builds the screen
 * once; every change of format, colour or font goes through pintarPrevia, and every change of
 * audience goes through Estados and then pintarQuien. Media arrive by three paths: the GIF panel,
 * gallery or camera results in onActivityResult, or a downloaded GIF. Each path sets tipo, uri and
 * gifBytes before pintarPrevia runs. publicar copies that state and builds the body and media file
 * on a worker thread, then hands them to Estados.publicar.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import java.io.File

import org.json.JSONObject

/** Publicar un estado: texto sobre un fondo de color, foto, vídeo o GIF, con la
 *  elección de quién lo ve. Se cifra de punta a punta y se borra a las 24 horas. */
class EstadoNuevoActivity : Segura() {

    override val rehacerAlVolver: Boolean = false

    /**
     * Current format, one of "texto", "foto", "video" or "gif". Every format check in pintarPrevia
     * and publicar compares against these exact strings.
     */
    private var tipo = "texto"
    /**
     * Selection set shared with the format chip row; its callback reads only the first element to
     * choose the format.
     */
    private val tipos = mutableSetOf("texto")
    private var uri: Uri? = null
    private var gifRes: Gif.Res? = null
    /**
     * Non-null only once a GIF has been downloaded; choosing a photo or video resets it to null,
     * and publicar uses it to decide whether a GIF is ready.
     */
    private var gifBytes: ByteArray? = null
    /**
     * Index into Estados.FONDOS; 0 is the first colour and is selected at start.
     */
    private var colorFondo = 0
    private var letraSel = 0
    /**
     * Guards publicar against a second tap while a publication is still running on its worker
     * thread.
     */
    private var publicando = false

    private lateinit var previa: FrameLayout
    private lateinit var editor: EditText
    private lateinit var img: ImageView
    private lateinit var colores: LinearLayout
    private lateinit var letras: LinearLayout
    private lateinit var pieCampo: EditText
    private lateinit var quienTxt: TextView
    private lateinit var boton: Button
    private lateinit var estado: TextView

    override fun construir() {
        boton = crearBoton("Publicar estado  ➤", 0xFF2E7D32.toInt()) { publicar() }

        val raiz = pantalla(
            "Nuevo estado", "Se borra a las 24 horas",
            scroll = true, boton = boton
        )

        // Zona de composición: la previa del formato con el editor encima. Para
        // vídeo, foto o GIF aquí se ve el medio.
        previa = FrameLayout(this).apply {
            clipToOutline = true
            elevation = dp(2).toFloat()
        }
        // El editor es el estado: centrado en la previa, sin caja, como si se
        // escribiera directamente sobre el color de fondo.
        editor = EditText(this).apply {
            hint = "Escribe tu estado…"
            setHintTextColor(0xCCFFFFFF.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 26f
            gravity = Gravity.CENTER
            background = null
            setPadding(dp(18), dp(18), dp(18), dp(18))
            filters = arrayOf(InputFilter.LengthFilter(700))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        img = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
            // Tapping the media preview reopens the picker for the current format, so the user can
            // replace the photo, video or GIF.
            setOnClickListener { elegirTipo(tipo) }
        }
        // The image is added before the editor so the editor draws on top of it; pintarPrevia then
        // hides whichever one the format does not use.
        previa.addView(img, FrameLayout.LayoutParams(-1, -1))
        previa.addView(editor, FrameLayout.LayoutParams(-1, -1))
        raiz.addView(previa, LinearLayout.LayoutParams(-1, dp(320)).apply { bottomMargin = dp(10) })

        raiz.addView(chips(listOf(
            "texto" to "Aa Texto", "foto" to "📷 Foto",
            "video" to "🎬 Vídeo", "gif" to "🎞️ GIF"
        ), tipos, false) {
            // Selecting a chip does not set tipo directly; elegirTipo only sets it for text or
            // once a medium has actually been chosen or downloaded.
            elegirTipo(tipos.first())
        })

        // Los colores del fondo del estado de texto.
        colores = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(2), dp(6), 0, dp(6)) }
        raiz.addView(colores)
        // Las tipografías de la letra del estado de texto.
        letras = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        letras.addView(texto("Letra:", 13f, MUTE)
            .apply { setPadding(0, 0, dp(8), 0) })
        // Holds the selected font index as a string; "0" matches the initial letraSel of 0.
        val getLetra = mutableSetOf("0")
        letras.addView(
            chips(Estados.LETRAS.mapIndexed { i, nombre -> i.toString() to nombre },
                getLetra, false) {
                letraSel = getLetra.first().toInt(); pintarPrevia()
            }
        )
        raiz.addView(letras)
        pieCampo = campo("Añade un texto (opcional)", false).apply { visibility = View.GONE
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(300)) }
        raiz.addView(pieCampo, lp(abajo = 6))
        // Paints the colour strip and preview once, for the initial text format.
        pintarColores(); pintarPrevia()

        // «QUIÉN LO VE»
        val ajustes = tarjeta()
        ajustes.addView(texto("¿Quién lo ve?", 16f, TEXTO, true))
        val grupo = RadioGroup(this)
        listOf(
            "Mis contactos de Vaultia", "Mis contactos excepto…", "Solo con… (elige personas)"
        ).forEachIndexed { i, nombre ->
            grupo.addView(RadioButton(this).apply {
                // Ids are 100 plus the mode, so the listener recovers the mode as id minus 100;
                // for example, «Solo con…» is index 2, id 102, mode 2.
                id = 100 + i; text = nombre; textSize = 15f; setTextColor(TEXTO)
            })
        }
        // Starts on the mode already saved in Estados, not always on the first option.
        grupo.check(100 + Estados.quien(this))
        // Reverting the selection after a cancelled dialog calls grupo.check, which fires the
        // listener again; this flag makes that second call return early instead of reopening the
        // dialog.
        var saltarCheck = false
        grupo.setOnCheckedChangeListener { _, id ->
            if (saltarCheck) return@setOnCheckedChangeListener
            val modo = id - 100
            if (modo == 0) {                 // «mis contactos» no necesita listas
                Estados.ponerQuien(this, 0, emptySet())
                pintarQuien()
            } else elegirPersonas(modo) {     // se cancela: vuelve al modo anterior
                // Restores the radio button of the mode still stored in Estados, since a cancelled
                // choice never reaches ponerQuien.
                saltarCheck = true; grupo.check(100 + Estados.quien(this)); saltarCheck = false
            }
        }
        ajustes.addView(grupo)
        quienTxt = texto("", 12.5f, MUTE).apply { setPadding(0, dp(4), 0, 0) }
        ajustes.addView(quienTxt)
        raiz.addView(ajustes)

        estado = texto("", 13.5f, 0xFF1B5E20.toInt(), true)
            .apply { gravity = Gravity.CENTER; setPadding(0, dp(6), 0, 0) }
        raiz.addView(estado)
        pintarQuien()

        // Si la configuración de las listas de contactos no se ha cargado todavía,
        // se baja en segundo plano y luego se vuelve a pintar.
        if (Estados.cargadoEn == 0L) Thread {
            try { Estados.cargar(applicationContext) } catch (e: Exception) { Fallos.anotar(e) }
            // Skips the repaint if the screen is already closing.
            runOnUiThread { if (!isFinishing) pintarQuien() }
        }.start()
    }

    /** Pinta la cinta de colores de fondo y marca el elegido. */
    private fun pintarColores() {
        colores.removeAllViews()
        Estados.FONDOS.indices.forEach { i ->
            colores.addView(View(this).apply {
                background = Estados.fondo(i, dp(16).toFloat()).also {
                    // Only the selected colour gets a stroke, white on the dark theme and green
                    // otherwise.
                    if (i == colorFondo) it.setStroke(
                        dp(3), if (Tema.oscuro) 0xFFFFFFFF.toInt() else 0xFF1B5E20.toInt()
                    )
                }
                // Selecting a colour repaints the strip, to move the stroke, and the preview, to
                // change the background.
                setOnClickListener { colorFondo = i; pintarColores(); pintarPrevia() }
                contentDescription = "Color ${i + 1}"
            }, LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(10) })
        }
    }

    /** Pinta la zona de composición según el formato: con texto, el color de fondo
     *  con el editor encima, los colores y las letras; con un medio, la foto, el
     *  vídeo o el GIF y el campo del pie. */
    private fun pintarPrevia() {
        val esTexto = tipo == "texto"
        // Media formats use a fixed dark background behind the image instead of the chosen colour.
        previa.background = if (esTexto) Estados.fondo(colorFondo, dp(18).toFloat())
        else fondo(0xFF263238.toInt(), 18)
        editor.visibility = if (esTexto) View.VISIBLE else View.GONE
        editor.typeface = Estados.letra(letraSel)
        img.visibility = if (esTexto) View.GONE else View.VISIBLE
        colores.visibility = if (esTexto) View.VISIBLE else View.GONE
        letras.visibility = if (esTexto) View.VISIBLE else View.GONE
        pieCampo.visibility = if (esTexto) View.GONE else View.VISIBLE
    }

    /** Explica en palabras qué lista de contactos quedó elegida (y cuántas personas
     *  recibirán el estado). Sale siempre, también para «todos mis contactos». */
    private fun pintarQuien() {
        val modo = Estados.quien(this)
        val lista = Estados.quienLista(this)
        val cuantas = Estados.destinatarios(this).size
        // Lists only the contacts whose account is in the saved list, as @alias separated by
        // commas.
        val nombres = Estados.contactos.filter { it.cuenta in lista }
            .joinToString(", ") { "@${it.alias}" }
        val detalle = when (modo) {
            1 -> "Excepto: $nombres\n"
            2 -> "Solo: $nombres\n"
            else -> ""
        }
        val alcance = when {
            // Before the lists load, the count line is left out rather than showing a misleading
            // zero.
            Estados.cargadoEn == 0L -> ""
            Estados.contactos.isEmpty() ->
                "Aún no tienes chats de uno a uno: de momento solo lo verás tú.\n"
            else -> "Lo verán $cuantas ${if (cuantas == 1) "persona" else "personas"}.\n"
        }
        quienTxt.text = "$detalle$alcance🔒 Cifrado de punta a punta · se borra solo a las 24 horas"
    }

    /** Lista multiselección con los contactos; si ya se había elegido esta misma
     *  lista, se parte de ella. */
    private fun elegirPersonas(modo: Int, fallo: () -> Unit) {
        val todos = Estados.contactos
        // Without contacts, neither restricted mode can be filled, so the caller's fallo callback
        // puts the radio group back.
        if (todos.isEmpty()) {
            aviso("Sin contactos",
                "Los estados se enseñan a las personas con las que tienes un chat de uno a uno en Vaultia.")
            fallo(); return
        }
        // A saved list is reused only if it belongs to the same mode; switching from «excepto» to
        // «solo» starts with nothing ticked.
        val guardada = if (Estados.quien(this) == modo) Estados.quienLista(this) else emptySet()
        val marcas = BooleanArray(todos.size) { todos[it].cuenta in guardada }
        AlertDialog.Builder(this)
            .setTitle(if (modo == 1) "¿A quién NO se lo enseño?" else "¿A quién se lo enseño?")
            .setMultiChoiceItems(
                todos.map { "@${it.alias}" }.toTypedArray(), marcas
            ) { _, each, quiere -> marcas[each] = quiere }
            .setPositiveButton("Hecho") { _, _ ->
                Estados.ponerQuien(this, modo, todos.filterIndexed { i, _ -> marcas[i] }
                    .map { it.cuenta }.toSet())
                pintarQuien()
            }
            .setNegativeButton("Cancelar") { _, _ -> fallo() }
            .setOnCancelListener { fallo() }
            .show()
    }

    private fun elegirTipo(t: String) {
        when (t) {
            "texto" -> { tipo = "texto"; pintarPrevia() }
            "gif" -> Gif.panel(this) { g ->
                estado.text = "Preparando el GIF…"
                // The download runs off the main thread; the previous medium stays in place until
                // it succeeds.
                Thread {
                    val bytes = Gif.bajar(applicationContext, g.gif)
                    runOnUiThread {
                        estado.text = ""
                        if (bytes == null) {
                            aviso("No se ha podido",
                                "No se ha podido bajar ese GIF. Prueba con otro.")
                            return@runOnUiThread
                        }
                        // Switching to GIF clears uri, so the photo or video branches of publicar
                        // no longer apply.
                        gifRes = g; gifBytes = bytes; tipo = "gif"; uri = null
                        Gif.animado(bytes)?.let { img.setImageDrawable(it) }
                        // GIFs are shown whole with FIT_CENTER, whereas photos and videos use
                        // CENTER_CROP.
                        img.scaleType = ImageView.ScaleType.FIT_CENTER
                        pintarPrevia()
                    }
                }.start()
            }
            "foto" -> AlertDialog.Builder(this).setItems(arrayOf("🖼️  Foto de la galería", "📷  Hacer una foto")) { _, opcion ->
                try { if (opcion == 0) galeria("image/*", 21)
                    else startActivityForResult(camara(Intent(MediaStore.ACTION_IMAGE_CAPTURE), "estado.jpg"), 23)
                } catch (e: Exception) { aviso("No se puede", "No hay ninguna app en el móvil para eso.") }
            }.show()
            "video" -> AlertDialog.Builder(this).setItems(arrayOf("🎞️  Vídeo de la galería", "🎥  Grabar un vídeo")) { _, opcion ->
                try { if (opcion == 0) galeria("video/*", 22)
                    else startActivityForResult(camara(Intent(MediaStore.ACTION_VIDEO_CAPTURE), "estado.mp4")
                        .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 90)
                        .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1), 24)
                } catch (e: Exception) { aviso("No se puede", "No hay ninguna app en el móvil para eso.") }
            }.show()
        }
    }

    /** Selector de la galería: el selector de fotos del sistema en API 33+ y,
     *  antes, <i>ACTION_GET_CONTENT</i> limitado a archivos que se puedan abrir. */
    private fun galeria(tipoMime: String, codigo: Int) {
        val intent = if (Build.VERSION.SDK_INT >= 33)
            Intent(MediaStore.ACTION_PICK_IMAGES).setType(tipoMime)
        else Intent(Intent.ACTION_GET_CONTENT).setType(tipoMime)
                .addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, codigo)
    }

    /** Prepara el intent de la cámara para que escriba la foto o el vídeo en el
     *  archivo de CamaraProvider, con permiso de lectura y escritura sobre su URI. */
    private fun camara(intent: Intent, nombre: String): Intent {
        // Deletes any earlier capture with the same name first, so an old file is never taken as
        // the new result.
        CamaraProvider.archivo(this, nombre).delete()
        val destino = CamaraProvider.uri(this, nombre)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destino)
        // Putting the URI in ClipData lets the grant flags reach the camera app that receives the
        // output URI.
        intent.setClipData(ClipData.newRawUri("", destino))
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    @Deprecated("Activity del framework")
    override fun onActivityResult(codigo: Int, resultado: Int, datos: Intent?) {
        super.onActivityResult(codigo, resultado, datos)
        // A cancelled picker or camera leaves the current state untouched.
        if (resultado != RESULT_OK) return
        // Las cámaras escriben en el archivo que se les indicó; el resto devuelve URI.
        val u = when (codigo) {
            // Camera results carry no useful URI, so the file written under the fixed name is read
            // back instead.
            23 -> Uri.fromFile(CamaraProvider.archivo(this, "estado.jpg"))
            24 -> Uri.fromFile(CamaraProvider.archivo(this, "estado.mp4"))
            else -> datos?.data
        } ?: return
        val video = codigo == 22 || codigo == 24
        // Choosing a photo or video drops the downloaded GIF bytes, so the GIF branch of publicar
        // is no longer taken.
        uri = u; tipo = if (video) "video" else "foto"; gifBytes = null
        img.scaleType = ImageView.ScaleType.CENTER_CROP
        img.setImageDrawable(null)                 // fuera el resto de cualquier GIF
        pintarPrevia()                             // la miniatura sale en unos instantes
        Thread {
            val mini = try {
                if (video) MediaMetadataRetriever().run {
                    // For video, the frame at time 0 becomes the thumbnail, and the retriever is
                    // released even if reading fails.
                    try { setDataSource(applicationContext, u); getFrameAtTime(0) } finally { release() }
                } else EstadoMedios.leer(applicationContext, u, 900)
            } catch (e: Exception) { null }
            // The thumbnail is applied only if uri still points to this pick; a later pick makes
            // it stale and it is dropped.
            runOnUiThread { if (mini != null && uri == u) img.setImageBitmap(mini) }
        }.start()
    }

    private fun publicar() {
        if (publicando) return
        // For text, the editor holds the status itself; for media, pieCampo holds an optional
        // caption.
        val pie = (if (tipo == "texto") editor else pieCampo).text.toString().trim()
        if (tipo == "texto" && pie.isEmpty())
            return aviso("Falta el texto",
                "Escribe algo para tu estado, o elige una foto, un vídeo o un GIF.")
        // A photo or video without a chosen file reopens the picker instead of publishing.
        if ((tipo == "foto" || tipo == "video") && uri == null) return elegirTipo(tipo)
        if (tipo == "gif" && gifBytes == null) return elegirTipo("gif")
        if (!Ajustes.licenciaVigente(this))
            return aviso("Licencia",
                "Tu prueba de Vaultia ha terminado: para publicar estados activa la licencia.")
        publicando = true
        boton.isEnabled = false
        estado.text = "Preparando…"
        val ctx = applicationContext
        // The state is copied at tap time so that later changes on screen cannot alter what the
        // worker thread sends.
        val tipoS = tipo; val uriS = uri; val gifResS = gifRes; val gifS = gifBytes
        val colorS = colorFondo; val letraS = letraSel
        Thread {
            val error = try {
                // Ensures the contact lists are loaded, even if the background load in construir
                // has not finished.
                if (Estados.cargadoEn == 0L) Estados.cargar(ctx)
                val (cuerpo, medio) = when (tipoS) {
                    "texto" -> JSONObject().put("t", "texto").put("txt", pie)
                        .put("fondo", colorS).put("letra", letraS) to null
                    "foto" -> EstadoMedios.foto(ctx, uriS!!)
                    "video" -> EstadoMedios.video(ctx, uriS!!) { m -> runOnUiThread { estado.text = m } }
                    else -> {   // GIF: se guarda en el caché y se manda con su miniatura y su tamaño
                        val dir = File(ctx.cacheDir, "estados").apply { mkdirs() }
                        // nanoTime gives every sent GIF its own cache file name.
                        val arch = File(dir, "envio_${System.nanoTime()}.gif")
                        arch.writeBytes(gifS!!)
                        // decodeByteArray yields a still frame for the thumbnail; if it cannot be
                        // decoded, mini is an empty string.
                        val mini = BitmapFactory.decodeByteArray(gifS, 0, gifS.size)?.let { EstadoMedios.mini(it) } ?: ""
                        JSONObject().put("t", "gif").put("mini", mini)
                            .put("ancho", gifResS?.ancho ?: 0).put("alto", gifResS?.alto ?: 0) to arch
                    }
                }
                // For media, a non-empty caption is added to the body under the same "txt" key
                // that text statuses use.
                if (tipoS != "texto" && pie.isNotEmpty()) cuerpo.put("txt", pie)
                runOnUiThread { estado.text = "Cifrando y publicando…" }
                // The try's value is whatever Estados.publicar returns: null is treated as
                // success, "401" calls Sync.expulsar, and any other string is shown to the user.
                Estados.publicar(ctx, cuerpo, medio) { n ->
                    runOnUiThread { estado.text = "Cifrando y publicando… $n %" }
                }
            } catch (e: Exception) { e.message ?: "No se ha podido preparar." }
            runOnUiThread {
                // The button and flag are reset on every outcome, so the user can retry after a
                // failure.
                publicando = false; boton.isEnabled = true; estado.text = ""
                if (error == null) {
                    Toast.makeText(ctx, "Estado publicado: se borra a las 24 horas", Toast.LENGTH_SHORT).show()
                    finish()
                } else if (error == "401") Sync.expulsar(ctx)
                else aviso("No se ha publicado", error)
            }
        }.start()
    }
}
