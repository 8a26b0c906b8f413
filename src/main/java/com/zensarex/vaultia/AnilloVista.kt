/*
 * Custom view that draws an avatar inside a ring split into one equal arc per entry of segs,
 * coloured by whether the entry is true or false. It can also add a "+" badge at the lower right.
 * Avatar.foto gets a callback that invalidates the view, so it can trigger a later redraw. With an
 * empty segs no ring is drawn and the avatar fills the radius.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/** Anillo de segmentos que rodea el avatar; con `mas` pinta además una
 *  insignia "+". */
class AnilloVista(c: Context, var info: Avatar.Info, var segs: List<Boolean>,
                  private val mas: Boolean = false) : View(c) {
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG)
    private val caja = RectF()

    override fun onDraw(cv: Canvas) {
        // The radius comes from the smaller side, so the circle fits views that are not square.
        val radio = min(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        val grosor = dp(context, 3).toFloat()
        val n = segs.size
        if (n > 0) {
            pincel.style = Paint.Style.STROKE; pincel.strokeWidth = grosor
            pincel.strokeCap = Paint.Cap.ROUND
            // Inset by half the stroke so the ring stays inside the view.
            caja.set(cx - radio + grosor / 2, cy - radio + grosor / 2,
                cx + radio - grosor / 2, cy + radio - grosor / 2)
            // With n = 4, sweep is 90° and each arc covers 80° starting 5° into its slot; a single
            // segment is a full circle with no gap.
            val hueco = if (n > 1) 10f else 0f   // separación entre segmentos
            val sweep = 360f / n
            for (i in 0 until n) {
                pincel.color = if (segs[i]) 0xFFB0BEC5.toInt() else 0xFF2E7D32.toInt()
                cv.drawArc(caja, -90f + i * sweep + hueco / 2, sweep - hueco, false, pincel)
            }
            // Leaves the shared paint in fill style before it goes to Avatar.pintar.
            pincel.style = Paint.Style.FILL
        }
        // Shrinking by 2.1 strokes leaves a gap between the ring and the avatar.
        val r0 = if (n > 0) radio - grosor * 2.1f else radio
        Avatar.pintar(cv, pincel, cx, cy, r0, info, Avatar.foto(context, info) { invalidate() })
        if (mas) {
            // Insignia "+" abajo a la derecha del avatar.
            val rg = radio * 0.32f
            // The center is offset by 0.68 of the radius on both axes; the outer circle, 2 dp
            // wider in TARJETA, rings the badge.
            val dx = radio * 0.68f
            val gx = cx + dx; val gy = cy + dx
            pincel.style = Paint.Style.FILL
            pincel.color = TARJETA
            cv.drawCircle(gx, gy, rg + dp(context, 2), pincel)
            pincel.color = 0xFF2E7D32.toInt()
            cv.drawCircle(gx, gy, rg, pincel)
            pincel.color = 0xFFFFFFFF.toInt()
            pincel.textAlign = Paint.Align.CENTER
            pincel.textSize = rg * 1.7f
            pincel.isFakeBoldText = true
            // The baseline is lowered by 0.6 of the badge radius to roughly center the glyph.
            cv.drawText("+", gx, gy + rg * 0.6f, pincel)
            pincel.isFakeBoldText = false
        }
    }
}
