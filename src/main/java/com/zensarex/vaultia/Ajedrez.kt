/*
 * Runs a complete game of chess whose whole state is a JSONObject, which is rebuilt for each move
 * rather than edited in place. Callers start from inicial() and pass each requested move to
 * aplicar(). aplicar() matches the request against legales(), plays it with hacer(), and then
 * decides whether the game is over. legales() takes the moves from pseudo(), plays each one on a
 * copy, and drops any that leave the mover's king attacked according to enJaque() and atacada().
 * Side 0 is white: its pieces are uppercase and it advances toward row 0. The "fin" key holds -1
 * while play continues, the winning side after a mate, or 2 for a draw.
 */
package com.zensarex.vaultia

import org.json.JSONObject

/*
 * Ajedrez con las reglas completas, en local:
 * - Movimientos de todas las piezas, con captura al paso.
 * - Enroque corto y largo, exigiendo rey, casillas y torres intactos.
 * - Coronación al llegar al final con la elección Q/R/B/N.
 * - Jaque y jaque mate; rey ahogado.
 * - Tablas por: material insuficiente y regla de 50 movimientos.
 * - Los movimientos ilegales porque dejan el rey propio en jaque se descartan.
 * La partida vive en una cadena de 64 casillas ("tab", rango 1 → fila 7; blancas en
 * mayúscula), el turno, los enroques ("KQkq"), la casilla al paso, el contador de 50
 * jugadas y la clave "fin".
 */
object Ajedrez {

    /** Una jugada: de, a y la pieza de coronación (solo al llegar al final). */
    class Mov(val de: Int, val a: Int, val corona: Char? = null)

    /**
     * Offsets are (row, column) pairs; the board index is row * 8 + column.
     */
    private val CABALLO = listOf(-2 to -1, -2 to 1, -1 to -2, -1 to 2,
        1 to -2, 1 to 2, 2 to -1, 2 to 1)
    private val REY = listOf(-1 to -1, -1 to 0, -1 to 1, 0 to -1,
        0 to 1, 1 to -1, 1 to 0, 1 to 1)
    private val ALFIL = listOf(-1 to -1, -1 to 1, 1 to -1, 1 to 1)
    private val TORRE = listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)

    /**
     * Row 0 holds the black back rank and row 7 the white one; "ap" of -1 means no en passant
     * target.
     */
    fun inicial(): JSONObject = JSONObject()
        .put("tab", "rnbqkbnrpppppppp" + ".".repeat(32) + "PPPPPPPPRNBQKBNR")
        .put("turno", 0).put("fin", -1).put("enroques", "KQkq")
        .put("ap", -1).put("cincuenta", 0)

    private fun blanca(c: Char) = c.isUpperCase()
    /**
     * The empty square '.' belongs to neither side.
     */
    private fun mia(pieza: Char, side: Int) =
        pieza != '.' && if (side == 0) blanca(pieza) else pieza.isLowerCase()

    /** ¿Ataca a sq alguna pieza de side? Peones y piezas cortas desde sus
     *  casillas; las largas hasta el primer ocupante. */
    fun atacada(t: String, sq: Int, side: Int): Boolean {
        /**
         * Searches outward from sq for an attacker of the given side instead of generating that
         * side's moves.
         */
        val f = sq / 8
        val c = sq % 8
        /**
         * A white pawn attacks upward, so it stands one row below sq. For sq 27 (row 3, column 3),
         * white pawns on 34 or 36 attack it.
         */
        val fd = if (side == 0) 1 else -1
        if (atacadaEs(t, side, f + fd, c - 1, "P") || atacadaEs(t, side, f + fd, c + 1, "P")) return true
        for ((df, dc) in CABALLO) if (atacadaEs(t, side, f + df, c + dc, "N")) return true
        for ((df, dc) in REY) if (atacadaEs(t, side, f + df, c + dc, "K")) return true
        /**
         * The queen letter appears in both groups, so it is found along diagonals and along files
         * and ranks.
         */
        for ((dirs, letras) in listOf(ALFIL to "BQ", TORRE to "RQ")) {
            for ((df, dc) in dirs) {
                var x = f + df
                var y = c + dc
                while (x in 0..7 && y in 0..7) {
                    val p = t[x * 8 + y]
                    if (p != '.') {
                        if (mia(p, side) && p.uppercaseChar() in letras) return true
                        // The first occupied square blocks the ray, whoever owns it.
                        break
                    }
                    x += df
                    y += dc
                }
            }
        }
        return false
    }

    /**
     * The bounds check runs before indexing, so offsets that fall off the board simply yield
     * false.
     */
    private fun atacadaEs(
        s: String, side: Int, f: Int, c: Int, piezas: String,
    ): Boolean = f in 0..7 && c in 0..7 &&
        s[f * 8 + c].let { mia(it, side) && it.uppercaseChar() in piezas }

    fun enJaque(t: String, side: Int): Boolean {
        // When that king is absent from the board, the position never counts as check.
        val rey = t.indexOf(if (side == 0) 'K' else 'k')
        return rey >= 0 && atacada(t, rey, 1 - side)
    }

    /** Movimientos PSEUDOLEGALES de side (sin comprobar jaque propio). */
    private fun pseudo(partida: JSONObject, side: Int): List<Mov> {
        val t = partida.optString("tab")
        val res = ArrayList<Mov>()
        val ap = partida.optInt("ap", -1)
        for (sq in 0..63) {
            val pieza = t[sq]
            if (!mia(pieza, side)) continue
            val f = sq / 8
            val c = sq % 8
            when (pieza.uppercaseChar()) {
                'P' -> {
                    val dir = if (side == 0) -1 else 1
                    val inicio = if (side == 0) 6 else 1
                    val coronacion = if (side == 0) 0 else 7
                    // The two-square advance is offered only when the square it passes over is
                    // also empty.
                    if (libre(t, f + dir, c)) {
                        anadir(coronacion, res, sq, (f + dir) * 8 + c)
                        if (f == inicio && libre(t, f + 2 * dir, c))
                            res.add(Mov(sq, (f + 2 * dir) * 8 + c))
                    }
                    for (dc in listOf(-1, 1)) {
                        if (rival(t, side, f + dir, c + dc))
                            anadir(coronacion, res, sq, (f + dir) * 8 + c + dc)
                        // The column range check stops wraparound. From column 0 with dc = -1, the
                        // index would land on the last square of the previous row and could
                        // wrongly equal ap.
                        if (c + dc in 0..7 && (f + dir) * 8 + c + dc == ap)
                            res.add(Mov(sq, ap))
                    }
                }
                'N' -> for ((df, dc) in CABALLO) {
                    // The index may be off the board, but it is added only after libre or rival
                    // has confirmed the bounds.
                    val a = (f + df) * 8 + c + dc
                    if (libre(t, f + df, c + dc) || rival(t, side, f + df, c + dc)) res.add(Mov(sq, a))
                }
                'K' -> {
                    for ((df, dc) in REY) {
                        val a = (f + df) * 8 + c + dc
                        if (libre(t, f + df, c + dc) || rival(t, side, f + df, c + dc)) res.add(Mov(sq, a))
                    }
                    // Enroque: rey y torre intactos (marca), casillas libres y no atacadas.
                    val marca = partida.optString("enroques")
                    val fila = if (side == 0) 7 else 0
                    // Castling is considered only from the king's home square and only while the
                    // king is not in check. For the long side, column 1 must be empty but is not
                    // tested for attack. Rook presence is not checked here; hacer removes a right
                    // whenever its corner square is moved from or onto.
                    if (sq == fila * 8 + 4) {
                        val rival = 1 - side
                        if (!atacada(t, sq, rival)) {
                            if (marca.contains(if (side == 0) 'K' else 'k')
                                && libre(t, fila, 5) && libre(t, fila, 6)
                                && !atacada(t, fila * 8 + 5, rival)
                                && !atacada(t, fila * 8 + 6, rival)
                            ) res.add(Mov(sq, fila * 8 + 6)) // corto
                            if (marca.contains(if (side == 0) 'Q' else 'q')
                                && libre(t, fila, 3) && libre(t, fila, 2) && libre(t, fila, 1)
                                && !atacada(t, fila * 8 + 3, rival)
                                && !atacada(t, fila * 8 + 2, rival)
                            ) res.add(Mov(sq, fila * 8 + 2)) // largo
                        }
                    }
                }
                else -> {
                    // Bishop, rook and queen share this sliding code; the queen uses both
                    // direction sets.
                    val dirs = when (pieza.uppercaseChar()) {
                        'B' -> ALFIL
                        'R' -> TORRE
                        else -> ALFIL + TORRE
                    }
                    for ((df, dc) in dirs) {
                        var x = f + df
                        var y = c + dc
                        while (libre(t, x, y)) {
                            res.add(Mov(sq, x * 8 + y))
                            x += df
                            y += dc
                        }
                        // After the run of empty squares, one capture is added if the blocker is
                        // an enemy piece; rival returns false once the ray has left the board.
                        if (rival(t, side, x, y)) res.add(Mov(sq, x * 8 + y))
                    }
                }
            }
        }
        return res
    }

    private fun libre(s: String, f: Int, c: Int): Boolean =
        f in 0..7 && c in 0..7 && s[f * 8 + c] == '.'

    private fun rival(s: String, side: Int, f: Int, c: Int): Boolean =
        f in 0..7 && c in 0..7 && s[f * 8 + c] != '.' && !mia(s[f * 8 + c], side)

    /** Mov con coronación expande a las cuatro elecciones. */
    private fun anadir(coronacion: Int, res: MutableList<Mov>, de: Int, a: Int) {
        // Reaching the last row yields four moves. For example, a white pawn going from 12 to 4
        // produces Q, R, B and N variants.
        if (a / 8 == coronacion) "QRBN".forEach { res.add(Mov(de, a, it)) }
        else res.add(Mov(de, a))
    }

    /** Aplica un Mov (pseudolegal) y emite el evento del log. */
    private fun hacer(partida: JSONObject, side: Int, m: Mov): JSONObject {
        val t = partida.optString("tab")
        // The changes go into a copy of the characters, so the incoming partida is left untouched;
        // legales relies on this.
        val cs = t.toCharArray()
        val pieza = cs[m.de]
        val destino = cs[m.a]
        var ev = ""
        var ap = -1

        // Captura al paso: el peón cruza en diagonal hacia la casilla vacía.
        if (pieza.uppercaseChar() == 'P') {
            // The captured pawn sits on the mover's starting row, in the target column. A white
            // pawn on 27 taking toward ap 18 removes the piece on 26.
            if (m.a == partida.optInt("ap", -1) && destino == '.') {
                cs[(m.de / 8) * 8 + m.a % 8] = '.'
                ev = "al paso"
            }
            // The target is the square that was skipped: a move from 52 to 36 sets ap to 44.
            if (Math.abs(m.a - m.de) == 16) ap = (m.a + m.de) / 2
        }
        // Enroque: la torre salta sobre el rey.
        if (pieza.uppercaseChar() == 'K' && Math.abs(m.a - m.de) == 2) {
            val f = m.de / 8
            if (m.a % 8 == 6) {
                cs[f * 8 + 5] = cs[f * 8 + 7]; cs[f * 8 + 7] = '.'; ev = "enroque corto"
            } else {
                cs[f * 8 + 3] = cs[f * 8]; cs[f * 8] = '.'; ev = "enroque largo"
            }
        }
        // Promotion letters are generated in uppercase and are lowercased for black.
        cs[m.a] = m.corona?.let { if (side == 0) it else it.lowercaseChar() } ?: pieza
        cs[m.de] = '.'

        // Regla de 50 jugadas: se reinicia al mover peón o al capturar.
        val cincuenta = if (pieza.uppercaseChar() == 'P' || destino != '.')
            // The counter counts single moves by either side, so 100 means fifty by each. An en
            // passant capture lands on '.', but it still resets the counter because a pawn moved.
            0 else partida.optInt("cincuenta") + 1
        // Derechos de enroque: al mover el rey o tocar la casilla de la torre se pierden para siempre.
        var enroques = partida.optString("enroques")
        if (pieza == 'K') enroques = enroques.replace("K", "").replace("Q", "")
        if (pieza == 'k') enroques = enroques.replace("k", "").replace("q", "")
        // The corner squares are the rooks' home squares. Moving from a corner or capturing onto
        // it removes that corner's right.
        listOf(63 to "K", 56 to "Q", 7 to "k", 0 to "q").forEach { (sq, letra) ->
            if (m.de == sq || m.a == sq) enroques = enroques.replace(letra, "")
        }

        // "fin" is always reset here, and aplicar decides the final outcome; "ult" records the
        // move for the log.
        return JSONObject()
            .put("tab", String(cs)).put("turno", 1 - side).put("fin", -1)
            .put("enroques", enroques).put("ap", ap).put("cincuenta", cincuenta)
            .put("ult", JSONObject().put("j", side).put("de", m.de).put("a", m.a).put("ev", ev))
    }

    /** Movimientos legales: los pseudolegales que no dejan al propio rey en jaque. */
    fun legales(partida: JSONObject, side: Int): List<Mov> =
        pseudo(partida, side).filter { !enJaque(hacer(partida, side, it).optString("tab"), side) }

    private fun faltaMaterial(t: String): Boolean {
        // Only bare kings, or kings plus a single bishop or knight, count as insufficient
        // material; any other combination plays on.
        val pz = t.filter { it != '.' && it.uppercaseChar() != 'K' }
        return pz.isEmpty() || (pz.length == 1 && pz[0].uppercaseChar() in "BN")
    }

    fun aplicar(partida: JSONObject, side: Int, jugada: JSONObject): JSONObject? {
        // Returns null if the game has ended, it is not this side's turn, or no legal move matches
        // the request.
        if (partida.optInt("fin", -1) >= 0 || partida.optInt("turno") != side) return null
        val mov = legales(partida, side).firstOrNull {
            // For a promotion, the requested piece is the first character of "p" and defaults to
            // 'Q'. A request for 12 to 4 with no "p" therefore matches Mov(12, 4, 'Q'). For other
            // moves, corona must be null.
            it.de == jugada.optInt("de", -1) && it.a == jugada.optInt("a", -1) &&
                it.corona == (if (it.corona != null)
                    (jugada.optString("p", "").firstOrNull() ?: 'Q') else null)
        } ?: return null
        val nuevo = hacer(partida, side, mov)

        val t = nuevo.optString("tab")
        val rival = 1 - side
        val jaque = enJaque(t, rival)
        val ult = nuevo.getJSONObject("ult")
        // If the opponent has no legal reply, the result is mate (the mover wins) when that
        // opponent is in check, or stalemate otherwise. This test runs before the draw rules, and
        // turno -1 means nobody is to move.
        if (legales(nuevo, rival).isEmpty()) {
            if (jaque) { nuevo.put("fin", side); ult.put("ev", "¡Jaque mate!") }
            else { nuevo.put("fin", 2); ult.put("ev", "Rey ahogado: tablas.") }
            return nuevo.put("turno", -1)
        }
        // Tablas automáticas: material insuficiente o regla de las 50 jugadas.
        if (faltaMaterial(t)) {
            return nuevo.put("fin", 2).put("turno", -1)
                .also { it.getJSONObject("ult").put("ev", "Tablas: no queda material para dar mate.") }
        }
        // 100 single moves without a pawn move or capture ends the game in a draw.
        if (nuevo.optInt("cincuenta") >= 100) {
            return nuevo.put("fin", 2).put("turno", -1)
                .also { it.getJSONObject("ult").put("ev", "Tablas por la regla de los 50 movimientos.") }
        }
        // The check notice is appended to any existing event text; trim removes the leading space
        // when there was none.
        if (jaque) ult.put("ev", (ult.optString("ev") + " ¡Jaque!").trim())
        return nuevo
    }

    /**
     * Uppercase letters map to the outline piece glyphs and lowercase letters to the filled ones;
     * '.' has no entry.
     */
    val SIMBOLO = mapOf(
        'K' to "♔", 'Q' to "♕", 'R' to "♖", 'B' to "♗", 'N' to "♘", 'P' to "♙",
        'k' to "♚", 'q' to "♛", 'r' to "♜", 'b' to "♝", 'n' to "♞", 'p' to "♟",
    )
}
