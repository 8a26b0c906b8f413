/*
 * Draws a spiral board of 64 equal-length tiles inside a rounded-square outline and moves player
 * tokens across it. The geometry is built lazily by preparar on the first draw after each size
 * change. punto maps an angle and radius to a point, a sampled arc-length table cuts the band into
 * tiles, and each Casilla stores its outline, centre and icon size. onDraw paints the sky, tiles,
 * icons, numbers and central garden, then the tokens, whose squares come from the JSON "pos" and
 * "fuera" arrays. animar runs a ValueAnimator whose elapsed time, kept in tiempo, is read by
 * fichas on every frame to place the moving token between squares.
 */
package com.zensarex.vaultia

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator

import org.json.JSONObject

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/** Tablero de la Oca (estilo caracol): 63 casillas en espiral (0…62) y el jardín 63 en el centro,
 *  con fichas que se mueven paso a paso y un salto más alto en el tramo largo. */
class OcaCaracolVista(c: Context, s: JSONObject, private val avatares: List<Avatar.Info>) : View(c) {

    private val config = s
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val camino = Path()
    /**
     * OUT is the dark outline colour shared by every helper, tile border and token ring.
     */
    private val OUT = 0xFF2D2A32.toInt()
    /**
     * Tiles that are not special take VIVOS[i % 8], so the colours repeat every eight squares;
     * tile 9 gets the same colour as tile 1.
     */
    private val VIVOS = intArrayOf(
        0xFFFF5252.toInt(), 0xFFFF9800.toInt(), 0xFFFFD600.toInt(), 0xFF66BB6A.toInt(),
        0xFF29B6F6.toInt(), 0xFF7E57C2.toInt(), 0xFFEC407A.toInt(), 0xFF26A69A.toInt()
    )

    /**
     * forma is the closed tile outline and (cx, cy) is the point on the band's centre line halfway
     * along the tile. margin sizes the icon, number ball and token spacing, and it is never larger
     * than barWidth.
     */
    private class Casilla(val forma: Path, val cx: Float, val cy: Float, val margin: Float)
    private var casillas: List<Casilla> = emptyList()
    /**
     * Holds the width and height the geometry was built for; preparar compares against it so the
     * 3000-sample arc table is rebuilt only when the view size changes.
     */
    private var hechoPara = 0 to 0
    private var scale = 1f
    private var barWidth = 0f
    private var rFin = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var sideOffset = 0f
    /**
     * Each coordinate uses |cos|^(2/3.2) = |cos|^0.625, which pushes points outward from a circle;
     * at 45° the factor is about 0.805 instead of 0.707, so the outline becomes a rounded square.
     */
    private val exponent = 3.2

    // punto del caracol (superelipse) para el ángulo th y el radio r
    private fun punto(th: Double, r: Float): Pair<Float, Float> {
        val ct = cos(th); val st = sin(th)
        // The horizontal shift saturates at ±sideOffset once |cos th| reaches 1/2.2 (about 0.45).
        // This pushes the left and right sides apart by a constant amount while top and bottom
        // blend smoothly; with sideOffset 0 the shape is a plain superellipse.
        val dx = sideOffset * (ct * 2.2).coerceIn(-1.0, 1.0)
        // Multiplying the sign by |cos|^(2/exponent) keeps the quadrant while raising only the
        // magnitude, since a fractional power of a negative Double gives NaN.
        val x = centerX + dx + r * sign(ct) * abs(ct).pow(2.0 / exponent)
        val y = centerY + r * sign(st) * abs(st).pow(2.0 / exponent)
        return x.toFloat() to y.toFloat()
    }

    private fun preparar() {
        // onDraw calls preparar on every frame; comparing the Pair with the current size is what
        // keeps this early return from redoing the geometry.
        if (hechoPara == width to height) return
        hechoPara = width to height
        // Everything scales with height only: at height 686 scale is 2, giving rMax 294, barWidth
        // 96 and rFin 54. The width only sets the centre and sideOffset.
        scale = height.toFloat() / 343f
        val s = scale

        // --- Geometría del caracol ---
        val rMax = 147f * s
        barWidth = 48f * s
        rFin = 27f * s
        // Example for sideOffset: width 1000 at height 686 gives centerX 500 and sideOffset 500 -
        // 294 - 48 - 10 = 148. The band's outer edge then reaches x = 500 + 148 + 294 + 48 = 990,
        // leaving the 10-pixel margin; a narrow view clamps the offset to 0.
        centerX = width / 2f
        centerY = height / 2f
        // desplazamiento horizontal de los lados, sin salirse del lienzo
        sideOffset = (centerX - rMax - barWidth / 2f - s * 5f).coerceAtLeast(0f)

        // radio del centro de la banda tras girar t radianes desde el borde exterior
        fun radioEn(t: Double) = (rMax - barWidth * t / (2.0 * PI)).toFloat()
        // 0.6π is 108°, and with y pointing down on the canvas this places the start of tile 0
        // below the centre and slightly to the left.
        val theta0 = PI * 0.6               // ángulo de arranque de la espiral
        // The radius shrinks by one barWidth per full turn, so end is the angle where the centre
        // line reaches rFin: with the numbers above, (294 - 54) / 96 = 2.5 turns. Because each
        // turn moves in by exactly the band width, neighbouring turns share their edges with no
        // gap.
        val end = (2.0 * PI * ((rMax - rFin) / barWidth))   // giro total desde el borde hasta rFin

        // longitud de arco acumulada a lo largo de la espiral
        val keyCount = 3000
        // arcL[i] approximates the path length from the start to sample i by summing straight
        // chords; arcL[0] stays 0.
        val arcL = FloatArray(keyCount + 1)
        var prev = punto(theta0, radioEn(0.0))
        for (i in 1..keyCount) {
            // Samples are uniform in angle, not in length; the table is what converts between the
            // two.
            val t = i * end / keyCount
            val cur = punto(theta0 + t, radioEn(t))
            arcL[i] = arcL[i - 1] + hypot((cur.first - prev.first).toDouble(), (cur.second - prev.second).toDouble()).toFloat()
            prev = cur
        }
        // Scans from 0 and returns the first sample whose accumulated length is at least s, capped
        // at keyCount; a target of 0 gives index 0.
        fun indiceEn(s: Float): Int { var i = 0; while (i < keyCount && arcL[i] < s) i++; return i }

        val totalL = arcL[keyCount]
        val tiles = ArrayList<Casilla>()
        // The band is cut into 64 pieces of equal arc length. Pieces 0 to 62 are board squares;
        // the innermost piece 63 is built but never drawn, and centro sends index 63 to the view
        // centre.
        for (idx in 0 until 64) {
            // Each boundary length is mapped to a sample index and then to an angle offset. One
            // tile's t2 is the next tile's t1, so the tiles leave no gaps along the band.
            val t1 = indiceEn(idx * totalL / 64f) * end / keyCount
            val t2 = indiceEn((idx + 1) * totalL / 64f) * end / keyCount
            val tm = (t1 + t2) / 2
            // forma: trozo de banda entre t1 y t2 (ida por el borde exterior, vuelta por el interior)
            val half = barWidth / 2f
            val tile = Path()
            // Each long edge is sampled 13 times (i from 0 to 12), approximating the curved band
            // with short straight segments.
            val sub = 12
            for (i in 0..sub) { val tt = t1 + (t2 - t1) * i / sub; val (ox, oy) = punto(theta0 + tt, radioEn(tt) + half); if (i == 0) tile.moveTo(ox, oy) else tile.lineTo(ox, oy) }
            // The inner edge is walked backwards, so the outline goes out along one edge and back
            // along the other, and close() joins them into a single polygon.
            for (i in sub downTo 0) { val tt = t1 + (t2 - t1) * i / sub; val (ox, oy) = punto(theta0 + tt, radioEn(tt) - half); tile.lineTo(ox, oy) }
            tile.close()
            val (tcx, tcy) = punto(theta0 + tm, radioEn(tm))
            val (ox1, oy1) = punto(theta0 + t1, radioEn(t1) + half); val (ox2, oy2) = punto(theta0 + t2, radioEn(t2) + half)
            // The outer-edge chord exceeds the centre length by roughly (r + barWidth/2) / r:
            // about 1.16 near the rim in the example above, but far more on the tight inner turns.
            // Capping it at barWidth keeps inner icons from outgrowing the band.
            val margin = minOf(hypot((ox1 - ox2).toDouble(), (oy1 - oy2).toDouble()).toFloat(), barWidth)
            tiles += Casilla(tile, tcx, tcy, margin)
        }
        casillas = tiles
    }

    /**
     * Indices 63 and above map to the view centre, where the garden sits, and negative indices
     * clamp to square 0. Indices 0 to 62 need casillas, which exists only after preparar has run.
     */
    private fun centro(n: Int): Pair<Float, Float> =
        if (n >= Oca.META) centerX to centerY else casillas[n.coerceAtLeast(0)].let { it.cx to it.cy }

    /**
     * animJ is -1 when no token is moving; otherwise fichas draws token animJ along ruta instead
     * of at its resting square.
     */
    private var animJ = -1
    private var ruta: List<Int> = emptyList()
    /**
     * Elapsed animation time in milliseconds, written by the animator and read by fichas; tramos
     * holds the duration of each step of ruta.
     */
    private var tiempo = 0f
    private var tramos: List<Long> = emptyList()

    /** Anima la ficha [j] por la ruta de casillas [cam]. Al terminar cada tramo se llama a [alCaer]
     *  con el índice del tramo y si es el tramo largo; con [ultimoLargo] el último tramo dura más
     *  y salta más alto. [alAcabar] avisa de que terminó. */
    fun animar(j: Int, cam: List<Int>, ultimoLargo: Boolean, retraso: Long = 0L, alCaer: (Int, Boolean) -> Unit = { _, _ -> }, alAcabar: () -> Unit = {}) {
        // Fewer than two squares means there is no step to animate, so alAcabar runs at once and
        // alCaer is never called.
        if (cam.size < 2) { alAcabar(); return }
        animJ = j; ruta = cam; tiempo = 0f
        // Every step lasts 150 ms, except that with ultimoLargo the last one lasts 450 ms. For cam
        // [5, 6, 7, 8] with ultimoLargo this gives [150, 150, 450], a total of 750 ms.
        tramos = List(cam.size - 1) { i -> if (ultimoLargo && i == cam.size - 2) 450L else 150L }
        var caidos = 0
        // caidos counts the steps already reported, so each step index reaches alCaer exactly once
        // and in order, even when one frame covers several steps. The flag is true only for the
        // final step of a long move.
        fun caer(hasta: Int) { while (caidos < hasta) { alCaer(caidos, ultimoLargo && caidos == tramos.size - 1); caidos++ } }
        val total = tramos.sum()
        ValueAnimator.ofFloat(0f, total.toFloat()).apply {
            duration = total; startDelay = retraso; interpolator = LinearInterpolator()
            addUpdateListener {
                // Each frame converts elapsed time into completed steps. At 320 ms with [150, 150,
                // 450], two steps are done (320 - 150 - 150 = 20, less than 450), so alCaer(0,
                // false) and alCaer(1, false) fire.
                tiempo = it.animatedValue as Float
                invalidate()
                var resto = tiempo; var idx = 0
                for (d in tramos) { if (resto >= d) { resto -= d; idx++ } else break }
                caer(idx)
            }
            addListener(object : AnimatorListenerAdapter() {
                // The end listener first reports any remaining steps (alCaer(2, true) in the
                // example). It then clears animJ so the token is drawn from "pos" again, and calls
                // alAcabar last.
                override fun onAnimationEnd(a: Animator) { caer(tramos.size); animJ = -1; invalidate(); alAcabar() }
            })
            start()
        }
    }

    override fun onDraw(cv: Canvas) {
        // A zero-sized view has no geometry; returning here also keeps preparar from building
        // tiles with scale 0.
        if (width == 0 || height == 0) return
        // Must run before any drawing, since casillas, scale, barWidth and the centre are all used
        // below.
        preparar()
        val s = scale
        val W = width.toFloat(); val H = height.toFloat()

        // fondo cielo
        paint.shader = LinearGradient(0f, 0f, 0f, H, 0xFF81D4FA.toInt(), 0xFF4FC3F7.toInt(), Shader.TileMode.CLAMP)
        paint.style = Paint.Style.FILL
        cv.drawRect(0f, 0f, W, H, paint)
        // The shared paint would otherwise apply the gradient to every later fill.
        paint.shader = null
        nube(cv, W * 0.10f, H * 0.09f, s); nube(cv, W * 0.9f, H * 0.08f, s)
        nube(cv, W * 0.52f, H * 0.93f, s)

        // matorral decorativo del centro
        camino.reset()
        // 81 points of the same superellipse at a fixed radius trace the centre patch, with point
        // 80 repeating point 0. The patch is drawn before the tiles, so the innermost tiles cover
        // any overlap.
        for (i in 0..80) { val (x, y) = punto(i / 80.0 * 2 * PI, rFin + barWidth * 0.1f)
            if (i == 0) camino.moveTo(x, y) else camino.lineTo(x, y) }
        camino.close()
        relleno(cv, camino, 0xFF9CCC65.toInt(), 3f * s)

        // casillas (las de la Oca en ámbar; el resto alterna colores vivos)
        val ocas = Oca.OCAS
        // Only indices 0 to 62 are drawn; the area of the innermost piece is left to the centre
        // patch and the garden.
        for (i in 0 until Oca.META) {
            val t = casillas[i]
            val color = if (i in ocas) 0xFFFFB300.toInt() else VIVOS[i % VIVOS.size]
            paint.style = Paint.Style.FILL                       // relleno liso (sin degradado)
            paint.color = if (i in ocas) 0xFFFFF9C4.toInt() else 0xFFFFFFFF.toInt()
            cv.drawPath(t.forma, paint)
            // banda de color interior: la misma forma en grueso y recortada
            cv.save(); cv.clipPath(t.forma)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 7f * s; paint.color = color
            cv.drawPath(t.forma, paint)
            cv.restore()
            // The dark border is drawn after the rim and unclipped, so it sits over the rim and
            // across the edge shared with the neighbouring tile.
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.6f * s; paint.color = OUT
            cv.drawPath(t.forma, paint)
            // The icon is nudged slightly down and sized to 74 % of margin; dibujo does its own
            // translation to this point.
            dibujo(cv, i, t.cx, t.cy + t.margin * 0.04f, t.margin * 0.74f)
        }
        // Numbers are drawn in a second pass, after all the tiles, so no later tile or icon can
        // cover them; square 0 gets no number.
        for (i in 1..62) {       // número en una bolita de color, fuera del paso de la ficha
            val t = casillas[i]
            val c = if (i in ocas) 0xFFFFB300.toInt() else VIVOS[i % VIVOS.size]
            val cx = t.cx - t.margin * 0.30f
            val cy = t.cy - t.margin * 0.32f
            // The ball radius is 17 % of margin but never below 7·scale, so numbers on small tiles
            // stay readable.
            val rPill = maxOf(7f * s, t.margin * 0.17f)
            paint.style = Paint.Style.FILL
            paint.color = c
            cv.drawCircle(cx, cy, rPill, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.8f * s; paint.color = OUT
            cv.drawCircle(cx, cy, rPill, paint)
            paint.style = Paint.Style.FILL; paint.color = 0xFFFFFFFF.toInt()
            paint.textAlign = Paint.Align.CENTER; paint.isFakeBoldText = true
            val fs = maxOf(8f * s, rPill * 1.05f)
            paint.textSize = fs
            // drawText places text by its baseline, so moving it down by 0.36 of the text size
            // roughly centres the digits vertically in the ball.
            cv.drawText(i.toString(), cx, cy + fs * 0.36f, paint)
            paint.isFakeBoldText = false
        }

        // final: jardín 63 en el centro (árbol y rótulo)
        val rJ = maxOf(rFin * 1.25f, 46f * s)
        cv.save(); cv.translate(centerX, centerY)
        val tronco = Path(); tronco.addRect(-rJ * 0.4f, -rJ * 0.05f, -rJ * 0.3f, rJ * 0.3f, Path.Direction.CW)
        val gruesoJ = rJ * 0.036f
        relleno(cv, tronco, 0xFF8D6E63.toInt(), gruesoJ)
        // Three overlapping circles above the trunk form the crown, each given as an offset and
        // radius in units of rJ.
        for ((ox, oy, r) in listOf(Triple(-0.35f, -0.32f, 0.24f), Triple(-0.2f, -0.42f, 0.2f), Triple(-0.5f, -0.4f, 0.18f)))
            circulo(cv, ox * rJ, oy * rJ, r * rJ, 0xFF43A047.toInt(), gruesoJ)
        paint.style = Paint.Style.FILL; paint.color = OUT
        paint.textAlign = Paint.Align.CENTER; paint.isFakeBoldText = true
        paint.textSize = 12f * s
        cv.drawText("63 · Jardín", 0f, rJ * 0.48f + 4f * s, paint)
        paint.isFakeBoldText = false
        cv.restore()

        // oca grande en el centro
        ocaCute(cv, centerX + 30f * s, centerY - 6f * s, maxOf(rFin * 0.90f, 40f * s))

        // fichas
        fichas(cv)
    }

    // Fichas: las que comparten casilla se reparten en fila; la animada se desliza por la ruta.
    private fun fichas(cv: Canvas) {
        // Without a "pos" array no token is drawn. Entry j is the square of player j, which also
        // selects avatares[j] and the player's colour.
        val lugares = config.optJSONArray("pos") ?: return
        // "fuera" is optional; players listed there are not drawn at rest.
        val fuera = config.optJSONArray("fuera")
        val fueraSet = if (fuera != null) (0 until fuera.length()).map { fuera.optInt(it) }.toSet() else emptySet<Int>()
        val n = lugares.length()
        val casillaDe = (0 until n).map { lugares.optInt(it) }
        // quieta en su casilla (la animada va aparte)
        for (j in 0 until n) {
            if (j == animJ || j in fueraSet) continue
            // shared lists, in player order, everyone resting on the same square. indexOf(j) is
            // this token's slot and shared.size the number to spread out: three players on one
            // square get slots 0, 1 and 2.
            val shared = (0 until n).filter { casillaDe[it] == casillaDe[j] && it != animJ && it !in fueraSet }
            pinta(cv, j, casillaDe[j], shared.indexOf(j), shared.size, 0f)
        }
        // la de la animación: arco entre casillas
        if (animJ >= 0 && ruta.size >= 2) {
            // Same step lookup as in animar: whole step durations are subtracted from tiempo until
            // the remainder falls inside step i.
            var i = 0; var resto = tiempo
            while (i < tramos.size && resto >= tramos[i]) { resto -= tramos[i]; i++ }
            // Covers the moment when tiempo has reached the total but onAnimationEnd has not yet
            // cleared animJ; the token is then drawn resting on the final square.
            if (i >= tramos.size) { pinta(cv, animJ, ruta.last(), 0, 1, 0f); return }
            // f runs from 0 to 1 within the step. ruta[i + 1] is in range because tramos has one
            // entry fewer than ruta.
            val f = resto / tramos[i]
            val (ax, ay) = centro(ruta[i]); val (bx, by) = centro(ruta[i + 1])
            val px = ax + (bx - ax) * f
            // The hop is a sine arch above the straight line, zero at both squares and highest at
            // f = 0.5. There it lifts by 0.45·barWidth for a 150 ms step, or 0.9·barWidth for the
            // 450 ms step, the only duration above 200.
            val py = ay + (by - ay) * f - sin(f * PI).toFloat() * barWidth * (if (tramos[i] > 200L) 0.9f else 0.45f)
            pintaEn(cv, animJ, px, py, 1f)
        }
    }

    private fun pinta(cv: Canvas, j: Int, casilla: Int, i: Int, cuantos: Int, salto: Float) {
        val (ccx, ccy) = centro(casilla)
        // Squares 1 to 62 use their own margin for spacing; square 0 and the centre use barWidth.
        val ancho = if (casilla in 1..62) casillas[casilla].margin else barWidth
        // Tokens spread in a row centred on the square, each offset by (slot - (cuantos - 1) / 2)
        // · ancho · 0.36. With three tokens they sit at -0.36, 0 and +0.36 of ancho.
        val off = if (cuantos > 1) (i - (cuantos - 1) / 2f) * ancho * 0.36f else 0f
        // On numbered squares the group moves down and right by 0.16 and 0.18 of margin, away from
        // the number ball, which sits up and to the left. More than two tokens are drawn at 85 %
        // size.
        pintaEn(cv, j, ccx + off + (if (casilla in 1..62) ancho * 0.16f else 0f), ccy + (if (casilla in 1..62) ancho * 0.18f else 0f) - salto, if (cuantos > 2) 0.85f else 1f)
    }

    /** Ficha = avatar redondo de la persona: sombra + disco con su foto/emoji sobre su color
     *  de jugador + aro oscuro. */
    private fun pintaEn(cv: Canvas, j: Int, x: Float, y: Float, escala: Float) {
        // The radius is 26 % of the band width times escala, so tokens are the same size on every
        // square.
        val r = barWidth * 0.26f * escala
        paint.style = Paint.Style.FILL
        paint.color = 0x40000000
        // The shadow is drawn first, so the disc covers its upper part.
        cv.drawOval(RectF(x - r * 0.9f, y + r * 0.7f, x + r * 0.9f, y + r * 1.15f), paint)   // sombra bajo la ficha
        // Colours are picked by player index modulo 4, so players 0 and 4 share a colour.
        val color = FincasVista.COLORES[j % 4]
        val av = avatares.getOrNull(j)
        if (av != null) {
            // The lambda passed to Avatar.foto redraws this view whenever it is invoked.
            val foto = Avatar.foto(context, av) { invalidate() }   // foto real (null -> emoji sobre color)
            Avatar.pintar(cv, paint, x, y, r, av, foto, color)
        } else { paint.color = color; cv.drawCircle(x, y, r, paint) }   // sin avatar -> disco simple
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.6f * scale; paint.color = OUT
        cv.drawCircle(x, y, r, paint)
        paint.style = Paint.Style.FILL
    }

    // --- helpers de dibujo ---
    private fun relleno(cv: Canvas, ruta: Path, color: Int, grueso: Float) {
        // Fills and then outlines the same path; the outline colour is always OUT and only its
        // width varies.
        paint.style = Paint.Style.FILL; paint.color = color; cv.drawPath(ruta, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = grueso; paint.color = OUT
        // Round joins keep sharp corners, such as beak tips and star points, from growing long
        // mitred spikes at thick stroke widths.
        paint.strokeJoin = Paint.Join.ROUND; cv.drawPath(ruta, paint)
        paint.style = Paint.Style.FILL
    }
    private fun circulo(cv: Canvas, x: Float, y: Float, r: Float, color: Int, grueso: Float) {
        val p = Path(); p.addCircle(x, y, r, Path.Direction.CW); relleno(cv, p, color, grueso)
    }
    private fun ovalo(cv: Canvas, x: Float, y: Float, rx: Float, ry: Float, color: Int, grueso: Float) {
        val p = Path(); p.addOval(RectF(x - rx, y - ry, x + rx, y + ry), Path.Direction.CW); relleno(cv, p, color, grueso)
    }
    private fun linea(cv: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int, grueso: Float) {
        // Only the style is reset afterwards, so the round cap stays set on the shared paint for
        // later strokes.
        paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND; paint.strokeWidth = grueso; paint.color = color
        cv.drawLine(x1, y1, x2, y2, paint); paint.style = Paint.Style.FILL
    }
    private fun ojos(cv: Canvas, x: Float, y: Float, s: Float, sep: Float) {
        for (dx in listOf(-1f, 1f)) {
            paint.style = Paint.Style.FILL; paint.color = OUT
            // The pupil radius is 7 % of s, and the white highlight is shifted up and to the right
            // inside it.
            cv.drawCircle(x + dx * sep, y, s * 0.07f, paint)
            paint.color = 0xFFFFFFFF.toInt(); cv.drawCircle(x + dx * sep + s * 0.02f, y - s * 0.025f, s * 0.025f, paint)
        }
    }
    private fun sonrisa(cv: Canvas, x: Float, y: Float, s: Float, w: Float) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = maxOf(1.2f, s * 0.045f); paint.color = OUT; paint.strokeCap = Paint.Cap.ROUND
        // Canvas angles run clockwise from the positive x axis with y pointing down, so sweeping
        // from 27° to 153° draws the lower part of the circle, a smile. The stroke is at least 1.2
        // pixels wide.
        cv.drawArc(RectF(x - s * w, y - s * w, x + s * w, y + s * w), 27f, 126f, false, paint)
        paint.style = Paint.Style.FILL
    }
    private fun moflete(cv: Canvas, x: Float, y: Float, s: Float) {
        paint.style = Paint.Style.FILL; paint.color = 0x8CFF6987.toInt(); cv.drawOval(RectF(x - s * 0.07f, y - s * 0.045f, x + s * 0.07f, y + s * 0.045f), paint)
    }
    private fun nube(cv: Canvas, x: Float, y: Float, s: Float) {
        paint.style = Paint.Style.FILL; paint.color = 0xE6FFFFFF.toInt()
        cv.drawCircle(x - 17f * s, y, 14f * s, paint); cv.drawCircle(x, y - 6f * s, 18f * s, paint); cv.drawCircle(x + 17f * s, y, 13f * s, paint)
    }

    /** Oca simpática: patas, cuerpo blanco, ala, pico, ojos con brillo y mofletes. */
    private fun ocaCute(cv: Canvas, cx: Float, cy: Float, s: Float) {
        // Everything below is given in units of s around the translated origin, so one call scales
        // the whole figure; the final restore undoes the translation.
        cv.save(); cv.translate(cx, cy)
        val border = maxOf(1.2f, s * 0.05f)
        // patas
        for (dx in listOf(-s * 0.12f, s * 0.10f)) ovalo(cv, dx, s * 0.42f, s * 0.10f, s * 0.05f, 0xFFFF9800.toInt(), border)
        // cuerpo
        val cuerpo = Path()
        // The body is one closed outline of six cubic segments: the lower curve, up to the head,
        // over its top and back down to the starting point.
        cuerpo.moveTo(-s * 0.38f, s * 0.12f)
        cuerpo.cubicTo(-s * 0.42f, s * 0.42f, s * 0.3f, s * 0.45f, s * 0.32f, s * 0.15f)
        cuerpo.cubicTo(s * 0.33f, 0f, s * 0.18f, -s * 0.02f, s * 0.14f, -s * 0.12f)
        cuerpo.cubicTo(s * 0.1f, -s * 0.25f, s * 0.2f, -s * 0.3f, s * 0.2f, -s * 0.36f)
        cuerpo.cubicTo(s * 0.2f, -s * 0.55f, -s * 0.12f, -s * 0.55f, -s * 0.12f, -s * 0.32f)
        cuerpo.cubicTo(-s * 0.12f, -s * 0.18f, -s * 0.05f, -s * 0.1f, -s * 0.08f, -s * 0.02f)
        cuerpo.cubicTo(-s * 0.3f, -s * 0.02f, -s * 0.4f, s * 0.02f, -s * 0.38f, s * 0.12f)
        cuerpo.close()
        relleno(cv, cuerpo, 0xFFFFFFFF.toInt(), s * 0.06f)
        // ala
        val ala = Path(); ala.moveTo(-s * 0.22f, s * 0.14f); ala.quadTo(-s * 0.02f, s * 0.32f, s * 0.16f, s * 0.12f); ala.close()
        relleno(cv, ala, 0xFFE3F2FD.toInt(), s * 0.048f)
        // pico + ojos + mofletes
        val pico = Path(); pico.moveTo(s * 0.17f, -s * 0.36f); pico.quadTo(s * 0.42f, -s * 0.36f, s * 0.36f, -s * 0.26f); pico.quadTo(s * 0.26f, -s * 0.2f, s * 0.15f, -s * 0.27f); pico.close()
        relleno(cv, pico, 0xFFFF9800.toInt(), s * 0.048f)
        ojos(cv, s * 0.03f, -s * 0.37f, s, s * 0.08f)
        moflete(cv, -s * 0.05f, -s * 0.25f, s); moflete(cv, s * 0.14f, -s * 0.24f, s)
        cv.restore()
    }

    // --- Dibujo de cada casilla (las de la Oca con la oca; el resto con iconos) ---
    private fun dibujo(cv: Canvas, n: Int, cx: Float, cy: Float, s: Float) {
        // Squares in Oca.OCAS always show the goose. They return before the save and translate
        // below, so they must not reach the restore at the end.
        if (n in Oca.OCAS) { ocaCute(cv, cx, cy + s * 0.02f, s); return }
        cv.save(); cv.translate(cx, cy)
        // Outline width for the icons: 6 % of s, with a floor of 1.4 pixels.
        val b = maxOf(1.4f, s * 0.06f)
        when (n) {
            0 -> { // Inicio: bandera
                linea(cv, -s * 0.18f, s * 0.42f, -s * 0.18f, -s * 0.40f, OUT, s * 0.07f)
                relleno(cv, Path().apply { moveTo(-s * 0.16f, -s * 0.4f); quadTo(s * 0.1f, -s * 0.5f, s * 0.36f, -s * 0.32f); quadTo(s * 0.1f, -s * 0.18f, -s * 0.16f, -s * 0.12f); close() }, 0xFFF44336.toInt(), b)
            }
            6, 12 -> { // puente sobre el agua
                // The water is drawn first, so the arch covers it where they overlap.
                relleno(cv, Path().apply { addRect(-s * 0.45f, s * 0.08f, s * 0.45f, s * 0.38f, Path.Direction.CW) }, 0xFF4FC3F7.toInt(), b)
                relleno(cv, Path().apply { moveTo(-s * 0.45f, s * 0.12f); quadTo(0f, -s * 0.45f, s * 0.45f, s * 0.12f); lineTo(s * 0.45f, s * 0.2f); quadTo(0f, -s * 0.3f, -s * 0.45f, s * 0.2f); close() }, 0xFFA1887F.toInt(), b)
            }
            19 -> { // casita con la «z» de dormir
                relleno(cv, Path().apply { addRect(-s * 0.32f, -s * 0.05f, s * 0.32f, s * 0.37f, Path.Direction.CW) }, 0xFFFFE082.toInt(), b)
                relleno(cv, Path().apply { moveTo(-s * 0.42f, -s * 0.02f); lineTo(0f, -s * 0.42f); lineTo(s * 0.42f, -s * 0.02f); close() }, 0xFFEF5350.toInt(), b)
                relleno(cv, Path().apply { addRect(-s * 0.09f, s * 0.14f, s * 0.09f, s * 0.37f, Path.Direction.CW) }, 0xFF8D6E63.toInt(), b)
                paint.color = 0xFF3949AB.toInt(); paint.textAlign = Paint.Align.CENTER; paint.isFakeBoldText = true
                paint.textSize = s * 0.22f; cv.drawText("z", s * 0.2f, -s * 0.08f, paint); paint.isFakeBoldText = false
            }
            26, 53 -> { // dados
                // Each entry is a four-element list destructured by position: x and y offset in
                // units of s, a colour flag (0 is white), and a rotation of -11° or +11°.
                for ((ox, oy, tono, rot) in listOf(listOf(-0.15f, -0.08f, 0f, -11f), listOf(0.15f, 0.1f, 1f, 11f))) {
                    cv.save(); cv.translate(ox * s, oy * s); cv.rotate(rot)
                    relleno(cv, Path().apply { addRoundRect(RectF(-s * 0.18f, -s * 0.18f, s * 0.18f, s * 0.18f), s * 0.08f, s * 0.08f, Path.Direction.CW) }, if (tono == 0f) 0xFFFFFFFF.toInt() else 0xFFFFEB3B.toInt(), b)
                    // Three pips along the diagonal are drawn inside the rotated frame, so they
                    // turn with the die; restore then undoes this die's transform.
                    paint.color = OUT; for ((ex, ey) in listOf(-1f to -1f, 1f to 1f, 0f to 0f)) cv.drawCircle(ex * s * 0.09f, ey * s * 0.09f, s * 0.035f, paint)
                    cv.restore()
                }
            }
            31 -> { // pozo
                relleno(cv, Path().apply { addRect(-s * 0.32f, s * 0.02f, s * 0.32f, s * 0.36f, Path.Direction.CW) }, 0xFFB0BEC5.toInt(), b)
                ovalo(cv, 0f, s * 0.02f, s * 0.32f, s * 0.10f, 0xFF37474F.toInt(), b)
                relleno(cv, Path().apply { moveTo(-s * 0.42f, -s * 0.20f); lineTo(0f, -s * 0.45f); lineTo(s * 0.42f, -s * 0.20f); close() }, 0xFFE57373.toInt(), b)
                // The posts are drawn last, over the roof and the opening.
                linea(cv, -s * 0.28f, -s * 0.25f, -s * 0.28f, s * 0.02f, OUT, s * 0.07f)
                linea(cv, s * 0.28f, -s * 0.25f, s * 0.28f, s * 0.02f, OUT, s * 0.07f)
            }
            42 -> { // espiral
                circulo(cv, 0f, 0f, s * 0.4f, 0xFFCE93D8.toInt(), b)
                val p = Path(); var t = 0.0
                // The radius grows 0.027·s per radian up to t = 14, where it is about 0.38·s, just
                // inside the 0.4·s disc. t starts at exactly 0.0, so the first point is the
                // moveTo.
                while (t < 14.0) { val r = 0.027f * s * t.toFloat(); val x = cos(t).toFloat() * r; val y = sin(t).toFloat() * r; if (t == 0.0) p.moveTo(x, y) else p.lineTo(x, y); t += 0.15 }
                paint.style = Paint.Style.STROKE; paint.strokeWidth = s * 0.07f; paint.color = 0xFF6A1B9A.toInt(); cv.drawPath(p, paint); paint.style = Paint.Style.FILL
            }
            52 -> { // cárcel: cara tras los barrotes
                val tablero = Path(); tablero.addRoundRect(RectF(-s * 0.36f, -s * 0.38f, s * 0.36f, s * 0.38f), s * 0.08f, s * 0.08f, Path.Direction.CW)
                relleno(cv, tablero, 0xFF90A4AE.toInt(), b); circulo(cv, 0f, 0f, s * 0.20f, 0xFFFFCC80.toInt(), b)
                ojos(cv, 0f, -s * 0.03f, s, s * 0.07f)
                paint.style = Paint.Style.STROKE; paint.strokeWidth = s * 0.04f; paint.color = OUT
                // The arc from 207° to 333° is the upper part of a small circle, which turns the
                // mouth downward.
                cv.drawArc(RectF(-s * 0.07f, s * 0.06f, s * 0.07f, s * 0.2f), 207f, 126f, false, paint)
                // Three bars at -0.17·s, 0 and +0.17·s span the panel's full height and are drawn
                // over the face.
                for (i in -1..1) { val x = i * s * 0.17f; linea(cv, x, -s * 0.38f, x, s * 0.38f, 0xFF455A64.toInt(), s * 0.07f) }
            }
            58 -> { // muerte
                circulo(cv, 0f, -s * 0.06f, s * 0.32f, 0xFFFFFFFF.toInt(), b)
                relleno(cv, Path().apply { addRoundRect(RectF(-s * 0.16f, s * 0.15f, s * 0.16f, s * 0.35f), s * 0.05f, s * 0.05f, Path.Direction.CW) }, 0xFFFFFFFF.toInt(), b)
                paint.color = OUT; for (ex in listOf(-1f, 1f)) cv.drawOval(RectF(s * 0.12f * ex - s * 0.08f, -s * 0.16f, s * 0.12f * ex + s * 0.08f, s * 0.04f), paint)
                cv.drawPath(Path().apply { moveTo(-s * 0.03f, s * 0.08f); lineTo(s * 0.03f, s * 0.08f); lineTo(0f, s * 0.03f); close() }, paint)
            }
            else -> motivo(cv, n % 14, s, b)   // resto: motivos que se repiten cada 14 casillas
        }
        cv.restore()
    }

    /**
     * t is n % 14, so each shape repeats every 14 squares unless dibujo handles the square first;
     * square 15, for example, gives t = 1.
     */
    private fun motivo(cv: Canvas, t: Int, s: Float, g: Float) {
        when (t) {
            0 -> { circulo(cv, 0f, 0f, s * 0.26f, 0xFFFFEB3B.toInt(), g)
                // Eight rays 0.785 rad (about 45°) apart, running from radius 0.33·s to 0.43·s
                // outside the disc.
                for (i in 0..7) { val a = (i * 0.785f).toDouble(); linea(cv, cos(a).toFloat() * s * 0.33f, sin(a).toFloat() * s * 0.33f, cos(a).toFloat() * s * 0.43f, sin(a).toFloat() * s * 0.43f, 0xFFFFA000.toInt(), s * 0.07f) }
                ojos(cv, 0f, -s * 0.04f, s, s * 0.09f); sonrisa(cv, 0f, s * 0.02f, s, 0.12f) }
            1 -> { linea(cv, 0f, s * 0.42f, 0f, 0f, 0xFF43A047.toInt(), s * 0.08f)
                // Six petals 1.047 rad (about 60°) apart on a ring of radius 0.20·s around y =
                // -0.12·s; the centre disc is drawn over them.
                for (i in 0..5) { val a = (i * 1.047f).toDouble(); circulo(cv, cos(a).toFloat() * s * 0.20f, -s * 0.12f + sin(a).toFloat() * s * 0.20f, s * 0.13f, 0xFFF06292.toInt(), g) }
                circulo(cv, 0f, -s * 0.12f, s * 0.14f, 0xFFFFEB3B.toInt(), g); ojos(cv, 0f, -s * 0.14f, s, s * 0.05f) }
            2 -> { circulo(cv, 0f, s * 0.06f, s * 0.32f, 0xFFE53935.toInt(), g)
                linea(cv, 0f, -s * 0.25f, s * 0.04f, -s * 0.42f, OUT, s * 0.07f)
                // The leaf is rotated -23° about its own centre; save and restore keep the
                // rotation off the eyes.
                cv.save(); cv.rotate(-23f, s * 0.15f, -s * 0.36f); ovalo(cv, s * 0.15f, -s * 0.36f, s * 0.12f, s * 0.06f, 0xFF66BB6A.toInt(), g); cv.restore()
                ojos(cv, 0f, s * 0.02f, s, s * 0.10f); sonrisa(cv, 0f, s * 0.10f, s, 0.10f) }
            3 -> { ovalo(cv, -s * 0.04f, 0f, s * 0.30f, s * 0.20f, 0xFF29B6F6.toInt(), g)
                relleno(cv, Path().apply { moveTo(s * 0.22f, 0f); lineTo(s * 0.44f, -s * 0.18f); lineTo(s * 0.44f, s * 0.18f); close() }, 0xFF29B6F6.toInt(), g)
                // A separation of 0 draws both eyes at the same point, leaving a single eye.
                ojos(cv, -s * 0.18f, -s * 0.05f, s, 0f); sonrisa(cv, -s * 0.20f, 0f, s, 0.07f) }
            4 -> { val p = Path(); var i = 0
                // Ten vertices alternate between radius 0.40·s and 0.17·s, 0.628 rad (about 36°)
                // apart and starting at -π/2. The first point is straight up and the outline is a
                // five-pointed star.
                while (i < 10) { val r = (if (i % 2 == 1) 0.17f else 0.40f) * s; val a = (i * 0.628f - 1.5707964f).toDouble()
                    val x = cos(a).toFloat() * r; val y = sin(a).toFloat() * r; if (i == 0) p.moveTo(x, y) else p.lineTo(x, y); i++ }
                p.close(); relleno(cv, p, 0xFFFFCA28.toInt(), g); ojos(cv, 0f, -s * 0.02f, s, s * 0.07f); sonrisa(cv, 0f, s * 0.03f, s, 0.07f) }
            5 -> { paint.color = 0xFFFFFFFF.toInt()
                // Outlined circles go first; smaller white circles and a rectangle drawn over them
                // hide the inner outline parts, leaving only the outer border.
                for ((ox, oy, w) in listOf(Triple(-0.18f, 0.05f, 0.16f), Triple(0.02f, -0.08f, 0.22f), Triple(0.22f, 0.06f, 0.15f))) circulo(cv, s * ox, s * oy, s * w, 0xFFFFFFFF.toInt(), g)
                paint.color = 0xFFFFFFFF.toInt(); for ((ox, oy, w) in listOf(Triple(-0.18f, 0.05f, 0.13f), Triple(0.02f, -0.08f, 0.19f), Triple(0.22f, 0.06f, 0.12f))) cv.drawCircle(s * ox, s * oy, s * w, paint)
                cv.drawRect(-s * 0.18f, 0f, s * 0.22f, s * 0.18f, paint)
                ojos(cv, 0f, s * 0.02f, s, s * 0.08f); moflete(cv, -s * 0.15f, s * 0.10f, s); moflete(cv, s * 0.15f, s * 0.10f, s) }
            6 -> { relleno(cv, Path().apply { addRect(-s * 0.10f, 0f, s * 0.10f, s * 0.38f, Path.Direction.CW) }, 0xFFFFF3E0.toInt(), g)
                // arcTo starting at 180° and sweeping 180° traces the upper half of the oval, and
                // close() turns it into a half-disc cap above the stem.
                relleno(cv, Path().apply { arcTo(RectF(-s * 0.36f, -s * 0.34f, s * 0.36f, s * 0.38f), 180f, 180f) ; close() }, 0xFFE53935.toInt(), g)
                paint.color = 0xFFFFFFFF.toInt(); for ((ox, oy) in listOf(-0.18f to -0.12f, 0.08f to -0.20f, 0.20f to -0.05f)) cv.drawCircle(s * ox, s * oy, s * 0.06f, paint)
                ojos(cv, 0f, s * 0.15f, s, s * 0.05f) }
            7 -> { val p = Path(); p.moveTo(0f, s * 0.36f); p.cubicTo(-s * 0.5f, 0f, -s * 0.3f, -s * 0.42f, 0f, -s * 0.16f)
                // Two mirrored cubic curves run from the bottom tip and meet at the top notch (0,
                // -0.16·s).
                p.cubicTo(s * 0.3f, -s * 0.42f, s * 0.5f, 0f, 0f, s * 0.36f); p.close()
                relleno(cv, p, 0xFFEC407A.toInt(), g); ojos(cv, 0f, -s * 0.02f, s, s * 0.10f); sonrisa(cv, 0f, s * 0.04f, s, 0.08f) }
            8 -> { circulo(cv, 0f, s * 0.04f, s * 0.32f, 0xFFE53935.toInt(), g); circulo(cv, 0f, -s * 0.24f, s * 0.15f, 0xFF37474F.toInt(), g)
                linea(cv, 0f, -s * 0.12f, 0f, s * 0.36f, OUT, s * 0.05f)
                paint.color = OUT; for ((bx, by) in listOf(-0.15f to 0f, 0.15f to 0.02f, -0.12f to 0.20f, 0.13f to 0.20f)) cv.drawCircle(s * bx, s * by, s * 0.06f, paint)
                paint.color = 0xFFFFFFFF.toInt(); for (dx in listOf(-1f, 1f)) cv.drawCircle(s * 0.06f * dx, -s * 0.26f, s * 0.035f, paint) }
            // The stems are stroked first, so the circles drawn after them cover their lower ends.
            9 -> { paint.style = Paint.Style.STROKE; paint.strokeWidth = s * 0.06f; paint.color = 0xFF558B2F.toInt()
                val p = Path(); p.moveTo(-s * 0.15f, s * 0.12f); p.quadTo(-s * 0.05f, -s * 0.30f, s * 0.12f, -s * 0.38f)
                p.moveTo(s * 0.18f, s * 0.14f); p.quadTo(s * 0.15f, -s * 0.20f, s * 0.12f, -s * 0.38f)
                cv.drawPath(p, paint)
                circulo(cv, -s * 0.17f, s * 0.20f, s * 0.17f, 0xFFD81B60.toInt(), g); circulo(cv, s * 0.19f, s * 0.22f, s * 0.17f, 0xFFD81B60.toInt(), g)
                cv.save(); cv.rotate(17f, s * 0.2f, -s * 0.38f); ovalo(cv, s * 0.2f, -s * 0.38f, s * 0.12f, s * 0.06f, 0xFF7CB342.toInt(), g); cv.restore() }
            10 -> { paint.style = Paint.Style.STROKE; paint.strokeWidth = s * 0.04f; paint.color = OUT
                // The string hangs below the oval and is drawn before it, so the oval covers its
                // top end.
                val cola = Path(); cola.moveTo(0f, s * 0.18f); cola.quadTo(s * 0.05f, s * 0.3f, -s * 0.03f, s * 0.44f); cv.drawPath(cola, paint)
                ovalo(cv, 0f, -s * 0.08f, s * 0.24f, s * 0.28f, 0xFFAB47BC.toInt(), g)
                paint.style = Paint.Style.FILL; paint.color = 0x99FFFFFF.toInt(); cv.drawOval(RectF(-s * 0.13f, -s * 0.26f, -s * 0.03f, -s * 0.10f), paint) }
            11 -> { val colores = intArrayOf(0xFFF44336.toInt(), 0xFFFF9800.toInt(), 0xFFFFEB3B.toInt(), 0xFF4CAF50.toInt(), 0xFF2196F3.toInt())
                paint.style = Paint.Style.STROKE; paint.strokeWidth = s * 0.065f
                // Five arcs, each 0.06·s smaller in radius than the last, share the centre y =
                // 0.25·s and cover its upper half to form nested bands. The thin dark arc at
                // 0.45·s outlines the outside.
                for ((i, c) in colores.withIndex()) { val r = (0.42f - i * 0.06f) * s; paint.color = c; cv.drawArc(RectF(-r, s * 0.25f - r, r, s * 0.25f + r), 180f, 180f, false, paint) }
                paint.strokeWidth = s * 0.03f; paint.color = OUT; val rb = s * 0.45f; cv.drawArc(RectF(-rb, s * 0.25f - rb, rb, s * 0.25f + rb), 180f, 180f, false, paint)
                paint.style = Paint.Style.FILL }
            12 -> { relleno(cv, Path().apply { moveTo(-s * 0.40f, s * 0.12f); lineTo(s * 0.40f, s * 0.12f); lineTo(s * 0.26f, s * 0.34f); lineTo(-s * 0.26f, s * 0.34f); close() }, 0xFFEF5350.toInt(), g)
                relleno(cv, Path().apply { moveTo(-s * 0.02f, s * 0.10f); lineTo(-s * 0.02f, -s * 0.40f); lineTo(-s * 0.32f, s * 0.04f); close() }, 0xFFFFFFFF.toInt(), g)
                relleno(cv, Path().apply { moveTo(s * 0.03f, s * 0.10f); lineTo(s * 0.03f, -s * 0.30f); lineTo(s * 0.28f, s * 0.06f); close() }, 0xFFFFEB3B.toInt(), g) }
            else -> { for (dx in listOf(-0.12f, 0.12f)) { cv.save(); cv.rotate(if (dx < 0) -29f else 29f, dx * s, -s * 0.22f); ovalo(cv, dx * s, -s * 0.22f, s * 0.13f, s * 0.09f, 0xF2E1F5FE.toInt(), g); cv.restore() }
                val cuerpo = Path(); cuerpo.addOval(RectF(-s * 0.30f, -s * 0.18f, s * 0.30f, s * 0.26f), Path.Direction.CW)
                paint.style = Paint.Style.FILL; paint.color = 0xFFFFD600.toInt(); cv.drawPath(cuerpo, paint)
                // The stripes are clipped to the body oval so they stop at its edge, and the
                // outline is stroked after restore so it sits on top of them.
                cv.save(); cv.clipPath(cuerpo)
                paint.color = OUT; cv.drawRect(-s * 0.10f, -s * 0.30f, -s * 0.03f, s * 0.30f, paint); cv.drawRect(s * 0.08f, -s * 0.30f, s * 0.15f, s * 0.30f, paint)
                cv.restore()
                paint.style = Paint.Style.STROKE; paint.strokeWidth = g; paint.color = OUT; cv.drawPath(cuerpo, paint)
                // The head on the left is drawn last, over the body outline, with its eyes 0.035·s
                // from its centre.
                circulo(cv, -s * 0.26f, 0f, s * 0.10f, 0xFFFFD600.toInt(), g)
                ojos(cv, -s * 0.27f, 0f, s, s * 0.035f) }
        }
    }
}
