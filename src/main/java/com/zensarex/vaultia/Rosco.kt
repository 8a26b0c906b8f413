/*
 * Rules of the Rosco de palabras: everybody plays the same 25 letters of RoscoBanco at the same
 * time ("acto" messages); acto and rendir return a new state, acto null when refused.
 * State: {sem, jug, modo:"rosco", def:[definition index per letter], e<j>: 25 chars ('.' pending,
 * 'p' passed, 'v' right, 'x' wrong, as RoscoVista paints them), c (hit counter), t<j> (c at j's last
 * hit), fin, turno:-1, fuera:[]}. Acts: {l, r} answer letter l, {l, pasa:true}, {tiempo:true}.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/** El rosco de palabras, simultáneo para todos los jugadores. */
object Rosco {
    /** Tiempo de todo el rosco, desde que empieza la partida. */
    const val SEGUNDOS = 300

    fun inicial(sem: String, n: Int): JSONObject {
        val def = JSONArray((0 until 25).map {
            (Azar.numero(sem, "rosco", it) % RoscoBanco.de(RoscoBanco.LETRAS[it]).size).toInt() })
        val s = JSONObject().put("sem", sem).put("jug", n).put("modo", "rosco").put("def", def)
            .put("c", 0).put("fin", -1).put("turno", -1).put("fuera", JSONArray())
        for (j in 0 until n) s.put("e$j", ".".repeat(25)).put("t$j", 0)
        return s
    }

    fun jugadores(s: JSONObject): Int = s.optInt("jug", 2)

    fun estados(s: JSONObject, j: Int): String = s.optString("e$j", ".".repeat(25))

    fun aciertos(s: JSONObject, j: Int): Int = estados(s, j).count { it == 'v' }

    fun fallos(s: JSONObject, j: Int): Int = estados(s, j).count { it == 'x' }

    /** La definición de la letra i. */
    fun def(s: JSONObject, i: Int): RoscoBanco.Def =
        RoscoBanco.de(RoscoBanco.LETRAS[i])[s.getJSONArray("def").getInt(i)]

    /** La letra que le toca a j: la primera sin contestar y, cuando no quedan, la primera pasada; -1 si nada. */
    fun actual(s: JSONObject, j: Int): Int {
        val e = estados(s, j)
        return e.indexOf('.').takeIf { it >= 0 } ?: e.indexOf('p')
    }

    fun hecho(s: JSONObject, j: Int): Boolean =
        s.optInt("fin", -1) >= 0 || j in fuera(s) || actual(s, j) < 0

    fun acto(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        if (s0.optInt("fin", -1) >= 0) return null
        val s = copia(s0)
        if (m.optBoolean("tiempo")) return s.put("fin", ganador(s))
        if (j !in 0 until jugadores(s) || hecho(s, j)) return null
        val l = m.optInt("l", -1)
        val e = StringBuilder(estados(s, j))
        if (l !in 0 until 25 || e[l] !in ".p") return null
        if (m.optBoolean("pasa")) e[l] = 'p'
        else if (def(s, l).vale(m.optString("r"))) {
            e[l] = 'v'; s.put("c", s.optInt("c") + 1); s.put("t$j", s.optInt("c"))
        } else e[l] = 'x'
        s.put("e$j", e.toString())
        if (activos(s).all { hecho(s, it) }) s.put("fin", ganador(s))
        return s
    }

    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = copia(s0)
        if (j in fuera(s)) return s
        s.getJSONArray("fuera").put(j)
        val act = activos(s)
        if (act.size <= 1) s.put("fin", act.firstOrNull() ?: -1)
        else if (act.all { hecho(s, it) }) s.put("fin", ganador(s))
        return s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
    }

    private fun fuera(s: JSONObject) = s.optJSONArray("fuera").enteros().toSet()
    private fun activos(s: JSONObject) = (0 until jugadores(s)).filter { it !in fuera(s) }

    /** Más aciertos; a igualdad, menos fallos, el que acertó antes y el sitio más bajo. */
    private fun ganador(s: JSONObject) = activos(s).maxWithOrNull(
        compareBy({ aciertos(s, it) }, { -fallos(s, it) }, { -s.optInt("t$it") }, { -it })) ?: -1
}
