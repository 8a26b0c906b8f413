/*
 * JuegoActivity's part for the Dominó: the table as one scrolling row between two (DominoMesaVista)
 * or, on its side or with 3-4 players, with the rivals around it (DominoMesaHVista); below, my hand
 * (FichaDominoVista, lit when it fits). A tile goes out as {f, lado} (asking the side when it fits
 * both ends), or {robar} / {pasa} when nothing fits.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import org.json.JSONObject

fun JuegoActivity.domino(p: JSONObject, s: JSONObject, nueva: Boolean) {
    val yo = p.optInt("yo")
    val toca = Juegos.meToca(p)
    val n = Domino.jugadores(s)
    if (horizontal || n > 2) aLoAncho(DominoMesaHVista(this, s, yo, nombres(p), avatares(p),
        if (Domino.parejas(s)) (yo + 2) % 4 else -1, 0), if (horizontal) 0.45f else 0.9f)
    else caja.addView(HorizontalScrollView(this).apply {
        addView(DominoMesaVista(this@domino, Domino.mesa(s), if (s.has("izq")) s.optInt("izq") else null, ancho()))
    }, lp(abajo = 8))
    if (nueva) sonar("carta")
    val pozo = s.getJSONArray("pozo").length()
    caja.addView(texto((0 until n).filter { it != yo }.joinToString(" · ") {
        "${Juegos.nombreJugador(p, it)}: ${Domino.mano(s, it).size} fichas" } + " · en el pozo, $pozo", 13.5f, MUTE), lp(abajo = 6))
    val mano = Domino.mano(s, yo)
    val fila = LinearLayout(this)
    mano.forEachIndexed { i, f ->
        val lados = Domino.lados(s, f)
        fila.addView(FichaDominoVista(this, f, toca && lados.isNotEmpty()).apply {
            if (toca) setOnClickListener { poner(p, s, i, lados) }
        }, LinearLayout.LayoutParams(dp(40), dp(80)).apply { marginEnd = dp(4) })
    }
    caja.addView(HorizontalScrollView(this).apply { addView(fila) }, lp(abajo = 6))
    if (!toca || Domino.puedeJugar(s, yo)) return
    if (pozo > 0) jugada("Robar del pozo") { Juegos.jugar(p, JSONObject().put("robar", true)) }
    else jugada("Pasar") { Juegos.jugar(p, JSONObject().put("pasa", true)) }
}

private fun JuegoActivity.poner(p: JSONObject, s: JSONObject, i: Int, lados: List<String>) {
    val m = { lado: String -> mandar(Juegos.jugar(p, JSONObject().put("f", i).put("lado", lado))) }
    val puntas = Domino.puntas(s)
    if (lados.size < 2 || puntas?.first == puntas?.second) return m(lados.firstOrNull() ?: "d")
    AlertDialog.Builder(this).setTitle("¿En qué punta?")
        .setItems(arrayOf("A la izquierda (el ${puntas!!.first})", "A la derecha (el ${puntas.second})")) { _, k -> m(lados[k]) }.show()
}
