/*
 * What the machine plays in each game: one small picker per game kind, all registered in
 * MaquinaJugadas.JUGADAS (a new game is one line there). A picker gets the machine's own copy of
 * the game (Turno: the partida, its state, the seat and the level 0 fácil … 2 difícil) and returns
 * the message to send, or null to wait. Turn games try their candidate moves in order of
 * preference and send the first one the game's own rules accept (Juegos.jugar), so the machine
 * always makes a legal move; the level changes the order where the rules give a measure (0 takes
 * them at random, 1 goes for the best result of the move, 2 also looks at the rivals or further
 * ahead). Games where everybody plays at once send acts (and, as any player's screen would, the
 * act that closes a round whose clock from p.desdeQ has run out); Sabelotodo answers the buzzer.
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

    /** Segundos desde que empezó la ronda (o la pregunta) de los que juegan a la vez. */
    fun pasado(): Long = (System.currentTimeMillis() - p.optLong("desdeQ")) / 1000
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
        "colores" to ::colores,
        "brisca" to ::brisca,
        "tute" to ::brisca,
        "chinchon" to ::chinchon,
        "escoba" to ::escoba,
        "dados" to ::dados,
        "ahorcado" to ::ahorcado,
        "ajedrez" to ::ajedrez,
        "damas" to ::damas,
        "saber" to ::saber,
        "stop" to ::stop,
        "minas" to ::minas,
        "dif" to ::dif,
        "solitario" to ::solitario,
        "dibujo" to ::dibujo,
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
        if (t.pasado() >= Rosco.SEGUNDOS) return t.acto(JSONObject().put("tiempo", true))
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

    // ── Colores: los comodines al final (MaquinaJugadaPorW) y pide el color que más tiene ──

    private fun colores(t: Turno): JSONObject? {
        val mano = Colores.mano(t.s, t.yo)
        val mios = mano.filter { !it.startsWith("W") }.groupingBy { it[0] }.eachCount()
        val col = mios.maxByOrNull { it.value }?.key?.toString() ?: "r"
        val jugables = mano.indices.filter { Colores.jugable(t.s, mano[it]) }
        val orden = (if (t.nivel == 0) jugables.shuffled() else jugables).sortedWith(MaquinaJugadaPorW(mano)
            .thenByDescending { if (t.nivel == 2) mios[mano[it][0]] ?: 0 else 0 })
        return t.primera(orden.map { JSONObject().put("j", it).put("col", col) } +
            listOf("robar", "pasar").map { JSONObject().put(it, true) })
    }

    // ── Brisca y tute: canta lo que puede; se lleva la baza con la carta más barata si hay puntos
    //    en la mesa, si no suelta la que menos vale (en difícil, carga los puntos al compañero) ──

    private fun brisca(t: Turno): JSONObject? {
        val s = t.s
        val quiero = mutableListOf<JSONObject>()
        if (Brisca.puedeTute(s, t.yo)) quiero += JSONObject().put("tute", true)
        Brisca.cantables(s, t.yo).forEach { quiero += JSONObject().put("cantar", it.toString()) }
        if (t.nivel > 0 && Brisca.puedeCambiar(s, t.yo)) quiero += JSONObject().put("cambiar", true)
        val mano = Brisca.mano(s, t.yo)
        val mesa = Brisca.mesa(s)
        val cartas = Brisca.validas(s, t.yo)
        fun coste(i: Int) = Brisca.puntosCarta(mano[i]) * 20 + Brisca.fuerza(mano[i]) + if (mano[i][0] == Brisca.pinta(s)) 200 else 0
        fun gana(i: Int) = Brisca.ganadorBaza(s, mesa + (t.yo to mano[i]))?.first == t.yo
        val delCompanero = Brisca.ganadorBaza(s, mesa)?.first?.let { it != t.yo && Brisca.equipo(s, it) == Brisca.equipo(s, t.yo) } == true
        val orden = when {
            t.nivel == 0 -> cartas.shuffled()
            t.nivel == 2 && delCompanero -> cartas.sortedByDescending { Brisca.puntosCarta(mano[it]) }
            mesa.sumOf { Brisca.puntosCarta(it.second) } > 0 -> cartas.filter(::gana).sortedBy(::coste) + cartas.sortedBy(::coste)
            else -> cartas.sortedBy(::coste)
        }
        return t.primera(quiero + orden.map { JSONObject().put("c", it) })
    }

    // ── Chinchón: cierra en cuanto puede; tira la carta que deja menos puntos sueltos y coge la del
    //    descarte si le ayuda ──

    private fun chinchon(t: Turno): JSONObject? {
        val h = Chinchon.mano(t.s, t.yo)
        fun sueltasSin(m: List<String>, i: Int) = Chinchon.sueltas(m.filterIndexed { k, _ -> k != i }).first
        if (t.s.optString("fase") == "robar") {
            val arriba = Chinchon.arriba(t.s)
            val coge = arriba != null && if (t.nivel == 0) Random.nextBoolean()
                else (h + arriba).let { m -> m.indices.minOf { sueltasSin(m, it) } } < Chinchon.sueltas(h).first
            return t.primera(listOf(if (coge) "desc" else "mazo", "mazo", "desc").map { JSONObject().put("robar", it) })
        }
        val tirar = if (t.nivel == 0) h.indices.shuffled() else h.indices.sortedBy { sueltasSin(h, it) }
        return t.primera(h.indices.filter { Chinchon.puedeCerrar(h, it) }.map { JSONObject().put("cerrar", it) } +
            tirar.map { JSONObject().put("tirar", it) })
    }

    // ── Escoba: la escoba primero, luego la captura de más cartas (oros y sietes); si no, la más baja ──

    private fun escoba(t: Turno): JSONObject? {
        val mano = Escoba.mano(t.s, t.yo); val mesa = Escoba.mesa(t.s)
        val capturas = mano.indices.flatMap { i -> Escoba.capturas(t.s, t.yo, i).map { i to it } }
        fun valor(c: Pair<Int, List<Int>>) = (if (c.second.size == mesa.size) 100 else 0) + c.second.size * 3 +
            (c.second.map { mesa[it] } + mano[c.first]).count { it[0] == 'o' || Baraja.valor(it) == 7 } * (if (t.nivel == 2) 2 else 0)
        val orden = if (t.nivel == 0) capturas.shuffled() else capturas.sortedByDescending(::valor)
        val echar = if (t.nivel == 0) mano.indices.shuffled() else mano.indices.sortedBy { Escoba.valor(mano[it]) }
        return t.primera(orden.map { JSONObject().put("c", it.first).put("t", JSONArray(it.second)) } +
            echar.map { JSONObject().put("c", it).put("t", JSONArray()) })
    }

    // ── Póker de dados: guarda los dados repetidos y apunta donde más puntúa (en difícil, espera
    //    a tener algo y tacha las casillas que menos valen) ──

    private fun dados(t: Turno): JSONObject? {
        val s = t.s
        val tiradas = s.optInt("tiradas")
        val d = PokerDados.dados(s)
        val hoja = PokerDados.hoja(s, t.yo)
        val libres = hoja.indices.filter { hoja[it] < 0 }
        val apuntar = if (t.nivel == 0) libres.shuffled() else libres.sortedByDescending { PokerDados.puntos(d, it) * 10 - it }
        val mejor = apuntar.firstOrNull()?.let { PokerDados.puntos(d, it) } ?: 0
        val tirar = tiradas == 0 || (tiradas < 3 && if (t.nivel == 0) Random.nextBoolean() else mejor < listOf(0, 15, 25)[t.nivel])
        val repetido = d.groupingBy { it }.eachCount().maxByOrNull { it.value * 10 + it.key }?.key
        val guarda = JSONArray(d.map { t.nivel > 0 && it == repetido })
        return t.primera((if (tirar) listOf(JSONObject().put("tirar", guarda)) else emptyList()) +
            apuntar.map { JSONObject().put("apuntar", it) } + JSONObject().put("tirar", guarda))
    }

    // ── El ahorcado: las letras más frecuentes del castellano; resuelve cuando le faltan pocas ──

    private fun ahorcado(t: Turno): JSONObject? {
        val dichas = t.s.optString("letras")
        val palabra = Ahorcado.palabra(t.s)
        val letras = "EAOSRNIDLCTUMPBGVYQHFZJÑXKW".filter { it !in dichas }.toList().let { if (t.nivel == 0) it.shuffled() else it }
        val faltan = palabra.count { it != ' ' && it !in dichas }
        val resolver = faltan <= t.nivel
        return t.primera((if (resolver) listOf(JSONObject().put("p", palabra)) else emptyList()) +
            letras.map { JSONObject().put("l", it.toString()) })
    }

    // ── Ajedrez y damas: lo que gana en material la jugada (normal) y lo que pierde con la mejor
    //    respuesta del otro (difícil) ──

    private fun ajedrez(t: Turno): JSONObject? {
        // Las blancas (mayúsculas) son del sitio 0.
        fun material(tab: String) = tab.sumOf { c -> (if (c.isUpperCase() == (t.yo == 0)) 1 else -1) *
            when (c.uppercaseChar()) { 'P' -> 1; 'N', 'B' -> 3; 'R' -> 5; 'Q' -> 9; else -> 0 } }
        fun m(x: Ajedrez.Mov) = JSONObject().put("de", x.de).put("a", x.a).also { o -> x.corona?.let { o.put("p", it.toString()) } }
        fun puntos(e: JSONObject, prof: Int): Double = when (e.optInt("fin", -1)) {
            t.yo -> 1000.0
            1 - t.yo -> -1000.0
            2 -> 0.0
            else -> if (prof == 0) material(e.optString("tab")).toDouble()
                else Ajedrez.legales(e, 1 - t.yo).minOfOrNull { r -> Ajedrez.aplicar(e, 1 - t.yo, m(r))?.let { puntos(it, 0) } ?: 0.0 } ?: 0.0
        }
        return t.primera(t.ordenar(Ajedrez.legales(t.s, t.yo).shuffled().map(::m)) { puntos(it, t.nivel - 1) })
    }

    private fun damas(t: Turno): JSONObject? {
        fun c(x: List<Int>) = JSONObject().put("c", JSONArray(x))
        // Las b son del sitio 0 y las n del 1; una dama (mayúscula) vale tres.
        fun mio(e: JSONObject) = e.optString("tab").sumOf { p ->
            if (p == '.') 0 else (if ((p.lowercaseChar() == 'b') == (t.yo == 0)) 1 else -1) * (if (p.isUpperCase()) 3 else 1) }
        fun puntos(e: JSONObject, prof: Int): Double = when {
            e.optInt("fin", -1) == t.yo -> 1000.0
            e.optInt("fin", -1) >= 0 -> -1000.0
            prof == 0 -> mio(e).toDouble()
            else -> Damas.jugadas(e.optString("tab"), 1 - t.yo).minOfOrNull { r -> Damas.aplicar(e, 1 - t.yo, c(r))?.let { puntos(it, 0) } ?: 0.0 } ?: 0.0
        }
        return t.primera(t.ordenar(Damas.jugadas(t.s.optString("tab"), t.yo).shuffled().map(::c)) { puntos(it, t.nivel - 1) })
    }

    // ── Sabelotodo: pulsa tras pensar un poco; acierta más cuanto más difícil ──

    private fun saber(t: Turno): JSONObject? {
        val k = t.s.optInt("k")
        if (t.pasado() >= Saber.SEG_PREGUNTA) return Juegos.mensajePasaPregunta(t.p, k)
        if (t.yo in Saber.fallan(t.s) || t.yo in Saber.fuera(t.s) || Random.nextInt(4) > 0) return null
        val q = Saber.preguntaK(t.s, k)
        val r = if (Random.nextDouble() < listOf(0.45, 0.65, 0.85)[t.nivel]) q.buena else (0..3).filter { it != q.buena }.random()
        return Juegos.mensajeRespuesta(t.p, k, r)
    }

    // ── Stop: palabras de las que ya sabe la app (las del ahorcado y las de dibujar), más cuanto
    //    más difícil; con todo lleno aprieta STOP; no tumba a nadie; cierra las esperas a su hora ──

    private val DEL_AHORCADO = mapOf("Animales" to 2, "Andalucía" to 3, "Comida" to 4, "Casa" to 5, "Oficios" to 7)

    private fun stop(t: Turno): JSONObject? {
        val s = t.s
        val m = JSONObject().put("k", s.optInt("k"))
        val yo = t.yo.toString()
        when (s.optString("fase")) {
            "escribir", "esperando" -> {
                val resp = s.getJSONObject("resp")
                if (resp.has(yo)) return when {
                    // Si ya ha contestado todo el mundo, no hay nada que esperar.
                    s.optString("fase") == "escribir" && (t.pasado() >= Stop.SEG_ESCRIBIR ||
                        Stop.activos(s).all { resp.has(it.toString()) }) -> t.acto(m.put("tiempo", true))
                    s.optString("fase") == "esperando" && t.pasado() >= Stop.SEG_ESPERA -> t.acto(m.put("cierra", true))
                    else -> null
                }
                if (s.optString("fase") == "escribir" && Random.nextInt(12 - 3 * t.nivel) > 0) return null
                val letra = Stop.letra(s)
                val todas = Dibujo.PALABRAS + Ahorcado.PALABRAS.map { it.second.lowercase() }
                val r = Stop.CATEGORIAS.indices.map { c ->
                    val suyas = Ahorcado.PALABRAS.filter { DEL_AHORCADO[it.first] == c }.map { it.second.lowercase() } +
                        if (c == 5) Dibujo.PALABRAS else emptyList()
                    if (Random.nextDouble() > listOf(0.5, 0.75, 1.0)[t.nivel]) ""
                    else (suyas + todas).firstOrNull { Stop.empiezaBien(it, letra) } ?: ""
                }
                return t.acto(m.put("r", JSONArray(r)).also { if (s.optString("fase") == "escribir" && r.all { it.isNotEmpty() }) it.put("stop", true) })
            }
            "votar" -> return if (!s.getJSONObject("votos").has(yo)) t.acto(m.put("votos", JSONArray()))
                else if (t.pasado() >= Stop.SEG_VOTAR) t.acto(m.put("cierraVotos", true)) else null
        }
        return null
    }

    // ── Buscaminas: esconde al azar; despeja por lo que dicen los números (normal una pasada,
    //    difícil contando también las minas que deduce) y, si no sabe, al azar ──

    private fun minas(t: Turno): JSONObject? {
        val s = t.s
        if (s.optString("fase") == "esconder") {
            if (t.pasado() >= Minas.SEG_ESCONDER) return t.acto(JSONObject().put("tiempo", true))
            if (Minas.hechoEsconder(s, t.yo)) return null
            val zona = Minas.zonaSalida(s)
            return t.acto(JSONObject().put("minas", JSONArray((0 until Minas.N).filter { it !in zona }.shuffled().take(Minas.MINAS))))
        }
        if (t.pasado() >= Minas.SEG_DESPEJAR) return t.acto(JSONObject().put("tiempo", true))
        if (Random.nextInt(3 - t.nivel) > 0) return null
        val ab = Minas.abiertas(s, t.yo)
        val cerradas = (0 until Minas.N).filter { ab[it] == '.' }
        val minas = HashSet<Int>(); val seguras = HashSet<Int>()
        val numeros = (0 until Minas.N).filter { ab[it] == 'o' }
        repeat(t.nivel) { vuelta ->
            for (i in numeros) {
                val v = Minas.vecinas(i)
                val vistas = v.count { ab[it] == 'x' || it in minas }
                val dudas = v.filter { ab[it] == '.' && it !in minas }
                val n = Minas.numero(s, t.yo, i)
                if (n == vistas) seguras += dudas else if (vuelta == 0 && n - vistas == dudas.size) minas += dudas
            }
        }
        val c = seguras.firstOrNull() ?: cerradas.filter { it !in minas }.randomOrNull() ?: cerradas.randomOrNull() ?: return null
        return t.acto(JSONObject().put("abrir", c))
    }

    // ── Encuentra las diferencias: de vez en cuando encuentra una (más a menudo cuanto más difícil) ──

    private fun dif(t: Turno): JSONObject? {
        if (t.pasado() >= Diferencias.SEGUNDOS) return t.acto(JSONObject().put("tiempo", true))
        if (Random.nextDouble() > listOf(0.1, 0.2, 0.35)[t.nivel]) return null
        val enc = Diferencias.encontradas(t.s, t.yo)
        val d = Diferencias.escenaDe(t.s).difs.filterIndexed { i, _ -> enc.getOrNull(i) == '.' }.randomOrNull() ?: return null
        return t.acto(JSONObject().put("x", d.cx.toDouble()).put("y", d.cy.toDouble()))
    }

    // ── Solitario: sube a las salidas, destapa cartas, y si no, pasa otra carta del mazo ──

    private fun solitario(t: Turno): JSONObject? {
        if (t.pasado() >= Solitario.SEGUNDOS) return t.acto(JSONObject().put("tiempo", true))
        if (Random.nextInt(3 - t.nivel) > 0) return null
        val mesa = Solitario.mesa(t.s, t.yo)
        // Solo las que adelantan algo: a la salida, desde las vueltas o destapando una carta.
        val utiles = Solitario.jugadas(mesa).filter { j ->
            val k = j.optInt("k", -1); val de = j.optString("de")
            j.optString("a") == "f" || de == "w" || (k > 0 && mesa.cols[de.drop(1).toInt()][k - 1] < 0)
        }
        val m = (if (t.nivel == 0) utiles.shuffled() else utiles.sortedByDescending { it.optString("a") == "f" }).firstOrNull()
            ?: JSONObject().put("robar", true)
        return t.acto(m.put("q", Solitario.procesados(t.s, t.yo) + 1))
    }

    // ── Dibuja y adivina: dibuja con las guías de MaquinaDibujos (si la palabra no tiene guía, la
    //    cambia por una que sí); adivina de vez en cuando, más a menudo cuanto más difícil ──

    private fun dibujo(t: Turno): JSONObject? {
        val s = t.s
        val m = JSONObject().put("k", s.optInt("k"))
        if (t.pasado() >= Dibujo.SEGUNDOS) return t.acto(m.put("tiempo", true))
        val hechos = Dibujo.trazos(s).length()
        if (Dibujo.dibuja(s) == t.yo) {
            val guia = MaquinaDibujos.dibujo(Dibujo.palabra(s))
            if (guia == null) {
                val usadas = s.optJSONArray("pal").enteros()
                val otra = MaquinaDibujos.PALABRAS.map { Dibujo.PALABRAS.indexOf(it) }.filter { it >= 0 && it !in usadas }.randomOrNull()
                return t.acto(if (hechos == 0 && s.optInt("camb", -1) != s.optInt("k") && otra != null) m.put("palabra", otra) else m.put("pasar", true))
            }
            val trazo = guia.getOrNull(hechos) ?: return null
            return t.acto(m.put("trazo", JSONArray(trazo.p.take(600))).put("c", trazo.c).put("g", trazo.g))
        }
        if (hechos == 0 || t.yo in Dibujo.acertantes(s) || Random.nextInt(3) > 0) return null
        val acierta = Random.nextDouble() < listOf(0.15, 0.3, 0.5)[t.nivel]
        return t.acto(m.put("r", if (acierta) Dibujo.palabra(s) else Dibujo.PALABRAS.random()))
    }
}
