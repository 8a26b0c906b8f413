/*
 * JuegoActivity's part for Ajedrez and Damas: the 8 × 8 board on the shared grid (rejilla), turned
 * round for the player with black, so that my side is always at the bottom. Chess: tap a piece to
 * see where it goes, then the square ({de, a}, and the piece asked for on promotion, {p}). Draughts:
 * tap the piece and each square of its way until the path is a whole legal move ({c: path}); only
 * the moves that take the most pieces are offered (Damas.jugadas).
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

private val CLARA = 0xFFF0D9B5.toInt()
private val OSCURA = 0xFFB58863.toInt()
private val ELEGIDA = 0xFFFFF59D.toInt()
private val DESTINO = 0xFFA5D6A7.toInt()
private val ULTIMA = 0xFFE6EE9C.toInt()

/** El tablero de 8 × 8 desde mi lado: celda(i) y alTocar(i) reciben la casilla del estado. */
private fun JuegoActivity.tablero8(yo: Int, celda: (Int) -> Pair<String, Int>, alTocar: ((Int) -> Unit)?) {
    val sq = { d: Int -> if (yo == 1) 63 - d else d }
    caja.addView(rejilla(8, 8, ancho(), { celda(sq(it)) }, alTocar?.let { f -> { d: Int -> f(sq(d)) } }), lp(abajo = 8))
}

private fun fondo8(i: Int) = if ((i / 8 + i % 8) % 2 == 0) CLARA else OSCURA

fun JuegoActivity.ajedrez(p: JSONObject, s: JSONObject) {
    val yo = p.optInt("yo")
    val toca = Juegos.meToca(p)
    val tab = s.optString("tab")
    val clave = "ajedrez:" + p.optInt("n")
    val sel = apuntes[clave] as? Int ?: -1
    val movs = if (toca) Ajedrez.legales(s, yo) else emptyList()
    val destinos = movs.filter { it.de == sel }.map { it.a }.toSet()
    val ult = s.optJSONObject("ult")
    tablero8(yo, { i ->
        (Ajedrez.SIMBOLO[tab[i]] ?: "") to when {
            i == sel -> ELEGIDA
            i in destinos -> DESTINO
            ult != null && (i == ult.optInt("de", -1) || i == ult.optInt("a", -1)) -> ULTIMA
            else -> fondo8(i)
        }
    }, if (!toca) null else { i ->
        val corona = movs.filter { it.de == sel && it.a == i }
        when {
            corona.isEmpty() -> { if (movs.any { it.de == i }) apuntes[clave] = i else apuntes.remove(clave); pintar(true) }
            corona.first().corona == null -> mandar(Juegos.jugar(p, JSONObject().put("de", sel).put("a", i)))
            else -> AlertDialog.Builder(this).setTitle("¿En qué corona el peón?")
                .setItems(arrayOf("Dama", "Torre", "Alfil", "Caballo")) { _, k ->
                    mandar(Juegos.jugar(p, JSONObject().put("de", sel).put("a", i).put("p", "QRBN"[k].toString())))
                }.show()
        }
    })
    caja.addView(texto("Llevas las " + (if (yo == 0) "blancas" else "negras") +
        (if (toca) (if (sel < 0) ". Toca una pieza para moverla." else ". Toca la casilla verde a la que va.") else "."), 14f, MUTE))
}

fun JuegoActivity.damas(p: JSONObject, s: JSONObject) {
    val yo = p.optInt("yo")
    val toca = Juegos.meToca(p)
    val tab = s.optString("tab")
    val clave = "damas:" + p.optInt("n")
    @Suppress("UNCHECKED_CAST")
    val camino = apuntes[clave] as? List<Int> ?: emptyList()
    val caminos = if (toca) Damas.jugadas(tab, yo) else emptyList()
    val siguen = caminos.filter { it.size > camino.size && it.take(camino.size) == camino }
    val proximas = if (camino.isEmpty()) siguen.map { it[0] }.toSet() else siguen.map { it[camino.size] }.toSet()
    val ult = s.optJSONObject("ult")?.optJSONArray("c").enteros().toSet()
    tablero8(yo, { i ->
        when (tab[i]) { 'b' -> "⚪"; 'n' -> "⚫"; 'B' -> "♕"; 'N' -> "♛"; else -> "" } to when {
            i in camino -> ELEGIDA
            camino.isNotEmpty() && i in proximas -> DESTINO
            i in ult -> ULTIMA
            else -> fondo8(i)
        }
    }, if (!toca) null else { i ->
        val nuevo = camino + i
        when {
            i in proximas && nuevo in caminos -> mandar(Juegos.jugar(p, JSONObject().put("c", JSONArray(nuevo))))
            i in proximas -> { apuntes[clave] = nuevo; pintar(true) }
            else -> { apuntes[clave] = if (caminos.any { it[0] == i }) listOf(i) else emptyList<Int>(); pintar(true) }
        }
    })
    // Se come cuando algún tramo del camino salta por encima de una pieza.
    val comer = caminos.any { c -> c.zipWithNext().any { (a, b) -> val k = abs(b / 8 - a / 8); (1 until k).any { tab[a + it * (b - a) / k] != '.' } } }
    caja.addView(texto("Llevas las " + (if (yo == 0) "blancas ⚪" else "negras ⚫") +
        if (toca) ". Toca una ficha y luego cada casilla de su camino." + (if (comer) " Tienes que comer." else "") else ".", 14f, MUTE))
}
