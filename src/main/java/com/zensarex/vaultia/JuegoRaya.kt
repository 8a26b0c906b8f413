/*
 * JuegoActivity's part for Tres en raya (3 × 3, m = the cell 0..8) and Cuatro en raya (6 × 7, row 0
 * on top, m = the column 0..6), and the plain grid of square cells that these boards (and the fleet)
 * are drawn with: rejilla(filas, columnas, anchoPx, celda, alTocar), each cell a TextView whose
 * contentDescription is "casilla i".
 */
package com.zensarex.vaultia

import android.view.Gravity
import android.widget.LinearLayout
import org.json.JSONObject

/** Una cuadrícula de casillas cuadradas; celda(i) da el texto y el fondo de la casilla i (por filas). */
fun JuegoActivity.rejilla(filas: Int, columnas: Int, anchoPx: Int, celda: (Int) -> Pair<String, Int>,
                          alTocar: ((Int) -> Unit)? = null): LinearLayout {
    val lado = anchoPx / columnas
    val t = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
    for (f in 0 until filas) {
        val fila = LinearLayout(this).apply { gravity = Gravity.CENTER_HORIZONTAL }
        for (c in 0 until columnas) {
            val i = f * columnas + c
            val (txt, color) = celda(i)
            fila.addView(texto(txt, lado * 0.42f / resources.displayMetrics.scaledDensity, TEXTO, true).apply {
                gravity = Gravity.CENTER; background = fondo(color, 4, LINEA); contentDescription = "casilla $i"
                alTocar?.let { f -> setOnClickListener { f(i) } }
            }, LinearLayout.LayoutParams(lado - 2, lado - 2).apply { setMargins(1, 1, 1, 1) })
        }
        t.addView(fila)
    }
    return t
}

fun JuegoActivity.enRaya(p: JSONObject, s: JSONObject) {
    val tres = p.optString("juego") == "tres"
    val tab = s.optString("tab")
    val linea = s.optJSONArray("linea").enteros().toSet()
    val toca = Juegos.meToca(p)
    val columnas = if (tres) 3 else 7
    caja.addView(rejilla(if (tres) 3 else 6, columnas, ancho(), { i ->
        val ficha = when (tab.getOrNull(i)) { 'X' -> "❌"; 'O' -> "⭕"; 'R' -> "🔴"; 'A' -> "🟡"; else -> "" }
        ficha to when { i in linea -> 0xFFA5D6A7.toInt(); i == s.optInt("ultima", -1) -> 0xFFFFF59D.toInt(); else -> TARJETA }
    }, if (toca) { i -> mandar(Juegos.jugar(p, if (tres) i else i % columnas)) } else null), lp(abajo = 8))
    if (toca) caja.addView(texto(if (tres) "Toca una casilla libre." else "Toca una columna para dejar caer tu ficha.", 14f, MUTE))
}
