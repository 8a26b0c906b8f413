/*
 * Android view that shows one die. Setting valor updates the accessibility text and redraws,
 * elegido redraws, and usado sets the alpha. onDraw centres a square in the view and hands it to
 * pintarDado together with the view's own paint and rect.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Vista nativa de un dado 3D. 0..6; 0 = espacio vacío (slot sin tirar). */
class DadoVista(c: Context) : View(c) {
    var valor = 0
        set(v) { field = v; contentDescription = if (v in 1..6) "Dado: $v" else null; invalidate() }
    var elegido = false; set(v) { field = v; invalidate() }   // halo de selección
    var usado = false                                         // atenuado al 30% (inutilizado)
    set(v) { field = v; alpha = if (v) .3f else 1f }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val caja = RectF()

    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }        // sombra difusa del cuerpo

    override fun onDraw(cv: Canvas) {
        if (valor !in 1..6) return                          // 0 = espacio vacío (slot sin tirar)
        // The side is the shorter edge. For example, a 100×60 view gives L=60 and pad=4.8, so a
        // 50.4 square is drawn at x=24.8 and y=3.36, raised by 1.44 to leave room for the shadow
        // below.
        val L = minOf(width, height).toFloat()
        val pad = L * .08f
        pintarDado(cv, p, caja, (width - (L - 2 * pad)) / 2f, (height - (L - 2 * pad)) / 2f - pad * .3f,
            L - 2 * pad, valor, elegido)
    }
}
