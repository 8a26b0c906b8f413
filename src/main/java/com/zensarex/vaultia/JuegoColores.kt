/*
 * JuegoActivity's part for Colores: the table (ArenaColoresVista, in the colour that is asked for,
 * with the deck) and the top card on it; below, my hand as plain cards, each one its colour with
 * its value (Colores.texto), dimmed when it can't go. A card goes out as {j} ({j, col} for a wild
 * card, asking the colour); Robar {robar} and, after drawing one that fits, Pasar {pasar}.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** Una carta de Colores: su color (los comodines, oscuros) y su valor. */
private fun JuegoActivity.cartaColores(c: String, alto: Int): TextView =
    texto(Colores.texto(c), alto * 0.16f, 0xFFFFFFFF.toInt(), true).apply {
        gravity = Gravity.CENTER
        background = fondo(Colores.COLOR[c[0]] ?: 0xFF263238.toInt(), 8, 0xFFFFFFFF.toInt())
        layoutParams = LinearLayout.LayoutParams(dp(alto * 2 / 3), dp(alto)).apply { marginEnd = dp(4) }
    }

fun JuegoActivity.colores(p: JSONObject, s: JSONObject, nueva: Boolean) {
    val yo = p.optInt("yo")
    val toca = Juegos.meToca(p) && yo !in Colores.fuera(s)
    if (nueva) sonar("carta")
    val color = s.optString("color").firstOrNull() ?: 'r'
    val mesa = FrameLayout(this)
    mesa.addView(ArenaColoresVista(this, Colores.COLOR[color] ?: 0, s.optInt("dir", 1), s.getJSONArray("mazo").length(), 0.5f))
    mesa.addView(cartaColores(Colores.arriba(s), 96).apply { contentDescription = "Arriba: " + Colores.arriba(s) },
        FrameLayout.LayoutParams(dp(64), dp(96), Gravity.CENTER))
    aLoAncho(mesa, 0.6f)
    val n = Colores.jugadores(s)
    caja.addView(texto("Pide ${Colores.NOMBRE_COLOR[color]}" + (if (n > 2) " · sentido ${if (s.optInt("dir", 1) > 0) "→" else "←"}" else "") +
        "\n" + (0 until n).filter { it != yo }.joinToString(" · ") { j ->
            "${Juegos.nombreJugador(p, j)}: " + if (j in Colores.fuera(s)) "fuera" else "${Colores.mano(s, j).size} cartas"
        }, 14f, TEXTO), lp(abajo = 6))
    if (yo in Colores.fuera(s)) return
    val mano = Colores.mano(s, yo)
    val robada = s.optBoolean("robada")
    val fila = LinearLayout(this)
    mano.forEachIndexed { i, c ->
        val vale = toca && Colores.jugable(s, c) && (!robada || i == mano.lastIndex)
        fila.addView(cartaColores(c, 84).apply {
            contentDescription = "carta $i"
            alpha = if (vale || !toca) 1f else 0.4f
            if (vale) setOnClickListener { echar(p, i, c) }
        })
    }
    caja.addView(HorizontalScrollView(this).apply { addView(fila) }, lp(abajo = 6))
    if (!toca) return
    caja.addView(texto(if (robada) "Puedes echar la que has robado o pasar." else "Toca una carta que vaya, o roba.", 13.5f, MUTE))
    if (robada) jugada("Pasar") { Juegos.jugar(p, JSONObject().put("pasar", true)) }
    else jugada("Robar") { Juegos.jugar(p, JSONObject().put("robar", true)) }
}

private fun JuegoActivity.echar(p: JSONObject, i: Int, c: String) {
    val m = { col: String? -> mandar(Juegos.jugar(p, JSONObject().put("j", i).apply { col?.let { put("col", it) } })) }
    if (!c.startsWith("W")) return m(null)
    val cols = Colores.NOMBRE_COLOR.keys.toList()
    AlertDialog.Builder(this).setTitle("¿Qué color pides?")
        .setItems(cols.map { Colores.NOMBRE_COLOR[it]!!.replaceFirstChar { l -> l.uppercase() } }.toTypedArray()) { _, k -> m(cols[k].toString()) }.show()
}
