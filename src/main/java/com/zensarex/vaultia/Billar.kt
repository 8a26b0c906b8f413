/*
 * Keeps an eight-ball pool game as a JSON state and moves it forward one shot at a time. inicial
 * racks the balls and sets the starting keys. aplicar checks that the shot comes from the player
 * whose turn it is, then runs simular on the positions that posiciones reads. It judges fouls,
 * groups and the 8, then writes positions, message and turn through guardar, or ends the game
 * through ganar. rendir and saltar also work on the result of Baraja.copia. Positions are stored
 * as [x, y] pairs in mm, with -1 for a pocketed ball, and are handled as nullable arrays in
 * memory.
 */
package com.zensarex.vaultia

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * BILLAR (pool, bola 8): mano a mano o 2 contra 2 por PAREJAS (par:true).
 * Fisica por cuadros en milimetros sobre una mesa de 127 x 254 cm con 16 bolas.
 * El cliente manda la direccion (dx, dy) y la fuerza; el servidor SIMULA el tiro,
 * las bolas metidas y la primera bola tocada, y aplica las faltas de la regla de ocho.
 *  - Mano a mano: jugadores 0 y 1.  Por parejas: 0+2 contra 1+3 (par:true);
 *    el 2 es companero del 0 y el 3 del 1.
 */
object Billar {
    const val L = 254000L      // largo (x), mm — 2,54 m
    const val W = 127000L      // ancho (y), mm  — 1,27 m
    const val R = 2850L        // radio de bola, mm
    /**
     * Shot speed is VMAX scaled by force: f=100 gives 8000 mm per frame, f=50 gives 4000.
     */
    const val VMAX = 8000L     // velocidad maxima (mm por cuadro)
    /**
     * Capture is tested on squared centre distance. A ball stopped by both cushions at (2850,
     * 2850) is about 4030 mm from the corner point, inside 6800. A side pocket sits 900 mm beyond
     * the cushion, so a ball at y=2850 is 3750 mm away and is caught within about 4159 mm of L/2.
     */
    private const val TRONERA_ESQ = 6800L   // radio captura esquinas (mm)
    private const val TRONERA_MED = 5600L   // radio captura medianas (mm)

    // Troneras: x, y y radio de captura.
    val TRONERAS = listOf(
        longArrayOf(0, 0, TRONERA_ESQ), longArrayOf(L / 2, -900, TRONERA_MED), longArrayOf(L, 0, TRONERA_ESQ),
        longArrayOf(0, W, TRONERA_ESQ), longArrayOf(L / 2, W + 900, TRONERA_MED), longArrayOf(L, W, TRONERA_ESQ)
    )
    /**
     * This is (63500, 63500): a quarter of the length and mid-width.
     */
    val SALIDA = longArrayOf(L / 4, W / 2)   // sitio de la blanca al empezar o repetir

    // 16 bolas: 0 blanca, 1-7 lisas, 8 negra, 9-15 rayadas.
    // Pie del triangulo de 15 (x = 3/4 L), con el vertice hacia la blanca.
    private val PIE = longArrayOf(3 * L / 4, W / 2)

    /**
     * Builds the rack with the apex at PIE. Row r, column c sits at x = 190500 + 4956·r and y =
     * 63500 − 2860·r + 5720·c. Columns are 5720 apart, 20 mm more than a diameter. For example,
     * row 4, column 0 lands at (210324, 52060).
     */
    fun inicial(sem: String, n: Int, par: Boolean): JSONObject {
        // Balls 1, 8 and 9 have fixed spots, so only the other twelve are shuffled with the seed.
        val resto = Azar.barajar((1..15).filter { it != 8 && it != 1 && it != 9 }.toMutableList(), sem, "billar")
        val tri = IntArray(15)
        // In row order the indices run 0, 1-2, 3-5, 6-9, 10-14. So 4 is the middle of the third
        // row and 10 and 14 are the two back corners.
        tri[4] = 8; tri[10] = 1; tri[14] = 9   // 8 centro, 1 y 9 en las esquinas del pie
        var k = 0
        for (i in 0 until 15) if (i != 4 && i != 10 && i != 14) tri[i] = resto[k++]
        val b = JSONArray()                      // posicion por bola; -1,-1 = fuera/hundida
        // Every slot starts off the table. The cue ball and all fifteen rack positions are then
        // overwritten, so no ball stays at -1.
        repeat(16) { b.put(JSONArray().put(-1).put(-1)) }
        b.put(0, JSONArray().put(SALIDA[0]).put(SALIDA[1]))
        var idx = 0
        for (fila in 0 until 5) {
            for (col in 0..fila) {
                b.put(tri[idx++], JSONArray()
                    .put(PIE[0] + fila * 4956L)          // filas del triangulo, con una pizca de holgura
                    .put(PIE[1] - fila * 2860L + col * 5720L))
            }
        }
        // fin -1 means no winner yet, and empty g0/g1 mean no groups assigned. par is stored only
        // for four players.
        return JSONObject().put("sem", sem).put("jug", n).put("turno", 0).put("fin", -1)
            .put("b", b).put("g0", "").put("g1", "").put("tiros", 0).put("fuera", JSONArray())
            .also { if (par && n == 4) it.put("par", true) }
    }

    fun jugadores(s: JSONObject): Int = s.optInt("jug", 2)
    /**
     * With pairs, seats 0 and 2 give team 0 and seats 1 and 3 give team 1. Otherwise the seat is
     * its own index.
     */
    fun equipo(s: JSONObject, j: Int): Int = if (s.optBoolean("par")) j % 2 else j
    fun grupo(s: JSONObject, j: Int): String = s.optString("g" + equipo(s, j))
    /**
     * An empty group matches no ball, and ball 8 never belongs to either group.
     */
    fun esDe(grupo: String, bola: Int): Boolean =
        (grupo == "lisas" && bola in 1..7) || (grupo == "rayadas" && bola in 9..15)

    // posiciones actuales: null = bola hundida
    fun posiciones(s: JSONObject): Array<LongArray?> {
        val b = s.getJSONArray("b")
        return Array(16) { i ->
            val a = b.getJSONArray(i)
            // Only the x value's sign marks a ball as pocketed.
            if (a.getLong(0) < 0) null else longArrayOf(a.getLong(0), a.getLong(1))
        }
    }

    fun quedan(s: JSONObject, grupo: String): List<Int> {
        val b = posiciones(s)
        // Lists the balls of the group still on the table, never counting the 8.
        return (1..15).filter { it != 8 && esDe(grupo, it) && b[it] != null }
    }

    /**
     * Seats rotate 0→1→2→3, so with pairs the turn alternates between teams.
     */
    fun siguiente(s: JSONObject, j: Int): Int = (j + 1) % jugadores(s)

    // ---- fisica -----------------------------------------------------------

    private fun isqrt(v: Long): Long {
        if (v <= 0) return 0
        // The double estimate is corrected both ways so the result is the exact floor square root;
        // for example, 10 gives 3.
        var r = kotlin.math.sqrt(v.toDouble()).toLong()
        while (r * r > v) r--
        while ((r + 1) * (r + 1) <= v) r++
        return r
    }

    /** Resultado de simular el tiro: f 1..100, (dx,dy) = direccion hacia donde viaja la blanca.
     *  `cuadros` (replay) deja la foto de cada 2 cuadros. `primera` = primera bola que toca
     *  la blanca (-1 = ninguna). */
    class Resultado(val pos: Array<LongArray?>, val metidas: List<Int>, val primera: Int,
                    val cuadros: List<Array<LongArray?>>,
                    // bola -> indice de la tronera donde cayo en esta tirada
                    val troneraDe: Map<Int, Int> = emptyMap())

    /**
     * Velocities are in mm per frame. Each frame is split into sub steps, and each step moves,
     * collides, pockets and bounces every live ball. Friction is then applied once per frame,
     * until all balls stop or 4000 frames pass.
     */
    fun simular(b: Array<LongArray?>, dx: Long, dy: Long, f: Int, cuadros: Boolean = false): Resultado {
        val n = 16
        val px = LongArray(n) { b[it]?.get(0) ?: -1 }
        val py = LongArray(n) { b[it]?.get(1) ?: -1 }
        val vivo = BooleanArray(n) { b[it] != null }
        val vx = LongArray(n); val vy = LongArray(n)
        /**
         * The direction is normalised by its integer length. For example, dx=3, dy=4, f=50 gives
         * len 5 and a cue velocity of (2400, 3200).
         */
        val len = isqrt(dx * dx + dy * dy).coerceAtLeast(1)
        val vel = VMAX * f.coerceIn(1, 100) / 100
        vx[0] = vel * dx / len; vy[0] = vel * dy / len
        val metidas = mutableListOf<Int>()
        val metidaEn = HashMap<Int, Int>()   // bola -> indice de su tronera en ESTA tirada
        var primera = -1
        val fotos = mutableListOf<Array<LongArray?>>()
        var paso = 0
        while (paso < 4000) {                          // 4000 cuadros como maximo
            var maxv = 0L
            for (i in 0 until n) if (vivo[i]) maxv = maxOf(maxv, abs(vx[i]), abs(vy[i]))
            if (maxv == 0L) break
            // This keeps each step's move under 570 mm, about a tenth of a diameter. At 8000 mm
            // per frame, sub is 15 and a step moves 533 mm.
            val sub = (maxv / 570 + 1).toInt()
            for (s in 0 until sub) {
                // mover
                for (i in 0 until n) if (vivo[i] && (vx[i] != 0L || vy[i] != 0L)) {
                    // Integer division drops the remainder, so 15 steps of 533 move 7995 mm, not
                    // 8000.
                    px[i] += vx[i] / sub; py[i] += vy[i] / sub
                }
                // colisiones bola-bola
                for (i in 0 until n) if (vivo[i]) for (j in i + 1 until n) if (vivo[j]) {
                    val dxx = px[j] - px[i]; val dyy = py[j] - py[i]
                    if (dxx * dxx + dyy * dyy < 4 * R * R) {
                        val d = isqrt(dxx * dxx + dyy * dyy).coerceAtLeast(1)
                        // rv > 0 only when the pair is closing along the line of centres. Touching
                        // balls that are separating exchange no impulse.
                        val rv = (vx[i] - vx[j]) * dxx + (vy[i] - vy[j]) * dyy
                        if (rv > 0) {
                            // The impulse is 98% of the closing speed along the normal, split
                            // equally and in opposite directions. With equal masses, this nearly
                            // swaps the normal components.
                            val imp = rv / d * 98 / 100    // coeficiente de restitucion 0,98
                            val ix = imp * dxx / d; val iy = imp * dyy / d
                            vx[i] -= ix; vy[i] -= iy; vx[j] += ix; vy[j] += iy
                            // Records the first ball that the cue ball actually strikes with a
                            // closing contact.
                            if (primera < 0 && (i == 0 || j == 0)) primera = if (i == 0) j else i
                        }
                        val solap = 2 * R - d
                        if (solap > 0) {                   // separar para que no se peguen
                            // Each ball is pushed half the overlap, plus 1 mm per axis away from
                            // the other, so the pair no longer overlaps on the next check.
                            val ux = solap * dxx / d / 2 + (if (dxx >= 0) 1 else -1)
                            val uy = solap * dyy / d / 2 + (if (dyy >= 0) 1 else -1)
                            px[i] -= ux; py[i] -= uy; px[j] += ux; py[j] += uy
                        }
                    }
                }
                // troneras (meter) y rebotes en la banda
                for (i in 0 until n) if (vivo[i]) {
                    // Pockets are checked before cushions, and the first pocket in list order that
                    // captures the ball wins.
                    val t = TRONERAS.indexOfFirst { (px[i] - it[0]) * (px[i] - it[0]) + (py[i] - it[1]) * (py[i] - it[1]) < it[2] * it[2] }
                    if (t >= 0) { vivo[i] = false; vx[i] = 0; vy[i] = 0; metidas.add(i); metidaEn[i] = t; continue }
                    // Reflects the position about the cushion line at R and keeps 78% of the
                    // speed. For example, x=2000 becomes 3700.
                    if (px[i] < R) { px[i] = 2 * R - px[i]; vx[i] = -vx[i] * 78 / 100 }
                    if (px[i] > L - R) { px[i] = 2 * L - 2 * R - px[i]; vx[i] = -vx[i] * 78 / 100 }
                    if (py[i] < R) { py[i] = 2 * R - py[i]; vy[i] = -vy[i] * 78 / 100 }
                    if (py[i] > W - R) { py[i] = 2 * W - 2 * R - py[i]; vy[i] = -vy[i] * 78 / 100 }
                }
            }
            // friccion del paño
            for (i in 0 until n) if (vivo[i]) {
                // Speed drops by 1.2% per frame. A ball stops once its speed falls below 40 mm per
                // frame, since 40² = 1600.
                vx[i] = vx[i] * 988 / 1000; vy[i] = vy[i] * 988 / 1000
                if (vx[i] * vx[i] + vy[i] * vy[i] < 1600) { vx[i] = 0; vy[i] = 0 }
            }
            // Replay snapshots are taken every second frame, and the final layout is added once at
            // the end.
            if (cuadros && (paso + 1) % 2 == 0) fotos.add(foto(vivo, px, py))
            paso++
        }
        if (cuadros) fotos.add(foto(vivo, px, py))
        return Resultado(foto(vivo, px, py), metidas, primera, fotos, metidaEn)
    }

    private fun foto(vivo: BooleanArray, px: LongArray, py: LongArray) =
        Array<LongArray?>(16) { i -> if (vivo[i]) longArrayOf(px[i], py[i]) else null }

    // coloca la blanca en el sitio de sacar, corriendola hacia la cabecera (izquierda) si hay bolas
    private fun colocarBlanca(pos: Array<LongArray?>): LongArray {
        // Steps left by R from the start spot until no object ball lies within 2R (plus 100 mm²
        // slack) of (x, W/2). If x reaches 2R or less, it returns the start spot even if that spot
        // is occupied.
        var x = SALIDA[0]
        o@ while (x > 2 * R) {
            for (i in 1..15) if (pos[i] != null) {
                val dx = pos[i]!![0] - x; val dy = pos[i]!![1] - SALIDA[1]
                if (dx * dx + dy * dy <= 4 * R * R + 100) { x -= R; continue@o }
            }
            return longArrayOf(x, SALIDA[1])
        }
        return longArrayOf(SALIDA[0], SALIDA[1])
    }

    // ---- el tiro ----------------------------------------------------------

    fun aplicar(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        // Returns null when the game is over or it is not j's turn, so the caller keeps the old
        // state.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j) return null
        val dx = m.optLong("dx"); val dy = m.optLong("dy"); val f = m.optInt("f")
        // Rejects a zero direction, a force outside 1..100, or components beyond 100000 mm, which
        // keeps dx² + dy² small.
        if ((dx == 0L && dy == 0L) || f !in 1..100 ||
            abs(dx) > 100_000 || abs(dy) > 100_000) return null
        val s = Baraja.copia(s0)
        val b = posiciones(s)
        val res = simular(b, dx, dy, f)
        val post = res.pos
        val miG = grupo(s, j)
        val sinGrupo = miG.isEmpty()
        // tiros counts the shots saved by guardar, so it is 0 only before the break.
        val abierta = s.optInt("tiros") == 0          // el 1er tiro de la partida es ABIERTO
        // falta: blanca metida, sin tocar bola o primera bola indebida
        var falta = when {
            0 in res.metidas -> "mete la blanca"
            res.primera < 0 -> "no toca ninguna bola"
            !sinGrupo && !esDe(miG, res.primera) &&
                (res.primera != 8 || quedan(s, miG).isNotEmpty()) -> "toca primero una bola que no es suya"
            sinGrupo && res.primera == 8 && !abierta -> "toca primero la 8"
            else -> ""
        }
        val metidas = res.metidas.filter { it != 0 }
        var msg = if (metidas.isEmpty()) "Tira y no mete ninguna." else
            "Mete " + metidas.joinToString(", ") { "la $it" } + "."
        // The cue ball is respotted in post before anything is saved.
        if (0 in res.metidas) post[0] = colocarBlanca(post)
        // guarda la ultima tronera usada por cada grupo (la 8 tendra que ir a la de enfrente)
        for (m in metidas) if (m != 8) res.troneraDe[m]?.let { s.put(if (m < 8) "u_lisas" else "u_rayadas", it) }
        if (8 in metidas) {
            if (abierta) {                                  // golpe ABIERTO: la 8 vuelve al pie
                // On the break the 8 goes back to the foot spot. If any ball lies within 2R of
                // that spot, it goes 3R further towards the far end.
                var mejor = longArrayOf(PIE[0], PIE[1])
                for (i in 0..15) if (i != 8 && post[i] != null && (post[i]!![0] - mejor[0]) * (post[i]!![0] - mejor[0]) + (post[i]!![1] - mejor[1]) * (post[i]!![1] - mejor[1]) < 4 * R * R) {
                    mejor = longArrayOf(PIE[0] + 3 * R, PIE[1])  // si el pie esta ocupado, un poco mas al fondo
                    break
                }
                post[8] = mejor
                msg += " La 8 vuelve a su sitio."           // en una tirada abierta meter la 8 no acaba la partida
            } else {
            // fuera del tiro abierto la 8 acaba la partida: gana si su grupo esta limpio, sin falta
            // y por la tronera de enfrente de la ultima de su grupo
            val negra = troneraNegra(s0, miG)
            val enSuTronera = if (negra >= 0) res.troneraDe[8] == negra else true
            val gana = !sinGrupo && quedan(s0, miG).isEmpty() && falta.isEmpty() && enSuTronera
            // When the shooter loses, the next seat wins.
            val winner = if (gana) j else siguiente(s, j)
            if (gana) msg += " ¡Mete la 8 y gana!"
            else msg += if (!sinGrupo && quedan(s0, miG).isEmpty() && falta.isEmpty())
                " La mete en la tronera ${NOMBRE_TRONERA[res.troneraDe[8] ?: 0]} y tenía que ir a la ${NOMBRE_TRONERA[negra]}: pierde."
            else " Mete la 8 antes de tiempo (o con falta): pierde."
            // This ending path saves positions and message but no prev or tiro.
            guardar(s, post, msg, j)
            return ganar(s, winner)
            }
        }
        // grupos si salen lisas o rayadas (las de tu pareja/equipo cuentan el grupo tuyo)
        if (sinGrupo && falta.isEmpty() && !abierta) {
            res.metidas.firstOrNull { it != 8 }?.let { bonita ->
                val mio = if (bonita < 8) "lisas" else "rayadas"
                s.put("g" + equipo(s, j), mio).put("g" + (1 - (equipo(s, j) % 2)), if (mio == "lisas") "rayadas" else "lisas")
                if (!s.optBoolean("par")) for (k in 0 until jugadores(s)) if (k != j) s.put("g$k", if (mio == "lisas") "rayadas" else "lisas")
                msg += " Se queda con las $mio."
            }
        }
        // sigue si no hay falta y metio alguna bola de su grupo (las de su equipo valen)
        val miGN = grupo(s, j)
        // The shooter keeps the turn by pocketing, without a foul, a non-8 ball of their group, or
        // any non-8 ball while the table is open. This includes the break.
        val sigue = falta.isEmpty() && metidas.any { it != 8 && (miGN.isEmpty() || esDe(miGN, it)) }
        guardar(s, post, if (falta.isNotEmpty()) "$msg Falta: $falta." else msg, j)
        // With a foul or no own ball pocketed, the turn passes to the next seat.
        s.put("turno", if (sigue) j else siguiente(s, j))
        // posiciones de antes del tiro (-1 = hundida) y el tiro, para reproducirlo
        val prev = JSONArray(b.map { p -> JSONArray().put(p?.get(0) ?: -1L).put(p?.get(1) ?: -1L) })
        s.put("prev", prev)
        s.put("tiro", JSONObject().put("dx", dx).put("dy", dy).put("f", f))
        return s
    }

    /**
     * Stores pocketed balls as -1, adds one to tiros and records who acted and what happened in
     * ult.
     */
    private fun guardar(s: JSONObject, pos: Array<LongArray?>, ev: String, j: Int) {
        val b = JSONArray(); for (p in pos) b.put(JSONArray().put(p?.get(0) ?: -1).put(p?.get(1) ?: -1))
        s.put("b", b).put("tiros", s.optInt("tiros") + 1)
        s.put("ult", JSONObject().put("j", j).put("ev", ev))
    }

    /**
     * fin holds the winning seat, and turno -1 makes aplicar refuse further shots.
     */
    private fun ganar(s: JSONObject, j: Int): JSONObject {
        s.put("fin", j).put("turno", -1)
        // With pairs the partner is two seats away: a win for seat 3 lists [3, 1].
        if (s.optBoolean("par")) s.put("ganan", JSONArray(listOf(j, (j + 2) % 4)))
        return s
    }

    /**
     * Neither the turn nor fin is checked; the next seat is recorded as the winner.
     */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = Baraja.copia(s0)
        return ganar(s, siguiente(s, j)).put("ult", JSONObject().put("j", j).put("ev", "Se rinde."))
    }

    fun saltar(s0: JSONObject, q: Int): JSONObject {
        // Removing tiro and prev stops the previous shot from being shown again. tiros is not
        // incremented.
        val s = Baraja.copia(s0); s.remove("tiro"); s.remove("prev")   // el tiempo a cero: pasa el turno, sin golpe
        return s.put("turno", siguiente(s, q))
            .put("ult", JSONObject().put("j", q).put("ev", "Se le acaba el tiempo: pasa el turno."))
    }

    // Nombres de las troneras y la de enfrente de cada una.
    val NOMBRE_TRONERA = listOf("de arriba a la izquierda", "del centro de arriba", "de arriba a la derecha",
        "de abajo a la izquierda", "del centro de abajo", "de abajo a la derecha")
    /**
     * Pairs 0↔3, 1↔4 and 2↔5: each pocket maps to the one at the same x on the other long cushion.
     */
    fun enfrente(t: Int): Int = if (t < 3) t + 3 else t - 3
    // Tronera por donde debe ir la 8: la de enfrente de la ultima usada por el grupo; -1 si no hay.
    fun troneraNegra(s: JSONObject, grupo: String): Int {
        // Reads u_lisas or u_rayadas; any missing or out-of-range value gives -1.
        val tn = s.optInt("u_$grupo", -1)               // ultima tronera de SUS bolas
        return if (tn !in 0..5) -1 else enfrente(tn)
    }
}
