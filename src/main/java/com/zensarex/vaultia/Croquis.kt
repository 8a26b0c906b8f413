package com.zensarex.vaultia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/*
  CROQUIS: dibujos, cotas, textos y fotos sobre un lienzo de ANCHO unidades
  de ancho y el alto que guarda cada croquis ("h").

  Elementos (JSON):
    {"k":"linea"|"rect"|"circulo"|"angulo","p":[x1,y1,x2,y2],"c":color,"g":grosor}
    {"k":"trazo"|"rotulador","p":[x1,y1,x2,y2,...],"c":color,"g":grosor}
    {"k":"foto","p":[x1,y1,x2,y2],"f":id_jpeg}
    {"k":"cota","p":[x1,y1,x2,y2],"c":color,"g":grosor,"txt":"155"} (la medida escrita)
    {"k":"texto","p":[x1,y1],"c":color,"t":tamaño,"txt":"..."}
*/
object Croquis {

    /**
     * Grid step choices, each paired with its label; the number is the step in centimetres, so 100
     * is labelled "1 m".
     */
    val CUADROS = listOf(1 to "1 cm", 5 to "5 cm", 10 to "10 cm", 20 to "20 cm", 50 to "50 cm", 100 to "1 m")

    /**
     * Folder keys stored under "carpeta", with their display labels; carpetaTexto gives the
     * "otros" label for any key not listed here.
     */
    val CARPETAS: List<Pair<String, String>> = listOf(
        "trabajos" to "🔧 Trabajos",
        "casa" to "🏠 Casa",
        "ideas" to "💡 Ideas",
        "otros" to "📁 Otros",
    )

    /* Ancho del lienzo; el alto lo da cada croquis. */
    const val ANCHO = 1000f
    const val COLOR = 0xFF00897B.toInt()
    val COLORES = listOf(
        0xFF212121.toInt(), 0xFFB3261E.toInt(), 0xFF1E5AA8.toInt(),
        0xFF2E7D32.toInt(), 0xFFF9A825.toInt(), 0xFFFFFFFF.toInt(),
    )

    /**
     * Module switch kept in the private "vaultia" preferences; it reads as off until poner has
     * stored a value.
     */
    fun activo(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
        .getBoolean("modulo_croquis", false)
    fun poner(c: Context, si: Boolean) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
        .edit().putBoolean("modulo_croquis", si).apply()

    /**
     * Newest first by "cambiado"; optLong gives 0 when the key is missing, so those sketches sort
     * last.
     */
    fun todos(): List<JSONObject> =
        Cofre.items("croquis").sortedByDescending { it.optLong("cambiado") }

    fun nuevo(c: Context, titulo: String, carpeta: String, alto: Float): JSONObject {
        // Every new sketch is ANCHO units wide with the caller's height as "h" and an empty
        // element list, and it is stored with Cofre.poner before it is returned.
        val o = JSONObject().put("tipo", "croquis").put("agenda", "")
            .put("titulo", titulo).put("carpeta", carpeta)
            .put("w", ANCHO).put("h", alto).put("el", JSONArray())
        Cofre.poner(c, "items", o)
        return o
    }

    /* Las medidas salen en la unidad que lee cualquiera sin hacer cuentas. */
    fun medida(cm: Double): String = when {
        // The Spanish locale writes a decimal comma, which is why ",00 m" is matched: 200 gives
        // "2,00 m" and becomes "2 m", while 150 stays "1,50 m".
        cm >= 100 -> String.format(Locale("es", "ES"), "%.2f m", cm / 100).replace(",00 m", " m")
        // 12.0 gives "12,0 cm" and becomes "12 cm"; anything under 1 cm falls to millimetres, so
        // 0.5 gives "5 mm".
        cm >= 1 -> String.format(Locale("es", "ES"), "%.1f cm", cm).replace(",0 cm", " cm")
        else -> "${(cm * 10).roundToInt()} mm"
    }
    /* Medida escrita en una cota, pasada a cm. Se entiende "1,55 m", "155 cm"
       o "31 mm"; sin unidad, un número menor que 10 se toma en metros y el
       resto en centímetros. */
    fun cm(txt: String): Double? {
        // find takes the first number anywhere in the text, with a comma or dot decimal and an
        // optional unit in any case. "mm" is tried before "m", so "31 mm" is not read as metres.
        // Text with no digits returns null.
        val m = Regex("""([0-9]+(?:[.,][0-9]+)?)\s*(mm|cm|m)?""", RegexOption.IGNORE_CASE)
            .find(txt.trim()) ?: return null
        val n = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
        // Worked cases: "1,55 m" gives 155, "31 mm" gives 3.1, a bare "2" gives 200 and a bare
        // "45" stays 45.
        return when (m.groupValues[2].lowercase()) {
            "m" -> n * 100.0
            "cm" -> n
            "mm" -> n / 10.0
            // Sin unidad: menos de 10 son metros; si no, centímetros.
            else -> if (n < 10) n * 100.0 else n
        }
    }

    /* Ancho y alto del croquis en centímetros: la mayor cota horizontal y la
       mayor vertical. null cuando no hay cotas en esa dirección. */
    fun medidas(o: JSONObject): Pair<Double?, Double?> {
        // A sketch without "el" has neither size.
        val ar = o.optJSONArray("el") ?: return null to null
        var anchoCm: Double? = null
        var altoCm: Double? = null
        for (i in 0 until ar.length()) {
            val e = ar.optJSONObject(i) ?: continue
            if (e.optString("k") != "cota") continue
            val p = e.optJSONArray("p") ?: continue
            // Dimensions whose text holds no number are skipped and do not count toward either
            // size.
            val el = cm(e.optString("txt")) ?: continue
            // The direction is decided by the larger projection, and a diagonal with equal sides
            // counts as horizontal. Points [0,0,30,40] give 30 < 40, so that dimension is
            // vertical.
            val horizontal = abs(p.optDouble(2) - p.optDouble(0)) >=
                abs(p.optDouble(3) - p.optDouble(1))
            if (horizontal) {
                // Only the largest value per direction is kept, so several stacked dimensions
                // report the overall size.
                if (anchoCm == null || el > anchoCm) anchoCm = el
            } else {
                if (altoCm == null || el > altoCm) altoCm = el
            }
        }
        return anchoCm to altoCm
    }

    fun carpetaTexto(k: String) = CARPETAS.firstOrNull { it.first == k }?.second ?: "📁 Otros"

    /* Fotos de los elementos ya decodificadas: se cargan una vez con
       cargarFotos y dibujar las reutiliza. */
    val fotosCache = HashMap<String, Bitmap>()

    /* Ids de las fotos de una lista de elementos. */
    fun fotosDe(el: JSONArray): List<String> {
        val ids = ArrayList<String>()
        for (i in 0 until el.length()) {
            val e = el.optJSONObject(i) ?: continue
            if (e.optString("k") != "foto") continue
            val id = e.optString("f")
            // Elements with an empty "f" are left out; repeated ids stay repeated.
            if (id.isNotEmpty()) ids.add(id)
        }
        return ids
    }

    /**
     * Each photo id not yet in fotosCache is decoded through foto with a 700 target side. A failed
     * decode leaves no entry, so dibujar draws the placeholder and a later call tries again.
     * Nothing in this object removes entries.
     */
    fun cargarFotos(c: Context, elementos: JSONArray) {
        for (i in 0 until elementos.length()) {
            val e = elementos.optJSONObject(i) ?: continue
            if (e.optString("k") != "foto") continue
            val id = e.optString("f").ifEmpty { continue }
            if (fotosCache.containsKey(id)) continue
            foto(c, id, 700)?.let { fotosCache[id] = it }
        }
    }

    /* TODAS las fotos de un croquis: la portada y las de sus elementos. */
    fun todasLasFotos(o: JSONObject): List<String> = buildList {
        // The cover photo under "foto" comes first, followed by the element photos in order; ids
        // are not deduplicated.
        o.optString("foto").ifEmpty { null }?.let { add(it) }
        val el = o.optJSONArray("el") ?: return@buildList
        for (i in 0 until el.length()) {
            val e = el.optJSONObject(i) ?: continue
            if (e.optString("k") != "foto") continue
            e.optString("f").ifEmpty { null }?.let { add(it) }
        }
    }

    /* Copia cada foto de los elementos como foto nueva y apunta el elemento
       a la copia. */
    fun copiarFotosDentro(c: Context, n: JSONObject) {
        // The elements of n are changed in place. An element keeps its old id when its JPEG cannot
        // be read or the copy cannot be made.
        n.optJSONArray("el")?.let { elementos ->
            for (i in 0 until elementos.length()) {
                val e = elementos.optJSONObject(i) ?: continue
                if (e.optString("k") != "foto") continue
                val jpg = Fotos.jpeg(c, e.optString("f")) ?: continue
                Fotos.desdeJpeg(c, jpg)?.let { nuevo -> e.put("f", nuevo) }
            }
        }
    }

    /* Dibuja el croquis en un Canvas a escala s. Con fondoCuadros > 0 pinta
       antes una cuadrícula de ese paso sobre w×h. */
    fun pintar(cv: Canvas, el: JSONArray, s: Float,
               fondoCuadros: Float = 0f, w: Float = 0f, h: Float = 0f) {
        // This single Paint is shared by every element that pintar draws.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        if (fondoCuadros > 0) {
            // The grid steps in canvas units scaled by s, but its lines stay 1 px wide. With
            // w=1000 and a step of 50, it draws 21 vertical lines at 0, 50, … 1000.
            val fino = Paint().apply { color = 0xFFD6E4F0.toInt(); strokeWidth = 1f }
            var x = 0f
            while (x <= w) { cv.drawLine(x * s, 0f, x * s, h * s, fino); x += fondoCuadros }
            var y = 0f
            while (y <= h) { cv.drawLine(0f, y * s, w * s, y * s, fino); y += fondoCuadros }
        }
        // getJSONObject throws JSONException when an entry is not an object.
        for (i in 0 until el.length()) dibujar(cv, el.getJSONObject(i), s, p)
    }

    fun dibujar(cv: Canvas, e: JSONObject, s: Float, p: Paint) {
        // Colour defaults to black and width to 4 units, both scaled by s.
        p.color = e.optInt("c", Color.BLACK); p.strokeWidth = e.optDouble("g", 4.0).toFloat() * s
        p.style = Paint.Style.STROKE
        // The dash and alpha are reset because the previous element on the shared Paint may have
        // changed them; "rotulador" draws at alpha 150 of 255.
        p.pathEffect = null; p.alpha = if (e.optString("k") == "rotulador") 150 else 255
        val pp = e.optJSONArray("p") ?: JSONArray()
        // optDouble gives NaN for a missing index.
        fun g(i: Int) = pp.optDouble(i).toFloat() * s
        when (e.optString("k")) {
            "trazo", "rotulador" -> if (pp.length() >= 2) {
                val ruta = Path().apply {
                    moveTo(g(0), g(1))
                    // A lone point becomes a 0.1 px segment so that the round cap shows a dot.
                    // With a trailing odd coordinate, the bound length-1 drops it; with 5 values,
                    // only i=2 is drawn.
                    if (pp.length() == 2) lineTo(g(0) + 0.1f, g(1))
                    else for (i in 2 until pp.length() - 1 step 2) lineTo(g(i), g(i + 1))
                }
                cv.drawPath(ruta, p)
            }
            "linea" -> cv.drawLine(g(0), g(1), g(2), g(3), p)
            "rect" -> cv.drawRect(minOf(g(0), g(2)), minOf(g(1), g(3)),
                maxOf(g(0), g(2)), maxOf(g(1), g(3)), p)
            "circulo" -> cv.drawOval(RectF(minOf(g(0), g(2)), minOf(g(1), g(3)),
                maxOf(g(0), g(2)), maxOf(g(1), g(3))), p)
            "angulo" -> angulo(cv, g(0), g(1), g(2), g(3), s, p)
            "cota" -> cota(cv, g(0), g(1), g(2), g(3), e.optString("txt"), s, p)
            "foto" -> {
                val r = RectF(minOf(g(0), g(2)), minOf(g(1), g(3)),
                    maxOf(g(0), g(2)), maxOf(g(1), g(3)))
                // La foto sale ya decodificada de fotosCache; si no está, se
                // pinta un hueco con un icono de cámara.
                val mapa = fotosCache[e.optString("f")]
                // The bitmap is stretched to fill r, so its aspect ratio is not kept.
                if (mapa != null) cv.drawBitmap(mapa, null, r, Paint(Paint.FILTER_BITMAP_FLAG))
                else {
                    p.style = Paint.Style.FILL; p.color = 0xFFCFD8DC.toInt()
                    cv.drawRect(r, p)
                    cv.drawText("📷", r.centerX() - 16f * s, r.centerY() + 12f * s,
                        Paint().apply { textSize = 34f * s })
                }
                // A white frame 5 units wide is drawn first, then a thin dark 1.5-unit frame over
                // its centre line.
                p.style = Paint.Style.STROKE; p.color = Color.WHITE; p.strokeWidth = 5f * s
                cv.drawRect(r, p); p.color = 0xFF455A64.toInt(); p.strokeWidth = 1.5f * s
                cv.drawRect(r, p)
            }
            "texto" -> {
                // Text size defaults to 34 units, and (x,y) is the start of the baseline.
                p.style = Paint.Style.FILL; p.textSize = e.optDouble("t", 34.0).toFloat() * s
                cv.drawText(e.optString("txt"), g(0), g(1), p)
            }
        }
    }

    /* Ángulo como un transportador: la línea dibujada desde el vértice
       (xc,yc), una referencia horizontal discontinua del mismo largo, un arco
       entre ambas y los grados en la bisectriz sobre un fondo blanco. */
    private fun angulo(cv: Canvas, xc: Float, yc: Float, xf: Float, yf: Float,
                       s: Float, p: Paint) {
        val color = p.color
        // La línea medida, del vértice (xc,yc) al otro extremo.
        p.strokeWidth = maxOf(2f, 4f * s)
        // The width has a floor of 2 px so the line stays visible at small scales.
        cv.drawLine(xc, yc, xf, yf, p)
        // Por el vértice, la referencia a cero grados, más fina y discontinua,
        // hacia el mismo lado que la línea.
        val largo = hypot((xf - xc).toDouble(), (yf - yc).toDouble()).toFloat()
        // The reference runs in the same horizontal direction as the measured line, so the angle
        // shown is never over 90 degrees.
        val sentido = if (xf >= xc) 1f else -1f
        p.pathEffect = DashPathEffect(floatArrayOf(10f * s, 8f * s), 0f)
        p.strokeWidth = maxOf(1.5f, 2.5f * s)
        cv.drawLine(xc, yc, xc + sentido * largo, yc, p)
        // The dash is cleared so the arc is drawn solid.
        p.pathEffect = null
        // Grados entre la referencia y la línea medida.
        val grados = Math.toDegrees(atan2(abs(yf - yc).toDouble(), abs(xf - xc).toDouble()))
        // Radio del arco: el 35 % de la línea, como mucho 90 a escala.
        val radio = minOf(largo * 0.35f, 90f * s)
        // El arco empieza en la referencia y barre hacia donde apunta la línea
        // (en pantalla la y crece hacia abajo).
        val inicio = if (sentido > 0) 0f else 180f
        val barrido = (if ((yf < yc) == (sentido > 0)) -1f else 1f) * grados.toFloat()
        cv.drawArc(RectF(xc - radio, yc - radio, xc + radio, yc + radio),
                    inicio, barrido, false, p)
        // El número en la bisectriz del ángulo, saliendo hacia afuera del arco.
        val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; textSize = 30f * s; isFakeBoldText = true
        }
        val s1 = String.format(Locale("es", "ES"), "%.0f°", grados)
        // Half the sweep from the start gives the bisector; the first example above gives -22.5°.
        val mitad = Math.toRadians((inicio + barrido / 2).toDouble())
        // The label sits 18 units beyond the arc.
        val fuera = radio + 18f * s
        var tx = xc + (cos(mitad) * fuera).toFloat()
        // The 10-unit drop brings the baseline down so the digits sit about level with the
        // bisector.
        val ty = yc + (sin(mitad) * fuera).toFloat() + 10f * s
        // Si la línea va hacia la izquierda, el texto se corre su ancho hacia ese lado.
        if (sentido < 0) tx -= texto.measureText(s1)
        // The white box is built after any leftward shift, so it always covers the text where it
        // is drawn.
        val fondo = RectF(tx - 6f * s, ty - 28f * s, tx + texto.measureText(s1) + 6f * s, ty + 8f * s)
        cv.drawRoundRect(fondo, 8f * s, 8f * s, Paint().apply { this.color = Color.WHITE })
        cv.drawText(s1, tx, ty, texto)
    }

    /* Cota: la línea con una flecha rellena en cada extremo y, en medio, la
       medida escrita sobre un fondo blanco, girada con la línea pero nunca
       boca abajo. */
    private fun cota(cv: Canvas, x1: Float, y1: Float, x2: Float, y2: Float,
                     txt: String, s: Float, p: Paint) {
        // The line width has a floor of 1.5 px.
        p.strokeWidth = maxOf(1.5f, 3f * s)
        cv.drawLine(x1, y1, x2, y2, p)
        // Direction from the first point to the second, in radians.
        val angulo = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble()).toFloat()
        val largo = 22f * s
        // Each arrowhead is a filled triangle with its tip on the end point and sides 22·s long,
        // at ±0.45 rad around aa. With hacia 0 it opens toward the second point; with π it opens
        // back toward the first.
        fun cantonera(cx: Float, cy: Float, hacia: Double) {
            val aa = angulo + hacia
            val ruta = Path().apply {
                moveTo(cx, cy)
                lineTo(cx + (largo * cos(aa + 0.45)).toFloat(), cy + (largo * sin(aa + 0.45)).toFloat())
                lineTo(cx + (largo * cos(aa - 0.45)).toFloat(), cy + (largo * sin(aa - 0.45)).toFloat())
                close()
            }
            // FILL is left set on the shared Paint; dibujar resets the style for the next element.
            p.style = Paint.Style.FILL
            cv.drawPath(ruta, p)
        }
        cantonera(x1, y1, 0.0)
        cantonera(x2, y2, Math.PI)
        // With no text, only the line and arrowheads are drawn.
        if (txt.isEmpty()) return
        val cx = (x1 + x2) / 2
        val cy = (y1 + y2) / 2
        // Se gira con la línea; pasados los 90 grados se da la vuelta para
        // que el texto no quede boca abajo.
        val grados = Math.toDegrees(angulo.toDouble()).toFloat()
        // A line drawn from right to left gives 180°, which turns to 360° and reads upright; -120°
        // becomes 60°.
        val girar = if (grados > 90f || grados < -90f) grados + 180f else grados
        // save/restore keeps the rotation from reaching the elements drawn later.
        cv.save()
        cv.rotate(girar, cx, cy)
        val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.color; textSize = 30f * s; isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        val anchoT = texto.measureText(txt) + 16f * s
        // The box reaches 22·s above the middle and 12·s below it, hiding the line behind the
        // text.
        val fondo = RectF(cx - anchoT / 2, cy - largo, cx + anchoT / 2, cy + 12f * s)
        cv.drawRoundRect(fondo, 8f * s, 8f * s, Paint().apply { color = Color.WHITE })
        cv.drawText(txt, cx, cy + 4f * s, texto)
        cv.restore()
    }

    /* Decodifica una foto del cofre, submuestreada en potencias de 2 mientras
       su lado mayor no baje de lado. */
    fun foto(c: Context, id: String, lado: Int = 1600): Bitmap? {
        // Returns null when Fotos.jpeg has no bytes for the id.
        val bytes = Fotos.jpeg(c, id) ?: return null
        // The first pass reads only the dimensions, without allocating pixels.
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
        var sample = 1
        // With a long side of 4000 and lado 1600: 4000/2 = 2000 ≥ 1600, so sample becomes 2;
        // 4000/4 = 1000 stops the loop, and the long side decodes at 2000. If the bounds cannot be
        // read, the sizes are -1 and sample stays 1.
        while (maxOf(opt.outWidth, opt.outHeight) / (sample * 2) >= lado) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /* Vista en miniatura del croquis para la cuadrícula. Con foto de portada,
       la foto con los dibujos encima; sin ella, solo los dibujos. */
    fun miniatura(c: Context, o: JSONObject, ancho: Int): Bitmap {
        // Element photos are loaded first so that pintar can draw them in either version.
        cargarFotos(c, o.optJSONArray("el") ?: JSONArray())
        o.optString("foto").takeIf { it.isNotEmpty() }?.let {
            val ratio = 0.60f
            val alto = (ancho * ratio).toInt()
            val bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(0xFF455A64.toInt())
            val cw = o.optDouble("w", 1000.0).toFloat()
            val ch = o.optDouble("h", 1400.0).toFloat()
            // The whole w×h canvas (1000×1400 by default) is fitted and centred on a dark
            // background. With ancho 300, alto is 180, sc = min(0.3, 0.1286) = 0.1286, and the
            // sketch is about 129 wide, shifted about 86 to the right.
            val sc = minOf(ancho / cw, alto / ch)
            val cv = Canvas(bmp)
            cv.translate((ancho - cw * sc) / 2f, (alto - ch * sc) / 2f)
            // The cover is stretched over the whole scaled canvas area, under the drawings.
            val f = Fotos.mini(c, o.optString("foto"), 400)
            if (f != null) cv.drawBitmap(f, null, RectF(0f, 0f, cw * sc, ch * sc),
                Paint(Paint.FILTER_BITMAP_FLAG))
            pintar(cv, o.optJSONArray("el") ?: JSONArray(), sc)
            return bmp
        }
        // Without a cover, the thumbnail fits the content instead; no grid is drawn in either
        // version.
        return miniatura(o, ancho)
    }

    /**
     * Loads no photos itself; it uses whatever fotosCache already holds.
     */
    fun miniatura(o: JSONObject, ancho: Int): Bitmap {
        val cw = o.optDouble("w", 1000.0).toFloat()
        val ch = o.optDouble("h", 1400.0).toFloat()
        val ratio = 0.60f
        val alto = (ancho * ratio).toInt()
        val bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0xFFFAFDFF.toInt())
        val cv = Canvas(bmp)
        // Caja que ocupa todo lo dibujado, para llevarlo al centro.
        val el = o.optJSONArray("el") ?: JSONArray()
        // The box covers every x,y pair of every element, including text anchors and photo
        // corners.
        var x1 = Float.MAX_VALUE; var y1 = Float.MAX_VALUE
        var x2 = -Float.MAX_VALUE; var y2 = -Float.MAX_VALUE
        for (i in 0 until el.length()) {
            val pp = el.getJSONObject(i).optJSONArray("p") ?: continue
            var j = 0
            while (j + 1 < pp.length()) {
                x1 = minOf(x1, pp.optDouble(j).toFloat()); x2 = maxOf(x2, pp.optDouble(j).toFloat())
                y1 = minOf(y1, pp.optDouble(j + 1).toFloat()); y2 = maxOf(y2, pp.optDouble(j + 1).toFloat())
                j += 2
            }
        }
        // When there are no points at all, the full canvas is used.
        if (x1 == Float.MAX_VALUE) { x1 = 0f; y1 = 0f; x2 = cw; y2 = ch }
        val m = 40f
        val bw = x2 - x1 + 2 * m; val bh = y2 - y1 + 2 * m
        // Example: x from 100 to 300 and y from 200 to 260 with the 40-unit margin give bw=280 and
        // bh=140. On a 300×180 thumbnail, sc = min(1.071, 1.286) = 1.071, and the x shift is 0 -
        // 60·1.071 ≈ -64.
        val sc = minOf(ancho / bw, alto / bh)
        cv.translate((ancho - bw * sc) / 2f - (x1 - m) * sc,
                     (alto - bh * sc) / 2f - (y1 - m) * sc)
        pintar(cv, el, sc)
        return bmp
    }
}
