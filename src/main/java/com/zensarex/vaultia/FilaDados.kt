package com.zensarex.vaultia

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/** Fila de dados según la tirada. [ladoDp] permite dados más grandes en modo grande. */
class FilaDados(
    c: Context,
    private val ladoDp: Int = 72,
) : LinearLayout(c) {

    val dados = mutableListOf<DadoVista>()
    // Se avisa cada vez que cambian los dados.
    var alCambiar: (() -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun valores(): List<Int> = dados.filter { it.visibility == View.VISIBLE }.map { it.valor }
    fun giros(): List<Float> = dados.filter { it.visibility == View.VISIBLE }.map { it.rotation }

    /** Pone la tirada. */
    fun poner(valores: List<Int>) {
        while (dados.size < valores.size) {
            val d = DadoVista(context)
            val px = (ladoDp * resources.displayMetrics.density).toInt()
            addView(d, LayoutParams(px, px).apply { setMargins(px / 7, 0, px / 7, 0) })
            dados.add(d)
        }
        dados.forEachIndexed { i, d ->
            d.valor = valores.getOrElse(i) { 0 }
            d.visibility = if (i < valores.size) View.VISIBLE else View.GONE
        }
        alCambiar?.invoke()
    }

    /** Agita los dados: inclina cada uno unos grados según la vuelta. */
    fun agitar(vuelta: Int) {
        dados.forEachIndexed { i, d ->
            val grados = ((vuelta * 37 + i * 53) % 50) - 25
            d.rotation = grados.toFloat()
        }
        alCambiar?.invoke()
    }

    /** Deja los dados otra vez enderezados. */
    fun quietos() {
        dados.forEach { it.rotation = 0f }
        alCambiar?.invoke()
    }
}
