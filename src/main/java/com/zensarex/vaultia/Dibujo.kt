/*
 * Runs a drawing-and-guessing game whose whole state is a JSONObject. inicial builds that state,
 * and acto and rendir each take the current state and return a new one. acto returns null when it
 * rejects an action. Rounds advance through the private siguiente, which is called on timeout, on
 * pass, when every guesser has guessed right, or when a player leaves. The readers from jugadores
 * to intentos supply defaults for missing keys, so the other methods can read partial states.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Dibujo y adivinanza (uno dibuja por ronda, los demás adivinan).
 *
 * Estado:
 * { sem, jug, modo:"dibujo", rondas, pal: [idx de PALABRAS por ronda], k, dib,
 *   trazos: [ { p:[x,y,...], c:colorIdx, g:grosorIdx } ],   // lienzo de 1000x750
 *   ac: [jugadores que ya acertaron esta ronda],
 *   int: [[idJ, texto]], pts: [...], fin: -1|ganador, turno: -1,
 *   fuera: [abandonos], camb?: ronda con palabra cambiada, anterior?: palabra de la ronda anterior,
 *   ult?: {j, ev} }
 *
 * Acciones:
 *  - { trazo: [x,y,...], c, g, k }            añadir un trazo (solo el que dibuja)
 *  - { deshacer: true, k }                    quitar el último trazo (solo el que dibuja)
 *  - { borrar: true, k }                      borrar el lienzo (solo el que dibuja)
 *  - { pasar: true, k }                       saltar/terminar el dibujo (solo el que dibuja)
 *  - { palabra: idx, k }                      cambiar la palabra (solo el que dibuja y aún no ha empezado a dibujar)
 *  - { r: "respuesta", k }                    adivinar (no vale para el que dibuja)
 *  - { tiempo: true, k }                      fin del tiempo de esta ronda
 */
object Dibujo {

    /**
     * The canvas size in the state's coordinate units; acto clamps incoming stroke points against
     * the larger of these two values.
     */
    const val ANCHO = 1000
    const val ALTO = 750

    /** Segundos por ronda. */
    const val SEGUNDOS = 80L

    const val VUELTAS = 2

    // 2 vueltas con pocos jugadores (hasta 3), 1 con más.
    fun vueltasNormales(n: Int) = if (n <= 3) 2 else 1

    /** Opciones de duración de la partida en vueltas por jugador. */
    val OPCIONES_VUELTAS = listOf(1, 2, 3, 4, 5, 8, 10)

    /** Paleta de colores de los pinceles (ARGB). */
    val COLORES = intArrayOf(
        0xFF212121.toInt(), // negro carbón
        0xFFE53935.toInt(), // rojo
        0xFF1E88E5.toInt(), // azul
        0xFF43A047.toInt(), // verde
        0xFFFDD835.toInt(), // amarillo
        0xFFFB8C00.toInt(), // naranja
        0xFF8E24AA.toInt(), // morado
        0xFF6D4C41.toInt(), // marrón
        0xFFFFFFFF.toInt()  // blanco
    )

    /** Grosores en píxeles del lienzo de 1000x750: fino, medio, grueso. */
    val GROSORES = intArrayOf(6, 14, 34)

    // Palabras para dibujar (sustantivos concretos, fáciles de representar).
    val PALABRAS = (
        "casa|perro|gato|sol|luna|árbol|coche|bicicleta|avión|barco|pez|flor" +
        "|manzana|plátano|pera|uvas|sandía|guitarra|piano|tambor|reloj|gafas" +
        "|sombrero|zapato|camiseta|pantalón|paraguas|llave|puerta|ventana|silla" +
        "|mesa|cama|lámpara|televisión|teléfono|ordenador|libro|lápiz|tijeras" +
        "|martillo|escalera|tren|autobús|camión|moto|cohete|estrella|nube|lluvia" +
        "|nieve|rayo|arcoíris|montaña|río|playa|isla|volcán|castillo|iglesia" +
        "|puente|faro|elefante|jirafa|león|tigre|mono|serpiente|caracol|mariposa" +
        "|abeja|araña|pájaro|búho|pato|gallina|vaca|cerdo|caballo|oveja|conejo" +
        "|ratón|tortuga|cocodrilo|tiburón|ballena|pulpo|cangrejo|delfín|pizza" +
        "|hamburguesa|helado|tarta|huevo|pan|queso|zanahoria|tomate|cebolla" +
        "|fresa|limón|naranja|cereza|piña|churros|paella|globo|cometa|pelota" +
        "|regalo|corona|espada|ancla|bandera|vela|bombilla|cámara|maleta|mochila" +
        "|cepillo|peine|bañera|ducha|botella|vaso|taza|tenedor|cuchillo|cuchara" +
        "|sartén|nevera|mano|pie|ojo|nariz|boca|oreja|corazón|fantasma|robot" +
        "|sirena|dragón|pirata|payaso|rey|bruja|semáforo|buzón|molino|tractor" +
        "|helicóptero|submarino|paracaídas|caramelo|piruleta|calcetín|guante" +
        "|bufanda|anillo|diamante|tienda|carpa|cactus|seta|hoja|palmera|tobogán" +
        "|columpio|portería|canasta|raqueta|patines|dado|cartas|ajedrez|trompeta" +
        "|violín|micrófono|auriculares|nave|planeta|esqueleto|calabaza|vampiro" +
        "|muñeco|oso|pingüino|zorro"
        ).split("|")

    /**
     * With no "fuera" key, every index from 0 to jug-1 counts as active; with no "jug" key, the
     * game has 2 players.
     */
    fun jugadores(s: JSONObject) = s.optInt("jug", 2)
    fun fuera(s: JSONObject) = Baraja.enteros(s.optJSONArray("fuera")).toSet()
    fun activos(s: JSONObject) = (0 until jugadores(s)).filterNot { it in fuera(s) }
    fun rondas(s: JSONObject) = s.optInt("rondas", jugadores(s))
    fun dibuja(s: JSONObject) = s.optInt("dib", 0)
    fun palabra(s: JSONObject): String {
        // Picks the word index for the current round k; a missing "pal" gives index 0. floorMod
        // keeps even a negative index inside the word list.
        val idx = (s.optJSONArray("pal")?.optInt(s.optInt("k")) ?: 0)
        return PALABRAS[Math.floorMod(idx, PALABRAS.size)]
    }
    fun puntos(s: JSONObject, j: Int) = s.optJSONArray("pts")?.optInt(j) ?: 0
    fun acertantes(s: JSONObject) = Baraja.enteros(s.optJSONArray("ac"))
    fun trazos(s: JSONObject) = s.optJSONArray("trazos") ?: JSONArray()
    fun intentos(s: JSONObject): List<Pair<Int, String>> =
        s.optJSONArray("int")?.let { a ->
            (0 until a.length()).map { Pair(a.getJSONArray(it).getInt(0), a.getJSONArray(it).getString(1)) }
        } ?: emptyList()

    /** Estado inicial. La palabra de cada ronda se elige por la semilla; ronda 0 la dibuja el jugador 0. */
    fun inicial(sem: String, n: Int, vueltas: Int = -1): JSONObject {
        // Any value outside 1..10, including the default -1, falls back to vueltasNormales: 3
        // players get 2 laps (6 rounds) and 4 players get 1 lap (4 rounds).
        val v = if (vueltas !in 1..10) vueltasNormales(n) else vueltas
        val rondas = v * n
        // Shuffling by the seed with the "dibujo" tag gives every client with the same sem the
        // same word order, with no repeats across rounds.
        val pal = Azar.barajar((PALABRAS.indices).toMutableList(), sem, "dibujo").take(rondas)
        return JSONObject()
            .put("sem", sem).put("jug", n).put("modo", "dibujo")
            .put("rondas", rondas).put("pal", JSONArray(pal))
            .put("k", 0).put("dib", 0).put("trazos", JSONArray())
            .put("ac", JSONArray()).put("int", JSONArray())
            .put("pts", JSONArray(List(n) { 0 }))
            .put("fin", -1).put("turno", -1).put("fuera", JSONArray())
    }

    private fun siguiente(s: JSONObject) {
        // palabra de la ronda que termina
        val usada = palabra(s)
        // "anterior" is written before k moves on, so it holds the word of the round that just
        // ended.
        var k = s.optInt("k") + 1
        s.put("anterior", usada)
        val act = activos(s)
        // The game ends when rounds run out or fewer than two players remain active.
        if (k >= rondas(s) || act.size <= 1) {
            // Scoring points*10 - index breaks ties toward the lower index: two players on 12
            // points give 120 for player 0 and 118 for player 2, so player 0 wins.
            s.put("k", k).put("fin", act.maxByOrNull { puntos(s, it) * 10 - it } ?: -1)
            return
        }
        // siguiente dibujante no abandonado, rotando (se saltan las rondas de los que abandonaron)
        val n = jugadores(s)
        var d = k % n
        var vueltas = 0
        // Skips the rounds whose drawer has left. With n=3, player 1 out and k=4, d=1 is skipped,
        // so k becomes 5 and d becomes 2. The counter stops the loop after n tries.
        while (d in fuera(s) && vueltas++ < n) { k++; d = k % n }
        // Skipping can push k past the last round, and in that case the game ends with the same
        // winner rule.
        if (rondas(s) <= k) {
            s.put("k", k).put("fin", act.maxByOrNull { puntos(s, it) * 10 - it } ?: -1)
        } else {
            // A new round starts with an empty canvas, no correct guessers and no guesses.
            s.put("k", k).put("dib", d).put("trazos", JSONArray())
                .put("ac", JSONArray()).put("int", JSONArray())
        }
    }

    fun acto(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        if (s0.optInt("fin", -1) >= 0) return null
        // Each action carries the round number it was made for, so a late action from an earlier
        // round is dropped.
        if (m.optInt("k", -1) != s0.optInt("k")) return null   // acción sobre una ronda anterior
        // All changes are made on s and returned. A null return means the action was rejected.
        val s = Baraja.copia(s0)
        val dib = dibuja(s)

        // Se acabó el tiempo de la ronda.
        if (m.optBoolean("tiempo")) { siguiente(s); return s }

        // --- Acciones de quien dibuja ---
        if (m.has("trazo")) {
            if (j != dib) return null
            val p = m.optJSONArray("trazo") ?: return null
            // A stroke needs 2 to 600 numbers, and a round allows at most 500 strokes.
            if (p.length() < 2 || p.length() > 600) return null
            if (trazos(s).length() >= 500) return null   // tope de trazos por ronda
            // se sanean las coordenadas por si vienen fuera del lienzo de 1000x750
            val pts = JSONArray()
            // x and y values alike are clamped to 0..1000, and non-numeric entries become 0.
            for (i in 0 until p.length()) pts.put(p.optInt(i).coerceIn(0, maxOf(ANCHO, ALTO)))
            s.getJSONArray("trazos").put(JSONObject()
                .put("p", pts)
                .put("c", m.optInt("c").coerceIn(0, COLORES.size - 1))
                .put("g", m.optInt("g").coerceIn(0, GROSORES.size - 1)))
            return s
        }
        if (m.optBoolean("deshacer")) {
            if (j != dib) return null
            val t = trazos(s)
            // Undo on an empty canvas still returns the state, unchanged.
            if (t.length() > 0) t.remove(t.length() - 1)
            return s
        }
        if (m.optBoolean("borrar")) {
            if (j != dib) return null
            s.put("trazos", JSONArray()); return s
        }
        if (m.optBoolean("pasar")) {
            if (j != dib) return null
            siguiente(s); return s
        }
        if (m.has("palabra")) {
            // Cambiar la palabra a dibujar: solo quien dibuja, solo al principio (sin trazos
            // hechos) y solo una vez por ronda (`camb` apunta a la ronda ya tocada).
            if (j != dib) return null
            if (trazos(s).length() > 0) return null
            // camb keeps the round whose word was already changed, so a second change in that same
            // round is refused.
            if (s.optInt("camb", -1) == s.optInt("k")) return null
            val idx = m.optInt("palabra", -1)
            // Una palabra que ya aparecía en la propia partida no vale.
            val lista = s.getJSONArray("pal")
            if (idx < 0 || idx >= PALABRAS.size) return null
            // The new index must not appear anywhere in pal. That includes the current word and
            // the words of later rounds.
            for (x in 0 until lista.length()) if (lista.optInt(x) == idx) return null
            // Only the current round's slot is replaced.
            lista.put(s.optInt("k"), idx)
            s.put("camb", s.optInt("k"))
            return s
        }

        // --- Adivinanza (cualquiera menos quien dibuja) ---
        if (m.has("r")) {
            // The drawer, players who have left, and players who already guessed right cannot
            // guess.
            if (j == dib || j in fuera(s) || j in acertantes(s)) return null
            // Guesses are trimmed and cut to 40 characters before they are compared or stored.
            val r = m.optString("r").trim().take(40)
            if (r.isEmpty()) return null
            if (normalizarPalabra(r) == normalizarPalabra(palabra(s))) {
                val seAcerto = acertantes(s).size // orden de llegada al acierto (0 = primero)
                s.getJSONArray("ac").put(j)
                // puntos por acertar: cuanto antes, más (3..10); el que dibuja, 2
                val pts = s.getJSONArray("pts")
                // The first correct guesser gets 10, the second 8, the third 6, the fourth 4, and
                // any later guesser 3. The drawer gets 2 for every correct guesser.
                pts.put(j, pts.optInt(j) + maxOf(3, 10 - seAcerto * 2))
                pts.put(dib, pts.optInt(dib) + 2)
                // si ya han acertado todos los demás, se pasa solo de ronda
                if (activos(s).filterNot { it == dib }.all { it in acertantes(s) }) siguiente(s)
            } else {
                // un intento fallido; se guardan los últimos 30
                val a = s.getJSONArray("int")
                a.put(JSONArray().put(j).put(r))
                // Only the 30 most recent wrong guesses are kept, and the oldest are dropped
                // first.
                while (a.length() > 30) a.remove(0)
            }
            return s
        }
        return null
    }

    /** Abandonar: el jugador queda fuera; si dibujaba él, o solo faltaba él por acertar, se pasa de ronda. */
    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = Baraja.copia(s0)
        // A player who has already left gets back an unchanged copy, with no "ult" event.
        if (j in fuera(s)) return s
        s.getJSONArray("fuera").put(j)
        val act = activos(s)
        if (act.size <= 1) {
            // With one active player left, that player wins; with none, fin becomes -1.
            s.put("fin", act.firstOrNull() ?: -1)
        } else if (dibuja(s) == j || act.filterNot { it == dibuja(s) }.all { it in acertantes(s) }) {
            // abandona el que dibujaba, o abandona quien faltaba por acertar → pasa la ronda
            siguiente(s)
        }
        // Records who left, so that an event can be shown for it.
        return s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
    }
}
