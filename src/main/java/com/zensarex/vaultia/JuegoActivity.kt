/*
 * Draws a figure with Canvas primitives, scaled to t and centred on (cx, cy); a single Paint is
 * restyled between layers, so the drawing order decides what covers what.
 */
package com.zensarex.vaultia

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

fun dibujarOca(cv: Canvas, cx: Float, cy: Float, t: Float) {
    // Shapes use a 10 × 10 grid of units u starting at the corner x0, y0, so t = 100 gives u = 10
    // and a box from cx - 50 to cx + 50.
    val u = t / 10f
    val x0 = cx - 5 * u; val y0 = cy - 5 * u
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    p.color = 0xFFFF8F00.toInt(); p.style = Paint.Style.STROKE
    p.strokeWidth = 0.7f * u; p.strokeCap = Paint.Cap.ROUND
    cv.drawLine(x0 + 4.6f * u, y0 + 7.6f * u, x0 + 4.3f * u, y0 + u * 9.3f, p)
    cv.drawLine(x0 + 6.2f * u, y0 + 7.6f * u, x0 + 6.3f * u, y0 + u * 9.3f, p)
    cv.drawLine(x0 + 3.6f * u, y0 + 9.3f * u, x0 + 4.9f * u, y0 + u * 9.3f, p)
    cv.drawLine(x0 + 5.7f * u, y0 + 9.3f * u, x0 + 7.0f * u, y0 + u * 9.3f, p)
    val cuerpo = RectF(x0 + 2.6f * u, y0 + 4.6f * u, x0 + 8.6f * u, y0 + 8.2f * u)
    // Builds a closed polygon from x, y pairs given in grid units, so pts needs an even count of
    // at least two.
    fun ruta(vararg pts: Float): Path {
        val r = Path(); r.moveTo(x0 + pts[0] * u, y0 + pts[1] * u)
        var i = 2; while (i < pts.size) { r.lineTo(x0 + pts[i] * u, y0 + pts[i + 1] * u); i += 2 }
        r.close(); return r
    }
    val aleta = ruta(7.8f, 5.2f, 9.8f, 4.4f, 8.8f, 6.6f)
    val ala = ruta(2.3f, 1.8f, 3.6f, 1.8f, 4.4f, 5.4f, 3.0f, 5.6f)
    p.style = Paint.Style.STROKE; p.strokeWidth = 0.9f * u; p.color = 0xFF37474F.toInt()
    p.strokeJoin = Paint.Join.ROUND
    // The shapes are stroked first and then filled with the same geometry, which leaves only the
    // outer half of the stroke visible as an outline.
    cv.drawOval(cuerpo, p); cv.drawPath(aleta, p); cv.drawPath(ala, p)
    cv.drawCircle(x0 + 2.9f * u, y0 + 1.9f * u, 1.3f * u, p)
    p.style = Paint.Style.FILL; p.color = 0xFFFFFFFF.toInt()
    cv.drawOval(cuerpo, p); cv.drawPath(aleta, p); cv.drawPath(ala, p)
    cv.drawCircle(x0 + 2.9f * u, y0 + 1.9f * u, 1.3f * u, p)
    p.color = 0xFFCFD8DC.toInt()
    cv.drawOval(RectF(x0 + 4.6f * u, y0 + 5.3f * u, x0 + 7.9f * u, y0 + 7.1f * u), p)
    p.color = 0xFFFF8F00.toInt()
    cv.drawPath(ruta(1.8f, 1.5f, 0.1f, 2.2f, 1.8f, 2.7f), p)
    p.color = 0xFF000000.toInt(); cv.drawCircle(x0 + 2.6f * u, y0 + 1.6f * u, 0.32f * u, p)
}

/**
 * Pantalla de una partida de cualquier juego: reto, jugadas, turnos, ausencias y resultado.
 * Extras: "conv" (Int, -1 contra la máquina), "partida" (id), "aceptarSolo" (Boolean).
 */
class JuegoActivity : Segura() {
    /** Id de la partida que se muestra. */
    var id: String? = null
    /** Reloj de las tiradas animadas (los Runnable de Parchís, Oca y Fincas). */
    val relojDado = android.os.Handler(android.os.Looper.getMainLooper())
    var tirando = false
    var tirado = false
    /** Movimientos [clave, ficha] ya elegidos en la tirada de Parchís. */
    var elegidos = org.json.JSONArray()
    var dadoSel: Int? = null
    var fichaSel = -1

    override fun construir(): Unit =
        TODO("issue 12: read the extras, create or load the partida and build the game screen")

    fun pintar(forzar: Boolean): Unit =
        TODO("issue 12: reload the partida and rebuild the board, unless unchanged and not forzar")

    fun mandar(m: org.json.JSONObject?): Unit =
        TODO("issue 12: send the game message (null = illegal move) and process it on success")

    companion object {
        fun abrir(a: android.app.Activity, conv: Int, juego: String? = null, id: String? = null,
                  cuentas: IntArray? = null, par: Boolean = false, meta: Int = -1): Unit =
            TODO("issue 12: open partida id, or challenge cuentas to a new game of juego in conv")
    }
}
