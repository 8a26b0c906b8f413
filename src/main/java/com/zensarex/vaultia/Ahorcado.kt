/*
 * Runs a two-player, turn-based hangman whose whole state is one JSONObject. inicial builds that
 * state from a seed, and aplicar checks one move and returns the next state, or null when the move
 * is rejected. palabra, categoria, visible and descubierta read the current word through the idx
 * field. The state holds letras (the guessed letters as one string), fallos (one miss count shared
 * by both players), puntos (a two-element array), turno (0 or 1, or -1 when the game is over) and
 * fin (-1 while running, 0 or 1 for the winner, 2 for a tie). Callers must feed each aplicar
 * result into the next call.
 */
package com.zensarex.vaultia

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lógica PURA del Ahorcado de 2 jugadores por turnos (el juego solo lleva el estado:
 * palabra, letras usadas, fallos y puntos). Todo el estado es un JSONObject.
 * m = JSONObject de movimiento: {l} (una letra) | {p} (resolver la palabra).
 */
object Ahorcado {

    /**
     * Misses are shared by both players; once fallos reaches this value aplicar ends the game.
     */
    const val MAX_FALLOS = 7
    /**
     * Letter moves are accepted only if they are in this set; Ñ counts as its own letter, while
     * accented vowels are folded to plain ones by normal before this check.
     */
    const val LETRAS = "ABCDEFGHIJKLMNÑOPQRSTUVWXYZ"

    // [categoría, palabra]
    val PALABRAS: List<Pair<String, String>> = listOf(
        // -- Animales --
        "Animales" to "ELEFANTE", "Animales" to "JIRAFA", "Animales" to "COCODRILO",
        "Animales" to "MARIPOSA", "Animales" to "TORTUGA", "Animales" to "CANGURO",
        "Animales" to "PINGUINO", "Animales" to "MURCIELAGO", "Animales" to "CABALLO",
        "Animales" to "GOLONDRINA", "Animales" to "LAGARTIJA", "Animales" to "RINOCERONTE",
        "Animales" to "CAMALEON", "Animales" to "ARDILLA", "Animales" to "BURRO",
        "Animales" to "CIGÜEÑA".replace("Ü","U"), "Animales" to "LECHUZA", "Animales" to "MEDUSA",
        "Animales" to "SALTAMONTES", "Animales" to "ARAÑA",
        // -- Comida y bebida --
        "Comida" to "GAZPACHO", "Comida" to "SALMOREJO", "Comida" to "TORTILLA",
        "Comida" to "CROQUETA", "Comida" to "PAELLA", "Comida" to "ACEITUNA",
        "Comida" to "CHURROS", "Comida" to "BOQUERONES", "Comida" to "MOLLETE",
        "Comida" to "PESTIÑOS", "Comida" to "ESPINACAS", "Comida" to "MANZANILLA",
        "Comida" to "PRINGA", "Comida" to "MAGDALENA", "Comida" to "BERENJENA",
        "Comida" to "MELOCOTON", "Comida" to "SANDIA", "Comida" to "GARBANZOS",
        "Comida" to "POLVORON", "Comida" to "CHOCOLATE",
        // -- Oficios y profesiones --
        "Oficios" to "HERRERO", "Oficios" to "SOLDADOR", "Oficios" to "FONTANERO",
        "Oficios" to "ELECTRICISTA", "Oficios" to "CARPINTERO", "Oficios" to "PANADERO",
        "Oficios" to "BOMBERO", "Oficios" to "ENFERMERA", "Oficios" to "MECANICO",
        "Oficios" to "PINTOR", "Oficios" to "ALBAÑIL", "Oficios" to "AGRICULTOR",
        "Oficios" to "CARTERO", "Oficios" to "PROGRAMADOR", "Oficios" to "PELUQUERO",
        // -- Herramientas --
        "Herramientas" to "TALADRO", "Herramientas" to "MARTILLO",
        "Herramientas" to "DESTORNILLADOR", "Herramientas" to "ALICATES",
        "Herramientas" to "SIERRA", "Herramientas" to "YUNQUE", "Herramientas" to "SOPLETE",
        "Herramientas" to "LLAVE INGLESA", "Herramientas" to "TENAZAS",
        "Herramientas" to "AMOLADORA", "Herramientas" to "NIVEL", "Herramientas" to "ESCUADRA",
        // -- Lugares de Andalucía --
        "Andalucía" to "SEVILLA", "Andalucía" to "GRANADA", "Andalucía" to "CORDOBA",
        "Andalucía" to "MALAGA", "Andalucía" to "ALMERIA", "Andalucía" to "HUELVA",
        "Andalucía" to "JAEN", "Andalucía" to "CADIZ", "Andalucía" to "MORON DE LA FRONTERA",
        "Andalucía" to "ALHAMBRA", "Andalucía" to "GIRALDA", "Andalucía" to "MEZQUITA",
        "Andalucía" to "DOÑANA", "Andalucía" to "SIERRA NEVADA", "Andalucía" to "GUADALQUIVIR",
        // -- Fiestas y tradiciones --
        "Fiestas" to "FERIA", "Fiestas" to "ROMERIA", "Fiestas" to "CARNAVAL",
        "Fiestas" to "NAVIDAD", "Fiestas" to "NOCHEVIEJA", "Fiestas" to "CABALGATA",
        "Fiestas" to "VERBENA", "Fiestas" to "SEVILLANAS", "Fiestas" to "FLAMENCO",
        "Fiestas" to "CASETA",
        // -- Cosas del hogar --
        "Casa" to "LAVADORA", "Casa" to "FRIGORIFICO", "Casa" to "VENTANA",
        "Casa" to "ESCALERA", "Casa" to "AZOTEA", "Casa" to "CHIMENEA",
        "Casa" to "BOMBILLA", "Casa" to "ENCHUFE", "Casa" to "TOALLA",
        "Casa" to "ALMOHADA", "Casa" to "PERSIANA", "Casa" to "TERMO",
        "Casa" to "MICROONDAS", "Casa" to "ESTANTERIA", "Casa" to "MECEDORA",
        // -- Deportes --
        "Deportes" to "FUTBOL", "Deportes" to "BALONCESTO", "Deportes" to "NATACION",
        "Deportes" to "CICLISMO", "Deportes" to "TENIS", "Deportes" to "AJEDREZ",
        "Deportes" to "ATLETISMO", "Deportes" to "BALONMANO", "Deportes" to "ESCALADA",
        "Deportes" to "PETANCA",
        // -- Naturaleza y paisaje --
        "Naturaleza" to "MONTAÑA", "Naturaleza" to "CASCADA", "Naturaleza" to "OLIVO",
        "Naturaleza" to "GIRASOL", "Naturaleza" to "TORMENTA", "Naturaleza" to "ARCOIRIS",
        "Naturaleza" to "VOLCAN", "Naturaleza" to "DESIERTO", "Naturaleza" to "RELAMPAGO",
        "Naturaleza" to "AMAPOLA",
        // -- Tecnología --
        "Tecnología" to "ORDENADOR", "Tecnología" to "TECLADO", "Tecnología" to "PANTALLA",
        "Tecnología" to "AURICULARES", "Tecnología" to "ROBOT", "Tecnología" to "IMPRESORA",
        "Tecnología" to "CONTRASEÑA", "Tecnología" to "BATERIA", "Tecnología" to "ANTENA",
        "Tecnología" to "SATELITE",
    )

    /**
     * Settles the game by score: with points 5 and 3, fin becomes 0, and with 4 and 4 it becomes 2
     * (a tie); turno -1 makes aplicar reject any further move.
     */
    private fun acabar(s: JSONObject) {
        val a = puntos(s, 0); val b = puntos(s, 1)
        s.put("fin", if (a > b) 0 else if (b > a) 1 else 2).put("turno", -1)
    }

    /** Estado inicial: palabra determinista por sem y turno 0. */
    fun inicial(sem: String): JSONObject = JSONObject()
        .put("sem", sem).put("idx", (Azar.numero(sem, "ahorcado") % PALABRAS.size).toInt())
        .put("letras", "").put("fallos", 0).put("puntos", JSONArray(listOf(0, 0)))
        .put("turno", 0).put("fin", -1)

    /**
     * idx is reduced modulo the list size again here, so any stored index still maps to a word; a
     * missing idx reads as 0.
     */
    fun palabra(s: JSONObject) = PALABRAS[s.optInt("idx") % PALABRAS.size].second
    fun categoria(s: JSONObject) = PALABRAS[s.optInt("idx") % PALABRAS.size].first
    /**
     * A missing array or entry yields 0.
     */
    fun puntos(s: JSONObject, j: Int): Int = s.optJSONArray("puntos")?.optInt(j) ?: 0

    /** Palabra con los huecos por letra ("_" para pendientes, espacios donde hay). */
    fun visible(s: JSONObject): String {
        // Spaces always show as themselves; with word NIVEL and letras "E" the result is "_ _ _ E
        // _", every character separated by one space.
        val letras = s.optString("letras"); val p = palabra(s)
        return p.map { c -> if (c == ' ' || letras.contains(c)) c.toString() else "_" }.joinToString(" ")
    }

    /**
     * True once every non-space character has been guessed; aplicar uses it to end the game after
     * a correct letter.
     */
    fun descubierta(s: JSONObject): Boolean {
        val letras = s.optString("letras"); val p = palabra(s)
        return p.all { it == ' ' || letras.contains(it) }
    }

    /** Normaliza una frase a comparable: mayúsculas sin tildes/ü y espacios colapsados. */
    fun normal(t: String): String {
        // Example: "  josé   luis " becomes "JOSE LUIS"; Ñ is left as it is, matching the word
        // list and LETRAS.
        val sinAcentos = t.trim().uppercase(Locale.ROOT).map { c ->
            if (c == 'Á') 'A' else if (c == 'É') 'E' else if (c == 'Í') 'I'
            else if (c == 'Ó') 'O' else if (c in "ÚÜ") 'U' else c }
            .joinToString("")
        return sinAcentos.replace(Regex("\\s+"), " ")
    }

    /** Acierta/falla y avanza el turno. m: {l} letra | {p} frase. null = inválido. */
    fun aplicar(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        // Rejects every move once fin is 0, 1 or 2, and any move from the player whose turn it is
        // not.
        if (s0.optInt("fin", -1) >= 0 || s0.optInt("turno") != j) return null
        // Every later write goes to s2, the object that is returned.
        val s2 = copiaJ(s0)
        val p = palabra(s2); val letras = s2.optString("letras"); val pts = s2.getJSONArray("puntos")
        val ev: String
        if (m.has("l")) {
            // Only the first character of the normalized input counts, so "á" plays as A; blank
            // input returns null.
            val c = normal(m.optString("l")).firstOrNull() ?: return null
            // A repeated letter or a non-letter is rejected without costing a miss.
            if (c !in LETRAS || letras.contains(c)) return null   // inválida o ya dicha
            s2.put("letras", letras + c)
            // Scores one point per occurrence: A in PAELLA gives 2 points and "La A está 2
            // veces."; after a hit the turn stays with j.
            val n = p.count { it == c }
            if (n > 0) {
                pts.put(j, pts.getInt(j) + n)
                ev = "La $c está" + (if (n > 1) " $n veces." else ".")
                // Completing the word letter by letter ends the game by score through acabar, so
                // the player who placed the last letter can still lose or tie.
                if (descubierta(s2)) { acabar(s2)
                    return s2.put("ult", JSONObject().put("j", j).put("ev", ev +
                        " ¡Palabra descubierta: $p!")) }
            } else {
                // A letter miss adds exactly 1, so fallos lands on MAX_FALLOS rather than going
                // past it.
                val f = s2.optInt("fallos") + 1          // fallar cede el turno al rival
                s2.put("fallos", f).put("turno", 1 - j)
                ev = "La $c no está."
                // At the miss limit the winner is whoever has more points, not the player who made
                // the last miss.
                if (f >= MAX_FALLOS) { acabar(s2); return s2.put("ult", JSONObject()
                    .put("j", j).put("ev", ev + " ¡Ahorcado! La palabra era $p.")) }
            }
        } else if (m.has("p")) {
            val intento = normal(m.optString("p"))
            if (intento.isEmpty()) return null
            if (intento == p) {                          // acierta la frase: cuentan las letras pendientes
                // Counts every pending occurrence: word SEVILLA with letras "SA" leaves E, V, I,
                // L, L, so 5 plus the 3-point bonus adds 8.
                val resto = p.filter { it != ' ' && it !in letras }.length
                pts.put(j, pts.getInt(j) + resto + 3)    // bonus por acertar la frase
                // Appends each pending letter only once (E, V, I, L), so letras holds no
                // duplicates.
                s2.put("letras", letras + p.filter { it != ' ' && it !in letras }.toSet().joinToString(""))
                // A correct phrase makes the guesser the winner directly, without comparing
                // points.
                s2.put("fin", j).put("turno", -1)
                ev = "¡Acierta la palabra: $p!"
            } else {
                val f = s2.optInt("fallos") + 2          // proponer una frase errada cuesta 2
                // The stored miss count is capped at MAX_FALLOS: from 6, f becomes 8 but 7 is
                // stored, and the uncapped f is what triggers the end.
                s2.put("fallos", minOf(f, MAX_FALLOS)).put("turno", 1 - j)
                ev = "Dice «" + intento + "» y no es."
                if (f >= MAX_FALLOS) { acabar(s2); return s2.put("ult", JSONObject()
                    .put("j", j).put("ev", ev + " ¡Ahorcado! La palabra era $p.")) }
            }
        } else return null
        // Every accepted move records its author and message in ult, replacing the previous entry.
        return s2.put("ult", JSONObject().put("j", j).put("ev", ev))
    }
}
