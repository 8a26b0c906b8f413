/*
 * Implements the rules of Brisca and Tute as functions over a JSONObject game state. inicial
 * builds the state. validas, cantables, puedeTute and puedeCambiar only read it. aplicar, rendir
 * and saltar work on a copy made by Baraja.copia and return it, or null when a move is refused.
 * Every function shares the same keys: "m<i>" for hands, "mazo", "mesa", "pts", "turno", "canta"
 * and "fin". A played card goes onto "mesa". Once every active player has played, cerrarBaza
 * scores the trick, deals new cards and either hands the turn to the trick winner or ends the game
 * through ganar.
 */
package com.zensarex.vaultia

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Brisca y Tute sobre un estado JSON. Comparten bazas, robo al cerrar baza,
 * cambio del 7 de la pinta y rendirse. Lo que los diferencia:
 *  - Tute: en arrastre hay que asistir al palo y montar si se puede; el que
 *    gana la baza puede cantar (las veinte, las cuarenta o el tute) y se dan
 *    las diez de últimas.
 *  - A 3 jugadores se quita el b2 del mazo.
 *  - A 4 jugadores con "par" se juega por parejas (jugadores pares contra
 *    impares).
 */
object Brisca {

    // Fuerza de menor a mayor: 2 4 5 6 7 Sota Caballo Rey Tres As
    private val FUERZA = listOf(2, 4, 5, 6, 7, 10, 11, 12, 3, 1)

    /**
     * The result is the card's index in FUERZA, so a higher number means a stronger card. For
     * example, a 3 gives 8 and beats a Rey, which gives 7. Values not in the list give -1.
     */
    fun fuerza(c: String) = FUERZA.indexOf(Baraja.valor(c))
    /**
     * The points in one suit add up to 11+10+4+3+2 = 30, so the whole deck is worth 120.
     */
    fun puntosCarta(c: String) = when (Baraja.valor(c)) {
        1 -> 11; 3 -> 10; 12 -> 4; 11 -> 3; 10 -> 2; else -> 0
    }

    /**
     * Cards are dealt one at a time to each player in turn, taken from the end of the shuffled
     * list. In Tute, 3 players get 13 cards each from the 39-card deck and 4 players get 10 each,
     * so the mazo is left empty. 2 players get 8 each. Brisca always deals 3.
     */
    fun inicial(sem: String, n: Int, par: Boolean, tute: Boolean): JSONObject {
        val b = Azar.barajar(
            Baraja.mazo40().also { if (n == 3) it.remove("b2") }, sem,
            if (tute) "tute" else "brisca")
        val por = when { !tute -> 3; n == 3 -> 13; n == 2 -> 8; else -> 10 }
        val manos = List(n) { mutableListOf<String>() }
        repeat(por) { for (m in manos) m += b.removeAt(b.lastIndex) }
        // The muestra is mazo[0], which is the last card to be drawn. When everything has been
        // dealt, it is the final card given to player n-1, and that card stays in their hand.
        val muestra = b.getOrNull(0) ?: manos[n - 1].last()
        val e = JSONObject().put("sem", sem).put("jug", n)
            .put("var", if (tute) "tute" else "brisca").put("turno", 0).put("fin", -1)
        if (par && n == 4) e.put("par", true)
        manos.forEachIndexed { i, m -> e.put("m$i", JSONArray(m)) }
        return e.put("mazo", JSONArray(b)).put("muestra", muestra)
            .put("pinta", muestra[0].toString()).put("mesa", JSONArray())
            .put("pts", JSONArray(List(n) { 0 })).put("bazas", JSONArray(List(n) { 0 }))
            .put("cantados", "").put("canta", -1).put("fuera", JSONArray())
    }

    fun tute(s: JSONObject) = s.optString("var") == "tute"
    fun jugadores(s: JSONObject) = s.optInt("jug", 2)
    fun fuera(s: JSONObject) = Baraja.enteros(s.optJSONArray("fuera")).toSet()
    fun mano(s: JSONObject, j: Int) = Baraja.textos(s.getJSONArray("m$j"))
    fun mazo(s: JSONObject) = Baraja.textos(s.getJSONArray("mazo"))
    /**
     * A card string starts with its suit character, so pinta is the trump suit. It falls back to
     * 'o' when the state has no pinta.
     */
    fun pinta(s: JSONObject) = s.optString("pinta").firstOrNull() ?: 'o'
    fun mesa(s: JSONObject): List<Pair<Int, String>> =
        s.getJSONArray("mesa").let { a -> (0 until a.length()).map { a.getJSONArray(it).let { e -> e.getInt(0) to e.getString(1) } } }
    fun activos(s: JSONObject) = (0 until jugadores(s)).filter { it !in fuera(s) }
    /**
     * The search goes forward in seat order and skips players who have left. If everyone else is
     * out, it returns j.
     */
    fun siguiente(s: JSONObject, j: Int): Int {
        val n = jugadores(s); val f = fuera(s)
        var x = j; repeat(n) { x = (x + 1) % n; if (x !in f) return x }
        return j
    }
    /**
     * The strict rules for following suit only apply in Tute, and only once the mazo is empty.
     */
    fun arrastre(s: JSONObject) = tute(s) && mazo(s).isEmpty()
    fun equipo(s: JSONObject, j: Int) = if (s.optBoolean("par")) j % 2 else j

    /** Baza ganadora con su carta, o null. Gana el triunfo; si no hay, el palo de salida. */
    fun ganadorBaza(s: JSONObject, mesa: List<Pair<Int, String>>): Pair<Int, String>? {
        if (mesa.isEmpty()) return null
        val pinta = pinta(s); val salida = mesa[0].second[0]
        // Trumps beat everything. If no trump was played, only cards of the suit that was led can
        // win. For example, with o5 led and trump c, a c2 takes the trick.
        val cand = mesa.filter { it.second[0] == pinta }.ifEmpty { mesa.filter { it.second[0] == salida } }
        return cand.maxByOrNull { fuerza(it.second) }
    }

    /**
     * The result is a list of indices into the player's hand. Outside arrastre, or when leading a
     * trick, every card is allowed.
     */
    fun validas(s: JSONObject, j: Int): List<Int> {
        val mano = mano(s, j); val todas = mano.indices.toList()
        val mesa = mesa(s)
        if (!arrastre(s) || mesa.isEmpty()) return todas
        val salida = mesa[0].second[0]; val pinta = pinta(s)
        val (_, fuerte) = ganadorBaza(s, mesa)!!
        val color = todas.filter { mano[it][0] == salida }
        // If the trick is currently won by a trump, any card of the led suit is allowed. Otherwise
        // the player must beat the winning card if they can.
        if (color.isNotEmpty()) return if (fuerte[0] != salida) color
            else color.filter { fuerza(mano[it]) > fuerza(fuerte) }.ifEmpty { color }
        val trunfo = todas.filter { mano[it][0] == pinta }
        // Without the led suit, the player must trump. If a trump is already winning, they must
        // play a higher trump, and when they can't, any card is allowed.
        if (trunfo.isNotEmpty()) return if (fuerte[0] == pinta)
            trunfo.filter { fuerza(mano[it]) > fuerza(fuerte) }.ifEmpty { todas } else trunfo
        return todas
    }

    fun cantables(s: JSONObject, j: Int): List<Char> {
        // Only the last trick winner (stored in "canta") may sing, and only on their own turn
        // before leading a card.
        if (!tute(s) || s.optInt("canta", -1) != j || mesa(s).isNotEmpty() || s.optInt("turno") != j) return emptyList()
        val mano = mano(s, j); val ya = s.optString("cantados")
        // A suit can be sung if it hasn't been sung yet and the player holds both its Rey (12) and
        // its Caballo (11).
        return Baraja.PALOS.filter { it !in ya && "${it}12" in mano && "${it}11" in mano }.toList()
    }

    fun puedeTute(s: JSONObject, j: Int): Boolean {
        if (!tute(s) || s.optInt("canta", -1) != j || mesa(s).isNotEmpty() || s.optInt("turno") != j) return false
        val mano = mano(s, j)
        // Holding all four Reyes or all four Caballos lets the player sing the tute.
        return mano.count { Baraja.valor(it) == 12 } == 4 || mano.count { Baraja.valor(it) == 11 } == 4
    }

    fun puedeCambiar(s: JSONObject, j: Int): Boolean {
        val mazo = mazo(s); val pinta = pinta(s)
        // The player must be on turn and leading the trick, the mazo must still hold a card for
        // each player still in (fewer are never drawn), and the muestra must not already be a 7.
        return s.optInt("turno") == j && mazo.size >= activos(s).size && mesa(s).isEmpty() &&
            "${pinta}7" in mano(s, j) && Baraja.valor(s.optString("muestra")) != 7
    }

    fun puntosEquipo(s: JSONObject, e: Int): Int {
        val pts = Baraja.enteros(s.optJSONArray("pts"))
        return pts.indices.filter { equipo(s, it) == e }.sumOf { pts[it] }
    }

    /** Aplica la jugada m del jugador j sobre una copia del estado; null si no es válida. */
    fun aplicar(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        // A finished game, a player off turn, or a player who has left is always refused.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j || j in fuera(s0)) return null
        val s = Baraja.copia(s0); val pinta = pinta(s)

        if (m.has("cantar")) {
            val p = m.optString("cantar").firstOrNull() ?: return null
            if (p !in cantables(s, j)) return null
            // Singing in the trump suit is worth 40 points, and any other suit is worth 20.
            val pts = if (p == pinta) 40 else 20
            val a = Baraja.enteros(s.getJSONArray("pts")); a[j] += pts
            s.put("pts", JSONArray(a)).put("cantados", s.optString("cantados") + p)
            s.put("ult", JSONObject().put("j", j).put("ev", "¡Canta las $pts en ${Baraja.NOMBRE_PALO[p]}!"))
            // "canta" stays set while something is still left to sing, so the same player can sing
            // again before leading.
            if (cantables(s, j).isEmpty() && !puedeTute(s, j)) s.put("canta", -1)
        } else if (m.optBoolean("tute")) {
            if (!puedeTute(s, j)) return null
            ganar(s, j)
            s.put("ult", JSONObject().put("j", j).put("ev", "¡Canta el tute y gana la partida!"))
        } else if (m.optBoolean("cambiar")) {
            if (!puedeCambiar(s, j)) return null
            val mano = mano(s, j); val mazo = mazo(s); val muestra = s.optString("muestra")
            // The 7 takes the muestra's place at mazo[0], so it becomes the last card drawn.
            mano[mano.indexOf("${pinta}7")] = muestra; mazo[0] = "${pinta}7"
            s.put("m$j", JSONArray(mano)).put("mazo", JSONArray(mazo)).put("muestra", "${pinta}7")
            s.put("ult", JSONObject().put("j", j).put("ev", "Cambia el 7 de ${Baraja.NOMBRE_PALO[pinta]} por ${Baraja.nombre(muestra)}."))
        } else if (m.has("c")) {
            val i = m.optInt("c", -1); val mano = mano(s, j)
            if (i !in mano.indices || i !in validas(s, j)) return null
            val carta = mano.removeAt(i)
            // Playing a card closes the window for singing.
            s.put("m$j", JSONArray(mano)).put("canta", -1)
            s.getJSONArray("mesa").put(JSONArray().put(j).put(carta))
            var ev = "Echa ${Baraja.nombre(carta)}."
            val mesa = mesa(s)
            // The turn passes on until the table holds one card per active player. Then the trick
            // is closed.
            if (mesa.size < activos(s).size) s.put("turno", siguiente(s, j)) else ev += cerrarBaza(s, mesa)
            s.put("ult", JSONObject().put("j", j).put("ev", ev))
        } else return null
        return s
    }

    private fun cerrarBaza(s: JSONObject, mesa: List<Pair<Int, String>>): String {
        val (w, _) = ganadorBaza(s, mesa)!!
        val pts = Baraja.enteros(s.getJSONArray("pts")); val bas = Baraja.enteros(s.getJSONArray("bazas"))
        val suma = mesa.sumOf { puntosCarta(it.second) }
        pts[w] += suma; bas[w]++
        s.put("ultBaza", s.getJSONArray("mesa")).put("mesa", JSONArray()).put("ganaBaza", w)
        val mazo = mazo(s)
        if (mazo.isNotEmpty() && mazo.size >= activos(s).size) {
            // Each player draws one card, starting with the trick winner and going in turn order.
            // Nobody draws once the mazo holds fewer cards than there are active players, so the
            // hands stay even.
            var x = w; repeat(activos(s).size) { if (mazo.isEmpty()) return@repeat
                val m = mano(s, x); m += mazo.removeAt(mazo.lastIndex); s.put("m$x", JSONArray(m)); x = siguiente(s, x) }
            s.put("mazo", JSONArray(mazo))
        }
        // The text holds a literal ${J<w>} placeholder with the winner's index, not the player's
        // name.
        var ev = " \${J$w} se lleva la baza ($suma)."
        if (activos(s).all { mano(s, it).isEmpty() }) {
            if (tute(s)) { pts[w] += 10; ev += " Las diez de últimas." }
            s.put("pts", JSONArray(pts)).put("bazas", JSONArray(bas))
            val puntos = activos(s).map { equipo(s, it) }.distinct().associateWith { puntosEquipo(s, it) }
            val max = puntos.values.maxOrNull() ?: 0
            // On a tie, the winner's team is preferred. Otherwise the first team with the top
            // score wins.
            val eq = puntos.filterValues { it == max }.keys.let { if (equipo(s, w) in it) equipo(s, w) else it.first() }
            ganar(s, activos(s).first { equipo(s, it) == eq })
        } else {
            s.put("pts", JSONArray(pts)).put("bazas", JSONArray(bas)).put("turno", w)
            // In Tute, the trick winner gets the chance to sing before leading.
            if (tute(s)) s.put("canta", w)
        }
        return ev
    }

    /**
     * When playing in pairs, the partner (j+2)%4 is also recorded as a winner.
     */
    private fun ganar(s: JSONObject, j: Int) { s.put("fin", j).put("turno", -1); if (s.optBoolean("par")) s.put("ganan", JSONArray(listOf(j, (j + 2) % 4))) }

    /** A 2 jugadores o por parejas, rendirse da la partida al siguiente; si no, j se retira y la partida sigue. */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = Baraja.copia(s0)
        // A player who has already left gets back an unchanged copy.
        if (j in fuera(s)) return s
        if (!(s.optBoolean("par") || jugadores(s) == 2)) {
            s.getJSONArray("fuera").put(j); s.put("m$j", JSONArray())
            val vivos = activos(s)
            if (vivos.size <= 1) ganar(s, vivos.firstOrNull() ?: -1)
            else {
                // The leaving player's card is taken off the table. If the remaining cards already
                // cover every player still in, the trick is closed.
                val mesa = mesa(s).filter { it.first != j }
                s.put("mesa", JSONArray(mesa.map { JSONArray().put(it.first).put(it.second) }))
                if (mesa.isNotEmpty() && mesa.size >= vivos.size) cerrarBaza(s, mesa)
                else if (s.optInt("turno") == j) s.put("turno", siguiente(s, j))
            }
            s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
            return s
        }
        // Seat (j+1) is the only opponent in a 2-player game, and always on the other team when
        // playing in pairs.
        ganar(s, (j + 1) % jugadores(s))
        s.put("ult", JSONObject().put("j", j).put("ev", "Se rinde."))
        return s
    }

    /** Se acaba el tiempo: juega la carta válida de menos puntos y, a igualdad, de menos fuerza. */
    fun saltar(s0: JSONObject, q: Int): JSONObject? {
        val o = mano(s0, q); val v = validas(s0, q); if (v.isEmpty()) return null
        // Points outweigh strength, because fuerza never goes above 9. For example, a 7 (0 points,
        // strength 4) has key 4 and a Sota has key 205, so the 7 is played.
        fun clave(i: Int) = puntosCarta(o[i]) * 100 + fuerza(o[i])
        // When keys are equal, the card that comes first in the hand is kept.
        val i = v.drop(1).fold(v[0]) { a, b -> if (clave(a) <= clave(b)) a else b }
        return aplicar(s0, q, JSONObject().put("c", i))?.let {
            it.optJSONObject("ult")?.let { ult ->
                val ev = ult.optString("ev").replaceFirstChar { c -> c.toString().lowercase(Locale.ROOT) }
                ult.put("ev", "Se le acaba el tiempo: $ev")
            }; it
        }
    }
}
