/*
 * Fills its bounds with one color and lays parallelograms of the other color across them, all
 * clipped to a rounded rectangle.
 */
package com.zensarex.vaultia

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Rayas diagonales de dos colores. Se dibuja recortado a un rectángulo
 * redondeado para que no se salga.
 */
class RayasDrawable(
    private val claro: Int, private val oscuro: Int,
    private val ancho: Float, private val radio: Float
) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun draw(cv: Canvas) {
        val b = bounds
        val path = Path(); path.addRoundRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), radio, radio, Path.Direction.CW)
        cv.save(); cv.clipPath(path)
        p.color = claro; cv.drawRect(b, p)
        p.color = oscuro
        // Bandas inclinadas 45°.
        val alto = b.height().toFloat(); var x = b.left - alto
        while (x < b.right) {
            val banda = Path()
            banda.moveTo(x, b.bottom.toFloat()); banda.lineTo(x + ancho, b.bottom.toFloat())
            banda.lineTo(x + ancho + alto, b.top.toFloat()); banda.lineTo(x + alto, b.top.toFloat()); banda.close()
            cv.drawPath(banda, p)
            // Each band is ancho wide and is followed by a gap of the same width.
            x += ancho * 2
        }
        cv.restore()
    }
    /**
     * Alpha and color filters are ignored, so the drawable always paints its two colors unchanged.
     */
    override fun setAlpha(a: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
