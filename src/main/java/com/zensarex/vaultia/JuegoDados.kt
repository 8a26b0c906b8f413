/*
 * JuegoActivity's part for Póker de dados: the five dice (FilaDados); on my turn, after the first
 * roll, a tap on a die keeps it or lets it go ({tirar: [true = keep × 5]}, three rolls at most),
 * and the sheet of the 11 boxes, one row per box with everyone's score, offers the free ones with
 * what the dice would score there ({apuntar: c}).
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

fun JuegoActivity.dados(p: JSONObject, s: JSONObject, nueva: Boolean) {
    val yo = p.optInt("yo")
    val toca = Juegos.meToca(p) && yo !in PokerDados.fuera(s)
    val tiradas = s.optInt("tiradas")
    val d = PokerDados.dados(s)
    if (nueva && tiradas > 0) sonar("dado")
    val clave = "guardar:" + p.optInt("n")
    val guardar = apuntes.getOrPut(clave) { BooleanArray(5) } as BooleanArray
    val fila = FilaDados(this, 52)
    fila.poner(d)
    fila.dados.forEachIndexed { i, dv ->
        dv.elegido = guardar[i]
        if (toca && tiradas in 1..2) dv.setOnClickListener { guardar[i] = !guardar[i]; dv.elegido = guardar[i] }
    }
    caja.addView(fila, lp(abajo = 6))
    val n = PokerDados.jugadores(s)
    if (toca) {
        caja.addView(texto(when (tiradas) {
            0 -> "Te toca: tira los dados."
            3 -> "Ya no quedan tiradas: apunta la jugada en una casilla."
            else -> "Toca los dados que guardas y vuelve a tirar, o apunta la jugada."
        }, 14f, MUTE))
        if (tiradas < 3) jugada("🎲  Tirar (${tiradas + 1}ª de 3)") { Juegos.jugar(p, JSONObject().put("tirar", JSONArray(guardar.toList()))) }
    }
    caja.addView(seccion("La hoja"))
    val hojas = (0 until n).map { PokerDados.hoja(s, it) }
    PokerDados.CASILLAS.forEachIndexed { c, nombre ->
        val libre = toca && tiradas > 0 && hojas[yo][c] < 0
        val t = "$nombre (${PokerDados.AYUDA[c]}): " + (0 until n).joinToString(" · ") { j ->
            "${Juegos.nombreJugador(p, j)} " + hojas[j][c].let { if (it < 0) "—" else "$it" }
        } + if (libre) "  ›  apuntar ${PokerDados.puntos(d, c)}" else ""
        caja.addView(texto(t, 13.5f, if (libre) ACENTO else TEXTO, libre).apply {
            contentDescription = "casilla $c"
            if (libre) setOnClickListener { mandar(Juegos.jugar(p, JSONObject().put("apuntar", c))) }
        }, lp(abajo = 4))
    }
    caja.addView(texto("Total: " + (0 until n).joinToString(" · ") { "${Juegos.nombreJugador(p, it)} ${PokerDados.total(s, it)}" }, 14.5f, TEXTO, true))
}
