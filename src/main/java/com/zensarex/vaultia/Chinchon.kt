/*
 * Runs games of Chinchón held entirely in one JSON state object, which is passed in and returned
 * on every call. `inicial` builds the state and deals through `repartir`. `aplicar` is the turn
 * engine, and each turn must take a draw in phase "robar" followed by a discard or a close in
 * phase "tirar". Closing goes through `cerrarRonda`, which scores every hand with `sueltas`, a
 * memoised bitmask search over the card groups listed by `combinaciones`. `aplicar` and `rendir`
 * work on a copy and leave the caller's state untouched, while `repartir` and `cerrarRonda` change
 * the object they receive.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Chinchón con la baraja española de 40.
 *
 * Idea del juego:
 *  - Cada jugador recibe 7 cartas y se vuelca 1 al descarte.
 *  - EN SU TURNO roba (del descarte bocarriba o del mazo tapado) y queda con 8,
 *    y entonces TIENE que o bien soltar una carta, o bien cerrar la ronda.
 *  - Cierra, dejándote siempre exactamente 7 cartas, si las puntuadas SUELTAS
 *    (las que no forman parte de ninguna combinación) suman 5 o menos. Si cierras
 *    dejándote justo el CHINCHÓN —siete cartas en escalera del mismo palo,
 *    sin saltarse ninguna— la partida se gana al momento.
 *  - Al cerrar, el resto puntúa lo que les sobre suelto; el que cierra con TODO
 *    combinado (cero sueltas) no puntúa y encima baja 10. Gana el que menos.
 *  - Quien pasa del tope queda eliminado; si sigue más de uno, se reparte otra ronda.
 *
 * Estado: la fase del turno (robar o tirar) se guarda en el propio estado ({fase})
 * en vez de inferirse. El coste mínimo de las sueltas se calcula por programación
 * dinámica sobre subconjuntos de la mano.
 */
object Chinchon {

    /** Tope por defecto. */
    const val TOPE = 100

    /** Topes que se pueden elegir al crear el juego (50, 75, 100 o 150 puntos). */
    val OPCIONES_TOPE = listOf(50, 75, 100, 150)

    /** Orden de valores para formar escaleras. */
    private val ORDEN = Baraja.VALORES

    /** Puntos de una carta suelta: su número de uno a siete, y 10 las figuras. */
    fun puntosCarta(c: String): Int {
        val v = Baraja.valor(c)
        // Any value above seven scores 10, so a loose card costs between 1 and 10.
        return if (v <= 7) v else 10
    }

    /** Reparte la primera ronda de una partida de [n] jugadores. */
    fun inicial(sem: String, n: Int, tope: Int): JSONObject {
        // `ronda` starts at 0 so that `repartir` numbers the first round 1, and a `fin` of -1
        // means the game is still running. `pts` holds one total per seat, including seats that
        // later drop out.
        val s = JSONObject().put("sem", sem).put("jug", n).put("tope", topeValido(tope))
            .put("pts", JSONArray(IntArray(n) { 0 }.toList()))
            .put("fuera", JSONArray()).put("elim", JSONArray()).put("ronda", 0).put("fin", -1)
        repartir(s)
        return s
    }

    /**
     * Falls back to two players when the key is missing.
     */
    fun jugadores(s: JSONObject): Int = s.optInt("jug", 2)
    fun tope(s: JSONObject): Int = topeValido(s.optInt("tope", TOPE))

    /** Quienes ya no juegan: o se han retirado, o han pasado del tope. */
    fun fuera(s: JSONObject): Set<Int> =
        (Baraja.enteros(s.optJSONArray("fuera")) + Baraja.enteros(s.optJSONArray("elim"))).toSet()

    /** Quienes siguen en la partida, en orden de asiento. */
    fun activos(s: JSONObject): List<Int> =
        (0 until jugadores(s)).filter { it !in fuera(s) }

    /**
     * Returns an empty list when no hand is stored for seat j.
     */
    fun mano(s: JSONObject, j: Int): MutableList<String> =
        s.optJSONArray("m$j")?.let { Baraja.textos(it) } ?: mutableListOf()

    /**
     * The top of the discard pile is the last array element, and the result is null when the pile
     * is missing or empty.
     */
    fun arriba(s: JSONObject): String? {
        val d = s.optJSONArray("desc") ?: return null
        return if (d.length() > 0) d.getString(d.length() - 1) else null
    }

    /**
     * Steps forward around the table for at most n seats and skips anyone out. For example, with
     * n=4, j=3 and seat 0 out, it tries 0 and then returns 1. If no other seat is in play, j
     * itself comes back.
     */
    fun siguiente(s: JSONObject, j: Int): Int {
        val n = jugadores(s)
        val fuera = fuera(s)
        var c = j
        repeat(n) {
            c = (c + 1) % n
            if (c !in fuera) return c
        }
        return j
    }

    /**
     * Baraja, reparte a los que quedan (7 cartas a cada uno), vuelca la siguiente
     * al descarte y deja en turno a quien corresponde sacar la ronda.
     */
    private fun repartir(s: JSONObject) {
        // The stored round number is read before it is bumped, and the new number seeds the
        // shuffle, so every round gets its own shuffle derived from `sem`.
        val ronda = s.optInt("ronda")
        s.put("ronda", ronda + 1)
        val mazo = Azar.barajar(Baraja.mazo40(), s.optString("sem"), "chinchon", ronda + 1).toMutableList()
        // Every seat is emptied, including players who are out, so no stale cards from the last
        // round remain.
        for (j in 0 until jugadores(s)) s.put("m$j", JSONArray())
        val vivos = activos(s)
        // Deals one card at a time around the active players from the end of the deck. This needs
        // seven cards per player plus one for the discard, so the 40 cards cover at most five
        // active players.
        repeat(7) { for (v in vivos) s.getJSONArray("m$v").put(mazo.removeAt(mazo.size - 1)) }
        s.put("desc", JSONArray(listOf(mazo.removeAt(mazo.size - 1)))).put("mazo", JSONArray(mazo))
        // Uses the old round number, so round 1 opens with the first active player and later
        // rounds rotate through whoever is still in.
        s.put("turno", vivos[ronda % vivos.size]).put("fase", "robar")
    }

    /**
     * Todas las combinaciones (tres o más del mismo valor; escaleras: tres o más
     * seguidas del mismo palo, sin cruzar el final con el principio) de una mano,
     * como máscaras de bits sobre su posición en la mano.
     */
    private fun combinaciones(h: List<String>): List<Int> {
        // Each mask sets bit p for the card at hand position p, and overlapping masks are all kept
        // so that `minimo` can choose among them.
        val out = mutableListOf<Int>()
        // Mismo valor: cada subconjunto de tres o más cartas de un valor.
        h.indices.groupBy { Baraja.valor(h[it]) }.values.filter { it.size >= 3 }.forEach { g ->
            for (r in 1 until (1 shl g.size)) {
                // A group of four equal values yields four triples and one quadruple, which makes
                // five masks.
                if (Integer.bitCount(r) >= 3) {
                    var m = 0
                    // Bit i of r selects the group's i-th member and is translated to that
                    // member's position in the hand.
                    g.indices.forEach { i -> if (r and (1 shl i) != 0) m = m or (1 shl g[i]) }
                    out.add(m)
                }
            }
        }
        // Escaleras: por palo, los tramos ininterrumpidos de tres o más.
        h.indices.groupBy { h[it][0] }.values.forEach { piezas ->
            val porPos = piezas.associateBy { ORDEN.indexOf(Baraja.valor(h[it])) }
            // Tries every starting rank and grows the run while the next rank is present, adding
            // each prefix of three or more cards. Held ranks 2,3,4,5 give {2,3,4} and {2..5} from
            // start 2, plus {3,4,5} from start 3.
            for (ini in 0 until ORDEN.size) {
                var m = 0
                var k = 0
                var pos = ini
                // `pos` only ever increases and is never taken modulo, so runs stop at the end of
                // ORDEN instead of wrapping.
                while (porPos.containsKey(pos)) {
                    m = m or (1 shl porPos[pos]!!)
                    k++
                    pos++
                    if (k >= 3) out.add(m)
                }
            }
        }
        return out
    }

    /** Coste mínimo de las cartas sueltas y máscara de las combinadas, para partir la mano. */
    fun sueltas(h: List<String>): Pair<Int, Int> {
        val combos = combinaciones(h)
        // The full mask covers every card, and because masks are Ints the hand must stay below 32
        // cards.
        return minimo(HashMap(), combos, h, (1 shl h.size) - 1)
    }

    private fun minimo(memo: HashMap<Int, Pair<Int, Int>>, combos: List<Int>, h: List<String>, mascara: Int): Pair<Int, Int> {
        // An empty mask costs nothing and has nothing combined.
        if (mascara == 0) return 0 to 0
        memo[mascara]?.let { return it }
        // The search always resolves the lowest remaining card, so each way of splitting the hand
        // is reached along a single order and the memo keyed by remaining mask stays small.
        val b = Integer.numberOfTrailingZeros(mascara)
        val bit = 1 shl b
        val (coste, comb) = minimo(memo, combos, h, mascara and bit.inv())
        // Dejar suelta la carta del bit más bajo…
        var mejor = (coste + puntosCarta(h[b])) to comb
        // …o ligarla con cualquiera de las combinaciones que la contienen.
        for (c in combos) {
            // Skips combinations that miss this card or that use a card already consumed outside
            // `mascara`.
            if (c and bit == 0 || c and mascara != c) continue
            val (cs, cm) = minimo(memo, combos, h, mascara and c.inv())
            // The comparison is strict, so on a tie the earlier option, leaving the card loose, is
            // kept. A hand of three equal cards plus one figure ends at cost 10 with the three
            // combined.
            if (cs < mejor.first) mejor = cs to (c or cm)
        }
        memo[mascara] = mejor
        return mejor
    }

    /** Siete del mismo palo en escalera, sin saltarse ninguna. */
    fun esChinchon(h: List<String>): Boolean {
        // Requires exactly seven cards that all share the first character of the card text.
        if (h.size != 7 || h.any { it[0] != h[0][0] }) return false
        val pos = h.map { ORDEN.indexOf(Baraja.valor(it)) }.sorted()
        // The sorted rank positions must rise by exactly one each time, so a duplicate rank or a
        // gap fails the test.
        return pos.zipWithNext().all { (a, b) -> b == a + 1 }
    }

    /** ¿Se puede cerrar tirando la [i] de la mano [h]? Las sueltas de las que queden no pueden pasar de 5. */
    fun puedeCerrar(h: List<String>, i: Int): Boolean {
        // Index i is the card being thrown, and the remaining seven are the ones that get judged.
        val resto = h.filterIndexed { k, _ -> k != i }
        return sueltas(resto).first <= 5 || esChinchon(resto)
    }

    /**
     * Jugada de [j] sobre [s0]: robar (del mazo o del descarte), tirar una carta
     * o cerrar. Devuelve el estado nuevo, o null si la jugada no vale.
     */
    fun aplicar(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        // Rejects the move if the game is over, it is not j's turn, or j has left.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j || j in fuera(s0)) return null
        // All edits go to the copy, so returning null leaves s0 exactly as it was.
        val n = Baraja.copia(s0)
        val fase = n.optString("fase")
        val h = mano(n, j)
        if (m.has("robar") && fase == "robar") {
            val desc = Baraja.textos(n.getJSONArray("desc"))
            // Any `robar` value other than "desc" draws from the face-down deck.
            if (m.optString("robar") == "desc") {
                if (desc.isEmpty()) return null
                h.add(desc.removeAt(desc.size - 1))
                n.put("ult", JSONObject().put("j", j).put("ev", "Coge ${Baraja.nombre(h.last())} del descarte."))
            } else {
                var mazo = Baraja.textos(n.getJSONArray("mazo"))
                if (mazo.isEmpty()) {
                    // An empty deck is rebuilt from the discard pile except its top card. With
                    // only the top card left nothing can be drawn, and the move fails.
                    if (desc.size <= 1) return null   // queda solo la de arriba: no hay nada que barajar
                    val arriba = desc.removeAt(desc.size - 1)
                    // Mixing the `vueltas` counter into the seed gives each reshuffle within a
                    // round a different order.
                    mazo = Azar.barajar(desc.toMutableList(), n.optString("sem"), "rebaraja", n.optInt("ronda"), n.optInt("vueltas")).toMutableList()
                    desc.clear(); desc.add(arriba)
                    n.put("vueltas", n.optInt("vueltas") + 1)
                }
                h.add(mazo.removeAt(mazo.size - 1))
                n.put("mazo", JSONArray(mazo))
                n.put("ult", JSONObject().put("j", j).put("ev", "Roba del mazo."))
            }
            // After drawing, the player holds eight cards and must throw or close next.
            n.put("desc", JSONArray(desc)).put("m$j", JSONArray(h)).put("fase", "tirar")
            return n
        }
        if (m.has("tirar") && fase == "tirar") {
            val i = m.optInt("tirar", -1)
            if (i !in h.indices) return null
            val c = h.removeAt(i)
            n.put("m$j", JSONArray(h))
            n.getJSONArray("desc").put(c)
            // Throwing hands the turn to the next active seat, which starts again in phase
            // "robar".
            n.put("turno", siguiente(n, j)).put("fase", "robar")
            n.put("ult", JSONObject().put("j", j).put("ev", "Tira ${Baraja.nombre(c)}."))
            return n
        }
        if (m.has("cerrar") && fase == "tirar") {
            val i = m.optInt("cerrar", -1)
            // A close is allowed only from the "tirar" phase, with eight cards in hand and a valid
            // index.
            if (i !in h.indices || !puedeCerrar(h, i)) return null
            // The card given up is not put on the discard pile, because the round ends at this
            // point.
            h.removeAt(i)
            n.put("m$j", JSONArray(h))
            return cerrarRonda(n, j)
        }
        return null
    }

    /** Cierra la ronda de [cierra]: puntúan los sueltos, caen los que pasan del tope y, o se acaba, o se reparte otra. */
    private fun cerrarRonda(s: JSONObject, cierra: Int): JSONObject {
        val pts = Baraja.enteros(s.getJSONArray("pts")).toMutableList()
        val manoC = mano(s, cierra)
        // A chinchón ends the game at once for the closer, and no points are added to anyone.
        if (esChinchon(manoC)) {
            s.put("fin", cierra).put("turno", -1)
                .put("ult", JSONObject().put("j", cierra).put("ev", "¡CHINCHÓN! Siete en escalera del mismo palo: gana la partida."))
            return s
        }
        val cierre = JSONArray()
        for (v in activos(s)) {
            val (puntos, mask) = sueltas(mano(s, v))
            // Only the closer can go negative. Zero loose cards scores -10, while three loose
            // points add 3, and other players with nothing loose add 0.
            val p = if (v == cierra && puntos == 0) -10 else puntos
            pts[v] = pts[v] + p
            // `k` keeps the mask of combined cards so each revealed hand can show which cards were
            // grouped.
            cierre.put(JSONObject().put("j", v).put("p", p).put("m", JSONArray(mano(s, v))).put("k", mask))
        }
        s.put("pts", JSONArray(pts)).put("cierre", cierre)
        val elim = s.getJSONArray("elim")
        // Elimination needs a total strictly above the limit, so with a limit of 100 a total of
        // 100 stays in and 101 is out.
        for (v in activos(s)) if (pts[v] > tope(s)) elim.put(v)

        var ev = "Cierra" + (if (sueltas(manoC).first == 0) " con todo combinado (−10)." else ".")
        val vivos = activos(s)
        if (vivos.size <= 1) {
            // If everyone still in was eliminated together, the winner is the lowest total among
            // players who did not retire, the earliest seat wins a tie, and seat 0 is the last
            // fallback.
            val ganador = vivos.firstOrNull()
                ?: (0 until jugadores(s)).filter { it !in Baraja.enteros(s.optJSONArray("fuera")) }.minByOrNull { pts[it] } ?: 0
            s.put("fin", ganador).put("turno", -1)
            ev += " Se acaba la partida."
        } else {
            // Deals a fresh round, which replaces every hand, the deck, the discard pile, the turn
            // and the phase.
            repartir(s)
        }
        // The message is written after dealing so that it describes the close that just happened.
        s.put("ult", JSONObject().put("j", cierra).put("ev", ev))
        return s
    }

    /** Retira a [j] de la partida; si solo queda uno, la partida se acaba. */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val n = Baraja.copia(s0)
        // Retiring twice returns an unchanged copy.
        if (j in fuera(n)) return n
        n.getJSONArray("fuera").put(j)
        val vivos = activos(n)
        if (vivos.size <= 1) {
            // When nobody is left, `fin` stays -1 even though the turn is cleared.
            n.put("fin", vivos.firstOrNull() ?: -1).put("turno", -1)
        } else if (n.optInt("turno") == j) {
            // The retiring player's cards stay stored but no longer count, because `activos` skips
            // that seat from now on.
            n.put("turno", siguiente(n, j)).put("fase", "robar")
        }
        return n.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
    }

    /** Se le acaba el tiempo: roba si no había robado (del mazo) y tira la última. */
    fun saltar(s0: JSONObject, q: Int): JSONObject? {
        var base = s0
        if (base.optString("fase") == "robar") {
            // The draw goes through `aplicar` with all its checks, so a timeout for a player who
            // is not in turn, or with nothing to draw, returns null.
            base = aplicar(base, q, JSONObject().put("robar", "mazo")) ?: return null
        }
        // Drawing appends to the hand, so the last index is the card that was just taken.
        val ultima = mano(base, q).lastIndex
        return aplicar(base, q, JSONObject().put("tirar", ultima))?.also {
            it.put("ult", JSONObject().put("j", q).put("ev", "Se le acaba el tiempo: tira la que había cogido."))
        }
    }

    /**
     * Limits from 20 to 500 inclusive are kept, and anything else, such as 10, falls back to 100.
     */
    fun topeValido(t: Int): Int = if (t in 20..500) t else TOPE
}
