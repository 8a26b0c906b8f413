/*
 * Checkers rules over a 64-char board string, where '.' is an empty square, 'b'/'B' belong to
 * player 0 and 'n'/'N' to player 1, with uppercase marking kings. jugadas lists every legal move
 * as a path of squares, using the recursive comer to walk capture chains. aplicar checks a move
 * against that list, clears the pieces that comidas finds on the path, crowns, passes the turn,
 * and ends the game when the opponent has no move.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Motor de damas sobre un estado JSON {tab,turno,fin,ult}. Con capturas
 * disponibles solo valen las jugadas de máximo número de piezas comidas.
 */
object Damas {
    private val DIRS = listOf(-1 to -1, -1 to 1, 1 to -1, 1 to 1)

    fun inicial(): JSONObject {
        val t = CharArray(64) { '.' }
        for (i in 0..63) {
            val f = i / 8
            // Dark squares have an odd row+column. For example, index 9 is row 1, column 1, which
            // sums to 2, so it stays empty.
            if ((i % 8 + f) % 2 != 1) continue      // solo casillas oscuras
            if (f <= 2) t[i] = 'n'
            if (f >= 5) t[i] = 'b'
        }
        return JSONObject().put("tab", String(t)).put("turno", 0).put("fin", -1)
    }

    private fun dama(p: Char) = p == 'B' || p == 'N'
    /**
     * Player 0 owns 'b'/'B'; any other j owns 'n'/'N'.
     */
    private fun mia(p: Char, j: Int) = if (j == 0) p == 'b' || p == 'B' else p == 'n' || p == 'N'

    /** Jugadas legales como caminos completos; a igualdad de capturas se devuelven todas. */
    fun jugadas(tab: String, j: Int): List<List<Int>> {
        val conteo = mutableListOf<Pair<List<Int>, Int>>()   // (camino, piezas comidas)
        (0..63).forEach { if (mia(tab[it], j)) comer(tab, j, it, tab[it], listOf(it), setOf(), conteo) }
        if (conteo.isNotEmpty()) {
            val max = conteo.maxOf { it.second }
            return conteo.filter { it.second == max }.map { it.first }.distinct()
        }
        val out = mutableListOf<List<Int>>()
        // Player 0 advances toward row 0 and player 1 toward row 7. Men step one square forward,
        // while kings slide any distance in all four directions.
        val avance = if (j == 0) -1 else 1
        for (i in 0..63) {
            if (!mia(tab[i], j)) continue
            val f = i / 8; val c = i % 8
            for ((df, dc) in DIRS) {
                if (!dama(tab[i]) && df != avance) continue
                var r = f + df; var cc = c + dc
                while (r in 0..7 && cc in 0..7 && tab[r * 8 + cc] == '.') {
                    out.add(listOf(i, r * 8 + cc))
                    if (!dama(tab[i])) break
                    r += df; cc += dc
                }
            }
        }
        return out
    }

    private fun comer(tab: String, j: Int, desde: Int, pieza: Char, camino: List<Int>,
                      comidas: Set<Int>, out: MutableList<Pair<List<Int>, Int>>) {
        val f = desde / 8; val c = desde % 8
        val avance = if (j == 0) -1 else 1
        // This is set when any jump lands, so only paths that cannot be extended are recorded.
        var extendida = false
        for ((df, dc) in DIRS) {
            if (!dama(pieza) && df != avance) continue
            var r = f + df; var cc = c + dc
            if (dama(pieza)) // dama: avanza por casillas vacías (la de origen cuenta como vacía)
                // The start square counts as empty because the moving piece has left it.
                while (r in 0..7 && cc in 0..7 && (tab[r * 8 + cc] == '.' || r * 8 + cc == camino[0])) { r += df; cc += dc }
            // Captured pieces stay on tab during the search, so the check against comidas stops a
            // second jump over the same piece.
            if (r !in 0..7 || cc !in 0..7) continue
            val p = r * 8 + cc
            // solo se salta una pieza rival aún no comida en este camino
            if (tab[p] == '.' || mia(tab[p], j) || p in comidas || p == camino[0]) continue
            var r2 = r + df; var c2 = cc + dc
            while (r2 in 0..7 && c2 in 0..7 && (tab[r2 * 8 + c2] == '.' || r2 * 8 + c2 == camino[0])) {
                extendida = true
                // Each landing square recurses with a longer path and one more captured piece. A
                // man takes only the first landing, while a king tries every empty square beyond.
                comer(tab, j, r2 * 8 + c2, pieza, camino + (r2 * 8 + c2), comidas + p, out)
                if (!dama(pieza)) break
                r2 += df; c2 += dc
            }
        }
        // A leaf is stored with its capture count. A search that never jumps stores nothing,
        // because comidas is still empty.
        if (!extendida && comidas.isNotEmpty()) out.add(camino to comidas.size)
    }

    /** Casillas capturadas por una jugada completa, al aplicarla. */
    private fun comidas(tab: String, j: Int, camino: List<Int>): List<Int> {
        val out = mutableListOf<Int>()
        for (k in 0 until camino.size - 1) {
            val desde = camino[k]; val hasta = camino[k + 1]
            var fila = desde / 8; var col = desde % 8
            // signum gives the diagonal step for each segment. For example, 45→27 steps (-1,-1)
            // and passes through 36.
            val df = Integer.signum(hasta / 8 - fila); val dc = Integer.signum(hasta % 8 - col)
            while (true) {
                fila += df; col += dc
                val pos = fila * 8 + col
                if (pos == hasta) break
                if (tab[pos] != '.' && !mia(tab[pos], j)) out.add(pos) // pieza rival en el tramo
            }
        }
        return out
    }

    fun aplicar(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        // Returns null when the game is over, when it is not j's turn, when "c" is missing, or
        // when the path is not a legal move.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j) return null
        val tab = s0.optString("tab")
        val arr = m.optJSONArray("c") ?: return null
        val camino = (0 until arr.length()).map { arr.getInt(it) }
        if (camino !in jugadas(tab, j)) return null
        val t = tab.toCharArray()
        val cap = comidas(tab, j, camino)
        val pieza = t[camino.first()]
        cap.forEach { t[it] = '.' }
        t[camino.first()] = '.'
        val dest = camino.last()
        // A man that ends on the far row is crowned by upper-casing it.
        t[dest] = if (!dama(pieza) && ((j == 0 && dest / 8 == 0) || (j == 1 && dest / 8 == 7)))
            pieza.uppercaseChar() else pieza
        val tabNuevo = String(t)
        val nuevo = JSONObject().put("tab", tabNuevo).put("turno", 1 - j).put("fin", -1)
            .put("ult", JSONObject().put("j", j).put("c", JSONArray(camino))
                .put("ev", if (cap.isEmpty()) "" else "Come ${cap.size}."))
        // If the opponent has no legal move, j wins: fin holds j and turno becomes -1.
        if (jugadas(tabNuevo, 1 - j).isEmpty()) nuevo.put("fin", j).put("turno", -1)
        return nuevo
    }
}
