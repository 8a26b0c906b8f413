/*
 * Runs Klondike solitaire for several players who race on the same deal, with all game state kept
 * in one JSONObject. That object holds each player's table under "p<j>", the last processed move
 * number under "n<j>", and a shared counter "c" that is stamped into "t<j>" whenever that player
 * raises a foundation; "fuera" lists those who gave up, and "fin" holds -1 while the game runs.
 * inicial builds the state. acto checks the move number, rebuilds that player's Mesa, applies
 * robar or mover to it and writes it back. rendir and the "tiempo" message end games, and destino
 * and jugadas suggest moves using cabeEnColumna and cabeEnSalida.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reglas del solitario (Klondike) con baraja francesa de 52 cartas y
 * partida limitada a [SEGUNDOS]. Reparto, movimientos válidos, mover y
 * robar, y el estado compartido de la partida.
 *
 * Cartas por entero 0..51: palo = c / 13 (0♠ 1♥ 2♦ 3♣), número = c % 13
 * + 1. Color: rojo = palo 1-2, negro = palo 0-3.
 *
 * Las cartas boca abajo de las columnas se guardan como `-(carta + 1)`.
 */
object Solitario {

    const val SEGUNDOS = 600L
    const val CARTAS = 52
    val PALOS = arrayOf("♠", "♥", "♦", "♣")
    val NUMEROS = arrayOf("", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")

    /**
     * For example, card 27 gives palo 2 and numero 2, so nombre gives "2♦"; index 0 of NUMEROS is
     * never used because numero runs 1..13.
     */
    fun palo(c: Int): Int = c / 13
    fun numero(c: Int): Int = c % 13 + 1
    fun roja(c: Int): Boolean = palo(c).let { it == 1 || it == 2 }
    fun nombre(c: Int): String = NUMEROS[numero(c)] + PALOS[palo(c)]

    /** Una mesa de un jugador. */
    class Mesa(
        val mazo: MutableList<Int>,
        val vueltas: MutableList<Int>,
        /** altura de cada palo en su montón de salida (0..13) */
        val salida: IntArray,
        /** siete columnas; las cartas boca abajo van como -(carta + 1) */
        val cols: List<MutableList<Int>>
    ) {
        /**
         * The keys "m", "d", "f" and "t" are the same ones that Mesa.de reads back.
         */
        fun json(): JSONObject = JSONObject()
            .put("m", JSONArray(mazo))
            .put("d", JSONArray(vueltas))
            .put("f", JSONArray(salida.toList()))
            .put("t", JSONArray(cols.map { JSONArray(it) }))

        /**
         * A result of 52 means every card is on a foundation, which is the winning condition in
         * acto.
         */
        fun subidas(): Int = salida.sum()

        /**
         * Every list and the array are duplicated, so changes to the copy leave this Mesa
         * unchanged.
         */
        fun copia(): Mesa = Mesa(
            mazo.toMutableList(), vueltas.toMutableList(),
            salida.copyOf(), cols.map { it.toMutableList() }
        )

        companion object {
            // Missing data never throws here: a null object or a missing array becomes an empty
            // list, and seven columns are always produced.
            fun de(o: JSONObject?): Mesa {
                fun ints(a: JSONArray?): MutableList<Int> {
                    if (a == null) return mutableListOf()
                    val out = ArrayList<Int>(a.length())
                    for (i in 0 until a.length()) out.add(a.getInt(i))
                    return out
                }
                val t = o?.optJSONArray("t")
                return Mesa(
                    ints(o?.optJSONArray("m")), ints(o?.optJSONArray("d")),
                    ints(o?.optJSONArray("f")).let {
                        // A foundation array of any size other than four is reset to zeros,
                        // because salida is indexed by palo 0..3.
                        if (it.size == 4) it.toIntArray() else intArrayOf(0, 0, 0, 0)
                    },
                    (0 until 7).map { i -> ints(t?.optJSONArray(i)) }
                )
            }
        }
    }

    /**
     * A state without "jug" counts as two players.
     */
    fun jugadores(s: JSONObject): Int = s.optInt("jug", 2)

    /** Rendidos, por número de jugador. */
    fun fuera(s: JSONObject): Set<Int> =
        Baraja.enteros(s.optJSONArray("fuera")).toSet()

    /** Quienes siguen jugando, en orden de jugador. */
    fun activos(s: JSONObject): List<Int> {
        val f = fuera(s)
        // For example, with jug 3 and fuera {1}, the result is [0, 2].
        return (0 until jugadores(s)).filter { it !in f }
    }

    /**
     * A missing "p<j>" produces an empty Mesa rather than an error.
     */
    fun mesa(s: JSONObject, j: Int): Mesa = Mesa.de(s.optJSONObject("p$j"))
    fun subidas(s: JSONObject, j: Int): Int = mesa(s, j).subidas()
    fun procesados(s: JSONObject, j: Int): Int = s.optInt("n$j")

    // ── Reglas ────────────────────────────────────────────────────────

    /** En columna vacía solo cabe un rey; si no, sobre una carta
        descubierta de número uno mayor y otro color. */
    fun cabeEnColumna(col: List<Int>, c: Int): Boolean =
        if (col.isEmpty()) numero(c) == 13
        else col.last().let { it >= 0 && numero(it) == numero(c) + 1 && roja(it) != roja(c) }

    /**
     * The card must be exactly the next one for its suit, so an empty pile accepts only the ace.
     * For example, salida[1] = 3 accepts card 16, the 4♥.
     */
    fun cabeEnSalida(m: Mesa, c: Int): Boolean = m.salida[palo(c)] == numero(c) - 1

    /** Pasa la primera carta del mazo a las vueltas; con el mazo vacío,
        devuelve las vueltas al mazo. */
    fun robar(m: Mesa): Boolean {
        // Cards are drawn from the front of mazo and added to the end of vueltas, so the last
        // element of vueltas is the visible card. Recycling keeps that order, and the result is
        // false only when both piles are empty.
        if (m.mazo.isNotEmpty()) { m.vueltas.add(m.mazo.removeAt(0)); return true }
        if (m.vueltas.isEmpty()) return false
        m.mazo.addAll(m.vueltas)
        m.vueltas.clear()
        return true
    }

    /**
     * Mueve de un lugar a otro. El lugar es "w" (mazo de vueltas), "t0"…
     * "t6" (columnas) o "f", "f0"… "f3" (salidas). [desde] elige desde qué
     * carta de la columna se toma (-1 toma la última). Da true si se movió.
     */
    fun mover(m: Mesa, de: String, a: String, desde: Int = -1): Boolean {
        // qué se toma
        val lleva: List<Int>
        when {
            // An empty waste gives an empty list, which is rejected below.
            de == "w" -> lleva = listOfNotNull(m.vueltas.lastOrNull())
            de.startsWith("t") -> {
                val col = m.cols.getOrNull(de.drop(1).toIntOrNull() ?: -1) ?: return false
                val inicio = if (desde < 0) col.size - 1 else desde
                if (inicio !in col.indices) return false
                // A run that includes a face-down card is refused.
                if (col.subList(inicio, col.size).any { it < 0 }) return false
                lleva = col.subList(inicio, col.size).toList()
            }
            de.startsWith("f") -> {
                val p = de.drop(1).toIntOrNull() ?: return false
                if (p !in 0..3 || m.salida[p] == 0) return false
                // The top foundation card is rebuilt from its height. For example, p = 1 with
                // height 3 gives card 15, the 3♥.
                lleva = listOf(p * 13 + m.salida[p] - 1)
            }
            else -> return false
        }
        if (lleva.isEmpty()) return false
        // a dónde cabe
        when {
            // For a foundation target, the digit after "f" is not read; the card goes to its own
            // suit's pile below. A move from one foundation to another is refused.
            a == "f" || a.startsWith("f") && a.length == 2 -> {
                if (lleva.size != 1 || de.startsWith("f") || !cabeEnSalida(m, lleva[0]))
                    return false
            }
            a.startsWith("t") -> {
                val col = m.cols.getOrNull(a.drop(1).toIntOrNull() ?: -1) ?: return false
                // Only the first carried card is tested against the top of the target column.
                if (a == de || !cabeEnColumna(col, lleva[0])) return false
            }
            else -> return false
        }
        // se quita y se pone
        when {
            // Removal happens only after both checks have passed, so a refused move leaves the
            // Mesa untouched.
            de == "w" -> m.vueltas.removeAt(m.vueltas.size - 1)
            de.startsWith("t") -> {
                val col = m.cols[de.drop(1).toInt()]
                repeat(lleva.size) { col.removeAt(col.size - 1) }
                // The newly exposed face-down card is turned over: -x - 1 undoes -(c + 1), so -28
                // becomes 27.
                if (col.isNotEmpty() && col.last() < 0)
                    col[col.size - 1] = -col.last() - 1
            }
            else -> m.salida[de.drop(1).toInt()] -= 1
        }
        if (a.startsWith("f")) m.salida[palo(lleva[0])] += 1
        else m.cols[a.drop(1).toInt()].addAll(lleva)
        return true
    }

    /**
     * Dónde iría la carta que hay en el lugar, o null si no va a ninguno.
     * Una carta sin nada encima que cabe en su salida va a "f"; si no, a
     * la primera columna no vacía donde quepa; un rey que no está ya al
     * fondo de una columna va a la primera columna vacía.
     */
    fun destino(m: Mesa, de: String, desde: Int = -1): String? {
        val carta: Int
        // pego is true when other cards lie above the chosen one, and such a group can't go to a
        // foundation.
        val pego = when {
            de == "w" -> { carta = m.vueltas.lastOrNull() ?: return null; false }
            de.startsWith("t") -> {
                val col = m.cols[de.drop(1).toInt()]
                val inicio = if (desde < 0) col.size - 1 else desde
                if (inicio !in col.indices || col[inicio] < 0) return null
                carta = col[inicio]
                inicio < col.size - 1 // si hay cartas encima, va acompañada
            }
            de.startsWith("f") -> {
                val p = de.drop(1).toInt()
                if (m.salida[p] == 0) return null
                carta = p * 13 + m.salida[p] - 1
                false
            }
            else -> return null
        }
        // A lone card prefers its foundation, except when it already comes from one.
        if (!pego && !de.startsWith("f") && cabeEnSalida(m, carta)) return "f"
        // Non-empty columns are scanned from 0 to 6, skipping the source column, and the first one
        // that fits is taken.
        val col = (0 until 7).firstOrNull { i ->
            "t$i" != de && m.cols[i].isNotEmpty() && cabeEnColumna(m.cols[i], carta)
        }
        if (col != null) return "t$col"
        // un rey que no está ya al fondo de su columna: va a la primera columna vacía
        val de1 = if (de.startsWith("t") &&
            (if (desde < 0) m.cols[de.drop(1).toInt()].size - 1 else desde) == 0) de else null
        if (numero(carta) == 13 && de1 == null)
            return (0 until 7).firstOrNull { "t$it" != de && m.cols[it].isEmpty() }?.let { "t$it" }
        return null
    }

    /** Las jugadas posibles desde las columnas y las vueltas, cada una
        como {de, a, k}. */
    fun jugadas(m: Mesa): List<JSONObject> = buildList {
        // There is one suggestion for each face-up card index k that has a destination, plus the
        // top card of the waste; foundation sources are never listed.
        for (i in 0 until 7) {
            val col = m.cols[i]
            for (k in col.indices) {
                if (col[k] < 0) continue
                val a = destino(m, "t$i", k) ?: continue
                add(JSONObject().put("de", "t$i").put("a", a).put("k", k))
            }
        }
        if (m.vueltas.isNotEmpty()) destino(m, "w")?.let {
            add(JSONObject().put("de", "w").put("a", it))
        }
    }

    /** El ganador al agotarse el tiempo: más subidas, empate para quien
        antes llegó. */
    fun ganador(s: JSONObject): Int =
        activos(s).maxWithOrNull(compareBy({ subidas(s, it) }, { -s.optInt("t$it") }, { -it }))
            ?: -1

    // ── Los actos ─────────────────────────────────────────────────────

    /**
     * Aplica la entrada de [j]. Da la imagen nueva o null si el acto no
     * vale. `q` numera las jugadas del jugador y debe ser la siguiente a
     * la última procesada.
     */
    fun acto(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        // Once "fin" is set, every act is refused.
        if (s0.optInt("fin", -1) >= 0) return null
        val s = Baraja.copia(s0)
        // A "tiempo" message closes the game whatever j and q are.
        if (m.optBoolean("tiempo")) { s.put("fin", ganador(s)); return s }
        if (j !in 0 until jugadores(s) || j in fuera(s)) return null
        val q = m.optInt("q", -1)
        // q must be exactly one more than n<j>, so repeated or skipped numbers are refused. n<j>
        // is stored before the move runs, so a move that fails still uses up its number and a
        // state is returned.
        if (q != procesados(s, j) + 1) return null
        s.put("n$j", q)
        val mesa = mesa(s, j)
        val bajas = subidas(s0, j)
        val puesto = when {
            m.optBoolean("robar") -> robar(mesa)
            else -> mover(mesa, m.optString("de"), m.optString("a"), m.optInt("k", -1))
        }
        if (puesto) {
            s.put("p$j", mesa.json())
            // The shared counter is raised first and then copied. For example, c = 4 becomes 5 and
            // t<j> becomes 5.
            if (mesa.subidas() > bajas) s.put("c", s.optInt("c") + 1).put("t$j", s.optInt("c"))
            if (mesa.subidas() == CARTAS) s.put("fin", j)
        }
        return s
    }

    /** Se retira [j]. Si queda uno o ninguno activo, la partida acaba
        con ese como ganador (o -1). */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = Baraja.copia(s0)
        // A player who is already out gets the state back with nothing changed.
        if (j in fuera(s)) return s
        // "fuera" must already exist; inicial always creates it.
        s.getJSONArray("fuera").put(j)
        val quedan = activos(s)
        // For example, with two players, the one who remains wins; if nobody remains, the result
        // is -1.
        if (quedan.size <= 1) s.put("fin", quedan.firstOrNull() ?: -1)
        return s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
    }

    fun inicial(sem: String, n: Int): JSONObject {
        val mazo = Azar.barajar((0 until CARTAS).toMutableList(), sem, "solitario")
        var i = 0
        // Boca arriba solo la última de cada columna.
        val cols = (0 until 7).map { h ->
            (0..h).map { if (it == h) mazo[i++] else -(mazo[i++] + 1) }.toMutableList()
        }
        // Every player gets the json of this same base, so all players start from an identical
        // deal.
        val base = Mesa(mazo.subList(i, CARTAS).toMutableList(), mutableListOf(), IntArray(4), cols)
        val s = JSONObject().put("sem", sem).put("jug", n)
            .put("modo", "solitario").put("fin", -1).put("turno", -1)
            .put("fuera", JSONArray()).put("c", 0)
        // Each player's move count and counter stamp start at 0.
        for (j in 0 until n) s.put("p$j", base.json()).put("n$j", 0).put("t$j", 0)
        return s
    }
}
