/*
 * Draws one animal of a species on a Canvas, for the enclosures, the gym, the duels and DinoDibujoVista. A plain
 * placeholder: one solid shape in the species' colour (a body with its head on the side it faces), bobbing while it
 * walks, slower for the snails.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.abs
import kotlin.math.sin

/**
 * El dibujo de un animal: centrado en cx con los pies en suelo.
 */
object DinoDibujo {
    // Se pinta en cada fotograma: la pintura y el trazo se reutilizan.
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val forma = Path()

    fun pintar(c: Context, cv: Canvas, esp: String, cx: Float, suelo: Float, ancho: Float, fase: Float,
               anda: Boolean, izq: Boolean) {
        val alto = ancho * 0.62f
        // al andar da saltitos; los caracoles (tipo m) apenas se mueven
        val salto = if (anda) abs(sin(fase)) * alto * (if (Dino.esp(esp).optString("tipo") == "m") 0.02f else 0.08f) else 0f
        val y = suelo - salto
        forma.reset()
        forma.addOval(cx - ancho * 0.40f, y - alto * 0.70f, cx + ancho * 0.22f, y, Path.Direction.CW)
        forma.addCircle(cx + ancho * 0.28f, y - alto * 0.72f, alto * 0.26f, Path.Direction.CW)
        p.color = Dino.color(esp)
        cv.save()
        if (izq) cv.scale(-1f, 1f, cx, y)
        cv.drawPath(forma, p)
        cv.restore()
    }
}
