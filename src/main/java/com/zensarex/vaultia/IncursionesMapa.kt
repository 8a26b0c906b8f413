/*
 * Draws a custom view of expedition zones placed by relative coordinates around a central camp,
 * with dashed curved routes and travellers moving along them, and reports taps on a zone. The
 * caller fills destinos and fuera and sets alTocar; onDraw reads them on every frame and computes
 * all positions from the current width and height. While fuera is not empty, each frame schedules
 * the next one 500 ms later. onTouchEvent hands the zone nearest the release point to alTocar.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import org.json.JSONObject

/**
 * Mapa de Incursiones: las zonas en su posición sobre el terreno, con los dinos
 * que han salido de expedición viajando por la curva entre el campamento y su zona.
 * Se repinta con postInvalidateDelayed(500) mientras haya alguien fuera.
 */
class IncursionesMapa constructor(c: Context) : View(c) {

    /**
     * Assigning this or fuera does not redraw by itself, so the caller must invalidate the view
     * afterwards.
     */
    var destinos: List<JSONObject> = emptyList()
    /** (destino, fin en ms de elapsedRealtime, duración_s) de cada dino aún fuera. */
    var fuera: List<Triple<String, Long, Int>> = emptyList()
    var alTocar: ((JSONObject) -> Unit)? = null

    private val d = resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * d
        color = 0xFF5D4037.toInt()
        pathEffect = DashPathEffect(floatArrayOf(7f * d, 6f * d), 0f)
    }
    private val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 10f * d
        isFakeBoldText = true
        color = 0xFF3E2723.toInt()
    }

    /**
     * Scales the fractions from DinoIncursiones.SITIO by the current size, so positions follow
     * resizing. An unknown id falls back to the centre, for example (200, 150) in a 400×300 view,
     * on top of the camp.
     */
    private fun pos(id: String): Pair<Float, Float> {
        val (px, py) = DinoIncursiones.SITIO[id] ?: (0.5f to 0.5f)
        return px * width to py * height
    }
    /** Curva cuadrática del centro (campamento) al destino. */
    private fun curva(id: String): Path {
        val (tx, ty) = pos(id)
        val cx = width / 2f
        val cy = height / 2f
        return Path().apply {
            moveTo(cx, cy)
            // The control point is the midpoint pushed sideways by a quarter of the camp-to-target
            // vector. For camp (200,150) and target (300,150) it is (250,125), so the route bows
            // upward.
            quadTo((cx + tx) / 2f + (ty - cy) * 0.25f,
                   (cy + ty) / 2f - (tx - cx) * 0.25f, tx, ty)
        }
    }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Terreno (degradado) bajo el mapa.
        fillPaint.shader = LinearGradient(0f, 0f, w, h,
            intArrayOf(0xFFC5E1A5.toInt(), 0xFFD7CCC8.toInt(), 0xFFA1887F.toInt()), null, Shader.TileMode.CLAMP)
        cv.drawRoundRect(RectF(0f, 0f, w, h), 16f * d, 16f * d, fillPaint)
        // Clears the gradient so the label backgrounds drawn later with fillPaint come out as
        // solid colour.
        fillPaint.shader = null

        val haciendo = fuera.map { it.first }.toSet()
        // Rutas punteadas discretas hacia cada destino; brillan las que tienen expedición.
        for (s in destinos) {
            pathPaint.alpha = if (s.optString("id") in haciendo) 255 else 90
            cv.drawPath(curva(s.optString("id")), pathPaint)
        }
        // Campamento (marcador central).
        emojiPaint.textSize = 30f * d
        cv.drawText("🏕️", w / 2f, h / 2f + 10f * d, emojiPaint)

        // Zonas: icono (atenuado y con candado si no está abierta) + etiqueta legible.
        for (s in destinos) {
            val id = s.optString("id")
            val (tx, ty) = pos(id)
            emojiPaint.textSize = 28f * d
            emojiPaint.alpha = if (s.optBoolean("abierto")) 255 else 110
            cv.drawText(s.optString("ic"), tx, ty + 6f * d, emojiPaint)
            // The label keeps only the first word of the name and adds a lock when the zone is
            // closed.
            val corto = s.optString("nombre").split(" ").first() +
                        if (s.optBoolean("abierto")) "" else " 🔒"
            val pad = 8f * d
            val tw = labelPaint.measureText(corto) + pad
            fillPaint.color = 0xD9FFFFFF.toInt()
            cv.drawRoundRect(RectF(tx - tw / 2, ty + 10f * d, tx + tw / 2, ty + 24f * d), 6f * d, 6f * d, fillPaint)
            cv.drawText(corto, tx, ty + 21f * d, labelPaint)
        }

        // Expedicionarios: ida (centro→destino) y vuelta (destino→centro).
        val ahora = SystemClock.elapsedRealtime()
        val pm = PathMeasure(); val pos = FloatArray(2)
        emojiPaint.alpha = 255
        emojiPaint.textSize = 20f * d
        for ((id, finMs, durS) in fuera) {
            // The first half of the duration is the outbound leg and the second half is the
            // return. For durS 60 with 15 s left, progreso is 0.75 and registro is 0.5, so the
            // traveller is halfway back. maxOf(1, durS) avoids dividing by zero.
            val resto = (maxOf(0L, finMs - ahora) / 1000f)
            val progreso = (1f - resto / maxOf(1, durS)).coerceIn(0f, 1f)
            val registro = if (progreso < 0.5f) progreso * 2f else (2f - progreso * 2f)
            pm.setPath(curva(id), false)
            pm.getPosTan(pm.length * registro, pos, null)
            val ida = progreso < 0.5f
            val haciaOeste = pos(id).first < width / 2f
            cv.save()
            // Mirrors the icon around its own point exactly when the traveller is moving toward
            // the left edge: outbound to a western zone, or returning from an eastern one.
            if (haciaOeste == ida) cv.scale(-1f, 1f, pos[0], pos[1])
            // Once the time is up, the traveller is shown back at the camp as a backpack.
            cv.drawText(if (resto <= 0f) "🎒" else "🚙", pos[0], pos[1] + 7f * d, emojiPaint)
            cv.restore()
        }
        // Keeps the animation running only while someone is still out.
        if (fuera.isNotEmpty()) postInvalidateDelayed(500L)
    }

    @android.annotation.SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Claims ACTION_DOWN so that the matching ACTION_UP is delivered to this view.
        if (ev.action == MotionEvent.ACTION_DOWN) return true
        if (ev.action != MotionEvent.ACTION_UP) return false
        val cercano = destinos.minByOrNull { s ->
            val (tx, ty) = pos(s.optString("id")); Math.hypot((tx - ev.x).toDouble(), (ty - ev.y).toDouble())
        } ?: return true
        val (tx, ty) = pos(cercano.optString("id"))
        // Only the single nearest zone is tested, within a 40 dp radius, which is 80 px at density
        // 2.
        if (Math.hypot((tx - ev.x).toDouble(), (ty - ev.y).toDouble()) < 40f * d) {
            performClick(); alTocar?.invoke(cercano)
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }
}
