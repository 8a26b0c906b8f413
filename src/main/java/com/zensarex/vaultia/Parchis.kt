/*
 * Implements parchís rules over a game state held entirely in a JSONObject: pieces per player
 * under "f<j>", the turn, the winner in "fin", consecutive sixes or doubles in "seises", retired
 * players in "fuera" and the dice mode in "dados". The public transitions aplicar and rendir
 * return a new state, or null when the requested action is not legal. Legality always goes through
 * destino, which movibles and the option builders call for each piece; mover then applies one step
 * and handles captures and rewards. In two-dice mode, tras replays the chosen moves against the
 * options offered at each step, and aplicarDos checks that nothing usable is left before it
 * settles the turn.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parchís de 2 a 4 jugadores (o 2 parejas opuestas). Tablero de 68 casillas compartidas;
 * cada color sale en la suya, recorre la pista y sigue por su camino final hasta la meta (71).
 * Posición de ficha: -1 en casa, 0..63 pista, 64..70 camino final, 71 meta.
 */
object Parchis {
    const val META = 71
    /**
     * Starting square on the 1..68 track for each colour index; relative position 0 of a piece
     * maps to this square.
     */
    val SALIDA_COLOR = intArrayOf(5, 22, 39, 56)                         // amarillo azul rojo verde
    /**
     * A lone rival on one of these squares is not captured, except by a piece entering on its own
     * exit square.
     */
    val SEGUROS = setOf(5, 12, 17, 22, 29, 34, 39, 46, 51, 56, 63, 68)
    val NOMBRE_COLOR = arrayOf("amarilla", "azul", "roja", "verde")
    val COLOR_JUGADOR = arrayOf("🟡 amarillo", "🔵 azul", "🔴 rojo", "🟢 verde")

    // Colores por número de jugadores: con 2, opuestos (amarillo y rojo).
    fun coloresPara(n: Int): List<Int> = when (n) {
        3 -> listOf(0, 1, 2)
        4 -> listOf(0, 1, 2, 3)
        else -> listOf(0, 2)
    }

    // Estado inicial: todas las fichas en casa, turno del jugador 0 y modo de dos dados.
    fun inicial(sem: String, n: Int = 2, parejas: Boolean = false): JSONObject {
        // "fin" -1 means nobody has won yet. "seises" counts consecutive sixes or doubles for the
        // three-in-a-row rule. New games always start in two-dice mode.
        val s = JSONObject().put("sem", sem).put("jug", n).put("col", JSONArray(coloresPara(n))).put("turno", 0)
            .put("fin", -1).put("seises", 0).put("fuera", JSONArray()).put("dados", 2)
        // Pairs are only honoured with exactly four players, and parejas() checks this again on
        // read.
        if (parejas && n == 4) s.put("parejas", true)
        for (i in 0 until n) s.put("f$i", JSONArray(listOf(-1, -1, -1, -1)))
        return s
    }
    fun jugadores(s: JSONObject) = s.optInt("jug", 2)
    // Color asignado; sin lista de colores, amarillo para el jugador 0 y rojo para el resto.
    fun color(s: JSONObject, j: Int): Int {
        val col = s.optJSONArray("col")
        // When the array exists, optInt returns its value, or 0 for a missing index. The
        // yellow/red fallback therefore applies only when there is no "col" entry at all.
        return col?.optInt(j) ?: if (j == 0) 0 else 2
    }
    fun fuera(s: JSONObject): Set<Int> =
        s.optJSONArray("fuera").enteros().toSet()                         // rendidos
    fun celda(s: JSONObject, j: Int, d: Int) =
        (SALIDA_COLOR[color(s, j)] - 1 + d) % 68 + 1                      // casilla de la posición d
    fun fichas(s: JSONObject, j: Int) = s.optJSONArray("f$j").enteros()
    fun parejas(s: JSONObject) = s.optBoolean("parejas") && jugadores(s) == 4

    // Parejas opuestas: 0+2, 1+3.
    fun companero(j: Int) = (j + 2) % 4
    /**
     * Every player counts as their own partner; the opposite seat only counts in pair games.
     */
    fun mismaPareja(s: JSONObject, a: Int, b: Int) =
        a == b || (parejas(s) && companero(a) == b)
    // Por parejas, quien tiene todas sus fichas en la meta mueve las de su compañero.
    fun quienMueve(s: JSONObject, j: Int): Int {
        if (!parejas(s)) return j
        // A player whose four pieces are all in the goal hands control to the partner; otherwise
        // the player moves their own pieces.
        return if (fichas(s, j).all { it == Parchis.META }) companero(j) else j
    }

    /**
     * Lists (player, piece) pairs standing on a board square. Only track positions 0..63 are
     * considered and retired players are skipped, so their pieces neither block nor get captured.
     */
    fun en(s: JSONObject, casilla: Int): List<Pair<Int, Int>> {
        val out = mutableListOf<Pair<Int, Int>>()
        val fuera = fuera(s)
        for (j in 0 until jugadores(s)) {
            if (j in fuera) continue
            fichas(s, j).forEachIndexed { i, p ->
                if (p in 0..63 && celda(s, j, p) == casilla) out.add(j to i)
            }
        }
        return out
    }
    // Un 6 cuenta 7 cuando no queda ninguna ficha en casa.
    fun valor(s: JSONObject, n: Int, j: Int) = run {
        // This is the raw die for roll n; the 7 rule is applied on top of it.
        val d = Azar.dado(s.optString("sem"), n)
        if (d == 6 && fichas(s, j).none { it == -1 }) 7 else d
    }

    /** Nueva posición de la ficha i del jugador j contando v, o null si no puede moverse. */
    fun destino(s: JSONObject, j: Int, i: Int, v: Int): Int? {
        val posiciones = fichas(s, j)
        val p = posiciones[i]
        val col = color(s, j)
        val salida = SALIDA_COLOR[col]
        if (p == -1) {
            // Only a 5 brings a piece out, and the piece lands at relative position 0, the exit
            // square.
            if (v != 5) return null
            // Salida libre o bloqueada por barrera propia.
            return if (en(s, salida).count { it.first == j } >= 2) null else 0
        }
        // Pieces already in the goal cannot move again.
        if (p >= META) return null
        val np = p + v
        // An exact count is required. Example: a piece at 68 with a value of 5 would reach 73 >
        // 71, so the move is refused.
        if (np > META) return null                           // se pasa de la meta
        // No se atraviesa una barrera (dos fichas del mismo jugador en una casilla).
        val hi = minOf(np, 63)
        for (x in (p + 1)..hi) {
            val en_ = en(s, celda(s, j, x))
            // A square whose first two occupants belong to the same player is a barrier and blocks
            // any move through it or onto it.
            if (en_.size >= 2 && en_[0].first == en_[1].first) return null
        }
        if (np <= 63) {
            val ocupado = en(s, celda(s, j, np))
            // Two pieces of any colour fill a track square.
            if (ocupado.size >= 2) return null               // casilla llena
        } else if (np < META) {
            // En el camino final caben como mucho 2 fichas propias por casilla; la meta no
            // tiene límite.
            if (fichas(s, j).count { it == np } >= 2) return null
        }
        return np
    }

    /**
     * Indices of the pieces that have a legal destination for value v; an empty list means the
     * player can only pass.
     */
    fun movibles(s: JSONObject, j: Int, v: Int): List<Int> =
        (0..3).filter { destino(s, j, it, v) != null }

    /**
     * When ganados is given (two-dice mode), rewards are queued in it instead of being counted at
     * once. prof limits chained rewards to three levels of recursion through premio.
     */
    private fun mover(s: JSONObject, j: Int, f: Int, d: Int, prof: Int = 0, ganados: MutableList<Int>? = null): String {
        // This is the position before the move, needed to tell whether the piece has just left
        // home.
        val p = fichas(s, j)[f]
        // Returns an empty log and leaves the state untouched when the move is illegal.
        val np = destino(s, j, f, d) ?: return ""
        s.getJSONArray("f$j").put(f, np)
        val log = StringBuilder()
        if (np <= 63) {
            val ficha = celda(s, j, np)
            // In pair games, the partner's pieces are excluded, so they are never captured.
            val rivales = en(s, ficha).filter { !mismaPareja(s, it.first, j) }
            // Los seguros protegen, salvo al salir de casa sobre la propia salida.
            val inmune = ficha in SEGUROS && !(p == -1 && ficha == SALIDA_COLOR[color(s, j)])
            // A capture needs exactly one rival on the square; that piece is sent back home (-1).
            if (rivales.size == 1 && !inmune) {
                s.getJSONArray("f${rivales[0].first}").put(rivales[0].second, -1)
                log.append("¡Se come una ficha ${NOMBRE_COLOR[color(s, rivales[0].first)]}! ")
                // Comer premia con 20: se guarda para contarlo después o se cuenta ya.
                if (ganados != null) ganados.add(20)
                else if (prof < 3) log.append(premio(s, j, 20, f, prof))
            }
        }
        // Reaching 71 earns 10, which is queued or counted the same way as the capture reward.
        if (np == META) {                                    // meter ficha premia con 10
            log.append("¡Ficha en la meta! ")
            if (ganados != null) ganados.add(10) else if (prof < 3) log.append(premio(s, j, 10, f, prof))
        }
        return log.toString()
    }

    // Cuenta un premio: primero con la ficha preferida y después con las demás, de la más
    // adelantada a la más atrasada.
    private fun premio(s: JSONObject, j: Int, v: Int, preferida: Int, prof: Int): String {
        // Example: with preferred piece 2 and pieces 0, 1, 3 at 40, -1, 10, the order is 2, 0, 3,
        // 1. The home piece is then rejected by the >= 0 check.
        val otras = (0..3).filter { it != preferida }.sortedByDescending { fichas(s, j)[it] }
        val orden = listOf(preferida) + otras
        val f = orden.firstOrNull {
            fichas(s, j)[it] >= 0 && destino(s, j, it, v) != null
        }
        // The reward move may itself capture or reach the goal, which chains another premio one
        // level deeper.
        return if (f != null) "Cuenta $v con la ficha ${f + 1}. " + mover(s, j, f, v, prof + 1)
        else "(no se pueden contar las $v) "
    }

    fun siguiente(s: JSONObject, j: Int): Int {
        val n = jugadores(s)
        val fuera = fuera(s)
        // Walks at most n seats forward, skipping retired players; if everyone else is out, it
        // returns j.
        var k = j; repeat(n) { k = (k + 1) % n; if (k !in fuera) return k }
        return j
    }

    // Rendición: por parejas gana la otra pareja. Si no, el jugador queda fuera; si queda
    // uno solo gana, y si no, pasa el turno.
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = copia(s0)
        if (j in fuera(s)) return s
        if (parejas(s)) {
            // With pairs 0+2 and 1+3, (j+1)%4 is always on the other team, and its partner
            // completes the winning pair.
            val o = (j + 1) % 4
            return s.put("fin", o).put("ganan", JSONArray(listOf(o, companero(o))))
                .put("turno", -1)
                .put("ult", JSONObject().put("j", j).put("ev", "Se rinde: gana la otra pareja."))
        }
        s.getJSONArray("fuera").put(j)
        // fuera is read again so that the player just retired is excluded.
        val vivos = (0 until jugadores(s)).filter { it !in fuera(s) }
        when {
            // With one survivor, that player wins; with none, "fin" stays -1 while the turn is
            // closed.
            vivos.size <= 1 -> s.put("fin", vivos.firstOrNull() ?: -1).put("turno", -1)
            // The turn passes on only when the retiring player held it, and the doubles counter is
            // reset.
            s.optInt("turno") == j -> s.put("turno", siguiente(s, j)).put("seises", 0)
        }
        return s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
    }

    // Modo de dos dados: se guarda en la partida ("dados": 2).
    fun dosDados(s: JSONObject) = s.optInt("dados", 1) == 2

    // Los dos dados de la tirada n.
    fun dados(s: JSONObject, n: Int): List<Int> {
        val sem = s.optString("sem")
        return listOf(Azar.dado(sem, n, 0), Azar.dado(sem, n, 1))
    }

    // Una ficha movible con su valor. `clave`: "0"/"1" = dado usado, "s" = sacar ficha con
    // la suma 5, "p<k>" = premio pendiente k.
    data class Opcion(val clave: String, val ficha: Int, val valor: Int)

    // Valor de un dado: un 6 cuenta 7 cuando no queda ninguna ficha en casa.
    fun cuenta(s: JSONObject, j: Int, d: Int): Int = if (d == 6 && fichas(s, j).none { it == -1 }) 7 else d

    // Estado tras aplicar los movimientos elegidos de una tirada de dos dados.
    class Tras(val s: JSONObject, val usados: Set<Int>, val ev: String, val movs: JSONArray,
        val ultQ: Int, val ultF: Int, val premios: List<Int> = emptyList(),
        val premiosUsados: Set<Int> = emptySet()) {

        // Índices de los premios que aún no se han contado.
        fun pendientes(): List<Int> = premios.indices.filter { it !in premiosUsados }
    }

    /**
     * Continues from the state, used dice and rewards recorded in a Tras.
     */
    fun opciones(t: Tras, j: Int, dd: List<Int>, inicio: JSONObject): List<Opcion> =
        opciones(t.s, j, dd, t.usados, inicio, t.premios, t.premiosUsados)

    fun obligaAbrir(t: Tras, j: Int, dd: List<Int>, inicio: JSONObject): Boolean =
        obligaAbrir(t.s, j, dd, t.usados, inicio, t.premios, t.premiosUsados)

    /**
     * Counts track squares holding at least two of the player's pieces; the final lane is ignored.
     */
    private fun cuantasBarreras(s: JSONObject, j: Int): Int {
        val p = fichas(s, j).filter { it in 0..63 }
        return p.groupingBy { it }.eachCount().values.count { it >= 2 }
    }

    // Con dobles, si se mantienen las barreras que había al empezar la tirada, hay que
    // abrir una: solo valen las fichas en barrera (si alguna puede moverse).
    fun opciones(s: JSONObject, j: Int, dd: List<Int>, usados: Set<Int>, inicio: JSONObject = s,
        premios: List<Int> = emptyList(), premiosUsados: Set<Int> = emptySet()): List<Opcion> {
        // With different dice, no barrier rule applies.
        val libres = opcionesLibres(s, j, dd, usados, premios, premiosUsados)
        if (dd[0] != dd[1]) return libres
        val q = quienMueve(s, j)
        // antes is taken from the state at the start of the roll, so barriers formed during this
        // roll do not trigger the rule.
        val antes = cuantasBarreras(inicio, quienMueve(inicio, j))
        val deshacedoras = barrera(s, q)
        // The rule applies only while as many barriers remain as at the start; once one is broken,
        // any move is allowed again.
        if (antes <= 0 || cuantasBarreras(s, q) < antes || deshacedoras.isEmpty()) return libres
        val deshacer = libres.filter { it.ficha in deshacedoras }
        // If no barrier piece can move, the unrestricted options stand.
        return deshacer.ifEmpty { libres }
    }

    /**
     * True exactly when the barrier rule removed some options, meaning the player is being forced
     * to open a barrier.
     */
    fun obligaAbrir(s: JSONObject, j: Int, dd: List<Int>, usados: Set<Int>, inicio: JSONObject,
        premios: List<Int> = emptyList(), premiosUsados: Set<Int> = emptySet()): Boolean =
        dd[0] == dd[1] && opciones(s, j, dd, usados, inicio, premios, premiosUsados).size <
            opcionesLibres(s, j, dd, usados, premios, premiosUsados).size

    private fun opcionesLibres(s: JSONObject, j: Int, dd: List<Int>, usados: Set<Int>,
        premios: List<Int> = emptyList(), premiosUsados: Set<Int> = emptySet()): List<Opcion> {
        // Sin fichas por mover (tampoco las del compañero, por parejas) no hay opciones.
        if (fichas(s, j).all { it == META } &&
            (!parejas(s) || fichas(s, companero(j)).all { it == META })) return emptyList()
        val q = quienMueve(s, j)
        val out = mutableListOf<Opcion>()
        for (i in 0..1) {
            if (i in usados) continue
            // Each unused die is valued for the mover q, so a 6 counts 7 only when q has no piece
            // at home.
            val v = cuenta(s, q, dd[i])
            for (f in movibles(s, q, v)) out.add(Opcion(i.toString(), f, v))
        }
        // Si ningún dado es 5 pero suman 5, se puede sacar una ficha de casa.
        if (usados.isEmpty() && dd[0] != 5 && dd[1] != 5 && dd[0] + dd[1] == 5) {
            // Only the first home piece is offered.
            val casa = fichas(s, q).indexOf(-1)
            if (casa >= 0 && destino(s, q, casa, 5) != null) out.add(Opcion("s", casa, 5))
        }
        // Premios pendientes: "p<k>" cuenta el premio k con una ficha que no esté en casa.
        for (i in premios.indices) {
            if (i in premiosUsados) continue
            // Rewards are never used to bring a piece out of home, even when the value is 5.
            for (f in movibles(s, q, premios[i])) if (fichas(s, q)[f] >= 0) out.add(Opcion("p$i", f, premios[i]))
        }
        return out
    }

    // Fichas del jugador que forman barrera en la pista.
    fun barrera(s: JSONObject, j: Int): Set<Int> {
        val p = fichas(s, j)
        // Example: positions 12, 12, 30, 64 give {0, 1}. Pieces sharing 64 would be in the final
        // lane and would not count.
        return p.indices.filter { f -> p[f] in 0..63 && p.count { it == p[f] } >= 2 }.toSet()
    }

    // Aplica sobre una copia la lista de movimientos [clave, ficha]; null si alguno no vale.
    // Los premios ganados quedan pendientes para contarlos como opciones "p<k>".
    fun tras(s0: JSONObject, j: Int, n: Int, lista: JSONArray): Tras? {
        // Dice are recomputed from the stored seed and the roll number, not taken from the move
        // list.
        val dd = dados(s0, n)
        val s = copia(s0)
        val usados = mutableSetOf<Int>()
        val ev = StringBuilder()
        val movs = JSONArray()
        val premios = mutableListOf<Int>()
        val premiosUsados = mutableSetOf<Int>()
        var q = j
        var ultF = -1
        for (k in 0 until lista.length()) {
            val mv = lista.optJSONArray(k) ?: return null
            // Each step must match an option that is valid in the current intermediate state, with
            // s0 as the roll's starting point for the barrier rule.
            val op = opciones(s, j, dd, usados, s0, premios, premiosUsados)
                .firstOrNull { it.clave == mv.optString(0) && it.ficha == mv.optInt(1, -1) } ?: return null
            q = quienMueve(s, j)
            // The before and after positions of each move are saved as [player, piece, from, to].
            val antes = fichas(s, q)[op.ficha]
            if (q != j) ev.append("Mueve una ficha de su pareja. ")
            if (op.clave.startsWith("p")) ev.append("Cuenta ${op.valor} con la ficha ${op.ficha + 1}. ")
            // Rewards earned here are appended to premios and become "p<k>" options for later
            // steps in the same list.
            ev.append(mover(s, q, op.ficha, op.valor, ganados = premios))
            movs.put(JSONArray(listOf(q, op.ficha, antes, fichas(s, q)[op.ficha])))
            when {
                // Bringing a piece out with the sum uses both dice at once.
                op.clave == "s" -> { usados.add(0); usados.add(1) }
                op.clave.startsWith("p") -> premiosUsados.add(op.clave.substring(1).toInt())
                else -> usados.add(op.clave.toInt())
            }
            ultF = op.ficha
        }
        return Tras(s, usados, ev.toString(), movs, q, ultF, premios, premiosUsados)
    }

    // Turno con dos dados: aplica los movimientos "mv" (o "pasa"), exige que no queden dados
    // útiles y resuelve dobles y final de partida.
    private fun aplicarDos(s0: JSONObject, j: Int, m: JSONObject, n: Int): JSONObject? {
        val d = dados(s0, n)
        val lista = if (m.optBoolean("pasa")) JSONArray() else m.optJSONArray("mv") ?: return null
        val c = tras(s0, j, n, lista) ?: return null
        // The turn is rejected while any die or reward could still be used, so a player cannot
        // stop early or pass with moves available.
        if (opciones(c, j, d, s0).isNotEmpty()) return null
        val s = c.s
        var ev = if (lista.length() == 0) "No puede mover. " else c.ev
        // Rewards that no piece could count are reported and dropped.
        for (idx in c.pendientes()) ev += "(no se pueden contar las ${c.premios[idx]}) "
        // Doubles share the "seises" counter that sixes use in single-die mode.
        if (d[0] == d[1]) {
            val sv = s.optInt("seises") + 1
            if (sv >= 3) {
                // The last moved piece is sent home only if it is on the track 0..63; in the final
                // lane or the goal it is spared.
                val pCity = if (c.ultF >= 0) fichas(s, c.ultQ)[c.ultF] else -1
                if (pCity in 0..63) { s.getJSONArray("f${c.ultQ}").put(c.ultF, -1); ev += "Tercer doble seguido: la ficha vuelve a casa." }
                else ev += "Tercer doble seguido: pasa el turno."
                s.put("seises", 0).put("turno", siguiente(s, j))
            } else s.put("seises", sv).put("turno", j).also { ev += "Dobles: vuelve a tirar." }
        } else s.put("seises", 0).put("turno", siguiente(s, j))
        if (parejas(s)) {
            // In pair games, both partners must have all four pieces in the goal; j is recorded in
            // "fin" and both players in "ganan".
            if (fichas(s, j).all { it == META } && fichas(s, companero(j)).all { it == META })
                s.put("fin", j).put("ganan", JSONArray(listOf(j, companero(j)))).put("turno", -1)
        } else if (fichas(s, j).all { it == META }) s.put("fin", j).put("turno", -1)
        return s.put("ult", JSONObject().put("j", j).put("dado", d[0]).put("dados", JSONArray(d))
            .put("f", c.ultF).put("q", c.ultQ).put("movs", c.movs).put("ev", ev.trim()))
    }

    fun aplicar(s0: JSONObject, j: Int, m: JSONObject, n: Int): JSONObject? {
        // Rejects any action after the game has ended, out of turn, or by a retired player.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j || j in fuera(s0)) return null
        if (dosDados(s0)) return aplicarDos(s0, j, m, n)
        val s = copia(s0); val sem = s.optString("sem"); val d = Azar.dado(sem, n)
        val q = quienMueve(s0, j)                                // mueve la propia o la del compañero
        // v may be 7, but the repeat-on-six rule below looks at the raw die d.
        val v = valor(s0, n, q)                                  // un 6 cuenta 7 sin fichas en casa
        val movibles = movibles(s0, q, v)
        var ev: String
        val f: Int
        if (m.optBoolean("pasa")) {
            // Passing is only allowed when no piece can move.
            if (movibles.isNotEmpty()) return null               // estaba obligado a mover
            ev = "No puede mover."; f = -1
        } else {
            f = m.optInt("f", -1)
            if (f !in movibles) return null                      // movimiento inválido
            ev = (if (q != j) "Mueve una ficha de su pareja. " else "") +
                mover(s, q, f, v)
        }
        if (d == 6) {
            val sv = s.optInt("seises") + 1
            if (sv >= 3) {                                       // tercer 6: la ficha vuelve a casa
                // Only a piece on the track goes home. When the player passed (f = -1), the turn
                // simply moves on.
                if (f >= 0 && fichas(s, q)[f] in 0..63) { s.getJSONArray("f$q").put(f, -1); ev += "Tercer 6 seguido: la ficha vuelve a casa." }
                s.put("seises", 0).put("turno", siguiente(s, j))
            } else s.put("seises", sv).put("turno", j).also { ev += "Saca 6: vuelve a tirar." }
        } else s.put("seises", 0).put("turno", siguiente(s, j))
        if (parejas(s)) {
            if (fichas(s, j).all { it == META } && fichas(s, companero(j)).all { it == META })
                s.put("fin", j).put("ganan", JSONArray(listOf(j, companero(j)))).put("turno", -1)
        } else if (fichas(s, j).all { it == META }) s.put("fin", j).put("turno", -1)
        // "v" records the counted value, so a 6 played as 7 stays visible next to the raw "dado".
        return s.put("ult", JSONObject().put("j", j).put("dado", d).put("v", v).put("f", f).put("q", q).put("ev", ev.trim()))
    }
}
