/*
 * Implements the rules of a four-colour card game over a JSON state. inicial shuffles a deck and
 * deals, aplicar checks and applies one move per call, and rendir retires a player. Each of these
 * works on s taken from copia of the incoming state and returns it, and aplicar returns null for
 * any rejected move. jugable, siguiente and robar are the shared helpers: legality against the top
 * card and chosen color, seat rotation that skips retired players, and drawing with reshuffling of
 * the pile. The fields turno, robada, dir and fin link successive calls, so a move is accepted
 * only from the player whose turn it is.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * Colores: juego de cartas al estilo uno.
 * r=rojo a=amarillo v=verde z=azul.
 *
 * El estado es un JSONObject con sem, mazo, m0..mN, pila, color, turno, robada,
 * ult y fin (índice del ganador o -1). Con 3+ jugadores lleva además jug, dir y
 * fuera (jugadores retirados).
 */
object Colores {

    val NOMBRE_COLOR = mapOf('r' to "rojo", 'a' to "amarillo", 'v' to "verde", 'z' to "azul")
    val COLOR = mapOf(
        'r' to 0xFFE53935.toInt(), 'a' to 0xFFFBC02D.toInt(),
        'v' to 0xFF43A047.toInt(), 'z' to 0xFF1E88E5.toInt(),
    )

    /**
     * Builds 108 cards: per color one 0 plus two each of twelve values (4 × 25 = 100), then four W
     * and four W4.
     */
    fun mazo(): MutableList<String> {
        val m = mutableListOf<String>()
        for (c in "ravz") {
            m.add("${c}0")
            for (v in listOf("1","2","3","4","5","6","7","8","9","+2","S","C")) {
                m.add("$c$v"); m.add("$c$v")
            }
        }
        repeat(4) { m.add("W"); m.add("W4") }
        return m
    }

    /**
     * Wild cards have no color prefix, so their value is the whole string; for example "z+2" gives
     * "+2".
     */
    fun valor(carta: String): String = if (carta.startsWith("W")) carta else carta.substring(1)
    fun esNumero(carta: String) =
        !carta.startsWith("W") && valor(carta).length == 1 && valor(carta)[0].isDigit()

    fun texto(carta: String): String = when (val v = valor(carta)) {
        "S" -> "\u2298"; "C" -> "\u21c4"; "W" -> "\uD83C\uDF08"; "W4" -> "+4"; else -> v
    }

    /** Reparte 7 cartas a cada mano y abre la pila con la primera carta numérica desde el tope. */
    fun inicial(sem: String, n: Int = 2): JSONObject {
        val mazo = Azar.barajar(mazo(), sem, "mazo")
        // At least two hands are created even when n is smaller.
        val manos = Array(max(2, n)) { mutableListOf<String>() }
        // Cards are dealt round-robin from the end of the list, which serves as the top of the
        // deck.
        repeat(7) { for (m in manos) m.add(mazo.removeAt(mazo.size - 1)) }
        // Searching from the end makes the opening card the topmost numeric one, so the pile never
        // starts with an action or wild card; if the last card is "rS" and the one before is "a7",
        // then "a7" opens and "rS" stays in mazo.
        for (i in mazo.indices.reversed()) {
            if (esNumero(mazo[i])) {
                val pila = mazo.removeAt(i)
                val e = JSONObject().put("sem", sem).put("mazo", JSONArray(mazo))
                manos.forEachIndexed { i2, m -> e.put("m$i2", JSONArray(m)) }
                e.put("pila", JSONArray(listOf(pila))).put("color", pila[0].toString())
                    .put("turno", 0).put("fin", -1).put("robada", false)
                // jug, dir and fuera are written only for 3+ players; the readers below fall back
                // to 2, 1 and an empty set.
                if (n > 2) e.put("jug", n).put("dir", 1).put("fuera", JSONArray())
                return e
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    // —— asientos/retiros (solo importan con 3+) ——
    fun jugadores(s: JSONObject) = s.optInt("jug", 2)
    fun fuera(s: JSONObject) = s.optJSONArray("fuera").enteros().toSet()
    fun siguiente(s: JSONObject, j: Int, pasos: Int = 1): Int {
        val total = jugadores(s)
        // With two players an odd number of steps goes to the other seat and an even number
        // returns to j.
        if (total <= 2) return if (pasos % 2 == 1) 1 - j else j
        val f = fuera(s); val dir = if (s.optInt("dir", 1) < 0) -1 else 1
        var at = j; var hops = 0; var visitas = 0
        // visitas caps the loop at four laps so it ends even if every seat is retired. Example: 4
        // seats, dir 1, j=3, fuera {0}: seat 0 is skipped, seat 1 counts, result 1.
        while (hops < pasos && visitas < total * 4) {
            at = ((at + dir) % total + total) % total; visitas++
            if (at !in f) hops++
        }
        return at
    }
    /** El jugador se retira: si solo queda uno, gana; si era su turno, pasa al siguiente. */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = copia(s0)
        // Retiring a player who is already out changes nothing.
        if (j in fuera(s)) return s
        if (s.optJSONArray("fuera") == null) s.put("fuera", JSONArray())
        s.getJSONArray("fuera").put(j)
        val vivos = (0 until jugadores(s)).filter { it !in fuera(s) }
        // When one or no players remain, fin takes the survivor (or -1) and turno -1 stops play.
        if (vivos.size <= 1) s.put("fin", vivos.firstOrNull() ?: -1).put("turno", -1)
        else if (s.optInt("turno") == j) s.put("turno", siguiente(s, j)).put("robada", false)
        s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
        return s
    }

    fun arriba(s: JSONObject): String {
        val p = s.getJSONArray("pila"); return p.getString(p.length() - 1)
    }
    fun mano(s: JSONObject, j: Int) = s.getJSONArray("m$j").textos()

    fun jugable(s: JSONObject, carta: String): Boolean {
        // Wilds are always playable; other cards must match the chosen color, or the top card's
        // value unless the top is a wild, whose color is the one requested.
        if (carta.startsWith("W")) return true
        val a = arriba(s)
        return carta[0].toString() == s.optString("color") ||
            (!a.startsWith("W") && valor(carta) == valor(a))
    }

    private fun robar(s: JSONObject, j: Int, k: Int, n: Int) {
        val mazo = s.getJSONArray("mazo").textos().toMutableList()
        val mano = mano(s, j).toMutableList()
        repeat(k) {
            if (mazo.isEmpty()) {    // se acaba: rebaraja la pila salvo la carta de arriba
                val pila = s.getJSONArray("pila").textos().toMutableList()
                val arr = pila.removeAt(pila.size - 1)
                // The seed, n and the draw index it are passed to Azar.barajar for the reshuffle.
                mazo.addAll(Azar.barajar(pila, s.optString("sem"),
                    "rebaraja", n, it))
                s.put("pila", JSONArray(listOf(arr)))
            }
            // If the pile held only its top card, the deck stays empty and this draw is skipped,
            // so fewer than k cards may arrive.
            if (mazo.isNotEmpty()) mano.add(mazo.removeAt(mazo.size - 1))
        }
        s.put("mazo", JSONArray(mazo)).put("m$j", JSONArray(mano))
    }

    /** Una jugada sobre el estado: `m` ∈ {j, robar, pasar}. n se usa al rebarajar. */
    fun aplicar(s0: JSONObject, j: Int, m: JSONObject, n: Int): JSONObject? {
        // Null means the move is rejected, here because the game is over or it is not j's turn.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j) return null
        val s = copia(s0)
        val multi = jugadores(s) > 2
        val ya = s.optBoolean("robada")
        var ev: String
        if (m.has("j")) {
            val m0 = mano(s, j).toMutableList()
            val i = m.optInt("j", -1)
            // After drawing a playable card (robada), only the last card in hand, the one just
            // drawn, may be played.
            if (i !in m0.indices || (ya && i != m0.lastIndex)) return null
            val carta = m0[i]
            if (!jugable(s, carta)) return null
            // A wild takes its color from the move's col, other cards keep their own, and anything
            // outside r, a, v, z is rejected.
            val col = if (carta.startsWith("W")) m.optString("col") else carta[0].toString()
            if (col !in listOf("r", "a", "v", "z")) return null
            m0.removeAt(i)
            s.put("m$j", JSONArray(m0)).put("color", col).put("robada", false)
            s.getJSONArray("pila").put(carta)
            ev = "Echa " + (if (carta.startsWith("W"))
                    "${if (carta == "W4") "un comodín +4" else "un comodín"} y pide ${NOMBRE_COLOR[col[0]]}"
                else "el ${texto(carta)} ${NOMBRE_COLOR[carta[0]]}") + "."
            // With two players, C and S both give j another turn, and +2 or W4 make the opponent
            // draw while j keeps the turn.
            if (!multi) when (valor(carta)) {        // 2 jugadores
                "C", "S" -> { s.put("turno", j); ev += " Vuelve a jugar." }
                "+2" -> { robar(s, 1 - j, 2, n); s.put("turno", j)
                    ev += " El otro roba 2 y pierde el turno." }
                "W4" -> { robar(s, 1 - j, 4, n); s.put("turno", j)
                    ev += " El otro roba 4 y pierde el turno." }
                else -> s.put("turno", 1 - j)
            } else when (valor(carta)) {             // 3+ jugadores: el turno rota según dir
                "C" -> { s.put("dir", -s.optInt("dir", 1))
                    s.put("turno", siguiente(s, j)); ev += " Cambia el sentido." }
                "S" -> { val pre = siguiente(s, j); s.put("turno", siguiente(s, j, 2))
                    ev += " \${J$pre} pierde el turno." }
                "+2", "W4" -> { val v = siguiente(s, j)
                    val k = if (valor(carta) == "+2") 2 else 4
                    robar(s, v, k, n); s.put("turno", siguiente(s, j, 2))
                    ev += " \${J$v} roba $k y pierde el turno." }
                else -> s.put("turno", siguiente(s, j))
            }
            // An empty hand ends the game with j as the winner.
            if (m0.isEmpty()) { s.put("fin", j).put("turno", -1); ev += " ¡Se queda sin cartas!" }
            else if (m0.size == 1) ev += " ¡Le queda una!"
        } else if (m.optBoolean("robar")) {
            if (ya) return null
            robar(s, j, 1, n)
            val c = mano(s, j).lastOrNull()
            // A playable drawn card keeps the turn with robada set, so j's next move must play
            // that card or pass.
            if (c != null && jugable(s, c)) {
                s.put("robada", true).put("turno", j)
                ev = "Roba una carta y puede echarla."
            } else {
                s.put("robada", false).put("turno", siguiente(s, j))
                ev = "Roba una carta y pasa."
            }
        } else if (m.optBoolean("pasar")) {
            // Passing is allowed only after a draw in this turn.
            if (!ya) return null
            s.put("robada", false).put("turno", siguiente(s, j)); ev = "Pasa."
        } else return null
        // ult records which player moved and the event text built above.
        s.put("ult", JSONObject().put("j", j).put("ev", ev))
        return s
    }
}
