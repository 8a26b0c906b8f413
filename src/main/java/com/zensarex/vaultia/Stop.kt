/*
 * Runs the turn logic of a Stop game over one JSON state object: inicial builds it, acto applies
 * one player's act to a copy and returns the new state or null, and rendir removes a player. A
 * round moves through the phases escribir, esperando and votar. acto advances the phase by itself
 * once every active player has answered or voted, and then puntuar scores the round through vale
 * and puntosRonda. After scoring it either opens the next letter or ends the game. Per-player
 * entries in resp and votos are keyed by the player's index as a string.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * 🎯 Stop — el clásico: una LETRA comparte mesa para todos y todos escriben a la vez.
 *  🛑 Quien termina aprieta STOP y se espera a las respuestas del resto. Ahí empieza el voto: cada uno
 *  puede tumbar palabras de los demás. Luego se puntúa la tanda y se pasa a la siguiente letra; al acabar
 *  las tandas gana quien más acumule.
 *
 *  Puntuación: 10 puntos por acierto, 5 si además coincide con otro, 0 si no empieza por la letra
 *  o la tumba la mayoría del resto.
 */
object Stop {

    /** Las rondas que entran. */
    val OPCIONES_RONDAS = listOf(3, 5, 8, 10)
    /**
     * Fallback round count whenever a requested or stored value falls outside 1..20.
     */
    const val RONDAS = 5

    /** Las 8 categorías de la tanda. */
    val CATEGORIAS = listOf(
        "Nombre", "Apellido", "Animal", "Ciudad o país",
        "Fruta o verdura", "Cosa", "Color", "Profesión"
    )

    /** Las letras que se usan. Se barajan y se toma una por tanda. */
    private const val LETRAS = "ABCDEFGHIJLMNOPRSTV"

    /** Segundos para escribir, para esperar tras el STOP y para votar. */
    const val SEG_ESCRIBIR = 90L
    const val SEG_ESPERA = 15L
    const val SEG_VOTAR = 35L

    fun inicial(sem: String, n: Int, rondas: Int): JSONObject {
        // The letters are shuffled once per game from the seed, and round k later reads position k
        // of this string.
        val letras = Azar.barajar(LETRAS.toMutableList(), sem, "stop").joinToString("")
        return JSONObject()
            .put("sem", sem)
            .put("jug", n)
            .put("modo", "stop")
            .put("rondas", rondasValidas(rondas))
            .put("letras", letras)
            .put("k", 0)                 // tanda en curso
            .put("fase", "escribir")     // escribir · esperando · votar · fin
            .put("pts", org.json.JSONArray(List(n) { 0 }))
            .put("fin", -1).put("turno", -1)
            .put("fuera", org.json.JSONArray())
            .put("resp", JSONObject())    // jugador(str) -> [respuesta por categoría]
            .put("votos", JSONObject())   // votante(str) -> ["jugador:categoría" que tumba]
    }

    fun jugadores(s: JSONObject) = s.optInt("jug", 2)
    fun rondas(s: JSONObject) = rondasValidas(s.optInt("rondas", RONDAS))
    fun fuera(s: JSONObject): Set<Int> = Baraja.enteros(s.optJSONArray("fuera")).toSet()
    fun activos(s: JSONObject) = (0 until jugadores(s)).filter { it !in fuera(s) }
    /**
     * Round k uses letter k modulo the string length, so with these 19 letters a 20-round game
     * reuses the first letter in its last round; coerceAtLeast keeps the modulo from dividing by
     * zero.
     */
    fun letra(s: JSONObject, k: Int = s.optInt("k")): Char =
        s.optString("letras").getOrElse(k % s.optString("letras").length.coerceAtLeast(1)) { 'A' }

    /** Las respuestas de un jugador en la tanda (o null si no ha entregado). */
    fun respuestas(s: JSONObject, j: Int): List<String>? {
        val r = s.optJSONObject("resp") ?: return null
        val mio = r.optJSONArray(j.toString()) ?: return null
        // Always yields one entry per category, with missing positions as empty strings, so
        // callers may index any category.
        return List(CATEGORIAS.size) { mio.optString(it, "") }
    }

    /** Puntos de un jugador en la partida. */
    fun puntos(s: JSONObject, j: Int) = s.optJSONArray("pts")?.optInt(j) ?: 0

    /** Válida: al menos dos letras y que empiece por la letra (ambas normalizadas). */
    fun empiezaBien(r: String, letra: Char): Boolean {
        // Both sides go through normalizarPalabra so they are compared in the same normalized
        // form; a one-letter answer fails even when its letter matches.
        val q = normalizarPalabra(r)
        return q.length >= 2 && q[0] == normalizarPalabra(letra.toString()).firstOrNull()
    }

    /**
     * Trims each answer, cuts it to 40 characters and forces exactly eight entries; a null array
     * gives all blanks.
     */
    private fun limpiar(a: org.json.JSONArray?): org.json.JSONArray =
        org.json.JSONArray(List(CATEGORIAS.size) { a?.optString(it, "")?.trim()?.take(40) ?: "" })

    /** Aplica un acto. null = no vale tal como venía, no pasa nada. */
    fun acto(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        // Rejects acts once the game has ended, acts from retired players other than the two
        // closing acts, and acts tagged with another round k, so a late message from a previous
        // round changes nothing.
        if (s0.optInt("fin", -1) >= 0) return null
        if (j in fuera(s0) && !m.has("cierra") && !m.has("cierraVotos")) return null
        if (m.optInt("k", -1) != s0.optInt("k")) return null
        // Works on a copy so the caller's state stays untouched when null is returned.
        val s = Baraja.copia(s0)
        val fase = s.optString("fase")
        val resp = s.getJSONObject("resp")

        when {
            m.optBoolean("stop") -> {                       // el 🛑 · entrega sus respuestas
                if (fase != "escribir") return null
                val r = limpiar(m.optJSONArray("r"))
                // Si viene una categoría en blanco no vale: para apretar, todo lleno.
                for (i in 0 until r.length()) if (r.optString(i).isBlank()) return null
                resp.put(j.toString(), r)
                s.put("fase", "esperando").put("stop", j)
            }
            m.has("r") -> {                                 // sus respuestas (una sola vez)
                // Answers are accepted while writing or waiting, once per player; a second
                // submission is refused.
                if (fase == "votar" || resp.has(j.toString())) return null
                resp.put(j.toString(), limpiar(m.optJSONArray("r")))
            }
            m.optBoolean("tiempo") -> {                     // se acabó el tiempo sin STOP
                if (fase != "escribir") return null
                // stop is set to -1 to mark that time ran out rather than a player pressing STOP.
                s.put("fase", "esperando").put("stop", -1)
            }
            m.optBoolean("cierra") -> {                     // cierra la espera de los rezagados
                if (fase != "esperando") return null
                // Players still without answers get a row of blanks, which vale later scores as 0
                // because they are shorter than two letters.
                for (j2 in activos(s)) if (!resp.has(j2.toString())) resp.put(j2.toString(), limpiar(null))
                s.put("fase", "votar")
            }
            m.has("votos") -> {                             // sus votos (pares "jugador:categoría" que tumba)
                if (fase != "votar" || s.getJSONObject("votos").has(j.toString())) return null
                val v = m.optJSONArray("votos") ?: org.json.JSONArray()
                // Reads at most 60 entries and keeps only one digit, a colon and one digit; for
                // example "2:5" knocks down player 2's answer in category 5.
                s.getJSONObject("votos").put(j.toString(),
                    org.json.JSONArray((0 until v.length().coerceAtMost(60))
                        .map { v.optString(it) }.filter { it.matches(Regex("^\\d:\\d$")) }))
            }
            m.optBoolean("cierraVotos") -> {                // cierra las votaciones y puntúa
                if (fase != "votar") return null
                puntuar(s)
                return s
            }
            else -> return null
        }
        // The phase moves to voting once every active player has answers, and scoring runs in the
        // same call once every active player has voted, so the last answer or vote needs no
        // closing act.
        if (s.optString("fase") == "esperando" && activos(s).all { resp.has(it.toString()) }) s.put("fase", "votar")
        if (s.optString("fase") == "votar" && activos(s).all { s.getJSONObject("votos").has(it.toString()) })
            puntuar(s)
        return s
    }

    // ── puntuación ───────────────────────────────────────────────────────────
    /** ¿Vale la palabra (c) de j en la mesa? Tiene que empezar por la letra y no tumbarla la mayoría. */
    fun vale(s: JSONObject, j: Int, c: Int): Boolean {
        val r = respuestas(s, j)?.getOrNull(c) ?: return false
        if (!empiezaBien(r, letra(s))) return false
        // otros is at least 1, so a player with no active rivals still has a nonzero count to
        // compare against.
        val otros = activos(s).count { it != j }.coerceAtLeast(1)
        val votos = s.optJSONObject("votos") ?: JSONObject()
        val tumban = activos(s).filter { it != j }.count { v ->
            val mio = votos.optJSONArray(v.toString()) ?: return@count false
            (0 until mio.length()).any { mio.optString(it) == "$j:$c" }
        }
        // An answer falls when at least half of the other active players knock it down: with three
        // others, one vote leaves it (2 < 3) and two remove it (4 < 3 fails); with two others, one
        // vote already removes it.
        return tumban * 2 < otros || tumban == 0
    }

    /** Puntos de la tanda: 10 si solo la saqué yo, 5 si la compartí, 0 si no vale. j → pts por categoría. */
    fun puntosRonda(s: JSONObject): Map<Int, List<Int>> {
        val act = activos(s)
        val out = mutableMapOf<Int, List<Int>>()
        for (j in act) out[j] = List(CATEGORIAS.size) { c ->
            if (!vale(s, j, c)) 0 else {
                val mia = normalizarPalabra(respuestas(s, j)!![c])
                // Only other valid answers count as shared: if two players both write Gato under
                // Animal and both stand, each gets 5; if one is knocked down, the other gets 10.
                if (act.any { it != j && vale(s, it, c) && normalizarPalabra(respuestas(s, it)!![c]) == mia }) 5 else 10
            }
        }
        return out
    }

    private fun puntuar(s: JSONObject) {
        val suma = puntosRonda(s)
        val pts = Baraja.enteros(s.getJSONArray("pts"))
        for ((j, v) in suma) pts[j] += v.sum()
        s.put("pts", org.json.JSONArray(pts))
        // Lo que se vio al puntuar.
        s.put("anterior", JSONObject().put("k", s.optInt("k")).put("letra", letra(s).toString())
            .put("resp", s.getJSONObject("resp")).put("votos", s.getJSONObject("votos"))
            .put("pr", JSONObject().also { o -> suma.forEach { (j, v) -> o.put(j.toString(), org.json.JSONArray(v)) } }))
        // The snapshot above is built before k advances and before resp and votos are replaced, so
        // it holds the round just scored.
        val next = s.optInt("k") + 1
        if (next >= rondas(s)) {
            // With 30 points each, player 1 scores 299 and player 2 scores 298, so the factor 10
            // leaves room for the index to break ties.
            val fin = activos(s).maxByOrNull { pts[it] * 10 - it } ?: -1   // manda puntuación; empate, al primero
            s.put("fin", fin).put("fase", "fin")
        } else {
            // The next round starts with empty answers and votes and no stop marker.
            s.put("k", next).put("fase", "escribir").put("resp", JSONObject()).put("votos", JSONObject()).remove("stop")
        }
    }

    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = Baraja.copia(s0)
        // Retiring a second time returns an unchanged copy.
        if (j in fuera(s)) return s
        s.getJSONArray("fuera").put(j)
        val act = activos(s)
        // With one active player left, that player wins; with none, fin is -1.
        if (act.size <= 1) s.put("fin", act.firstOrNull() ?: -1)
        else {
            // The retiring player may have been the one everyone was waiting for, so the same
            // automatic advance as in acto is repeated here.
            if (s.optString("fase") == "esperando" && act.all { s.getJSONObject("resp").has(it.toString()) })
                s.put("fase", "votar")
            if (s.optString("fase") == "votar" && act.all { s.getJSONObject("votos").has(it.toString()) })
                puntuar(s)
        }
        return s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
    }

    fun rondasValidas(r: Int) = if (r in 1..20) r else RONDAS
}
