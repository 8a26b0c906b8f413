/*
 * Draws a power bar and turns a finger drag along it into a shot strength from 0 to 1. Touch
 * position is mapped onto the same 7% inset and 86% span that the drawing uses, so the white
 * indicator follows the finger; every change is reported through alCambiar. On release the value
 * is reset and reported as 0, then alTirar fires with the released strength if it clears a small
 * threshold. horizontal switches both the touch axis and the drawing between vertical and
 * landscape layouts.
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

/**
 * Control de FUERZA del tiro por arrastre con el dedo:
 *
 *  - Solo responde mientras está activa (inactiva se atenúa).
 *  - Arrastras hacia ABAJO: la barra se llena y entre más abajo
 *    la sueltes, más potencia.
 *  - Al soltar dispara con esa potencia; al cancelar el gesto vuelve a cero.
 */
class FuerzaVista(c: Context) : View(c) {
    /**
     * When inactive the view is dimmed to 45% alpha and onTouchEvent returns false, so touches
     * pass to other views.
     */
    var activa = false; set(v) { field = v; alpha = if (v) 1f else 0.45f; invalidate() }
    /**
     * Only touch handling changes it, and onDraw reads it to place the indicator and the
     * percentage.
     */
    var fuerza = 0.0f; private set
    var alCambiar: ((Float) -> Unit)? = null
    var alTirar: ((Float) -> Unit)? = null

    /** Modo tumbado (landscape): la barra va HORIZONTAL; avanzas a la derecha
     *  para decidir la potencia. */
    var horizontal = false

    init { contentDescription = "Fuerza del tiro: arrastra hacia abajo y suelta" }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!activa) return false
        // With a height of 500, inicio is 35 and ancho 430; a finger at y=250 gives (250-35)/430 =
        // 0.5, and positions outside the bar clamp to 0 or 1.
        val ancho = (if (horizontal) width else height) * 0.86f
        val inicio = (if (horizontal) width else height) * 0.07f
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Without this a scrolling parent could take over the drag and send ACTION_CANCEL,
                // resetting the strength.
                parent?.requestDisallowInterceptTouchEvent(true) // que el padre no intercepte el gesto
                val coord = if (horizontal) e.x else e.y
                fuerza = ((coord - inicio) / ancho).coerceIn(0f, 1f)
                alCambiar?.invoke(fuerza)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                // The value is saved before the reset; a release at 4% or less counts as no shot,
                // though listeners still see 0.
                val f = fuerza; fuerza = 0f; alCambiar?.invoke(0f); invalidate()
                if (f > 0.04f) alTirar?.invoke(f)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                fuerza = 0f; alCambiar?.invoke(0f); invalidate(); return true
            }
        }
        // Any other action is consumed too, so the gesture stays with this view.
        return true
    }

    override fun onDraw(cv: Canvas) {
        if (horizontal) return dibujarTumbada(cv)
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w * 0.5f
        // The bar is half the view width and centred, so left is a quarter of the width.
        val left = (w - cx) / 2f
        val top = h * 0.07f
        val bot = top + h * 0.86f
        // Fondo: gradiente verde -> amarillo -> rojo
        p.style = Paint.Style.FILL
        // Green at the top to red at the bottom, matching strength that grows as the finger moves
        // down.
        p.shader = LinearGradient(0f, top, 0f, bot,
            intArrayOf(0xFF43A047.toInt(), 0xFFFDD835.toInt(), 0xFFE53935.toInt()), null, Shader.TileMode.CLAMP)
        cv.drawRoundRect(RectF(left, top, left + cx, bot), cx / 2f, cx / 2f, p)
        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeWidth = cx * 0.1f
        p.color = 0x66FFFFFF
        cv.drawRoundRect(RectF(left, top, left + cx, bot), cx / 2f, cx / 2f, p)
        // Indicador de potencia (dedo)
        p.style = Paint.Style.FILL
        p.color = Color.WHITE
        // Uses the same 7% and 86% mapping as onTouchEvent, so the indicator lines up with the
        // finger.
        val iy = top + fuerza * (h * 0.86f)
        val r = cx * 0.22f
        // The indicator sticks out a quarter of the bar width on each side.
        cv.drawRoundRect(RectF(left - cx * 0.25f, iy - r, left + cx * 1.25f, iy + r), r, r, p)
        // Porcentaje
        if (fuerza > 0f) {
            p.color = Color.WHITE
            p.textAlign = Paint.Align.CENTER
            p.textSize = cx * 0.5f
            p.typeface = Typeface.DEFAULT_BOLD
            // The percentage is truncated, not rounded, and sits just above the bottom edge.
            cv.drawText("${(fuerza * 100).toInt()}", w / 2f, h - 2f, p)
        }
    }

    private fun dibujarTumbada(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The bar takes 62% of the height, centred vertically, and spans the same 7% to 93% of the
        // width used for touch.
        val ch = h * 0.62f
        val top = (h - ch) / 2f
        val left = w * 0.07f
        val right = left + w * 0.86f
        // Barra horizontal: verde -> amarillo -> rojo, izquierda a derecha
        p.style = Paint.Style.FILL
        p.shader = LinearGradient(left, 0f, right, 0f,
            intArrayOf(0xFF43A047.toInt(), 0xFFFDD835.toInt(), 0xFFE53935.toInt()), null, Shader.TileMode.CLAMP)
        cv.drawRoundRect(RectF(left, top, right, top + ch), ch / 2f, ch / 2f, p)
        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeWidth = ch * 0.12f
        p.color = 0x66FFFFFF
        cv.drawRoundRect(RectF(left, top, right, top + ch), ch / 2f, ch / 2f, p)
        // Indicador de potencia
        p.style = Paint.Style.FILL
        val ix = left + fuerza * (w * 0.86f)
        p.color = Color.WHITE
        val rr = ch * 0.28f
        cv.drawRoundRect(RectF(ix - rr, top - ch * 0.3f, ix + rr, top + ch * 1.3f), rr, rr, p)
        // Etiqueta
        p.textAlign = Paint.Align.CENTER
        p.typeface = Typeface.DEFAULT_BOLD
        p.textSize = ch * 0.7f
        if (fuerza > 0f) {
            p.color = 0xFF1B1B1B.toInt()
            cv.drawText("${(fuerza * 100).toInt()}", w / 2f, top + ch * 0.78f, p)
        } else if (activa) {
            p.color = 0xEE1B1B1B.toInt()
            p.textSize = ch * 0.55f
            // The hint appears only when active with no strength, replacing the percentage in the
            // bar.
            cv.drawText("FUERZA ▶  desliza y suelta", w / 2f, top + ch * 0.72f, p)
        }
    }
}
