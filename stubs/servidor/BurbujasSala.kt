/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): Burbujas' real-time game server, a
 * plain one, in memory. social_burbujas_entrar {solo, meta} or {pid, conv, jug, meta} → {pase}: a solo
 * match (the caller and the bots of the meta) or the shared match of pid (the accounts of jug, seated
 * 0..n-1 in that order; the bots after them), map and minutes from the meta as the app decodes it
 * (Burbujas.mapa/bots/minutos). The game loop is the route /burbujas.php: {dx, dy, d, e, j, k: pase, n,
 * sal} → the state as BurbujasVista reads it (p when n = 1, o, cx, cy, vh, t, L, R, dur, f, e, c, z, yo,
 * top, mm, ev, junta, muerto, por, mx, com, fin, gana, rank); an unknown pass → 410.
 * What it simulates, on the server clock (ServidorFalso.ahora), in steps of 50 ms after a 3 s countdown:
 * cells moving towards the joystick (slower when bigger; half speed on El taller's band), pellets and
 * drops that feed, eating a cell at least 25 % bigger, splitting (d) in two that join after 12 s or on j,
 * dropping (e) some mass, hedgehogs that split a big cell in four, Arena's circle closing in the last
 * 90 s (outside it a cell shrinks), coming back 3 s after being eaten, bots that go for the nearest
 * pellet, and the end when the time is up (or, with no limit, when every person has left).
 */
package stubs.servidor

import com.zensarex.vaultia.Burbujas
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot
import kotlin.math.sqrt
import kotlin.random.Random

object BurbujasSala : Modulo {
    private const val L = 2400.0
    private const val PASO = 50L

    private class Celula(val id: Int, val o: Int, var x: Double, var y: Double, var masa: Double, var desde: Long) {
        val r get() = sqrt(masa) * 2
    }

    private class Jugador(val o: Int, val nombre: String, val bot: Boolean) {
        var dx = 0.0; var dy = 0.0; var d = 0; var e = 0; var j = 0
        var vuelve = 0L; var por = ""; var mx = 0; var com = 0; var fuera = false
    }

    private class Sala(val meta: Int, val inicio: Long, val gente: List<Jugador>) {
        val rnd = Random(inicio)
        val celulas = mutableListOf<Celula>()
        val puntos = mutableListOf<DoubleArray>()
        val gotas = mutableListOf<DoubleArray>()
        val erizos = List(10) { doubleArrayOf(rnd.nextDouble(200.0, L - 200), rnd.nextDouble(200.0, L - 200)) }
        val ev = mutableListOf<JSONArray>()
        var reloj = inicio; var ids = 0; var fin = false
        val dur = Burbujas.minutos(meta) * 60
        fun t(ahora: Long) = (ahora - inicio) / 1000.0 - 3
    }

    private val salas = mutableMapOf<String, Sala>()
    /** Pase → (la sala, el sitio). */
    private val pases = mutableMapOf<String, Pair<Sala, Int>>()

    override fun vaciar() { salas.clear(); pases.clear() }

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf("social_burbujas_entrar" to ::entrar)
    override val rutas: Map<String, (Peticion) -> Respuesta> = mapOf("/burbujas.php" to ::bucle)

    private fun entrar(p: Peticion): Respuesta {
        val yo = p.yo; val b = p.cuerpo
        val meta = b.optInt("meta", Burbujas.META_NORMAL)
        val jug = b.optJSONArray("jug")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: listOf(yo.id)
        val sitio = jug.indexOf(yo.id)
        if (sitio < 0) return error(403, "No estás en esta partida.")
        val clave = if (b.optBoolean("solo")) "solo-" + Cuentas.azar(8).joinToString("") { "%02x".format(it) } else b.optString("pid")
        val sala = salas.getOrPut(clave) {
            val gente = jug.mapIndexed { i, c -> Jugador(i, ServidorFalso.cuenta(c)?.nombre ?: "?", false) } +
                (0 until Burbujas.bots(meta)).map { Jugador(jug.size + it, "Bot ${it + 1}", true) }
            Sala(meta, ServidorFalso.ahora(), gente).also { s ->
                repeat(200) { s.puntos += doubleArrayOf(s.rnd.nextDouble(L), s.rnd.nextDouble(L), s.rnd.nextInt(8).toDouble()) }
                s.gente.forEach { nacer(s, it) }
            }
        }
        val pase = Cuentas.azar(16).joinToString("") { "%02x".format(it) }
        pases[pase] = sala to sitio
        return json(JSONObject().put("pase", pase))
    }

    private fun nacer(s: Sala, j: Jugador) {
        s.celulas += Celula(s.ids++, j.o, s.rnd.nextDouble(100.0, L - 100), s.rnd.nextDouble(100.0, L - 100), 100.0, 0)
    }

    private fun bucle(p: Peticion): Respuesta {
        val b = p.cuerpo
        val (s, o) = pases[b.optString("k")] ?: return error(410, "Esta partida ya no existe.")
        val yo = s.gente[o]
        val ahora = ServidorFalso.ahora()
        avanzar(s, ahora)
        yo.dx = b.optDouble("dx", 0.0).coerceIn(-100.0, 100.0) / 100; yo.dy = b.optDouble("dy", 0.0).coerceIn(-100.0, 100.0) / 100
        if (!s.fin) {
            val mias = s.celulas.filter { it.o == o }
            if (b.optInt("d") > yo.d) mias.filter { it.masa >= 200 }.forEach { partir(s, it, yo.dx, yo.dy, ahora) }
            if (b.optInt("e") > yo.e) mias.filter { it.masa >= 150 }.forEach {
                it.masa -= 16; s.gotas += doubleArrayOf(it.x + yo.dx * (it.r + 30), it.y + yo.dy * (it.r + 30), o % 8.0) }
            if (b.optInt("j") > yo.j) juntar(s, o)
        }
        yo.d = b.optInt("d"); yo.e = b.optInt("e"); yo.j = b.optInt("j")
        if (b.optInt("sal") == 1) {
            yo.fuera = true; s.celulas.removeAll { it.o == o }; pases.remove(b.optString("k"))
            if (s.gente.none { !it.bot && !it.fuera }) salas.values.remove(s)
        }
        return json(estado(s, o, ahora, b.optInt("n") == 1))
    }

    private fun partir(s: Sala, c: Celula, dx: Double, dy: Double, ahora: Long) {
        if (s.celulas.count { it.o == c.o } >= 8) return
        c.masa /= 2; c.desde = ahora
        val l = hypot(dx, dy).takeIf { it > 0 } ?: 1.0
        s.celulas += Celula(s.ids++, c.o, (c.x + dx / l * c.r * 2).coerceIn(0.0, L), (c.y + dy / l * c.r * 2).coerceIn(0.0, L), c.masa, ahora)
    }

    private fun juntar(s: Sala, o: Int) {
        val mias = s.celulas.filter { it.o == o }.sortedByDescending { it.masa }
        if (mias.size < 2) return
        mias[0].masa = mias.sumOf { it.masa }; mias[0].desde = 0
        s.celulas.removeAll(mias.drop(1))
    }

    private fun avanzar(s: Sala, ahora: Long) {
        if (ahora - s.reloj > PASO * 100) s.reloj = ahora - PASO * 100
        while (!s.fin && s.reloj + PASO <= ahora) { s.reloj += PASO; paso(s, s.reloj) }
    }

    private fun paso(s: Sala, ahora: Long) {
        val t = s.t(ahora)
        if (t < 0) return
        if ((s.dur > 0 && t >= s.dur) || s.gente.none { !it.bot && !it.fuera }) { s.fin = true; return }
        val arena = if (Burbujas.mapa(s.meta) == 2 && s.dur > 0) radio(s, t) else L
        for (j in s.gente) {
            if (j.fuera) continue
            if (s.celulas.none { it.o == j.o }) { if (j.vuelve in 1..ahora) { j.vuelve = 0; nacer(s, j) }; continue }
            if (j.bot) s.celulas.first { it.o == j.o }.let { c ->
                s.puntos.minByOrNull { hypot(it[0] - c.x, it[1] - c.y) }?.let { f ->
                    val l = hypot(f[0] - c.x, f[1] - c.y).coerceAtLeast(1.0); j.dx = (f[0] - c.x) / l; j.dy = (f[1] - c.y) / l }
            }
            if (s.celulas.any { it.o == j.o && it.desde > 0 && ahora - it.desde >= 12_000 }) juntar(s, j.o)
        }
        for (c in s.celulas) {
            val j = s.gente[c.o]
            val lenta = if (Burbujas.mapa(s.meta) == 1 && c.y in 1100.0..1300.0) 0.5 else 1.0
            val v = 60 / sqrt(c.r) * lenta
            c.x = (c.x + j.dx * v).coerceIn(0.0, L); c.y = (c.y + j.dy * v).coerceIn(0.0, L)
            if (hypot(c.x - L / 2, c.y - L / 2) > arena) c.masa = (c.masa * 0.99).coerceAtLeast(20.0)
            if (s.puntos.removeAll { hypot(it[0] - c.x, it[1] - c.y) < c.r }.also { if (it) c.masa += 4 }) {
                while (s.puntos.size < 200) s.puntos += doubleArrayOf(s.rnd.nextDouble(L), s.rnd.nextDouble(L), s.rnd.nextInt(8).toDouble())
            }
            if (s.gotas.removeAll { hypot(it[0] - c.x, it[1] - c.y) < c.r }) c.masa += 14
        }
        for (c in s.celulas.toList()) if (c.masa > 400 && s.erizos.any { hypot(it[0] - c.x, it[1] - c.y) < c.r })
            repeat(2) { s.celulas.filter { it.o == c.o && it.masa >= 200 }.forEach { partir(s, it, s.rnd.nextDouble(-1.0, 1.0), 1.0, ahora) } }
        comer(s, ahora)
        for (j in s.gente) j.mx = maxOf(j.mx, masa(s, j.o))
    }

    private fun comer(s: Sala, ahora: Long) {
        for (a in s.celulas.sortedByDescending { it.masa }) for (b in s.celulas.toList()) {
            if (a === b || a.o == b.o || a !in s.celulas || b !in s.celulas || a.masa < b.masa * 1.25 || hypot(a.x - b.x, a.y - b.y) > a.r) continue
            a.masa += b.masa; s.celulas.remove(b)
            if (s.celulas.any { it.o == b.o }) continue
            val come = s.gente[a.o]; val comido = s.gente[b.o]
            come.com++; comido.vuelve = ahora + 3000; comido.por = come.nombre
            s.ev += JSONArray().put(s.ev.size + 1).put("${come.nombre} se come a ${comido.nombre}").put(a.o).put(b.o)
        }
    }

    private fun radio(s: Sala, t: Double) = (L / 2) * ((s.dur - t) / 90).coerceIn(0.15, 1.0)
    private fun masa(s: Sala, o: Int) = s.celulas.filter { it.o == o }.sumOf { it.masa }.toInt()

    private fun estado(s: Sala, o: Int, ahora: Long, nombres: Boolean): JSONObject {
        val t = s.t(ahora)
        val mias = s.celulas.filter { it.o == o }
        val orden = s.gente.filter { !it.fuera }.sortedByDescending { masa(s, it.o) }
        val yo = s.gente[o]
        val d = JSONObject().put("o", o).put("t", t).put("L", L.toInt()).put("dur", s.dur)
            .put("cx", mias.map { it.x }.average().takeIf { !it.isNaN() } ?: (L / 2))
            .put("cy", mias.map { it.y }.average().takeIf { !it.isNaN() } ?: (L / 2))
            .put("vh", 700 + 6 * (mias.maxOfOrNull { it.r } ?: 20.0))
            .put("f", JSONArray(s.puntos.map { JSONArray().put(it[0].toInt()).put(it[1].toInt()).put(it[2].toInt()) }))
            .put("e", JSONArray(s.gotas.map { JSONArray().put(it[0].toInt()).put(it[1].toInt()).put(it[2].toInt()) }))
            .put("c", JSONArray(s.celulas.map { JSONArray().put(it.id).put(it.o).put(it.x.toInt()).put(it.y.toInt()).put(it.r.toInt()) }))
            .put("z", JSONArray(s.erizos.map { JSONArray().put(it[0].toInt()).put(it[1].toInt()) }))
            .put("mm", JSONArray(s.celulas.map { JSONArray().put(it.o).put(it.x.toInt()).put(it.y.toInt()).put(it.r.toInt()) }))
            .put("yo", JSONArray().put(masa(s, o)).put(orden.indexOf(yo) + 1).put(orden.size))
            .put("top", JSONArray(orden.take(5).map { JSONArray().put(it.o).put(masa(s, it.o)) }))
            .put("ev", JSONArray(s.ev.takeLast(8))).put("mx", yo.mx).put("com", yo.com).put("fin", if (s.fin) 1 else 0)
        if (Burbujas.mapa(s.meta) == 2) d.put("R", radio(s, t).toInt())
        if (nombres) d.put("p", JSONArray(s.gente.map { JSONArray().put(it.nombre).put(it.o % 8).put(if (it.bot) 1 else 0).put(0).put("").put(0) }))
        if (mias.size > 1) d.put("junta", 1)
        if (mias.isEmpty() && yo.vuelve > 0) d.put("muerto", (yo.vuelve - ahora) / 1000.0).put("por", yo.por)
        if (s.fin) {
            d.put("gana", orden.firstOrNull()?.o ?: -1)
            d.put("rank", JSONArray(orden.map { JSONArray().put(it.o).put(masa(s, it.o)).put(it.com).put(it.mx) }))
        }
        return d
    }
}
