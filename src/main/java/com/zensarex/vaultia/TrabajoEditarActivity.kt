/*
 * Edits one work record kept as a JSONObject (description, date and time, client, hours, linked
 * sketches and encrypted photos), then saves it to the vault or shares it as a PDF sheet.
 * construir copies the stored item, or starts a new one, into datos and the lists fotos and
 * croquis, builds the form, and keeps references to the fields it reads later. Captured or picked
 * images arrive in onActivityResult and queue in porMeter. meter turns them into photo ids on a
 * background thread, only while Cofre.abierto, and onResume drains anything still queued.
 * datosActuales merges the live field values into a copy of datos, and both guardar and fichaPdf
 * rely on it.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Editor del trabajo hecho: un texto, el cliente, las horas, los croquis de la
 * obra y fotos. Las fotos entran desde la cámara o desde la galería. Desde aquí
 * se genera y se comparte la ficha de obra en PDF.
 */
class TrabajoEditarActivity : Segura() {
    override val rehacerAlVolver = false

    /** Copia de trabajo del item: sólo se guarda cuando se toca "Guardar". */
    private lateinit var datos: JSONObject
    /**
     * Ids of the photos attached right now, as returned by Fotos.nueva; they change only in memory
     * and are persisted by guardar.
     */
    private val fotos = mutableListOf<String>()
    /**
     * Image URIs from the camera or gallery that are not yet stored as photos; onActivityResult
     * fills it and meter empties it.
     */
    private val porMeter = mutableListOf<Uri>()
    private var campoTexto: EditText? = null
    private var fotosCaja: LinearLayout? = null

    /** Los croquis detallados que acompañan a esta obra (ids en el cofre). */
    private val croquis = mutableListOf<String>()
    /**
     * Stays null until construir builds the screen; pintarCroquis does nothing while it is null.
     */
    private var croquisCaja: LinearLayout? = null
    private var campoCliente: EditText? = null
    private var campoHoras: EditText? = null

    override fun construir() {
        // With no id extra, or no matching item, a fresh record is built with tipo "trabajo", an
        // empty agenda and the current time. Rebuilding from toString gives a detached copy, so
        // edits never reach the stored item before guardar.
        val item = Cofre.item(intent.getStringExtra("id"))
        datos = item?.let { JSONObject(it.toString()) }
            ?: JSONObject().put("tipo", "trabajo").put("agenda", "").put("cuando", System.currentTimeMillis())
        // Clearing first keeps a repeated call to construir from duplicating the ids.
        fotos.clear()
        datos.optJSONArray("fotos")?.let { a ->
            for (i in 0 until a.length()) fotos.add(a.getString(i))
        }
        croquis.clear()
        datos.optJSONArray("croquis")?.let { a ->
            for (i in 0 until a.length()) croquis.add(a.getString(i))
        }

        // The title and the save label change depending on whether an existing item is being
        // edited.
        val r = pantalla(
            if (item == null) "Trabajo hecho" else "Trabajo", "Trabajo", scroll = true, accion = crearBoton(
                if (item == null) "Guardar" else "Guardar cambios", 0xFF00695C.toInt()
            ) { guardar() }
        )

        r.addView(seccion("Qué has hecho"))
        val campo = campo("Descripción del trabajo (por ejemplo, «Reja del patio: soldada y enmasillada»)", multi = false, valor = datos.optString("texto"), lineas = 5)
        r.addView(campo, lp(bottom = 4))
        campoTexto = campo

        r.addView(seccion("Cuándo"))
        // The listener is attached afterwards so that the handler can refer to boton and rewrite
        // its label.
        val boton = botonClaro("📅  ${fechaHora(datos.optLong("cuando"))}") {}
        boton.setOnClickListener {
            // The calendar starts at the stored time. The date dialog opens the time dialog, and
            // "cuando" changes only once a time is picked, so cancelling either dialog leaves
            // datos as it was.
            val c = Calendar.getInstance().apply { timeInMillis = datos.optLong("cuando") }
            DatePickerDialog(
                this, { _, a, m, d ->
                    c.set(a, m, d)
                    TimePickerDialog(this, { _, h, min ->
                        c.set(Calendar.HOUR_OF_DAY, h)
                        c.set(Calendar.MINUTE, min)
                        datos.put("cuando", c.timeInMillis)
                        boton.text = "📅  ${fechaHora(c.timeInMillis)}"
                    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
        r.addView(boton)

        // Cliente y horas: datos que también recoge la ficha en PDF.
        val fila = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val cliente = campo("Cliente (opcional)", multi = false, valor = datos.optString("cliente"))
        fila.addView(cliente, LinearLayout.LayoutParams(0, -2, 2f).apply { marginEnd = dp(8) })
        campoCliente = cliente
        // Zero or a missing value leaves the field empty. The replace drops a trailing ",0", so if
        // Material.n renders 2.0 as "2,0", the field shows "2".
        val horas0 = datos.optDouble("horas", 0.0).takeIf { it > 0.0 }
        val horas = campo(
            "Horas", multi = false, valor = horas0?.let { Material.n(it, 1).replace(",0", "") }.orEmpty()
        )
        // The keyboard allows a decimal number; datosActuales later accepts either a comma or a
        // point.
        horas.inputType = android.text.InputType.TYPE_CLASS_NUMBER or
            android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        fila.addView(horas, LinearLayout.LayoutParams(0, -2, 1f))
        campoHoras = horas
        r.addView(fila, lp(top = 8))

        // Los croquis detallados del trabajo. A diferencia de las fotos, los
        // croquis ya están en el cofre: se enlazan aquí y se quitan sin borrarlos.
        r.addView(seccion("Croquis"))
        val cajaCroquis = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        croquisCaja = cajaCroquis
        r.addView(cajaCroquis)
        val acciones = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        acciones.addView(
            botonClaro("✏️  Añadir un croquis") { anadirCroquis() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) }
        )
        acciones.addView(
            botonClaro("＋  Nuevo") { nuevoCroquis() },
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        r.addView(acciones, lp(top = 6))

        r.addView(seccion("Fotos"))
        val cajaFotos = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fotosCaja = cajaFotos
        r.addView(cajaFotos)
        val botones = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        botones.addView(
            botonClaro("📷  Hacer foto") { camara() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) })
        botones.addView(
            botonClaro("🖼️  De la galería") {
                // On API 33 and later the system photo picker is used, capped at 10 images; older
                // versions use GET_CONTENT with multiple selection. Both return under
                // FOTO_GALERIA.
                val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
                        .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 10)
                } else {
                    Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                startActivityForResult(i, FOTO_GALERIA)
            },
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        r.addView(botones, lp(top = 6))

        r.addView(texto("Las fotos se guardan cifradas en tu agenda y en tu copia de la web: nadie más puede verlas.", 12f, MUTE).apply {
            setPadding(0, dp(6), 0, 0)
        })

        // La ficha en PDF: refleja lo escrito ahora mismo, también en trabajos
        // aún por guardar.
        r.addView(crearBoton("📄  Ficha de obra en PDF", 0xFF00897B.toInt()) { fichaPdf() },
            lp(top = 16))

        if (item != null) {
            r.addView(
                crearBoton("Borrar el trabajo", ROJO_SUAVE) {
                    // Writing is checked before the confirmation dialog is even shown.
                    if (!puedeEscribirAqui(this)) return@crearBoton
                    confirmar("Borrar el trabajo", "Se borra con sus fotos, en este móvil y en tu copia.", "Borrar") {
                        // Deletes every photo in the current list and in the stored item, removes
                        // the item by its id and closes the screen.
                        Cofre.item(datos.optString("id"))?.optJSONArray("fotos")?.let { viejas ->
                            for (i in 0 until viejas.length()) {
                                val v = viejas.getString(i)
                                if (v !in fotos) Fotos.borrar(this, v)
                            }
                        }
                        fotos.forEach { Fotos.borrar(this, it) }
                        Cofre.quitar(this, "items", datos.optString("id"))
                        finish()
                    }
                }, lp(top = 16)
            )
        }

        // The first paint runs once both boxes exist, because the painters return early while
        // those are null.
        pintarFotos()
        pintarCroquis()
    }

    /** Los croquis enlazados a este trabajo: nombre, cálculo, miniatura y quitar. */
    private fun pintarCroquis() {
        val caja = croquisCaja ?: return
        caja.removeAllViews()
        val todos = Croquis.todos()
        if (!Cofre.abierto) return // sin cofre no puede saber cuáles siguen
        // Los enlaces a croquis borrados se limpian solos al pintar.
        croquis.retainAll { id -> todos.any { it.optString("id") == id } }
        if (croquis.isEmpty()) {
            caja.addView(texto("Sin croquis. Añade los de esta obra: salen en la ficha en PDF con su cálculo de material.", 13.5f, MUTE))
            return
        }
        croquis.toList().forEach { id ->
            val d = todos.firstOrNull { it.optString("id") == id } ?: return@forEach
            val fila = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = fondo(TARJETA, 12)
                setPadding(dp(8), dp(6), dp(8), dp(6))
            }
            val mini = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.FIT_XY
                setImageBitmap(Croquis.miniatura(this@TrabajoEditarActivity, d, dp(90)))
            }
            fila.addView(mini, LinearLayout.LayoutParams(dp(90), dp(54)).apply { marginEnd = dp(10) })
            val caja2 = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            caja2.addView(
                texto(d.optString("titulo").ifEmpty { "Sin nombre" }, 14.5f, TEXTO, true)
                    .apply { maxLines = 1 })
            // The euro total is shown only when calculo_total is above zero; zero or missing gives
            // the "no calculation" line.
            val calculo = d.optDouble("calculo_total", 0.0).takeIf { it > 0 }
            val linea = if (calculo != null) "🧮 ${Material.eur(calculo)}"
            else "Sin cálculo de material"
            caja2.addView(texto(linea, 12f, MUTE))
            fila.addView(caja2, LinearLayout.LayoutParams(0, -2, 1f))
            fila.addView(
                texto("✕", 18f, MUTE, true).apply {
                    setPadding(dp(10), dp(4), dp(4), dp(4))
                    contentDescription = "Quitar el croquis del trabajo"
                    setOnClickListener {
                        // This only unlinks the sketch in memory. The sketch stays in the vault,
                        // and the item changes only when guardar runs.
                        croquis.remove(id)
                        pintarCroquis()
                    }
                })
            fila.setOnClickListener {
                // Opens the sketch editor; onResume repaints this list on return.
                startActivity(Intent(this, LienzoActivity::class.java).putExtra("id", id))
            }
            caja.addView(fila, lp(bottom = 6))
        }
    }

    private fun anadirCroquis() {
        // Only sketches not already linked are offered. Each row shows a camera mark when the
        // sketch has a foto, then its title (or "Sin nombre") and the short date of "cambiado".
        val disponibles = Croquis.todos().filter { it.optString("id") !in croquis }
        if (disponibles.isEmpty()) {
            aviso("Croquis", "No tienes más croquis. Pulsa «＋ Nuevo» para hacer uno.")
            return
        }
        android.app.AlertDialog.Builder(this)
            .setTitle("✏️ ¿Qué croquis?")
            .setItems(
                disponibles.map { d ->
                    (if (d.optString("foto").isNotEmpty()) "📷 " else "") +
                        d.optString("titulo").ifEmpty { "Sin nombre" } +
                        "  ·  " + fechaCorta(d.optLong("cambiado"))
                }.toTypedArray()
            ) { _, i ->
                croquis.add(disponibles[i].optString("id"))
                pintarCroquis()
            }
            .show()
    }

    private fun nuevoCroquis() {
        if (!puedeEscribirAqui(this)) return
        // Título y agenda predefinidos.
        val titulo = campoTexto?.text?.toString()?.lineSequence()?.firstOrNull()?.take(40).orEmpty()
        datosCroquis(this, "Nuevo croquis", titulo, "trabajos") { t, a ->
            val proporcional = (resources.displayMetrics.heightPixels - dp(260)) * 1000f /
                resources.displayMetrics.widthPixels
            val d = Croquis.nuevo(this, t, a, proporcional)
            // The new id is linked at once, so it stays with the work even if the user leaves the
            // editor; the item itself is stored only by guardar.
            croquis.add(d.optString("id"))
            pintarCroquis()
            startActivity(Intent(this, LienzoActivity::class.java).putExtra("id", d.optString("id")))
        }
    }

    /** El item con lo que hay ahora mismo en el formulario. */
    private fun datosActuales() = JSONObject(datos.toString()).apply {
        put("texto", campoTexto?.text?.toString()?.trim().orEmpty())
        put("fotos", JSONArray(fotos))
        put("croquis", JSONArray(croquis))
        put("cliente", campoCliente?.text?.toString()?.trim().orEmpty())
        put("horas", campoHoras?.text?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0)
    }

    private fun fichaPdf() {
        val d = datosActuales()
        // This is the same emptiness rule guardar applies, with the description trimmed.
        if (d.optString("texto").isEmpty() && fotos.isEmpty() && croquis.isEmpty()) {
            aviso("Ficha de obra", "Escribe qué has hecho o añade fotos o croquis.")
            return
        }
        // The dialog cannot be cancelled. FichaObra.crear runs on a plain thread with the
        // application context, and any exception becomes null, which shows an error instead of
        // sharing.
        val espera = AlertDialog.Builder(this)
            .setMessage("Preparando la ficha…").setCancelable(false).show()
        val app = applicationContext
        Thread {
            val f = runCatching { FichaObra.crear(app, d) }.getOrNull()
            // The dialog and the share have to run on the UI thread, so the worker hands its
            // result back here.
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                espera.dismiss()
                if (f == null) {
                    aviso("No se ha podido", "No se ha podido crear el PDF.")
                    return@runOnUiThread
                }
                EscalaPdf.compartir(this, f, "ficha_obra.pdf", "application/pdf")
            }
        }.start()
    }

    /**
     * Repaints the sketches on every return, for example after LienzoActivity.
     */
    override fun onResume() {
        super.onResume()
        pintarCroquis()
        // Vuelta del editor de croquis: por si borró alguno mientras, el
        // retainAll de pintarCroquis deja solo los que siguen.
        if (Cofre.abierto && porMeter.isNotEmpty()) meter()
    }

    private fun pintarFotos() {
        val caja = fotosCaja ?: return
        caja.removeAllViews()
        if (fotos.isEmpty()) {
            caja.addView(texto("Sin fotos.", 13.5f, MUTE))
            return
        }
        // Photos are laid out three per row, and a new row starts at indices 0, 3, 6 and so on.
        // Index 0 always starts a row, so fila is set before the first cell is added.
        var fila: LinearLayout? = null
        fotos.forEachIndexed { i, id ->
            if (i % 3 == 0) {
                fila = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                caja.addView(fila, lp(bottom = 6))
            }
            val celda = android.widget.FrameLayout(this)
            val img = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(LINEA)
                // If no thumbnail comes back, the cell keeps only the LINEA background.
                Fotos.mini(this@TrabajoEditarActivity, id, 360)?.let(::setImageBitmap)
                setOnClickListener { ver(id) }
            }
            celda.addView(img, android.widget.FrameLayout.LayoutParams(-1, -1))
            celda.addView(
                texto("✕", 15f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER
                    background = fondo(0xAA000000.toInt(), 14)
                    setOnClickListener {
                        // The photo is only dropped from the list. guardar deletes its file if the
                        // stored item had it.
                        fotos.remove(id)
                        pintarFotos()
                    }
                    contentDescription = "Quitar la foto"
                }, android.widget.FrameLayout.LayoutParams(dp(28), dp(28), Gravity.TOP or Gravity.END)
                    .apply { setMargins(0, dp(4), dp(4), 0) })
            fila!!.addView(celda, LinearLayout.LayoutParams(0, dp(104), 1f).apply {
                marginEnd = if (i % 3 < 2) dp(6) else 0
            })
        }
        // Huecos vacíos de la última fila, para que el ancho no se estire.
        val huecos = (3 - fotos.size % 3) % 3
        repeat(huecos) { i ->
            fila?.addView(View(this), LinearLayout.LayoutParams(0, dp(104), 1f).apply {
                // The last spacer has no end margin, like the third real cell.
                marginEnd = if (i < huecos - 1) dp(6) else 0
            })
        }
    }

    private fun ver(id: String) {
        // Decodes the full JPEG. If Fotos.jpeg returns null, nothing opens; a null bitmap from
        // decoding also aborts here.
        val b = Fotos.jpeg(this, id)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return
        AlertDialog.Builder(this)
            .setView(android.widget.ImageView(this).apply { setImageBitmap(b); adjustViewBounds = true })
            .setPositiveButton("Cerrar", null)
            .show()
    }

    private fun camara() {
        // The old file is deleted first, so a leftover capture cannot pass for a new one.
        // onActivityResult reads the same file name back.
        CamaraProvider.archivo(this, "trabajo.jpg").delete()
        val uri = CamaraProvider.uri(this, "trabajo.jpg")
        val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Putting the output URI in ClipData makes the read and write grant flags apply to it in
        // the camera app.
        i.clipData = ClipData.newRawUri("", uri)
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(i, FOTO_CAMARA)
        } catch (e: Exception) {
            aviso("Sin cámara", "No hay ninguna app de cámara en este móvil.")
        }
    }

    @Deprecated("Activity del framework")
    @Suppress("DEPRECATION")
    override fun onActivityResult(codigo: Int, resultado: Int, datos: Intent?) {
        super.onActivityResult(codigo, resultado, datos)
        // Cancelled results are ignored. The camera adds the file URI of trabajo.jpg, and the
        // gallery adds every clip item, or the single data URI when there is no clip.
        if (resultado != RESULT_OK) return
        when (codigo) {
            FOTO_CAMARA -> porMeter.add(Uri.fromFile(CamaraProvider.archivo(this, "trabajo.jpg")))
            FOTO_GALERIA -> {
                val clip = datos?.clipData
                if (clip != null) {
                    for (i in 0 until clip.itemCount) porMeter.add(clip.getItemAt(i).uri)
                } else datos?.data?.let(porMeter::add)
            }
        }
        // With the vault closed, the URIs stay queued until onResume.
        if (Cofre.abierto) meter()
    }

    private fun meter() {
        // Copia: si vuelve un segundo resultado durante el cifrado, no pisa nada.
        val cola = porMeter.toList()
        porMeter.clear()
        val app = applicationContext
        Thread {
            // A URI whose Fotos.nueva call throws is dropped. With 3 queued and 1 failing, 2 ids
            // are added and the warning appears.
            val nuevas = cola.mapNotNull { uri ->
                try {
                    Fotos.nueva(app, uri)
                } catch (e: Exception) {
                    null
                }
            }
            runOnUiThread {
                // The list is appended only on the UI thread, after every conversion has finished.
                fotos += nuevas
                pintarFotos()
                if (nuevas.size < cola.size) aviso("Fotos", "Alguna foto no se ha podido abrir.")
            }
        }.start()
    }

    private fun guardar() {
        if (!puedeEscribirAqui(this)) return
        val texto = campoTexto?.text?.toString()?.trim().orEmpty()
        // At least a description, a photo or a sketch is required; whitespace alone counts as
        // empty.
        if (texto.isEmpty() && fotos.isEmpty() && croquis.isEmpty()) {
            aviso("Falta la descripción", "Escribe qué has hecho o añade alguna foto o croquis.")
            return
        }
        // Se borran las fotos quitadas; los croquis sólo se desenlazan (no se
        // borran del cofre).
        (Cofre.item(datos.optString("id"))?.optJSONArray("fotos"))?.let { viejas ->
            for (i in 0 until viejas.length()) {
                val v = viejas.getString(i)
                if (v !in fotos) Fotos.borrar(this, v)
            }
        }
        // datos becomes the merged copy, which is stored under "items" before the screen closes.
        datos = datosActuales()
        Cofre.poner(this, "items", datos)
        finish()
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell camera results from gallery results.
         */
        private const val FOTO_CAMARA = 61
        private const val FOTO_GALERIA = 62
    }
}
