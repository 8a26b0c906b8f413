/*
 * A view that shows one animal drawn by DinoDibujo, still or moving, on an optional tinted background. Declared for
 * the build; the body comes with the park's issue.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.view.View

/**
 * Un animal dibujado en su propia vista.
 */
class DinoDibujoVista(c: Context, private val esp: String, private val quieto: Boolean = false,
                      private val color: Int = 0) : View(c) {
    override fun onDraw(cv: Canvas): Unit =
        TODO("issue 16: draw esp with DinoDibujo on a rounded background of color (none when 0), animated unless quieto")
}
