/*
 * Paints a park enclosure onto a Canvas and animates the animals that wander inside it. pintar
 * sends "mercado" and "gimnasio" entries to their own painters. Any other enclosure gets terrain,
 * upgrades, droppings, coins, walking animals, fence and labels, in that order. While drawing, it
 * appends tap boxes to cacas, brasas, dinos and soldar, so limpiarZonas has to run before each
 * frame or stale boxes pile up. Walking state lives in bichos between frames and advances by dt on
 * every call. The shared paints p, t, tn and linea are reconfigured for each element, so every
 * draw sets its own color, size and effect first.
 */
package com.zensarex.vaultia

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** Recintos + criaturas deambulando — pintura del canvas del Parque. */
class RecintoPintor(private val v: View) {
  /**
   * Screen density; every size written as "n * den" is in dp, so 10 * den is 20 px at density 2.
   */
  private val den = v.resources.displayMetrics.density
  val p = Paint(Paint.ANTI_ALIAS_FLAG)
  val t = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
  val tn = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
  val linea = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  /**
   * Walking state per animal id, kept across frames so an animal continues from where it was last
   * drawn.
   */
  val bichos = HashMap<Int, Bicho>()
  /**
   * One fixed-seed generator shared by all animals, so which new destination an animal gets
   * depends on the order in which animals reach their targets.
   */
  private val rnd = Random(11)
  /**
   * x, y, tx and ty are fractions of the enclosure's width and height, not pixels; espera is the
   * remaining rest time in the same units as dt; fase offsets the bob and the animation clock so
   * animals do not move in step.
   */
  class Bicho(var x: Float, var y: Float, var tx: Float, var ty: Float, var izq: Boolean, var espera: Float, val fase: Float)

  /**
   * The enclosure index is the i passed to pintar, and the id is the raw value from the JSON
   * array, so a tap can be mapped back to both.
   */
  val cacas = ArrayList<Triple<RectF, Int, Int>>()     // caja, idxRecinto, idCaca
  val brasas = ArrayList<Triple<RectF, Int, Int>>()    // caja, idxRecinto, idBrasa
  val dinos = ArrayList<Pair<RectF, Int>>()          // caja animal, id
  val soldar = ArrayList<Pair<RectF, Int>>()           // botón Soldar → idxRecinto

  /**
   * Empties the four hit lists that pintar fills while drawing.
   */
  fun limpiarZonas() {
    cacas.clear(); brasas.clear(); dinos.clear(); soldar.clear()
  }

  /** Cápsula informativa (fondo + texto); si centrado, centrada en x. */
  fun chip(cv: Canvas, txt: String, x: Float, y: Float, fondo: Int, color: Int, tam: Float, centrado: Boolean = false) {
    tn.textSize = tam * den
    val anch = tn.measureText(txt) + 10 * den
    val left = if (centrado) x - anch / 2 else x
    p.style = Paint.Style.FILL; p.color = fondo
    cv.drawRoundRect(left, y, left + anch, y + tam * den + 7 * den, 8 * den, 8 * den, p)
    tn.color = color
    cv.drawText(txt, left + anch / 2, y + tam * den + 2 * den, tn)
  }

  /** Pinta el MIEMBRO de la jerarquía pedido: 1 tienda, 2 lonja, 3 mercado de hierro. */
  fun mercado(cv: Canvas, rc: RectF, r: JSONObject, resumen: JSONObject?) {
    val nv = r.optInt("nivel_m", 1)
    val radio = 10 * den
    cv.save(); val clip = Path().apply { addRoundRect(rc, radio, radio, Path.Direction.CW) }; cv.clipPath(clip)
    p.style = Paint.Style.FILL
    when (nv) {
      2 -> { // lonja: fachada de tablas con arcos oscuros
        p.color = 0xFFBF6E4A.toInt(); cv.drawRect(rc, p)
        p.color = 0xFFA1583A.toInt()
        // y steps down and draws a thin plank line every 9dp.
        var y = rc.top; while (y < rc.bottom) { cv.drawRect(rc.left, y, rc.right, y + 1.2f * den, p); y += 9 * den }
        // alero
        p.color = 0xFF6D4C41.toInt()
        cv.drawRect(rc.left, rc.top, rc.right, rc.top + rc.height() * 0.22f, p)
        // Three dark arches are centred at 20%, 50% and 80% of the width, each with one emoji
        // inside.
        for (i in 0..2) { val cx = rc.left + rc.width() * (0.2f + 0.3f * i)
          p.color = 0xFF4E342E.toInt(); cv.drawRoundRect(cx - rc.width() * 0.11f, rc.top + rc.height() * 0.38f, cx + rc.width() * 0.11f, rc.bottom, rc.width() * 0.11f, rc.width() * 0.11f, p)
          t.textSize = rc.height() * 0.17f
          cv.drawText(listOf("\uD83E\uDD96", "\uD83E\uDDA3", "\uD83D\uDC0A")[i], cx, rc.top + rc.height() * 0.75f, t) }
      }
      1 -> { // tienda: toldo a listas rojas y blancas + mostrador
        p.color = 0xFFEFEBE9.toInt(); cv.drawRect(rc, p)
        val w = rc.width() / 8
        // Eight alternating stripes, each with a circle of its own color at the lower edge, so the
        // awning has a scalloped rim.
        for (i in 0 until 8) { p.color = if (i % 2 == 0) 0xFFE53535.toInt() else 0xFFFFFFFF.toInt()
          cv.drawRect(rc.left + i * w, rc.top, rc.left + (i + 1) * w, rc.top + rc.height() * 0.3f, p)
          cv.drawCircle(rc.left + i * w + w / 2, rc.top + rc.height() * 0.3f, w / 2f, p) }
        p.color = 0xFFA1887F.toInt()                                   // mostrador
        cv.drawRect(rc.left + rc.width() * 0.08f, rc.top + rc.height() * 0.58f, rc.right - rc.width() * 0.08f, rc.top + rc.height() * 0.78f, p)
        t.textSize = rc.height() * 0.18f
        cv.drawText("\uD83D\uDCE6", rc.left + rc.width() * 0.25f, rc.top + rc.height() * 0.6f, t)
        cv.drawText("\uD83E\uDD5A", rc.centerX(), rc.top + rc.height() * 0.6f, t)
        cv.drawText("\uD83E\uDD95", rc.right - rc.width() * 0.25f, rc.top + rc.height() * 0.6f, t)
      }
      else -> { // mercado de hierro: arco sobre columnas
        p.color = 0xFFE1F5FE.toInt(); cv.drawRect(rc, p)
        p.color = 0x8881D4FA.toInt()
        val cx = rc.centerX()
        // The quadratic control point sits above the top edge, so the arch bulges past the box and
        // the clip trims it.
        val shell = Path().apply { moveTo(rc.left, rc.top + rc.height() * 0.5f); quadTo(cx, rc.top - rc.height() * 0.1f, rc.right, rc.top + rc.height() * 0.5f); close() }
        cv.drawPath(shell, p)
        linea.color = 0xFF263238.toInt(); linea.strokeWidth = 3 * den; linea.pathEffect = null
        cv.drawPath(shell, linea)
        for (i in 1..4) { val lx = rc.left + rc.width() * i / 5f; cv.drawLine(lx, rc.top + rc.height() * 0.28f, lx, rc.bottom, linea) }
        cv.drawCircle(cx, rc.top + rc.height() * 0.26f, 7 * den, linea)
        t.textSize = rc.height() * 0.17f
        cv.drawText("\uD83E\uDD96", rc.left + rc.width() * 0.25f, rc.top + rc.height() * 0.85f, t)
        cv.drawText("\uD83D\uDC0C", cx, rc.top + rc.height() * 0.85f, t)
        cv.drawText("\uD83E\uDDA3", rc.right - rc.width() * 0.25f, rc.top + rc.height() * 0.85f, t)
      }
    }
    cv.restore()
    // The level is clamped to 1..3 before indexing the names, so 5 becomes 3 and there is no
    // out-of-range index; the chip still prints the raw level.
    val nombre = arrayOf("", "Mercado", "Lonja", "Mercado de hierro")[nv.coerceIn(1, 3)]
    chip(cv, "\uD83C\uDFEA $nombre · nv $nv", rc.left + 5 * den, rc.top + 5 * den, 0xEEFFFFFF.toInt(), 0xFF3E2723.toInt(), 9.5f)
    if (resumen != null) {     // tus puestos + ofertas y respuestas
      // Offers and replies are added into one count, with missing keys giving 0. The speech-bubble
      // suffix only appears when the total is above zero.
      val sin = resumen.optInt("ofertas") + resumen.optInt("respuestas")
      chip(cv, "\uD83C\uDFF7\uFE0F ${resumen.optInt("puestos")}/${resumen.optInt("max")}" + if (sin > 0) " · \uD83D\uDCAC $sin" else "", rc.left + 5 * den, rc.bottom - 22 * den, 0xFF6A1B9A.toInt(), 0xFFFFFFFF.toInt(), 9.5f)
    }
  }

  /**
   * Trainees come from the global Dino.estado. A missing gym or list gives an empty array, which
   * draws no trainees.
   */
  fun gimnasio(cv: Canvas, rc: RectF, r: JSONObject) {
    val radio = 10 * den
    val gim = Dino.estado?.optJSONObject("gimnasio"); val ent = gim?.optJSONArray("entrenando") ?: JSONArray()
    cv.save(); val clip = Path().apply { addRoundRect(rc, radio, radio, Path.Direction.CW) }; cv.clipPath(clip)
    p.style = Paint.Style.FILL
    p.color = 0xFF37474F.toInt(); cv.drawRect(rc, p)              // paredes
    val w = rc.width() / 8
    for (i in 0 until 8) { p.color = if (i % 2 == 0) 0xFFFF7043.toInt() else 0xFFFFAB91.toInt()  // lonas a rayas
      cv.drawRect(rc.left + i * w, rc.top, rc.left + (i + 1) * w, rc.top + rc.height() * 0.22f, p) }
    p.color = 0xFF546E7A.toInt()                                   // suelo
    cv.drawRoundRect(rc.left + rc.width() * 0.06f, rc.top + rc.height() * 0.32f, rc.right - rc.width() * 0.06f, rc.bottom - rc.height() * 0.08f, 6 * den, 6 * den, p)
    t.textSize = rc.height() * 0.18f
    listOf("\uD83C\uDFCB\uFE0F", "\uD83C\uDFC3", "\uD83E\uDD4A").forEachIndexed { i, em -> cv.drawText(em, rc.left + rc.width() * (0.2f + i * 0.3f), rc.top + rc.height() * 0.58f, t) }
    var mx = rc.left + rc.width() * 0.32f                          // dos que están entrenando, a pista
    // At most two trainees are drawn, at 32% and then 70% of the width. The second gets true in
    // the argument slot where pintar passes the facing flag.
    for (i in 0 until minOf(2, ent.length())) { val d = ent.getJSONObject(i); val e = d.optString("esp")
      // Adding i to the shared clock puts the two trainees half a frame step out of phase.
      DinoDibujo.pintar(v.context, cv, e, mx, rc.bottom - rc.height() * 0.1f, rc.width() * 0.42f, SystemClock.elapsedRealtime() / 150f + i, true, i == 1); mx += rc.width() * 0.38f }
    cv.restore()
    chip(cv, "\uD83D\uDCAA Gimnasio · nv ${r.optInt("nivel_m", 1)}", rc.left + 5 * den, rc.top + 5 * den, 0xEEFFFFFF.toInt(), 0xFF263238.toInt(), 9.5f)
    // Without a gimnasio object there is no capacity, so the occupancy chip is skipped.
    if (gim != null) chip(cv, "\uD83C\uDFCB\uFE0F ${ent.length()}/${gim.optInt("puestos")} entrenando", rc.left + 5 * den, rc.bottom - 22 * den, 0xFF6A1B9A.toInt(), 0xFFFFFFFF.toInt(), 9.5f)
  }

  /** soloVer = solo consulta → oculta el botón Soldar.
   *  resumen = datos del puesto cuando es el mercado. */
  fun pintar(cv: Canvas, rc: RectF, i: Int, r: JSONObject, dt: Float, grande: Boolean, soloVer: Boolean, resumen: org.json.JSONObject? = null) {
    if (r.optString("tipo") == "mercado") { mercado(cv, rc, r, resumen); return }
    if (r.optString("tipo") == "gimnasio") { gimnasio(cv, rc, r); return }
    // Only "roto" equal to 1 counts as broken; a missing "valla" reads as 0, the wooden fence.
    val valla = r.optInt("valla"); val roto = r.optInt("roto") == 1; val terreno = r.optString("terreno", "hierba")
    val rad = 10 * den
    p.style = Paint.Style.FILL
    // Any unknown terrain falls back to the grass color and the grass decoration.
    p.color = when (terreno) { "nieve" -> 0xFFF5F5F5.toInt(); "templo" -> 0xFFE1BEE7.toInt(); "pantano" -> 0xFFA5D6A7.toInt(); else -> 0xFFC5E1A5.toInt() }
    cv.drawRoundRect(rc, rad, rad, p)
    // The fill is drawn before clipping. The clip keeps decoration and animals inside the rounded
    // corners, and it is restored before the fence so the fence stroke and posts can extend
    // outside.
    cv.save(); val clip = Path().apply { addRoundRect(rc, rad, rad, Path.Direction.CW) }; cv.clipPath(clip)
    when (terreno) {    // decoración distinta según el terreno
      "pantano" -> { p.color = 0xFF26A69A.toInt()      // charca
                     // The pond oval runs past the sides and bottom; the clip cuts it into a
                     // shoreline.
                     cv.drawOval(rc.left - rc.width() * .1f, rc.top + rc.height() * .35f, rc.right + rc.width() * .1f, rc.bottom + rc.height() * .5f, p)
                     t.textSize = rc.height() * .16f; cv.drawText("🌾", rc.left + rc.width() * .1f, rc.top + rc.height() * .25f, t)
                     cv.drawText("🌾", rc.right - rc.width() * .12f, rc.top + rc.height() * .22f, t) }
      "templo" -> { p.color = 0x55FFD54F
                    cv.drawCircle(rc.centerX(), rc.centerY(), rc.height() * .42f, p)
                    t.textSize = rc.height() * .15f
                    cv.drawText("\uD83C\uDFDB\uFE0F", rc.left + rc.width() * .1f, rc.top + rc.height() * .24f, t)
                    cv.drawText("\uD83C\uDFDB\uFE0F", rc.right - rc.width() * .1f, rc.top + rc.height() * .24f, t) }
      "nieve" -> { t.textSize = rc.height() * .17f      // abeto + copos
                   cv.drawText("🌲", rc.right - rc.width() * .12f, rc.top + rc.height() * .24f, t)
                   t.textSize = rc.height() * .08f
                   for (k in 0..4) cv.drawText("❄", rc.left + rc.width() * (.15f + k * .18f), rc.top + rc.height() * (.2f + (k % 3) * .13f), t) }
      else -> { p.color = 0xFF4FC3F7.toInt()           // hierba con charca y árbol
                cv.drawOval(rc.left + rc.width() * .06f, rc.top + rc.height() * .6f, rc.left + rc.width() * .36f, rc.top + rc.height() * .8f, p)
                t.textSize = rc.height() * .18f
                cv.drawText("🌳", rc.right - rc.width() * .13f, rc.top + rc.height() * .3f, t) }
    }
    val mej = HashSet<String>()
    // A set, so repeated upgrade names count once toward the stars.
    val jm = r.optJSONArray("mejoras"); if (jm != null) for (n in 0 until jm.length()) mej.add(jm.optString(n))
    if (mej.contains("sombra")) { t.textSize = rc.height() * .13f; cv.drawText("\u26F1\uFE0F", rc.right - rc.width() * .3f, rc.top + rc.height() * .3f, t) }
    if (mej.contains("comedero")) { t.textSize = rc.height() * .11f; cv.drawText("🪣", rc.left + rc.width() * .1f, rc.bottom - rc.height() * .28f, t) }
    if (mej.contains("juguete")) { t.textSize = rc.height() * .09f; cv.drawText("🎾", rc.right - rc.width() * .2f, rc.bottom - rc.height() * .3f, t) }
    // The shorter side scales items, so a wide box does not produce oversized icons.
    val escala = min(rc.width(), rc.height())
    // cacas: posición fija derivada de su id
    val ca = r.optJSONArray("cacas")
    if (ca != null) for (n in 0 until ca.length()) {
      // Seeding with the id puts each dropping at the same spot every frame with no stored
      // position: x lies in 12%–88% of the width and y in 50%–82% of the height.
      val id = ca.optInt(n); val rr = Random(id * 31 + 7)
      val hx = rc.left + rc.width() * (0.12f + rr.nextFloat() * 0.76f); val hy = rc.top + rc.height() * (0.5f + rr.nextFloat() * 0.32f)
      t.textSize = escala * 0.12f; cv.drawText("💩", hx, hy, t)
      // The hit box spans 0.12·escala on each side and runs from 0.14 above the baseline to 0.05
      // below it.
      cacas.add(Triple(RectF(hx - escala * .12f, hy - escala * .14f, hx + escala * .12f, hy + escala * .05f), i, id))
    }
    val br = r.optJSONArray("brasas")
    if (br != null) for (n in 0 until br.length()) {
      // Coins use the same scheme with a different seed formula, placed in 15%–85% of the width
      // and 55%–85% of the height.
      val id = br.optInt(n); val rr = Random(id * 17 + 3)
      val hx = rc.left + rc.width() * (0.15f + rr.nextFloat() * 0.7f); val hy = rc.top + rc.height() * (0.55f + rr.nextFloat() * 0.3f)
      p.color = 0x88FFD54F.toInt(); cv.drawCircle(hx, hy - escala * .04f, escala * .07f, p)
      t.textSize = escala * 0.11f; cv.drawText("🪙", hx, hy, t)
      brasas.add(Triple(RectF(hx - escala * .12f, hy - escala * .14f, hx + escala * .12f, hy + escala * .05f), i, id))
    }
    val lista = r.optJSONArray("dinos") ?: org.json.JSONArray()
    for (i2 in 0 until lista.length()) {
      // Animals with entrena above 0 are skipped completely: they are not moved or drawn and get
      // no hit box.
      val d = lista.getJSONObject(i2); val id = d.optInt("id"); val esp = d.optString("esp"); if (d.optInt("entrena") > 0) continue  // en el gimnasio no se pasea
      // On first sight, the animal's own seed places it at x 0.2–0.8 and y 0.35–0.8, aims it at
      // the centre, and gives it up to 2 units of initial rest.
      val b = bichos.getOrPut(id) { val rr = Random(id); Bicho(0.2f + rr.nextFloat() * 0.6f, 0.35f + rr.nextFloat() * 0.45f, 0.5f, 0.5f, rr.nextBoolean(), rr.nextFloat() * 2, rr.nextFloat() * 6f) }
      val camina = Dino.esp(esp).optString("tipo") == "m"
      // ANDAR: espera o avanza hacia su destino; al llegar elige otro y descansa
      if (b.espera > 0) b.espera -= dt
      else {
        val dx = b.tx - b.x; val dy = b.ty - b.y; val d = hypot(dx, dy)
        // The step is a box fraction per unit of dt. With dt 0.016 that is 0.00192 normally and
        // 0.00032 for type "m". Because x and y are fractions, pixel speed differs between the two
        // axes in non-square boxes.
        val paso = if (camina) 0.02f * dt else 0.12f * dt   // tipo "m" 6 veces más lento
        // If the target is closer than one step, the animal snaps onto it, rests 1–4 units and
        // picks a new target in x 0.15–0.85, y 0.32–0.82. Otherwise it moves along the unit vector
        // and faces the way it is heading.
        if (d < paso) { b.x = b.tx; b.y = b.ty; b.espera = 1f + rnd.nextFloat() * 3; b.tx = 0.15f + rnd.nextFloat() * 0.7f; b.ty = 0.32f + rnd.nextFloat() * 0.5f }
        else { b.x += dx / d * paso; b.y += dy / d * paso; b.izq = dx < 0 }
      }
      val etapa = d.optString("etapa", "adulto")
      // Example: escala 200, not grande, 0.26 → 52; joven ×0.78 → 40.56; nivel 4 ×1.12 → 45.4;
      // type "c" ×1.15 → 52.2. Levels above 10 add nothing more.
      val tam = escala * (if (grande) .20f else .26f) * (if (etapa == "cria") 0.55f else if (etapa == "joven") 0.78f else 1f) * (1f + min(10, d.optInt("nivel")) * 0.03f) * (if (Dino.esp(esp).optString("tipo") == "c") 1.15f else 1f)
      // The 1.5dp vertical bob only applies while walking; a resting animal stays still.
      val px = rc.left + rc.width() * b.x; val py = rc.top + rc.height() * b.y + sin(SystemClock.elapsedRealtime() / 220.0 + b.fase).toFloat() * (if (b.espera > 0) 0f else 1.5f * den)
      if (esp == "cfuego" || esp == "ccrist") { p.color = if (esp == "cfuego") 0x55FFAB00 else 0x5580DEEA; cv.drawCircle(px, py - tam * .35f, tam * .6f, p) }
      // dibujo con DinoDibujo
      val ancho = tam * 1.55f
      // Type "m" uses a slower animation clock (500 against 170) to match its slower walk. The
      // walking flag is espera ≤ 0.
      DinoDibujo.pintar(v.context, cv, esp, px, py, ancho, SystemClock.elapsedRealtime() / (if (camina) 500f else 170f) + b.fase, b.espera <= 0, b.izq)
      // The hit box is ancho wide and reaches from 0.62·ancho above the feet to 0.15·tam below
      // them.
      dinos.add(Pair(RectF(px - ancho * .5f, py - ancho * .62f, px + ancho * .5f, py + tam * .15f), id))
      // In the detail view the price chip is raised to 40dp so it sits above the name chip drawn
      // at 20dp.
      if (d.optInt("venta") > 0) chip(cv, "\uD83C\uDFF7\uFE0F ${Dino.euros(d.optInt("venta"))}", px, py - tam - (if (grande) 40f else 16f) * den, 0xFF6A1B9A.toInt(), 0xFFFFFFFF.toInt(), 9f, true)
      if (grande) chip(cv, "${d.optString("nombre").take(12)} ${if (d.optString("sexo") == "f") "♀" else "♂"} · ${Dino.edad(d.optDouble("dias"))}", px, py - tam - 20 * den, 0xEEFFFFFF.toInt(), 0xFF263238.toInt(), 10.5f, true)
    }
    cv.restore()
    // linea is shared, so a dash left by another painter is cleared before the fence.
    linea.pathEffect = null
    // A broken fence overrides the fence type. Valla 0 is wood with posts every 12dp, 1 is metal
    // with knobs every 10dp, and any other value is a yellow dashed line with lightning at the
    // four corners.
    when { roto -> { linea.color = 0xFFB3261E.toInt(); linea.strokeWidth = 4 * den; linea.pathEffect = DashPathEffect(floatArrayOf(14 * den, 10 * den), 0f)
           cv.drawRoundRect(rc, rad, rad, linea); linea.pathEffect = null }   // valla rota: discontinua
         valla == 0 -> { linea.color = 0xFF8D6E63.toInt(); linea.strokeWidth = 6 * den; cv.drawRoundRect(rc, rad, rad, linea)
           linea.color = 0xFF5D4037.toInt(); linea.strokeWidth = 1.5f * den            // postes
           var px2 = rc.left + 10 * den; while (px2 < rc.right - 6 * den) { cv.drawLine(px2, rc.top - 3 * den, px2, rc.top + 3 * den, linea); cv.drawLine(px2, rc.bottom - 3 * den, px2, rc.bottom + 3 * den, linea); px2 += 12 * den } }
         valla == 1 -> { linea.color = 0xFF37474F.toInt(); linea.strokeWidth = 5 * den; cv.drawRoundRect(rc, rad, rad, linea)
           linea.strokeWidth = 2 * den
           var px2 = rc.left + 8 * den; while (px2 < rc.right - 4 * den) { cv.drawLine(px2, rc.top - 7 * den, px2, rc.top, linea)
             // p is still in FILL style here, so the knobs are solid dots.
             p.color = 0xFF263238.toInt(); cv.drawCircle(px2, rc.top - 7 * den, 1.8f * den, p); px2 += 10 * den } }
         else -> { linea.color = 0xFFFBC02D.toInt(); linea.strokeWidth = 4 * den; linea.pathEffect = DashPathEffect(floatArrayOf(10 * den, 6 * den), 0f)
           cv.drawRoundRect(rc, rad, rad, linea); linea.pathEffect = null; t.textSize = 12 * den
           listOf(rc.left to rc.top, rc.right to rc.top, rc.left to rc.bottom, rc.right to rc.bottom).forEach {
             cv.drawText("⚡", it.first, it.second + 4 * den, t) } }       // ⚡ luminoso ×4
    }
    // Without a name, the species of the first listed animal is used, even one that is training;
    // with no animals the label is "Vacío".
    val nombre = r.optString("nombre").ifEmpty { if (lista.length() > 0) Dino.nombreEsp(lista.getJSONObject(0).optString("esp")) else "Vacío" }
    if (!grande) {
      chip(cv, nombre.take(16), rc.left + 5 * den, rc.top + 5 * den, 0xE6FFFFFF.toInt(), 0xFF3E2723.toInt(), 9.5f)
      // estrellas del nivel del recinto
      val estr = min(5, 1 + mej.size)
      // The stars are measured with tn at the chip's size so the capsule can be placed near the
      // right edge.
      tn.textSize = 9.5f * den; val ancEstr = tn.measureText("⭐".repeat(estr)) + 8 * den
      chip(cv, "⭐".repeat(estr), rc.right - ancEstr - 5 * den, rc.top + 5 * den, 0xE6FFFFFF.toInt(), 0xFFF9A825.toInt(), 9.5f)
      // estadito de las 4 mejoras: cada icono se ILUMINA si está comprada
      var xm = rc.left + 5 * den; val ym = rc.bottom - 21 * den
      // Four fixed slots, 19dp apart. Bought ones get an opaque backing and a full-alpha icon; the
      // rest are dimmed.
      listOf("comedero" to "🍖", "bebedero" to "💧", "sombra" to "\u26F1\uFE0F", "balcon" to "🔭").forEach { (id, em) ->
        p.color = if (id in mej) 0xFFFFFFFF.toInt() else 0x55FFFFFF
        cv.drawRoundRect(xm, ym, xm + 17 * den, ym + 17 * den, 5 * den, 5 * den, p)
        // The alpha is put back to 255 right after, because t draws every other emoji.
        t.textSize = 10.5f * den; t.alpha = if (id in mej) 255 else 90
        cv.drawText(em, xm + 8.5f * den, ym + 13 * den, t); t.alpha = 255
        xm += 19 * den
      }
      // salud is a percentage turned into a fraction. The bar appears below 50% on an unbroken
      // fence: orange above 25%, red at or below. Its width is 40dp·salud, so 40 gives 16dp, and a
      // missing value gives a red bar of zero width.
      val salud = r.optInt("salud") / 100f
      if (salud < .5f && !roto) { // barrita de salud baja del recinto
        p.color = if (salud > .25f) 0xFFFFA726.toInt() else 0xFFB3261E.toInt()
        cv.drawRoundRect(rc.right - 46 * den, rc.bottom - 14 * den, rc.right - 46 * den + 40 * den * salud, rc.bottom - 9 * den, 3 * den, 3 * den, p)
      }
    }
    // A centred 88×28dp button, registered in soldar with the enclosure index so a tap on it can
    // be matched to this enclosure.
    if (roto && !soloVer) {     // botón para soldar la valla rota (no en modo solo consulta)
      val b = RectF(rc.centerX() - 44f * den, rc.centerY() - 14f * den, rc.centerX() + 44f * den, rc.centerY() + 14f * den)
      p.color = 0xFFB3261E.toInt(); cv.drawRoundRect(b, 14f * den, 14f * den, p)
      tn.textSize = 12.5f * den; tn.color = 0xFFFFFFFF.toInt()
      cv.drawText("\uD83D\uDD25 Soldar", b.centerX(), b.centerY() + 4.5f * den, tn)
      soldar.add(b to i)
    }
  }
}
