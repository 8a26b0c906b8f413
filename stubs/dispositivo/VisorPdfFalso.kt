/*
 * STAND-IN (stub) for a device part: Android's PDF viewer (PdfRenderer), whose native side Robolectric lacks
 * (opening any file fails inside PdfProcessor). This shadow reads the file's pages and their sizes from the
 * /MediaBox of each page; a page "renders" nothing on the bitmap (the caller's white stays). A file that is not a
 * PDF, or has no page, can't be opened (IOException), as on a phone. Tests that open a PDF on screen register it
 * with @Config(shadows = [VisorPdfFalso::class, VisorPdfFalso.Pagina::class]).
 */
package stubs.dispositivo

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException

@Implements(PdfRenderer::class)
class VisorPdfFalso {
    @RealObject lateinit var real: PdfRenderer
    /** Ancho y alto (en puntos) de cada página. */
    var paginas: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(fd: ParcelFileDescriptor) {
        val t = String(FileInputStream(fd.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!t.startsWith("%PDF")) throw IOException("file not in PDF format or corrupted")
        paginas = Regex("""/MediaBox\s*\[\s*[\d.]+\s+[\d.]+\s+([\d.]+)\s+([\d.]+)\s*]""").findAll(t)
            .map { it.groupValues[1].toFloat().toInt() to it.groupValues[2].toFloat().toInt() }.toList()
        if (paginas.isEmpty()) throw IOException("file not in PDF format or corrupted")
    }

    @Implementation fun getPageCount() = paginas.size

    @Implementation
    fun openPage(i: Int): PdfRenderer.Page {
        require(i in paginas.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter(PdfRenderer::class.java, real), ClassParameter(Int::class.javaPrimitiveType, i))
    }

    @Implementation fun close() {}

    @Implements(PdfRenderer.Page::class)
    class Pagina {
        private var tam = 0 to 0
        private var indice = 0

        @Implementation
        fun __constructor__(r: PdfRenderer, i: Int) { indice = i; tam = Shadow.extract<VisorPdfFalso>(r).paginas[i] }

        @Implementation fun getIndex() = indice
        @Implementation fun getWidth() = tam.first
        @Implementation fun getHeight() = tam.second
        @Implementation fun render(b: Bitmap, r: Rect?, m: Matrix?, modo: Int) {}
        @Implementation fun close() {}
    }
}
