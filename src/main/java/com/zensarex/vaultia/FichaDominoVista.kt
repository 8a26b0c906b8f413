/*
 * Draws one domino tile as a view. The first two characters of ficha are read as the digits of its
 * two halves, and vale marks the tile as playable. onDraw fits two square faces, one above the
 * other, and leaves the painting to pintarFichaDomino.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// Una ficha de dominó como vista; «vale» indica que se puede poner.
class FichaDominoVista(c: Context, private val ficha: String, private val vale: Boolean) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // ficha must have at least two characters, since both the description and onDraw index
        // them.
        contentDescription = "Ficha ${ficha[0]} y ${ficha[1]}" + if (vale) ", se puede poner" else ""
    }
    override fun onDraw(cv: Canvas) {
        // The face side is the smaller of 78% of the width and 39% of the height; for example,
        // 100×300 gives min(78, 117) = 78 and a top offset of (300 − 156) / 2 = 72.
        val cara = minOf(width * 0.78f, height * 0.39f)
        pintarFichaDomino(cv, paint, rect,
            (width - cara) / 2f, (height - cara * 2f) / 2f, cara,
            ficha[0].digitToInt(), ficha[1].digitToInt(), true, if (vale) 1 else 0)
    }
}
