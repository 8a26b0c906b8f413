/*
 * Arranges children as a wheel. The first child is centred, and the others are spaced evenly on a
 * circle around it, starting at the top and going clockwise. onMeasure claims the full size it is
 * offered and lets each child take at most that. onLayout then picks a radius that keeps the
 * widest and tallest outer children within bounds.
 */
package com.zensarex.vaultia

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.cos
import kotlin.math.sin

/** Disposición en rueda: el primer hijo en el centro y el resto en círculo. */
class Rueda(c: Context) : ViewGroup(c) {
    override fun onMeasure(anchoMedida: Int, altoMedida: Int) {
        val ancho = MeasureSpec.getSize(anchoMedida)
        val alto = MeasureSpec.getSize(altoMedida)
        for (i in 0 until childCount) measureChild(getChildAt(i),
            MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(alto, MeasureSpec.AT_MOST))
        setMeasuredDimension(ancho, alto)
    }
    override fun onLayout(cambio: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val n = childCount
        if (n == 0) return
        val cx = (r - l) / 2
        val cy = (b - t) / 2
        val centro = getChildAt(0)
        centro.layout(cx - centro.measuredWidth / 2, cy - centro.measuredHeight / 2,
            cx + centro.measuredWidth / 2, cy + centro.measuredHeight / 2)
        if (n == 1) return

        val anchoMax = (1 until n).maxOfOrNull { getChildAt(it).measuredWidth } ?: 0
        val altoMax = (1 until n).maxOfOrNull { getChildAt(it).measuredHeight } ?: 0
        // For example, in a 400×300 view with outer children at most 100×50, the radius is
        // min(300, 250)/2 = 125. It drops to 0 when children exceed the view.
        val radio = (minOf((r - l) - anchoMax, (b - t) - altoMax) / 2).coerceAtLeast(0)

        for (i in 1 until n) {
            val v = getChildAt(i)
            // With five children, four sit on the ring at -90°, 0°, 90° and 180°. On screen that
            // is top, right, bottom and left.
            val ang = -Math.PI / 2 + 2 * Math.PI * (i - 1) / (n - 1)
            val px = cx + (radio * cos(ang)).toInt()
            val py = cy + (radio * sin(ang)).toInt()
            v.layout(px - v.measuredWidth / 2, py - v.measuredHeight / 2,
                px + v.measuredWidth / 2, py + v.measuredHeight / 2)
        }
    }
}
