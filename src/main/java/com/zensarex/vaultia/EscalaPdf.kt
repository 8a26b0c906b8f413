/*
 * Builds a one-page A4 PDF of a sketch stored as JSON, drawn at a chosen 1:e ratio so that,
 * printed at 100 %, lengths on paper convert to real lengths, and it can also share the sketch as
 * a JPEG. caja gives the drawing's bounding box in sketch units, and cabe turns that box into
 * paper centimetres to test portrait, then landscape. elegir uses cabe to label and filter a scale
 * menu, then crear renders the page and writes the file, and compartir offers to open or send it
 * by content URI. Both cabe and crear read the same box from caja and the same cmPorUnidad, so the
 * fit test and the page layout agree.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * PDF a escala de un croquis en una página A4, con una regla de escala que, impreso al 100 %
 * y medido sobre el papel, da las medidas del croquis en la realidad.  También comparte el
 * croquis como imagen.  El croquis y los datos no se tocan.
 */
object EscalaPdf {

    /**
     * A4 size and a half-inch margin, in PDF points at 72 per inch.
     */
    private const val A4_W = 595
    private const val A4_H = 842
    private const val MARGEN = 36
    // puntos PDF por centímetro real
    private val PT_CM = 72.0 / 2.54

    /** Escalas que se ofrecen en el menú (1:1 … 1:200). */
    val ESCALAS = listOf(1, 5, 10, 20, 25, 50, 100, 200)

    /** Caja (en unidades del croquis) que ocupan los dibujos, con un margen alrededor.
     *  Con foto de fondo cuenta el cuadro entero. */
    fun caja(o: JSONObject): RectF {
        // These defaults apply when the JSON has no canvas size.
        val w = o.optDouble("w", 1000.0).toFloat()
        val h = o.optDouble("h", 1400.0).toFloat()
        // With a background photo the whole w×h canvas counts and the elements are ignored, since
        // the photo is drawn over the full canvas.
        if (o.optString("foto").isNotEmpty()) return RectF(0f, 0f, w, h)
        val arr = o.optJSONArray("el") ?: JSONArray()
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (i in 0 until arr.length()) {
            val el = arr.optJSONObject(i) ?: continue
            val p = el.optJSONArray("p") ?: continue
            var j = 0
            // p is a flat list of x,y pairs, and a trailing unpaired value is skipped by the j + 1
            // bound.
            while (j + 1 < p.length()) {
                val x = p.optDouble(j).toFloat(); val y = p.optDouble(j + 1).toFloat()
                minX = minOf(minX, x); maxX = maxOf(maxX, x)
                minY = minOf(minY, y); maxY = maxOf(maxY, y)
                j += 2
            }
            if (el.optString("k") == "texto") {
                // ancho aproximado del texto: 0,6 × tamaño por carácter a partir de su punto
                val sz = el.optDouble("t", 34.0).toFloat()
                // For example, txt "Hola" at size 34 extends maxX to 4 × 34 × 0.6 = 81.6 units
                // past the first point's x. Only the right edge grows.
                maxX = maxOf(maxX, p.optDouble(0).toFloat() + el.optString("txt").length * sz * 0.6f)
            }
        }
        // With no points at all, the box is the full canvas width by 400 units.
        if (minX == Float.MAX_VALUE) return RectF(0f, 0f, w, 400f)
        // The padding is 30 units on the left, right and bottom, and 40 on top.
        return RectF(minX - 30f, minY - 40f, maxX + 30f, maxY + 30f)
    }

    /** cm reales que mide UNA unidad del croquis (un cuadro son 40 unidades). */
    private fun cmPorUnidad(o: JSONObject): Double = o.optInt("cuadro_cm", 10) / 40.0

    /** Por qué orientación cabe el croquis entero a la escala indicada; null si en ninguna. */
    fun cabe(o: JSONObject, e: Int): Boolean? {
        val c = caja(o)
        // For example, a box 400 units wide with cuadro_cm 10 is 0.25 cm per unit, so 100 cm real,
        // which is 5 cm on paper at 1:20.
        val anchoCm = c.width() * cmPorUnidad(o) / e
        val altoCm = c.height() * cmPorUnidad(o) / e
        val ANCHO_V = A4_W - 2 * MARGEN
        // The usable portrait area is 523 × 710 points, about 18.45 × 25.05 cm.
        val ALTO_V = A4_H - 2 * MARGEN - 60         // hueco para la cabecera y la regla
        return when {
            // Portrait is tested first, so a sketch that fits both ways prints portrait. Landscape
            // uses the drawing area that crear lays out on the landscape page.
            anchoCm <= ANCHO_V / PT_CM && altoCm <= ALTO_V / PT_CM -> false   // vertical
            anchoCm <= (A4_H - 2 * MARGEN) / PT_CM && altoCm <= (A4_W - 2 * MARGEN - 64) / PT_CM -> true    // apaisado
            else -> null
        }
    }

    fun texto(e: Int): String = "1:$e"

    fun elegir(a: Activity, o: JSONObject) {
        // por defecto: la más grande en la que aún cabe en un A4
        val defecto = ESCALAS.firstOrNull { cabe(o, it) != null }
        // This is the real size of the padded box in cm, not of the bare elements.
        val (ancho, largo) = caja(o).let { it.width() * cmPorUnidad(o) to it.height() * cmPorUnidad(o) }
        val tam = "%s × %s".format(Locale("es", "ES"), Croquis.medida(ancho), Croquis.medida(largo))
        val items = ESCALAS.map { e ->
            val marca = if (e == defecto) "⭐  " else "      "
            marca + "Escala ${texto(e)}" +
                when (cabe(o, e)) { null -> "  (no cabe en un A4)"; true -> "  · A4 apaisado"; else -> "  · A4" }
        }.toTypedArray()
        AlertDialog.Builder(a)
            // La explicación va en el título: con un mensaje, el diálogo no enseñaría la lista.
            .setCustomTitle(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(a.dp(24), a.dp(20), a.dp(24), a.dp(4))
                addView(a.texto("🖨️ PDF a escala", 20f, TEXTO, true))
                addView(a.texto("Con «1 cuadro = ${o.optInt("cuadro_cm", 10)} cm», lo dibujado mide unos $tam en la realidad. " +
                    "Elige la escala (⭐ la más grande que cabe en un A4).", 14.5f, MUTE).apply { setPadding(0, a.dp(8), 0, 0) })
            })
            .setItems(items) { _, i ->
                val e = ESCALAS[i]
                // The menu lists every scale, including those marked as not fitting, so the choice
                // is checked again here.
                if (cabe(o, e) == null) {
                    aviso(a, "No cabe", "A escala ${texto(e)} no cabe en un A4. Elige una escala más pequeña (un número más grande).")
                    return@setItems
                }
                // crear can throw on rendering or file errors, and its message is shown in the
                // dialog.
                try { compartir(a, crear(a, o, e), "croquis_escala.pdf", "application/pdf") }
                catch (ex: Exception) { aviso(a, "No se ha podido", ex.message ?: "Error al crear el PDF.") }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Genera el PDF del croquis a la escala indicada en el fichero de [CamaraProvider]; lo devuelve. */
    fun crear(c: Context, o: JSONObject, e: Int): File {
        // If the sketch fits nowhere, this falls back to portrait.
        val apaisaje = cabe(o, e) ?: false     // el llamador ya lo ha comprobado
        // In landscape the page dimensions are swapped, so pw and ph are always the oriented page.
        val pw = if (apaisaje) A4_H else A4_W
        val ph = if (apaisaje) A4_W else A4_H
        val pdf = PdfDocument()
        val page = pdf.startPage(PdfDocument.PageInfo.Builder(pw, ph, 1).create())
        val canvas = page.canvas

        // For example, at 1:50 this is 28.35 / 50 ≈ 0.567 pt per real cm. With cuadro_cm 10 (0.25
        // cm per unit), sc ≈ 0.142 pt per unit.
        val ptCm = PT_CM / e                        // puntos PDF por cm real a esta escala
        val csCm = cmPorUnidad(o)                   // cm reales por unidad del croquis
        val sc = (csCm * ptCm).toFloat()            // puntos PDF por unidad del croquis

        // cabecera
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF000000.toInt(); textSize = 14f; isFakeBoldText = true }
        // An empty title falls back to "Croquis".
        canvas.drawText(o.optString("titulo").ifEmpty { "Croquis" }, MARGEN.toFloat(), (MARGEN + 12).toFloat(), tp)
        val tp2 = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF555555.toInt(); textSize = 9f }
        canvas.drawText(
            "Escala ${texto(e)} · 1 cuadro = ${o.optInt("cuadro_cm", 10)} cm · imprímelo al 100 % (tamaño real, sin «ajustar a la página»)",
            MARGEN.toFloat(), (MARGEN + 26).toFloat(), tp2
        )

        // área de dibujo centrada bajo la cabecera
        val topArea = MARGEN + 40
        val areaW = pw - 2 * MARGEN
        // The drawing area sits between the header and the scale bar at the bottom.
        val areaH = ph - topArea - MARGEN - 24     // deja hueco para la regla de escala abajo
        val b = caja(o)
        // This centres the scaled box in the area and subtracts b.left*sc, so that box coordinates
        // map to the area's left edge. Everything drawn afterwards uses sketch units × sc.
        val tx = MARGEN + (areaW - b.width() * sc) / 2f - b.left * sc
        val ty = topArea + (areaH - b.height() * sc) / 2f - b.top * sc
        // save/restore keeps the translation off the scale bar and footer, which are drawn in page
        // coordinates.
        canvas.save()
        canvas.translate(tx, ty)
        // foto de fondo o cuadrícula, y encima los elementos
        val foto = o.optString("foto").takeIf { it.isNotEmpty() }?.let { Croquis.foto(c, it, 2400) }
        val cuadW = o.optDouble("w", 1000.0).toFloat()
        val cuadH = o.optDouble("h", 1400.0).toFloat()
        // The photo is stretched over the whole scaled canvas, matching the box caja returns when
        // a photo exists.
        if (foto != null) canvas.drawBitmap(foto, null, RectF(0f, 0f, cuadW * sc, cuadH * sc), Paint(Paint.FILTER_BITMAP_FLAG))
        else if (o.optBoolean("cuadricula")) {
            val gp = Paint().apply { color = 0xFFD6E4F0.toInt(); strokeWidth = 0.4f }
            // Grid lines fall every 40 units (one cuadro). Starting from a floored multiple keeps
            // them on the sketch's grid: b.left = −30 gives floor(−0.75) × 40 = −40.
            var x0 = b.left; var x1 = b.right; val step = 40f                  // un cuadro
            var gx = kotlin.math.floor(x0 / step) * step
            while (gx <= x1) { canvas.drawLine(gx * sc, b.top * sc, gx * sc, b.bottom * sc, gp); gx += step }
            var gy = kotlin.math.floor(b.top / step) * step
            while (gy <= b.bottom) { canvas.drawLine(b.left * sc, gy * sc, b.right * sc, gy * sc, gp); gy += step }
        }
        val arr = o.optJSONArray("el") ?: JSONArray()
        // cargarFotos runs on the element array before pintar draws it with factor sc.
        Croquis.cargarFotos(c, arr)
        Croquis.pintar(canvas, arr, sc)
        canvas.restore()

        // regla de escala: una medida real redonda que ocupe al menos 2 cm en el papel
        val metrosObj = listOf(1, 2, 5, 10, 20, 50, 100, 200, 500, 1000)
        // This picks the first round value that is at least 2 cm on paper. At 1:100, 100 gives 1
        // cm, so 200 is chosen (2 cm); at 1:200, 500 is chosen (2.5 cm).
        val objetivo = metrosObj.firstOrNull { it.toDouble() / e >= 2 } ?: 1000
        // This is the bar length in points: the real length divided by the scale, converted at
        // PT_CM.
        val barPt = (objetivo.toDouble() / e * PT_CM).toFloat()
        val barY = (ph - MARGEN).toFloat()   // abajo
        val rp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF000000.toInt(); strokeWidth = 1.2f }
        canvas.drawLine(MARGEN.toFloat(), barY, MARGEN + barPt, barY, rp)
        // End ticks extend 4 points above and below the bar.
        canvas.drawLine(MARGEN.toFloat(), barY - 4f, MARGEN.toFloat(), barY + 4f, rp)
        canvas.drawLine(MARGEN + barPt, barY - 4f, MARGEN + barPt, barY + 4f, rp)
        // The paper length in the label is derived back from barPt, so it matches the drawn bar.
        canvas.drawText("${Croquis.medida(objetivo.toDouble())} en la realidad " +
            "(${"%.1f".format(Locale("es", "ES"), barPt / PT_CM)} cm en el papel)",
            MARGEN + barPt + 8, barY + 3, tp2)
        // Alignment changes only after the scale label, so the label stays left-aligned and the
        // footer ends at the right margin.
        tp2.textAlign = Paint.Align.RIGHT
        canvas.drawText("Hecho con Vaultia", (pw - MARGEN).toFloat(), barY + 3, tp2)

        // The page must be finished before writeTo, and close runs after writing.
        pdf.finishPage(page)
        // This is the same name that elegir passes to compartir, which looks the URI up by name.
        val archivo = CamaraProvider.archivo(c, "croquis_escala.pdf")
        FileOutputStream(archivo).use { pdf.writeTo(it) }
        pdf.close()
        return archivo
    }

    /** «➜ imagen»: el croquis como JPEG (para whatsapp, correo o impresión normal). */
    fun compartirImagen(a: Activity, o: JSONObject) {
        try {
            // The file name here must match the nombre given to compartir, because the URI is
            // resolved from that name.
            val f = CamaraProvider.archivo(a, "croquis_imagen.jpg")
            FileOutputStream(f).use { fos ->
                CroquisChat.imagen(a, o).compress(Bitmap.CompressFormat.JPEG, 90, fos)
            }
            compartir(a, f, "croquis_imagen.jpg", "image/jpeg")
        } catch (e: Exception) {
            aviso(a, "No se ha podido", e.message ?: "Error al crear la imagen.")
        }
    }

    fun compartir(a: Activity, f: File, nombre: String, mime: String) {
        // The URI comes from nombre, not from f, so both must refer to the same file.
        val uri = CamaraProvider.uri(a, nombre)
        AlertDialog.Builder(a)
            .setTitle(if (mime == "application/pdf") "📄 PDF listo" else "🖼️ Imagen lista")
            .setItems(arrayOf("👁️  Abrir", "📤  Compartir (WhatsApp, correo, imprimir…)")) { _, which ->
                try {
                    // Item 0 opens the file and item 1 sends it. If no app handles the intent, the
                    // catch shows a notice instead of failing.
                    if (which == 0) {
                        // The read-grant flag lets the chosen app read the content URI.
                        a.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Abrir con"))
                    } else {
                        a.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Compartir"))
                    }
                } catch (e: Exception) { aviso(a, "No se puede", "No hay ninguna app en el móvil para eso.") }
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }
}
