/*
 * The extra questions of Sabelotodo's buzzer mode, read after Preguntas.LISTA: a small set per
 * category (the same six numbers as Preguntas.CATEGORIAS), each with its right answer and three
 * wrong ones.
 */
package com.zensarex.vaultia

import com.zensarex.vaultia.Preguntas.P

/** Banco de preguntas del pulsador. */
object PreguntasBanco {
    /**
     * Each entry is P(category, question, right answer, wrong answers). The first number is the
     * category, 0 for geography through 5 for leisure and customs, as the section comments mark.
     * Every entry here has exactly three wrong options beside its right one. There are five
     * questions per category, thirty in all. For example, P(2, "¿Cuál es el símbolo químico de la
     * plata?", "Ag", ...) is a science question whose right answer is Ag, with Pt, Pl and Au as
     * the wrong ones. A new entry needs one of these six category numbers and a right answer that
     * is not repeated among its wrong ones.
     */
    val TODAS: List<Preguntas.P> = listOf(
        // GEOGRAFÍA
        P(0, "¿Cuál es la capital de Francia?", "París", listOf("Lyon", "Marsella", "Burdeos")),
        P(0, "¿Qué río pasa por Córdoba?", "Guadalquivir", listOf("Genil", "Guadalete", "Tinto")),
        P(0, "¿En qué provincia está el Cabo de Gata?", "Almería", listOf("Granada", "Murcia", "Málaga")),
        P(0, "¿Cuál es el río más largo de la península ibérica?", "Tajo", listOf("Ebro", "Duero", "Guadiana")),
        P(0, "¿Cuál es la capital de México?", "Ciudad de México", listOf("Guadalajara", "Monterrey", "Cancún")),
        // HISTORIA
        P(1, "¿Qué pueblo fundó la ciudad de Cádiz, Gadir?", "Los fenicios", listOf("Los romanos", "Los griegos", "Los cartagineses")),
        P(1, "¿En qué año se descubrió la tumba de Tutankamón?", "1922", listOf("1899", "1945", "1911")),
        P(1, "¿Quién fue el primer presidente de Estados Unidos?", "George Washington", listOf("Abraham Lincoln", "Thomas Jefferson", "John Adams")),
        P(1, "¿En qué siglo llegaron los musulmanes a la península ibérica?", "VIII", listOf("VI", "X", "XII")),
        P(1, "¿En qué ciudad se firmó la Constitución de 1812, «la Pepa»?", "Cádiz", listOf("Madrid", "Sevilla", "Toledo")),
        // CIENCIA
        P(2, "¿Cuál es el símbolo químico de la plata?", "Ag", listOf("Pt", "Pl", "Au")),
        P(2, "¿Qué planeta está más cerca del Sol?", "Mercurio", listOf("Venus", "Marte", "La Tierra")),
        P(2, "¿Cuántos dientes tiene una persona adulta con todas sus muelas?", "32", listOf("28", "30", "36")),
        P(2, "¿Qué vitamina da sobre todo el sol en la piel?", "Vitamina D", listOf("Vitamina C", "Vitamina A", "Vitamina B12")),
        P(2, "¿Cuál es el órgano más grande del cuerpo humano?", "La piel", listOf("El hígado", "El cerebro", "El intestino")),
        // DEPORTES
        P(3, "¿Cuántos jugadores tiene un equipo de voleibol en la pista?", "6", listOf("5", "7", "8")),
        P(3, "¿En qué deporte se usa una red y un volante?", "Bádminton", listOf("Tenis", "Pádel", "Squash")),
        P(3, "¿Cuántos anillos tiene la bandera olímpica?", "5", listOf("4", "6", "7")),
        P(3, "¿En qué ciudad se celebraron los Juegos Olímpicos de 2024?", "París", listOf("Londres", "Tokio", "Los Ángeles")),
        P(3, "¿Cuántos puntos vale un tiro libre en baloncesto?", "1", listOf("2", "3", "0")),
        // ARTE Y LETRAS
        P(4, "¿Quién escribió «La vida es sueño»?", "Calderón de la Barca", listOf("Lope de Vega", "Tirso de Molina", "Quevedo")),
        P(4, "¿En qué ciudad está el museo Guggenheim de España?", "Bilbao", listOf("Madrid", "Valencia", "Barcelona")),
        P(4, "¿Quién compuso «La flauta mágica»?", "Mozart", listOf("Haydn", "Verdi", "Wagner")),
        P(4, "¿De qué ciudad era el pintor Diego Velázquez?", "Sevilla", listOf("Madrid", "Toledo", "Valladolid")),
        P(4, "¿Quién escribió «Bodas de sangre»?", "Federico García Lorca", listOf("Rafael Alberti", "Miguel Hernández", "Luis Cernuda")),
        // OCIO Y COSTUMBRES
        P(5, "¿Cuántas cartas tiene la baraja española?", "40", listOf("48", "52", "36")),
        P(5, "¿Qué se come a las doce campanadas de Nochevieja?", "Doce uvas", listOf("Doce almendras", "Doce aceitunas", "Doce pasas")),
        P(5, "¿De qué palo son las monedas doradas de la baraja española?", "Oros", listOf("Copas", "Espadas", "Bastos")),
        P(5, "¿Cuántas fichas tiene un dominó normal?", "28", listOf("24", "32", "36")),
        P(5, "¿Con qué se juega a la petanca?", "Bolas", listOf("Cartas", "Dados", "Fichas"))
    )
}
