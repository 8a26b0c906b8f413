/*
 * Rules of La oca (2-4 players or two pairs) over a JSONObject state; a roll is the shared-seed
 * die of the move's number. aplicar and rendir return a new state, aplicar null when refused.
 * State: {sem, jug, pos:[square per seat], turno, fin, fuera:[], pierde:[turns to lose per seat],
 * pozo (seat in the well or -1), parejas?, ganan?, ult:{j, dado, de, a, camino, salto?, casilla, ev}}.
 * Squares 0 (salida) to 63 (el jardín, the goal); camino is the walk square by square (with the
 * bounce back from 63) and salto the square a goose, bridge, dice, maze or death sends to.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/** La oca: 63 casillas, de oca a oca y tiro porque me toca. */
object Oca {
    /** Casillas con oca. */
    val OCAS: Set<Int> = setOf(5, 9, 14, 18, 23, 27, 32, 36, 41, 45, 50, 54, 59)
    /** Casillas especiales (puente, posada, dados, pozo, laberinto, cárcel, muerte) → rótulo. */
    val ESPECIALES: Map<Int, String> = mapOf(6 to "🌉", 12 to "🌉", 19 to "🏨", 26 to "🎲", 53 to "🎲",
        31 to "🕳️", 42 to "🌀", 52 to "⛓️", 58 to "💀")
    const val META = 63

    fun inicial(sem: String, n: Int, par: Boolean): JSONObject {
        val s = JSONObject().put("sem", sem).put("jug", n).put("pos", JSONArray(List(n) { 0 }))
            .put("turno", 0).put("fin", -1).put("fuera", JSONArray()).put("pierde", JSONArray(List(n) { 0 }))
            .put("pozo", -1)
        if (par && n == 4) s.put("parejas", true)
        return s
    }

    fun aplicar(s0: JSONObject, j: Int, m: JSONObject, n: Int): JSONObject? {
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j || j in fuera(s0)) return null
        val s = copia(s0)
        val d = Azar.dado(s.optString("sem"), n)
        val pos = s.getJSONArray("pos")
        val de = pos.optInt(j)
        // Se cuenta casilla a casilla; lo que sobra al llegar al jardín se cuenta hacia atrás.
        val camino = mutableListOf(de)
        var a = de
        for (k in 1..d) { a += if (de + k <= META) 1 else -1; camino += a }
        var salto: Int? = null
        var otraVez = false
        var ev = "Saca un $d."
        when {
            a == META -> {}
            a in OCAS -> { salto = OCAS.firstOrNull { it > a } ?: META; otraVez = true
                ev += " De oca a oca y tiro porque me toca." }
            a == 6 || a == 12 -> { salto = 18 - a; otraVez = true
                ev += " De puente a puente y tiro porque me lleva la corriente." }
            a == 26 || a == 53 -> { salto = 79 - a; otraVez = true
                ev += " De dado a dado y tiro porque me ha tocado." }
            a == 19 -> { s.getJSONArray("pierde").put(j, 1); ev += " La posada: pierde un turno." }
            a == 31 -> {
                val antes = s.optInt("pozo", -1)
                if (antes >= 0 && antes != j) ev += " Cae en el pozo y saca de él a \${J$antes}."
                else ev += " Cae en el pozo: no sale hasta que caiga otro."
                s.put("pozo", j)
            }
            a == 42 -> { salto = 30; ev += " El laberinto: vuelve a la 30." }
            a == 52 -> { s.getJSONArray("pierde").put(j, 2); ev += " La cárcel: pierde dos turnos." }
            a == 58 -> { salto = 1; ev += " La muerte: vuelve a empezar." }
        }
        val fin = salto ?: a
        pos.put(j, fin)
        val ult = JSONObject().put("j", j).put("dado", d).put("de", de).put("a", fin)
            .put("camino", JSONArray(camino)).put("casilla", a)
        salto?.let { ult.put("salto", it) }
        if (fin == META) {
            ev += " ¡Llega al jardín de la oca y gana!"
            s.put("fin", j).put("turno", -1)
            if (s.optBoolean("parejas")) s.put("ganan", JSONArray(listOf(j, (j + 2) % 4)))
        } else s.put("turno", if (otraVez) j else siguiente(s, j))
        return s.put("ult", ult.put("ev", ev))
    }

    /** El siguiente que tira tras j: se salta a los retirados y al del pozo, y a quien pierde turnos (uno menos cada vez). */
    fun siguiente(s: JSONObject, j: Int): Int {
        val n = s.optInt("jug", 2)
        val fuera = fuera(s)
        val pierde = s.optJSONArray("pierde") ?: JSONArray(List(n) { 0 }).also { s.put("pierde", it) }
        var k = j
        // Cada vuelta quita un turno perdido; con 2 de cárcel bastan tres vueltas.
        repeat(n * 4) {
            k = (k + 1) % n
            if (k in fuera || k == s.optInt("pozo", -1)) return@repeat
            if (pierde.optInt(k) > 0) { pierde.put(k, pierde.optInt(k) - 1); return@repeat }
            return k
        }
        return j
    }

    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = copia(s0)
        if (j in fuera(s)) return s
        if (s.optBoolean("parejas")) {
            val o = (j + 1) % 4
            return s.put("fin", o).put("ganan", JSONArray(listOf(o, (o + 2) % 4))).put("turno", -1)
                .put("ult", JSONObject().put("j", j).put("ev", "Se rinde: gana la otra pareja."))
        }
        s.getJSONArray("fuera").put(j)
        if (s.optInt("pozo", -1) == j) s.put("pozo", -1)
        val vivos = (0 until s.optInt("jug", 2)).filter { it !in fuera(s) }
        when {
            vivos.size <= 1 -> s.put("fin", vivos.firstOrNull() ?: -1).put("turno", -1)
            s.optInt("turno") == j -> s.put("turno", siguiente(s, j))
        }
        return s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
    }

    fun fuera(s: JSONObject): Set<Int> = s.optJSONArray("fuera").enteros().toSet()
}
