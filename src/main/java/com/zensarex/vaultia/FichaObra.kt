/*
 * Builds a PDF report for one job held in a JSONObject and writes it to a file obtained from
 * CamaraProvider. crear lays the job out from top to bottom: a header with a data line, the full
 * description when needed, each referenced sketch with its image and material text, and then the
 * photos two to a row. All drawing goes through the private Hoja, which owns the open page and the
 * vertical cursor y. crear calls nueva once before drawing and cerrar once at the end. Hoja starts
 * a new page whenever sitio finds that the requested height would run past the footer area.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ficha de obra: un trabajo convertido en un informe PDF con
 * nombre y fecha. Cada página lleva el sello de Vaultia en el pie.
 */
object FichaObra {
    /**
     * Page width and height in PDF points (A4). M is the left margin and also the top of the
     * cursor, so the usable width is 595 - 2 * 40 = 515, the default ancho in texto and imagen.
     */
    private const val W = 595
    private const val H = 842
    private const val M = 40f

    @Throws(IOException::class)
    fun crear(c: Context, t: JSONObject): File {
        val doc = PdfDocument()
        val hoja = Hoja(doc)
        hoja.nueva()

        val texto = t.optString("texto").trim()

        // Cabecera: etiqueta, nombre del trabajo, línea de datos
        hoja.texto("FICHA DE OBRA", 10f, 0xFF2E7D32.toInt(), true)
        // The title is the first line of the text, cut to 70 characters, or "Trabajo" when that
        // line is empty.
        hoja.texto(
            texto.lineSequence().firstOrNull()?.take(70)?.takeIf { it.isNotEmpty() } ?: "Trabajo",
            20f, Color.BLACK, true,
        )
        hoja.y += 4
        val datos = mutableListOf(
            fechaLarga(t.optLong("cuando")) + "" + hora(t.optLong("cuando")),
        )
        if (t.optString("cliente").isNotEmpty()) datos.add("Cliente: ${t.optString("cliente")}")
        // Hours appear only when they are positive. The replace drops a ",0" from the formatted
        // number, so 3.0 hours prints as "3" while 2.5 stays "2,5".
        if (t.optDouble("horas", 0.0) > 0)
            datos.add("Horas: ${Material.n(t.optDouble("horas"), 1).replace(",0", "")}")
        hoja.texto(datos.joinToString("").replace("", ""), 11f, 0xFF455A64.toInt(), false)

        // Descripción completa si tiene varias líneas o es muy larga
        val descripcion = texto
        // The title shows at most the first 70 characters of the first line, so the whole text is
        // repeated here only when the title could have cut some of it off.
        if (descripcion.contains('\n') || descripcion.length > 70) {
            hoja.y += 6
            hoja.texto("Descripción", 12f, 0xFF2E7D32.toInt(), true)
            hoja.texto(descripcion, 11f)
        }

        // Croquis usados en el trabajo, con su explicación de material
        val croquis = t.optJSONArray("croquis") ?: JSONArray()
        val todos = Croquis.todos()
        for (i in 0 until croquis.length()) {
            // Entries with no matching sketch are skipped rather than failing.
            val cro = todos.firstOrNull { it.optString("") == croquis.optString(i) } ?: continue
            hoja.y += 10
            // Reserves room for the heading plus an image of up to 330 points, so a sketch is not
            // split from its title across pages.
            hoja.sitio(350f)
            hoja.texto("✏️ Croquis: ${cro.optString("titulo").ifEmpty { "Sin nombre" }}",
                12.5f, 0xFF00897B.toInt(), true)
            hoja.y += 2
            // imagen does not move the cursor itself. crear adds the height it returns, plus 6
            // points of spacing.
            hoja.y += hoja.imagen(CroquisChat.imagen(c, cro, 1400), 40f, 515f, 330f) + 6
            val calc = cro.optJSONObject("calculo")
            if (calc != null) {
                hoja.texto(
                    Material.texto(cro.optString("titulo"), calc, Material.calcular(calc)),
                    9.5f, 0xFF37474F.toInt(), false,
                )
            }
        }

        // Fotos del trabajo, de dos en dos
        val fotos = t.optJSONArray("fotos") ?: JSONArray()
        if (fotos.length() > 0) {
            hoja.y += 10
            hoja.sitio(230f)
            hoja.texto("", 12.5f, 0xFF2E7D32.toInt(), true)
            hoja.y += 2
        }
        var i = 0
        while (i < fotos.length()) {
            // Because listOfNotNull drops a null from Croquis.foto, a row can hold one image or
            // none, and a lone image takes the left column.
            val duo = listOfNotNull(
                Croquis.foto(c, fotos.optString(i), 1000),
                if (i + 1 < fotos.length()) Croquis.foto(c, fotos.optString(i + 1), 1000) else null,
            )
            hoja.sitio(210f)
            var alto = 0f
            duo.forEachIndexed { k, b ->
                alto = maxOf(alto, hoja.imagen(b, 40f + k * 263.5f, 251.5f, 200f))
            }
            // The row advances by its taller image, so photos of different proportions do not
            // overlap the next row.
            hoja.y += alto + 10
            i += 2
        }

        // Finishes the last page, drawing its footer, before the document is written out.
        hoja.cerrar()
        val archivo = CamaraProvider.archivo(c, "ficha_obra.pdf")
        FileOutputStream(archivo).use { doc.writeTo(it) }
        doc.close()
        return archivo
    }

    /** Ayudante de maquetación: controla la hoja A4 actual, nueva página cuando no cabe. */
    private class Hoja(val doc: PdfDocument) {
        var n = 0
        var pag: PdfDocument.Page? = null
        var y = M

        /**
         * This will throw if no page is open. texto opens one through sitio before each line, and
         * crear calls sitio before every imagen call.
         */
        val cv: Canvas get() = pag!!.canvas

        fun nueva() {
            // Finishes any open page before starting the next one, since PdfDocument allows only
            // one page to be open at a time.
            cerrar()
            n++
            pag = doc.startPage(
                PdfDocument.PageInfo.Builder(W, H, n).create()
            )
            y = M
        }

        /** Pie con la marca Vaultia y número de página. */
        fun cerrar() {
            pag?.let {
                it.canvas.drawText(
                    "Ficha de obra · hecha con Vaultia · página $n",
                    M, 820f,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; textSize = 8.5f },
                )
                doc.finishPage(it)
            }
            pag = null
        }

        fun sitio(alto: Float) {
            // 802 keeps the content clear of the footer baseline at 820.
            if (pag == null || y + alto > 802f) nueva()
        }

        fun texto(t: String, tam: Float, color: Int = Color.BLACK, negrita: Boolean = false, ancho: Float = 515f) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color; textSize = tam; isFakeBoldText = negrita
            }
            // This does greedy word wrapping. A word is added to the line while the measured width
            // fits in ancho. Otherwise the line is drawn and the word starts a new one. A single
            // word wider than ancho is still drawn alone. Each line sits its baseline at y + tam
            // and then advances 1.4 × tam.
            for (parrafo in t.split(*charArrayOf())) {
                var linea = ""
                for (palabra in parrafo.split(*charArrayOf())) {
                    val prueba = if (linea.isEmpty()) palabra else "$linea $palabra"
                    if (p.measureText(prueba) > ancho && linea.isNotEmpty()) {
                        sitio(tam * 1.4f)
                        cv.drawText(linea, M, y + tam, p)
                        y += tam * 1.4f
                        linea = palabra
                    } else {
                        linea = prueba
                    }
                }
                sitio(tam * 1.4f)
                cv.drawText(linea, M, y + tam, p)
                y += tam * 1.4f
            }
        }

        /** Pinta una imagen encajada en el ancho y alto máximos; devuelve el alto usado. */
        fun imagen(b: Bitmap, x: Float, ancho: Float, altoMax: Float): Float {
            var w = ancho
            // The image fits the width first and then the height if it is too tall. For example, a
            // 1000×750 bitmap at ancho 515 gives h = 386.25, which is over 330, so h = 330 and w =
            // 440.
            var h = ancho * b.height / b.width
            if (h > altoMax) {
                h = altoMax
                w = altoMax * b.width / b.height
            }
            cv.drawBitmap(b, null, RectF(x, y, x + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
            // Marco fino alrededor de la imagen
            cv.drawRect(RectF(x, y, x + w, y + h), Paint().apply {
                style = Paint.Style.STROKE; color = 0xFFCFD8DC.toInt(); strokeWidth = 0.8f
            })
            return h
        }
    }
}
