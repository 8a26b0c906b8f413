/*
 * Draws one scene twice, side by side, in a shared 400x300 world space, turns taps back into that
 * space, and marks found differences and misses on top. onDraw calls medir for the layout. For
 * each side it then transforms the canvas and calls pintarEscena, whose drawing helpers share
 * paint, ruta, marco, lienzo and the offsetX/offsetY/scale element transform. Only the right copy
 * receives the scene's difference ids, so parts keyed there change on the right and look normal on
 * the left. A tap reaches alTocar in world units, with the side stored in ultimoLado. marcarFallo
 * starts a three-second lock, during which taps are ignored and a repeating runnable redraws the
 * countdown.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Vista de doble imagen para "Encuentra las diferencias".
 *
 * Las dos escenas se dibujan en un espacio de 400x300 unidades, escalado
 * proporcionalmente a la vista. Los círculos alrededor de cada diferencia solo
 * se pintan cuando se encuentra (o todos, con [verTodas]).
 *
 * Un fallo bloquea la vista unos segundos y muestra la cuenta atrás en un aviso.
 */
class DiferenciasVista(c: Context) : View(c) {
  /**
   * Scene to draw; while it is null onDraw paints nothing, though taps are still mapped and
   * reported.
   */
  var escena: Diferencias.Escena? = null
  /**
   * One character per entry of escena.difs, by index: 'o' means found and anything else means not
   * found, and indexes past the end read as '.'. Assigning it, like the other public vars here,
   * does not call invalidate, so a redraw has to be requested separately.
   */
  var encontradas = ".".repeat(7)
  /**
   * When true, differences not yet found are also outlined, with a dashed ring.
   */
  var verTodas = false
  /**
   * Receives tap positions in world units, x in 0..400 and y in 0..300, on the same scale for both
   * copies; ultimoLado already holds the side when it is invoked.
   */
  var alTocar: ((Float, Float) -> Unit)? = null
  /**
   * When false, onTouchEvent returns false, so the view does not consume touches at all.
   */
  var activa = true
  /** 0 = izquierda, 1 = derecha. */
  var ultimoLado = 0
    /**
     * Written only by onTouchEvent, and only for taps that land inside one of the two images.
     */
    private set
  /** Hasta este instante la vista está "bloqueada" tras un fallo, y lo dibuja. */
  var bloqueadoHasta = 0L
  /**
   * Records a miss at world position (x, y) and locks the view for 3000 ms from now; a second call
   * while locked restarts the full window from the new moment.
   */
  fun marcarFallo(x: Float, y: Float, lado: Int) {
    fallo = floatArrayOf(x, y); falloLado = lado
    bloqueadoHasta = System.currentTimeMillis() + 3000L
    // Removing any pending tic before posting keeps a single redraw chain running, even when
    // misses come back to back.
    removeCallbacks(tic); post(tic)
  }
  fun bloqueado() = System.currentTimeMillis() < bloqueadoHasta

  /**
   * Applied only to the rings of found differences; rings drawn for verTodas hints use a fixed
   * color.
   */
  var color: Int = 0xFF1E88E5.toInt() // color de los círculos de las diferencias halladas

  /**
   * One Paint reused by every draw call. Each helper sets style and color itself, and stroke caps
   * and the path effect are reset wherever a later call would otherwise inherit them.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Scratch path reused by poli and curva, reset before each shape.
   */
  private val ruta = Path()
  /**
   * Scratch rectangle for round rects, ovals, arcs and the frame and banner in onDraw.
   */
  private val marco = RectF()
  /**
   * Canvas the helpers draw on; it is assigned at the start of pintarEscena, so a helper called
   * before that throws UninitializedPropertyAccessException.
   */
  private lateinit var lienzo: Canvas
  /**
   * Element transform used by sx and sy: a point v in element units lands at offset + v * scale in
   * world units.
   */
  private var offsetX = 0f; private var offsetY = 0f; private var scale = 1f

  /**
   * World position of the last miss; it is kept after the lock ends but drawn only while
   * bloqueado() holds.
   */
  private var fallo: FloatArray? = null
  private var falloLado = 0
  /**
   * Redraws every 200 ms while locked so the countdown text changes. The first run after the
   * deadline still invalidates and then stops reposting, and that frame removes the miss mark and
   * banner.
   */
  private val tic = object : Runnable { override fun run() {
    invalidate(); if (System.currentTimeMillis() < bloqueadoHasta) postDelayed(this, 200)
  } }

  // Geometría común a ambas imágenes (se recalcula al dibujar y al tocar).
  private var fitScale = 1f; private var leftOriginX = 0f; private var rightOriginX = 0f; private var originY = 0f

  init { contentDescription = "Las dos imágenes para buscar las diferencias" }

  /**
   * Fits two 400x300 boxes side by side. pad is used three times horizontally (left, between,
   * right) and twice vertically, and the smaller of the two axis scales wins so neither box is
   * distorted; the pair is then centered.
   */
  private fun medir() {
    val W = Diferencias.ANCHO; val H = Diferencias.ALTO
    val pad = width * 0.012f
    // Example: width 1000 and height 400 give pad 12, a horizontal scale of (1000 - 36) / 2 / 400
    // = 1.205 and a vertical one of (400 - 24) / 300 ≈ 1.253, so fitScale is 1.205.
    fitScale = minOf((width - pad * 3) / 2f / W, (height - pad * 2) / H)
    val bW = W * fitScale; val bH = H * fitScale
    // Continuing the example, each box is 482 wide and 361.5 high, leftOriginX = (1000 - 976) / 2
    // = 12, rightOriginX = 12 + 482 + 12 = 506 and originY = (400 - 361.5) / 2 = 19.25.
    leftOriginX = (width - (bW * 2 + pad)) / 2f
    rightOriginX = leftOriginX + bW + pad
    originY = (height - bH) / 2f
  }

  override fun onTouchEvent(e: MotionEvent): Boolean {
    if (!activa) return false
    // Every other action returns true so the gesture stays with this view and its ACTION_UP
    // arrives; only the lifting finger is acted on.
    if (e.actionMasked != MotionEvent.ACTION_UP) return true
    // Taps during the lock are consumed without any effect.
    if (bloqueado()) return true
    // Recomputed here rather than reused from the last draw, so the mapping always matches the
    // current width and height.
    medir()
    val bW = Diferencias.ANCHO * fitScale
    // Both ranges are inclusive and cannot overlap because pad separates them; a tap in the gap or
    // in the outer margin matches neither and is ignored.
    val leftHit = e.x in leftOriginX..(leftOriginX + bW)
    val rightHit = e.x in rightOriginX..(rightOriginX + bW)
    if (!leftHit && !rightHit) return true
    val lado = if (leftHit) 0 else 1
    val ox = if (lado == 0) leftOriginX else rightOriginX
    // Example with the layout traced in medir: a tap at (600, 200) falls in the right box
    // (506..988), giving x = (600 - 506) / 1.205 ≈ 78 and y = (200 - 19.25) / 1.205 ≈ 150.
    val x = (e.x - ox) / fitScale; val y = (e.y - originY) / fitScale
    // Taps above or below the images, inside a box's x range, are dropped here.
    if (y !in 0f..Diferencias.ALTO) return true
    // Set before the callback, so the listener can read which copy was tapped.
    ultimoLado = lado
    alTocar?.invoke(x, y)
    return true
  }

  override fun onDraw(cv: Canvas) {
    val es = escena ?: return
    medir()
    for (lado in 0 until 2) {
      val bg = if (lado == 0) leftOriginX else rightOriginX
      cv.save()
      // Until restore, canvas units are world units, so scene coordinates, ring centers and the
      // miss position are used unscaled. clipRect keeps elements that extend past the 400x300 box
      // from spilling into the other copy.
      cv.translate(bg, originY); cv.scale(fitScale, fitScale)
      cv.clipRect(0f, 0f, Diferencias.ANCHO, Diferencias.ALTO)
      // The left copy gets an empty set, so marcado is false for every part and it shows the
      // unaltered scene; the right copy gets es.ids and shows each listed change.
      pintarEscena(cv, es, if (lado == 1) es.ids else emptySet())
      // Círculo por cada diferencia hallada y, con verTodas, contorno
      // discontinuo alrededor del resto.
      paint.style = Paint.Style.STROKE
      // Rings appear in both copies, 5 units larger than the difference radius; stroke widths are
      // in world units and grow with fitScale.
      es.difs.forEachIndexed { i, d ->
        val hecha = encontradas.getOrElse(i) { '.' } == 'o'
        // With hecha and verTodas both false, nothing is drawn for that entry.
        if (hecha || verTodas) {
          paint.strokeWidth = 4.5f; paint.color = if (hecha) color else 0xFF757575.toInt()
          // Found rings are solid; the dash pattern (6 on, 5 off) is used only for hints.
          paint.pathEffect = if (hecha) null else DashPathEffect(floatArrayOf(6f, 5f), 0f)
          cv.drawCircle(d.cx, d.cy, d.r + 5f, paint)
          // A thin white stroke is laid along the middle of the 4.5-wide ring, leaving the chosen
          // color showing on both sides of it.
          if (hecha) { paint.strokeWidth = 1.5f; paint.color = 0xFFFFFFFF.toInt(); cv.drawCircle(d.cx, d.cy, d.r + 5f, paint) }
          // Cleared so the dash does not carry over to the next ring or the miss mark.
          paint.pathEffect = null
        }
      }
      // Because fallo is in world units and this runs inside the per-side transform, the mark
      // appears at the same spot in both copies, whichever side was tapped.
      fallo?.let { f ->
        if (bloqueado()) {
          // Se marca en ambas imágenes.
          paint.style = Paint.Style.FILL
          // A filled disc of radius 16 world units, then its outline, then a cross of two
          // diagonals 12 units across.
          paint.color = 0x66E53935.toInt(); cv.drawCircle(f[0], f[1], 16f, paint)
          paint.style = Paint.Style.STROKE; paint.color = 0xFFE53935.toInt(); paint.strokeWidth = 3f
          cv.drawCircle(f[0], f[1], 16f, paint)
          paint.color = Color.WHITE; paint.strokeWidth = 3.5f
          cv.drawLine(f[0] - 6f, f[1] - 6f, f[0] + 6f, f[1] + 6f, paint)
          cv.drawLine(f[0] + 6f, f[1] - 6f, f[0] - 6f, f[1] + 6f, paint)
        }
      }
      // Back to view pixels: the frame is drawn outside the clip, and its 3 px width does not
      // scale.
      cv.restore()
      paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.color = Color.WHITE
      // The frame matches the box computed by medir: 400 * fitScale by 300 * fitScale from the
      // side's origin.
      marco.set(bg, originY, bg + Diferencias.ANCHO * fitScale, originY + Diferencias.ALTO * fitScale)
      cv.drawRoundRect(marco, 6f, 6f, paint)
    }
    if (bloqueado()) {
      // Remaining seconds, rounded up: 2001 ms left gives (2001 + 999) / 1000 = 3, and 1 ms left
      // gives 1.
      val seg = ((bloqueadoHasta - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(1)
      val txt = "¡Fallo! $seg s"
      paint.style = Paint.Style.FILL
      // scaledDensity follows the user's font size setting, so the banner text grows with it; 15 *
      // 0.9 gives 13.5 scaled pixels.
      paint.textSize = resources.displayMetrics.scaledDensity * 15f * 0.9f
      paint.typeface = Typeface.DEFAULT_BOLD
      // Typeface and alignment stay set on the shared paint; the helpers draw no text, so they are
      // unaffected.
      paint.textAlign = Paint.Align.CENTER
      val tw = paint.measureText(txt)
      // Centered on the view and placed 26 dp below the top edge of the images; cy is the text
      // baseline.
      val cx = width / 2f; val cy = originY + 26f * resources.displayMetrics.density
      paint.color = 0xEEE53935.toInt()
      // The pill runs from one text size above the baseline to 0.45 of it below, with 14 px of
      // padding on each side of the measured width; the 40 px corner radius rounds its short ends.
      marco.set(cx - tw / 2 - 14f, cy - paint.textSize, cx + tw / 2 + 14f, cy + paint.textSize * 0.45f)
      cv.drawRoundRect(marco, 40f, 40f, paint)
      paint.color = Color.WHITE
      cv.drawText(txt, cx, cy, paint)
    }
  }

  // --- Primitivas de volcado sobre world units ---
  private fun sx(v: Float) = offsetX + v * scale
  /**
   * sx and sy map element units to the canvas as offset + v * scale. Inside onDraw the canvas is
   * already in world units, so an element at x 120 with scale 0.5 puts local x -20 at 110.
   */
  private fun sy(v: Float) = offsetY + v * scale
  /**
   * Each fill helper sets style and color before drawing, so it never depends on what the previous
   * call left in paint.
   */
  private fun rect(l: Float, t: Float, r: Float, b: Float, c: Int) { paint.style = Paint.Style.FILL; paint.color = c; lienzo.drawRect(sx(l), sy(t), sx(r), sy(b), paint) }
  /**
   * The corner radius is scaled with the element, like the edges.
   */
  private fun rred(l: Float, t: Float, r: Float, b: Float, rad: Float, c: Int) { paint.style = Paint.Style.FILL; paint.color = c; marco.set(sx(l), sy(t), sx(r), sy(b)); lienzo.drawRoundRect(marco, rad * scale, rad * scale, paint) }
  private fun circ(cx: Float, cy: Float, r: Float, c: Int) { paint.style = Paint.Style.FILL; paint.color = c; lienzo.drawCircle(sx(cx), sy(cy), r * scale, paint) }
  private fun oval(l: Float, t: Float, r: Float, b: Float, c: Int) { paint.style = Paint.Style.FILL; paint.color = c; marco.set(sx(l), sy(t), sx(r), sy(b)); lienzo.drawOval(marco, paint) }
  /**
   * Vertices come as x, y pairs; at least one pair is needed and the count must be even, since
   * each step reads q[i + 1]. The path is closed back to the first vertex.
   */
  private fun poli(c: Int, vararg q: Float) { paint.style = Paint.Style.FILL; paint.color = c; ruta.reset(); ruta.moveTo(sx(q[0]), sy(q[1])); var i = 2; while (i < q.size) { ruta.lineTo(sx(q[i]), sy(q[i + 1])); i += 2 }; ruta.close(); lienzo.drawPath(ruta, paint) }
  /**
   * Stroke width is given in element units and multiplied by scale. The round cap is set for this
   * line only and reset to BUTT afterwards, so other strokes keep square ends.
   */
  private fun linea(x1: Float, y1: Float, x2: Float, y2: Float, w: Float, c: Int) { paint.style = Paint.Style.STROKE; paint.strokeWidth = w * scale; paint.color = c; paint.strokeCap = Paint.Cap.ROUND; lienzo.drawLine(sx(x1), sy(y1), sx(x2), sy(y2), paint); paint.strokeCap = Paint.Cap.BUTT }
  private fun aro(cx: Float, cy: Float, r: Float, w: Float, c: Int) { paint.style = Paint.Style.STROKE; paint.strokeWidth = w * scale; paint.color = c; lienzo.drawCircle(sx(cx), sy(cy), r * scale, paint) }
  /**
   * Quadratic curve from (x1, y1) to (x2, y2), pulled toward the control point (qx, qy), with the
   * same scaled width and temporary round cap as linea.
   */
  private fun curva(x1: Float, y1: Float, qx: Float, qy: Float, x2: Float, y2: Float, w: Float, c: Int) { paint.style = Paint.Style.STROKE; paint.strokeWidth = w * scale; paint.color = c; paint.strokeCap = Paint.Cap.ROUND; ruta.reset(); ruta.moveTo(sx(x1), sy(y1)); ruta.quadTo(sx(qx), sy(qy), sx(x2), sy(y2)); lienzo.drawPath(ruta, paint); paint.strokeCap = Paint.Cap.BUTT }
  /**
   * Builds ten vertices that alternate between radius r and 0.45 r, starting straight up at -90
   * degrees and stepping 36 degrees. For r = 7 the first point is (cx, cy - 7) and the second lies
   * 3.15 away at -54 degrees. The points are in element units, and poli maps them.
   */
  private fun estrella5(cx: Float, cy: Float, r: Float, c: Int) { val q = FloatArray(20); for (i in 0 until 10) { val ang = -PI / 2 + i * PI / 5; val rr = if (i % 2 == 0) r else r * 0.45f; q[i * 2] = cx + (cos(ang) * rr).toFloat(); q[i * 2 + 1] = cy + (sin(ang) * rr).toFloat() }; poli(c, *q) }
  /**
   * Change keys have the form index:part, where index is the element's position in es.els; the
   * second fruit of element 4 is 4:fruta1.
   */
  private fun marcado(dif: Set<String>, i: Int, s: String) = "$i:$s" in dif
  /**
   * A pane 26 by 22 units, centered on x = f between y -72 and -50, filled with one of two colors
   * chosen by z, then framed and split by a vertical bar. It takes the view as a parameter but
   * only ever receives this.
   */
  private fun dibujarVentana(vista: DiferenciasVista, f: Float, z: Boolean) { vista.rect(f - 13, -72f, f + 13, -50f, if (z) 0xFFFFEB3B.toInt() else 0xFF81D4FA.toInt()); vista.paint.style = Paint.Style.STROKE; vista.paint.color = 0xFF795548.toInt(); vista.paint.strokeWidth = vista.scale * 2.5f; vista.lienzo.drawRect(vista.sx(f - 13), vista.sy(-72f), vista.sx(f + 13), vista.sy(-50f), vista.paint); vista.linea(f, -72f, f, -50f, 2.5f, 0xFF795548.toInt()) }

  private fun pintarEscena(cv: Canvas, es: Diferencias.Escena, dif: Set<String>) {
    // Hands the canvas to the helpers; onDraw has already translated, scaled and clipped it to
    // world units.
    lienzo = cv; val P = Diferencias.PALETA
    // floorMod keeps the index in range for negative n: with 8 colors, n = -1 picks entry 7.
    fun colPaleta(n: Int) = P[Math.floorMod(n, P.size)]
    // Shifts by three entries, so a changed part differs from its original colPaleta(n) unless the
    // palette has one or three colors.
    fun colOtro(n: Int) = colPaleta(n + 3)
    paint.pathEffect = null; paint.style = Paint.Style.FILL
    val W = Diferencias.ANCHO; val H = Diferencias.ALTO; val S = es.suelo
    // Backgrounds are drawn at identity, directly in world units.
    offsetX = 0f; offsetY = 0f; scale = 1f
    // cielo values 1 and 2 pick their own colors; every other value falls to the default.
    val cielo = when (es.cielo) { 1 -> 0xFFFFCC80.toInt(); 2 -> 0xFF1A2340.toInt(); else -> 0xFFBFE6FF.toInt() }
    // tema picks the backdrop. S (es.suelo) is the y where the ground starts, and each branch
    // fills 0..S and S..H.
    when (es.tema) {
      1 -> {
        // A band 60 units high just above S, with four thin translucent stripes 15 units apart
        // inside it.
        rect(0f, 0f, W, S - 60, cielo); rect(0f, S - 60, W, S, 0xFF29B6F6.toInt())
        for (i in 0 until 4) rect(0f, S - 58f + i * 15, W, S - 56f + i * 15, 0x33FFFFFF)
        rect(0f, S, W, H, 0xFFF6D7A7.toInt()); rect(0f, S, W, S + 4, 0xFFFFF3E0.toInt())
      }
      2 -> {
        rect(0f, 0f, W, S, cielo); rect(0f, S, W, S + 12, 0xFFBDBDBD.toInt()); rect(0f, S + 12, W, H, 0xFF5D5D5D.toInt())
        // Dashes 22 units long every 40 units from x = 6, placed 12 units above the middle of the
        // lower area: with S = 200 the middle is (212 + 300) / 2 = 256, so the dashes sit at
        // 244..247.
        val sxR = (S + 12 + H) / 2f - 12f; var x = 6f; while (x < W) { rect(x, sxR, x + 22, sxR + 3, 0xFFFFFFFF.toInt()); x += 40f }
      }
      3 -> {
        // The whole box is filled first, so the sky here ignores cielo.
        rect(0f, 0f, W, H, 0xFF0D1640.toInt()); rect(0f, S, W, H, 0xFF9E9E9E.toInt())
        oval(30f, S + 10, 90f, S + 22, 0xFF8A8A8A.toInt()); oval(250f, S + 26, 330f, S + 40, 0xFF8A8A8A.toInt())
      }
      4 -> {
        val bands = longArrayOf(0xFF4FC3F7, 0xFF29B6F6, 0xFF039BE5, 0xFF0288D1, 0xFF0277BD, 0xFF01579B).map { it.toInt() }
        // Six equal bands between 0 and S; each extends 1 unit into the next so rounding leaves no
        // gaps.
        for (i in 0 until 6) rect(0f, S * i / 6f, W, S * (i + 1) / 6f + 1, bands[i])
        for (i in 0 until 3) { val o = i * 120f
          // Three slanted quads 120 units apart, each running from the top edge down to S.
          poli(0x18FFFFFF.toInt(), 60f + o, 0f, 90f + o, 0f, 40f + o, S, 10f + o, S) }
        rect(0f, S, W, H, 0xFFE6C88F.toInt())
      }
      5 -> {
        // Uses cielo only when it is 2, and a fixed color otherwise.
        rect(0f, 0f, W, S, if (es.cielo == 2) cielo else 0xFFDDEFFF.toInt()); rect(0f, S, W, H, 0xFFF4F8FB.toInt()); rect(0f, S, W, S + 3, 0xFFCFD8DC.toInt())
      }
      7 -> {
        val paredes = intArrayOf(0xFFFFF3E0.toInt(), 0xFFE3F2FD.toInt(), 0xFFF1F8E9.toInt(), 0xFFFCE4EC.toInt())
        // tono indexes a four-entry array, so it must be 0..3 or this throws
        // ArrayIndexOutOfBoundsException.
        rect(0f, 0f, W, S, paredes[es.tono]); var x = 0f
        // Faint vertical stripes, 12 wide every 30 units.
        while (x < W) { rect(x, 0f, x + 12, S, 0x0F000000); x += 30f }
        rect(0f, S, W, H, 0xFF8D6E63.toInt()); rect(0f, S, W, S + 6, 0xFF6D4C41.toInt())
      }
      else -> {
        rect(0f, 0f, W, S, cielo)
        // tema 6 and 9 have their own ground colors; every value not handled above uses the
        // default.
        rect(0f, S, W, H, when (es.tema) { 6 -> 0xFF9CCC65.toInt(); 9 -> 0xFF689F38.toInt(); else -> 0xFF8BC34A.toInt() })
        rect(0f, S, W, S + 4, 0x22000000)
      }
    }
    // Elementos (en orden: el último está más en primer plano)
    for ((i, e) in es.els.withIndex()) {
      // Each element is drawn in its own frame: (e.x, e.y) is its origin in world units and e.s
      // its scale, so shapes with negative y rise above that point.
      offsetX = e.x; offsetY = e.y; scale = e.s
      // base and dec are the element's two palette colors, from e.c and e.c2.
      val base = colPaleta(e.c); val dec = colPaleta(e.c2)
      // An unknown tipo matches no branch and draws nothing.
      when (e.tipo) {
        "arbol" -> {
          // Parts follow one of two patterns: marcado either swaps a color or skips the shape
          // entirely; here the trunk changes color.
          rect(-8f, -62f, 8f, 0f, if (marcado(dif, i, "tronco")) 0xFF424242.toInt() else 0xFF6D4C41.toInt())
          // The crown color alternates with the parity of c2, and the fruit color depends on
          // whether c is a multiple of 3.
          val copa = if (e.c2 % 2 == 0) 0xFF388E3C.toInt() else 0xFF2E7D32.toInt()
          circ(0f, -98f, 44f, copa)
          val frut = if (e.c % 3 == 0) 0xFFFF9800.toInt() else 0xFFE53935.toInt()
          val fx = floatArrayOf(-20f, 20f, 2f); val fy = floatArrayOf(-100f, -78f, -122f)
          // Each of the three fruits is removed on its own key, fruta0..fruta2; the small offset
          // circle is a highlight.
          for (k in 0..2) if (!marcado(dif, i, "fruta$k")) { circ(fx[k], fy[k], 6f, frut); circ(fx[k] - 2f, fy[k] - 2f, 1.8f, 0x66FFFFFF) }
        }
        "palmera" -> { curva(0f, 0f, -6f, -60f, 12f, -108f, 9f, if (marcado(dif, i, "tronco")) 0xFF5D4037.toInt() else 0xFFA1887F.toInt())
          val c1 = 0xFF43A047.toInt()
          for ((ox, oy) in listOf(-36f to -96f, 40f to -94f, -26f to -126f, 34f to -128f, 6f to -138f))
            // Five fronds leave the crown at (12, -110); each control point sits halfway toward
            // the frond tip, raised to y -122.
            curva(12f, -110f, (ox + 12f) / 2f + 2f, -122f, ox * 0.9f + 12f, oy, 7f, c1)
          // Two coconuts, each removable on its own key.
          if (!marcado(dif, i, "coco0")) circ(8f, -104f, 5f, 0xFF5D4037.toInt()); if (!marcado(dif, i, "coco1")) circ(19f, -100f, 5f, 0xFF5D4037.toInt()) }
        "seta" -> { rect(-4f, -14f, 4f, 0f, 0xFFFFF8E1.toInt())
          // Half disc: an arc of 180 degrees starting at 180 covers the top half of the rect, and
          // useCenter true closes it along the diameter.
          paint.style = Paint.Style.FILL; paint.color = if (marcado(dif, i, "color")) 0xFF8D6E63.toInt() else 0xFFE53935.toInt(); marco.set(sx(-16f), sy(-30f), sx(16f), sy(-2f)); lienzo.drawArc(marco, 180f, 180f, true, paint)
          // Only the middle spot is removable; the other two are always drawn.
          circ(-7f, -20f, 2.5f, Color.WHITE); if (!marcado(dif, i, "lunar")) circ(6f, -22f, 3f, Color.WHITE); circ(0f, -27f, 2f, Color.WHITE) }
        "flores" -> { for (k in 0..2) { val ox = (k - 1) * 18f; val oy = -(28f + (k % 2) * 10)
            // Stems stand at x -18, 0 and 18, and the middle flower is 10 units taller. A changed
            // flower k takes colPaleta(e.c + 2k + 4) instead of colPaleta(e.c + 2k): for k = 1
            // that is index c + 6 instead of c + 2.
            linea(ox, 0f, ox, oy, 2.2f, 0xFF33691E.toInt()); val col = if (marcado(dif, i, "flor$k")) colOtro(e.c + k * 2 + 1) else colPaleta(e.c + k * 2)
            // Five petals of radius 4.2, spaced 72 degrees apart on a 5.5-unit ring around the
            // flower center.
            for (n in 0 until 5) { val a = n * PI * 2 / 5; circ(ox + (cos(a) * 5.5).toFloat(), oy + (sin(a) * 5.5).toFloat(), 4.2f, col) }
            circ(ox, oy, 3.2f, 0xFFFFEB3B.toInt()) } }
        "cubo" -> { val col = if (marcado(dif, i, "color")) colOtro(e.c) else base
          // The body is a trapezoid narrowing from 22 units at the top to 16 at the bottom; head
          // is just dec, used for the spade blade.
          poli(col, -11f, -22f, 11f, -22f, 8f, 0f, -8f, 0f); val head = dec
          curva(-11f, -22f, 0f, -36f, 11f, -22f, 1.5f, 0xFF212121.toInt())
          // The handle and blade disappear together when pala is marked.
          if (!marcado(dif, i, "pala")) { linea(14f, -4f, 18f, -30f, 2f, 0xFF6D4C41.toInt())
            poli(head, 12f, -6f, 20f, -6f, 16f, 2f) } }
        "casa" -> {
          // noche is true only for tema 5, whatever cielo is, and adds a white polygon over the
          // roof.
          val noche = es.tema == 5
          // The chimney is drawn before the roof so the roof covers its base.
          if (!marcado(dif, i, "chimenea")) rect(25f, -140f, 39f, -108f, 0xFF795548.toInt())
          rect(-55f, -92f, 55f, 0f, if (e.c2 % 2 == 0) 0xFFFFF3E0.toInt() else 0xFFFFF8E1.toInt())
          paint.style = Paint.Style.STROKE; paint.color = 0xFFA1887F.toInt(); paint.strokeWidth = scale * 2.5f
          lienzo.drawRect(sx(-55f), sy(-92f), sx(55f), sy(0f), paint)
          poli(if (marcado(dif, i, "techo")) colOtro(e.c) else base, -66f, -90f, 0f, -140f, 66f, -90f)
          if (noche) poli(Color.WHITE, -50f, -102f, 0f, -140f, 50f, -102f, 30f, -98f, 10f, -104f, -14f, -98f, -32f, -104f)
          rect(-15f, -50f, 15f, 0f, if (marcado(dif, i, "puerta")) 0xFF1565C0.toInt() else 0xFF6D4C41.toInt()); circ(9f, -24f, 2.6f, 0xFFFFD54F.toInt())
          // The left pane is lit when exactly one of its mark and cielo == 2 holds: unmarked it
          // follows the sky, and marked it shows the opposite. The right pane follows the sky and
          // disappears entirely when ventanaD is marked.
          dibujarVentana(this, -30f, marcado(dif, i, "ventanaI") != (es.cielo == 2)); if (!marcado(dif, i, "ventanaD")) dibujarVentana(this, 30f, es.cielo == 2)
        }
        "coche" -> { val cu = if (marcado(dif, i, "color")) colOtro(e.c) else base
          rred(-40f, -26f, 40f, -2f, 8f, cu); rred(-22f, -44f, 22f, -22f, 6f, cu)
          // Only the front window at -4..16 can be skipped; the statement after the semicolon
          // draws the rear one unconditionally.
          if (!marcado(dif, i, "ventana")) rect(-4f, -40f, 16f, -27f, 0xFFB3E5FC.toInt()); rect(-18f, -40f, -7f, -27f, 0xFFB3E5FC.toInt())
          // Of the two wheels, only the one at x 25 takes the rueda change.
          circ(37f, -16f, 3f, 0xFFFFF176.toInt()); circ(-25f, 0f, 9f, 0xFF333333.toInt()); circ(25f, 0f, 9f, if (marcado(dif, i, "rueda")) 0xFFFDD835.toInt() else 0xFF333333.toInt())
          circ(-25f, 0f, 3.5f, 0xFF9E9E9E.toInt()); circ(25f, 0f, 3.5f, 0xFF9E9E9E.toInt()) }
        "bandera" -> { linea(0f, 0f, 0f, -62f, 1.8f, 0xFFB0BEC5.toInt())
          poli(if (marcado(dif, i, "tela")) colOtro(e.c) else base, 0f, -62f, 24f, -56f, 24f, -44f, 0f, -40f) }
        "estrella" -> { if (!marcado(dif, i, "falta")) estrella5(0f, 0f, 7f, 0xFFFFF59D.toInt()) }
        "nube" -> { if (!marcado(dif, i, "falta")) { oval(-30f, -10f, 30f, 10f, Color.WHITE); circ(12f, -9f, 13f, Color.WHITE); circ(-8f, -6f, 10f, Color.WHITE) } }
        "pez" -> { val cu = if (marcado(dif, i, "color")) colOtro(e.c) else base; val colaC = if (marcado(dif, i, "cola")) colOtro(e.c2) else cu
          // The tail takes the body color unless cola is marked, in which case it uses
          // colOtro(e.c2).
          poli(colaC, -16f, 0f, -28f, -10f, -28f, 10f); oval(-18f, -11f, 22f, 11f, cu)
          if (!marcado(dif, i, "aleta")) poli(cu, -4f, -10f, 6f, -17f, 10f, -9f)
          // Eye white and pupil, then a translucent vertical stripe across the body.
          circ(13f, -3f, 2.6f, Color.WHITE); circ(13.6f, -3f, 1.3f, 0xFF212121.toInt()); rect(-2f, -10f, 2f, 10f, 0x33FFFFFF) }
        "concha" -> { paint.style = Paint.Style.FILL; paint.color = if (marcado(dif, i, "color")) 0xFFFFCCBC.toInt() else 0xFFF8BBD0.toInt()
          marco.set(sx(-12f), sy(-20f), sx(12f), sy(4f)); lienzo.drawArc(marco, 180f, 180f, true, paint)
          // Five ridges fan out from (0, -8) to x -10..10 at y -18.
          for (k in -2..2) linea(0f, -8f, k * 5f, -18f, 1f, 0x55000000) }
        "estrellamar" -> { estrella5(0f, -10f, 13f, if (marcado(dif, i, "color")) 0xFFAB47BC.toInt() else 0xFFFF7043.toInt()) }
        "cometa" -> { val cu = if (marcado(dif, i, "color")) colOtro(e.c) else base
          // Overrides e.s with 1 for this element, so the kite is drawn at unit size whatever its
          // scale.
          scale = 1f
          // With scale 1, local y S - e.y + 30 maps to world y S + 30, so the string always ends
          // 30 units below the ground line and 40 units to the left of the kite.
          linea(0f, 20f, -40f, S - e.y + 30, 1f, 0xFF555555.toInt())
          if (!marcado(dif, i, "cola")) { curva(0f, 20f, 14f, 32f, 4f, 48f, 2f, 0xFF555555.toInt())
            // Three bows stepped along the tail, hidden together with it.
            for (k in 0..2) circ(7f - k * 1.5f, 28f + k * 8f, 3f, dec) }
          // The second triangle shades the upper right quarter of the diamond.
          poli(cu, 0f, -20f, 14f, 0f, 0f, 20f, -14f, 0f); poli(0x55FFFFFF, 0f, -20f, 14f, 0f, 0f, 0f) }
        "copo" -> { if (!marcado(dif, i, "falta")) for (k in 0..2) { val a = k * PI / 3; linea(-(cos(a) * 8).toFloat(), -(sin(a) * 8).toFloat(), (cos(a) * 8).toFloat(), (sin(a) * 8).toFloat(), 1.8f, Color.WHITE) } }
        "luna" -> { circ(0f, 0f, 18f, if (marcado(dif, i, "color")) 0xFFFFE082.toInt() else 0xFFECEFF1.toInt())
          val crat = 0x22000000
          // Only the crater at (6, -5) is removable.
          circ(-6f, 4f, 4f, crat); if (!marcado(dif, i, "crater")) circ(6f, -5f, 5f, crat); circ(4f, 9f, 2.5f, crat) }
        "lago" -> { oval(-50f, -14f, 50f, 6f, 0xFF4FC3F7.toInt()); oval(-40f, -10f, 0f, -4f, 0x44FFFFFF)
          // The duck's body, head and beak are removed together.
          if (!marcado(dif, i, "pato")) { oval(4f, -14f, 18f, -4f, Color.WHITE); circ(17f, -15f, 4f, Color.WHITE)
            poli(0xFFFF9800.toInt(), 20f, -16f, 25f, -15f, 20f, -13f) } }
        "sombrilla" -> { if (!marcado(dif, i, "toalla")) rred(-24f, -6f, 24f, 0f, 2f, dec)
          // The towel is drawn first, so it stays under the pole and canopy.
          linea(0f, 0f, 0f, -74f, 2.5f, 0xFF795548.toInt())
          val c1 = if (marcado(dif, i, "color")) colOtro(e.c) else base; val c2 = if (marcado(dif, i, "raya")) colOtro(e.c + 1) else Color.WHITE
          paint.style = Paint.Style.FILL; marco.set(sx(-40f), sy(-112f), sx(40f), sy(-48f))
          // Four 45-degree wedges cover 180..360 degrees, the upper half. Wedges 0 and 2 take c1,
          // wedge 1 is white and wedge 3 takes c2, so raya recolors only the last wedge.
          for (k in 0..3) { paint.color = when { k % 2 == 0 -> c1;  k == 3 -> c2; else -> Color.WHITE }
            lienzo.drawArc(marco, 180f + k * 45f, 45f, true, paint) } }
        "gato", "perro" -> { val gato = e.tipo == "gato"
          // The color change swaps to a fixed color per species; unmarked, the coat depends on the
          // parity of c.
          val c1 = if (marcado(dif, i, "color")) { if (gato) 0xFF424242.toInt() else 0xFFFFB300.toInt() }
            else if (gato) { if (e.c % 2 == 0) 0xFFFF9800.toInt() else 0xFF9E9E9E.toInt() }
            else { if (e.c % 2 == 0) 0xFF8D6E63.toInt() else Color.WHITE }
          // Body, head and two legs share c1.
          oval(-20f, -22f, 14f, -2f, c1); circ(20f, -24f, 10f, c1); rect(-15f, -8f, -10f, 0f, c1); rect(6f, -8f, 11f, 0f, c1)
          if (!marcado(dif, i, "oreja")) {
            // The cat's two triangular ears and the dog's single hanging ear are all removed by
            // oreja.
            if (gato) { poli(c1, 13f, -30f, 16f, -40f, 20f, -32f); poli(c1, 21f, -32f, 25f, -40f, 28f, -30f) }
            else oval(22f, -34f, 30f, -18f, 0xFF5D4037.toInt()) }
          if (!marcado(dif, i, "cola")) {
            if (gato) curva(-19f, -14f, -34f, -18f, -28f, -34f, 4.5f, c1)
            else curva(-19f, -14f, -30f, -20f, -30f, -28f, 4.5f, c1) }
          // Only the dog gets the extra dark dot at the end of its snout.
          circ(23f, -26f, 1.8f, 0xFF212121.toInt()); if (!gato) circ(29f, -22f, 2.4f, 0xFF212121.toInt()) }
        "tractor" -> { val a = if (marcado(dif, i, "color")) 0xFF1E88E5.toInt() else 0xFF43A047.toInt()
          rect(-10f, -36f, 32f, -12f, a); rect(-12f, -54f, 8f, -34f, a); rect(-9f, -51f, 5f, -40f, 0xFFB3E5FC.toInt())
          if (!marcado(dif, i, "chimenea")) rect(18f, -50f, 22f, -36f, 0xFF424242.toInt())
          // Only the hub color of the big rear wheel changes; the small front wheel never does.
          circ(-15f, -16f, 16f, 0xFF333333.toInt()); circ(-15f, -16f, 6f, if (marcado(dif, i, "rueda")) 0xFFE53935.toInt() else 0xFFFFD54F.toInt())
          circ(25f, -9f, 9f, 0xFF333333.toInt()); circ(25f, -9f, 3.5f, 0xFFFFD54F.toInt()) }
        "jarron" -> { val c1 = if (marcado(dif, i, "color")) colOtro(e.c) else base
          linea(-4f, -24f, -10f, -46f, 1.5f, 0xFF33691E.toInt()); linea(0f, -24f, 0f, -52f, 1.5f, 0xFF33691E.toInt()); linea(4f, -24f, 8f, -46f, 1.5f, 0xFF33691E.toInt())
          // The three blossoms use dec and palette entries c2 + 2 and c2 + 4; only the right one
          // is removable.
          circ(-10f, -48f, 5f, dec); circ(0f, -54f, 5f, colPaleta(e.c2 + 2)); if (!marcado(dif, i, "flor")) circ(8f, -48f, 5f, colPaleta(e.c2 + 4))
          poli(c1, -6f, -26f, 6f, -26f, 12f, -10f, 7f, 0f, -7f, 0f, -12f, -10f) }
        "taza" -> { val c1 = if (marcado(dif, i, "color")) colOtro(e.c) else base
          // The handle is a stroked ring drawn before the body, so the cup covers its inner half.
          if (!marcado(dif, i, "asa")) aro(12f, -10f, 5f, 2.5f, c1)
          rred(-11f, -20f, 11f, 0f, 4f, c1); oval(-16f, -2f, 16f, 3f, 0xFFECEFF1.toInt())
          // The two steam strokes are removed as a pair.
          if (!marcado(dif, i, "vapor")) { curva(-3f, -22f, -7f, -28f, -3f, -34f, 1.5f, 0x88FFFFFF.toInt()); curva(4f, -22f, 0f, -28f, 4f, -34f, 1.5f, 0x88FFFFFF.toInt()) } }
        "burbujas" -> { aro(0f, 0f, 5f, 1.5f, 0xCCFFFFFF.toInt()); if (!marcado(dif, i, "burbuja")) aro(6f, -14f, 4f, 1.5f, 0xCCFFFFFF.toInt()); aro(-3f, -26f, 3f, 1.5f, 0xCCFFFFFF.toInt()) }
        "lampara" -> { val c1 = if (marcado(dif, i, "color")) colOtro(e.c) else base
          // The shade hangs below the cord: the trapezoid spans y 2..18, and the bulb sits at y
          // 21, below its rim.
          linea(0f, -40f, 0f, 2f, 1.5f, 0xFF424242.toInt()); poli(c1, -14f, 18f, 14f, 18f, 8f, 2f, -8f, 2f)
          if (!marcado(dif, i, "bombilla")) circ(0f, 21f, 4f, 0xFFFFF59D.toInt()) }
        "pelota" -> { circ(0f, -12f, 12f, Color.WHITE); paint.style = Paint.Style.FILL; marco.set(sx(-12f), sy(-24f), sx(12f), sy(0f))
          // Two 120-degree wedges over a white disc: 0..120 takes the main color and 120..240
          // takes dec, leaving the last third white.
          paint.color = if (marcado(dif, i, "color")) colOtro(e.c) else base; lienzo.drawArc(marco, 0f, 120f, true, paint); paint.color = dec; lienzo.drawArc(marco, 120f, 120f, true, paint) }
        "regalo" -> { val cinta = if (marcado(dif, i, "color")) colOtro(e.c) else base
          rect(-12f, -22f, 12f, 0f, cinta); rect(-2f, -22f, 2f, 0f, 0xFFFFD54F.toInt())
          // Both loops of the bow go together.
          if (!marcado(dif, i, "lazo")) { circ(-5f, -26f, 4f, 0xFFFFD54F.toInt()); circ(5f, -26f, 4f, 0xFFFFD54F.toInt()) } }
        "globo" -> { curva(0f, 15f, 6f, 30f, -2f, 46f, 1f, 0xFF616161.toInt())
          oval(-12f, -15f, 12f, 15f, if (marcado(dif, i, "color")) colOtro(e.c) else base)
          // The knot triangle follows the same color rule as the balloon, so the two always match.
          poli(if (marcado(dif, i, "color")) colOtro(e.c) else base, -3f, 17f, 3f, 17f, 0f, 13f)
          oval(-7f, -10f, -2f, -2f, 0x55FFFFFF) }
        "tobogan" -> { val esc = if (marcado(dif, i, "color")) colOtro(e.c) else base; val sx0 = -26f
          // sx0 is the left rail of the ladder; the two rails stand 10 units apart.
          linea(sx0, 0f, sx0, -60f, 2.5f, 0xFF9E9E9E.toInt()); linea(sx0 + 10f, 0f, sx0 + 10f, -60f, 2.5f, 0xFF9E9E9E.toInt())
          // Rungs sit at y -10 - 11k; rung k = 3, at y -43, is the one escalon removes.
          for (k in 0..4) if (!(k == 3 && marcado(dif, i, "escalon"))) linea(sx0, -10f - k * 11, sx0 + 10f, -10f - k * 11, 2f, 0xFF9E9E9E.toInt())
          // The slide runs from the ladder top down to x 24..34 on the ground.
          poli(esc, sx0 + 10f, -60f, sx0 + 16f, -60f, 50f - 16f, 0f, 50f - 26f, 0f) }
        "autobus" -> { val cu = if (marcado(dif, i, "color")) colOtro(e.c) else base
          rred(-55f, -46f, 55f, -4f, 8f, cu)
          // Four windows 16 wide at x -48 + 24k; the fourth, at 24..40, is the removable one.
          for (k in 0..3) if (!(k == 3 && marcado(dif, i, "ventana"))) rect(-48f + k * 24, -40f, -32f + k * 24, -28f, 0xFFB3E5FC.toInt())
          // Only the rear wheel at x 34 takes the rueda change.
          rect(-48f, -24f, 48f, -21f, 0x33000000); circ(-34f, 0f, 9f, 0xFF333333.toInt()); circ(34f, 0f, 9f, if (marcado(dif, i, "rueda")) 0xFFFDD835.toInt() else 0xFF333333.toInt()) }
        "tortuga" -> { val cu = if (marcado(dif, i, "color")) 0xFF8D6E63.toInt() else 0xFF2E7D32.toInt()
          // The head is drawn first, then four legs, then the shell over them, so later shapes
          // hide the joins.
          if (!marcado(dif, i, "cabeza")) circ(24f, 0f, 6f, 0xFF81C784.toInt())
          for (px in listOf(-14f, 14f)) { oval(px - 6f, 6f, px + 6f, 14f, 0xFF81C784.toInt()); oval(px - 6f, -14f, px + 6f, -6f, 0xFF81C784.toInt()) }
          oval(-20f, -13f, 20f, 13f, cu); circ(0f, 0f, 6f, 0x33000000) }
        "cerdo" -> { val c1 = if (marcado(dif, i, "color")) 0xFFBCAAA4.toInt() else 0xFFF8BBD0.toInt()
          oval(-22f, -32f, 22f, -4f, c1); for (px in listOf(-14f, 10f)) rect(px - 3, -8f, px + 3, 0f, c1)
          circ(22f, -22f, 10f, c1); oval(28f, -24f, 36f, -16f, 0xFFF48FB1.toInt())
          // Ear and tail are removed on separate keys; the snout oval is never changed.
          if (!marcado(dif, i, "oreja")) poli(c1, 20f, -30f, 24f, -38f, 28f, -30f)
          if (!marcado(dif, i, "cola")) curva(-22f, -22f, -30f, -30f, -26f, -18f, 1.8f, 0xFFF48FB1.toInt())
          circ(22f, -25f, 1.5f, 0xFF212121.toInt()) }
        "castillo" -> { val muro = 0xFFE0B97A.toInt()
          // A central wall plus two towers, each 18 units wide, all in the same color.
          rect(-20f, -32f, 20f, 0f, muro); rect(-31f, -46f, -13f, 0f, muro); rect(13f, -46f, 31f, 0f, muro)
          // almenas
          if (!marcado(dif, i, "torre")) { rect(-31f, -52f, -26f, -46f, muro); rect(-18f, -52f, -13f, -46f, muro) }
          // The right tower's merlons are always drawn; torre removes only the left pair above.
          rect(13f, -52f, 18f, -46f, muro); rect(26f, -52f, 31f, -46f, muro)
          if (!marcado(dif, i, "puerta")) rred(-6f, -16f, 6f, 0f, 5f, 0xFFC69A5A.toInt())
          // Flag on a pole above the right tower, drawn in base.
          linea(22f, -46f, 22f, -70f, 1.5f, 0xFF6D4C41.toInt()); if (!marcado(dif, i, "bandera")) poli(base, 22f, -70f, 34f, -66f, 22f, -62f) }
        "molino" -> { val aspas = if (marcado(dif, i, "color")) 0xFFFFCC80.toInt() else 0xFFECEFF1.toInt()
          poli(aspas, -16f, 0f, 16f, 0f, 9f, -92f, -9f, -92f)
          if (!marcado(dif, i, "puerta")) rred(-5f, -16f, 5f, 0f, 4f, 0xFF6D4C41.toInt())
          // Rotates the four sails by 10 degrees per step of c2 % 4, giving 0, 10, 20 or 30
          // degrees; with c2 = 6, sail 0 points at -70 degrees. A negative c2 gives a negative
          // remainder and rotates the other way.
          val off = (e.c2 % 4) * 10f
          // Sails are 38 units long from the hub at (0, -92); aspa removes sail 0.
          for (k in 0..3) if (!(k == 0 && marcado(dif, i, "aspa"))) linea(0f, -92f, (cos(((-90 + off + k * 90) * PI / 180)) * 38).toFloat(), -92f + (sin(((-90 + off + k * 90) * PI / 180)) * 38).toFloat(), 7f, 0xFF8D6E63.toInt())
          circ(0f, -92f, 4f, 0xFF5D4037.toInt()) }
        "farola" -> { rect(-3f, -90f, 3f, 0f, 0xFF37474F.toInt()); rect(-6f, -8f, 6f, 0f, if (marcado(dif, i, "base")) 0xFF1565C0.toInt() else 0xFF37474F.toInt())
          poli(0xFF37474F.toInt(), -10f, -92f, 10f, -92f, 6f, -100f, -6f, -100f)
          // The lamp head takes its other color when luz is marked, and the base swaps color on
          // base.
          circ(0f, -88f, 6f, if (marcado(dif, i, "luz")) 0xFF757575.toInt() else 0xFFFFF176.toInt()) }
        "muneco" -> { circ(0f, -24f, 24f, Color.WHITE); circ(0f, -62f, 17f, Color.WHITE); circ(0f, -90f, 12f, Color.WHITE)
          // Faint outlines separate the two lower circles.
          aro(0f, -24f, 24f, 1f, 0x22000000); aro(0f, -62f, 17f, 1f, 0x22000000)
          rect(-14f, -80f, 14f, -73f, if (marcado(dif, i, "bufanda")) 0xFF1E88E5.toInt() else 0xFFE53935.toInt())
          rect(-9f, -116f, 9f, -100f, if (marcado(dif, i, "sombrero")) 0xFF6A1B9A.toInt() else 0xFF212121.toInt())
          // Hat crown and brim change color together under the same key.
          rect(-13f, -102f, 13f, -99f, if (marcado(dif, i, "sombrero")) 0xFF6A1B9A.toInt() else 0xFF212121.toInt())
          if (!marcado(dif, i, "nariz")) poli(0xFFFF9800.toInt(), 0f, -92f, 0f, -87f, 11f, -89f)
          circ(-4f, -94f, 1.6f, 0xFF212121.toInt()); circ(4f, -94f, 1.6f, 0xFF212121.toInt())
          // Only the upper button at y -60 is removable; the second statement always draws the
          // lower one.
          if (!marcado(dif, i, "boton")) circ(0f, -60f, 2.5f, 0xFF212121.toInt()); circ(0f, -50f, 2.5f, 0xFF212121.toInt())
          linea(-16f, -64f, -32f, -76f, 2f, 0xFF6D4C41.toInt()); linea(16f, -64f, 32f, -76f, 2f, 0xFF6D4C41.toInt()) }
        "astronauta" -> { rred(-10f, -32f, 10f, -10f, 5f, Color.WHITE); if (!marcado(dif, i, "mochila")) rect(-15f, -30f, -10f, -14f, 0xFF9E9E9E.toInt())
          rect(-9f, -10f, -2f, 0f, Color.WHITE); rect(2f, -10f, 9f, 0f, Color.WHITE); circ(0f, -40f, 9f, Color.WHITE)
          // The visor swaps color on visor; the pack behind the body disappears on mochila.
          oval(-6f, -45f, 6f, -36f, if (marcado(dif, i, "visor")) 0xFFFFD54F.toInt() else 0xFF263238.toInt()) }
        "planeta" -> { circ(0f, 0f, 26f, if (marcado(dif, i, "color")) colOtro(e.c) else base)
          oval(-20f, -14f, 12f, -6f, 0x22FFFFFF)
          // A stroked ring 4 units wide in element units, 84 wide and 22 tall, centered a little
          // below the planet's middle.
          if (!marcado(dif, i, "anillo")) { paint.style = Paint.Style.STROKE; paint.strokeWidth = scale * 4f; paint.color = 0xFFFFE082.toInt(); marco.set(sx(-42f), sy(-8f), sx(42f), sy(14f)); lienzo.drawOval(marco, paint) } }
        "cohete" -> {
          // The flame is drawn first, so the body covers its top edge.
          if (!marcado(dif, i, "llama")) { poli(0xFFFF9800.toInt(), -8f, 24f, 8f, 24f, 0f, 44f); poli(0xFFFFEB3B.toInt(), -4f, 24f, 4f, 24f, 0f, 36f) }
          // The body is white unless color is marked, in which case it uses colOtro(e.c).
          val cu = if (marcado(dif, i, "color")) colOtro(e.c) else Color.WHITE
          rred(-10f, -18f, 10f, 24f, 4f, cu)
          poli(0xFFE53935.toInt(), -10f, -16f, 0f, -36f, 10f, -16f)
          poli(0xFFE53935.toInt(), -10f, 12f, -18f, 26f, -10f, 24f); poli(0xFFE53935.toInt(), 10f, 12f, 18f, 26f, 10f, 24f)
          // The round window and its rim are removed together.
          if (!marcado(dif, i, "ventana")) { circ(0f, -8f, 5f, 0xFF4FC3F7.toInt()); aro(0f, -8f, 5f, 1.5f, 0xFF9E9E9E.toInt()) } }
        "ovni" -> { oval(-12f, -20f, 12f, 0f, if (marcado(dif, i, "cupula")) 0xFFF48FB1.toInt() else 0xFF80DEEA.toInt())
          oval(-30f, -6f, 30f, 10f, 0xFFB0BEC5.toInt())
          // Only the left light takes the luz change.
          circ(-18f, 4f, 3f, if (marcado(dif, i, "luz")) 0xFFE53935.toInt() else 0xFFFFD54F.toInt())
          circ(0f, 6f, 3f, 0xFFFFD54F.toInt()); circ(18f, 4f, 3f, 0xFFFFD54F.toInt()) }
        "sol" -> { val c1 = if (marcado(dif, i, "color")) 0xFFFF7043.toInt() else 0xFFFFD54F.toInt(); scale = 1f
          // scale was forced to 1 just before, so the sun ignores e.s; eight rays run from radius
          // 25 to 33, one every 45 degrees.
          if (!marcado(dif, i, "rayos")) for (k in 0 until 8) { val a = k * PI / 4; linea((cos(a) * 25).toFloat(), (sin(a) * 25).toFloat(), (cos(a) * 33).toFloat(), (sin(a) * 33).toFloat(), 3f, c1) }
          circ(0f, 0f, 20f, c1) }
        "granero" -> { val roja = if (marcado(dif, i, "color")) 0xFF1565C0.toInt() else 0xFFC62828.toInt()
          rect(-45f, -70f, 45f, 0f, roja)
          poli(roja, -50f, -68f, 0f, -100f, 50f, -68f)
          // A six-point band traces the roof edge just above the filled triangle.
          poli(0xFF5D4037.toInt(), -52f, -68f, 0f, -103f, 52f, -68f, 48f, -66f, 0f, -97f, -48f, -66f)
          // A door frame with a colored inner panel, leaving a 3-unit border on the top and sides.
          rect(-16f, -34f, 16f, 0f, Color.WHITE); rect(-13f, -31f, 13f, 0f, roja)
          // The two cross braces go together on puerta.
          if (!marcado(dif, i, "puerta")) { linea(-13f, -31f, 13f, 0f, 2.5f, Color.WHITE); linea(13f, -31f, -13f, 0f, 2.5f, Color.WHITE) }
          rect(-9f, -70f, 9f, -54f, if (marcado(dif, i, "ventana")) 0xFFFFD54F.toInt() else Color.WHITE) }
        "tarta" -> { rect(-18f, -22f, 18f, 0f, if (marcado(dif, i, "color")) 0xFF8D6E63.toInt() else 0xFFF8BBD0.toInt())
          rect(-18f, -24f, 18f, -20f, Color.WHITE)
          // Only the left strawberry is removable.
          if (!marcado(dif, i, "fresa")) circ(-12f, -26f, 4f, 0xFFE53935.toInt()); circ(12f, -26f, 4f, 0xFFE53935.toInt())
          if (!marcado(dif, i, "vela")) { rect(-1.5f, -36f, 1.5f, -24f, 0xFF42A5F5.toInt()); circ(0f, -39f, 2.5f, 0xFFFFB300.toInt()) } }
        "velero" -> { val casco = if (marcado(dif, i, "casco")) colOtro(e.c) else base
          // Hull and main sail have separate keys; the small sail on the other side of the mast
          // never changes.
          poli(casco, -32f, -12f, 32f, -12f, 24f, 0f, -24f, 0f); linea(0f, -12f, 0f, -72f, 2.5f, 0xFF6D4C41.toInt()); val vela = if (marcado(dif, i, "vela")) colOtro(e.c2) else Color.WHITE
          poli(vela, 2f, -68f, 2f, -16f, 30f, -16f); poli(0xFFECEFF1.toInt(), -2f, -60f, -2f, -16f, -22f, -16f)
          if (!marcado(dif, i, "bandera")) poli(0xFFE53935.toInt(), 0f, -72f, 12f, -76f, 0f, -80f) }
        "cangrejo" -> { val r0 = if (marcado(dif, i, "color")) 0xFFFF9800.toInt() else 0xFFE53935.toInt()
          // Two legs per side, mirrored by dir.
          for (dir in listOf(-1f, 1f)) { linea(dir * 8f, -6f, dir * 20f, 0f, 2.5f, r0); linea(dir * 12f, -8f, dir * 24f, -4f, 2.5f, r0) }
          // Only the right claw is removable.
          oval(-16f, -20f, 16f, 0f, r0); circ(-20f, -18f, 6f, r0); if (!marcado(dif, i, "pinza")) circ(20f, -18f, 6f, r0)
          linea(-5f, -18f, -5f, -26f, 1.6f, r0); linea(5f, -18f, 5f, -26f, 1.6f, r0)
          // Only the left eye at x -5 is removable.
          if (!marcado(dif, i, "ojo")) circ(-5f, -27f, 2.5f, 0xFF212121.toInt()); circ(5f, -27f, 2.5f, 0xFF212121.toInt()) }
        "valla" -> { val madera = 0xFFD7B98E.toInt()
          rect(-40f, -22f, 40f, -18f, madera); rect(-40f, -10f, 40f, -6f, madera)
          // Five pickets at x = -36 + 16k, each with a pointed top, removable one by one through
          // tabla0..tabla4.
          for (k in 0..4) if (!marcado(dif, i, "tabla$k")) { val x = -36f + k * 16f; rect(x, -30f, x + 8f, 0f, madera); poli(madera, x, -30f, x + 4f, -35f, x + 8f, -30f) } }
        "pino" -> { rect(-5f, -16f, 5f, 0f, if (marcado(dif, i, "tronco")) 0xFF424242.toInt() else 0xFF6D4C41.toInt())
          val pc = if (e.c2 % 2 == 0) 0xFF2E7D32.toInt() else 0xFF1B5E20.toInt()
          poli(pc, -32f, -14f, 0f, -62f, 32f, -14f); poli(pc, -25f, -42f, 0f, -84f, 25f, -42f)
          if (!marcado(dif, i, "punta")) poli(pc, -17f, -66f, 0f, -104f, 17f, -66f)
          // For tema 5, two white triangles cover the tips of the lower two tiers.
          if (es.tema == 5) { poli(Color.WHITE, -10f, -50f, 0f, -62f, 10f, -50f); poli(Color.WHITE, -8f, -74f, 0f, -84f, 8f, -74f) }
          // The ornament color depends on tema 5 rather than on any change key.
          if (!marcado(dif, i, "bola")) circ(-12f, -40f, 4.5f, if (es.tema != 5) 0xFF795548.toInt() else 0xFFE53935.toInt()) }
        "conejo" -> { val c1 = if (marcado(dif, i, "color")) 0xFF8D6E63.toInt() else Color.WHITE
          oval(-14f, -24f, 12f, 0f, c1); circ(10f, -26f, 8f, c1)
          oval(2f, -46f, 8f, -28f, c1)
          // The left ear is always drawn; oreja removes only the right one.
          if (!marcado(dif, i, "oreja")) oval(9f, -48f, 15f, -30f, c1)
          if (!marcado(dif, i, "cola")) circ(-14f, -12f, 4.5f, c1)
          circ(13f, -27f, 1.5f, 0xFF212121.toInt()); aro(0f, -12f, 13f, 0.6f, 0x33000000) }
        "cofre" -> { val cu = if (marcado(dif, i, "color")) 0xFF5D4037.toInt() else 0xFF8D6E63.toInt()
          rect(-20f, -20f, 20f, 0f, cu)
          // The lid is an upper half disc over the box, filled directly with the shared paint.
          paint.style = Paint.Style.FILL; paint.color = cu; marco.set(sx(-20f), sy(-30f), sx(20f), sy(-10f)); lienzo.drawArc(marco, 180f, 180f, true, paint)
          rect(-20f, -21f, 20f, -18f, 0xFFFFD54F.toInt()); rect(-3f, -16f, 3f, -8f, 0xFFFFD54F.toInt())
          if (!marcado(dif, i, "joya")) circ(0f, -28f, 4f, 0xFFE91E63.toInt()) }
        "reloj" -> { circ(0f, 0f, 20f, if (marcado(dif, i, "color")) 0xFF1E88E5.toInt() else 0xFF5D4037.toInt())
          circ(0f, 0f, 16f, Color.WHITE)
          // Twelve dots on a 13-unit ring, one every 30 degrees.
          for (k in 0 until 12) { val a = k * PI / 6; circ((cos(a) * 13).toFloat(), (sin(a) * 13).toFloat(), 1f, 0xFF212121.toInt()) }
          linea(0f, 0f, 8f, 3f, 2f, 0xFF212121.toInt())
          // The short hand toward (8, 3) is always drawn; aguja removes the 12-unit hand pointing
          // straight up.
          if (!marcado(dif, i, "aguja")) linea(0f, 0f, 0f, -12f, 1.5f, 0xFF212121.toInt()) }
        "semaforo" -> { rect(-2.5f, -66f, 2.5f, 0f, 0xFF37474F.toInt())
          rred(-9f, -106f, 9f, -64f, 3f, 0xFF263238.toInt())
          // vc is the parity of c2, flipped by luz: c2 = 4 gives true unmarked and false marked.
          // It picks one of two colors each for the top and bottom lamps together, and the middle
          // lamp never changes.
          val vc = (e.c2 % 2 == 0) != marcado(dif, i, "luz")
          circ(0f, -98f, 5f, if (vc) 0xFF4E342E.toInt() else 0xFFE53935.toInt())
          circ(0f, -85f, 5f, 0xFF5D4037.toInt())
          circ(0f, -72f, 5f, if (vc) 0xFF43A047.toInt() else 0xFF1B3A1E.toInt()) }
        "tetera" -> { val c1 = if (marcado(dif, i, "color")) colOtro(e.c) else base
          if (!marcado(dif, i, "pico")) poli(c1, 12f, -18f, 24f, -28f, 22f, -22f, 14f, -12f)
          // Handle ring on the left, round body, and a band on top.
          aro(-15f, -16f, 6f, 2.5f, c1); circ(0f, -16f, 16f, c1); rect(-10f, -32f, 10f, -28f, c1)
          if (!marcado(dif, i, "tapa")) circ(0f, -35f, 3f, c1)
          oval(-16f, -2f, 16f, 2f, 0x33000000) }
        "senal" -> { rect(-2f, -54f, 2f, 0f, 0xFF9E9E9E.toInt()); circ(0f, -66f, 14f, if (marcado(dif, i, "color")) 0xFF1E88E5.toInt() else 0xFFE53935.toInt())
          rect(-9f, -68f, 9f, -64f, Color.WHITE) }
        "pulpo" -> { val c1 = if (marcado(dif, i, "color")) 0xFFAB47BC.toInt() else 0xFFF06292.toInt()
          // Four arms 8 units apart; pata removes the fourth.
          for (k in 0..3) if (!(k == 3 && marcado(dif, i, "pata"))) curva(-12f + k * 8f, 4f, -16f + k * 8f, 14f, -10f + k * 8f, 22f, 4f, c1)
          circ(0f, -6f, 14f, c1); circ(-5f, -8f, 2.5f, Color.WHITE); circ(5f, -8f, 2.5f, Color.WHITE) }
        "oveja" -> { for (px in listOf(-12f, 8f)) rect(px - 2.5f, -10f, px + 2.5f, 0f, 0xFF212121.toInt())
          // Five overlapping circles of radius 9 make up the body.
          val lana = if (marcado(dif, i, "lana")) 0xFFFFE0B2.toInt() else 0xFFF5F5F5.toInt()
          for ((ox, oy) in listOf(-14f to -18f, -4f to -24f, 6f to -18f, -4f to -14f, 12f to -24f))
            circ(ox, oy, 9f, lana)
          circ(20f, -24f, 7f, if (marcado(dif, i, "cara")) 0xFF8D6E63.toInt() else 0xFF212121.toInt()) }
        "ventanaint" -> { val c1 = if (marcado(dif, i, "cortina")) colOtro(e.c) else base
          rect(-36f, -30f, 36f, 30f, 0xFF8D6E63.toInt()); rect(-32f, -26f, 32f, 26f, 0xFF90CAF9.toInt())
          // Only the disc is removable; the oval beside it is always drawn.
          if (!marcado(dif, i, "sol")) circ(14f, -12f, 7f, 0xFFFFD54F.toInt()); oval(-24f, 6f, 4f, 16f, Color.WHITE)
          linea(0f, -26f, 0f, 26f, 2f, 0xFF8D6E63.toInt()); linea(-32f, 0f, 32f, 0f, 2f, 0xFF8D6E63.toInt())
          // Two side panels in c1, both recolored by cortina.
          poli(c1, -46f, -32f, -30f, -32f, -36f, 34f, -48f, 34f); poli(c1, 46f, -32f, 30f, -32f, 36f, 34f, 48f, 34f) }
        "moto" -> { val cu = if (marcado(dif, i, "color")) colOtro(e.c) else base
          // Only the rear wheel at x -18 takes the rueda change.
          circ(-18f, -8f, 9f, if (marcado(dif, i, "rueda")) 0xFFFDD835.toInt() else 0xFF333333.toInt())
          circ(20f, -8f, 9f, 0xFF333333.toInt())
          poli(cu, -18f, -14f, -4f, -26f, 16f, -26f, 22f, -14f)
          linea(16f, -26f, 22f, -36f, 3f, 0xFF212121.toInt())
          if (!marcado(dif, i, "faro")) circ(24f, -22f, 3.5f, 0xFFFFF176.toInt())
          // Head and body of the rider, both in dec.
          circ(0f, -36f, 7f, dec); rect(-6f, -30f, 6f, -22f, dec) }
        "crater" -> { if (!marcado(dif, i, "falta")) { oval(-16f, -10f, 16f, 0f, 0xFF757575.toInt()); oval(-12f, -8f, 12f, -1f, 0xFF616161.toInt()) } }
        "cuadro" -> { rect(-28f, -22f, 28f, 22f, 0xFFFFB300.toInt()); rect(-24f, -18f, 24f, 18f, 0xFFE1F5FE.toInt())
          if (!marcado(dif, i, "sol")) circ(14f, -8f, 5f, 0xFFFF7043.toInt())
          // A five-point hill whose color swaps on monte.
          poli(if (marcado(dif, i, "monte")) 0xFF8D6E63.toInt() else 0xFF66BB6A.toInt(), -24f, 18f, -6f, -4f, 8f, 10f, 14f, 4f, 24f, 18f) }
        "fuente" -> { if (!marcado(dif, i, "agua")) { curva(0f, -30f, -14f, -58f, -24f, -24f, 2.5f, 0xFF4FC3F7.toInt())
            // All three jets are removed together by agua.
            curva(0f, -30f, 14f, -58f, 24f, -24f, 2.5f, 0xFF4FC3F7.toInt()); linea(0f, -30f, 0f, -50f, 3f, 0xFF4FC3F7.toInt()) }
          rect(-4f, -30f, 4f, -16f, 0xFF9E9E9E.toInt())
          rred(-30f, -18f, 30f, 0f, 5f, if (marcado(dif, i, "color")) 0xFFBCAAA4.toInt() else 0xFF90A4AE.toInt())
          rect(-26f, -16f, 26f, -12f, 0xFF4FC3F7.toInt()) }
        "medusa" -> { val c1 = if (marcado(dif, i, "color")) 0xFFFFAB91.toInt() else 0xFFCE93D8.toInt()
          // Four tentacles 6 units apart; tentaculo removes the fourth.
          for (k in 0..3) if (!(k == 3 && marcado(dif, i, "tentaculo"))) curva(-9f + k * 6f, 4f, -12f + k * 6f, 12f, -8f + k * 6f, 22f, 2f, c1)
          // The bell is an upper half disc drawn after the tentacles, so it covers their tops.
          paint.style = Paint.Style.FILL; paint.color = c1; marco.set(sx(-16f), sy(-20f), sx(16f), sy(12f)); lienzo.drawArc(marco, 180f, 180f, true, paint) }
        "pajaro" -> { if (!marcado(dif, i, "falta")) { curva(-9f, -3f, -4f, -8f, 0f, 0f, 2f, 0xFF333333.toInt()); curva(0f, 0f, 4f, -8f, 9f, -3f, 2f, 0xFF333333.toInt()) } }
        "tienda" -> { poli(if (marcado(dif, i, "color")) colOtro(e.c) else base, -36f, 0f, 0f, -52f, 36f, 0f)
          poli(if (marcado(dif, i, "puerta")) 0xFF424242.toInt() else 0x55000000, -10f, 0f, 0f, -24f, 10f, 0f)
          linea(0f, -52f, 0f, -60f, 1.5f, 0xFF6D4C41.toInt())
          if (!marcado(dif, i, "bandera")) poli(0xFFFFD54F.toInt(), 0f, -62f, 10f, -59f, 0f, -56f) }
        "trineo" -> { rect(-24f, -18f, 22f, -8f, if (marcado(dif, i, "color")) colOtro(e.c) else 0xFFE53935.toInt())
          // The runners are one curve below the seat, joined to it by two struts.
          curva(-28f, -2f, 0f, 4f, 28f, -2f, 2.5f, 0xFF616161.toInt())
          linea(-14f, -8f, -14f, -2f, 2f, 0xFF616161.toInt()); linea(12f, -8f, 12f, -2f, 2f, 0xFF616161.toInt())
          if (!marcado(dif, i, "cuerda")) curva(22f, -14f, 34f, -20f, 40f, -10f, 1.5f, 0xFF6D4C41.toInt()) }
        "columpio" -> { val c1 = if (marcado(dif, i, "color")) colOtro(e.c) else base
          // Two slanted posts and a crossbar, all in c1.
          linea(-40f, 0f, -30f, -78f, 3.5f, c1); linea(40f, 0f, 30f, -78f, 3.5f, c1); linea(-32f, -78f, 32f, -78f, 3.5f, c1)
          linea(-26f, -78f, -26f, -22f, 1.2f, 0xFF424242.toInt()); linea(-10f, -78f, -10f, -22f, 1.2f, 0xFF424242.toInt())
          // The left seat changes color on asiento; asientoD removes the right seat together with
          // its ropes.
          rect(-28f, -24f, -8f, -20f, if (marcado(dif, i, "asiento")) 0xFF1E88E5.toInt() else 0xFF6D4C41.toInt())
          if (!marcado(dif, i, "asientoD")) { linea(10f, -78f, 10f, -22f, 1.2f, 0xFF424242.toInt()); linea(26f, -78f, 26f, -22f, 1.2f, 0xFF424242.toInt())
            rect(8f, -24f, 28f, -20f, 0xFF6D4C41.toInt()) } }
        "gallina" -> { val c1 = if (marcado(dif, i, "color")) 0xFF8D6E63.toInt() else Color.WHITE
          linea(-3f, -4f, -3f, 0f, 1.5f, 0xFFFF9800.toInt()); linea(3f, -4f, 3f, 0f, 1.5f, 0xFFFF9800.toInt())
          oval(-14f, -24f, 10f, -4f, c1); circ(10f, -26f, 6f, c1)
          poli(0xFFFF9800.toInt(), 15f, -27f, 20f, -25f, 15f, -23f)
          // Only the crest swaps color; the beak and eye never change.
          circ(10f, -33f, 3f, if (marcado(dif, i, "cresta")) 0xFF1E88E5.toInt() else 0xFFE53935.toInt())
          circ(11f, -27f, 1.2f, 0xFF212121.toInt()); aro(-2f, -14f, 10f, 0.6f, 0x33000000) }
        "alga" -> { val c1 = if (marcado(dif, i, "color")) 0xFFAED581.toInt() else 0xFF2E7D32.toInt()
          // Three curves: the second starts where the first ends, forming one taller stalk beside
          // a shorter one.
          curva(0f, 0f, -12f, -20f, 0f, -34f, 4f, c1); curva(0f, -34f, 10f, -46f, 0f, -60f, 4f, c1); curva(6f, 0f, 16f, -16f, 8f, -30f, 3f, c1) }
        "roca" -> { poli(if (marcado(dif, i, "color")) 0xFF8D6E63.toInt() else 0xFF616161.toInt(), -14f, 0f, -10f, -14f, 2f, -20f, 13f, -10f, 14f, 0f) }
        "vaca" -> { rred(-30f, -48f, 26f, -20f, 10f, Color.WHITE)
          // Four legs at fixed x offsets.
          for (px in listOf(-24f, -14f, 10f, 20f)) rect(px - 3, -22f, px + 3, 0f, Color.WHITE)
          // Only the left patch is removable.
          if (!marcado(dif, i, "mancha")) oval(-18f, -44f, -2f, -30f, 0xFF212121.toInt())
          oval(8f, -46f, 20f, -36f, 0xFF212121.toInt())
          rred(26f, -54f, 46f, -34f, 7f, Color.WHITE); oval(34f, -42f, 48f, -32f, 0xFFF8BBD0.toInt()); circ(32f, -48f, 1.6f, 0xFF212121.toInt())
          // Both horns are removed together.
          if (!marcado(dif, i, "cuerno")) { linea(30f, -54f, 28f, -60f, 2.5f, 0xFFBCAAA4.toInt()); linea(42f, -54f, 44f, -60f, 2.5f, 0xFFBCAAA4.toInt()) }
          if (!marcado(dif, i, "cola")) curva(-30f, -42f, -38f, -34f, -34f, -24f, 2f, 0xFF212121.toInt()) }
        "girasol" -> { linea(0f, 0f, 0f, -56f, 3f, 0xFF33691E.toInt())
          if (!marcado(dif, i, "hoja")) oval(0f, -32f, 14f, -24f, 0xFF558B2F.toInt())
          // Ten petals on an 11-unit ring around the head at y -60, one every 36 degrees.
          for (k in 0 until 10) { val a = k * PI / 5; circ((cos(a) * 11).toFloat(), (sin(a) * 11).toFloat() - 60f, 5f, 0xFFFDD835.toInt()) }
          circ(0f, -60f, 7f, if (marcado(dif, i, "centro")) 0xFF212121.toInt() else 0xFF6D4C41.toInt()) }
        "banco" -> { val c1 = if (marcado(dif, i, "color")) colOtro(e.c) else 0xFF8D6E63.toInt()
          rect(-30f, -34f, 30f, -28f, c1); rect(-30f, -24f, 30f, -18f, c1); rect(-30f, -18f, 30f, -14f, c1)
          rect(-26f, -14f, -22f, 0f, 0xFF424242.toInt())
          // Only the right leg is removable.
          if (!marcado(dif, i, "pata")) rect(22f, -14f, 26f, 0f, 0xFF424242.toInt()) }
        "plato" -> { oval(-24f, -6f, 24f, 2f, if (marcado(dif, i, "color")) 0xFFFFE082.toInt() else Color.WHITE)
          aro(0f, -2f, 0.1f, 0f, 0)
          // Each fruit has its own key, and the stem of fruta0 goes with it; the middle fruit is
          // fixed.
          if (!marcado(dif, i, "fruta0")) { circ(-12f, -10f, 7f, 0xFFE53935.toInt()); linea(-12f, -17f, -11f, -20f, 1.2f, 0xFF6D4C41.toInt()) }
          if (!marcado(dif, i, "fruta1")) circ(10f, -11f, 7f, 0xFFFF9800.toInt())
          circ(-1f, -14f, 6f, 0xFF9CCC65.toInt()) }
        "zorro" -> { val c1 = if (marcado(dif, i, "color")) 0xFF8D6E63.toInt() else 0xFFEF6C00.toInt()
          // The tail and its tip go together.
          if (!marcado(dif, i, "cola")) { oval(-36f, -24f, -12f, -10f, c1); circ(-35f, -17f, 4f, Color.WHITE) }
          oval(-16f, -24f, 14f, -6f, c1)
          rect(-12f, -10f, -8f, 0f, 0xFF212121.toInt()); rect(6f, -10f, 10f, 0f, 0xFF212121.toInt())
          // Head and ear share c1.
          poli(c1, 12f, -30f, 28f, -20f, 12f, -14f); poli(c1, 12f, -30f, 15f, -38f, 18f, -28f)
          circ(20f, -22f, 1.5f, 0xFF212121.toInt()) }
        "hoguera" -> { val lena = if (marcado(dif, i, "lena")) 0xFF424242.toInt() else 0xFF6D4C41.toInt()
          // Crossed logs, recolored together by lena.
          linea(-14f, -2f, 14f, -8f, 4f, lena); linea(-14f, -8f, 14f, -2f, 4f, lena)
          // Both flame layers go together with fuego.
          if (!marcado(dif, i, "fuego")) { poli(0xFFFF7043.toInt(), -10f, -6f, -4f, -28f, 0f, -18f, 5f, -32f, 10f, -6f)
            poli(0xFFFFD54F.toInt(), -5f, -6f, 0f, -20f, 5f, -6f) } }
        "edificio" -> { val alto = Diferencias.altoEdificio(e)
          // Unmarked, the color comes from six fixed entries by floorMod(e.c, 6), so a negative c
          // also picks one; marked, it uses colOtro(e.c) from the palette.
          val cu = if (marcado(dif, i, "color")) colOtro(e.c)
            else intArrayOf(0xFF90A4AE.toInt(), 0xFFBCAAA4.toInt(), 0xFFFFCC80.toInt(), 0xFFA5D6A7.toInt(), 0xFFCE93D8.toInt(), 0xFF80CBC4.toInt())[Math.floorMod(e.c, 6)]
          // alto comes from Diferencias.altoEdificio and sets the height above the base point.
          val top = -alto
          rect(-28f, top, 28f, 0f, cu); rect(-28f, top, 28f, top + 4, 0x33000000)
          // Window rows start 12 units below the top and repeat every 18 units while the row's top
          // is above -14: alto 100 gives rows at -88, -70, -52, -34 and -16.
          val primera = top + 12
          var y = primera
          while (y < -14f) {
            for (wx in listOf(-18f, -4f, 10f)) {
              // La primera ventana es la que cambia; las encendidas se ven de noche.
              val esta = wx == -18f && y == primera
              // Traced: unmarked, the first window is never lit and the others light only when
              // cielo is 2; marked, only the first window is lit, by day or night.
              val luz = esta == marcado(dif, i, "ventana")
              rect(wx, y, wx + 9, y + 9, if (luz && es.cielo == 2 || esta && marcado(dif, i, "ventana")) 0xFFFFEB3B.toInt() else 0xFFE3F2FD.toInt())
            }
            y += 18f
          }
          // A door covering the bottom 14 units.
          rect(-6f, -14f, 6f, 0f, 0xFF5D4037.toInt())
          // The antenna rises 18 units from the roof, with a dot on its tip.
          if (!marcado(dif, i, "antena")) { val punta = top - 18; linea(0f, top, 0f, punta, 1.8f, 0xFF424242.toInt()); circ(0f, punta, 2.5f, 0xFFE53935.toInt()) } }
      }
    }
    // Leaves the helper mapping at identity once the last element is drawn.
    scale = 1f; offsetX = 0f; offsetY = 0f
  }
}
