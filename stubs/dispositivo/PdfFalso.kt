/*
 * STAND-IN (stub) for a device part: Android's PDF writer (PdfDocument), whose native side Robolectric
 * lacks (every page fails with "document is closed!"). This shadow gives each page a Canvas over a white
 * bitmap of the page's size (1 px = 1 point), keeps those bitmaps in [paginas] so a test can measure what
 * was drawn, and writes a bare PDF header and trailer instead of the drawing. Registered for every test
 * in src/test/resources/robolectric.properties (shadows=).
 */
package stubs.dispositivo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream

@Implements(PdfDocument::class)
class PdfFalso {
    private var hojas = 0

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val b = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        paginas += b; hojas++
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter(Canvas::class.java, Canvas(b)), ClassParameter(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation fun finishPage(p: PdfDocument.Page) {}

    @Implementation fun writeTo(o: OutputStream) { o.write("%PDF-1.4\n% $hojas\n%%EOF\n".toByteArray()) }

    @Implementation fun close() {}

    companion object {
        /** Las páginas dibujadas desde el arranque, en orden. */
        @JvmField val paginas = mutableListOf<Bitmap>()
    }
}
