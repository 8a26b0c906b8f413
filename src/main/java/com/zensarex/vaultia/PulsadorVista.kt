/*
 * Draws a large round button with a countdown ring above it in a custom view. Each property setter
 * triggers a redraw, so the caller drives the countdown by setting segundos and fraccion on each
 * tick. All positions scale with screen density, and the ring's size sets where the button starts.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * El pulsador: un botón grande con un aro de cuenta atrás encima que muestra
 * los segundos que quedan. Apagado, el botón se dibuja en gris y sin halo.
 */
class PulsadorVista(c: Context) : View(c) {
    /**
     * A single Paint is shared by every shape, so each section resets style, color and shader
     * before drawing.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Multiplies every size in dp to get pixels.
     */
    private val d = resources.displayMetrics.density

    var activo: Boolean = true; set(v) { field = v; invalidate() }
    var texto: String = "¡PULSA!"; set(v) { field = v; invalidate() }
    var segundos: Long = 30; set(v) { field = v; invalidate() }
    var fraccion: Float = 1f; set(v) { field = v; invalidate() }   // 1 = sobrado, 0 = al filo

    init { setLayerType(LAYER_TYPE_SOFTWARE, null); contentDescription = "Pulsador" }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2
        // The ring radius is 24 dp, but never more than 13% of the view height. For example, with
        // d=2 and h=400 px, r=min(48, 52)=48 and the ring centre sits at 60 px.
        val r = minOf(24 * d, h * 0.13f)
        val top = r + 6 * d

        // Aro de la cuenta atrás (sin relleno).
        p.style = Paint.Style.STROKE
        p.strokeWidth = 6 * d
        p.color = 0x33FFFFFF
        cv.drawCircle(cx, top, r, p)
        // The color switches once 10 seconds or fewer remain.
        p.color = if (segundos <= 10) 0xFFFF5252.toInt() else 0xFFFFEB3B.toInt()
        p.strokeCap = Paint.Cap.ROUND
        // The arc starts at the top (-90°) and sweeps clockwise. For example, fraccion 0.5 draws
        // half the ring, and values outside 0..1 are clamped.
        cv.drawArc(RectF(cx - r, top - r, cx + r, top + r), -90f, 360f * fraccion.coerceIn(0f, 1f), false, p)
        p.style = Paint.Style.FILL

        // Número de los segundos dentro del aro.
        p.color = Color.WHITE; p.textAlign = Paint.Align.CENTER; p.isFakeBoldText = true
        p.textSize = 17 * d
        cv.drawText(segundos.toString(), cx, top + 4 * d, p)
        p.isFakeBoldText = false; p.textSize = 9 * d; p.color = 0xCCFFFFFF.toInt()
        cv.drawText("seg", cx, top + 15 * d, p)

        // El botón.
        val btop = top + r + 14 * d
        val bh = (h - btop)
        // bw is the half-width of the button face, limited by 38% of the width or 62% of the space
        // left below the ring. The face is bw×1.24 tall.
        val bw = minOf(w * 0.38f, bh * 0.62f)
        val bcx = cx; val bcy = btop + bh * 0.45f
        // Sombra y base.
        p.color = 0xFF212121.toInt(); cv.drawOval(RectF(bcx - bw * 1.25f, bcy - bw * 0.2f, bcx + bw * 1.25f, bcy + bw * 0.9f), p)
        p.color = 0xFF424242.toInt(); cv.drawOval(RectF(bcx - bw * 1.15f, bcy - bw * 0.23f, bcx + bw * 1.15f, bcy + bw * 0.73f), p)
        // Halo exterior mientras está activo.
        if (activo) {
            p.style = Paint.Style.STROKE; p.strokeWidth = 4 * d; p.color = 0xB3FF5252.toInt()
            cv.drawOval(RectF(bcx - bw - 8 * d, bcy - bw * 0.62f - 8 * d, bcx + bw + 8 * d, bcy + bw * 0.62f + 8 * d), p)
            p.style = Paint.Style.FILL
        }
        // La cara del botón con un gradiente.
        p.shader = RadialGradient(bcx - bw * 0.3f, bcy - bw * 0.4f, bw * 1.2f,
            if (activo) 0xFFFF8A80.toInt() else 0xFF9E9E9E.toInt(),
            if (activo) 0xFFC62828.toInt() else 0xFF616161.toInt(), Shader.TileMode.CLAMP)
        cv.drawOval(RectF(bcx - bw, bcy - bw * 0.62f, bcx + bw, bcy + bw * 0.62f), p)
        // Without this reset, the later fills would also paint with the gradient.
        p.shader = null
        // Sombra en la mitad inferior de la cara.
        p.color = 0x40000000
        // Sweeping from 0° to 180° with useCenter fills only the lower half of the face.
        cv.drawArc(RectF(bcx - bw, bcy - bw * 0.52f, bcx + bw, bcy + bw * 0.62f), 0f, 180f, true, p)
        // Texto.
        p.color = Color.WHITE; p.isFakeBoldText = true
        // Labels longer than 8 characters shrink to 13 dp. The default "¡PULSA!" (7 characters)
        // uses 21 dp.
        p.textSize = (if (texto.length > 8) 13 else 21) * d
        cv.drawText(texto, bcx, bcy + p.textSize * 0.2f, p)
        p.isFakeBoldText = false
    }
}
