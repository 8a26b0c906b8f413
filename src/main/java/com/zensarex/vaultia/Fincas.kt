/*
 * Keeps a whole match in one JSONObject of parallel arrays, indexed by player (pos, dinero,
 * calabozo, libre, saltos) or by square (dueno, casas), plus the scalar fields turno, fase,
 * dobles, ronda and fin. The public entry points aplicar, saltar and rendir work on the result of
 * copiaJ and return it, or return null when the move is refused; the private helpers mutate that
 * working state. A roll goes through mover, then caer and suerte, then pagar and cuadrar for any
 * debt, then despues, which chooses the next fase or ends the turn through terminar and
 * pasarTurno. A pending offer takes over turno and fase until the recipient answers or the time
 * runs out, and then hands both back to the offerer.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Juego de fincas andaluzas: estado de la partida en JSON y aplicación de jugadas.
 *
 * Las tiradas y las cartas de suerte salen de [Azar] con la semilla de la partida, así que la
 * misma secuencia de jugadas reproduce siempre la misma partida.
 *
 * Tablero de 32 casillas, sin hipotecas ni subasta.
 */
object Fincas {

    /**
     * Must equal the index of the "Calabozo" square in TABLERO, because alCalabozo moves players
     * here directly.
     */
    const val CALABOZO = 8          // índice de la casilla de la cárcel
    const val SALIDA_COBRO = 200
    const val INICIAL = 1500
    const val MULTA_CALABOZO = 50
    /**
     * The round limit is stored per match; limiteRondas falls back to this value only when the
     * state has no "rondas" field.
     */
    const val RONDAS = 40          // límite de rondas por defecto
    /**
     * Offers made in one turn are counted in "ofertas", which pasarTurno resets to 0, so each
     * player can make at most this many offers per turn.
     */
    const val MAX_OFERTAS = 1
    const val SALTOS_FUERA = 3

    /** Colores de jugador y de grupo. */
    val COLOR_JUGADOR = arrayOf("🟡 amarillo", "🔵 azul", "🔴 rojo", "🟢 verde", "🟣 morado", "🟠 naranja")
    /**
     * Indexed by Casilla.grupo, so it needs one entry for each of the groups 0 to 6 used in
     * TABLERO.
     */
    val COLOR_GRUPO = intArrayOf(
        0xFF8D6E63.toInt(), 0xFF4FC3F7.toInt(), 0xFFEC407A.toInt(), 0xFFFF9800.toInt(),
        0xFFE53935.toInt(), 0xFFFDD835.toInt(), 0xFF1565C0.toInt()
    )

    /**
     * A square's index in this list is its board position, and the fixed indices used elsewhere
     * depend on it: 5 and 20 are the stations, 31 is Sevilla and 8 is the jail. Its size of 32 is
     * the modulus for every movement.
     */
    val TABLERO = listOf(
        Casilla(0, "Salida"),
        Casilla(1, "Morón", 0, 60),
        Casilla(2, "Suerte"),
        Casilla(1, "Arahal", 0, 60),
        Casilla(3, "Impuesto", precio = 100),
        Casilla(4, "Estación de tren", precio = 200, corto = "Tren"),
        Casilla(1, "Marchena", 1, 100),
        Casilla(1, "Utrera", 1, 100),
        Casilla(6, "Calabozo"),
        Casilla(1, "Osuna", 1, 120),
        Casilla(5, "Compañía de la luz", precio = 150, corto = "Luz"),
        Casilla(1, "Écija", 2, 140),
        Casilla(1, "Carmona", 2, 140),
        Casilla(2, "Suerte"),
        Casilla(1, "Lebrija", 2, 160),
        Casilla(1, "Ronda", 3, 180),
        Casilla(7, "Plaza"),          // sin efecto
        Casilla(1, "Antequera", 3, 180, "Anteq."),
        Casilla(2, "Suerte"),
        Casilla(1, "Jerez", 3, 200),
        Casilla(4, "Estación de autobuses", precio = 200, corto = "Bus"),
        Casilla(1, "Huelva", 4, 220),
        Casilla(1, "Jaén", 4, 220),
        Casilla(1, "Almería", 4, 240),
        Casilla(8, "Al calabozo"),
        Casilla(1, "Córdoba", 5, 260),
        Casilla(5, "Compañía del agua", precio = 150, corto = "Agua"),
        Casilla(1, "Granada", 5, 260),
        Casilla(1, "Cádiz", 5, 280),
        Casilla(2, "Suerte"),
        Casilla(1, "Málaga", 6, 350),
        Casilla(1, "Sevilla", 6, 400)
    )
    /**
     * Indexed by group. The same price is charged per house and for the hotel (the fifth build),
     * and cuadrar refunds half of it per unit sold.
     */
    val CASA_PRECIO = intArrayOf(50, 50, 100, 100, 150, 150, 200)  // por grupo 0..6
    /** Multiplicador del alquiler base con 0, 1, 2, 3, 4 casas y hotel. */
    private val MULT = intArrayOf(1, 5, 14, 40, 55, 70)

    /**
     * The position of each text is the card number that suerte switches on, so reordering this
     * list changes which effect goes with which text.
     */
    val SUERTE = listOf(
        "Vendes la cosecha de aceitunas: cobras 150 €.",
        "Multa de tráfico: pagas 50 €.",
        "Ve a la Salida y cobra 200 €.",
        "Vas al calabozo sin pasar por la Salida.",
        "Retrocedes 3 casillas.",
        "Ganas un concurso de tapas: cobras 100 €.",
        "Arreglos en tus casas: pagas 25 € por cada casa y 100 € por cada hotel.",
        "Sales gratis del calabozo: guarda esta tarjeta.",
        "Avanza hasta Sevilla (si pasas por la Salida, cobras 200 €).",
        "Es tu cumpleaños: cada jugador te da 20 €.",
        "Pagas 15 € de la tasa de basuras.",
        "Avanza hasta la estación más cercana (si pasas por la Salida, cobras 200 €)."
    )

    /**
     * Solars (1), stations (4) and companies (5) are the only squares that can have an owner.
     */
    fun esFinca(i: Int): Boolean = TABLERO[i].tipo in setOf(1, 4, 5)

    /** Estado inicial de una partida de [n] jugadores. */
    fun inicial(sem: String, n: Int = 2, rondas: Int = RONDAS): JSONObject {
        // The "jug" field fixes the length of every per-player array, so the players are always
        // numbered 0 until n.
        val res = JSONObject().put("sem", sem).put("jug", n).put("rondas", rondas)
        res.put("pos", JSONArray(List(n) { 0 }))
        res.put("dinero", JSONArray(List(n) { INICIAL }))
        // In "dueno", -1 means the square belongs to the bank; otherwise the value is a player
        // index.
        res.put("dueno", JSONArray(List(TABLERO.size) { -1 }))
        res.put("casas", JSONArray(List(TABLERO.size) { 0 }))   // 0-4 casas, 5 = hotel
        // Any value above 0 means the player is jailed; aplicar counts failed escape rolls in this
        // value, from 1 up to 3.
        res.put("calabozo", JSONArray(List(n) { 0 }))           // turnos encerrado (0 = libre)
        res.put("libre", JSONArray(List(n) { 0 }))              // tarjetas de salir en propiedad
        res.put("fuera", JSONArray())                           // jugadores fuera de la partida
        // fin = -1 means the game is still running; once someone wins it holds the winner's index
        // and turno is set to -1.
        res.put("turno", 0).put("fin", -1).put("fase", "tirar").put("dobles", 0)
        return res
    }


    fun jugadores(s: JSONObject): Int = s.optInt("jug", 2)
    /**
     * Players who are out are never removed from the arrays; only membership in this set excludes
     * them.
     */
    fun fuera(s: JSONObject): Set<Int> = enterosJ(s.optJSONArray("fuera")).toSet()


    fun pos(s: JSONObject, j: Int) = s.getJSONArray("pos").getInt(j)
    fun dinero(s: JSONObject, j: Int) = s.getJSONArray("dinero").getInt(j)
    fun dueno(s: JSONObject, i: Int) = s.getJSONArray("dueno").getInt(i)
    fun casas(s: JSONObject, i: Int) = s.getJSONArray("casas").getInt(i)
    fun enCalabozo(s: JSONObject, j: Int) = s.getJSONArray("calabozo").getInt(j) > 0
    /**
     * Scans every square on each call, so results always reflect the current "dueno" array.
     */
    fun fincasDe(s: JSONObject, j: Int) = TABLERO.indices.filter { dueno(s, it) == j }

    /**
     * Writes directly and can leave a balance negative; callers that charge money go through
     * pagar, so that cuadrar settles the debt.
     */
    private fun sumar(s: JSONObject, j: Int, v: Int) = s.getJSONArray("dinero").put(j, dinero(s, j) + v)

    /** ¿El jugador posee todas las casillas del grupo? Las estaciones y luz/agua no tienen grupo. */
    fun grupoCompleto(s: JSONObject, g: Int, j: Int): Boolean {
        val del = TABLERO.indices.filter { TABLERO[it].grupo == g }
        // Group -1 matches every square without a group, so the check is only meaningful for solar
        // groups, which is the only way alquiler calls it.
        return del.isEmpty() || del.all { dueno(s, it) == j }
    }

    /** Alquiler de una casilla (0 si no tiene dueño). [suma] son los puntos del dado (para luz/agua). */
    fun alquiler(s: JSONObject, i: Int, suma: Int): Int {
        val c = TABLERO[i]
        val du = dueno(s, i)
        if (du < 0) return 0
        return when (c.tipo) {
            1 -> {
                // Example: Morón (60) gives 60/16 = 3. With the full group and no houses the rent
                // is 6; with 2 houses it is 3*14 = 42. Sevilla (400) with a hotel gives 25*70 =
                // 1750.
                val base = maxOf(2, c.precio / 16)          // 1/16 del precio, mínimo 2
                val k = casas(s, i)
                if (k == 0 && grupoCompleto(s, c.grupo, du)) base * 2 else base * MULT[k]
            }
            // The owner's stations are counted: one station charges 25, both charge 50.
            4 -> 25 * (if (TABLERO.indices.count { TABLERO[it].tipo == 4 && dueno(s, it) == du } < 2) 1 else 2)
            // The rent scales with the dice total passed in. With a total of 7, one company
            // charges 28 and both charge 70.
            5 -> suma * (if (TABLERO.indices.count { TABLERO[it].tipo == 5 && dueno(s, it) == du } >= 2) 10 else 4)
            else -> 0
        }
    }

    // ── Construcción: una casa por turno, solo en la finca donde se cayó; la quinta es el hotel.
    //    Estado: obra (ya construyó este turno) y cayo (casilla de la caída).

    fun yaConstruyo(s: JSONObject) = s.optBoolean("obra")
    /**
     * "cayo" is written by aplicar after a roll and removed by terminar and pasarTurno, so with -1
     * nothing can be built.
     */
    fun caida(s: JSONObject) = s.optInt("cayo", -1)

    /** Fincas tipo 1 construibles por j: la de la caída, completa en su grupo, con casas < 5 y dinero suficiente. */
    fun construibles(s: JSONObject, j: Int): List<Int> {
        // "obra" limits building to one house per turn; pasarTurno clears it.
        if (yaConstruyo(s)) return emptyList()
        val i = caida(s)
        val c = TABLERO.getOrNull(i) ?: return emptyList()
        // Building needs all of these on the landing square: a solar, owned by j, with the full
        // group, fewer than 5 units and enough cash for one more.
        return if (c.tipo == 1 && dueno(s, i) == j && grupoCompleto(s, c.grupo, j)
            && casas(s, i) < 5 && dinero(s, j) >= CASA_PRECIO[c.grupo]
        ) listOf(i) else emptyList()
    }

    // ── Negociación: dinero por finca, en los dos sentidos; solo solares sin casas de grupos
    //    repartidos entre varios dueños.

    /** ¿Hay al menos dos dueños distintos entre los solares del grupo? */
    fun colorRepartido(s: JSONObject, g: Int): Boolean =
        TABLERO.indices.filter { TABLERO[it].grupo == g && TABLERO[it].tipo == 1 }
            .map { dueno(s, it) }.filter { it >= 0 }.toSet().size >= 2

    /**
     * A solar can be traded only when it is owned, has no buildings and its group is split between
     * owners. A completed group is therefore never traded.
     */
    fun negociable(s: JSONObject, i: Int): Boolean {
        val c = TABLERO.getOrNull(i) ?: return false
        return c.tipo == 1 && dueno(s, i) >= 0 && colorRepartido(s, c.grupo) && casas(s, i) == 0
    }

    // ── Ofertas entre jugadores: una viva a la vez; el destinatario la acepta o la rechaza,
    //    o se anula si no contesta a tiempo.

    fun oferta(s: JSONObject) = s.optJSONObject("oferta")

    /**
     * An offer is only possible in the proposer's own turn, before or after rolling, with no other
     * offer pending and the per-turn quota unused.
     */
    fun puedeOfrecer(s: JSONObject, j: Int): Boolean =
        s.optInt("fin", -1) < 0 && s.optInt("turno") == j && oferta(s) == null
            && s.optString("fase", "tirar") in setOf("tirar", "acciones")
            && s.optInt("ofertas") < MAX_OFERTAS && j !in fuera(s)

    /** Anula la oferta pendiente y devuelve el turno a quien la hizo. */
    private fun anularOferta(s: JSONObject) {
        val of = oferta(s) ?: return
        s.remove("oferta")
        // "vuelve" holds the phase the offerer was in, so play resumes exactly where it stopped.
        s.put("turno", of.optInt("de")).put("fase", of.optString("vuelve", "tirar"))
    }

    /** Turno agotado sin jugar: se anula la oferta pendiente o se pasa el turno; a los
     *  [SALTOS_FUERA] seguidos, el jugador queda fuera. */
    fun saltar(s0: JSONObject, q: Int): JSONObject? {
        // Only the player whose turn it is can time out. During an offer that is the recipient,
        // because the offer moved turno to them.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != q) return null
        val s = copiaJ(s0)
        // A timeout during an offer voids it and does not count toward the skip counter.
        if (oferta(s) != null) {
            anularOferta(s)
            return s.put("ult", JSONObject().put("j", q).put("ev", "No contesta en 60 s: la oferta se anula."))
        }
        // The counter array is created on the first timeout, with one zero per player. aplicar
        // resets a player's entry when they roll.
        val arr = s.optJSONArray("saltos") ?: JSONArray(List(jugadores(s)) { 0 }).also { s.put("saltos", it) }
        val n = arr.optInt(q) + 1
        arr.put(q, n)
        if (n >= SALTOS_FUERA) {
            // tres turnos seguidos sin jugar: queda fuera; sus fincas vuelven al banco
            for (i in fincasDe(s, q)) { s.getJSONArray("dueno").put(i, -1); s.getJSONArray("casas").put(i, 0) }
            s.getJSONArray("fuera").put(q)
            val vivos = (0 until jugadores(s)).filter { it !in fuera(s) }
            // If nobody is left, fin stays -1 while turno becomes -1.
            if (vivos.size <= 1) s.put("fin", vivos.firstOrNull() ?: -1).put("turno", -1)
            else pasarTurno(s, q)
            return s.put("ult", JSONObject().put("j", q)
                .put("ev", "Lleva $SALTOS_FUERA turnos seguidos sin tirar: queda fuera de la partida. Sus fincas y casas vuelven al banco."))
        }
        pasarTurno(s, q)
        return s.put("ult", JSONObject().put("j", q)
            .put("ev", "Se le pasa el turno: 60 s sin jugar ($n de ${SALTOS_FUERA}: a la tercera, queda fuera)."))
    }

    /**
     * Walks forward cyclically, skipping players who are out. Example: with 3 players, j = 0 and
     * player 1 out, the result is 2. If nobody else is active, j comes back.
     */
    fun siguiente(s: JSONObject, j: Int): Int {
        val n = jugadores(s); val out = fuera(s)
        var x = j; repeat(n) { x = (x + 1) % n; if (x !in out) return x }
        return j
    }

    fun ronda(s: JSONObject): Int = s.optInt("ronda", 1)
    fun limiteRondas(s: JSONObject): Int = s.optInt("rondas", RONDAS)

    /**
     * 0 means no limit, because pasarTurno only ends on rounds when the limit is above 0.
     */
    val OPCIONES_RONDAS = intArrayOf(20, 30, 40, 60, 100, 0)

    /** Patrimonio: dinero + fincas a su precio + casas a su precio de construcción. */
    fun patrimonio(s: JSONObject, j: Int): Int =
        dinero(s, j) + fincasDe(s, j).sumOf { TABLERO[it].precio + casas(s, it) * (if (TABLERO[it].tipo == 1) CASA_PRECIO[TABLERO[it].grupo] else 0) }

    private fun pasarTurno(s: JSONObject, j: Int) {
        val prox = siguiente(s, j)
        s.put("turno", prox).put("fase", "tirar").put("dobles", 0).put("ofertas", 0)
        s.remove("pend"); s.remove("obra"); s.remove("cayo")
        // A round is complete when the turn wraps to an equal or lower index. Example: with 3
        // players, going from 2 to 0 increases "ronda".
        if (prox <= j && s.optInt("fin", -1) < 0) {
            val nueva = ronda(s) + 1
            s.put("ronda", nueva)
            val limite = limiteRondas(s)
            if (limite > 0 && nueva > limite) {
                val vivos = (0 until jugadores(s)).filter { it !in fuera(s) }
                // When the limit is passed, the richest active player wins. maxByOrNull keeps the
                // first maximum, so a tie goes to the lower index.
                vivos.maxByOrNull { patrimonio(s, it) }?.let { s.put("fin", it).put("turno", -1).put("porRondas", true) }
            }
        }
    }

    /** Si el jugador queda en números rojos, vende casas al banco a mitad de precio (los hoteles
     *  al final, las más baratas primero); si aun así no le llega, se arruina y queda fuera. */
    private fun cuadrar(s: JSONObject, j: Int, ev: StringBuilder) {
        if (dinero(s, j) >= 0) return
        val debe = -dinero(s, j)
        // Building counts are saved before selling so the message can describe the units sold on
        // each square.
        val antes = TABLERO.indices.associateWith { casas(s, it) }
        var cobrado = 0
        while (dinero(s, j) < 0) {
            // The next unit sold comes from a square that is not a hotel before one that is, then
            // from the cheaper group, then from the square with fewer houses, then from the lower
            // index. A hotel sold becomes 4 houses and then competes like any other square.
            val i = TABLERO.indices
                .filter { dueno(s, it) == j && casas(s, it) > 0 }
                .minWithOrNull(compareBy<Int>({ if (casas(s, it) == 5) 1 else 0 }, { CASA_PRECIO[TABLERO[it].grupo] }, { casas(s, it) }, { it })) ?: break
            s.getJSONArray("casas").put(i, casas(s, i) - 1)
            // Example: a debt of 30 with 2 houses on Marchena sells one for 25, leaving -5, and
            // then the second, ending at +20.
            val v = CASA_PRECIO[TABLERO[i].grupo] / 2
            sumar(s, j, v); cobrado += v
        }
        val vendido = TABLERO.indices.filter { casas(s, it) < antes[it]!! }.joinToString(", ") { i ->
            val previas = antes[i]!!
            val ahora = casas(s, i)
            val partes = mutableListOf<String>()
            if (previas == 5) {
                partes.add("el hotel")
                // After a hotel goes, the remaining houses sold are 4 minus what is left. Example:
                // going from 5 down to 3 reads "el hotel y 1 casa".
                val resto = 4 - ahora
                if (resto > 0) partes.add(if (resto != 1) "$resto casas" else "1 casa")
            } else {
                val resto = previas - ahora
                partes.add(if (resto != 1) "$resto casas" else "1 casa")
            }
            partes.joinToString(" y ") + " de " + TABLERO[i].nombre
        }
        // Once no building remains and the balance is still negative, the player is out with cash
        // set to 0.
        if (dinero(s, j) < 0) {
            // sin casas que vender: se arruina y sus fincas vuelven al banco
            for (i in fincasDe(s, j)) { s.getJSONArray("dueno").put(i, -1); s.getJSONArray("casas").put(i, 0) }
            s.getJSONArray("dinero").put(j, 0)
            s.getJSONArray("fuera").put(j)
            ev.append("No le llega para pagar ni vendiendo sus casas: ¡se arruina y sale de la partida! Sus fincas y casas vuelven al banco. ")
            // si solo queda uno, gana
            val vivos = (0 until jugadores(s)).filter { it !in fuera(s) }
            if (vivos.size == 1) s.put("fin", vivos[0]).put("turno", -1)
            return
        }
        if (vendido.isNotEmpty()) ev.append("Le faltaban $debe €: vende al banco a mitad de precio $vendido (cobra $cobrado €). ")
    }

    /** Pago a la banca (a=-1) o a otro jugador, con cuadre si se queda en rojos. */
    private fun pagar(s: JSONObject, de: Int, a: Int, v: Int, ev: StringBuilder) {
        // The creditor always receives the full amount, even if the debtor then goes bankrupt in
        // cuadrar.
        sumar(s, de, -v)
        if (a >= 0) sumar(s, a, v)
        cuadrar(s, de, ev)
    }

    /** Mueve [j] hacia delante (o atrás) y resuelve donde cae. */
    private fun mover(s: JSONObject, j: Int, pasos: Int, suma: Int, n: Int, ev: StringBuilder) {
        val raw = pos(s, j) + pasos
        // Wraps in both directions. Example: 30 + 5 = 35 gives 3; a result of -2 would give 30.
        val fin = ((raw % TABLERO.size) + TABLERO.size) % TABLERO.size
        // Only forward moves that wrap collect the Salida payment. The position is written before
        // caer resolves the landing square.
        if (pasos > 0 && raw >= TABLERO.size) { sumar(s, j, SALIDA_COBRO); ev.append("Pasa por la Salida: cobra $SALIDA_COBRO €. ") }
        s.getJSONArray("pos").put(j, fin)
        caer(s, j, fin, suma, n, ev)
    }

    private fun alCalabozo(s: JSONObject, j: Int, ev: StringBuilder) {
        s.getJSONArray("pos").put(j, CALABOZO)
        s.getJSONArray("calabozo").put(j, 1)
        // Resetting "dobles" means terminar passes the turn instead of granting another roll.
        s.put("dobles", 0)
        ev.append("¡Al calabozo! ")
    }

    /** Resolución de la caída: compra ofrecida, alquiler, impuesto, suerte o calabozo. */
    private fun caer(s: JSONObject, j: Int, i: Int, suma: Int, n: Int, ev: StringBuilder) {
        val c = TABLERO[i]
        ev.append("Cae en ${c.nombre}. ")
        when (c.tipo) {
            // The number from Azar.numero, reduced modulo the number of cards, selects the card
            // index.
            2 -> suerte(s, j, (Azar.numero(s.optString("sem"), "suerte", n) % SUERTE.size).toInt(), suma, n, ev)
            3 -> { ev.append("Paga ${c.precio} € de impuesto. "); pagar(s, j, -1, c.precio, ev) }
            8 -> alCalabozo(s, j, ev)
            1, 4, 5 -> {
                val du = dueno(s, i)
                // The square is only offered (by setting "pend") when the player can afford it;
                // otherwise nothing happens.
                if (du < 0) { if (dinero(s, j) >= c.precio) s.put("pend", i) }   // banco: ofrecer
                else if (du != j && du !in fuera(s)) {                            // de otro: alquiler
                    val v = alquiler(s, i, suma)
                    ev.append("Paga $v € de alquiler a \${J$du}. ")
                    pagar(s, j, du, v, ev)
                }
            }
        }
    }

    private fun suerte(s: JSONObject, j: Int, k: Int, suma: Int, n: Int, ev: StringBuilder) {
        ev.append("Suerte: ${SUERTE[k]} ")
        when (k) {
            0 -> sumar(s, j, 150)
            1 -> pagar(s, j, -1, 50, ev)
            2 -> { s.getJSONArray("pos").put(j, 0); sumar(s, j, SALIDA_COBRO) }
            3 -> alCalabozo(s, j, ev)
            4 -> {
                // Moves back without any Salida payment.
                val dest = (((pos(s, j) - 3) % TABLERO.size) + TABLERO.size) % TABLERO.size
                s.getJSONArray("pos").put(j, dest)
                if (TABLERO[dest].tipo != 2) caer(s, j, dest, suma, n, ev)
            }
            5 -> sumar(s, j, 100)
            6 -> {
                val coste = fincasDe(s, j).sumOf { if (casas(s, it) == 5) 100 else casas(s, it) * 25 }
                if (coste > 0) pagar(s, j, -1, coste, ev)
            }
            7 -> s.getJSONArray("libre").put(j, s.getJSONArray("libre").getInt(j) + 1)
            // Steps to index 31. Example: from 25 it is 6 steps; from 29 it is 2. From 31 it is 0
            // steps, so Sevilla resolves again without a Salida payment.
            8 -> mover(s, j, ((31 - pos(s, j)) + TABLERO.size) % TABLERO.size, suma, n, ev)   // Sevilla: casilla 31
            9 -> for (otro in 0 until jugadores(s)) {
                // Checking fin on each iteration stops collecting once a payer's bankruptcy has
                // ended the game.
                if (otro != j && otro !in fuera(s) && s.optInt("fin", -1) < 0) {
                    ev.append("Recibe 20 € de \${J$otro}. "); pagar(s, otro, j, 20, ev)
                }
            }
            10 -> pagar(s, j, -1, 15, ev)
            11 -> {
                // la estación más cercana hacia delante (tren o autobús)
                val p = pos(s, j); val near = listOf(5, 20).minBy { (it - p + TABLERO.size) % TABLERO.size }
                val paso = (near - p + TABLERO.size) % TABLERO.size
                if (paso > 0) mover(s, j, paso, suma, n, ev)
            }
        }
    }

    /** Tras resolver la caída: decide la fase siguiente o termina el turno. */
    private fun despues(s: JSONObject, j: Int) {
        if (s.optInt("fin", -1) >= 0) return
        // The order of checks matters: a finished game stops here first, then a player who is out,
        // then a pending purchase, and only then building.
        if (j in fuera(s)) { pasarTurno(s, j); return }   // está fuera: no hay decisiones ni acciones
        if (s.has("pend")) { s.put("fase", "decidir"); return }   // comprar o no
        // con algo que construir, fase de acciones; si no, termina
        if (construibles(s, j).isNotEmpty()) s.put("fase", "acciones") else terminar(s, j)
    }

    /** Fin del turno: a volver a tirar si sacó dobles y no está en el calabozo; en otro caso,
     *  pasa al siguiente. */
    private fun terminar(s: JSONObject, j: Int) {
        // "dobles" is above 0 only after a non-jail doubles roll, because alCalabozo and the jail
        // branches reset it to 0.
        if (s.optInt("dobles") > 0 && !enCalabozo(s, j) && j !in fuera(s)) {
            s.put("fase", "tirar"); s.remove("cayo")     // la casilla de la caída ya se quedó atrás
        } else pasarTurno(s, j)
    }

    /** Retirada voluntaria: se anula la oferta pendiente, sus fincas vuelven al banco y, si tenía
     *  el turno, pasa al siguiente. */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = copiaJ(s0)
        // Players who are already out get the state back unchanged.
        if (j in fuera(s)) return s
        anularOferta(s)
        // sus fincas y casas vuelven al banco
        for (i in fincasDe(s, j)) { s.getJSONArray("dueno").put(i, -1); s.getJSONArray("casas").put(i, 0) }
        s.getJSONArray("fuera").put(j)
        val vivos = (0 until jugadores(s)).filter { it !in fuera(s) }
        if (vivos.size <= 1) { s.put("fin", vivos.firstOrNull() ?: -1).put("turno", -1) }
        else if (s.optInt("turno") == j) pasarTurno(s, j)
        s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
        return s
    }



    /**
     * Aplica UNA jugada. Devuelve el nuevo estado, o null si la jugada no procede (ilegal o fuera
     * de turno). El estado de entrada no se modifica (se trabaja sobre una copia).
     *
     * Jugadas: {tirar}, {carta:true} (usar la tarjeta de salir), {comprar:true|false},
     *          {construir:idx}, {terminar:true}, {pagar:true},
     *          {ofrece:{finca,a,precio,compra}} (venta o compra),
     *          {trato:bool} (responder a una oferta que le llegó).
     */
    fun aplicar(s0: JSONObject, j: Int, m: JSONObject, n: Int): JSONObject? {
        // Finished games, other players' turns and players who are out are all refused before any
        // copy is made.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j || j in fuera(s0)) return null
        val s = copiaJ(s0)
        val ev = StringBuilder()
        val fase = s.optString("fase", "tirar")
        val ult = JSONObject().put("j", j)
        var pasos = 0
        // Records the step count for "ult" and passes the same number as the dice total, which
        // company rent needs.
        fun andar(p: Int) { pasos = p; mover(s, j, p, p, n, ev) }

        // ── respuesta a una oferta de trato: solo la puede dar el destinatario ──
        val of = oferta(s)
        if (of != null) {
            // While an offer is pending, the only move accepted is the recipient's "trato".
            if (fase != "oferta" || of.optInt("a") != j || !m.has("trato")) return null
            val de = of.optInt("de"); val finca = of.optInt("finca")
            val precio = of.optInt("precio"); val compra = of.optBoolean("compra")
            // With compra = true, the offerer pays the recipient for the recipient's square;
            // otherwise the recipient pays the offerer.
            val pagador = if (compra) de else j           // quien compra paga
            val receptor = if (compra) j else de
            s.remove("oferta"); s.put("turno", de).put("fase", of.optString("vuelve", "tirar"))
            if (m.optBoolean("trato")) {
                // Ownership, tradability and funds are checked again at acceptance; if any check
                // fails, the reply is refused with null.
                if (dueno(s, finca) != receptor || !negociable(s, finca)
                    || dinero(s, pagador) < precio) return null
                sumar(s, pagador, -precio); sumar(s, receptor, precio)
                s.getJSONArray("dueno").put(finca, pagador)
                ev.append("Trato hecho: ${TABLERO[finca].nombre} pasa a ser de \${J$pagador} por $precio € (vendida por \${J$receptor}).")
            } else ev.append("No acepta: ${TABLERO[finca].nombre} sigue siendo de \${J$receptor}.")
            return s.put("ult", ult.put("ev", ev.toString().trim()))
        }

        // ── proponer un trato (en fase de tirar o de acciones) ──
        if (m.has("ofrece")) {
            if (!puedeOfrecer(s, j)) return null
            val o = m.optJSONObject("ofrece") ?: return null
            val finca = o.optInt("finca", -1); val a = o.optInt("a", -1)
            val precio = o.optInt("precio", 0); val compra = o.optBoolean("compra")
            if (a == j || a < 0 || a >= jugadores(s) || a in fuera(s)
                || precio !in 1..20000 || !negociable(s, finca)) return null
            val paga = if (compra) { if (dueno(s, finca) != a) return null; j } else {
                if (dueno(s, finca) != j) return null; a }
            // The party who would pay must already be able to afford the price when the offer is
            // made.
            if (dinero(s, paga) < precio) return null
            s.put("oferta", JSONObject().put("de", j).put("a", a).put("finca", finca)
                .put("precio", precio).put("compra", compra).put("vuelve", fase))
            // Control passes to the recipient in fase "oferta", and the offer counts toward the
            // MAX_OFERTAS quota.
            s.put("ofertas", s.optInt("ofertas") + 1).put("turno", a).put("fase", "oferta")
            val nombre = TABLERO[finca].nombre
            ev.append(if (compra) "Ofrece a \${J$a} comprarle $nombre por $precio €."
                      else "Ofrece a \${J$a} venderle $nombre por $precio €.")
            return s.put("ult", ult.put("ev", ev.toString().trim()))
        }

        // ── construir ──
        if (m.has("construir")) {
            // Building is refused while a purchase decision is pending; construibles enforces
            // everything else.
            if (fase == "decidir") return null
            val i = m.optInt("construir", -1)
            if (i !in construibles(s, j)) return null
            s.put("obra", true); sumar(s, j, -CASA_PRECIO[TABLERO[i].grupo])
            s.getJSONArray("casas").put(i, casas(s, i) + 1)
            val nombre = TABLERO[i].nombre
            ev.append(if (casas(s, i) == 5) "Construye un hotel en $nombre."
                      else "Construye una casa en $nombre (${casas(s, i)}).")
            // Because "obra" is now set, construibles is empty, so in the actions phase a build
            // always ends the turn.
            if (fase == "acciones" && construibles(s, j).isEmpty()) terminar(s, j)
            return s.put("ult", ult.put("ev", ev.toString().trim()))
        }

        when {
            // ── terminar el turno desde la fase de acciones ──
            m.optBoolean("terminar") -> {
                if (fase != "acciones") return null
                terminar(s, j); ev.append("Termina su turno.")
            }
            // ── decisión de compra ──
            m.has("comprar") -> {
                if (fase != "decidir") return null
                val i = s.optInt("pend", -1)
                if (i < 0) return null
                s.remove("pend")
                if (m.optBoolean("comprar")) {
                    // The purchase is checked again here; if it fails, null refuses the move.
                    if (dinero(s, j) < TABLERO[i].precio || dueno(s, i) >= 0) return null
                    sumar(s, j, -TABLERO[i].precio); s.getJSONArray("dueno").put(i, j)
                    ev.append("Compra ${TABLERO[i].nombre} por ${TABLERO[i].precio} €.")
                } else ev.append("No compra ${TABLERO[i].nombre}.")
                // After buying or declining, the same rule as in despues applies: go to actions if
                // something can be built, otherwise end the turn.
                if (construibles(s, j).isNotEmpty()) s.put("fase", "acciones") else terminar(s, j)
            }
            // ── salir del calabozo ──
            m.optBoolean("pagar") || m.optBoolean("carta") -> {
                // Leaving jail by card or fine keeps the phase at "tirar", so the player then
                // rolls normally.
                if (fase != "tirar" || !enCalabozo(s, j)) return null
                if (m.optBoolean("carta")) {
                    val libre = s.getJSONArray("libre")
                    if (libre.getInt(j) <= 0) return null
                    libre.put(j, libre.getInt(j) - 1); ev.append("Usa la tarjeta y sale del calabozo.")
                } else {
                    if (dinero(s, j) < MULTA_CALABOZO) return null
                    sumar(s, j, -MULTA_CALABOZO); ev.append("Paga $MULTA_CALABOZO € y sale del calabozo.")
                }
                s.getJSONArray("calabozo").put(j, 0)
            }
            // ── tirar ──
            m.optBoolean("tirar") -> {
                if (fase != "tirar") return null
                s.optJSONArray("saltos")?.put(j, 0)   // ha jugado: se reinicia su contador de turnos saltados
                // Dice indices 0 and 1 give the two dice of this roll from the match seed and n.
                val d1 = Azar.dado(s.optString("sem"), n, 0)
                val d2 = Azar.dado(s.optString("sem"), n, 1)
                val suma = d1 + d2
                ult.put("dados", JSONArray(listOf(d1, d2))).put("dado", d1)
                val de = pos(s, j)
                ev.append("Saca $d1 y $d2. ")
                if (enCalabozo(s, j)) {
                    // t counts failed attempts: 1 becomes 2, 2 becomes 3, and at 3 the next
                    // failure pays the fine and moves.
                    val t = s.getJSONArray("calabozo").getInt(j)
                    if (d1 == d2) {                                    // dobles: sale y avanza
                        s.getJSONArray("calabozo").put(j, 0)
                        ev.append("¡Dobles: sale del calabozo! "); s.put("dobles", 0)
                        andar(suma)
                    } else if (t < 3) {                                // sigue encerrado
                        s.getJSONArray("calabozo").put(j, t + 1)
                        ev.append("Sigue en el calabozo. "); pasarTurno(s, j)
                        return s.put("ult", ult.put("ev", ev.toString().trim()))
                    } else {                                           // tercer intento: paga y sale
                        s.getJSONArray("calabozo").put(j, 0)
                        ev.append("Tercer intento: paga $MULTA_CALABOZO € y sale. ")
                        pagar(s, j, -1, MULTA_CALABOZO, ev)            // (puede arruinarse)
                        if (j !in fuera(s)) andar(suma)                // arruinado: no se mueve
                    }
                    // Any roll made from jail clears "dobles", so even doubles out of jail give no
                    // extra roll.
                    s.put("dobles", 0)
                } else {
                    if (d1 == d2) {                                    // cada par acumula; al tercero seguido, al calabozo
                        val k = s.optInt("dobles") + 1
                        // Example: a first doubles sets k = 1 and a second sets k = 2; a third
                        // gives k = 3, and the player goes to jail without moving.
                        if (k >= 3) {
                            alCalabozo(s, j, ev); pasarTurno(s, j)
                            return s.put("ult", ult.put("ev", ev.toString().trim()).put("de", de).put("pasos", 0).put("a", pos(s, j)))
                        }
                        s.put("dobles", k); andar(suma)
                        if (!enCalabozo(s, j)) ev.append("Dobles: vuelve a tirar. ")
                    } else { s.put("dobles", 0); andar(suma) }
                }
                ult.put("de", de).put("pasos", pasos).put("a", pos(s, j))
                // "cayo" is only kept while the player is still active and free, so construibles
                // has a square to offer.
                if (j !in fuera(s) && !enCalabozo(s, j)) s.put("cayo", pos(s, j)) else s.remove("cayo")
                despues(s, j)
            }
            else -> return null
        }
        return s.put("ult", ult.put("ev", ev.toString().trim()))
    }

    /** Sustituye \${Jk} en [t] por lo que devuelve [nombre] para el jugador k. */
    fun conNombres(t: String, nombre: (Int) -> String): String =
        t.replace(Regex("""\$\{J(\d)\}""")) { nombre(it.groupValues[1].toInt()) }

    /** Casilla del tablero. Tipos: 0 salida, 1 solar, 2 suerte, 3 impuesto, 4 estación,
     *  5 compañía, 6 calabozo, 7 plaza, 8 al calabozo. */
    class Casilla(val tipo: Int, val nombre: String, val grupo: Int = -1, val precio: Int = 0, val corto: String = nombre)
}
