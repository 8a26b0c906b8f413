/*
 * Arranges children left to right in rows and moves a child to a new row when it would pass the
 * width; onMeasure and onLayout apply the same wrap rule, so the laid-out rows match the measured
 * height.
 */
package com.zensarex.vaultia

import android.content.Context
import android.view.View
import android.view.ViewGroup

// Acomoda los hijos en filas: los que no caben pasan a la siguiente fila.
class FlowLayout(c: Context) : ViewGroup(c) {
    private val hueco = dp(c, 6)

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val ancho = MeasureSpec.getSize(wSpec)
        var x = 0; var y = 0; var altoFila = 0
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            measureChild(v, MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // The x > 0 check keeps a child wider than the row on a row of its own. Example: width
            // 100, gap 6, widths 60 and 50: the second starts at 66, and 116 > 100, so it wraps.
            if (x > 0 && x + v.measuredWidth > ancho) { y += altoFila + hueco; x = 0; altoFila = 0 }
            x += v.measuredWidth + hueco; altoFila = maxOf(altoFila, v.measuredHeight)
        }
        // The height is the rows plus the gaps between them, with no trailing gap.
        setMeasuredDimension(ancho, y + altoFila)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val ancho = r - l
        var x = 0; var y = 0; var altoFila = 0
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            if (x > 0 && x + v.measuredWidth > ancho) { y += altoFila + hueco; x = 0; altoFila = 0 }
            v.layout(x, y, x + v.measuredWidth, y + v.measuredHeight)
            x += v.measuredWidth + hueco; altoFila = maxOf(altoFila, v.measuredHeight)
        }
    }
}
