/*
 * Draws a strength picker as a half-ring to the left of a centre, filled upward from the bottom in
 * proportion to fuerza, with a handle, the percentage and end labels. geometria derives the
 * centre, radius and stroke width from the current size. onDraw and onTouchEvent both use it, so
 * touches map onto the drawn arc. While activa, each down or move event turns the finger's angle
 * into fuerza, notifies alCambiar and redraws.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// ── Fuerza del tiro: se ajusta arrastrando el dedo por el arco ──
class RuedaFuerzaVista(c: Context) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val caja = RectF()
    /**
     * The private setter means only the touch gesture changes it, and after any touch it lies
     * between 0.02 and 1.
     */
    var fuerza: Float = 0.5f
        private set
    var alCambiar: ((Float) -> Unit)? = null

    init { contentDescription = "Fuerza del tiro: gira el dedo por el arco" }

    var activa: Boolean = false
        set(v) { field = v; alpha = if (v) 1f else 0.45f; invalidate() }

    // Geometría compartida entre pintado y toque
    private fun geometria(): FloatArray {
        val w = width.toFloat(); val h = height.toFloat()
        // The radius is bounded by both 40% of the height and 62% of the width, so the arc fits
        // either way.
        val maxR = minOf(h * 0.40f, w * 0.62f)
        val cx = w * 0.50f + maxR * 0.42f     // centro desplazado a la derecha
        val cy = h / 2f
        val grosor = maxR * 0.20f
        return floatArrayOf(cx, cy, maxR, grosor)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false while inactive means the view takes no part in the gesture.
        if (!activa) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Que el padre no robe el gesto mientras apuntamos
                parent?.requestDisallowInterceptTouchEvent(true)
                val (cx, cy) = geometria()
                // Screen y grows downward, so points below the centre give positive degrees.
                val deg = Math.toDegrees(atan2((e.y - cy).toDouble(), (e.x - cx).toDouble())).toFloat()
                // deg: derecha 0, arriba -90 (o 270). Normalizar a 0..360 (360 = derecha también)
                val n = if (deg < 0) deg + 360f else deg
                // Maps the left side onto strength: straight down (90°) gives 0, left (180°) gives
                // 0.5 and straight up (270°) gives 1. Angles between 45° and 90° give negative
                // values, and angles past 270° give values over 1, so coerceIn pins them to 0.02
                // and 1. Angles under 45° are first forced to 90°.
                val clampado = if (n < 45f) 90f else n      // por debajo de 45° cuenta como el mínimo
                fuerza = ((clampado - 90f) / 180f).coerceIn(0.02f, 1f)
                alCambiar?.invoke(fuerza)
                invalidate()
            }
        }
        // Consuming every event while active keeps the later move events coming here.
        return true
    }

    override fun onDraw(cv: Canvas) {
        val (cx, cy, r, grosor) = geometria()
        caja.set(cx - r, cy - r, cx + r, cy + r)

        // Pista (arco de 180° por la izquierda, de abajo (90°) a arriba (270°))
        paint.style = Paint.Style.STROKE; paint.strokeWidth = grosor; paint.strokeCap = Paint.Cap.ROUND
        paint.shader = null
        paint.color = 0xFF333333.toInt()
        // Android arc angles run clockwise from the positive x axis, so 90° with a 180° sweep
        // traces the left half from bottom to top.
        cv.drawArc(caja, 90f, 180f, false, paint)

        // Arco lleno: pasa del verde al amarillo y al rojo según la fuerza (parte de abajo y sube)
        paint.shader = LinearGradient(0f, cy + r, 0f, cy - r,
            intArrayOf(0xFF43A047.toInt(), 0xFFFDD835.toInt(), 0xFFE53935.toInt()), null, Shader.TileMode.CLAMP)
        cv.drawArc(caja, 90f, 180f * fuerza, false, paint)

        // Mango: una bolita clarita en el punto actual del arco
        paint.shader = null; paint.strokeCap = Paint.Cap.BUTT
        // Uses the same angle convention as the arc, so the handle sits at the end of the fill;
        // fuerza=0.5 gives 180°, the leftmost point.
        val ang = Math.toRadians((90f + 180f * fuerza).toDouble())
        paint.style = Paint.Style.FILL; paint.color = Color.WHITE
        cv.drawCircle(cx + r * cos(ang).toFloat(), cy + r * sin(ang).toFloat(), grosor * 0.75f, paint)

        // Número central grande
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = r * 0.42f
        // Shifted 0.3r left of the centre, so the number sits inside the half-ring.
        cv.drawText((fuerza * 100).toInt().toString(), cx - r * 0.30f, cy + paint.textSize * 0.36f, paint)

        // Letrita "fuerte" / "suave" para marcar la dirección del gesto
        paint.textSize = r * 0.17f; paint.color = 0xFFBDBDBD.toInt(); paint.typeface = Typeface.DEFAULT
        cv.drawText("fuerte", cx - r * 0.30f, cy - r - grosor * 0.9f, paint)
        cv.drawText("suave", cx - r * 0.30f, cy + r + grosor * 1.6f, paint)
    }
}
