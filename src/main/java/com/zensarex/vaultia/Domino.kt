/*
 * Keeps a domino game as a JSONObject whose hands are "m0", "m1", …, with "pozo", "mesa", "turno",
 * "pases" and "fin". inicial deals the tiles. aplicar and rendir each work on a copia of the given
 * state and return the new one, so callers must keep the returned object. jugadores falls back to
 * 2 when "jug" is absent, which is the two-player layout.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Estado y reglas del dominó: reparto, jugadas, robo, pases y cierre.
 */
object Domino {
    /**
     * Yields the 28 tiles as two-digit strings with the first digit never above the second, from
     * "00" to "66".
     */
    fun fichas(): List<String> = buildList {
        for (a in 0..6) for (b in a..6) add("$a$b")
    }

    /** Estado inicial barajado con la semilla `sem`. `n`: 2 = mano a mano; con
     *  más de 2 sale quien tenga el doble seis; con 4 va por parejas si [parejas]. */
    fun inicial(sem: String, n: Int = 2, parejas: Boolean = false): JSONObject {
        // Hands take seven tiles each, so n * 7 must not exceed 28.
        val fichas = Azar.barajar(fichas().toMutableList(), sem, "domino")
        if (n <= 2) {
            val m0 = fichas.subList(0, 7).toList()
            val m1 = fichas.subList(7, 14).toList()
            // Two players get 7 tiles each and leave 14 in the pozo. No "jug" key is stored.
            val pozo = fichas.subList(14, 28).toList()
            return JSONObject().put("sem", sem)
                .put("m0", JSONArray(m0)).put("m1", JSONArray(m1)).put("pozo", JSONArray(pozo))
                .put("mesa", JSONArray()).put("turno", 0).put("fin", -1).put("pases", 0)
        }
        val est = JSONObject().put("sem", sem).put("jug", n)
            .put("mesa", JSONArray()).put("fin", -1).put("pases", 0).put("fuera", JSONArray())
        for (i in 0 until n) est.put("m$i", JSONArray(fichas.subList(i * 7, i * 7 + 7).toList()))
        // With four players the pozo starts empty.
        est.put("pozo", JSONArray(fichas.subList(n * 7, 28).toList()))
        if (parejas && n == 4) est.put("parejas", true)
        // With three players "66" may be left in the pozo, and then player 0 starts.
        val pr = (0 until n).firstOrNull { fichas.subList(it * 7, it * 7 + 7).contains("66") } ?: 0
        return est.put("turno", pr).put("sale", pr)
    }

    fun jugadores(s: JSONObject) = s.optInt("jug", 2)
    fun parejas(s: JSONObject) = s.optBoolean("parejas") && jugadores(s) == 4
    fun fuera(s: JSONObject): Set<Int> = enteros(s.optJSONArray("fuera")).toSet()

    /** Siguiente jugador que aún no se ha retirado. */
    fun siguiente(s: JSONObject, j: Int): Int {
        // Example: with n = 4, fuera = {2} and j = 1, the result is 3. If everyone else is out, j
        // comes back.
        val n = jugadores(s); val f = fuera(s)
        var t = j
        repeat(n) {
            t = (t + 1) % n
            if (t !in f) return t
        }
        return j
    }

    /** Retira al jugador `j`; en parejas se rinde la pareja entera. */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = copia(s0)
        // A player already out gets an unchanged copy.
        if (j in fuera(s)) return s
        if (parejas(s)) {
            // Example: j = 2 gives ganador 3 and ganan [3, 1].
            val ganador = (j + 1) % 4                  // la otra pareja
            return s.put("fin", ganador).put("ganan", JSONArray(listOf(ganador, (ganador + 2) % 4)))
                .put("turno", -1).put("ult", JSONObject().put("j", j).put("ev", "Se rinde: gana la otra pareja."))
        }
        if (s.optJSONArray("fuera") == null) s.put("fuera", JSONArray())
        s.getJSONArray("fuera").put(j)
        val vivos = (0 until jugadores(s)).filter { it !in fuera(s) }
        // If nobody is left, fin is -1. If the leaver held the turn, the turn moves on and the
        // pass count resets.
        if (vivos.size <= 1) s.put("fin", vivos.firstOrNull() ?: -1).put("turno", -1)
        else if (s.optInt("turno") == j) s.put("turno", siguiente(s, j)).put("pases", 0)
        return s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
    }

    fun mano(s: JSONObject, j: Int) = textos(s.getJSONArray("m$j"))
    fun mesa(s: JSONObject) = textos(s.getJSONArray("mesa"))

    fun puntas(s: JSONObject): Pair<Int, Int>? {
        val m = mesa(s); if (m.isEmpty()) return null
        // Works only because aplicar orients every tile so that its faces meet its neighbours.
        return m.first()[0].digitToInt() to m.last()[1].digitToInt()
    }

    fun lados(s: JSONObject, ficha: String): List<String> {
        // An empty table accepts any tile, on the right only.
        val pu = puntas(s) ?: return listOf("d")
        val a = ficha[0].digitToInt(); val b = ficha[1].digitToInt()
        val r = mutableListOf<String>()
        if (a == pu.first || b == pu.first) r.add("i")
        if (a == pu.second || b == pu.second) r.add("d")
        return r
    }

    fun puedeJugar(s: JSONObject, j: Int) = mano(s, j).any { lados(s, it).isNotEmpty() }

    private fun puntos(l: List<String>) = l.sumOf { it[0].digitToInt() + it[1].digitToInt() }

    /** Aplica {"f":i,"lado":"i|d"} | {"robar":true} | {"pasa":true}. null si inválido. */
    fun aplicar(s0: JSONObject, j: Int, m: JSONObject, @Suppress("UNUSED_PARAMETER") n: Int): JSONObject? {
        // Finished games and moves out of turn are rejected before anything is copied.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j) return null
        val s = copia(s0)
        val rueda = jugadores(s) > 2                         // más de dos: usa siguiente(), no turno 1-j
        val sigue = if (rueda) siguiente(s, j) else 1 - j
        val mano = mano(s, j)
        val ev = when {
            m.has("f") -> {
                val f = m.optInt("f", -1); val lado = m.optString("lado", "d")
                if (f !in mano.indices || lado !in lados(s, mano[f])) return null
                val ficha = mano.removeAt(f)
                val mesa = mesa(s)
                val a = ficha[0].digitToInt(); val b = ficha[1].digitToInt()
                // La ficha se orienta para que la cara que engancha toque la punta.
                when {
                    // "izq" counts how many tiles lie left of the opening tile.
                    mesa.isEmpty() -> { mesa.add("$a$b"); s.put("izq", 0) }
                    lado == "i" -> {
                        // Example: with "35" at the left end, both "13" and "31" are stored as
                        // "13".
                        mesa.add(0, if (b == mesa.first()[0].digitToInt()) "$a$b" else "$b$a")
                        if (s.has("izq")) s.put("izq", s.optInt("izq") + 1)
                    }
                    else -> mesa.add(if (a == mesa.last()[1].digitToInt()) "$a$b" else "$b$a")
                }
                s.put("mesa", JSONArray(mesa))
                     .put("m$j", JSONArray(mano)).put("pases", 0).put("turno", sigue)
                var e = "Pone el $a|$b."
                // An empty hand ends the game with the player's index as fin, and in pairs that
                // player's partner wins too.
                if (mano.isEmpty()) {
                    s.put("fin", j).put("turno", -1)
                    if (parejas(s)) s.put("ganan", JSONArray(listOf(j, (j + 2) % 4)))
                    e += " ¡Domino!"
                }
                e
            }
            m.optBoolean("robar") -> {
                val pozo = textos(s.getJSONArray("pozo"))
                // Drawing is allowed only when no tile fits and the pozo is not empty. The turn
                // stays with the same player, so they move again.
                if (puedeJugar(s, j) || pozo.isEmpty()) return null
                mano.add(pozo.removeAt(pozo.size - 1))
                s.put("pozo", JSONArray(pozo)).put("m$j", JSONArray(mano))
                "Roba del pozo."
            }
            m.optBoolean("pasa") -> {
                // Passing requires an empty pozo as well as no playable tile.
                if (puedeJugar(s, j) || s.getJSONArray("pozo").length() > 0) return null
                val pases = s.optInt("pases") + 1
                s.put("pases", pases).put("turno", sigue)
                when {
                    !rueda && pases >= 2 -> {
                        // bloqueo: gana el de menos puntos; empate = 2.
                        val p0 = puntos(mano(s, 0))
                        val p1 = puntos(mano(s, 1))
                        // A fin of 2 means a tie. It cannot clash with a player index, because
                        // this branch only runs with two players.
                        s.put("fin", when { p0 < p1 -> 0; p1 < p0 -> 1; else -> 2 }).put("turno", -1)
                        "El juego se ha cerrado: $p0 puntos contra $p1."
                    }
                    // Con más de dos: si pasan todos los que siguen en juego, se cierra.
                    rueda && pases >= jugadores(s) - fuera(s).size -> cerrar(s)
                    else -> "Pasa."
                }
            }
            else -> return null
        }
        // The last event is stored for display together with the player who caused it.
        s.put("ult", JSONObject().put("j", j).put("ev", ev))
        return s
    }

    /** Cierre por bloqueo con más de dos jugadores: gana quien tenga menos puntos
     *  en la mano; a igualdad, el primero contando desde quien salió.
     *  En parejas gana la pareja de menos puntos. */
    private fun cerrar(s: JSONObject): String {
        val n = jugadores(s)
        val f = fuera(s)
        val sale = s.optInt("sale")
        val pts = (0 until n).associateWith { puntos(mano(s, it)) }
        if (parejas(s)) {
            val p1 = (pts[0] ?: 0) + (pts[2] ?: 0)
            val p2 = (pts[1] ?: 0) + (pts[3] ?: 0)
            // Pair 0 is players 0 and 2, and pair 1 is players 1 and 3. On a tie, the pair that
            // includes the starting player wins.
            val g = if (p1 < p2) 0 else if (p2 < p1) 1 else sale % 2
            s.put("fin", g).put("ganan", JSONArray(listOf(g, g + 2))).put("turno", -1)
            return "El juego se ha cerrado: $p1 puntos contra $p2."
        }
        // The order starts at the player who led. For example, n = 3 and sale = 2 give 2, 0, 1.
        // minByOrNull keeps the first lowest score, so ties go to whoever comes first from the
        // leader.
        val vivos = (0 until n).map { (it + sale) % n }.filterNot { it in f }
        val g = vivos.minByOrNull { pts[it] ?: 0 } ?: 0
        s.put("fin", g).put("turno", -1)
        return "El juego se ha cerrado: " + vivos.joinToString(", ") { pts[it].toString() } + " puntos."
    }
}
