/*
 * Draws one animal of a species on a Canvas, for the enclosures, the gym, the duels and DinoDibujoVista. Declared for
 * the build; the body comes with the park's issue.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas

/**
 * El dibujo de un animal: centrado en cx con los pies en suelo.
 */
object DinoDibujo {
    fun pintar(c: Context, cv: Canvas, esp: String, cx: Float, suelo: Float, ancho: Float, fase: Float,
               anda: Boolean, izq: Boolean): Unit =
        TODO("issue 16: draw species esp ancho wide with its feet on suelo at cx, stepping by fase when anda, mirrored when izq")
}
