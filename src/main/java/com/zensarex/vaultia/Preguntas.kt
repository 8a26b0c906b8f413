/*
 * Holds a fixed Spanish quiz bank: six category names, each with a matching symbol and color, and
 * a list of multiple-choice questions tagged by category number. The category number stored in
 * each question is a zero-based position shared by the three parallel category lists, so one
 * number reaches the name, the symbol and the color at once. Each question keeps its right answer
 * apart from its wrong ones, so the right choice stays known whatever order the options are later
 * shown in. Everything is built once into read-only lists, so no call order is needed and nothing
 * here changes while the program runs.
 */
package com.zensarex.vaultia

/**
 * Preguntas is a Kotlin object, so it has exactly one instance, created the first time any member
 * is touched. All four lists are then built together in declaration order and kept for the life of
 * the process. Because LISTA calls the nested P constructor 180 times, even a first read of
 * CATEGORIAS pays for building the whole question bank. Nothing is added or removed afterwards, so
 * repeated reads always return the same list instances.
 */
object Preguntas {

    /**
     * The order of the names fixes each category's number: Geografía is 0, Historia 1, and so on
     * up to Ocio y costumbres at 5. ICONOS and COLORES list the same six categories in the same
     * order, so index i in any of the three lists means the same category. Adding, removing or
     * reordering a name here means making the same change in the other two lists and in the cat
     * numbers of LISTA. Otherwise names get paired with the wrong symbol, color and questions, or
     * a valid cat indexes past the end of a shorter list.
     */
    val CATEGORIAS = listOf("Geografía", "Historia", "Ciencia", "Deportes", "Arte y letras", "Ocio y costumbres")
    /**
     * Holds one symbol string per category, with position i going with CATEGORIAS[i]. The entries
     * are written as escape sequences of different lengths: most are two UTF-16 code units and one
     * is a single unit. An entry's length is therefore not fixed, and each one should be handled
     * as a whole String rather than as a Char or by taking its first character.
     */
    val ICONOS = listOf("\uD83C\uDF0D", "\uD83D\uDCDC", "\uD83D\uDD2C", "\u26BD", "\uD83C\uDFA8", "\uD83C\uDFB2")
    /**
     * Holds one Int color value per category, aligned by index with CATEGORIAS, so COLORES[2]
     * belongs to Ciencia. The values are written as signed decimal Int literals, which is why they
     * are negative. A replacement should be written in the same signed Int form so the list keeps
     * its List<Int> type. The list must keep exactly six entries in category order, or a lookup by
     * a valid cat will pick the wrong color or go out of range.
     */
    val COLORES = listOf(-14776091, -278483, -12345273, -291840, -7461718, -1754827)

    /**
     * Represents a single quiz question: its category number, its question text, the one right
     * answer and the wrong answers. All four values are private vals, so a P cannot change after
     * construction and is read only through the four getters below. The constructor validates
     * nothing: cat is not range-checked, and malas may have any length. Every entry in LISTA keeps
     * cat within 0 to 5 and supplies exactly three wrong answers, which gives four choices per
     * question. New entries need to follow the same pattern to fit the rest of the bank.
     */
    class P constructor(
        private val cat: Int,
        private val texto: String,
        private val buena: String,
        private val malas: List<String>
    ) {
        // Returns the right answer text exactly as stored. Answer strings are not unique across
        // the bank: "Sevilla" and "1492" each answer two different questions, and "Mulhacén" is
        // the right answer to one question and a wrong answer to another. Code that must tell
        // questions apart or record which one was asked should therefore hold the P object or its
        // text, not the answer string.
        fun getBuena() = buena
        // Returns the category number. The entries here keep it within 0 to 5, the range in which
        // CATEGORIAS, ICONOS and COLORES can all be indexed. For example, a question with cat 2
        // belongs to "Ciencia" and finds its symbol and color at index 2 of the other two lists. A
        // value outside that range would make such a lookup throw an index error, because P does
        // not check it.
        fun getCat() = cat
        // Returns the stored wrong-answer list itself rather than a copy. Its read-only List type
        // offers no methods to change it through this reference. In each entry of the bank the
        // list holds three strings that differ from that entry's right answer. Adding getBuena()
        // to them gives four different choices, and the right one can be recognized by comparing
        // against getBuena().
        fun getMalas() = malas
        // Returns the complete question sentence as written, including its opening ¿, its closing
        // ? and any «» quotes around titles. The text alone identifies a question within the bank
        // more reliably than its answer does.
        fun getTexto() = texto
    }

    /**
     * Holds the whole bank of 180 questions, 30 per category, grouped in category order, so
     * category c takes indices 30c to 30c+29. For example, Historia (cat 1) runs from index 30 to
     * 59, and the last entry, index 179, is cat 5. The comments inside only label the groups; what
     * code can rely on is each entry's cat value. The even layout holds only while new questions
     * are inserted into the right group. Filtering with getCat() finds a category's questions
     * without depending on positions. The list comes from listOf, so it is read-only and fixed in
     * size.
     */
    val LISTA = listOf(
        // GEOGRAFÍA
        P(0, "¿Qué río pasa por Sevilla?", "Guadalquivir", listOf("Tajo", "Ebro", "Guadiana")),
        P(0, "¿Cuál es la capital de Portugal?", "Lisboa", listOf("Oporto", "Coímbra", "Braga")),
        P(0, "¿Cuál es el pico más alto de España?", "Teide", listOf("Mulhacén", "Aneto", "Veleta")),
        P(0, "¿Cuál es el pico más alto de la península ibérica?", "Mulhacén", listOf("Aneto", "Teide", "Veleta")),
        P(0, "¿En qué provincia está Morón de la Frontera?", "Sevilla", listOf("Cádiz", "Málaga", "Córdoba")),
        P(0, "¿Cuántas provincias tiene Andalucía?", "8", listOf("6", "7", "9")),
        P(0, "¿Cuál es el océano más grande?", "Pacífico", listOf("Atlántico", "Índico", "Ártico")),
        P(0, "¿Cuál es la capital de Australia?", "Canberra", listOf("Sídney", "Melbourne", "Perth")),
        P(0, "¿Cuál es el país más grande del mundo?", "Rusia", listOf("Canadá", "China", "Estados Unidos")),
        P(0, "¿Qué estrecho separa España de Marruecos?", "Gibraltar", listOf("Bósforo", "Magallanes", "Ormuz")),
        P(0, "¿Cuál es la capital de Canadá?", "Ottawa", listOf("Toronto", "Montreal", "Vancouver")),
        P(0, "¿En qué continente está Egipto?", "África", listOf("Asia", "Europa", "Oceanía")),
        P(0, "¿Cuál es el desierto cálido más grande del mundo?", "Sáhara", listOf("Gobi", "Kalahari", "Atacama")),
        P(0, "¿Cuál es la isla más grande de las Canarias?", "Tenerife", listOf("Gran Canaria", "Lanzarote", "Fuerteventura")),
        P(0, "¿Cuál es la capital de Italia?", "Roma", listOf("Milán", "Nápoles", "Florencia")),
        P(0, "¿Qué río pasa por Zaragoza?", "Ebro", listOf("Tajo", "Duero", "Júcar")),
        P(0, "¿En qué país está Machu Picchu?", "Perú", listOf("Bolivia", "México", "Chile")),
        P(0, "¿Cuál es la capital de Japón?", "Tokio", listOf("Osaka", "Kioto", "Seúl")),
        P(0, "¿Qué cordillera separa España de Francia?", "Pirineos", listOf("Alpes", "Cárpatos", "Picos de Europa")),
        P(0, "¿Cuál es la ciudad con más habitantes de Andalucía?", "Sevilla", listOf("Málaga", "Córdoba", "Granada")),
        P(0, "¿En qué ciudad está la Alhambra?", "Granada", listOf("Córdoba", "Sevilla", "Jaén")),
        P(0, "¿Cuál es la capital de Alemania?", "Berlín", listOf("Múnich", "Fráncfort", "Hamburgo")),
        P(0, "¿Qué mar baña la costa de Almería?", "Mediterráneo", listOf("Cantábrico", "Atlántico", "Mar del Norte")),
        P(0, "¿Qué país tiene más habitantes del mundo?", "India", listOf("China", "Estados Unidos", "Indonesia")),
        P(0, "¿Cuál es la capital de Argentina?", "Buenos Aires", listOf("Córdoba", "Rosario", "Montevideo")),
        P(0, "¿Qué parque nacional está entre Huelva, Sevilla y Cádiz?", "Doñana", listOf("Sierra Nevada", "Cabañeros", "Monfragüe")),
        P(0, "¿Cuál es el río más largo de África?", "Nilo", listOf("Congo", "Níger", "Zambeze")),
        P(0, "¿Cuántas comunidades autónomas tiene España?", "17", listOf("15", "16", "19")),
        P(0, "¿Cuál es la capital de Marruecos?", "Rabat", listOf("Casablanca", "Marrakech", "Fez")),
        P(0, "¿En qué país están las pirámides de Guiza?", "Egipto", listOf("Sudán", "México", "Jordania")),

        // HISTORIA
        P(1, "¿En qué año llegó Colón a América?", "1492", listOf("1488", "1500", "1519")),
        P(1, "¿En qué año se aprobó la Constitución española actual?", "1978", listOf("1975", "1981", "1986")),
        P(1, "¿Quién presidió el primer Gobierno salido de las elecciones de 1977?", "Adolfo Suárez", listOf("Felipe González", "Leopoldo Calvo-Sotelo", "Carlos Arias Navarro")),
        P(1, "¿En qué año fue la Exposición Universal de Sevilla?", "1992", listOf("1988", "1996", "2000")),
        P(1, "¿En qué año tomaron Granada los Reyes Católicos?", "1492", listOf("1212", "1453", "1500")),
        P(1, "¿Qué civilización construyó Machu Picchu?", "Inca", listOf("Azteca", "Maya", "Olmeca")),
        P(1, "¿En qué año empezó la Primera Guerra Mundial?", "1914", listOf("1912", "1918", "1939")),
        P(1, "¿En qué año terminó la Segunda Guerra Mundial?", "1945", listOf("1944", "1946", "1950")),
        P(1, "¿Quién fue el primer emperador de Roma?", "Augusto", listOf("Julio César", "Nerón", "Trajano")),
        P(1, "¿En qué año cayó el Muro de Berlín?", "1989", listOf("1987", "1991", "1985")),
        P(1, "¿Qué dinastía gobernó el califato de Córdoba?", "Omeya", listOf("Abasí", "Fatimí", "Otomana")),
        P(1, "¿En qué año llegó el ser humano a la Luna?", "1969", listOf("1965", "1972", "1961")),
        P(1, "¿Cómo se conoce a Isabel I de Castilla y Fernando II de Aragón?", "Reyes Católicos", listOf("Reyes Magos", "Austrias Mayores", "Borbones")),
        P(1, "¿En qué año comenzó la Guerra Civil española?", "1936", listOf("1931", "1939", "1934")),
        P(1, "¿Qué emperador romano nació en Itálica, junto a Sevilla?", "Trajano", listOf("Calígula", "Augusto", "Nerón")),
        P(1, "¿Cuál fue la capital del Imperio bizantino?", "Constantinopla", listOf("Roma", "Atenas", "Alejandría")),
        P(1, "¿En qué año empezó la Revolución francesa?", "1789", listOf("1776", "1799", "1815")),
        P(1, "¿Quién fue el primer hombre en pisar la Luna?", "Neil Armstrong", listOf("Buzz Aldrin", "Yuri Gagarin", "Michael Collins")),
        P(1, "¿Quién completó la primera vuelta al mundo tras morir Magallanes?", "Juan Sebastián Elcano", listOf("Cristóbal Colón", "Vasco da Gama", "Américo Vespucio")),
        P(1, "¿En qué año entró España en la Comunidad Económica Europea?", "1986", listOf("1982", "1992", "1977")),
        P(1, "¿Qué rey fue proclamado en España en 1975?", "Juan Carlos I", listOf("Felipe VI", "Alfonso XIII", "Fernando VII")),
        P(1, "¿Quiénes construyeron el acueducto de Segovia?", "Los romanos", listOf("Los árabes", "Los visigodos", "Los fenicios")),
        P(1, "¿En qué año se proclamó la Segunda República española?", "1931", listOf("1923", "1936", "1929")),
        P(1, "¿Qué batalla naval de 1805 se libró frente al cabo de Trafalgar, en Cádiz?", "Batalla de Trafalgar", listOf("Batalla de Lepanto", "Batalla de Bailén", "Batalla de Waterloo")),
        P(1, "¿En qué batalla de 1808 cayó derrotado en campo abierto un ejército de Napoleón?", "Bailén", listOf("Trafalgar", "Arapiles", "Vitoria")),
        P(1, "¿Qué tumba de un faraón se descubrió casi intacta en 1922?", "Tutankamón", listOf("Ramsés II", "Keops", "Akenatón")),
        P(1, "¿En qué año se aprobó en referéndum el primer Estatuto de Autonomía de Andalucía?", "1981", listOf("1978", "1986", "1992")),
        P(1, "¿Quién lideró la independencia de la India con la no violencia?", "Gandhi", listOf("Nehru", "Mandela", "Buda")),
        P(1, "¿Qué ciudad sepultó el Vesubio en el año 79?", "Pompeya", listOf("Roma", "Cartago", "Troya")),
        P(1, "¿Qué día se celebra el Día de Andalucía?", "28 de febrero", listOf("4 de diciembre", "12 de octubre", "6 de diciembre")),

        // CIENCIA
        P(2, "¿Cuál es el símbolo químico del oro?", "Au", listOf("Ag", "Or", "Go")),
        P(2, "¿Cuántos planetas tiene el sistema solar?", "8", listOf("7", "9", "10")),
        P(2, "¿Cuál es el planeta más grande del sistema solar?", "Júpiter", listOf("Saturno", "Neptuno", "La Tierra")),
        P(2, "¿A qué temperatura hierve el agua al nivel del mar?", "100 ºC", listOf("90 ºC", "120 ºC", "80 ºC")),
        P(2, "¿Qué gas toman las plantas para hacer la fotosíntesis?", "Dióxido de carbono", listOf("Oxígeno", "Nitrógeno", "Hidrógeno")),
        P(2, "¿Cuántos huesos tiene una persona adulta?", "206", listOf("180", "250", "312")),
        P(2, "¿Cuál es el animal terrestre más rápido?", "Guepardo", listOf("León", "Caballo", "Galgo")),
        P(2, "¿Qué órgano bombea la sangre?", "Corazón", listOf("Hígado", "Pulmón", "Riñón")),
        P(2, "¿Qué metal es líquido a temperatura ambiente?", "Mercurio", listOf("Plomo", "Estaño", "Aluminio")),
        P(2, "¿Qué planeta se conoce como el planeta rojo?", "Marte", listOf("Venus", "Mercurio", "Júpiter")),
        P(2, "¿Cuál es la fórmula del agua?", "H2O", listOf("CO2", "O2", "H2O2")),
        P(2, "¿Quién formuló la teoría de la relatividad?", "Albert Einstein", listOf("Isaac Newton", "Galileo Galilei", "Nikola Tesla")),
        P(2, "¿Quién descubrió la penicilina?", "Alexander Fleming", listOf("Louis Pasteur", "Marie Curie", "Santiago Ramón y Cajal")),
        P(2, "¿Cuál es el animal más grande del mundo?", "Ballena azul", listOf("Elefante africano", "Cachalote", "Jirafa")),
        P(2, "¿Cuántas patas tiene una araña?", "8", listOf("6", "10", "12")),
        P(2, "¿En qué unidad se mide la resistencia eléctrica?", "Ohmio", listOf("Voltio", "Amperio", "Vatio")),
        P(2, "¿Qué científico español ganó el Nobel de Medicina en 1906?", "Santiago Ramón y Cajal", listOf("Severo Ochoa", "Isaac Peral", "Gregorio Marañón")),
        P(2, "¿Cuál es el hueso más largo del cuerpo humano?", "Fémur", listOf("Tibia", "Húmero", "Peroné")),
        P(2, "¿Qué tipo de animal es la ballena?", "Mamífero", listOf("Pez", "Reptil", "Anfibio")),
        P(2, "¿Cuál es la estrella más cercana a la Tierra?", "El Sol", listOf("Sirio", "Próxima Centauri", "La Estrella Polar")),
        P(2, "¿A qué velocidad aproximada viaja la luz en el vacío?", "300.000 km/s", listOf("30.000 km/s", "3.000 km/s", "3.000.000 km/s")),
        P(2, "¿Qué gas abunda más en el aire?", "Nitrógeno", listOf("Oxígeno", "Dióxido de carbono", "Argón")),
        P(2, "¿Cuántos cromosomas tiene normalmente una célula humana?", "46", listOf("23", "44", "48")),
        P(2, "¿Qué parte de la planta absorbe el agua del suelo?", "La raíz", listOf("La hoja", "La flor", "El fruto")),
        P(2, "¿Cuál es el símbolo químico del hierro?", "Fe", listOf("Hi", "Ir", "F")),
        P(2, "¿Qué planeta tiene los anillos más vistosos?", "Saturno", listOf("Júpiter", "Urano", "Marte")),
        P(2, "¿Qué tensión hay en los enchufes de una casa en España?", "230 V", listOf("125 V", "110 V", "400 V")),
        P(2, "¿Cuál de estos materiales es el más duro?", "Diamante", listOf("Acero", "Cuarzo", "Granito")),
        P(2, "¿Cuántos corazones tiene un pulpo?", "3", listOf("1", "2", "4")),
        P(2, "¿Qué se mide con un amperímetro?", "La intensidad de corriente", listOf("La tensión", "La resistencia", "La potencia")),

        // DEPORTES
        P(3, "¿Cuántos jugadores tiene en el campo un equipo de fútbol?", "11", listOf("10", "9", "12")),
        P(3, "¿En qué año ganó España su primer Mundial de fútbol?", "2010", listOf("2006", "2014", "2008")),
        P(3, "¿Dónde se jugó el Mundial de fútbol de 2010?", "Sudáfrica", listOf("Alemania", "Brasil", "Japón")),
        P(3, "¿Qué ciudad española organizó los Juegos Olímpicos de 1992?", "Barcelona", listOf("Madrid", "Sevilla", "Valencia")),
        P(3, "¿Cuántos puntos vale un triple en baloncesto?", "3", listOf("2", "4", "1")),
        P(3, "¿Qué tenista ha ganado más veces Roland Garros?", "Rafael Nadal", listOf("Carlos Alcaraz", "Novak Djokovic", "Roger Federer")),
        P(3, "¿Cuántos Roland Garros ganó Rafael Nadal?", "14", listOf("10", "12", "16")),
        P(3, "¿Qué equipo juega en el estadio Benito Villamarín?", "Real Betis", listOf("Sevilla FC", "Málaga CF", "Cádiz CF")),
        P(3, "¿En qué estadio juega el Sevilla FC?", "Ramón Sánchez-Pizjuán", listOf("Benito Villamarín", "La Cartuja", "Nuevo Colombino")),
        P(3, "¿Cuánto dura un partido de fútbol sin prórroga?", "90 minutos", listOf("80 minutos", "100 minutos", "120 minutos")),
        P(3, "¿Qué piloto español fue campeón de Fórmula 1 en 2005 y 2006?", "Fernando Alonso", listOf("Carlos Sainz", "Pedro de la Rosa", "Marc Gené")),
        P(3, "¿En qué deporte destacó Severiano Ballesteros?", "Golf", listOf("Tenis", "Ciclismo", "Motociclismo")),
        P(3, "¿Cuántos Tours de Francia ganó Miguel Induráin?", "5", listOf("3", "4", "6")),
        P(3, "¿En qué deporte se lucha sobre un tatami?", "Judo", listOf("Esgrima", "Bádminton", "Waterpolo")),
        P(3, "¿Cada cuántos años hay Juegos Olímpicos de verano?", "4", listOf("2", "3", "5")),
        P(3, "¿Cuántos jugadores de cada equipo hay en la pista en baloncesto?", "5", listOf("6", "7", "4")),
        P(3, "¿Qué selección ha ganado más Mundiales de fútbol?", "Brasil", listOf("Alemania", "Italia", "Argentina")),
        P(3, "¿En qué deporte se llama «ace» al saque que no se devuelve?", "Tenis", listOf("Fútbol", "Rugby", "Golf")),
        P(3, "¿Cuántos sets hay que ganar para llevarse un partido de voleibol?", "3", listOf("2", "4", "5")),
        P(3, "¿Qué número llevaba Marc Márquez en MotoGP?", "93", listOf("46", "99", "26")),
        P(3, "¿Cuántos hoyos tiene un recorrido normal de golf?", "18", listOf("9", "12", "21")),
        P(3, "¿En qué país nació el rugby?", "Inglaterra", listOf("Francia", "Nueva Zelanda", "Escocia")),
        P(3, "¿Cuánto mide un maratón?", "42,195 km", listOf("40 km", "21,097 km", "50 km")),
        P(3, "¿En qué año ganó España su primera Eurocopa de fútbol?", "1964", listOf("2008", "1984", "2012")),
        P(3, "¿Cuántas Eurocopas de fútbol masculino ha ganado España hasta 2024?", "4", listOf("3", "2", "5")),
        P(3, "¿Cómo se llama la gran carrera ciclista por etapas de España?", "La Vuelta", listOf("El Giro", "El Tour", "La Clásica")),
        P(3, "¿Qué tenista español ganó Wimbledon en 2023 y 2024?", "Carlos Alcaraz", listOf("Rafael Nadal", "David Ferrer", "Pablo Carreño")),
        P(3, "¿En qué deporte se juega con stick y bola sobre hierba?", "Hockey", listOf("Críquet", "Polo", "Golf")),
        P(3, "¿Cuántos jugadores tiene en pista un equipo de balonmano?", "7", listOf("6", "5", "11")),
        P(3, "¿Qué circuito andaluz acoge el Gran Premio de motociclismo?", "Jerez", listOf("Montmeló", "Cheste", "Motorland Aragón")),

        // ARTE Y LETRAS
        P(4, "¿Quién escribió «Don Quijote de la Mancha»?", "Miguel de Cervantes", listOf("Lope de Vega", "Francisco de Quevedo", "Calderón de la Barca")),
        P(4, "¿Quién pintó «Las Meninas»?", "Velázquez", listOf("Goya", "El Greco", "Murillo")),
        P(4, "¿Quién pintó el «Guernica»?", "Picasso", listOf("Dalí", "Miró", "Sorolla")),
        P(4, "¿En qué ciudad nació Picasso?", "Málaga", listOf("Barcelona", "Madrid", "Sevilla")),
        P(4, "¿Quién escribió «Romancero gitano»?", "Federico García Lorca", listOf("Antonio Machado", "Juan Ramón Jiménez", "Rafael Alberti")),
        P(4, "¿Quién escribió «Platero y yo»?", "Juan Ramón Jiménez", listOf("Antonio Machado", "Gustavo Adolfo Bécquer", "Miguel Hernández")),
        P(4, "¿Quién pintó «La Gioconda»?", "Leonardo da Vinci", listOf("Miguel Ángel", "Rafael", "Botticelli")),
        P(4, "¿Quién escribió «Cien años de soledad»?", "Gabriel García Márquez", listOf("Mario Vargas Llosa", "Julio Cortázar", "Pablo Neruda")),
        P(4, "¿Qué pintor sevillano es famoso por sus Inmaculadas?", "Murillo", listOf("Zurbarán", "Valdés Leal", "El Greco")),
        P(4, "¿Quién escribió las «Rimas y leyendas»?", "Gustavo Adolfo Bécquer", listOf("José Zorrilla", "José de Espronceda", "Rosalía de Castro")),
        P(4, "¿En qué museo están «Las Meninas»?", "Museo del Prado", listOf("Museo Reina Sofía", "Museo Thyssen", "Museo del Louvre")),
        P(4, "¿Quién escribió «Romeo y Julieta»?", "William Shakespeare", listOf("Charles Dickens", "Molière", "Oscar Wilde")),
        P(4, "¿Qué arquitecto diseñó la Sagrada Familia?", "Antoni Gaudí", listOf("Santiago Calatrava", "Rafael Moneo", "Lluís Domènech i Montaner")),
        P(4, "¿Qué pintor surrealista tenía un bigote muy famoso?", "Salvador Dalí", listOf("Joan Miró", "Pablo Picasso", "René Magritte")),
        P(4, "¿Quién pintó «Los fusilamientos del 3 de mayo»?", "Goya", listOf("Velázquez", "Sorolla", "El Greco")),
        P(4, "¿Quién escribió «La casa de Bernarda Alba»?", "Federico García Lorca", listOf("Ramón del Valle-Inclán", "Antonio Buero Vallejo", "Jacinto Benavente")),
        P(4, "¿Cómo se llama el campanario de la catedral de Sevilla?", "La Giralda", listOf("La Torre del Oro", "La Torre de la Vela", "La Torre de Comares")),
        P(4, "¿Quién compuso «Las cuatro estaciones»?", "Vivaldi", listOf("Mozart", "Bach", "Beethoven")),
        P(4, "¿Quién escribió «La Odisea»?", "Homero", listOf("Virgilio", "Sófocles", "Platón")),
        P(4, "¿Qué escritor creó a Sherlock Holmes?", "Arthur Conan Doyle", listOf("Agatha Christie", "Edgar Allan Poe", "Charles Dickens")),
        P(4, "¿Qué compositor se quedó sordo y siguió componiendo?", "Beethoven", listOf("Mozart", "Chopin", "Vivaldi")),
        P(4, "¿Quién escribió «Campos de Castilla»?", "Antonio Machado", listOf("Miguel Hernández", "Federico García Lorca", "Miguel de Unamuno")),
        P(4, "¿En qué ciudad está la Mezquita-Catedral?", "Córdoba", listOf("Granada", "Sevilla", "Toledo")),
        P(4, "¿Quién pintó «La noche estrellada»?", "Vincent van Gogh", listOf("Claude Monet", "Paul Cézanne", "Edvard Munch")),
        P(4, "¿Quién esculpió el «David» de Florencia?", "Miguel Ángel", listOf("Donatello", "Bernini", "Rodin")),
        P(4, "¿Quién escribió «El Lazarillo de Tormes»?", "Es anónimo", listOf("Miguel de Cervantes", "Francisco de Quevedo", "Lope de Vega")),
        P(4, "¿Cuál es el premio literario más importante en lengua española?", "Premio Cervantes", listOf("Premio Planeta", "Premio Nadal", "Premio Goya")),
        P(4, "¿Qué arte andaluz es Patrimonio Inmaterial de la Humanidad desde 2010?", "El flamenco", listOf("La jota", "La muñeira", "El chotis")),
        P(4, "¿Quién escribió «El principito»?", "Antoine de Saint-Exupéry", listOf("Julio Verne", "Victor Hugo", "Albert Camus")),
        P(4, "¿Qué pintor valenciano es famoso por la luz de sus playas?", "Joaquín Sorolla", listOf("Ignacio Zuloaga", "Ramón Casas", "Julio Romero de Torres")),

        // OCIO Y COSTUMBRES
        P(5, "¿Cuántas casillas tiene un tablero de ajedrez?", "64", listOf("49", "81", "100")),
        P(5, "¿Qué pieza de ajedrez se mueve solo en diagonal?", "Alfil", listOf("Torre", "Caballo", "Rey")),
        P(5, "¿Cuántas cartas tiene una baraja francesa sin comodines?", "52", listOf("40", "48", "54")),
        P(5, "¿Qué fiesta de Sevilla se celebra con casetas en primavera?", "La Feria de Abril", listOf("El Rocío", "La Velá de Triana", "El Carnaval")),
        P(5, "¿Qué ciudad es famosa por las chirigotas de su Carnaval?", "Cádiz", listOf("Sevilla", "Málaga", "Huelva")),
        P(5, "¿Cuál es el ingrediente principal del gazpacho?", "Tomate", listOf("Pepino", "Pimiento", "Pan")),
        P(5, "¿De qué ciudad es típico el salmorejo?", "Córdoba", listOf("Sevilla", "Jaén", "Almería")),
        P(5, "¿Con qué uva se hace el fino de Jerez?", "Palomino", listOf("Tempranillo", "Garnacha", "Albariño")),
        P(5, "¿Cuántos colores tiene un cubo de Rubik clásico?", "6", listOf("4", "5", "8")),
        P(5, "¿Cuántos jugadores juegan al dominó por parejas?", "4", listOf("2", "3", "6")),
        P(5, "¿Cuál es la romería más famosa de Huelva?", "El Rocío", listOf("La Virgen de la Cabeza", "Valme", "La Virgen de la Cinta")),
        P(5, "¿En qué juego de mesa se compran calles y se construyen casas?", "Monopoly", listOf("Parchís", "Cluedo", "Risk")),
        P(5, "¿Qué plato de arroz con azafrán es típico de Valencia?", "Paella", listOf("Cocido", "Fabada", "Migas")),
        P(5, "¿Cuántos días tiene un año bisiesto?", "366", listOf("365", "364", "367")),
        P(5, "¿Qué instrumento de seis cuerdas es básico en el flamenco?", "Guitarra", listOf("Violín", "Bandurria", "Laúd")),
        P(5, "¿Qué día llegan los Reyes Magos?", "6 de enero", listOf("25 de diciembre", "1 de enero", "2 de febrero")),
        P(5, "¿Cuál es el número más alto de un dado normal?", "6", listOf("5", "8", "12")),
        P(5, "¿Cuántas fichas tiene cada jugador en el parchís?", "4", listOf("3", "5", "6")),
        P(5, "¿Cuántas casillas tiene el juego de la oca?", "63", listOf("50", "64", "100")),
        P(5, "¿Qué dulce navideño se hace con almendra y miel?", "Turrón", listOf("Roscón", "Panettone", "Churros")),
        P(5, "¿Qué es un pestiño?", "Masa frita con miel", listOf("Hojaldre con crema", "Bizcocho de chocolate", "Una galleta de almendra")),
        P(5, "¿Qué día es Nochebuena?", "24 de diciembre", listOf("25 de diciembre", "31 de diciembre", "6 de enero")),
        P(5, "¿Qué baile por parejas es el típico de las ferias andaluzas?", "Sevillanas", listOf("Jota", "Muñeira", "Sardana")),
        P(5, "¿Cuántos jugadores juegan normalmente una partida de mus?", "4", listOf("2", "3", "6")),
        P(5, "¿Qué es el «pescaíto frito»?", "Pescado frito típico de la costa andaluza", listOf("Un guiso de atún", "Marisco cocido", "Pescado al horno")),
        P(5, "¿Cuántos segundos tiene una hora?", "3.600", listOf("360", "6.000", "1.200")),
        P(5, "¿Qué letra tiene el alfabeto español que no tiene el inglés?", "Ñ", listOf("Q", "W", "K")),
        P(5, "¿Cuántas teclas tiene un piano normal?", "88", listOf("76", "61", "100")),
        P(5, "¿De qué fruto sale el aceite más típico de Andalucía?", "La aceituna", listOf("La almendra", "El girasol", "La uva")),
        P(5, "¿Qué provincia es la que más aceite de oliva produce?", "Jaén", listOf("Córdoba", "Sevilla", "Granada"))
    )
}
