/*
 * Shows a PDF report on screen and lets the user share it, save it to a chosen document or fetch
 * it again. construir rebuilds the whole screen each time it is called: at start, after each
 * download and after "Rehacer". The fields pdf, error and bajando decide whether it shows the
 * pages, shows a message or starts bajar. bajar fetches the bytes on a background thread and calls
 * construir back on the UI thread. A cache copy of the PDF feeds a PdfRenderer, which cerrarPdf
 * releases before each new render and in onDestroy.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.widget.ImageView
import android.widget.Toast
import java.io.File

/** Muestra el informe en PDF bajado del servidor, página a página, para guardarlo o compartirlo a mano. */
class InformeActivity : Segura() {

    override val rehacerAlVolver = false
    /**
     * A missing extra falls back to "vaultia". That value picks the title, the file name and
     * whether a downloaded copy is stored.
     */
    private val doc by lazy { intent.getStringExtra("doc") ?: "vaultia" }
    /**
     * An empty or missing extra falls back to Creador.ultima, so an empty string never reaches the
     * subtitle or the file name from here.
     */
    private val version by lazy { intent.getStringExtra("version")?.takeIf { it.isNotEmpty() }
        ?: Creador.ultima(this) }

    /**
     * A null pdf means nothing is loaded yet. With error and bajando, it steers which branch
     * construir takes.
     */
    private var pdf: ByteArray? = null
    private var error: String? = null
    /**
     * construir can run again while a download is in progress, so this flag stops a second bajar
     * from starting.
     */
    private var bajando = false

    /**
     * The renderer reads from fd for as long as it lives, so both are kept and closed together.
     */
    private var renderer: PdfRenderer? = null
    private var fd: ParcelFileDescriptor? = null
    private val GUARDAR = 91

    override fun construir() {
        val guardado = intent.getBooleanExtra("guardado", false)
        // The stored copy is read only while pdf is null, so a rebuild after a download keeps the
        // fresh bytes.
        if (pdf == null && guardado) pdf = Creador.leer(this, version)

        val titulo = Creador.DOCS[doc] ?: "Informe"
        val sub = when {
            guardado -> "Vaultia $version · guardado"
            doc != "vaultia" -> "Hecho ahora con los datos de la web"
            else -> "Vaultia $version · hecho ahora"
        }

        // Barra de acciones (se construye primero para tener referencia al contador).
        val tamPag = texto("", 12f, MUTE).apply { gravity = Gravity.CENTER }
        val barra = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(TARJETA)
            setPadding(dp(14), dp(8), dp(14), dp(12))
            elevation = dp(6).toFloat()
            addView(tamPag)
        }
        val filaBtns = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            addView(crearBoton("📤 Compartir", 0xFF2E7D32.toInt()) { compartir() },
                android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .also { it.marginEnd = dp(6) })
            addView(crearBoton("💾 Guardar", 0xFF2F6FB0.toInt()) { guardarEnMovil() },
                android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .also { it.marginEnd = dp(6) })
            // Removing "guardado" makes the next construir download again instead of reloading the
            // stored copy.
            addView(crearBoton("🔄 Rehacer", 0xFF455A64.toInt()) {
                // Rehacer: olvidar el PDF cargado y volver a pedir el informe.
                cerrarPdf(); pdf = null; error = null
                intent.removeExtra("guardado")
                construir()
            }, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        barra.addView(filaBtns, lp(top = 6))

        val cont = pantalla(titulo, sub, false, volver = true, barra = barra)

        val bytes = pdf
        // After an error, nothing is downloaded again until "Rehacer" clears error.
        if (bytes == null) {
            val msg = error ?: "Haciendo el informe con los datos de la web…"
            cont.addView(texto(msg, 14f, MUTE).apply { gravity = Gravity.CENTER; setPadding(0, dp(30), 0, 0) })
            if (error == null && !bajando) bajar()
            return
        }

        // Copia temporal para verlo con el renderizador del sistema (sin depender de un visor instalado).
        cerrarPdf()
        val tmp = File(cacheDir, "informe_ver.pdf").apply { writeBytes(bytes) }
        val rd = try {
            fd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY)
            PdfRenderer(fd!!)
        } catch (e: Exception) { null }
        if (rd == null) { cont.addView(texto("No se ha podido abrir el PDF.", 14f, MUTE)); return }
        renderer = rd

        // Render de TODAS las páginas (puede tirar de memoria si son muchas).
        val cont2 = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(0xFF525659.toInt())
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }
        // The width is the screen width minus dp(20), capped at 900 pixels; for example, 1040
        // gives 900.
        val ancho = (Math.min(resources.displayMetrics.widthPixels - dp(20), 900))
        val marcas = ArrayList<ImageView>()
        for (i in 0 until rd.pageCount) {
            val p: PdfRenderer.Page = rd.openPage(i)
            // The height keeps the page's aspect ratio: a 612×792 page at width 900 becomes
            // 900·792/612 = 1164 pixels.
            val bmp = Bitmap.createBitmap(ancho, (ancho.toFloat() * p.height / p.width).toInt(), Bitmap.Config.ARGB_8888)
            // A new bitmap starts transparent, so it is filled white first to give pages without a
            // background a white backdrop.
            bmp.eraseColor(Color.WHITE)
            // PdfRenderer allows only one open page at a time, so each page is closed before the
            // next is opened.
            p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); p.close()
            val iv = ImageView(this).apply { setImageBitmap(bmp); adjustViewBounds = true }
            cont2.addView(iv, android.widget.LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
            marcas.add(iv)
        }
        val total = rd.pageCount
        tamPag.text = "Página 1 de $total"
        val scroll = android.widget.ScrollView(this).apply {
            addView(cont2)
            setOnScrollChangeListener { _, _, y, _, _ ->
                val n = marcas.indexOfLast { it.top <= y + height / 3 }
                tamPag.text = "Página ${(n + 1).coerceAtLeast(1)} de $total"
            }
        }
        cont.setPadding(0, 0, 0, 0)
        // A height of 0 with weight 1 makes the scroll view fill the space left under the header.
        cont.addView(scroll, android.widget.LinearLayout.LayoutParams(-1, 0, 1f))

        // Si se pidió compartir al abrir, se abre el compartir una sola vez.
        if (intent.getBooleanExtra("compartir", false)) {
            // The extra is removed so that later rebuilds do not open the chooser again.
            intent.removeExtra("compartir"); compartir()
        }
    }

    private fun bajar() {
        bajando = true
        val app = applicationContext
        // applicationContext is captured for the network call. The result is handed to the UI
        // thread, where the fields and views are touched.
        Thread {
            val d = try { Servidor.bajarBinario(app, "social_creador_informe", "&doc=$doc") } catch (e: Exception) { null }
            runOnUiThread {
                bajando = false
                // A result that arrives after the activity is finishing is discarded.
                if (isFinishing) return@runOnUiThread
                // A failed call and any reply shorter than 100 bytes are both treated as failure.
                if (d == null || d.size < 100) {
                    error = "No se ha podido hacer el informe. Comprueba internet (y que entras con la cuenta del creador)."
                } else {
                    pdf = d
                    // Guarda la copia de esta versión.
                    if (doc == "vaultia" && version.isNotEmpty()) {
                        val novedad = getSharedPreferences("vaultia", MODE_PRIVATE).getString("creador_novedad", "") ?: ""
                        Creador.guardar(this, version, novedad, d)
                    }
                }
                construir()
            }
        }.start()
    }

    private fun nombreArchivo(): String {
        val base = when (doc) {
            "vaultia" -> "informe_vaultia_$version"
            "apps" -> "informe_por_aplicacion"
            else -> "estudio_del_proyecto"
        }
        // Lowercases the name and strips every character outside a–z, 0–9, "_" and "."; for
        // example, "informe_vaultia_1.2-b" becomes "informe_vaultia_1.2b.pdf".
        return "${base.lowercase().replace(Regex("[^a-z0-9_.]"), "")}.pdf"
    }

    private fun compartir() {
        val data = pdf ?: return
        val nombre = nombreArchivo()
        // The bytes are written to the file that CamaraProvider names. The read-permission flag
        // lets the receiving app open that URI.
        CamaraProvider.archivo(this, nombre).writeBytes(data)
        val uri = CamaraProvider.uri(this, nombre)
        val i = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, Creador.DOCS[doc]).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(i, "Compartir el informe"))
    }

    private fun guardarEnMovil() {
        if (pdf == null) return
        try {
            val i = Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, nombreArchivo()).addCategory(Intent.CATEGORY_OPENABLE)
            // GUARDAR ties this request to the check in onActivityResult.
            @Suppress("DEPRECATION") startActivityForResult(i, GUARDAR)
        } catch (e: Exception) { aviso("No se puede", "No hay ninguna app para guardar archivos.") }
    }

    @Deprecated("Activity del framework")
    @Suppress("DEPRECATION")
    override fun onActivityResult(codigo: Int, resultado: Int, datos: Intent?) {
        super.onActivityResult(codigo, resultado, datos)
        val uri = datos?.data
        // Only a GUARDAR result that the user confirmed with a document URI writes anything.
        if (codigo == GUARDAR && resultado == RESULT_OK && uri != null) {
            val ok = try {
                contentResolver.openOutputStream(uri)?.use { it.write(pdf!!) }; true
            } catch (e: Exception) { false }
            Toast.makeText(this, if (ok) "💾 Informe guardado" else "No se ha podido guardar", Toast.LENGTH_SHORT).show()
        }
    }

    private fun cerrarPdf() {
        // Each close has its own try, so if one fails the other still runs; failures are passed to
        // Fallos.anotar.
        try { renderer?.close() } catch (e: Exception) { Fallos.anotar(e) }
        try { fd?.close() } catch (e: Exception) { Fallos.anotar(e) }
        // Clearing both fields makes later calls do nothing.
        renderer = null; fd = null
    }

    override fun onDestroy() {
        cerrarPdf()
        // Removes the cache copy that construir wrote for rendering.
        File(cacheDir, "informe_ver.pdf").delete()
        super.onDestroy()
    }
}
