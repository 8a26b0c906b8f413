/*
 * Draws a paged theme park from a JSON state snapshot and turns taps on it into callbacks. Each
 * enclosure page lays six enclosures in a 2x3 grid, with streets between them, walking visitors,
 * staff looping the sidewalks, an optional train round the edge and a garden with hiding spots.
 * The page after the last enclosure page is the avenue, drawn by AvenidaPintor. ponerEstado stores
 * the snapshot, and arrancar starts a frame loop in which every onDraw reposts itself until parar.
 * Each onDraw rebuilds the hit-zone lists here and in the enclosure painter, and onTouchEvent
 * checks them, so taps always resolve against the last frame drawn.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import kotlin.math.abs
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * El parque: hojas de 6 recintos con sus calles, visitantes, personal,
 * trenecito y jardín; la última hoja es la avenida.
 */
class ParqueVista(c: Context, private val soloVer: Boolean) : View(c) {

    // ── el pintor de la avenida (la última hoja) ──
    private val avenidaLazy = lazy { AvenidaPintor(this, pin) }
    /**
     * The lazy builds the avenue painter on first use only, so it reads pin after pin's
     * initializer has run, even though pin is declared further down; every later call returns the
     * same painter.
     */
    private fun avenida(): AvenidaPintor = avenidaLazy.value
    /**
     * Time the last snapshot arrived, handed to the avenue painter together with the state.
     */
    private var recibido = SystemClock.elapsedRealtime()
    /** la avenida: la hoja que va después de las hojas de recintos */
    private fun PAG_AVENIDA(): Int {
        // Before any state arrives the avenue is page 1.
        val e = estado ?: return 1
        // Slots to show are the larger of the enclosures owned and the max_recintos allowance,
        // plus one for the "+" cell, capped at 24.
        val max = Math.min(24, maxOf(e.optJSONArray("recintos")?.length() ?: 0,
            e.optInt("max_recintos", 2)) + 1)
        // Ceiling of slots over six, kept to 1..4; enclosure pages are 0 up to this value minus
        // one, so the count is also the avenue's index. Example: 7 enclosures and max_recintos 10
        // give 11 slots and (11+5)/6 = 2, so pages 0 and 1 hold enclosures and page 2 is the
        // avenue.
        return ((max + 5) / 6).coerceIn(1, 4)
    }
    /**
     * Host hooks, no-ops by default, called only from onTouchEvent with the ids or indices stored
     * in the hit zones.
     */
    var alTocarRecinto: (Int) -> Unit = {}
    var alNuevoRecinto: () -> Unit = {}
    var alSoldar: (Int) -> Unit = {}
    var alLimpiar: (Int, Int) -> Unit = { _, _ -> }
    var alBrasa: (Int, Int) -> Unit = { _, _ -> }
    var alPropina: (Int) -> Unit = {}
    var alPico: (Int) -> Unit = {}
    /**
     * Pick hit boxes with the pick value from picos_suelo, rebuilt on every visitantes pass.
     */
    private val zonasPico = ArrayList<Pair<RectF, Int>>()
    var alBuscar: (Int) -> Unit = {}
    var alEdificio: (String) -> Unit = {}
    /** hoja visible: 6 recintos por hoja; la última es la avenida */
    var pagina = 0

    /**
     * A positive desliz starts the page offset to the right, and the per-frame decay in onDraw
     * slides it back into place; nothing happens if the avenue is already showing.
     */
    fun irAvenida() {
        if (pagina != PAG_AVENIDA()) { pagina = PAG_AVENIDA();
            desliz = width * 0.40f
            Sonidos.sonar(context, "carta"); invalidate() }
    }
    /** primer nivel cuyo número de plazas pasa de idx (el candado de los huecos) */
    private fun nivelHueco(idx: Int): Int {
        for (L in 1..40) {
            val max = (3 * L) / 4 + 2
            if (max > idx) return L
        }
        // Reached only when idx is at least 32, the slot count at level 40.
        return 40
    }

    // los pinceles son los del pintor de recintos
    private val p: Paint get() = pin.p
    private val t: Paint get() = pin.t
    private val tn: Paint get() = pin.tn
    /**
     * Null until the first ponerEstado; onDraw shows a placeholder and onTouchEvent ignores taps
     * while it is null.
     */
    private var estado: JSONObject? = null
    /**
     * While true, each onDraw posts the next frame.
     */
    private var corriendo = false

    /**
     * Besides painting enclosures, this painter keeps the soldar, brasas and cacas hit lists that
     * onTouchEvent reads and limpiarZonas empties each frame.
     */
    private val pin = RecintoPintor(this)
    /**
     * Cell rectangle paired with the global enclosure index (pagina * 6 + cell), not the cell
     * number.
     */
    private val zonasRec = ArrayList<Pair<RectF, Int>>()
    /**
     * Cell showing "+ Recinto nuevo", or null when this page has none.
     */
    private var zonaNuevo: RectF? = null
    /**
     * Enlarged tip hit box paired with the tip's id.
     */
    private val zonasPropina = ArrayList<Pair<RectF, Int>>()
    /**
     * The position in this list is the hiding-spot index passed to alBuscar.
     */
    private val zonasEscondite = ArrayList<RectF>()
    /**
     * One icon per hiding-spot index k.
     */
    private val ESCONDITE_IC = listOf("🌳", "🌿", "🪨", "🌲", "🌿", "🌳", "🪨", "🌲")
    /**
     * Both flags are recomputed from the adviento object on each enclosure-page frame; persona
     * reads gorros while drawing each figure.
     */
    private var navidad = false
    private var gorros = false
    private val densidad = c.resources.displayMetrics.density
    /**
     * Finger-down position, compared on release to tell a swipe from a tap.
     */
    private var toqueX = 0f; private var toqueY = 0f
    /**
     * Horizontal page offset in pixels, multiplied by 0.8 every frame so a page change eases in.
     */
    private var desliz = 0f
    /**
     * Distance of the locomotive along the perimeter loop, wrapped to the loop length.
     */
    private var tren = 0f

    // ── la vida del parque: gente paseando por las calles ──
    private class Gente(var c0: Int, var f0: Int, var c1: Int, var f1: Int,
        var u: Float, val vel: Float, val ropa: Int, val piel: Int,
        val pelo: Int, val carril: Float, val esc: Float, var fase: Float,
        var espera: Float = 0f,                        // tiempo parado mirando un recinto
        var parada: Float = 2f,                        // dónde frena a mirar (0..1)
        var mx: Float = 0f, var my: Float = 0f,        // hacia qué está mirando
        var bocadillo: String = "")
    /**
     * Each Gente walks from crossing (c0, f0) to a neighbouring crossing (c1, f1) of a 3-column by
     * 4-row street grid, with u as the fraction covered. A parada of 2 is never reached because u
     * stops at 1, so it means no stop on this stretch.
     */
    private val gente = ArrayList<Gente>()
    /**
     * Time of the previous frame, used to work out dt.
     */
    private var ultMarca = 0L
    /**
     * Fixed seed, so a freshly created view produces the same sequence of walkers and choices.
     */
    private val rnd = Random(5)
    /**
     * Clothing, skin and hair colours are each picked at random per walker in nuevaPersona.
     */
    private val ROPA = intArrayOf(0xFFE53935.toInt(), 0xFF1E88E5.toInt(),
        0xFFFDD835.toInt(), 0xFF8E24AA.toInt(), 0xFF43A047.toInt(), 0xFFFF7043.toInt(),
        0xFF00ACC1.toInt(), 0xFFF06292.toInt(), 0xFFFFFFFF.toInt())
    private val PIEL = intArrayOf(0xFFFFDBAC.toInt(), 0xFFF1C27D.toInt(),
        0xFFE0AC69.toInt(), 0xFFC68642.toInt(), 0xFF8D5524.toInt())
    private val PELO = intArrayOf(0xFF3E2723.toInt(), 0xFF212121.toInt(),
        0xFF6D4C41.toInt(), 0xFFFBC02D.toInt(), 0xFFBF360C.toInt(), 0xFF9E9E9E.toInt())
    /**
     * Stroke paint with round caps for legs and arms; width and colour are set before every limb.
     */
    private val extremo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }

    /**
     * Clamps the page if the new snapshot has fewer pages. Example: pagina 3 while the avenue is
     * now at 2 moves the view onto the avenue.
     */
    fun ponerEstado(n: JSONObject) { estado = n; recibido = SystemClock.elapsedRealtime()
        if (pagina > PAG_AVENIDA()) pagina = PAG_AVENIDA()
        invalidate() }
    /**
     * Resetting ultMarca keeps the first dt from spanning the whole idle time; the guard stops a
     * second call from restarting the loop.
     */
    fun arrancar() { if (!corriendo) { corriendo = true; ultMarca = SystemClock.elapsedRealtime(); postInvalidateOnAnimation() } }
    /**
     * Only stops reposting; a frame already scheduled still draws.
     */
    fun parar() { corriendo = false }

    // Geometría compartida de la rejilla: márgenes, paseos entre filas y jardín.
    private fun lado() = 14 * densidad
    private fun centro() = 30 * densidad
    private fun entreFilas() = 34 * densidad
    private fun arriba() = 22 * densidad
    private fun abajoC() = 26 * densidad
    private fun jardin() = 132 * densidad
    // 6 salas visibles sin barras: el ancho va a lo que SOBRA descontando lados
    // y pared central, y la altura a lo que sobra tras las paredes horizontales.
    private fun anchoR() = (width - 2 * lado() - centro()) / 2f
    /**
     * Three rows share the height left after the top street, two inner streets, the bottom street
     * and the garden, with an 80 dp floor. Example: height 2000 at density 3 gives (2000 - 66 -
     * 204 - 78 - 396) / 3 ≈ 418.7 px.
     */
    private fun altoR() = maxOf(80f * densidad,
        (height - arriba() - 2 * entreFilas() - abajoC() - jardin()) / 3f)

    /** celda k de la cuadrícula 2x3 */
    private fun recRect(k: Int): RectF {
        // Even k is the left column and odd k the right, with k / 2 as the row. Example: k = 3 is
        // the right cell of the middle row.
        val col = k % 2; val fila = k / 2
        val x = lado() + col * (anchoR() + centro())
        val y = arriba() + fila * (altoR() + entreFilas())
        return RectF(x, y, x + anchoR(), y + altoR())
    }
    // Y de arriba de la calle k (0 = la de arriba del todo, 3 = la de abajo, sobre el jardín).
    private fun yCalle(k: Int) = when (k) {
        0 -> 0f
        1 -> arriba() + altoR()
        2 -> arriba() + altoR() + entreFilas() + altoR()
        else -> arriba() + altoR() + entreFilas() + altoR() + entreFilas() + altoR()
    }
    /**
     * Height of street k, matching the offsets used in yCalle.
     */
    private fun altoCalle(k: Int) = when (k) { 0 -> arriba(); 3 -> abajoC(); else -> entreFilas() }
    /**
     * The garden begins where the bottom street ends and runs to the bottom of the view.
     */
    private fun yJardin() = yCalle(3) + abajoC()               // desde aquí hasta el final

    override fun onDraw(cv: Canvas) {
        // dt is clamped to 0..100 ms, so after a pause of 2 s walkers and the train move only 0.1
        // s worth instead of jumping.
        val ahora = SystemClock.elapsedRealtime()
        val dt = ((ahora - ultMarca).coerceIn(0, 100)) / 1000f
        ultMarca = ahora
        // el swipe: el desplazamiento se apaga poco a poco
        desliz *= 0.80f
        cv.drawColor(0xFF9CCC65.toInt())                       // el césped
        // puntitos sobre el césped, al tresbolillo
        p.style = Paint.Style.FILL; p.color = 0xFF8BC34A.toInt()
        // Dot grid every 18 dp; odd rows shift by half the spacing to stagger the dots.
        var py = 0f
        while (py < height) {
            var pxD = if ((py / (18 * densidad)).toInt() % 2 == 0) 0f else 9 * densidad
            while (pxD < width) { cv.drawCircle(pxD, py, 1.6f * densidad, p); pxD += 18 * densidad }
            py += 18 * densidad
        }
        // Without state only a placeholder text is drawn, but the frame loop keeps running.
        val e = estado ?: run {
            tn.textSize = 16 * densidad; tn.color = 0xFFFFFFFF.toInt()
            cv.drawText("Abriendo el parque…", width / 2f, height / 2f, tn)
            if (corriendo) postInvalidateOnAnimation(); return
        }
        // Avenue page, which only an interactive view reaches. Pavement and walkers sit inside the
        // translated canvas so they slide with the swipe, while the plaza and page dots drawn
        // after restore stay fixed.
        if (!soloVer && pagina == PAG_AVENIDA()) {
            val decorado = e.optJSONObject("adviento")?.optBoolean("decorado") == true
            cv.save()
            cv.translate(desliz, 0f)
            p.color = if (decorado) 0xFFECEFF1.toInt() else 0xFFD7CCC8.toInt()
            cv.drawRect(0f, 0f, lado(), yJardin(), p); cv.drawRect(width - lado(), 0f, width.toFloat(), yJardin(), p)
            cv.drawRect(lado() + anchoR(), 0f, lado() + anchoR() + centro(), height.toFloat(), p)
            for (k in 0..3) cv.drawRect(0f, yCalle(k), width.toFloat(), yCalle(k) + altoCalle(k), p)
            // The avenue painter receives the same six cell rectangles the enclosure pages use.
            avenida().parcelas(cv, e, recibido, (0 until 6).map { recRect(it) })
            // Walkers also run here, which rebuilds the tip and pick zones that the avenue branch
            // of onTouchEvent checks.
            visitantes(cv, e, dt)
            cv.restore()
            avenida().plaza(cv, yJardin(), decorado, e)
            puntosPagina(cv)
            if (corriendo) postInvalidateOnAnimation()
            return
        }
        // Enclosure page: everything down to the restore slides with desliz, while the garden and
        // snow stay put.
        cv.save()
        cv.translate(desliz, 0f)                             // hace el swipe
        val adv = e.optJSONObject("adviento")
        // The decoration switches come only from adviento.decorado and the names in adviento.deco.
        navidad = adv?.optBoolean("decorado") == true
        val deco = HashSet<String>()
        adv?.optJSONArray("deco")?.let { aj ->
            for (i in 0 until aj.length()) deco.add(aj.optString(i)) }
        gorros = navidad && deco.contains("gorros")
        p.color = if (navidad) 0xFFECEFF1.toInt() else 0xFFD7CCC8.toInt()     // el pavimento de las calles
        val yJar = yJardin()
        // Side margins and the central walkway; the walkway runs the full height, the margins stop
        // at the garden.
        cv.drawRect(0f, 0f, lado(), yJar, p); cv.drawRect(width - lado(), 0f, width.toFloat(), yJar, p)
        cv.drawRect(lado() + anchoR(), 0f, lado() + anchoR() + centro(), height.toFloat(), p)
        for (k in 0..3) cv.drawRect(0f, yCalle(k), width.toFloat(), yCalle(k) + altoCalle(k), p)
        // Frost dots on a 11 x 9 dp grid, kept only where the integer part of (x + y) / 7 dp is a
        // multiple of 3, which makes diagonal bands.
        if (navidad) {                                                   // escarchita sobre las calles
            p.color = 0xFFFFFFFF.toInt()
            var py = 0f
            while (py < yJar) {
                var pxD = 0f
                while (pxD < width) {
                    if (((pxD + py) / (7 * densidad)).toInt() % 3 == 0)
                        cv.drawCircle(pxD, py, 1.3f * densidad, p)
                    pxD += 11 * densidad
                }
                py += 9 * densidad
            }
        }
        // Zones are cleared before repainting so taps can only match what this frame shows.
        pin.limpiarZonas(); zonasRec.clear()
        zonaNuevo = null
        val recs = e.optJSONArray("recintos") ?: JSONArray()
        val total = recs.length()
        val maxR = e.optInt("max_recintos", 2)
        // un aviso de objetivo por hoja para las cacas y otro para las brasas,
        // en el primer recinto que tenga alguna
        val avCaca = DinoObjetivos.contador(e, "caca", "caca15")
        val avBrasa = DinoObjetivos.contador(e, "brasa")
        var cacaAvisada = false; var brasaAvisada = false
        // Global index idx = pagina * 6 + k. Example: page 1, cell 2 is enclosure 8.
        for (k in 0 until 6) {                                 // SIEMPRE 6 salas
            val idx = pagina * 6 + k
            val r = recRect(k)
            if (idx < total) {
                val rec = recs.getJSONObject(idx)
                pin.pintar(cv, r, idx, rec, dt, false, soloVer, e.optJSONObject("mercado"))
                zonasRec.add(Pair(r, idx))
                val mj = rec.optJSONArray("mejoras")
                // A balcony is drawn when the enclosure's mejoras list contains "balcon".
                if (mj != null && (0 until mj.length()).any { mj.optString(it) == "balcon" }) balcon(cv, r)
                // Lights need the "luces" decoration and skip enclosures of tipo mercado or
                // gimnasio.
                if (navidad && deco.contains("luces") &&
                    rec.optString("tipo") !in setOf("mercado", "gimnasio")) luces(cv, r, ahora)
                // The chip goes on the first enclosure on this page with a non-empty cacas list.
                if (avCaca != null && !cacaAvisada &&
                    rec.optJSONArray("cacas")?.let { it.length() > 0 } == true) {
                    pin.chip(cv, "📋 💩 ${avCaca.second}", r.centerX(),
                        r.top + 24f * densidad, 0xFFFFF59D.toInt(), 0xFF3E2723.toInt(), 10f, true)
                    cacaAvisada = true
                }
                if (avBrasa != null && !brasaAvisada &&
                    rec.optJSONArray("brasas")?.let { it.length() > 0 } == true) {
                    pin.chip(cv, "📋 🔥 ${avBrasa.second}", r.centerX(),
                        r.top + 42f * densidad, 0xFFFFF59D.toInt(), 0xFF3E2723.toInt(), 10f, true)
                    brasaAvisada = true
                }
            } else if (idx == total && idx < maxR && !soloVer) {           // "+" propio de la hoja
                zonaNuevo = r
                pin.linea.color = 0xCCFFFFFF.toInt(); pin.linea.strokeWidth = 3 * densidad
                pin.linea.pathEffect = DashPathEffect(floatArrayOf(10 * densidad, 8 * densidad), 0f)
                cv.drawRoundRect(r, 10 * densidad, 10 * densidad, pin.linea)
                // The dash effect is removed so later strokes with the shared line paint come out
                // solid.
                pin.linea.pathEffect = null
                tn.textSize = 13.5f * densidad; tn.color = 0xFFFFFFFF.toInt()
                cv.drawText("＋ Recinto nuevo", r.centerX(), r.centerY() + 5 * densidad, tn)
            } else if (!soloVer) {                                          // hueco futuro, con candado
                p.color = 0x22000000
                cv.drawRoundRect(r, 10 * densidad, 10 * densidad, p)
                tn.textSize = 12 * densidad; tn.color = 0xDDFFFFFF.toInt()
                val lv = if (idx < 24) "🔒 Nivel ${nivelHueco(idx)}" else ""
                cv.drawText(lv, r.centerX(), r.centerY() + 4 * densidad, tn)
            }
        }

        // Layer order is streets, shops, visitors, staff and train, so later layers draw over
        // earlier ones.
        calles(cv, e)
        tiendasYTorres(cv, e)
        visitantes(cv, e, dt)
        trabajadores(cv, e)
        trenecito(cv, e, dt)
        cv.restore()
        jardinYEntrada(cv, e)
        // ── la Navidad: árbol, muñeco y nieve que cae ──
        if (navidad) {
            // Tree and snowman sit either side of the garden's centre line, outside the swipe
            // translation.
            val ay = yJardin()
            t.textSize = 40f * densidad
            if (deco.contains("arbol")) cv.drawText("🎄", width / 2f - 52f * densidad, ay + 52f * densidad, t)
            if (deco.contains("muneco")) { t.textSize = 32f * densidad
                cv.drawText("⛄", width / 2f + 52f * densidad, ay + 50f * densidad, t) }
            // Each flake reseeds its own Random from its index, so its column, speed and size are
            // identical every frame and only time moves it.
            p.color = 0xCCFFFFFF.toInt()                  // copos con semilla fija: cada uno
            for (i in 0 until 40) {                      // cae siempre por su sitio
                val rr = Random(i * 31 + 7)
                val x0 = rr.nextFloat(); val vel = 18f + rr.nextFloat() * 22f
                // Falls at 18..40 dp/s from a per-flake start height, wrapping at the bottom of
                // the view.
                val y0 = ((rr.nextFloat() * height + (ahora/1000f) * vel * densidad)) % height
                // A sine of time plus the index sways each flake ±8 dp, out of step with its
                // neighbours.
                val xx = x0 * width + Math.sin((ahora/900.0 + i)).toFloat() * 8f * densidad
                cv.drawCircle(xx, y0, (1.2f + rr.nextFloat() * 1.6f) * densidad, p)
            }
        }
        if (corriendo) postInvalidateOnAnimation()
    }

    /**
     * String of bulbs along the top edge of an enclosure, blinking over time.
     */
    private fun luces(cv: Canvas, r: RectF, ahora: Long) {
        val colores = intArrayOf(0xFFE53935.toInt(), 0xFFFDD835.toInt(),
            0xFF43A047.toInt(), 0xFF1E88E5.toInt())
        // One bulb per 14 dp of width, but at least 4. Example: 300 px at density 3 gives 7 bulbs.
        val n = (r.width() / (14 * densidad)).toInt().coerceAtLeast(4)
        pin.linea.color = 0xFF263238.toInt(); pin.linea.strokeWidth = 1.2f * densidad
        cv.drawLine(r.left + 4 * densidad, r.top - 3 * densidad, r.right - 4 * densidad, r.top - 3 * densidad, pin.linea)
        for (i in 0 until n) {
            // Bulbs are spread evenly from 8 dp inside the left edge to 8 dp inside the right; the
            // minimum of 4 keeps n - 1 from being zero.
            val x = r.left + 8 * densidad + i * (r.width() - 16 * densidad) / (n - 1)
            // Each bulb is off for one of every three 500 ms steps, and the + i puts neighbouring
            // bulbs out of phase.
            val encendida = (ahora / 500 + i) % 3 != 0L           // parpadeo
            // An unlit bulb keeps its colour with a lower alpha.
            p.color = if (encendida) colores[i % 4] else (colores[i % 4] and 0x00FFFFFF) or 0x66000000
            cv.drawOval(x - 2.6f * densidad, r.top - 3 * densidad, x + 2.6f * densidad, r.top + 3.5f * densidad, p)
            if (encendida) { p.color = (colores[i % 4] and 0x00FFFFFF) or 0x44000000.toInt()
                cv.drawCircle(x, r.top, 6 * densidad, p) }            // el halo de la bombilla
        }
    }

    private fun balcon(cv: Canvas, r: RectF) {
        // Hangs below the enclosure into the street, 60% of its width and 14 dp tall.
        val b = RectF(r.centerX() - r.width() * 0.30f, r.bottom,
            r.centerX() + r.width() * 0.30f, r.bottom + 14 * densidad)
        p.color = 0xFFA1887F.toInt(); cv.drawRoundRect(b, 0f, 0f, p)
        pin.linea.color = 0xFF6D4C41.toInt(); pin.linea.strokeWidth = 2 * densidad
        cv.drawRect(b, pin.linea)                                 // la barandilla
        t.textSize = 11 * densidad
        var x = b.left + 8 * densidad; var i = 0
        // Figures every 12 dp, alternating two icons, until 4 dp before the right edge.
        while (x < b.right - 4 * densidad) {                      // la gente asomada al balcón
            cv.drawText(if (i % 2 == 0) "🧍" else "🚶", x, b.bottom - 1 * densidad, t)
            x += 12 * densidad; i++
        }
    }

    /** calles: mobiliario (árboles, farolas, bancos) y los letreros con su nombre */
    private fun calles(cv: Canvas, e: JSONObject) {
        // Counts expand into one icon each, in the order trees, lamps, benches.
        val cc = e.optJSONObject("calles") ?: JSONObject()
        val muebles = ArrayList<String>()
        repeat(cc.optInt("arbol")) { muebles.add("🌳") }
        repeat(cc.optInt("farola")) { muebles.add("🏮") }
        repeat(cc.optInt("banco")) { muebles.add("🪑") }
        // Twelve fixed spots: four on each inner street first, then alternating bottom and top
        // street spots; items beyond twelve are not drawn.
        val sitios = ArrayList<Pair<Float, Float>>()
        for (k in 1..2) {
            for (fx in floatArrayOf(0.08f, 0.38f, 0.62f, 0.92f))
                sitios.add(Pair(width * fx, yCalle(k) + altoCalle(k) * 0.72f))
        }
        for (fx in floatArrayOf(0.08f, 0.38f, 0.62f, 0.92f)) {
            sitios.add(Pair(width * fx, yCalle(3) + abajoC() * 0.8f))
            sitios.add(Pair(width * fx, yCalle(0) + arriba() * 0.85f))
        }
        t.textSize = 15 * densidad
        for ((i, m) in muebles.take(sitios.size).withIndex()) {
            cv.drawText(m, sitios[i].first, sitios[i].second, t)
        }
        // letreros con el nombre de las tres primeras calles
        val nombres = e.optJSONArray("nombres_calles") ?: JSONArray()
        for (i in 0 until minOf(3, nombres.length())) {
            val s = nombres.optString(i)
            if (s.isNotEmpty()) {
                pin.chip(cv, "🪧 " + s.take(26), width / 2f,
                    yCalle(i) + (altoCalle(i) - 16 * densidad) / 2,
                    0xFF1B5E20.toInt(), 0xFFFFFFFF.toInt(), 9.5f, true)
            }
        }
    }

    /** las torres-observatorio del paseo central y las tiendas del catálogo
     * en los extremos de las calles */
    private fun tiendasYTorres(cv: Canvas, e: JSONObject) {
        // Towers come from calles.torre; at most two are drawn, one on the central walkway of each
        // inner street.
        val ban = e.optJSONObject("calles")?.optInt("torre") ?: 0
        val kx = lado() + anchoR() + centro()/2f
        for (i in 0 until minOf(2, ban)) {                 // una torre por calle intermedia
            val ty = yCalle(i + 1) + entreFilas()/2f
            p.color = 0xFF8D6E63.toInt(); cv.drawCircle(kx, ty, 19*densidad, p)
            pin.linea.color = 0xFF5D4037.toInt(); pin.linea.strokeWidth = 3*densidad
            cv.drawCircle(kx, ty, 19*densidad, pin.linea)
            t.textSize = 18 * densidad; cv.drawText("🔭", kx, ty + 6*densidad, t)
        }
        // las TIENDAS: una casilla por cada unidad en estado.tiendas; el
        // catálogo pone el emoji `ic` a cada tienda.
        val tiendas = e.optJSONObject("tiendas") ?: JSONObject()
        // The emoji comes from the catalog's tiendas entry for the code, or 🏪 when the catalog or
        // that entry is missing.
        val catT = Dino.cat?.optJSONObject("tiendas")
        val etiquetas = ArrayList<String>()
        // One label per unit. Example: {"x": 2} yields two stalls with the same icon.
        for (code in tiendas.keys()) repeat(tiendas.optInt(code)) {
            etiquetas.add(catT?.optJSONObject(code)?.optString("ic") ?: "🏪")
        }
        // Up to eight stall slots: both ends of each inner street, the bottom street's corners,
        // and the central walkway spots only where no tower stands. Extra stalls are not drawn.
        val slots = ArrayList<Pair<Float, Float>>()
        for (k in 1..2) {                                   // extremos de las calles intermedias
            slots.add(Pair(lado()/2f + 6*densidad, yCalle(k) + entreFilas()/2f))
            slots.add(Pair(width - lado()/2f - 6*densidad, yCalle(k) + entreFilas()/2f))
        }
        slots.add(Pair(lado() + 12*densidad, yCalle(3) + abajoC()/2f))   // las dos esquinas de la calle de abajo
        slots.add(Pair(width - lado() - 12*densidad, yCalle(3) + abajoC()/2f))
        if (ban < 2) slots.add(Pair(kx, yCalle(2) + entreFilas()/2f))     // el centro, si no hay torre
        if (ban < 1) slots.add(Pair(kx, yCalle(1) + entreFilas()/2f))
        for ((i, em) in etiquetas.take(slots.size).withIndex()) {
            val s = slots[i]
            p.color = 0xFFFF8A65.toInt()
            cv.drawRoundRect(s.first - 13*densidad, s.second - 13*densidad,
                s.first + 13*densidad, s.second + 13*densidad, 5*densidad, 5*densidad, p)
            p.color = 0xFFFFFFFF.toInt()                       // toldo
            cv.drawRect(s.first - 13*densidad, s.second - 13*densidad,
                s.first + 13*densidad, s.second - 9*densidad, p)
            t.textSize = 14 * densidad; cv.drawText(em, s.first, s.second + 6*densidad, t)
        }
    }

    /** centro de la columna c y de la fila f de la rejilla de calles */
    private fun xCol(c: Int) = when (c) { 0 -> lado()/2; 1 -> lado() + anchoR() + centro()/2; else -> width - lado()/2 }
    /**
     * Walkers follow the vertical centre line of each street.
     */
    private fun yFila(f: Int) = yCalle(f) + altoCalle(f)/2

    /**
     * Crossings exist for columns 0..2 and streets 0..3.
     */
    private fun vale(c: Int, f: Int) = c in 0..2 && f in 0..3

    private fun nuevaPersona(): Gente {
        // Start crossing and first target are random; a corner has two valid neighbours, an inner
        // crossing four.
        val c = rnd.nextInt(3)
        val f = rnd.nextInt(4)
        // primer tramo: hacia un cruce vecino que exista
        val vagos = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
            .filter { (dc, df) -> vale(c+dc, f+df) }
        val (dc, df) = vagos.random(rnd)
        // One walker in five is the terrier case: fixed 26 dp/s, drawn at 0.75 scale. Others walk
        // at 18..30 dp/s.
        val terrier = rnd.nextInt(5) == 0                        // 1 de cada 5 es un perrito
        val c1 = c + dc; val f1 = f + df
        // A random starting u spreads new walkers along their first stretch.
        return Gente(c, f, c1, f1, rnd.nextFloat(),
            densidad * (if (terrier) 26f else rnd.nextFloat()*12f + 18f),     // el perrito lleva prisa
            ROPA.random(rnd), PIEL.random(rnd), PELO.random(rnd),
            rnd.nextFloat(),                                    // carril: sitio en la acera
            if (terrier) 0.75f else 1f,                         // el perrito es más pequeño
            rnd.nextFloat()*6f)
    }

    /** la parada: se queda mirando el recinto de al lado */
    private fun mirarRecinto(g: Gente) {
        // Walking along a street (same f), the walker looks up or down: down from the top street,
        // up from the bottom one, and on inner streets the side is chosen by sidewalk and travel
        // direction.
        val enCelda = g.f0 == g.f1
        val lado = if (g.carril >= 0.5f) 1f else -1f         // cada uno por su acera
        if (enCelda) { g.mx = 0f; g.my = if (g.f0 == 0) 1f else if (g.f0 == 3) -1f
            else if (g.c1 > g.c0) lado else -lado }
        else { g.my = 0f; g.mx = if (g.c0 == 0) 1f else if (g.c0 == 2) -1f
            else if (g.f1 > g.f0) -lado else lado }
        // Stays 2..5.5 s, and 60% of the time shows a reaction bubble.
        g.espera = rnd.nextFloat()*3.5f + 2f
        g.bocadillo = if (rnd.nextFloat() < 0.6f)
            listOf("📸","😮","❤️","👀","🤩","👏")[rnd.nextInt(6)] else ""
    }

    private fun siguiente(g: Gente) {
        // The next stretch goes straight ahead 55% of the time when possible. Otherwise it turns
        // to a random non-reverse neighbour, always when straight is impossible and 85% of the
        // time when not. If that fails it turns back.
        val dc = g.c1 - g.c0; val df = g.f1 - g.f0
        val dentro = vale(g.c1 + dc, g.f1 + df)
        val atras = g.c1 - dc to g.f1 - df
        val opciones = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
            .map { (a, b) -> g.c1 + a to g.f1 + b }
            .filter { vale(it.first, it.second) && it != atras }
        val nuevo = when {
            dentro && rnd.nextFloat() < 0.55f -> g.c1 + dc to g.f1 + df
            opciones.isNotEmpty() && (!dentro || rnd.nextFloat() < 0.85f) -> opciones.random(rnd)
            else -> atras
        }
        // A short 0.6..1.8 s pause whenever going straight is impossible.
        if (!dentro) g.espera = rnd.nextFloat() * 1.2f + 0.6f   // fin de calle: un respiro
        g.c0 = g.c1; g.f0 = g.f1; g.c1 = nuevo.first; g.f1 = nuevo.second
        g.u = 0f
        // Half the stretches get a stop at 0.2..0.8 of the way; the rest get 2, meaning no stop.
        g.parada = if (rnd.nextFloat() < 0.5f) rnd.nextFloat()*0.6f + 0.2f else 2f
        g.mx = 0f; g.my = 0f; g.bocadillo = ""      // paseo: reanuda la marcha
    }

    /** la Y de la acera por la que pasea el personal en la calle k */
    private fun trabajadoresYc(k: Int) = yCalle(k) + altoCalle(k) *
        (if (k == 0) 0.95f else 0.78f)

    /** ── el personal, paseando por las aceras del mapa ── */
    private fun trabajadores(cv: Canvas, e: JSONObject) {
        // No emp.plant list means no staff are drawn.
        val plant = e.optJSONObject("emp")?.optJSONArray("plant") ?: return
        val ahora = SystemClock.elapsedRealtime()
        val izq = lado() * 0.5f
        val der = lado() + anchoR() + centro()/2f
        val izq2 = width - lado() * 0.5f
        // el recorrido cerrado por las aceras
        val coto = listOf(izq to trabajadoresYc(0), izq2 to trabajadoresYc(0),
            izq2 to trabajadoresYc(1), izq to trabajadoresYc(1), izq to trabajadoresYc(2),
            izq2 to trabajadoresYc(2), izq2 to trabajadoresYc(3), der to trabajadoresYc(3),
            der to trabajadoresYc(0))
        val segs = coto.indices.map { i ->
            val a = coto[i]; val b = coto[(i + 1) % coto.size]
            Math.hypot((b.first - a.first).toDouble(), (b.second - a.second).toDouble()).toFloat()
        }
        // The floor of 1 keeps the modulo and divisions below from using a zero length.
        val tot = segs.sum().coerceAtLeast(1f)
        for (idx in 0 until plant.length()) {
            val it = plant.getJSONObject(idx)
            val of = it.optString("of")
            // A 3.1 s offset per worker keeps their work pauses out of step.
            val ciclo = idx * 3100L + ahora
            // en faena: los 2 últimos segundos de cada ciclo de 9 s
            val enFaena = it.optBoolean("faena") && (ciclo % 9000L) > 7000L
            // en faena NO avanza: se descuenta el tiempo parado
            val frozen = if (it.optBoolean("faena")) (ciclo / 9000L) * 2000L + maxOf(0L, ciclo % 9000L - 7000L)
                         else 0L
            // About 20 dp/s with a per-worker factor of 0.9 + 0.05 * idx, plus an even head start
            // of idx / count of the loop.
            val dist = (ahora - frozen) / 1000f * 20f * densidad * (0.05f * idx + 0.9f) + idx * tot / plant.length().coerceAtLeast(1)
            var resto = dist % tot
            var s = 0
            // Walks the segment lengths to find the current one; the last segment takes any
            // leftover from rounding.
            while (s < segs.size - 1 && resto > segs[s]) { resto -= segs[s]; s++ }
            val a = coto[s]; val b = coto[(s + 1) % coto.size]; val u = if (segs[s] > 0f) (resto / segs[s]).coerceIn(0f, 1f) else 0f
            val sx = a.first + (b.first - a.first) * u
            val sy = a.second + (b.second - a.second) * u
            val pie = minOf(26f * densidad, sy - 1f * densidad)  // no se salen por arriba
            val frmMov = ahora / (if (enFaena) 120f else 140f)
            // True when the current segment runs leftwards, false on vertical segments.
            val miraDer = b.first < a.first
            TrabajadorPintor.pintar(cv, of, sx, sy, pie, frmMov, enFaena, miraDer)
            if (enFaena) {
                // Bubble text chosen by the worker's "of" code, with a default for any other code.
                val texto = when (of) {                  // bocadillo según el oficio
                    "bar" -> "🧹 +1"
                    "cui" -> "🍖 ¡A comer!"
                    "mec" -> "🔧 ¡Arreglada!"
                    else -> "💰 ¡Una propina!"
                }
                // Bold and centre alignment are set for this bubble only and put back afterwards,
                // because the paint is shared.
                p.textSize = 10 * densidad; p.isFakeBoldText = true
                val anc = p.measureText(texto) + 12 * densidad
                val bb = RectF(sx - anc / 2, sy - 28 * densidad - 20 * densidad,
                    sx + anc / 2, sy - 28 * densidad - 4 * densidad)
                p.color = 0xFFFFFFFF.toInt(); cv.drawRoundRect(bb, 8*densidad, 8*densidad, p)
                p.color = TrabajadorPintor.color(of); p.textAlign = Paint.Align.CENTER
                cv.drawText(texto, sx, bb.bottom - 4.5f * densidad, p)
                p.textAlign = Paint.Align.LEFT; p.isFakeBoldText = false
            }
        }
    }

    private fun visitantes(cv: Canvas, e: JSONObject, dt: Float) {
        // Target crowd size is vis_h / 4 + 3, capped at 22. Example: vis_h 40 gives 13. Extra
        // walkers are removed from the end of the list.
        val objetivo = minOf(22, (e.optInt("vis_h") / 4) + 3)
        while (gente.size < objetivo) gente.add(nuevaPersona())
        while (gente.size > objetivo) gente.removeAt(gente.size - 1)
        // Both zone lists are rebuilt here on every call, on enclosure pages and on the avenue.
        zonasPropina.clear(); zonasPico.clear()
        val propinas = e.optJSONArray("propinas") ?: JSONArray()
        val picosSuelo = e.optJSONArray("picos_suelo") ?: JSONArray()
        for ((i, g) in gente.withIndex()) {
            val x0 = xCol(g.c0); val y0 = yFila(g.f0)
            val x1 = xCol(g.c1); val y1 = yFila(g.f1)
            val dx = x1 - x0; val dy = y1 - y0
            val len = maxOf(1f, Math.hypot(dx.toDouble(), dy.toDouble()).toFloat())
            val andando = g.espera <= 0f
            if (andando) {
                val antes = g.u
                // u grows by distance over stretch length; fase grows one radian per 2.2 dp and
                // drives the leg swing.
                g.u += g.vel * dt / len; g.fase += g.vel * dt / (2.2f * densidad)
                // Crossing the stop point pins u there, uses up the stop by setting parada to 2,
                // and starts looking. Reaching the end picks the next stretch.
                if (antes < g.parada && g.u >= g.parada) { g.u = g.parada; g.parada = 2f; mirarRecinto(g) }
                else if (g.u >= 1f) { g.u = 1f; siguiente(g) }
            } else {
                g.espera -= dt; g.fase = 0f                        // las piernas paradas
                // When the wait runs out the look direction and bubble are cleared.
                if (g.espera <= 0f) { g.mx = 0f; g.my = 0f; g.bocadillo = "" }
            }
            val ud = len                                              // perpendicular de la calle:
            // The offset is perpendicular to the stretch, within ±3.5 dp by carril, so each walker
            // keeps to one side.
            val pxU = dx / ud; val pyU = dy / ud                     // anda por SU acera
            val carril = (g.carril - 0.5f) * 7f * densidad
            val ranX = x0 + dx * g.u - pyU * carril
            val ranY = y0 + dy * g.u + pxU * carril
            // A walker faces the looked-at enclosure only while stopped with a direction set.
            val miran = !andando && (g.mx != 0f || g.my != 0f)
            val yEje = ranY + 6*densidad            // pies apoyados en la acera
            val dx2 = if (miran) g.mx else dx/ud; val dy2 = if (miran) g.my else dy/ud
            persona(cv, ranX, yEje, g, dx2, dy2, andando)
            // The reaction bubble is skipped for walkers carrying a tip bubble, unless viewing
            // only, where tips are not drawn.
            if (miran && g.bocadillo.isNotEmpty() && (i >= propinas.length() || soloVer)) {
                val bx = ranX; val by = ranY - 16 * densidad * g.esc
                p.color = 0xF2FFFFFF.toInt()
                cv.drawCircle(bx + 7*densidad, by - 6*densidad, 7.5f*densidad, p)
                cv.drawCircle(bx + 2.5f*densidad, by + 0.5f*densidad, 1.8f*densidad, p)  // la colita
                t.textSize = 9.5f * densidad
                cv.drawText(g.bocadillo, bx + 7*densidad, by - 2.8f*densidad, t)
            }
            // Tip i rides on walker i, so tips beyond the crowd size are not shown. The hit box is
            // 8 dp wider each side and 16 dp taller below.
            if (i < propinas.length() && !soloVer) {               // hay propina: burbuja cobrable
                val o = propinas.getJSONObject(i)
                val bb = RectF(ranX - 15 * densidad, ranY - 34 * densidad,
                    ranX + 15 * densidad, ranY - 10 * densidad)
                p.color = 0xFFFFFFFF.toInt(); cv.drawRoundRect(bb, 10*densidad, 10*densidad, p)
                t.textSize = 14 * densidad
                cv.drawText("💰", bb.centerX(), bb.centerY() + 5 * densidad, t)
                zonasPropina.add(Pair(RectF(bb.left - 8*densidad, bb.top - 8*densidad,
                    bb.right + 8*densidad, bb.bottom + 16*densidad), o.optInt("id")))
            }
            // PICO en el suelo: junto a la gente, empezando por el final de la lista
            val pi = gente.size - 1 - i
            if (pi in 0 until picosSuelo.length() && !soloVer) {
                // The halo radius pulses between 0.5 and 1.0 of 15 dp.
                val pulso = 0.75f + 0.25f * Math.sin(
                    SystemClock.elapsedRealtime() / 220.0 + i).toFloat()
                val bp = RectF(ranX + 6 * densidad, ranY - 4 * densidad,
                    ranX + 30 * densidad, ranY + 18 * densidad)
                p.color = 0x55FFD54F.toInt()               // corona amarilla que late
                cv.drawCircle(bp.centerX(), bp.centerY(), 15 * densidad * pulso, p)
                p.color = 0xFFFFF8E1.toInt()
                cv.drawRoundRect(bp, 8*densidad, 8*densidad, p)
                pin.linea.color = 0xFFF9A825.toInt(); pin.linea.strokeWidth = 2*densidad
                cv.drawRoundRect(bp, 8*densidad, 8*densidad, pin.linea)
                t.textSize = 13 * densidad
                cv.drawText("⛏️", bp.centerX(), bp.centerY() + 5*densidad, t)
                zonasPico.add(Pair(RectF(bp.left-10*densidad, bp.top-10*densidad,
                    bp.right+10*densidad, bp.bottom+10*densidad), picosSuelo.optInt(pi)))
            }
        }
    }

    private fun persona(cv: Canvas, x: Float, y: Float, g: Gente,
                        ux: Float, uy: Float, andando: Boolean) {
        // Scale is density times the walker's size; profile view when the horizontal direction
        // dominates, and dir is the facing sign.
        val k = densidad * g.esc
        val lateral = abs(ux) > abs(uy)
        val dir = if (ux >= 0f) 1f else -1f
        // The leg and arm swing comes from fase and is zero while standing.
        val oscil = if (andando) Math.sin(g.fase.toDouble()).toFloat() else 0f
        val cadera = y - 7 * k
        val hombro = y - 12.5f * k
        // sombrita oval bajo los pies
        p.style = Paint.Style.FILL
        p.color = 0x33000000
        cv.drawOval(x - 4.5f*k, y - 1.2f*k, x + 4.5f*k, y + 1.4f*k, p)
        // piernas: alternan con el paso
        extremo.strokeWidth = 2.1f * k
        // Profile: both legs swing the same angle in opposite directions from the hip.
        if (lateral) {                                   // de perfil: una delante, otra detrás
            extremo.color = 0xFF37474F.toInt()
            val s = oscil * 0.55f
            cv.drawLine(x, cadera, x + Math.sin(s.toDouble()).toFloat()*7*k, cadera + Math.cos(s.toDouble()).toFloat()*7*k, extremo)
            cv.drawLine(x, cadera, x - Math.sin(s.toDouble()).toFloat()*7*k, cadera + Math.cos(s.toDouble()).toFloat()*7*k, extremo)
        } else {                                         // de frente/espalda: levantan el pie por turnos
            extremo.color = 0xFF37474F.toInt()
            // Front or back: each foot lifts on its own half of the swing, up to 2.2 units.
            val sep = maxOf(0f, oscil) * 2.2f * k
            val sep2 = maxOf(0f, -oscil) * 2.2f * k
            cv.drawLine(x - 1.6f*k, cadera, x - 1.6f*k, y - sep, extremo)
            cv.drawLine(x + 1.6f*k, cadera, x + 1.6f*k, y - sep2, extremo)
        }
        // brazos (andando se balancean, parados cuelgan quietos)
        extremo.color = g.piel; extremo.strokeWidth = 1.7f * k
        if (lateral) {                                   // el brazo de detrás del cuerpo
            val sa = -oscil * 0.6f
            cv.drawLine(x, hombro + k,
                x + Math.sin(sa.toDouble()).toFloat() * 5.5f * k,
                hombro + k + Math.cos(sa.toDouble()).toFloat() * 5.5f * k, extremo)
        } else {
            cv.drawLine(x - 3.2f*k, hombro + k, x - 3.6f*k, hombro + (6f + maxOf(0f, -oscil) * 1.2f)*k, extremo)
            cv.drawLine(x + 3.2f*k, hombro + k, x + 3.6f*k, hombro + (6f + maxOf(0f, oscil) * 1.2f)*k, extremo)
        }
        // cuerpo
        p.color = g.ropa
        // The body bobs up with the swing while walking.
        val mec = if (andando) abs(oscil) * 0.7f * k else 0f
        cv.drawRoundRect(x - (if (lateral) 2.6f else 3.3f)*k, hombro-mec, x + (if (lateral) 2.6f else 3.3f)*k, cadera+0.8f*k-mec, 2*k, 2*k, p)
        if (lateral) {                                   // + un brazo al otro lado
            extremo.color = g.piel
            val sb = -oscil * 0.6f
            cv.drawLine(x, hombro + k - mec, x - Math.sin(sb.toDouble()).toFloat() * 5.5f * k,
                hombro + k + Math.cos(sb.toDouble()).toFloat() * 5.5f * k - mec, extremo)
        }
        // Centre of the head, above the shoulders and moved by the same bob.
        val py = hombro - 3.4f * k - mec
        // cabeza
        p.color = g.piel; cv.drawCircle(x, py, 2.9f * k, p)
        p.color = g.pelo
        // Hair depends on facing: toward the back of the head in profile, a full circle when uy <
        // 0 (moving up the screen, seen from behind), and a top half-disc when facing the viewer.
        if (lateral) {                                   // de perfil: el pelo hacia la nuca
            cv.drawArc(x - 3f*k - 0.6f*dir*k, py - 3.1f*k, x + 3f*k - 0.6f*dir*k, py + 2.2f*k,
                if (dir > 0f) 130f else 210f, 200f, true, p)
        } else if (uy < 0f) cv.drawCircle(x, py, 3f * k, p)            // de espaldas
        else cv.drawArc(x - 3f * k, py - 3.2f * k, x + 3f * k, py + 1.2f * k,
            180f, 180f, true, p)                                        // de frente (tiene la cara)
        if (lateral) { p.color = 0xFF3E2723.toInt()
            cv.drawCircle(x + 1.3f*dir*k, py - 0.2f*k, 0.45f*k, p) }        // el ojito
        // ── el gorrito navideño: la punta cae hacia atrás ──
        if (gorros) {
            val path = Path()
            path.moveTo(x - 3.2f*k, py - 1.6f*k)
            path.lineTo(x + 3.2f*k, py - 1.6f*k)
            val colaX = x - dir*3.5f*k
            val colaY = py - 7.5f*k
            path.lineTo(colaX, colaY); path.close()
            p.color = 0xFFD32F2F.toInt(); cv.drawPath(path, p)
            p.color = 0xFFFFFFFF.toInt(); cv.drawRoundRect(x - 3.5f*k, py - 2.6f*k, x + 3.5f*k, py - 1.0f*k, k, k, p)
            cv.drawCircle(colaX, colaY, 1.1f*k, p)        // la borla del gorro
        }
    }

    /** ── el trenecito: da vueltas al parque por el borde ── */
    private fun trenecito(cv: Canvas, e: JSONObject, dt: Float) {
        // No train unless calles.tren is non-zero.
        val calles = e.optJSONObject("calles") ?: return
        if (calles.optInt("tren") == 0) return
        // el bucle: calle de arriba, lado derecho, calle de abajo y lado izquierdo
        val lx = width.toFloat(); val lyT = yCalle(3) + abajoC()
        // The loop covers the full width twice and the height down to the bottom street twice.
        val medio = lx + lyT
        val per = 2 * medio
        // 40 dp/s along the loop, wrapped to its length.
        tren = (tren + 40f * densidad * dt) % per
        fun pos(dist: Float): Pair<Float, Float> {
            // Negative distances from the wagons are brought into 0..per, then walked through the
            // top street rightwards, the right margin downwards, the bottom street leftwards and
            // the left margin upwards. Example: -10 becomes per - 10, near the end of the
            // left-side climb.
            var d = (dist % per + per) % per
            if (d < lx) return d to arriba() / 2
            d -= lx
            if (d < lyT) return lx - lado() / 2 to d
            d -= lyT
            if (d < lx) return lx - d to lyT - abajoC() / 2
            return lado() / 2 to lyT - (d - lx)
        }
        // las paradas (🚏)
        for (u in listOf(0.25f * lx, lx + lyT * 0.5f, medio + 0.5f * lx)) {
            val po = pos(u)
            pin.chip(cv, "🚏", po.first, po.second - 9 * densidad,
                0xFFE65100.toInt(), 0xFFFFFFFF.toInt(), 9f, true)
        }
        // los VAGONES (cola) y la locomotora delante
        t.textSize = 18 * densidad
        // Wagons trail 22 dp apart behind the locomotive, drawn farthest first so the nearer ones
        // overlap them.
        for (cuarto in calles.optInt("vagon") downTo 1) {
            val po = pos(tren - cuarto * 22f * densidad)
            cv.drawText("🚃", po.first, po.second + 6 * densidad, t)
        }
        val pos = pos(tren)
        cv.drawText("🚂", pos.first, pos.second + 6 * densidad, t)
    }

    private fun jardinYEntrada(cv: Canvas, e: JSONObject) {
        // Cleared here because the garden is drawn only on enclosure pages.
        zonasEscondite.clear()
        val yJardin = yJardin()
        // escondites ya mirados en cualquiera de las búsquedas
        val esc = e.optJSONArray("escondidos") ?: JSONArray()
        // Union of the spots looked at across all searches in escondidos.
        val mirados = HashSet<Int>()
        for (i in 0 until esc.length())
            esc.getJSONObject(i).optJSONArray("mirados")?.let { a ->
                for (k in 0 until a.length()) mirados.add(a.optInt(k)) }
        val ahora = SystemClock.elapsedRealtime()
        // escondites: 4 por mitad del jardín, en 2 filas de 2
        val anc = (width - centro()) / 2f
        // Spots 0..3 go in the left half and 4..7 in the right, in 2x2 grids at 27% and 73% of
        // each half. Example: k = 5 sits at the right half's top-right.
        for (k in 0 until e.optInt("escondites", 8)) {
            val mitad = k / 4; val j = k % 4
            val cx = (if (mitad == 0) 0f else anc + centro()) + ((j % 2) * 0.46f + 0.27f) * anc
            val cy = yJardin + 36 * densidad + (j / 2) * 52 * densidad
            val zc = RectF(cx - 24*densidad, cy - 26*densidad, cx + 24*densidad, cy + 20*densidad)
            zonasEscondite.add(zc)
            // A spot wobbles about its base only while some search exists and it has not been
            // looked at.
            val pendiente = esc.length() > 0 && k !in mirados     // se menea mientras falte mirarlo
            cv.save()
            cv.rotate(if (pendiente) Math.sin((ahora / 160.0 + k)).toFloat() * 4f else 0f,
                cx, zc.bottom)
            t.textSize = 36 * densidad; cv.drawText(ESCONDITE_IC[k], cx, zc.bottom - 4 * densidad, t)
            cv.restore()
            // cruz de MIRADO, fuera de la rotación
            if (k in mirados) {
                tn.textSize = 16 * densidad; tn.color = 0xCCE53935.toInt()
                cv.drawText("✗", zc.right - 4*densidad, zc.top + 14 * densidad, tn)
            }
        }
        // ── la taquilla de la entrada, con su precio ──
        val carcas = RectF(width / 2f - 15*densidad, yJardin + 14*densidad,
            width / 2f + 15*densidad, yJardin + 44*densidad)
        p.color = 0xFFFFFFFF.toInt(); cv.drawRoundRect(carcas, 6*densidad, 6*densidad, p)
        pin.linea.color = 0xFF8D6E63.toInt(); pin.linea.strokeWidth = 2.5f*densidad
        cv.drawRoundRect(carcas, 6*densidad, 6*densidad, pin.linea)
        t.textSize = 15 * densidad; cv.drawText("🎟️", width / 2f, carcas.bottom - 8 * densidad, t)
        tn.textSize = 9*densidad; tn.color = 0xFF3E2723.toInt()
        cv.drawText("%.0f €".format(e.optDouble("entrada")), width / 2f, carcas.bottom + 12 * densidad, tn)
        // Page dots are drawn only on interactive views.
        if (!soloVer) puntosPagina(cv)
    }

    private fun puntosPagina(cv: Canvas) {           // ── los puntitos de página y el botón a la avenida ──
        // One dot per enclosure page plus the avenue. The current dot is 16 dp wide, and dots
        // after it move right 8 dp to make room.
        val cxp = width / 2f; val yd = height - 10 * densidad
        val pagHojas = PAG_AVENIDA()
        if (pagHojas >= 0) {
            for (k in 0..pagHojas) {
                p.color = if (k == pagina) 0xFF33691E.toInt() else 0x44000000
                val x = cxp - 22 * densidad + k * 18 * densidad + (if (k > pagina) 8*densidad else 0f)
                cv.drawRoundRect(x, yd - 4*densidad,
                    x + (if (k == pagina) 16 else 8) * densidad, yd + 4*densidad, 4*densidad, 4*densidad, p)
            }
        }
        // The side button into the avenue is shown on enclosure pages, partly off the right edge;
        // onTouchEvent checks the matching strip.
        if (pagina != PAG_AVENIDA()) {
            val bt = RectF(width - 30 * densidad, height * 0.42f,
                width + 14 * densidad, height * 0.58f)
            p.color = 0x66000000
            cv.drawRoundRect(bt, 16 * densidad, 16 * densidad, p)
            t.textSize = 16 * densidad
            cv.drawText("🏛️", width - 16 * densidad, bt.centerY() - 2 * densidad, t)
            tn.textSize = 13 * densidad; tn.color = 0xFFFFFFFF.toInt()
            cv.drawText("‹", width - 16 * densidad, bt.centerY() + 16 * densidad, tn)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            // Taking ACTION_DOWN is what lets the view receive the release; any other action is
            // consumed without effect.
            MotionEvent.ACTION_DOWN -> { toqueX = ev.x; toqueY = ev.y; return true }
            MotionEvent.ACTION_UP -> {
                val dx = ev.x - toqueX
                // A swipe is more than 60 dp horizontally and more horizontal than vertical. Left
                // goes to the next page, right to the previous, clamped to 0..avenue. A positive
                // desliz slides the next page in from the right.
                if (abs(dx) > 60 * densidad && abs(dx) > abs(ev.y - toqueY)) {
                    if (!soloVer) { val np = (pagina + (if (dx < 0) 1 else -1)).coerceIn(0, PAG_AVENIDA())
                        if (np != pagina) { pagina = np; desliz = if (dx < 0) width * 0.4f else -width * 0.4f
                            Sonidos.sonar(context, "carta") } }
                    return true
                }
            }
            else -> return true
        }
        // View-only mode and the state-less placeholder ignore taps.
        if (soloVer || estado == null) return true
        val x = ev.x; val y = ev.y
        // On the avenue, tips beat picks, which beat buildings; every tap is consumed.
        if (pagina == PAG_AVENIDA()) {                                          // la avenida
            zonasPropina.firstOrNull { it.first.contains(x, y) }?.let {
                alPropina(it.second); performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); return true }
            zonasPico.firstOrNull { it.first.contains(x, y) }?.let {
                alPico(it.second); performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); return true }
            avenida().zonas.firstOrNull { it.first.contains(x, y) }?.let {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); alEdificio(it.second) }
            return true
        }
        // The right 34 dp strip between 40% and 60% of the height jumps to the avenue.
        if (x > width - 34*densidad && y in height*0.4f..height*0.6f) {          // botón ⇒ avenida
            pagina = PAG_AVENIDA(); desliz = width * 0.40f
            Sonidos.sonar(context, "carta"); return true
        }
        // Priority on enclosure pages: tips, picks, soldar, brasas, cacas, hiding spots,
        // enclosures, then the add cell. A tip bubble drawn over an enclosure takes the tap.
        zonasPropina.firstOrNull { it.first.contains(x, y) }?.let {
            alPropina(it.second); performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); return true }
        zonasPico.firstOrNull { it.first.contains(x, y) }?.let {
            alPico(it.second); performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); return true }
        pin.soldar.firstOrNull { it.first.contains(x, y) }?.let { alSoldar(it.second); return true }
        pin.brasas.firstOrNull { it.first.contains(x, y) }?.let { alBrasa(it.second, it.third); return true }
        pin.cacas.firstOrNull { it.first.contains(x, y) }?.let { alLimpiar(it.second, it.third)
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); return true }
        // The index of the tapped spot goes to alBuscar only while a search exists; otherwise a
        // toast says the garden is quiet.
        zonasEscondite.indexOfFirst { it.contains(x, y) }.takeIf { it >= 0 }?.let {
            val tot = estado?.optJSONArray("escondidos")?.length() ?: 0
            if (tot > 0) alBuscar(it)
            else Toast.makeText(context, "🌿 Todo tranquilo en el jardín.", Toast.LENGTH_SHORT).show()
            return true }
        zonasRec.firstOrNull { it.first.contains(x, y) }?.let { alTocarRecinto(it.second); return true }
        // The add cell fires only if it is on this page and nothing earlier matched.
        zonaNuevo?.takeIf { it.contains(x, y) }?.let { alNuevoRecinto() }
        return true
    }
}
