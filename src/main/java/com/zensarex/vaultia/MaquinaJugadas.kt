/*
 * What the machine plays in each game: one small picker per game kind, all registered in
 * MaquinaJugadas.JUGADAS (a new game is one line there). A picker gets the machine's own copy of
 * the game (Turno: the partida, its state, the seat and the level 0 fácil … 2 difícil) and returns
 * the message to send, or null to wait. Turn games try their candidate moves in order of
 * preference and send the first one the game's own rules accept (Juegos.jugar), so the machine
 * always makes a legal move; the level changes the order where the rules give a measure (0 takes
 * them at random, 1 goes for the best result of the move, 2 also looks at the rivals or further
 * ahead). Games where everybody plays at once send acts.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

/** La partida tal como la ve la máquina que juega. */
class Turno(val p: JSONObject, val s: JSONObject, val nivel: Int) {
    val yo = p.optInt("yo")
    /** El número de la jugada que va a mandar (el de su dado en los juegos de azar). */
    val n = p.optInt("n") + 1
    val juego: String = p.optString("juego")

    /** La primera de las jugadas que valen, ya como mensaje. */
    fun primera(jugadas: List<Any>): JSONObject? = jugadas.firstNotNullOfOrNull { Juegos.jugar(p, it) }

    /** Al azar en el nivel fácil; si no, de la que deja mejor estado a la peor. */
    fun <T : Any> ordenar(jugadas: List<T>, puntos: (JSONObject) -> Double): List<T> =
        if (nivel == 0) jugadas.shuffled()
        else jugadas.map { it to (Juegos.aplicarJuego(juego, s, yo, it, n)?.let(puntos) ?: -1e9) }
            .sortedByDescending { it.second }.map { it.first }

    fun acto(m: JSONObject): JSONObject = Juegos.mensajeActo(p, m)
}

object MaquinaJugadas {
    /** La jugada de cada juego. */
    private val JUGADAS: Map<String, (Turno) -> JSONObject?> = mapOf(
        "parchis" to ::parchis,
        "oca" to { t -> t.primera(listOf(JSONObject())) },
        "fincas" to ::fincas,
        "rosco" to ::rosco,
        "domino" to ::domino,
        "billar" to ::billar,
        "tres" to ::enRaya,
        "cuatro" to ::enRaya,
        "flota" to ::flota,
    )

    fun elegir(p: JSONObject, s: JSONObject, nivel: Int): JSONObject? =
        JUGADAS[p.optString("juego")]?.invoke(Turno(p, s, nivel))

    // ── Parchís: lo que avanzan mis fichas (y, en difícil, lo que no avanzan las de los demás) ──

    private fun parchis(t: Turno): JSONObject? {
        val s = t.s
        fun avance(e: JSONObject, j: Int) = Parchis.fichas(e, j).sumOf { if (it < 0) -20.0 else it.toDouble() }
        val puntos = { e: JSONObject ->
            avance(e, t.yo) - if (t.nivel < 2) 0.0 else (0 until Parchis.jugadores(e))
                .filter { !Parchis.mismaPareja(e, it, t.yo) && it !in Parchis.fuera(e) }.sumOf { avance(e, it) }
        }
        if (!Parchis.dosDados(s)) {
            val q = Parchis.quienMueve(s, t.yo)
            val f = Parchis.movibles(s, q, Parchis.valor(s, t.n, q)).map { JSONObject().put("f", it) }
            return t.primera(t.ordenar(f, puntos) + JSONObject().put("pasa", true))
        }
        // Con dos dados la tirada se arma movimiento a movimiento, hasta que no quede nada que mover.
        val dd = Parchis.dados(s, t.n)
        val lista = JSONArray()
        repeat(12) {
            val tras = Parchis.tras(s, t.yo, t.n, lista) ?: return null
            val ops = Parchis.opciones(tras, t.yo, dd, s)
            if (ops.isEmpty()) return t.primera(listOf(
                if (lista.length() == 0) JSONObject().put("pasa", true) else JSONObject().put("mv", lista)))
            val op = if (t.nivel == 0) ops.random() else ops.maxBy { o ->
                Parchis.tras(s, t.yo, t.n, JSONArray(lista.toString()).put(JSONArray().put(o.clave).put(o.ficha)))?.s?.let(puntos) ?: -1e9
            }
            lista.put(JSONArray().put(op.clave).put(op.ficha))
        }
        return null
    }

    // ── Fincas: compra y construye si le queda un colchón (mayor cuanto más difícil) ──

    private fun fincas(t: Turno): JSONObject? {
        val s = t.s
        val dinero = Fincas.dinero(s, t.yo)
        val colchon = listOf(0, 150, 300)[t.nivel]
        fun si(bien: Boolean) = if (t.nivel == 0) Random.nextBoolean() else bien
        val of = Fincas.oferta(s)
        val quiero = mutableListOf<JSONObject>()
        if (of != null) {
            val precio = of.optInt("precio"); val vale = Fincas.TABLERO[of.optInt("finca")].precio
            quiero += JSONObject().put("trato", si(if (of.optBoolean("compra")) precio >= vale * 6 / 5 else precio <= vale && dinero - precio >= colchon))
        }
        when (s.optString("fase", "tirar")) {
            "decidir" -> quiero += JSONObject().put("comprar", si(dinero - Fincas.TABLERO[s.optInt("pend")].precio >= colchon))
            "acciones" -> Fincas.construibles(s, t.yo).filter { si(dinero - Fincas.CASA_PRECIO[Fincas.TABLERO[it].grupo] >= colchon) }
                .forEach { quiero += JSONObject().put("construir", it) }
            "tirar" -> if (Fincas.enCalabozo(s, t.yo)) {
                quiero += JSONObject().put("carta", true)
                if (si(dinero >= Fincas.MULTA_CALABOZO + colchon)) quiero += JSONObject().put("pagar", true)
            }
        }
        return t.primera(quiero + listOf("tirar", "terminar").map { JSONObject().put(it, true) } +
            listOf("comprar", "trato").map { JSONObject().put(it, false) })
    }

    // ── Rosco: acierta más cuanto más difícil; piensa unos segundos cada letra ──

    private fun rosco(t: Turno): JSONObject? {
        if (Rosco.hecho(t.s, t.yo) || Random.nextInt(3) > 0) return null
        val l = Rosco.actual(t.s, t.yo)
        val m = JSONObject().put("l", l)
        return t.acto(when {
            Random.nextDouble() < listOf(0.5, 0.7, 0.9)[t.nivel] -> m.put("r", Rosco.def(t.s, l).respuesta)
            Rosco.estados(t.s, t.yo)[l] == '.' && Random.nextBoolean() -> m.put("pasa", true)
            else -> m.put("r", "-")
        })
    }

    // ── Dominó: suelta antes las fichas que más puntos suman (en difícil, los dobles primero) ──

    private fun domino(t: Turno): JSONObject? {
        val mano = Domino.mano(t.s, t.yo)
        val puestas = mano.indices.flatMap { i -> Domino.lados(t.s, mano[i]).map { i to it } }
        fun peso(f: String) = f[0].digitToInt() + f[1].digitToInt() + if (t.nivel == 2 && f[0] == f[1]) 13 else 0
        val orden = if (t.nivel == 0) puestas.shuffled() else puestas.sortedByDescending { peso(mano[it.first]) }
        return t.primera(orden.map { JSONObject().put("f", it.first).put("lado", it.second) } +
            JSONObject().put("robar", true) + JSONObject().put("pasa", true))
    }

    // ── Billar: tira hacia sus bolas; en normal y difícil prueba los tiros con las reglas y elige ──

    private fun billar(t: Turno): JSONObject? {
        val s = t.s
        val b = Billar.posiciones(s)
        val blanca = b[0] ?: return null
        val g = Billar.grupo(s, t.yo)
        val mias = if (g.isEmpty()) (1..15).filter { it != 8 && b[it] != null } else Billar.quedan(s, g).ifEmpty { listOf(8) }
        val cerca = mias.filter { b[it] != null }.sortedBy { o -> b[o]!!.let { abs(it[0] - blanca[0]) + abs(it[1] - blanca[1]) } }
        fun tiro(o: Int, desvio: Double, f: Int): JSONObject {
            val dx = (b[o]!![0] - blanca[0]).toDouble(); val dy = (b[o]!![1] - blanca[1]).toDouble()
            val l = sqrt(dx * dx + dy * dy).coerceAtLeast(1.0)
            // El desvío gira el tiro hacia un lado de la bola (en radios de bola).
            val x = dx / l - dy / l * desvio * Billar.R / l; val y = dy / l + dx / l * desvio * Billar.R / l
            val k = 100_000 / maxOf(abs(x), abs(y), 1e-9)
            return JSONObject().put("dx", (x * k).toLong()).put("dy", (y * k).toLong()).put("f", f)
        }
        val tiros = when (t.nivel) {
            0 -> listOf(tiro(cerca.random(), Random.nextDouble(-1.0, 1.0), Random.nextInt(20, 101)))
            1 -> cerca.take(4).map { tiro(it, 0.0, 60) }
            else -> cerca.take(3).flatMap { o -> listOf(-0.6, 0.0, 0.6).flatMap { d -> listOf(45, 80).map { tiro(o, d, it) } } }
        }
        val equipo = Billar.equipo(s, t.yo)
        val puntos = { e: JSONObject ->
            val fin = e.optInt("fin", -1)
            if (fin >= 0) (if (Billar.equipo(e, fin) == equipo) 1000.0 else -1000.0)
            else (if (e.optInt("turno") == t.yo) 50.0 else 0.0) - 10.0 * Billar.quedan(e, Billar.grupo(e, t.yo).ifEmpty { "-" }).size
        }
        return t.primera(t.ordenar(tiros, puntos) + JSONObject().put("dx", 1).put("dy", 0).put("f", 50))
    }

    // ── Tres y cuatro en raya: ganar o tapar (normal), mirar más jugadas adelante (difícil) ──

    private fun enRaya(t: Turno): JSONObject? {
        val tres = t.juego == "tres"
        fun libres(e: JSONObject): List<Int> = e.optString("tab").let { tab ->
            // Del centro hacia fuera: a igualdad, la del centro.
            if (tres) listOf(4, 0, 2, 6, 8, 1, 3, 5, 7).filter { tab[it] == ' ' }
            else listOf(3, 2, 4, 1, 5, 0, 6).filter { tab[it] == ' ' }
        }
        // Lo que vale para j poner en m, mirando prof jugadas: ganar pronto, perder tarde.
        fun valor(e: JSONObject, j: Int, m: Int, prof: Int): Int {
            val d = Juegos.aplicar(t.juego, e, j, m) ?: return -1000
            return when {
                d.optInt("fin") == j -> 100 + prof
                d.optInt("fin") >= 0 || prof == 0 -> 0
                else -> -libres(d).maxOf { valor(d, 1 - j, it, prof - 1) }
            }
        }
        val prof = listOf(0, 1, if (tres) 9 else 4)[t.nivel]
        val todas = libres(t.s)
        val orden = if (t.nivel == 0) todas.shuffled() else todas.sortedByDescending { valor(t.s, t.yo, it, prof) }
        return t.primera(orden)
    }

    // ── Hundir la flota: al azar (fácil); rematar lo tocado (normal); en línea, a cuadros y sin
    //    tirar junto a lo hundido, donde no puede haber barco (difícil) ──

    private fun flota(t: Turno): JSONObject? {
        val tiros = Juegos.disparos(t.s, t.yo).associate { (it.first to it.second) to it.third }
        val libres = (0 until 100).map { it / 10 to it % 10 }.filter { it !in tiros }.shuffled()
        fun junto(c: Pair<Int, Int>) = listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1).map { c.first + it.first to c.second + it.second }
        // Los barcos no se tocan: cada grupo de celdas tocadas es un barco, hundido si una dice "h".
        val grupos = ArrayList<Set<Pair<Int, Int>>>()
        for (c in tiros.keys.filter { tiros[it] == "t" || tiros[it]!!.startsWith("h") }) {
            if (grupos.any { c in it }) continue
            val g = HashSet<Pair<Int, Int>>(); val cola = ArrayDeque(listOf(c))
            while (cola.isNotEmpty()) cola.removeFirst().let { x ->
                if (g.add(x)) junto(x).filter { tiros[it] == "t" || tiros[it]?.startsWith("h") == true }.forEach { cola.add(it) } }
            grupos += g
        }
        val hundidos = grupos.filter { g -> g.any { tiros[it]!!.startsWith("h") } }.flatten()
        val abiertos = grupos.filter { g -> g.none { tiros[it]!!.startsWith("h") } }
        val orden = if (t.nivel == 0) libres else {
            val rematar = abiertos.flatMap { g ->
                val enFila = g.size > 1 && g.map { it.first }.toSet().size == 1
                val enColumna = g.size > 1 && g.map { it.second }.toSet().size == 1
                when {
                    t.nivel == 2 && enFila -> g.first().first.let { f -> listOf(f to g.minOf { it.second } - 1, f to g.maxOf { it.second } + 1) }
                    t.nivel == 2 && enColumna -> g.first().second.let { k -> listOf(g.minOf { it.first } - 1 to k, g.maxOf { it.first } + 1 to k) }
                    else -> g.flatMap { junto(it) }
                }
            }.filter { it in libres }
            val lejos = if (t.nivel < 2) libres else libres.filter { c ->
                hundidos.none { abs(it.first - c.first) <= 1 && abs(it.second - c.second) <= 1 } }.sortedBy { (it.first + it.second) % 2 }
            rematar + lejos + libres
        }
        for (c in orden) {
            val s2 = Juegos.disparar(t.p, c.first, c.second) ?: continue
            return Juegos.mensajeJugada(t.p, JSONArray().put(c.first).put(c.second), s2)
        }
        return null
    }
}
