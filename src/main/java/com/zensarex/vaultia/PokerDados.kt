package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Poker Dice, por turnos: cada turno hasta 3 tiradas (se marcan los dados que se guardan) y luego
 * se apunta la jugada en una de las 11 casillas (suma de unos…seises, trío … repóker). 11 turnos;
 * gana el de más puntos. Estado = JSON (objeto) con todo el estado; las acciones son transiciones
 * puras.
 *
 * Estado:
 *  { sem, jug, turno, tiradas, dados:[5], hoja:[jug][11] (−1 = libre), tc (contador de turnos),
 *    fuera:[jugadores retirados], ult? {j,ev}, fin (−1 o ganador) }
 */
object PokerDados {

    val CASILLAS = listOf("Unos", "Doses", "Treses", "Cuatros", "Cincos", "Seises",
        "Trío", "Escalera", "Full", "Póker", "Repóker")

    /** Ayuda de la casilla `i` (para el diálogo). */
    val AYUDA = listOf(
        "suma de los 1", "suma de los 2", "suma de los 3", "suma de los 4", "suma de los 5", "suma de los 6",
        "3 iguales: suma de todos", "1-2-3-4-5 o 2-3-4-5-6: 30", "3 iguales y 2 iguales: 25",
        "4 iguales: 40", "5 iguales: 50"
    )

    fun inicial(sem: String, n: Int): JSONObject = JSONObject().put("sem", sem).put("jug", n)
        .put("turno", 0).put("fin", -1)
        .put("dados", JSONArray(List(5) { 0 })).put("tiradas", 0).put("tc", 0)
        .put("fuera", JSONArray())
        .put("hoja", JSONArray((0 until n).map { JSONArray(List(CASILLAS.size) { -1 }) }))

    fun jugadores(s: JSONObject) = s.optInt("jug", 2)
    /** Conjunto de jugadores eliminados (rendidos). */
    fun fuera(s: JSONObject): Set<Int> = Baraja.enteros(s.optJSONArray("fuera")).toSet()
    /** Jugadores que no se han retirado. */
    fun activos(s: JSONObject): List<Int> = (0 until jugadores(s)).filterNot { it in fuera(s) }
    fun dados(s: JSONObject) = Baraja.enteros(s.getJSONArray("dados"))
    fun hoja(s: JSONObject, j: Int) = Baraja.enteros(s.getJSONArray("hoja").getJSONArray(j))
    fun total(s: JSONObject, j: Int) = hoja(s, j).filter { it > 0 }.sum()

    fun siguiente(s: JSONObject, j: Int): Int {
        val jug = jugadores(s); val f = fuera(s)
        var i = j
        repeat(jug) { i = (i + 1) % jug; if (i !in f) return i }
        return j
    }

    /** Puntos de la jugada `d` (5 dados) en la casilla `c`. */
    fun puntos(d: List<Int>, c: Int): Int {
        if (d.any { it !in 1..6 }) return 0
        val cuentas = (1..6).map { v -> d.count { it == v } }
        val max = cuentas.maxOrNull() ?: 0
        return when (c) {
            in 0..5 -> d.filter { it == c + 1 }.sum()
            6 -> if (max >= 3) d.sum() else 0
            7 -> if (d.sorted() == listOf(1, 2, 3, 4, 5) || d.sorted() == listOf(2, 3, 4, 5, 6)) 30 else 0
            8 -> if (3 in cuentas && 2 in cuentas) 25 else 0
            9 -> if (max >= 4) 40 else 0
            10 -> if (max == 5) 50 else 0
            else -> 0
        }
    }

    /**
     * Aplica la acción `m` del jugador `j`; devuelve el estado nuevo o `null` si es ilegal.
     *  · `{tirar:[bool×5]}` — vuelve a tirar los dados donde `tirar` no es true (necesita tiradas<3).
     *  · `{apuntar:c}`      — apunta la jugada actual en la casilla `c` y pasa el turno.
     */
    fun aplicar(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j || j in fuera(s0)) return null
        val s = Baraja.copia(s0)
        val tiradas = s.optInt("tiradas")
        if (m.has("tirar")) {
            if (tiradas >= 3) return null
            val mask = m.optJSONArray("tirar")
            val d = dados(s).toMutableList()
            for (i in 0 until 5) // la primera tirada siempre lanza los 5
                if (tiradas <= 0 || mask == null || !mask.optBoolean(i))
                    d[i] = (Azar.numero(s.optString("sem"), "pd", s.optInt("tc"), tiradas, i) % 6).toInt() + 1
            s.put("dados", JSONArray(d)).put("tiradas", tiradas + 1)
            s.put("ult", JSONObject().put("j", j).put("ev", "Tira (${tiradas + 1}ª): ${d.joinToString(" ")}."))
            return s
        }
        if (m.has("apuntar")) {
            val c = m.optInt("apuntar", -1)
            val hoja = hoja(s, j).toMutableList()
            if (tiradas == 0 || c !in CASILLAS.indices || hoja[c] >= 0) return null
            val pts = puntos(dados(s), c)
            hoja[c] = pts
            s.getJSONArray("hoja").put(j, JSONArray(hoja))
            s.put("ult", JSONObject().put("j", j).put("ev", "Apunta $pts en ${CASILLAS[c]}."))
            // Siguiente turno (jugador activo con casillas libres).
            s.put("tiradas", 0).put("dados", JSONArray(List(5) { 0 })).put("tc", s.optInt("tc") + 1)
            val activos = activos(s)
            if (activos.any { jj -> hoja(s, jj).any { it < 0 } }) {
                s.put("turno", siguiente(s, j))
            } else acabar(s)
            return s
        }
        return null
    }

    /** Fin de partida: gana el activo con más puntos (desempate por menos índice). */
    private fun acabar(s: JSONObject) {
        val best = activos(s).maxByOrNull { total(s, it) * 10 - it }
        s.put("fin", best ?: -1).put("turno", -1)
    }

    /** El jugador `j` se rinde/retira: queda fuera del turno (y de las victorias). Si iba a actuar,
     *  cede el turno al siguiente; si solo queda uno, gana éste. */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = Baraja.copia(s0)
        if (j in fuera(s)) return s
        s.getJSONArray("fuera").put(j)
        val act = activos(s)
        if (act.size <= 1) { s.put("fin", act.firstOrNull() ?: -1).put("turno", -1) }
        else if (s.optInt("turno") == j) {
            s.put("turno", siguiente(s, j)).put("tiradas", 0).put("dados", JSONArray(List(5) { 0 })).put("tc", s.optInt("tc") + 1)
            if (!act.any { jj -> hoja(s, jj).any { it < 0 } }) acabar(s)
        }
        s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
        return s
    }

    /** El jugador `q` deja pasar su turno. Si aún no ha tirado, le damos una tirada; luego apunta
     *  la jugada actual en la casilla con más puntos que aún no ha usado. */
    fun saltar(s0: JSONObject, q: Int): JSONObject? {
        var s = s0
        if (s.optInt("tiradas") == 0) s = aplicar(s, q, JSONObject().put("tirar", JSONArray())) ?: return null
        val hoja = hoja(s, q); val d = dados(s)
        val mejor = hoja.indices.filter { hoja[it] < 0 }.maxByOrNull { puntos(d, it) * 100 - it } ?: return null
        val r = aplicar(s, q, JSONObject().put("apuntar", mejor)) ?: return null
        r.optJSONObject("ult")?.put("ev", "Se le acaba el tiempo: apunta ${puntos(d, mejor)} en ${CASILLAS[mejor]}.")
        return r
    }
}
