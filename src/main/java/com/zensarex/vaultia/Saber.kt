/*
 * Runs a two-mode trivia game in which every move is a pure function over a JSON state: each move
 * returns a modified copy, or null when the move is rejected. In the two-player mode, pregunta
 * derives each question from the seed and a question number, and aplicar awards category wedges
 * and passes the turn. In the buzzer mode, preguntaK reads questions from a per-seed shuffled
 * order. responder, pasarPregunta and rendirPulsador all advance through siguientePregunta, which
 * records `res`, bumps `k` and clears `fallan`. Callers must send the current `k`, and equal seeds
 * always give the same questions and option orders.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Motor del juego de SABER.
 *
 *  - Estado del 2J en JSON:
 *       {sem, q0:[bool×6], q1:[bool×6], usadas:[ids], turno:0|1, fin:0|1|-1, ult?}
 *  - Estado del pulsador:
 *       {sem, modo:"pulsador", jug, meta, pts:[n], k, fallan:[j], fuera:[j], turno, fin, res?, ult?}
 *     `k` es el índice ABSOLUTO de la pregunta actual dentro del orden determinista del `sem`
 *     (se da la vuelta al acabar). `fallan` = han fallado ESTA pregunta; al fallar todos los que
 *     aún compiten, la pregunta avanza sola. `fuera` = se retiraron. `fin` = jugador ganador.
 *     `res` = último resultado {k,j,b,r,todos?}. Determinismo: barajas con Azar.barajar sobre `sem`.
 */
object Saber {
    // Meta por defecto del pulsador.
    const val META = 50
    const val SEG_PREGUNTA = 30L
    /**
     * Every option lies within 1..500, so metaValida keeps each one unchanged.
     */
    val OPCIONES_META = listOf(5, 10, 15, 20, 25, 30, 40, 50, 75, 100)
    /** Estado inicial determinista para una semilla. */
    fun inicial(sem: String): JSONObject =
        JSONObject().put("sem", sem)
            .put("q0", JSONArray(List(6) { false }))
            .put("q1", JSONArray(List(6) { false }))
            .put("usadas", JSONArray())
            .put("turno", 0).put("fin", -1)

    // ── Variante PULSADOR ─────────────────────────────────────────────────────────────────────
    fun pulsador(s: JSONObject): Boolean = s.optString("modo") == "pulsador"
    /** Meta de puntos de la partida, validada con metaValida. */
    fun meta(s: JSONObject): Int = metaValida(s.optInt("meta", META))
    /**
     * A state without `jug` is treated as having two players.
     */
    fun jugadores(s: JSONObject): Int = s.optInt("jug", 2)
    /**
     * A missing `pts` array or a missing index both read as 0 points.
     */
    fun puntos(s: JSONObject, j: Int): Int = s.optJSONArray("pts")?.optInt(j) ?: 0
    fun fuera(s: JSONObject): Set<Int> = s.optJSONArray("fuera").enteros().toSet()
    fun fallan(s: JSONObject): Set<Int> = s.optJSONArray("fallan").enteros().toSet()
    /** Nuevo estado del pulsador para [n] jugadores, con el turno libre (-1). */
    fun inicialPulsador(sem: String, n: Int, meta: Int = META): JSONObject =
        JSONObject().put("sem", sem).put("modo", "pulsador").put("jug", n)
            .put("meta", metaValida(meta))
            .put("pts", JSONArray(List(n) { 0 })).put("k", 0)
            .put("fallan", JSONArray()).put("fuera", JSONArray())
            .put("turno", -1).put("fin", -1)

    /** Banco del pulsador: Preguntas.LISTA seguida de PreguntasBanco.TODAS. Toda la elección va
     * por índice en esta lista. */
    fun todas(): List<Preguntas.P> = Preguntas.LISTA + PreguntasBanco.TODAS

    /** Orden determinista de las preguntas del pulsador para una semilla, cacheado por `sem`. */
    private val ordenes = HashMap<String, List<Int>>()
    /**
     * The map is shared by every caller, so access is synchronized. It gains one entry per
     * distinct seed and nothing here ever removes entries.
     */
    private fun orden(sem: String): List<Int> = synchronized(ordenes) {
        ordenes.getOrPut(sem) {
            Azar.barajar(todas().indices.toMutableList(), sem, "pulsador")
        }
    }

    /** Pregunta del pulsador de la posición [k] del orden, con las opciones barajadas de forma
     * determinista. */
    fun preguntaK(s: JSONObject, k: Int): Pregunta {
        val sem = s.optString("sem")
        val o = orden(sem)
        // The modulo lets `k` run past the end of the bank: with 300 questions, k = 305 maps to
        // position 5 of the order.
        val idx = o[k % o.size]
        val p = todas()[idx]
        // The seed tag includes `k`, so every client rebuilds the same option order for the same
        // position. `buena` is then recovered by searching for the correct text.
        val ops = Azar.barajar((listOf(p.getBuena()) + p.getMalas()).toMutableList(), sem, "opsP", k)
        return Pregunta(idx, p.getCat(), p.getTexto(), ops, ops.indexOf(p.getBuena()))
    }

    /** Avanza a la siguiente pregunta del orden (hay vuelta) y guarda el resultado en `res`. */
    private fun siguientePregunta(s: JSONObject, ganador: Int, q: Pregunta, k: Int, r: Int, todos: Boolean = false) {
        // `j` is -1 when nobody scored, and `r` is -1 when no answer counted.
        val res = JSONObject().put("k", k).put("j", ganador).put("b", q.buena).put("r", r)
        if (todos) res.put("todos", true)
        s.put("res", res)
        // Clearing `fallan` lets every remaining player try the next question.
        s.put("k", k + 1).put("fallan", JSONArray())
    }

    /** Jugada del pulsador: responder [r] a la pregunta [q]. Acertar suma 1 y pasa la pregunta;
     * fallar la marca (ya no puede volver a probar ESTA). Si fallan todos, la pregunta avanza sola. */
    fun responder(s0: JSONObject, j: Int, q: Int, r: Int): JSONObject? {
        // Requiring q to equal the stored `k` rejects late answers aimed at a question that has
        // already advanced.
        if (!pulsador(s0) || s0.optInt("fin", -1) >= 0 || q != s0.optInt("k") || r !in 0..3) return null
        if (j in fuera(s0) || j in fallan(s0) || j < 0 || j >= jugadores(s0)) return null
        val s = copia(s0)
        val p = preguntaK(s, q)
        if (r == p.buena) {
            val pts = s.getJSONArray("pts")
            // Overwrites slot j with the incremented score.
            pts.put(j, pts.optInt(j) + 1)
            siguientePregunta(s, j, p, q, r)
            s.put("ult", JSONObject().put("j", j).put("ev", "Acierta: «${p.opciones[p.buena]}» (+1)"))
            // With meta 10, a player on 9 who answers correctly reaches 10 and becomes `fin`.
            if (pts.optInt(j) >= meta(s))
                s.put("fin", j).put("turno", -1)
        } else {
            s.getJSONArray("fallan").put(j)
            // The earlier guard keeps r in 0..3, so the index into "ABCD" is always valid.
            s.put("ult", JSONObject().put("j", j).put("ev", "Falla: no es la ${"ABCD"[r]}")
                .put("mal", r).put("k", q))
            // ¿quedan jugadores por probar? si ninguno, avanza sola.
            val quedan = (0 until jugadores(s)).filter { it !in fuera(s) && it !in fallan(s) }
            if (quedan.isEmpty()) {
                siguientePregunta(s, -1, p, q, -1, todos = true)
                s.put("ult", JSONObject().put("j", -1)
                    .put("ev", "Todos han fallado: era «${p.opciones[p.buena]}»"))
            }
        }
        return s
    }

    /** Se acabó el tiempo: la pregunta [q] avanza sin que nadie puntúe (misma guarda de posición
     * que responder). */
    fun pasarPregunta(s0: JSONObject, q: Int): JSONObject? {
        // No answer is checked here, only that the game is running and q is current.
        if (!pulsador(s0) || s0.optInt("fin", -1) >= 0 || q != s0.optInt("k")) return null
        val s = copia(s0)
        val p = preguntaK(s, q)
        // Nobody scores, and `fallan` is reset for the next question.
        siguientePregunta(s, -1, p, q, -1)
        s.put("ult", JSONObject().put("j", -1)
            .put("ev", "Tiempo: era «${p.opciones[p.buena]}»"))
        return s
    }

    /** Rendición en el pulsador: el jugador deja el duelo. Si queda solo uno, gana él; si aún hay
     * dos o más y todos los que quedan ya habían fallado esta pregunta, avanza sola (igual que con
     * un fallo, o se atascaría porque el que faltaba por probar ya no está). */
    fun rendirPulsador(s0: JSONObject, j: Int): JSONObject {
        val s = copia(s0)
        // Retiring twice returns the copy unchanged.
        if (j in fuera(s)) return s
        s.getJSONArray("fuera").put(j)
        val quedan = (0 until jugadores(s)).filter { it !in fuera(s) }
        // With one player left that player wins; with nobody left `fin` becomes -1.
        if (quedan.size <= 1) s.put("fin", quedan.firstOrNull() ?: -1).put("turno", -1)
        else if (quedan.all { it in fallan(s) }) {
            val q = s.optInt("k")
            siguientePregunta(s, -1, preguntaK(s, q), q, -1, todos = true)
        }
        return s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
    }

    fun quesitos(s: JSONObject, j: Int): List<Boolean> {
        // The key is built as "q0" or "q1". A missing array yields six false values.
        val a = s.optJSONArray("q" + j)
        return List(6) { a?.optBoolean(it) == true }
    }

    /** Pregunta número [n] del 2J (categoría, id y opciones barajadas de forma determinista). */
    fun pregunta(s: JSONObject, n: Int): Pregunta {
        val sem = s.optString("sem")
        // The category is taken from the seed and the question number, modulo the six categories.
        val cat = (Azar.numero(sem, "cat", n) % 6).toInt()
        val usadas = s.optJSONArray("usadas").enteros().toSet()
        val delCat = Preguntas.LISTA.indices.filter { Preguntas.LISTA[it].getCat() == cat }
        val frescas = delCat.filter { it !in usadas }
        // Once a category's questions have all been used, they become eligible again.
        val candidatas = frescas.ifEmpty { delCat }
        val id = candidatas[(Azar.numero(sem, "preg", n) % candidatas.size).toInt()]
        val p = Preguntas.LISTA[id]
        val ops = Azar.barajar((listOf(p.getBuena()) + p.getMalas()).toMutableList(), sem, "ops", n)
        return Pregunta(id, cat, p.getTexto(), ops, ops.indexOf(p.getBuena()))
    }

    /** Aplica la respuesta [m] del jugador del turno. Devuelve el nuevo estado o null si la jugada
     * no es legal (no es su turno, ya hay ganador, o la respuesta está fuera de rango). */
    fun aplicar(s0: JSONObject, j: Int, m: JSONObject, n: Int): JSONObject? {
        if (s0.optInt("fin", -1) >= 0) return null
        if (s0.optInt("turno") != j) return null
        val s = copia(s0)
        val idx = n
        // The caller supplies n, so it must match the number the client used to display the
        // question.
        val preg = pregunta(s, idx)
        val r = m.optInt("r", -1)          // -1 = se acabó el tiempo
        // Only -1 (time out) or an option index 0..3 is accepted.
        if (r !in -1..3) return null
        // The id is recorded even on a miss, so that question is not offered again while fresh
        // ones remain.
        s.getJSONArray("usadas").put(preg.id)
        val acierto = r == preg.buena
        if (acierto) {
            // Acierta: gana el quesito de la categoría de la pregunta.
            s.getJSONArray("q" + j).put(preg.cat, true)
            // All six wedges win the game. Otherwise the same player keeps the turn.
            if (quesitos(s, j).all { it }) s.put("fin", j).put("turno", -1)
            else s.put("turno", j)          // sigue respondiendo
        } else {
            // Fallo (o se le acaba el tiempo): pasa el turno.
            s.put("turno", 1 - j)
        }
        // `ult` describes the move for display and carries the correct answer.
        s.put("ult", JSONObject()
            .put("j", j).put("cat", preg.cat).put("id", preg.id).put("r", r)
            .put("buena", preg.buena).put("ok", acierto)
            .put("ev", (if (acierto) "Acierta" else if (r == -1) "Se le acaba el tiempo" else "Falla") +
                ": «${preg.texto}» → ${preg.opciones[preg.buena]}"))
        return s
    }

    /** Meta válida entre 1 y 500; si no, la de por defecto. */
    fun metaValida(m: Int): Int = if (m in 1..500) m else META

    /**
     * `id` indexes Preguntas.LISTA in the two-player mode and todas() in the buzzer mode, and
     * `buena` is the position of the correct answer within `opciones`.
     */
    class Pregunta(val id: Int, val cat: Int, val texto: String, val opciones: List<String>, val buena: Int)
}
