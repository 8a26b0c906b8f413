/*
 * Draws a prize wheel with one coloured slice per (title, label) pair in casillas, a blinking rim
 * of lights, a centre button and a fixed arrow at the top. girar animates angulo to a randomised
 * target that leaves slice k under the arrow. It calls alTic whenever bajoFlecha reports a new
 * slice and fin when the wheel stops. gana then marks the slice that blinks. onDraw always
 * requests another frame, so the blinking never stops and runs faster while girando is set.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// Ruleta de casillas que gira hasta dejar la casilla pedida bajo la flecha.
class RuletaVista(c: Context) : View(c) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }

    /**
     * Set this before girar, since the slice count fixes the slice angle both for drawing and for
     * the spin target.
     */
    var casillas: List<Pair<String, String>> = emptyList()    // (título, etiqueta) de cada casilla
    private val colores = intArrayOf(0xFFF9A825.toInt(), 0xFF1E88E5.toInt(), 0xFF8D6E63.toInt(),
        0xFF43A047.toInt(), 0xFF6D4C41.toInt(), 0xFF3949AB.toInt(), 0xFFA1887F.toInt(), 0xFFC62828.toInt())

    var angulo = 0f          // ángulo actual de la rueda, en grados
    var gana = -1            // casilla ganadora, que parpadea; -1 si no hay
    var girando = false      // mientras gira, las luces parpadean más rápido
    var alTic: () -> Unit = {} // se llama cada vez que cambia la casilla bajo la flecha

    // Última casilla vista bajo la flecha
    private var ultCasilla = -1

    // Altura proporcional al ancho
    override fun onMeasure(wm: Int, hm: Int) { val w = MeasureSpec.getSize(wm); setMeasuredDimension(w, (w * 0.98f).toInt()) }

    // Casilla que ahora mismo está bajo la flecha (la de arriba, a las 12)
    private fun bajoFlecha(): Int {
        // With no slices, n is taken as 1 to avoid dividing by zero.
        val n = casillas.size.coerceAtLeast(1)
        val ap = 360f / n
        // Undoes the clockwise canvas rotation, and the outer % 360 folds negative angles.
        // Example: 8 slices of 45° and angulo=100 give 260, and 260/45≈5.8, so slice 5.
        val ang = ((360f - (angulo % 360f)) % 360f)   // ángulo de la rueda que queda bajo la flecha
        return (ang / ap).toInt() % n
    }

    // Gira la rueda hasta dejar la casilla `k` bajo la flecha
    fun girar(k: Int, fin: () -> Unit) {
        val n = casillas.size
        // An empty wheel has nothing to spin, so the callback runs at once.
        if (n == 0) { fin(); return }
        val ap = 360f / n
        gana = -1; girando = true
        val inicio = angulo
        // Rounds the start to a whole turn and adds six full turns. It then adds the rotation that
        // brings a random point 25–75% into slice k under the arrow, away from its edges. Example:
        // start 0, 8 slices, k=2, random 0.5 gives 90+22.5=112.5, so dest=2160+247.5=2407.5, which
        // bajoFlecha maps back to slice 2.
        val dest = inicio - (inicio % 360f) + 6f * 360f + (360f - (k * ap + ap * (0.25f + Random.nextFloat() * 0.5f)))
        android.animation.ValueAnimator.ofFloat(inicio, dest).apply {
            duration = 4800; interpolator = android.view.animation.DecelerateInterpolator(2.2f)
            addUpdateListener { angulo = it.animatedValue as Float
                // Aviso al cambiar de casilla
                val ca = bajoFlecha()
                // ultCasilla keeps its value between spins, so a spin starting on the last
                // reported slice does not tick at once.
                if (ca != ultCasilla) { ultCasilla = ca; alTic() }
                invalidate() }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(an: android.animation.Animator) {
                    // The winner is marked only after the animation ends, and then fin runs.
                    girando = false; gana = k; invalidate(); fin()
                }
            })
        }.start()
    }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The wheel sits slightly below the middle and 30dp inside the smaller side, which leaves
        // room for the arrow above it.
        val cx = w / 2f; val cy = h / 2f + 10 * density
        val r = minOf(w, h) / 2f - 30 * density
        val ahora = SystemClock.elapsedRealtime()   // fase viva para las luces (que parpadeen)
        val n = casillas.size.coerceAtLeast(1); val ap = 360f / n

        // Aro exterior con degradado
        paint.shader = RadialGradient(cx, cy, r + 16 * density, intArrayOf(0xFFFFD54F.toInt(), 0xFFF57F17.toInt()), floatArrayOf(0.85f, 1f), Shader.TileMode.CLAMP)
        cv.drawCircle(cx, cy, r + 16 * density, paint); paint.shader = null

        // Luces parpadeantes en el aro
        val fase = ((ahora / (if (girando) 90 else 500)) % 2).toInt()
        for (i in 0 until 24) {
            val an = Math.toRadians(i * 15.0)
            paint.color = if ((i % 2) == fase) 0xFFFFFFFF.toInt() else 0xFFFFF59D.toInt()
            cv.drawCircle(cx + (r + 8 * density) * sin(an).toFloat(), cy - (r + 8 * density) * cos(an).toFloat(), 3.5f * density, paint)
        }

        // Rueda: casillas y casilla ganadora
        cv.save(); cv.rotate(angulo, cx, cy)
        val arco = RectF(cx - r, cy - r, cx + r, cy + r)
        for (i in 0 until n) {
            paint.color = colores[i % colores.size]
            val inicio = i * ap
            // In drawArc, -90° is the top, so at angulo 0 slice 0 starts at the top and slices run
            // clockwise, matching bajoFlecha.
            cv.drawArc(arco, -90f + inicio, ap, true, paint)
            // Casilla ganadora parpadeando
            if (i == gana) {
                // The overlay alternates between two translucent whites every 250 ms.
                paint.color = if ((ahora / 250) % 2 == 0L) 0x77FFFFFF.toInt() else 0x33FFFFFF
                cv.drawArc(arco, -90f + inicio, ap, true, paint)
            }
            val (emo, lab) = casillas.getOrNull(i) ?: ("" to "")
            // Rotating to the middle of the slice lets each text be drawn upright above the
            // centre, and it then lands on the slice's axis.
            cv.save(); cv.rotate(inicio + ap / 2f, cx, cy)
            // Textos de fuera hacia el centro: título arriba, etiqueta debajo
            textPaint.color = 0xFFFFFFFF.toInt(); textPaint.setShadowLayer(3 * density, 0f, 1 * density, 0x99000000.toInt())
            textPaint.textSize = r * 0.17f
            cv.drawText(emo, cx, cy - r * 0.68f, textPaint)
            textPaint.textSize = r * 0.085f
            cv.drawText(lab, cx, cy - r * 0.50f, textPaint)
            textPaint.clearShadowLayer()
            cv.restore()
        }
        // Líneas separadoras
        paint.color = 0x33FFFFFF; paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f * density
        for (i in 0 until n) {
            // The separators use the same top-based clockwise angles as the slices, inside the
            // rotated canvas.
            val an = Math.toRadians((i * ap).toDouble())
            cv.drawLine(cx, cy, cx + r * sin(an).toFloat(), cy - r * cos(an).toFloat(), paint)
        }
        paint.style = Paint.Style.FILL; cv.restore()

        // Botón central
        paint.shader = RadialGradient(cx - 8 * density, cy - 8 * density, 34 * density, intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFB300.toInt()), null, Shader.TileMode.CLAMP)
        cv.drawCircle(cx, cy, 30 * density, paint); paint.shader = null
        paint.color = 0xFFFFFFFF.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = 4 * density
        cv.drawCircle(cx, cy, 30 * density, paint); paint.style = Paint.Style.FILL
        textPaint.textSize = 28 * density
        cv.drawText("🦕", cx, cy + 10 * density, textPaint)

        // Flecha (a las 12) con sombra
        val flecha = Path().apply { moveTo(cx - 16 * density, cy - r - 26 * density); lineTo(cx + 16 * density, cy - r - 26 * density); lineTo(cx, cy - r + 10 * density); close() }
        paint.color = 0x55000000; cv.save(); cv.translate(0f, 3 * density); cv.drawPath(flecha, paint); cv.restore()
        paint.color = 0xFFD32F2F.toInt(); cv.drawPath(flecha, paint)

        // Redibuja en cada frame para que las luces sigan parpadeando
        postInvalidateOnAnimation()
    }
}
