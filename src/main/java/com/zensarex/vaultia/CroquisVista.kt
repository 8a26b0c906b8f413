/*
 * Edits a sketch held in el, a JSON array of operations, each with a kind k, a colour c, a width g
 * and a flat coordinate list p in the w×h reference space. Touches are scaled into that space and
 * build the in-progress operation actual. On release it is appended through anadir, dropped as a
 * zero-length figure, or handed to pedirCota. Every change first snapshots el as text through
 * guardarPaso, and deshacer and rehacer swap those snapshots. Drawing goes through Croquis, and
 * text and photos go to the caller's callbacks.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Zona de dibujo: guarda el croquis como un array JSON de operaciones, sabe dibujarse,
 * seguir el dedo y borrar por toque sobre lo ya pintado.
 * Con `soloVer` no captura el toque y lo deja pasar al contenedor.
 *
 * No persiste nada: expone el croquis en [el] y avisa con [cambiado]. `w`×`h` es el
 * espacio de referencia en el que están las coordenadas.
 */
class CroquisVista(c: Context) : View(c) {
    var el = JSONArray()                       // el croquis: array de operaciones
    /**
     * Every stored coordinate uses these units, and f() divides the view width by w, so a 500 px
     * wide view draws the 1000×1400 space at scale 0.5.
     */
    var w = 1000f; var h = 1400f               // espacio de referencia en el que está dibujado
    var fondo: Bitmap? = null                  // imagen de fondo (no se guarda dentro del croquis)
    var herramienta = "trazo"                  // trazo, rotulador, linea, rect, circulo, texto, foto, angulo, cota o borrar
    /** Tamaño del lado de un cuadro de cuadrícula en cm. */
    var cuadroCm = 10
    var ajustar = false                        // imán: las puntas saltan a múltiplos de 45° y,
                                               //  a cuadros, a la cuadrícula.
    var color = Color.BLACK; var grosor = 5f
    var cuadricula = false                     // marca que ESTE croquis es a cuadros
    var soloVer = false                        // solo mirar: el toque se ignora y pasa al contenedor
    var verDibujo = true                       // si es false no se pinta el dibujo y el toque
                                               //   se consume sin editar
    /** Lado de un cuadro de la cuadrícula, en unidades del espacio de referencia. */
    val cuadro = 40f
    var cambiado: () -> Unit = {}              // aviso de que el croquis ha cambiado
    var pedirTexto: (Float, Float) -> Unit = { _, _ -> }
    /** Pide el valor de una cota; `cm` es la medida calculada con la cuadrícula, o null sin ella. */
    var pedirCota: (cota: JSONObject, cm: Double?) -> Unit = { _, _ -> }
    var pedirFoto: (Float, Float) -> Unit = { _, _ -> }

    private var actual: JSONObject? = null     // la operación en curso (no se guarda hasta soltar)
    /**
     * x0,y0 hold the snapped start of the current gesture. recto marks a freehand stroke that has
     * already been straightened, after which MOVE edits its end point instead of appending points.
     */
    private var x0 = 0f; private var y0 = 0f; private var recto = false
    private var quieto = 0L                    // momento en que empezó el toque

    // Deshacer/rehacer: el croquis entero como texto (hasta 60 pasos).
    private val deshacer = ArrayList<String>(); private val rehacer = ArrayList<String>()
    fun puedeDeshacer() = deshacer.isNotEmpty()
    fun puedeRehacer() = rehacer.isNotEmpty()
    /**
     * Snapshots the state before a change, so it must run before el is mutated; past 60 snapshots
     * the oldest is dropped, and any new change empties the redo stack.
     */
    private fun guardarPaso() { deshacer += el.toString(); if (deshacer.size > 60) deshacer.removeAt(0); rehacer.clear() }
    /**
     * Undo and redo swap whole snapshots: the current text goes onto the opposite stack, el is
     * rebuilt from the popped one, and cambiado is notified.
     */
    fun deshacer() { if (deshacer.isEmpty()) return; rehacer += el.toString(); el = JSONArray(deshacer.removeAt(deshacer.size - 1)); invalidate(); cambiado() }
    fun rehacer() { if (rehacer.isEmpty()) return; deshacer += el.toString(); el = JSONArray(rehacer.removeAt(rehacer.size - 1)); invalidate(); cambiado() }
    fun borrarTodo() { if (el.length() == 0) return; guardarPaso(); el = JSONArray(); invalidate(); cambiado() }

    /** Escala en la que se dibuja el espacio de referencia en píxeles. */
    private fun f() = width / w
    /** Añade una operación ya hecha, guardando el paso para deshacer. */
    fun anadir(e: JSONObject) { guardarPaso(); el.put(e); invalidate(); cambiado() }

    override fun onMeasure(ws: Int, hs: Int) {
        val ancho = MeasureSpec.getSize(ws)
        // Con fondo, el alto sigue la proporción de la hoja; sin él, nunca menos que el alto disponible.
        val alto = if (fondo != null) (ancho * h / w).toInt()
                   else maxOf(MeasureSpec.getSize(hs), (ancho * h / w).toInt())
        // Example: a 500 px width with the default 1000×1400 space measures 700 px tall with a
        // background, or at least 700 px without one.
        setMeasuredDimension(ancho, alto)
    }

    override fun onDraw(cv: Canvas) {
        cv.drawColor(if (cuadricula) 0xFFFAFDFF.toInt() else Color.WHITE)  // papel azulado a cuadros, blanco sin ellos
        fondo?.let { cv.drawBitmap(it, null, RectF(0f, 0f, w * f(), h * f()), Paint(Paint.FILTER_BITMAP_FLAG)) }
        if (verDibujo) {
            // A grid size of 0 turns the grid off. Without a background the drawing height is the
            // view height converted back to reference units, so the grid fills a taller view.
            Croquis.pintar(cv, el, f(), if (cuadricula) cuadro else 0f, w, if (fondo != null) h else height / f())
            // The in-progress operation is drawn separately because it is not in el until release.
            actual?.let { Croquis.dibujar(cv, it, f(), Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }) }
        }
    }

    /** Con imán y cuadrícula, lleva el punto a la intersección más próxima. */
    private fun ajustarPunto(x: Float, y: Float): Pair<Float, Float> =
        if (ajustar && cuadricula) (x / cuadro).roundToInt() * cuadro to (y / cuadro).roundToInt() * cuadro else x to y
    /** Con imán, gira la punta al múltiplo de 45° más cercano respecto al origen, conservando
     *  el largo, y la ajusta a la cuadrícula. */
    private fun ajustarAngulo(xa: Float, ya: Float, x: Float, y: Float): Pair<Float, Float> {
        if (!ajustar) return x to y
        // Rounds the direction to a multiple of π/4: a drag at about 50° gives 50/45 ≈ 1.11, which
        // rounds to 1, so the end lands on the 45° ray at the same length.
        val a = Math.round(Math.atan2((y - ya).toDouble(), (x - xa).toDouble()).toFloat() / (Math.PI / 4)) * (Math.PI / 4)
        val lon = Math.hypot((x - xa).toDouble(), (y - ya).toDouble()).toFloat()
        return ajustarPunto((xa + lon * Math.cos(a)).toFloat(), (ya + lon * Math.sin(a)).toFloat())
    }

    /**
     * 12.345 becomes 123.45, rounds to 123 and returns 12.3.
     */
    private fun r(v: Float): Double = (v * 10).roundToInt() / 10.0  // redondea a décimas

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Dividing by the scale puts every stored point in reference units.
        val x = ev.x / f(); val y = ev.y / f()
        if (soloVer) return false    // solo mirar: el toque pasa al contenedor
        if (!verDibujo) return true  // dibujo oculto: no edita, pero se queda el toque
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)   // el contenedor no se queda el gesto
                when (herramienta) {
                    "texto" -> pedirTexto(x, y); "borrar" -> borrarEn(x, y)
                    "foto" -> pedirFoto(x, y)
                    else -> {
                        // El punto inicial ya sale ajustado con el imán.
                        val (sx, sy) = ajustarPunto(x, y); x0 = sx; y0 = sy; recto = false
                        // Freehand tools start p with one point and grow it. Every other tool
                        // starts with the start point twice, which gives indices 2 and 3 for MOVE
                        // to overwrite. The marker is stored three times as wide as grosor.
                        actual = JSONObject().put("k", herramienta).put("c", color).put("g", if (herramienta == "rotulador") grosor * 3 else grosor)
                            .put("p", (if (herramienta == "trazo" || herramienta == "rotulador") JSONArray() else JSONArray().put(r(sx)).put(r(sy))).put(r(sx)).put(r(sy)))
                        // La cota va con grosor 3 y, si el color es blanco o negro, en rojo
                        if (herramienta == "cota") actual!!.put("c", if (color == 0xFFFFFFFF.toInt() || color == 0xFF000000.toInt()) 0xFFB3261E.toInt() else color).put("g", 3)
                        quieto = System.currentTimeMillis()
                        // Starts the 650 ms hold timer that may straighten a freehand stroke.
                        manejador.removeCallbacks(alQuedarQuieto); manejador.postDelayed(alQuedarQuieto, 650)
                        invalidate()
                    }
                }; true
            }
            MotionEvent.ACTION_MOVE -> {
                // The eraser removes whatever the finger passes over, at most one operation per
                // event.
                if (herramienta == "borrar") { borrarEn(x, y); return true }
                val a = actual ?: return true
                val p = a.getJSONArray("p")
                // Trazo a mano: añade puntos separados más de 3 y reinicia la espera para enderezar.
                if ((a.optString("k") == "trazo" || a.optString("k") == "rotulador") && !recto) {
                    // Only points more than 3 units from the last one are added. Each added point
                    // restarts the hold timer, so a stroke straightens only once the finger stops.
                    if (Math.hypot((x - p.optDouble(p.length() - 2).toFloat()).toDouble(), (y - p.optDouble(p.length() - 1).toFloat()).toDouble()) > 3f) {
                        p.put(r(x)).put(r(y))
                        manejador.removeCallbacks(alQuedarQuieto); manejador.postDelayed(alQuedarQuieto, 650)
                    }
                } else {
                    // Resto de figuras: el dedo mueve el segundo punto (con imán, en ángulo o en la cuadrícula).
                    val a2 = if (a.optString("k") in setOf("linea", "cota", "angulo", "trazo", "rotulador")) ajustarAngulo(x0, y0, x, y) else ajustarPunto(x, y)
                    p.put(2, r(a2.first)).put(3, r(a2.second))
                }
                invalidate(); true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                manejador.removeCallbacks(alQuedarQuieto)
                // Clearing actual first stops onDraw from painting the preview again, whether or
                // not the operation is kept.
                val a = actual; actual = null
                if (a == null) true else {
                    val p = a.getJSONArray("p")
                    // An end within 8 units of the start counts as motionless. Freehand kinds are
                    // not in the list below, so they are always kept.
                    val quieto = p.length() >= 4 && Math.hypot(p.optDouble(2) - p.optDouble(0), p.optDouble(3) - p.optDouble(1)) < 8
                    // Una figura sin recorrido no se guarda ni se pregunta nada
                    if (a.optString("k") in setOf("linea", "rect", "circulo", "cota", "angulo") && quieto) { invalidate(); true }
                    else if (a.optString("k") == "cota") {
                        // The grid turns length into centimetres: 80 units with cuadro 40 and
                        // cuadroCm 10 gives 20 cm, and the value is null without a grid. The
                        // dimension is handed to pedirCota and is not added to el here.
                        val px = Math.hypot(p.optDouble(2) - p.optDouble(0), p.optDouble(3) - p.optDouble(1))
                        pedirCota(a, if (cuadricula) px / cuadro * cuadroCm else null); invalidate(); true
                    } else { anadir(a); true }
                }
            }
            else -> true
        }
    }

    /** Tras 650 ms quieto, un trazo a mano se convierte en recta desde el origen. */
    private val manejador = Handler(Looper.getMainLooper())
    private val alQuedarQuieto = Runnable { enderezar() }
    /**
     * Runs on the main looper after the hold delay, and acts only while an unstraightened freehand
     * stroke is in progress.
     */
    private fun enderezar() {
        val a = actual ?: return
        if (a.optString("k") !in setOf("trazo", "rotulador") || recto) return
        // It needs at least four points and an end at least 20 units from the origin, so small
        // jitters stay freehand.
        val p = a.getJSONArray("p"); if (p.length() < 8) return
        val px = p.optDouble(p.length() - 2); val py = p.optDouble(p.length() - 1)
        if (Math.hypot(px - x0, py - y0) < 20) return
        recto = true
        // The points collapse to the origin and the current end, so later MOVE events edit indices
        // 2 and 3 as they would for a line.
        a.put("p", JSONArray().put(r(x0)).put(r(y0)).put(px).put(py))
        // El rotulador sigue siendo rotulador; el trazo pasa a línea.
        a.put("k", if (a.optString("k") == "rotulador") "rotulador" else "linea")
        if (a.optString("k") == "rotulador") a.put("p", JSONArray().put(r(x0)).put(r(y0)).put(px).put(py))
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        invalidate()
    }

    /** Borra la operación tocada más reciente. */
    private fun borrarEn(x: Float, y: Float) {
        // Searches from the newest operation backwards, so the one drawn on top is removed, and
        // stops after one removal. Entries without p are skipped.
        for (i in el.length() - 1 downTo 0) { val e = el.getJSONObject(i); val p = e.optJSONArray("p") ?: continue
            if (tocado(e, p, x, y)) { guardarPaso(); el.remove(i); invalidate(); cambiado(); return } }
    }

    private fun tocado(e: JSONObject, p: JSONArray, x: Float, y: Float): Boolean {
        val X = x.toDouble(); val Y = y.toDouble(); val u = 18f
        // u is an 18-unit slack. Text is hit inside an estimated box whose width is characters ×
        // size × 0.6, so four letters at the default size 34 span about 81.6 units right of the
        // anchor, and the box rises one size above the baseline.
        return when (e.optString("k")) {
            "texto" -> X >= p.optDouble(0) - 10 && X <= p.optDouble(0) + e.optString("txt").length * e.optDouble("t", 34.0) * 0.6 &&
                Y <= p.optDouble(1) + 10 && Y >= p.optDouble(1) - e.optDouble("t", 34.0)
            "rect", "circulo" -> {
                // Rectangles and circles are hit only near the edges of their bounding box, so a
                // touch in the middle misses.
                val x1 = minOf(p.optDouble(0), p.optDouble(2)); val x2 = maxOf(p.optDouble(0), p.optDouble(2))
                val y1 = minOf(p.optDouble(1), p.optDouble(3)); val y2 = maxOf(p.optDouble(1), p.optDouble(3))
                (X in (x1 - u)..(x2 + u) && (kotlin.math.abs(Y - y1) < u || kotlin.math.abs(Y - y2) < u)) ||
                    (Y in (y1 - u)..(y2 + u) && (kotlin.math.abs(X - x1) < u || kotlin.math.abs(X - x2) < u))
            }
            "trazo", "rotulador" -> { var d = false; var i = 0; while (i < p.length() - 1) {
                // A stroke is hit when any stored vertex is within u plus its width; the gaps
                // between vertices are not tested.
                if (Math.hypot(p.optDouble(i) - X, p.optDouble(i + 1) - Y) < u + e.optDouble("g", 4.0)) { d = true; break }; i += 2 }; d }
            "foto" -> { val x1 = minOf(p.optDouble(0), p.optDouble(2)); val x2 = maxOf(p.optDouble(0), p.optDouble(2))
                val y1 = minOf(p.optDouble(1), p.optDouble(3)); val y2 = maxOf(p.optDouble(1), p.optDouble(3))
                X in x1..x2 && Y in y1..y2 }
            else -> distSeg(X, Y, p.optDouble(0), p.optDouble(1), p.optDouble(2), p.optDouble(3)) < u + 6
        }
    }
    private fun distSeg(px: Double, py: Double, ax: Double, ay: Double, bx: Double, by: Double): Double {
        val dx = bx - ax; val dy = by - ay; val l2 = dx * dx + dy * dy
        // Projects the point onto segment a–b, clamping the fraction to 0..1 so the nearest point
        // stays on the segment; a zero-length segment measures from a. Lines, dimensions and
        // angles are hit within 24 units.
        val tt = if (l2 == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / l2).coerceIn(0.0, 1.0)
        return Math.hypot(px - (ax + tt * dx), py - (ay + tt * dy))
    }
}
