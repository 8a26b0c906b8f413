/*
 * Draws a card-table scene. It fills the view with a radial gradient built from `color`, draws a
 * dashed ring centred horizontally at the fraction `cy` of the height, and places a marker picked
 * by the sign of `sentido` at the ring's upper right. A deck sits left of the ring, labelled with
 * `mazo`. One shared Paint is reused for every step, so each step resets the shader, path effect
 * or shadow it set before the next one draws. All sizes scale by the screen density.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

class ArenaColoresVista(c: Context, private val color: Int,
                        private val sentido: Int, private val mazo: Int,
                        private val cy: Float)
    : View(c) {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val d = resources.displayMetrics.density

    init {
        // Software rendering keeps the shadow layer under the deck rectangle visible, since
        // hardware acceleration ignores shadow layers on shapes on older Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        contentDescription = "Mesa de Colores"
    }

    /**
     * Linear blend per channel, from `a` at t=0 to `b` at t=1, always opaque. For example, red 200
     * blended toward white at 0.18 gives 200·0.82 + 255·0.18 ≈ 209.
     */
    private fun mezcla(a: Int, b: Int, t: Float): Int =
        Color.rgb(
            (Color.red(a) * (1 - t) + Color.red(b) * t).toInt(),
            (Color.green(a) * (1 - t) + Color.green(b) * t).toInt(),
            (Color.blue(a) * (1 - t) + Color.blue(b) * t).toInt()
        )

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val cx = w / 2f
        // `cy` is a fraction of the height, so 0.4 on a 1000 px view gives 400 px.
        val cyPx = h * cy

        // Fondo con degradado radial del color de la mesa
        p.shader = RadialGradient(
            cx, cyPx, maxOf(w, h) * 0.65f,
            mezcla(color, -0x1, 0.18f),
            mezcla(color, -0x1000000, 0.45f),
            Shader.TileMode.CLAMP
        )
        p.style = Paint.Style.FILL
        cv.drawRect(0f, 0f, w, h, p)
        // Clearing the shader stops the ring, text and deck from being filled with the gradient.
        p.shader = null

        // Anillo discontinuo con la flecha del sentido
        val rAnillo = 78 * d
        p.style = Paint.Style.STROKE
        p.strokeWidth = 4.5f * d
        p.color = 0x8CFFFFFF.toInt()
        p.pathEffect = DashPathEffect(floatArrayOf(15 * d, 10 * d), 0f)
        cv.drawCircle(cx, cyPx, rAnillo, p)
        // Dropping the dash effect keeps the marker and deck shapes solid.
        p.pathEffect = null
        p.style = Paint.Style.FILL
        p.color = -0x1
        p.textAlign = Paint.Align.CENTER
        p.isFakeBoldText = true
        p.textSize = 26 * d
        cv.drawText(if (sentido >= 0) "" else "",
            cx + rAnillo * 0.95f, cyPx - rAnillo * 0.62f, p)

        // Mazo a la izquierda del anillo
        val ancho = 46 * d
        val alto = ancho * 1.45f
        // The deck's centre sits 60 dp left of the ring's left edge. With a width of 46 dp, its
        // height is about 66.7 dp.
        val xMazo = cx - rAnillo - 60 * d - ancho / 2
        val yMazo = cyPx - alto / 2
        p.color = -0xDEDEDF
        p.setShadowLayer(5 * d, 0f, 3f * d, 0x66000000)
        cv.drawRoundRect(RectF(xMazo, yMazo, xMazo + ancho, yMazo + alto),
            6 * d, 6 * d, p)
        // Clearing the shadow keeps the inner outline and the label from casting a shadow.
        p.clearShadowLayer()
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2f * d
        p.color = -0x1
        cv.drawRoundRect(RectF(xMazo + 3 * d, yMazo + 3 * d,
            xMazo + ancho - 3 * d, yMazo + alto - 3 * d), 5 * d, 5 * d, p)

        // Puntos de color en cuadrícula de 2x2 sobre el reverso del mazo
        p.style = Paint.Style.FILL
        intArrayOf().forEachIndexed { i, col ->
            p.color = col
            val dx = (i % 2 - 0.5f) * ancho * 0.3f
            val dy = (i / 2 - 0.5f) * ancho * 0.3f
            cv.drawCircle(xMazo + ancho / 2 + dx, yMazo + alto / 2 + dy,
                ancho * 0.13f, p)
        }
        p.isFakeBoldText = false
        p.textSize = 11 * d
        p.color = 0xE6FFFFFF.toInt()
        cv.drawText("mazo · $mazo", xMazo + ancho / 2, yMazo + alto + 14 * d, p)
    }
}
