/*
 * Paints a shaded, spotted and possibly cracked egg on a Canvas. Two colour helpers blend a colour
 * toward white or scale it toward black, and huevo uses them for the gradient and the spots. The
 * two Paint objects are shared by every call, so huevo sets the shader or colour before each draw
 * and clears the shader afterwards. Each cv.save in huevo is matched by a cv.restore, so the
 * canvas is left as it was found.
 */
package com.zensarex.vaultia

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.random.Random

/**
 * Pinta un huevo sobre un Canvas. Sin más estado que las pinturas que
 * reutiliza entre llamadas.
 */
object HuevoPintor {
    /**
     * Each channel moves toward 255 by the fraction f. For example, red 100 with f .35 gives 100 +
     * 155 × .35 = 154.25, which becomes 154. The result is opaque because Color.rgb drops alpha.
     */
    fun aclarar(c: Int, f: Float): Int = Color.rgb(
        (Color.red(c) + ((255 - Color.red(c)) * f)).toInt(),
        (Color.green(c) + ((255 - Color.green(c)) * f)).toInt(),
        (Color.blue(c) + ((255 - Color.blue(c)) * f)).toInt(),
    )

    /**
     * Each channel is scaled by f, so a channel of 200 with f .55 becomes 110. The result is
     * opaque.
     */
    fun oscurecer(c: Int, f: Float): Int = Color.rgb(
        (Color.red(c) * f).toInt(), (Color.green(c) * f).toInt(), (Color.blue(c) * f).toInt(),
    )

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linea = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    /**
     * Un huevo girado sobre su base: halo amarillo opcional, sombra de apoyo,
     * relleno degradado (blanco → claro → color → oscuro), manchas que dependen
     * de la semilla y hasta dos grietas según [grietas].
     */
    fun huevo(
        cv: Canvas, cx: Float, base: Float, w: Float, color: Int, grietas: Int,
        giro: Float, brillo: Float, semilla: Int, d: Float,
    ) {
        // The height is 1.28 times the width, and the rotation pivots on the base point, so the
        // egg tilts around where it touches the ground.
        val h = w * 1.28f
        cv.save(); cv.rotate(giro, cx, base)
        if (brillo > 0f) { // halo de brillo
            // The halo's alpha is brillo × 200, so brillo 1 gives 200. The halo fades to fully
            // transparent at 1.3 widths from the egg's centre.
            fillPaint.shader = RadialGradient(
                cx, base - h / 2, 1.3f * w,
                intArrayOf(((brillo * 200).toInt() shl 24) or 0xFFEB3B, 0x00FFEB3B),
                null, Shader.TileMode.CLAMP,
            )
            cv.drawCircle(cx, base - h / 2, 1.3f * w, fillPaint); fillPaint.shader = null
        }
        val r = RectF(cx - w / 2, base - h, cx + w / 2, base)
        // Two cubic curves run from the top down to the base and back. Their control points sit
        // 2–5% of the width outside the bounding rect, which gives the egg its rounded sides.
        val ov = Path().apply {
            moveTo(cx, r.top)
            cubicTo(r.right + w * .05f, r.top, r.right + w * .02f, base - h * .08f, cx, base)
            cubicTo(
                r.left - w * .02f, base - h * .08f, r.left - w * .05f, r.top, cx,
                r.top,
            )
            close()
        }
        fillPaint.color = 0x33000000 // sombra de apoyo
        // The contact shadow is drawn before the body so the egg covers its upper half. The height
        // of the shadow scales with d.
        cv.drawOval(RectF(cx - w * .45f, base - 3 * d, cx + w * .45f, base + 4 * d), fillPaint)
        fillPaint.shader = RadialGradient( // blanco → color aclarado → color puro → sombra
            cx - w * .18f, r.top + h * .3f, .95f * w,
            intArrayOf(0xFFFFFFFF.toInt(), aclarar(color, .35f), color, oscurecer(color, .55f)),
            floatArrayOf(0f, .12f, .55f, 1f), Shader.TileMode.CLAMP,
        )
        cv.drawPath(ov, fillPaint); fillPaint.shader = null
        // The clip keeps the spots inside the shell. The matching restore drops the clip but keeps
        // the rotation from the outer save.
        cv.save(); cv.clipPath(ov)
        val rg = Random(semilla) // misma semilla, mismas manchas
        // The spots are the colour darkened to half, with its alpha replaced by 0x55 for
        // translucency.
        fillPaint.color = 0x55000000 or (oscurecer(color, .5f) and 0xFFFFFF)
        // Each spot takes four random numbers in a fixed order, so a given seed always gives the
        // same six spots. The width and height are set inside also because the rect is built with
        // a zero right and bottom.
        repeat(6) {
            cv.drawOval(
                RectF(cx - w / 2 + rg.nextFloat() * w * .8f, r.top + h * .2f + rg.nextFloat() * h * .65f,
                    0f, 0f).also { o ->
                    o.right = o.left + w * (0.08f + rg.nextFloat() * 0.10f)
                    o.bottom = o.top + w * (0.06f + rg.nextFloat() * 0.08f)
                },
                fillPaint,
            )
        }
        cv.restore()
        if (grietas > 0) {
            // The stroke width grows with grietas: 1 gives 2.6 × d and 2 gives 3.6 × d.
            linea.color = 0xFF3E2723.toInt(); linea.strokeWidth = (1.6f + grietas) * d
            val yg = r.top + h * .45f
            val grieta = Path().apply {
                moveTo(r.left + w * .12f, yg); lineTo(r.left + w * .28f, yg - h * .06f)
                lineTo(r.left + w * .4f, yg + h * .04f); lineTo(r.left + w * .54f, yg - h * .08f)
                lineTo(r.left + w * .66f, yg + h * .03f); lineTo(r.left + w * .82f, yg - h * .05f)
            }
            cv.drawPath(grieta, linea)
            // The second branch starts at the third point of the main crack, so it forks from the
            // line.
            if (grietas > 1) cv.drawPath(
                Path().apply { // la segunda rama
                    moveTo(r.left + w * .4f, yg + h * .04f)
                    lineTo(r.left + w * .36f, yg + h * .18f); lineTo(r.left + w * .46f, yg + h * .26f)
                },
                linea,
            )
        }
        // This restores the save made before the rotation.
        cv.restore()
    }

}
