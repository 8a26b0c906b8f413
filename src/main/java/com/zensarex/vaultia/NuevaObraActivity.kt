/*
 * Builds the form that publishes a finished job to the user's professional card: photos, title,
 * service and place, plus a before-and-after flag. Every photo, whether taken with the camera,
 * picked from the gallery or brought in from a saved job, is decoded and passed through
 * Obras.limpiar on a background thread, and only the resulting bytes are kept in the list. The
 * screen is rebuilt from the fields on every change, so typed text is copied back into them first.
 * Publishing uploads the photos one at a time, then sends the record with the returned photo ids.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

// Publicar un trabajo en tu tarjeta profesional: varias fotos (cada una se
// limpia en el móvil antes de subirse), un título corto y el tipo de trabajo.
// Puede rellenarse sola desde un trabajo guardado en el módulo Trabajo.
class NuevaObraActivity : Segura() {

    /**
     * The request codes let onActivityResult tell a camera capture from a gallery pick.
     */
    private val CAMARA = 71
    private val GALERIA = 72

    /**
     * Changed only on the UI thread. Both loaders and the add tiles keep it at six items or fewer.
     */
    private val fotos = mutableListOf<ByteArray>()   // ya limpiadas, listas para subir
    private var titulo = ""
    private var servicio = ""
    private var lugar = ""
    private var antesDespues = false
    /**
     * True while background threads are cleaning photos. It shows a notice and blocks publishing
     * until those photos are in the list.
     */
    private var preparando = false
    /** Number of photo loads still running; preparando stays true until it is back to zero. */
    private var cargando = 0

    override val rehacerAlVolver = false

    // El texto que se está escribiendo vive en los campos: se recoge antes de
    // rehacer la pantalla, por las fotos o los chips.
    private fun recoger() {
        // A field that is missing from the view tree yields null, so its stored value is kept
        // rather than cleared.
        fun valor(tag: String) = window.decorView.findViewWithTag<EditText>(tag)?.text?.toString()?.trim()
        valor("titulo")?.let { titulo = it }
        valor("servicio")?.let { servicio = it }
        valor("lugar")?.let { lugar = it }
    }

    /**
     * Runs again after every change (a photo removed, a chip tapped, the checkbox toggled) and
     * rebuilds all views from the fields. Handlers therefore call recoger() before changing state.
     */
    override fun construir() {
        val pantalla = pantalla("Nuevo trabajo", "Para tu tarjeta profesional", conScroll = true,
            accionFija = crearBoton("📸  Publicar en mi tarjeta", 0xFFB9531A.toInt()) { publicar() })

        // Atajo: trabajos guardados en el módulo Trabajo que tienen fotos.
        val conFotos = Trabajo.trabajos().filter { (it.optJSONArray("fotos")?.length() ?: 0) > 0 }
        if (conFotos.isNotEmpty()) {
            pantalla.addView(fila(0xFF00695C.toInt(), "⏱️", "Traer de mis trabajos",
                "Elige uno del módulo Trabajo con sus fotos",
                onClick = { traer(conFotos) }))
        }

        // --- Fotos -------------------------------------------------------------
        pantalla.addView(seccion("Fotos (hasta 6)"))
        val cuadricula = GridLayout(this).apply { columnCount = 4 }
        // The screen width, less dp(46), is split into four equal square cells. Integer division
        // drops any remainder.
        val ancho = (resources.displayMetrics.widthPixels - dp(46)) / 4
        fotos.forEachIndexed { i, bytes ->
            val celda = FrameLayout(this)
            val img = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = fondo(LINEA, 9)
                clipToOutline = true
                // A sample size of 8 decodes a thumbnail at one eighth of the width and height, so
                // the grid does not hold full-size bitmaps in memory.
                val opts = BitmapFactory.Options().apply { inSampleSize = 8 }
                setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts))
            }
            celda.addView(img, FrameLayout.LayoutParams(ancho, ancho))
            // Only the first two photos get badges, because the checkbox text defines photo one as
            // before and photo two as after.
            if (antesDespues && i < 2) {
                celda.addView(texto(if (i == 0) "ANTES" else "DESPUÉS", 9.5f, 0xFFFFFFFF.toInt(), true).apply {
                    background = fondo(if (i == 0) 0xAA000000.toInt() else 0xFF2E7D32.toInt(), 6)
                    setPadding(dp(4), dp(1), dp(4), dp(1))
                }, FrameLayout.LayoutParams(-2, -2).apply { setMargins(dp(4), dp(4), 0, 0) })
            }
            val quitar = texto("✕", 13f, 0xFFFFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER
                background = fondo(0xAA000000.toInt(), 11)
                // The captured index is valid because the whole grid is rebuilt right after
                // removal, so the remaining cells get fresh indices.
                setOnClickListener { recoger(); fotos.removeAt(i); construir() }
            }
            celda.addView(quitar, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.END or Gravity.TOP)
                .apply { setMargins(0, dp(3), dp(3), 0) })
            cuadricula.addView(celda, GridLayout.LayoutParams().apply {
                width = ancho; height = ancho; setMargins(0, 0, dp(6), dp(6))
            })
        }
        // Hueco para añadir más.
        if (fotos.size < 6) {
            listOf(Triple("📷", "Cámara", { camara() }), Triple("🖼️", "Galería", { galeria() }))
                .forEach { (emoji, etiqueta, accion) ->
                    cuadricula.addView(LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        background = fondo(TARJETA, 9, 0xFFB0BEC5.toInt())
                        addView(texto(emoji, 20f, TEXTO).apply { gravity = Gravity.CENTER })
                        addView(texto(etiqueta, 11.5f, MUTE, true).apply { gravity = Gravity.CENTER })
                        setOnClickListener { recoger(); accion() }
                    }, GridLayout.LayoutParams().apply {
                        width = ancho; height = ancho; setMargins(0, 0, dp(6), dp(6))
                    })
                }
        }
        pantalla.addView(cuadricula)
        if (preparando) pantalla.addView(texto("Preparando las fotos…", 12.5f, MUTE))

        // --- El trabajo --------------------------------------------------------
        pantalla.addView(seccion("Título"))
        pantalla.addView(campo("Reja de ventana con forja", buscar = false, valor = titulo).apply { tag = "titulo" })

        pantalla.addView(seccion("Servicio"))
        pantalla.addView(campo("Rejas, cancelas…", buscar = false, valor = servicio).apply { tag = "servicio" })
        val servicios = Ficha.misServicios
        if (servicios.isNotEmpty()) {
            pantalla.addView(FlowLayout(this).apply {
                servicios.forEach { s ->
                    addView(texto(s, 13f, CHIP_TEXTO).apply {
                        background = fondo(CHIP_FONDO, 14, CHIP_BORDE)
                        setPadding(dp(10), dp(5), dp(10), dp(5))
                        // Tapping a chip replaces the service text. recoger() runs first so the
                        // title and place being typed survive the rebuild.
                        setOnClickListener { recoger(); servicio = s; construir() }
                    })
                }
            }, lp(marVer = 6))
        }

        pantalla.addView(seccion("Pueblo y fecha"))
        pantalla.addView(campo("Morón · octubre 2026", buscar = false, valor = lugar).apply { tag = "lugar" })

        pantalla.addView(CheckBox(this).apply {
            text = "Es un antes y después (la 1.ª foto es el antes y la 2.ª el después)"
            setTextColor(TEXTO)
            isChecked = antesDespues
            setOnCheckedChangeListener { _, v -> recoger(); antesDespues = v; construir() }
        }, lp(marVer = 8))

        pantalla.addView(texto("🛡️ Antes de publicar, la app vuelve a guardar cada foto sin la ubicación ni la fecha que llevan escondidas. Evita que salgan caras, matrículas o números de casa.",
            12.5f, 0xFF6D4C00.toInt()).apply {
            background = fondo(0xFFFFF8E1.toInt(), 12)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }, lp(marVer = 8))
    }

    // Trae un trabajo guardado: sus fotos (se limpian al traerlas) y su texto como título.
    private fun traer(trabajos: List<JSONObject>) {
        // Each entry shows the short date, up to 60 characters of the job text and the number of
        // photos it holds.
        AlertDialog.Builder(this)
            .setTitle("⏱️ ¿Qué trabajo traes?")
            .setItems(trabajos.map { t ->
                (fechaCorta(t.optLong("cuando")) + " · " + t.optString("texto").take(60)
                        + "  📷 " + (t.optJSONArray("fotos")?.length() ?: 0))
            }.toTypedArray()) { _, pos ->
                recoger()
                val t = trabajos[pos]
                // The title is only filled in when the user has not typed one. It takes the first
                // line of the text, cut to 100 characters.
                if (titulo.isEmpty()) titulo = t.optString("texto").lineSequence().first().take(100)

                val lista = t.optJSONArray("fotos") ?: JSONArray()
                // The notice is shown before the thread starts, and publish() refuses to run while
                // it is set.
                cargando++
                preparando = true
                construir()
                val app = applicationContext
                // Las fotos se leen y limpian fuera del hilo principal; solo caben 6.
                Thread {
                    val listas = mutableListOf<ByteArray>()
                    for (i in 0 until lista.length()) {
                        val fotoJpg = Fotos.jpeg(app, lista.getString(i))
                        // A photo that cannot be read or decoded, or that limpiar rejects (null),
                        // is skipped without an error message.
                        val listas1 = fotoJpg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { Obras.limpiar(it) }
                        if (listas1 != null) listas.add(listas1)
                    }
                    runOnUiThread {
                        cargando--
                        preparando = cargando > 0
                        // All photos of the job are processed, but only as many are added as fit
                        // under six. With four already present and five brought in, only two are
                        // kept.
                        listas.forEach { if (fotos.size < 6) fotos.add(it) }
                        construir()
                    }
                }.start()
            }
            .show()
    }

    private fun camara() {
        if (fotos.size >= 6) return
        val backend = CamaraProvider.archivo(this, "obra.jpg")
        // The old capture is deleted, so the file read after RESULT_OK cannot be a leftover from a
        // previous shot.
        backend.delete()
        val imagen = CamaraProvider.uri(this, "obra.jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, imagen)
            .apply {
                // The ClipData, together with the grant flags, gives the camera app read and write
                // access to the output URI.
                clipData = ClipData.newRawUri("", imagen)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        try { startActivityForResult(intent, CAMARA) }
        catch (e: Exception) { aviso("Sin cámara", "No hay ninguna app de cámara en este móvil.") }
    }

    private fun galeria() {
        // On API 33 and later the system photo picker is used. Its limit never goes below 2, so
        // with five photos present the user may pick two, and onActivityResult keeps only the one
        // that fits.
        val intent = if (Build.VERSION.SDK_INT >= 33)
            Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
                .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxOf(2, 6 - fotos.size))
        else Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, GALERIA)
    }

    @Deprecated("Activity del framework")
    override fun onActivityResult(codigo: Int, resultado: Int, datos: Intent?) {
        super.onActivityResult(codigo, resultado, datos)
        if (resultado != Activity.RESULT_OK) return
        val uris = mutableListOf<Uri>()
        // The camera result is read from the file the camera was told to write, not from the
        // returned Intent.
        if (codigo == CAMARA) uris.add(Uri.fromFile(CamaraProvider.archivo(this, "obra.jpg")))
        else if (codigo == GALERIA) {
            val clip = datos?.clipData
            // A multiple selection arrives in clipData. A single pick may come only in data.
            if (clip != null) for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
            else datos?.data?.let { uris.add(it) }
        } else return
        if (uris.isEmpty()) return

        cargando++
        preparando = true
        construir()
        val app = applicationContext
        Thread {
            val listas = mutableListOf<ByteArray>()
            var error: String? = null
            // At most six URIs are processed. A failure on one photo does not stop the others, and
            // only the last error message is kept for the notice.
            uris.take(6).forEach { uri ->
                try {
                    // leerImagen is given 1600 for every photo. The original bitmap is
                    // recycled once limpiar has produced the bytes.
                    val original = leerImagen(app, uri, 1600)
                    Obras.limpiar(original)?.let { listas.add(it) }
                    original.recycle()
                } catch (e: Exception) { error = e.message }
            }
            runOnUiThread {
                cargando--
                preparando = cargando > 0
                listas.forEach { if (fotos.size < 6) fotos.add(it) }
                construir()
                error?.let { aviso("Alguna foto no se ha podido abrir", it) }
            }
        }.start()
    }

    private fun publicar() {
        recoger()
        // Publishing is ignored while photos are still being prepared, or when puedeEscribirAqui()
        // returns false.
        if (!puedeEscribirAqui() || preparando) return
        if (fotos.isEmpty()) { aviso("Faltan las fotos", "Pon al menos una foto del trabajo."); return }
        if (titulo.isEmpty()) { aviso("Falta el título", "Ponle un título al trabajo, por ejemplo «Reja de ventana con forja»."); return }

        val progreso = AlertDialog.Builder(this).setTitle("📸 Publicando")
            .setMessage("Subiendo las fotos…").setCancelable(false).show()
        val app = applicationContext
        // The list is copied so the upload thread works on a fixed set even if fotos changes
        // afterwards.
        val lista = fotos.toList()
        val cuerpo = JSONObject().put("titulo", titulo).put("servicio", servicio)
            .put("lugar", lugar).put("antes_despues", antesDespues && lista.size >= 2)

        Thread {
            var error: String? = null
            val idsFotos = JSONArray()
            for ((i, fotoLimpia) in lista.withIndex()) {
                runOnUiThread { progreso.setMessage("Subiendo la foto ${i + 1} de ${lista.size}…") }
                // A thrown exception becomes a null response, which the next line reports as a
                // connection error.
                val r = try { Servidor.subirBinario(app, "social_obra_foto", fotoLimpia) }
                        catch (e: Exception) { null }
                // Any status other than 201 stops the loop. The server's error text is used when
                // it is non-empty, otherwise "Sin conexión.". Photos uploaded before the failure
                // are not followed by the record.
                if (r?.codigo != 201) { error = r?.datos?.optString("error")?.ifEmpty { null } ?: "Sin conexión."; break }
                // The ids are collected in upload order, so the first id is the before photo when
                // the flag is set.
                idsFotos.put(r.datos.optString("foto"))
            }
            if (error == null) {
                // The record is only sent when every photo was uploaded. The photo ids are added
                // to the body at this point.
                val r = try { Servidor.llamar(app, "social_obra", cuerpo.put("fotos", idsFotos)) }
                        catch (e: Exception) { null }
                if (r?.codigo != 201) error = r?.datos?.optString("error")?.ifEmpty { null } ?: "Sin conexión."
            }
            runOnUiThread {
                if (!isDestroyed) progreso.dismiss()
                // On success the activity closes. On failure it stays open with the form intact,
                // so the user can try again.
                if (error != null) aviso("No se ha publicado", error!!)
                else { Toast.makeText(app, "📸 Publicado en tu tarjeta profesional", Toast.LENGTH_LONG).show(); finish() }
            }
        }.start()
    }
}
