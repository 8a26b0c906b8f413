/*
 * Runs a two-player minesweeper as pure functions over a JSONObject state. `inicial` builds the
 * state in phase "esconder". Each player's 12 mines, or random ones on timeout, are stored under
 * the opponent's key `m{1-j}`. Once both sets exist, `empezar` switches to "despejar" and opens
 * the start zone on both fields. Each "abrir" in `acto` updates the mover's map string `ab{j}`,
 * gives a point to the hider for every mine stepped on, and finishes through `acabar` when a field
 * is cleared or time runs out. Player j clears field j.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * El buscaminas a dos.
 *
 * Cada jugador esconde 12 minas en el campo de 9×10 que despejará el otro. Las casillas
 * seguras se despejan con una **flood-fill**; pisar una mina da un punto a quien la
 * escondió. El que abre ANTES todas sus seguras gana +3.
 */
object Minas {
    const val FILAS = 10
    const val COLS = 9
    /**
     * Cells are indexed row-major, i = row * COLS + col, so i runs from 0 to 89.
     */
    const val N = FILAS * COLS
    const val MINAS = 12
    const val PREMIO = 3
    const val SEG_ESCONDER = 60L
    const val SEG_DESPEJAR = 300L

    /** La zona de salida: ni una mina ahí, o el primer despeje pisaría una. */
    fun zonaSalida(s: JSONObject): Set<Int> {
        val salida = s.optInt("salida")
        // `salida` is clamped away from the border in `inicial`, so this set always holds 9 cells.
        return (vecinas(salida) + salida).toSet()
    }

    /**
     * La posición inicial: la salida sale de la semilla, lejos del borde; las minas
     * aún están por esconder.
     */
    fun inicial(sem: String, n: Int): JSONObject {
        val s = (Azar.numero(sem, "minas", "salida") % N).toInt()
        // Row is clamped to 1..8 and column to 1..7 so all 8 neighbours exist. For example, s = 8
        // gives row 0→1 and column 8→7, so salida = 1*9+7 = 16.
        val salida = (s / COLS).coerceIn(1, FILAS - 2) * COLS + (s % COLS).coerceIn(1, COLS - 2)
        return JSONObject()
            .put("sem", sem).put("jug", 2).put("modo", "minas")
            .put("fase", "esconder").put("salida", salida)
            .put("fin", -1).put("turno", -1)
            .put("ab0", ".".repeat(N)).put("ab1", ".".repeat(N))
            .put("pts", JSONArray(listOf(0, 0))).put("fuera", JSONArray())
    }

    /** Las 8 celdas del entorno, sin salirse del borde (el buscaminas es plano). */
    fun vecinas(i: Int): List<Int> {
        // For example, i = 9 is row 1, column 0, and only 5 neighbours survive the bounds check.
        val f = i / COLS
        val c = i % COLS
        val r = ArrayList<Int>(8)
        for (df in -1..1) for (dc in -1..1) {
            if (df == 0 && dc == 0) continue
            val ff = f + df
            val cc = c + dc
            if (ff in 0 until FILAS && cc in 0 until COLS) r.add(ff * COLS + cc)
        }
        return r
    }

    /**
     * These are the mines in field j, which player 1-j hid. The set is empty until they are
     * hidden.
     */
    fun minasDe(s: JSONObject, j: Int): Set<Int> = Baraja.enteros(s.optJSONArray("m$j")).toSet()

    /** El estado de SU campo en cada casilla: '.' cerrada, 'o' segura, 'x' pisada. */
    fun abiertas(s: JSONObject, j: Int): String = s.optString("ab$j", ".".repeat(N))

    fun puntos(s: JSONObject, j: Int) = s.optJSONArray("pts")?.optInt(j) ?: 0

    /** El número que se ve sobre una casilla segura DE ESE campo. */
    fun numero(s: JSONObject, j: Int, i: Int): Int {
        val minas = minasDe(s, j)
        return vecinas(i).count { it in minas }
    }

    /**
     * This is normally 90 - 12 = 78. It counts all 90 cells before the mines are set.
     */
    fun seguras(s: JSONObject, j: Int) = N - minasDe(s, j).size
    fun abiertasSeguras(s: JSONObject, j: Int) = abiertas(s, j).count { it == 'o' }
    fun pisadas(s: JSONObject, j: Int) = abiertas(s, j).count { it == 'x' }
    /**
     * True once player j has hidden, since j's mines live under the opponent's key.
     */
    fun hechoEsconder(s: JSONObject, j: Int) = s.has("m${1 - j}")

    /**
     * Returns true only when `desde` is a mine, which is then marked 'x'. An already opened cell
     * returns false and changes nothing. Otherwise it runs a stack flood-fill that opens a cell as
     * 'o' but expands only from cells with no neighbouring mine.
     */
    private fun abrir(s: JSONObject, j: Int, desde: Int): Boolean {
        val minas = minasDe(s, j)
        val mapa = StringBuilder(abiertas(s, j))
        if (mapa[desde] != '.') return false
        if (desde in minas) {
            mapa.setCharAt(desde, 'x')
            s.put("ab$j", mapa.toString())
            return true
        }
        val pila = ArrayDeque<Int>().apply { add(desde) }
        while (pila.isNotEmpty()) {
            val c = pila.removeLast()
            // A cell can be pushed several times before it is popped, so it is skipped once
            // opened.
            if (mapa[c] != '.' || c in minas) continue
            mapa.setCharAt(c, 'o')
            if (vecinas(c).any { it in minas }) continue   // un número: no propagar
            for (v in vecinas(c)) if (mapa[v] == '.') pila.add(v)
        }
        s.put("ab$j", mapa.toString())
        return false
    }

    /** Empieza el despeje, con la salida ya abierta en los dos campos. */
    private fun empezar(st: JSONObject) {
        st.put("fase", "despejar")
        // No mine lies in the start zone, so salida shows 0 and the fill opens at least its 9
        // cells.
        for (j in 0..1) abrir(st, j, st.optInt("salida"))   // la zona de estreno ya está libre
    }

    private fun azarMinas(st: JSONObject, j: Int): JSONArray {
        // This leaves 90 - 9 = 81 candidates, shuffled from the seed; the first 12 are stored by
        // the caller under `m$k`.
        val libres = (0 until N).filter { it !in zonaSalida(st) }.toMutableList()
        return JSONArray(Azar.barajar(libres, st.optString("sem"), "minasAzar", j).take(MINAS))
    }

    private fun acabar(st: JSONObject, primero: Int) {
        val a = puntos(st, 0)
        val b = puntos(st, 1)
        // Higher points wins. On a tie the player who finished first wins, then the one with more
        // opened safe cells, then player 0.
        val ganador = when {
            a > b -> 0
            b > a -> 1
            primero >= 0 -> primero
            abiertasSeguras(st, 1) > abiertasSeguras(st, 0) -> 1
            else -> 0
        }
        st.put("fin", ganador).put("fase", "fin")
    }

    /**
     * @param m `{"minas":[...]}` — las 12 casillas que esconde en el campo del otro (solo
     *   en `esconder`);
     *   `{"tiempo":true}` — esconde al azar las minas que falten, o cierra el despeje;
     *   `{"abrir":casilla}` — despejar una casilla de su campo.
     */
    fun acto(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        // Every rejected move returns null, and the caller keeps its previous state.
        if (s0.optInt("fin", -1) >= 0 || j !in 0..1) return null
        val st = Baraja.copia(s0)
        val fase = st.optString("fase")
        if (m.has("minas")) {
            if (fase != "esconder" || hechoEsconder(st, j)) return null
            val ms = m.optJSONArray("minas") ?: return null
            // Bad entries become -1 and fail the range check. `distinct` drops duplicates, so 13
            // entries with one repeat still pass as 12.
            val casillas = (0 until ms.length()).map { ms.optInt(it, -1) }.distinct()
            if (casillas.size != MINAS ||
                casillas.any { it !in 0 until N || it in zonaSalida(st) }
            ) return null
            st.put("m${1 - j}", JSONArray(casillas.sorted()))
            if (hechoEsconder(st, 0) && hechoEsconder(st, 1)) empezar(st)
            return st
        }
        if (m.optBoolean("tiempo")) {
            when (fase) {
                "esconder" -> {
                    // El que no ha querido se encuentra el campo hecho.
                    for (k in 0..1) if (!st.has("m$k")) st.put("m$k", azarMinas(st, k))
                    empezar(st)
                }
                "despejar" -> acabar(st, -1)
                else -> return null
            }
            return st
        }
        if (!m.has("abrir")) return null
        if (fase != "despejar") return null
        val c = m.optInt("abrir", -1)
        // Opened cells are rejected, so a mine can score at most once.
        if (c !in 0 until N || abiertas(st, j)[c] != '.') return null
        val mino = abrir(st, j, c)
        if (mino) st.put("pts", JSONArray(Baraja.enteros(st.getJSONArray("pts")).toMutableList().also {
            it[1 - j] += 1   // un punto para quien escondió la mina
        }))
        // Stepped mines are 'x', not 'o', so only safe cells count. The first player to finish
        // ends the game at once.
        if (abiertasSeguras(st, j) >= seguras(st, j)) {
            st.put("pts", JSONArray(Baraja.enteros(st.getJSONArray("pts")).toMutableList().also {
                it[j] += PREMIO   // despejó el suyo ENTERO antes que el otro
            })).put("primero", j)
            acabar(st, j)
        }
        return st
    }

    /** Se rinde: gana el otro, sin tocar los puntos. */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val st = Baraja.copia(s0)
        // `fuera` records who resigned, and the winner is the other player.
        st.getJSONArray("fuera").put(j)
        return st.put("fin", 1 - j).put("fase", "fin")
    }
}
