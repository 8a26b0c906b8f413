package com.zensarex.vaultia

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.dispositivo.PdfFalso

/** Los croquis: la galería, el lienzo, el PDF a escala y el material. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CroquisTest : PruebaObra() {
    /**
     * Takes the first stored sketch. Callers create only one sketch, so that sketch is the one
     * under test.
     */
    private fun guardado() = Croquis.todos().first()
    /**
     * Re-reads the stored element list on every call, so each assertion sees the state saved after
     * the last gesture.
     */
    private fun el() = guardado().getJSONArray("el")

    @Test fun unCroquisConMedidasSeDibujaYCalculaSuMaterial() {
        abierta()
        val a = lanzar(CroquisActivity::class.java)
        pulsar(a, "＋  Nuevo croquis")
        elegir("📐  Con medidas")
        escribir(a, "Nombre (Ventana cocina · Sra. Carmen)", "Reja del patio")
        pulsar(a, "Aceptar")
        elegir("🪟  Reja de ventana")
        pulsar(a, "Dibujar")
        assertEquals("reja", guardado().optString("plantilla"))
        val l = siguiente() as LienzoActivity
        assertEquals(guardado().optString("id"), l.intent.getStringExtra("id"))
        val v = vista<CroquisVista>(l)
        // The template already adds elements, so n marks where the elements drawn by this test
        // begin: the line lands at n and the dimension at n + 1.
        val n = el().length()

        pulsar(l, "📏 Línea")
        trazar(v, 100f, 600f, 300f, 600f)
        assertEquals("linea", el().getJSONObject(n).optString("k"))
        // Con cuadrícula, la cota propone lo que mide en cuadros (un cuadro, 10 cm).
        pulsar(l, "↔️ Cota")
        trazar(v, 100f, 700f, 400f, 700f)
        // The dimension dialog proposes a length; it is taken as the dialog text ending in " cm"
        // or " m".
        val propuesta = textosDialogo().first { it.endsWith(" cm") || it.endsWith(" m") }
        pulsar(l, "Poner")
        val cota = el().getJSONObject(n + 1)
        val p = cota.getJSONArray("p")
        // The expected proposal uses the stored points, not the traced ones: length in units ÷ 40
        // units per square × 10 cm, formatted by Croquis.medida. For example, a 300-unit dimension
        // gives 7.5 squares, which is 75 cm.
        assertEquals(Croquis.medida(Math.hypot(p.getDouble(2) - p.getDouble(0), p.getDouble(3) - p.getDouble(1)) / 40 * 10), propuesta)
        assertEquals(propuesta, cota.optString("txt"))
        pulsar(l, "↶")
        // Undo removes only the dimension, leaving the template elements plus the line.
        assertEquals(n + 1, el().length())

        pulsar(l, "⋮")
        elegir("🧮  Calcular el material")
        // nextStartedActivity takes the queued intent. The test then launches MaterialActivity
        // itself from that intent.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(MaterialActivity::class.java.name, i.component!!.className)
        val m = lanzar(i)
        pulsar(m, "💾  Guardar")
        // Saving in the calculator writes a "calculo" object of type "reja" into the sketch, plus
        // a positive "calculo_total".
        assertEquals("reja", guardado().getJSONObject("calculo").optString("tipo"))
        assertTrue(guardado().optDouble("calculo_total") > 0)
        // Lo que se dibuja después no pierde el cálculo.
        pulsar(l, "📏 Línea")
        trazar(v, 100f, 800f, 300f, 800f)
        // Drawing another line after the calculation must keep the stored "calculo" key.
        assertTrue(guardado().has("calculo"))
    }

    @Test fun elLienzoQuedaEnLaPantallaBajoLasHerramientas() {
        abierta()
        val o = Croquis.nuevo(app, "Puerta", "trabajos", 1400f)
        val v = vista<CroquisVista>(lanzar(Intent(app, LienzoActivity::class.java).putExtra("id", o.optString("id"))))
        // The canvas must have a positive height and be at least partly visible on screen, not
        // pushed off by the tool rows.
        assertTrue(v.height > 0 && v.getGlobalVisibleRect(android.graphics.Rect()))
    }

    /** Un croquis con una sola línea (x0, y0, x1, y1) y «1 cuadro (40) = 10 cm», pedido en PDF a escala 1:20 desde su lienzo. */
    private fun pdfA1a20ConUnaLinea(nombre: String, vararg p: Int) {
        // The sketch is stored straight into Cofre under "items". Its "el" array holds one black
        // "linea" with "g" 4 and the given points, and "cuadro_cm" is set to 10.
        val o = Croquis.nuevo(app, nombre, "trabajos", 1400f)
        Cofre.poner(app, "items", o.put("cuadro_cm", 10).put("el", JSONArray().put(JSONObject().put("k", "linea")
            .put("p", JSONArray(p.toList())).put("c", 0xFF000000.toInt()).put("g", 4))))
        val l = lanzar(Intent(app, LienzoActivity::class.java).putExtra("id", o.optString("id")))
        // Earlier captured pages are cleared, so callers see only the pages from this export.
        PdfFalso.paginas.clear()
        pulsar(l, "⋮")
        elegir("🖨️  PDF a escala")
        // The trailing space is part of the scale item's text, and the match needs it.
        elegir("Escala 1:20 ")
    }

    @Test fun unMetroAEscala1a20MideCincoCentimetrosEnElPapel() {
        abierta()
        // 400 unidades con «1 cuadro (40) = 10 cm» son 1 m.
        pdfA1a20ConUnaLinea("Barra", 300, 500, 700, 500)
        assertEquals("📄 PDF listo", titulo())
        val p = PdfFalso.paginas.single()
        // The page is 595 × 842 points, which is A4 portrait.
        assertEquals(595 to 842, p.width to p.height)
        // El trazo más largo de la hoja por encima de la regla de escala.
        val largo = (60 until p.height - 60).maxOf { y ->
            var mejor = 0; var run = 0
            // Scans each row between 60 pixels from the top and 60 from the bottom. A pixel counts
            // as dark when its low colour byte is under 128, and the row's longest unbroken dark
            // run is kept.
            for (x in 0 until p.width) { if (p.getPixel(x, y) and 0xFF < 128) { run++; mejor = maxOf(mejor, run) } else run = 0 }
            mejor
        }
        // 5 cm son 141,7 puntos; los remates redondos añaden medio grosor a cada lado.
        assertEquals(5 * 72 / 2.54, largo.toDouble(), 3.0)
    }

    @Test fun enApaisadoNoCabeLoQueTapaLaCabeceraOLaRegla() {
        abierta()
        // La caja mide 1920 × 1360 unidades: a 1:20 son 24 × 17 cm, y el hueco apaisado bajo la cabecera es de 16,2 cm de alto.
        pdfA1a20ConUnaLinea("Nave", 0, 0, 1860, 1290)
        // Exporting this oversized sketch ends in the "No cabe" dialog instead of a finished PDF.
        assertEquals("No cabe", titulo())
    }

    @Test fun laListaDeEscalasSeVeYLaDeLaEstrellaHaceElPdf() {
        abierta()
        Croquis.nuevo(app, "Ventana cocina", "casa", 1400f)
        val a = lanzar(CroquisActivity::class.java)
        // Finds the gallery row by its title, then walks up the parents to the first
        // long-clickable view and long-presses it to open the item menu.
        vistas(a.window.decorView).first { (it as? android.widget.TextView)?.text == "Ventana cocina" }
            .let { generateSequence(it) { v -> v.parent as? android.view.View }.first { v -> v.isLongClickable } }.performLongClick()
        elegir("🖨️  PDF a escala")
        PdfFalso.paginas.clear()
        // In the scale list, the starred entry is the one whose text starts with ⭐.
        val fila = vistas(dialogo().window!!.decorView).first { (it as? android.widget.TextView)?.text?.startsWith("⭐") == true }
        (fila.parent as android.widget.ListView).let { it.performItemClick(fila, it.getPositionForView(fila), 0) }
        // Lets pending work run so the PDF is written before the title and page count are checked.
        esperar()
        assertEquals("📄 PDF listo", titulo())
        // Exactly one page is captured for the starred scale.
        assertEquals(1, PdfFalso.paginas.size)
    }

    @Test fun laGaleriaDuplicaBorraYLlevaElChat() {
        abierta()
        val o = Croquis.nuevo(app, "Ventana cocina", "casa", 1400f)
        // Opening the gallery with "nuevo" true and "conv" 5 shows the new-sketch dialog straight
        // away and carries the conversation id.
        val a = lanzar(Intent(app, CroquisActivity::class.java).putExtra("nuevo", true).putExtra("conv", 5))
        // Desde el chat se abre a la vez el «nuevo croquis».
        assertEquals("＋ Nuevo croquis", titulo())
        dialogo().dismiss()

        vistas(a.window.decorView).first { (it as? android.widget.TextView)?.text == "Ventana cocina" }
            .let { generateSequence(it) { v -> v.parent as? android.view.View }.first { v -> v.isLongClickable } }.performLongClick()
        elegir("📄  Duplicar")
        // Duplicating adds a second sketch whose title ends in " (copia)".
        assertEquals(setOf("Ventana cocina", "Ventana cocina (copia)"), Croquis.todos().map { it.optString("titulo") }.toSet())
        // The "Casa" tab now counts 2 because the duplicate keeps the "casa" category.
        pulsar(a, "🏠 Casa · 2")
        pulsar(a, "Ventana cocina")
        val l = siguiente() as LienzoActivity
        // The conversation id from the gallery intent reaches the canvas.
        assertEquals(5, l.intent.getIntExtra("conv", 0))

        // Una foto en el croquis, desde la galería.
        pulsar(l, "📷 Foto")
        // A single-point trace chooses where the photo goes.
        trazar(vista<CroquisVista>(l), 200f, 200f)
        elegir("🖼️  De la galería")
        // An 80 × 40 image is returned as the gallery result. The element list grows
        // asynchronously, hence the wait below.
        devolver(l, foto(80, 40))
        esperar { Cofre.item(o.optString("id"))!!.getJSONArray("el").length() == 1 }
        val f = Cofre.item(o.optString("id"))!!.getJSONArray("el").getJSONObject(0)
        assertEquals("foto", f.optString("k"))
        val p = f.getJSONArray("p")
        // The placed photo is about 150 units tall, within 1 unit.
        assertEquals(150.0, p.getDouble(3) - p.getDouble(1), 1.0)

        (a as CroquisActivity).construir()
        vistas(a.window.decorView).first { (it as? android.widget.TextView)?.text == "Ventana cocina (copia)" }
            .let { generateSequence(it) { v -> v.parent as? android.view.View }.first { v -> v.isLongClickable } }.performLongClick()
        elegir("🗑️  Borrar")
        pulsar(a, "Borrar")
        // After the delete is confirmed, only the original sketch remains.
        assertEquals(listOf("Ventana cocina"), Croquis.todos().map { it.optString("titulo") })
    }

    @Test fun elMaterialDeUnaRejaConBarrotes() {
        // 1 × 1 m, barrotes cada 12 cm: marco de 4 m y 8 barrotes de 1 m, con un 5 % de merma.
        val r = Material.calcular(JSONObject().put("tipo", "reja").put("an", 100).put("al", 100).put("sep", 12)
            .put("marco", "t30").put("barrote", "m12").put("merma", 5).put("precio_kg", 2.0).put("horas", 2).put("precio_hora", 25))
        // The first line is the frame, the second the bars.
        assertEquals(listOf("marco", "8 barrotes de 1,00 m"), r.lineas.map { it.que })
        // 4 m of frame plus 5 % waste gives 4.2 m.
        assertEquals(4.2, r.lineas[0].metros, 1e-9)
        // 8 bars × 1 m plus 5 % gives 8.4 m.
        assertEquals(8.4, r.lineas[1].metros, 1e-9)
        assertEquals(listOf(1, 2), r.lineas.map { it.barras })
        // Weight is each line's metres times its per-metre factor: 4.2 × 1.31 for "t30" plus 8.4 ×
        // 1.13 for "m12".
        assertEquals(4.2 * 1.31 + 8.4 * 1.13, r.kg, 1e-9)
        // The total is material at 2.0 per kg, plus 2 hours × 25 = 50, all multiplied by 1.21.
        assertEquals((r.kg * 2.0 + 50) * 1.21, r.total, 1e-9)
    }
}
