/*
 * Holds a game of escoba de quince as one JSONObject and moves it forward. inicial fills the state
 * and calls nuevaRonda to shuffle and deal. aplicar checks a move against a Baraja.copia of the
 * state and then passes the turn through avanzar. avanzar redeals, or at the end of the deck calls
 * cerrarRonda, which scores the round and either ends the game or starts another round through
 * nuevaRonda. Per-seat data lives under keys "m<j>" (hand) and "c<j>" (captured cards), alongside
 * "mesa", "mazo", "esc", "pts", "turno", "da", "ultimo", "fuera" and "fin", where "fin" is -1
 * while the game runs and the winner's seat afterwards.
 */
package com.zensarex.vaultia

import org.json.JSONObject

/**
 * Reglas de la escoba de quince.
 *
 * Tantos por ronda: 1 por escoba, más 1 al que más cartas junta, más 1 al que
 * más oros tenga, más 1 por el siete de oros, más 1 por la mayoría de sietes;
 * los empates no puntúan. La partida acaba cuando alguien llega a la meta y es
 * el único con el máximo; si no, se juega otra ronda.
 */
object Escoba {

    /** A quince, como se ha jugado siempre. */
    const val META = 15

    /** Metas que se pueden elegir. */
    val OPCIONES_META = listOf(11, 15, 21, 31)

    /** Valor para sumar a quince. */
    fun valor(c: String): Int = Baraja.valor(c).let { if (it <= 7) it else it - 2 }

    // ---- Lectura del estado ----

    private fun cartas(a: org.json.JSONArray?): MutableList<String> = a?.let { Baraja.textos(it) } ?: ArrayList()
    private fun nums(a: org.json.JSONArray?): List<Int> = Baraja.enteros(a)

    /**
     * With no "jug" key the game counts two players.
     */
    fun jugadores(s: JSONObject) = s.optInt("jug", 2)

    /** Los que se han rendido: ya no juegan rondas, y se saltan los turnos. */
    fun fuera(s: JSONObject): Set<Int> =
        nums(s.optJSONArray("fuera")).toSet()

    /** Jugadores que siguen en la partida, por orden. */
    fun activos(s: JSONObject): List<Int> =
        (0 until jugadores(s)).filter { it !in fuera(s) }

    /**
     * Each reader builds a new list from the JSON, so a change to it only sticks once it is
     * written back with put; that is why every mutator re-puts the list it edits.
     */
    fun mano(s: JSONObject, j: Int) = cartas(s.optJSONArray("m$j"))
    fun mesa(s: JSONObject) = cartas(s.optJSONArray("mesa"))
    fun mazo(s: JSONObject) = cartas(s.optJSONArray("mazo"))

    /** Lo que cada uno se ha llevado en lo que va de ronda. */
    fun llevadas(s: JSONObject, j: Int) = cartas(s.optJSONArray("c$j"))

    /**
     * A missing array or index reads as 0, so escobas and puntos never fail on a fresh seat.
     */
    fun escobas(s: JSONObject, j: Int): Int = s.optJSONArray("esc")?.optInt(j) ?: 0

    fun puntos(s: JSONObject, j: Int): Int = s.optJSONArray("pts")?.optInt(j) ?: 0

    /** Meta de la partida; quince por defecto. */
    fun meta(s: JSONObject): Int = metaValida(s.optInt("meta", META))

    /**
     * Steps forward cyclically, at most n times, skipping retired seats; if every other seat is
     * out it returns j itself. Example: n=3, fuera={1}: from 0 it gives 2, and from 2 it gives 0.
     */
    private fun siguiente(s: JSONObject, j: Int): Int {
        val n = jugadores(s)
        val fuera = fuera(s)
        var x = j
        repeat(n) { x = (x + 1) % n; if (x !in fuera) return x }
        return j
    }

    // ---- Mesa ----

    /** Estado inicial de la partida: reparte la primera ronda. */
    fun inicial(sem: String, n: Int, meta: Int): JSONObject {
        // "fin" -1 marks a running game, "da" is the dealer seat, and points start at zero for all
        // n seats.
        val s = JSONObject()
            .put("sem", sem).put("jug", n).put("modo", "escoba")
            .put("meta", metaValida(meta))
            .put("fin", -1).put("fuera", org.json.JSONArray())
            .put("pts", org.json.JSONArray(List(n) { 0 }))
            .put("ronda", 0).put("da", 0)
        nuevaRonda(s)
        return s
    }

    private fun nuevaRonda(s: JSONObject) {
        val n = jugadores(s)
        // The shuffle is keyed by the seed, the game name and the round number, so each round gets
        // its own order.
        val mazo = Azar.barajar(Baraja.mazo40(), s.optString("sem"), "escoba", s.optInt("ronda"))
        // Hands and captures of every seat are reset, including those of retired players.
        repeat(n) { s.put("m$it", org.json.JSONArray()); s.put("c$it", org.json.JSONArray()) }
        s.put("esc", org.json.JSONArray(List(n) { 0 })).put("ultimo", -1)
        // The four table cards come off the end of the deck, the same end repartirManos deals
        // from.
        val mesa = List(4) { mazo.removeAt(mazo.size - 1) }
        s.put("mesa", org.json.JSONArray(mesa)).put("mazo", org.json.JSONArray(mazo))
        // Si la mesa arranca sumando 15 (o 30) se la lleva el que da y se le
        // apunta la escoba (o las dos).
        val da0 = s.optInt("da") % n
        val suma = mesa.sumOf { valor(it) }
        // Example: table values 3, 4, 2 and 6 add up to 15, so the dealer takes all four with
        // esc=1; a sum of 30 gives esc=2.
        if (suma == 15 || suma == 30) {
            s.put("c$da0", org.json.JSONArray(mesa)).put("mesa", org.json.JSONArray())
            s.getJSONArray("esc").put(da0, suma / 15)
            s.put("ultimo", da0)
            s.put("ult", JSONObject().put("j", da0).put("ev",
                "La mesa suma $suma: se la lleva y ${if (suma == 30) "son dos escobas" else "es escoba"}."))
        }
        repartirManos(s)
        // The first turn goes to the seat after the dealer, the same seat that got the first card.
        s.put("turno", siguiente(s, da0))
    }

    /** Reparte 3 cartas a cada jugador activo sin tocar la mesa, empezando por el siguiente al que da. */
    private fun repartirManos(s: JSONObject) {
        val mazo = mazo(s)
        // Cards go one at a time in three passes over the active seats, starting after the dealer;
        // when the deck runs out the remaining passes add nothing.
        var x = siguiente(s, s.optInt("da") % jugadores(s))
        repeat(3) { repeat(activos(s).size) {
            if (mazo.isEmpty()) return@repeat
            val m = mano(s, x); m.add(mazo.removeAt(mazo.size - 1))
            s.put("m$x", org.json.JSONArray(m)); x = siguiente(s, x)
        } }
        s.put("mazo", org.json.JSONArray(mazo))
    }

    /** Todas las capturas posibles con una carta (cada índice de mesa a lo sumo una vez). */
    fun capturas(s: JSONObject, j: Int, i: Int): List<List<Int>> {
        // A hand index out of range yields no captures.
        val carta = mano(s, j).getOrNull(i) ?: return emptyList()
        val mesa = mesa(s)
        // The target is what the table cards must add up to. Example: a card worth 8 needs table
        // cards summing to 7.
        val objetivo = META - valor(carta)
        if (objetivo <= 0) return emptyList()
        val res = ArrayList<List<Int>>()
        // Tries every non-empty subset of the table as a bitmask, 2^size−1 of them. Example: table
        // values [5,2,7] with target 7 gives [[2],[0,1]], each subset's indices in ascending
        // order.
        for (mask in 1 until (1 shl mesa.size)) {
            val idx = ArrayList<Int>()
            var suma = 0
            for (k in mesa.indices) if (mask and (1 shl k) != 0) { idx.add(k); suma += valor(mesa[k]) }
            if (suma == objetivo) res.add(idx)
        }
        return res
    }

    /**
     * Acción: la carta de la mano [c] se lleva [t] de la mesa. Sin capturas,
     * `t` va vacío. Null si la jugada no cuadra: partida acabada, no es su turno,
     * carta fuera de mano, capturar lo que no toca, o no sumar los quince.
     */
    fun aplicar(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        // These checks run before the copy, so a null result leaves the caller's state untouched.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j || j in fuera(s0)) return null
        val s = Baraja.copia(s0)
        val man = mano(s, j)
        val idx = m.optInt("c", -1)
        if (idx !in man.indices) return null
        val mesa = mesa(s)
        // Duplicates are dropped so that one table card cannot count twice toward the fifteen.
        val t = nums(m.optJSONArray("t")).distinct()
        if (t.any { it !in mesa.indices }) return null
        val carta = man.removeAt(idx)
        s.put("m$j", org.json.JSONArray(man))
        // An empty t always lays the card on the table, even when a capture was possible.
        val ev = if (t.isEmpty()) {
            mesa.add(carta)
            s.put("mesa", org.json.JSONArray(mesa))
            JSONObject().put("j", j).put("ev", "Echa ${Baraja.nombre(carta).removePrefix("el ")} a la mesa.")
        } else {
            // Example: a card worth 3 taking a 5 and a 7 makes 15 and is accepted; any other total
            // returns null, discarding the copy.
            if (valor(carta) + t.sumOf { valor(mesa[it]) } != META) return null
            val barridas = t.map { mesa[it] }
            // The cards left on the table keep their order.
            val nueva = mesa.filterIndexed { i, _ -> i !in t }
            val llevo = llevadas(s, j)
            llevo.add(carta); llevo.addAll(barridas)
            s.put("c$j", org.json.JSONArray(llevo)).put("mesa", org.json.JSONArray(nueva))
                .put("ultimo", j)
            val escoba = nueva.isEmpty()
            if (escoba) s.getJSONArray("esc").put(j, escobas(s, j) + 1)
            JSONObject().put("j", j).put("ev",
                "Se lleva " + (listOf(carta) + barridas).joinToString(", ") {
                    Baraja.nombre(it).removePrefix("el ")
                } + if (escoba) ". ¡ESCOBA! 🧹" else ".").put("escoba", escoba)
        }
        s.put("ult", ev)
        avanzar(s, j)
        return s
    }

    /**
     * Pasa el turno del que acaba de mover a su siguiente con cartas; si se
     * quedaron todas las manos vacías, reparte otras 3 o, si no quedan en el
     * mazo, cierra la ronda.
     */
    private fun avanzar(s: JSONObject, j: Int) {
        // The code redeals only when every active hand is empty; with the deck also empty it
        // closes the round instead, and the turn then comes from cerrarRonda.
        if (activos(s).all { mano(s, it).isEmpty() }) {
            if (mazo(s).isEmpty()) { cerrarRonda(s); return }
            repartirManos(s)
        }
        var t = siguiente(s, j)
        var vueltas = 0
        // Skips seats with empty hands, for at most six extra steps.
        while (mano(s, t).isEmpty() && vueltas++ < 6) t = siguiente(s, t)
        s.put("turno", t)
    }

    private fun cerrarRonda(s: JSONObject) {
        val act = activos(s)
        val ultimo = s.optInt("ultimo", -1)
        // Lo que queda en la mesa se lo lleva el último que capturó.
        if (ultimo >= 0 && mesa(s).isNotEmpty())
            // Leftover table cards go to the last player who captured; if nobody captured (ultimo
            // -1), they are just cleared.
            s.put("c$ultimo", org.json.JSONArray(llevadas(s, ultimo).apply { addAll(mesa(s)) }))
        s.put("mesa", org.json.JSONArray())
        // Points are indexed by seat; retired seats keep their total but take no part in scoring.
        val pts = Baraja.enteros(s.getJSONArray("pts"))
        val desglose = ArrayList<String>()
        // Un tanto por cada escoba de la ronda.
        for (j in act) { val e = escobas(s, j); if (e > 0) pts[j] += e }
        // ¿Quién más cartas? ¿Y más oros? Los empates no puntúan.
        fun unico(f: (Int) -> Int): Int? {
            // unico yields the single top seat, or null on a tie or when the top count is 0.
            // Example: 22 and 18 cards give seat 0; 20 and 20 give null.
            val max = act.maxOf(f)
            return act.filter { f(it) == max }.singleOrNull()?.takeIf { max > 0 }
        }
        val cartas = unico { llevadas(s, it).size }
        cartas?.let { pts[it]++ }
        val oros = unico { llevadas(s, it).count { c -> Baraja.palo(c) == 'o' } }
        oros?.let { pts[it]++ }
        // The first seat holding "o7" scores; only one seat can hold that card.
        val velo = act.firstOrNull { "o7" in llevadas(s, it) }
        velo?.let { pts[it]++ }  // siete de oros: a quien lo tenga
        val sietes = unico { llevadas(s, it).count { c -> Baraja.valor(c) == 7 } }
        sietes?.let { pts[it]++ }
        // -1 marks a category that nobody won.
        val resumen = JSONObject().put("cartas", cartas ?: -1)
            .put("oros", oros ?: -1)
            .put("velo", velo ?: -1)
            .put("sietes", sietes ?: -1)
            .put("esc", s.getJSONArray("esc")).put("n", org.json.JSONArray(act.map { llevadas(s, it).size }))
        s.put("pts", org.json.JSONArray(pts)).put("resumen", resumen)
        s.put("ult", JSONObject().put("j", -1).put("ev",
            "Fin de la ronda ${s.optInt("ronda") + 1}: " + act.joinToString(" · ") { "${pts[it]}" }))
        // Acaba la partida si el máximo llega a la meta y lo tiene uno solo;
        // si no, se juega otra ronda.
        val max = act.maxOf { pts[it] }
        val tablas = act.filter { pts[it] == max }
        // Example: with a meta of 15, points 16 and 14 end the game for seat 0; 16 and 16 tie and
        // lead to another round.
        if (max >= meta(s) && tablas.size == 1) {
            s.put("fin", tablas[0]).put("turno", -1)
        } else {
            // The round number rises before nuevaRonda, so the next shuffle uses a new key, and
            // the deal passes to the next active seat.
            s.put("ronda", s.optInt("ronda") + 1).put("da", siguiente(s, s.optInt("da")))
            nuevaRonda(s)
        }
    }

    /** Pasa el turno de [j] echando a la mesa la carta de menor valor de su mano. */
    fun saltar(s0: JSONObject, j: Int): JSONObject? {
        val man = mano(s0, j)
        if (man.isEmpty()) return null
        // Takes the lowest-valued card, the first one on ties, and lays it with no captures
        // through aplicar, so the same turn checks apply and can return null.
        val c = man.indices.minBy { valor(man[it]) }
        val s = aplicar(s0, j, JSONObject().put("c", c)) ?: return null
        // This message replaces the event text that aplicar wrote.
        s.put("ult", JSONObject().put("j", j).put("ev", "Se le pasa el turno: echa ${Baraja.nombre(man[c]).removePrefix("el ")} a la mesa."))
        return s
    }

    /** [j] se retira de la partida; si queda uno solo, ese gana. */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = Baraja.copia(s0)
        // A player already out gets back the copy unchanged.
        if (j in fuera(s)) return s
        s.getJSONArray("fuera").put(j)
        // Su mano pasa a la mesa.
        val re = mesa(s); re.addAll(mano(s, j))
        s.put("mesa", org.json.JSONArray(re)).put("m$j", org.json.JSONArray())
        val act = activos(s)
        // The last player left wins; if nobody is left, "fin" stays -1 and the turn is cleared.
        if (act.size <= 1) s.put("fin", act.firstOrNull() ?: -1).put("turno", -1)
        else if (s.optInt("turno") == j) avanzar(s, j)
        s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
        return s
    }

    /** Metas fuera de 5..99 vuelven a la de quince. */
    fun metaValida(m: Int): Int = if (m in 5..99) m else META
}
