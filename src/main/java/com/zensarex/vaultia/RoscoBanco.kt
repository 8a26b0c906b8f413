/*
 * Holds a fixed bank of rosco clues as tab-separated text and serves them grouped by letter. The
 * first call to de parses that text once into Def objects and groups them by their letter column,
 * and later calls reuse the same map. Each Def records whether its answer starts with or only
 * contains the letter, its accepted spellings and the clue text. enunciado builds the prompt shown
 * to the player, and vale checks a typed answer against every accepted spelling through
 * normalizarPalabra. LETRAS gives the letter sequence, and each of its 25 letters has at least one
 * line in the data.
 */
package com.zensarex.vaultia

/**
 * Banco de definiciones del rosco. Cada término tiene una o varias respuestas
 * aceptables (variantes con y sin tilde), separadas por '/'.
 * Las definiciones se agrupan por letra, con varias definiciones por letra.
 */
private const val DATOS = """
A	E	abeja	Insecto que fabrica miel y cera
A	E	almendra	Fruto seco con el que se hace el turrón blando y el duro
A	E	ajedrez	Juego de tablero con rey, dama, torres, alfiles, caballos y peones
A	E	aceituna	Fruto del olivo
A	E	azul	Color del cielo despejado
A	E	avion/avión	Vehículo que vuela con alas y motores y lleva pasajeros
A	E	arbol/árbol	Planta de tronco leñoso que se ramifica a cierta altura
A	E	abanico	Instrumento que se abre y se mueve para darse aire en verano
A	E	alcalde	Persona que preside el ayuntamiento
A	E	agosto	Octavo mes del año
A	E	ancla	Pieza de hierro que se echa al fondo del mar para sujetar un barco
A	E	arco iris/arcoiris	Fenómeno de siete colores que aparece en el cielo cuando llueve con sol
A	E	ajo	Bulbo de olor fuerte formado por dientes, muy usado en la cocina
A	E	aguila/águila	Ave rapaz de gran tamaño y vista muy aguda
B	E	ballena	Mamífero marino enorme que respira por un orificio en la cabeza
B	E	bicicleta	Vehículo de dos ruedas que se mueve con pedales
B	E	bombero	Persona cuyo oficio es apagar incendios
B	E	biblioteca	Lugar donde se guardan libros para leerlos o prestarlos
B	E	barco	Embarcación grande para navegar
B	E	brujula/brújula	Instrumento con una aguja imantada que señala el norte
B	E	botijo	Vasija de barro con asa y pitorro que mantiene fresca el agua
B	E	bellota	Fruto de la encina y del roble
B	E	bandera	Tela con los colores y símbolos de un país
B	E	bocadillo	Pan partido con algo dentro para comer
B	E	buho/búho	Ave nocturna de ojos grandes que ulula
B	E	boligrafo/bolígrafo	Instrumento para escribir con una bolita en la punta y tinta dentro
C	E	caracol	Molusco con concha en espiral que deja un rastro de baba
C	E	cebolla	Hortaliza que hace llorar al cortarla
C	E	cocodrilo	Reptil de grandes mandíbulas que vive en ríos de zonas cálidas
C	E	campana	Instrumento de metal en forma de copa invertida que suena al golpearlo, típico de las iglesias
C	E	castillo	Edificio fortificado con murallas y torres
C	E	corazon/corazón	Órgano que bombea la sangre
C	E	cuchara	Cubierto con el que se toma la sopa
C	E	camello	Mamífero del desierto con dos jorobas
C	E	calcetin/calcetín	Prenda que cubre el pie y parte de la pierna, debajo del zapato
C	E	cartero	Persona que reparte las cartas
C	E	cigüeña/ciguena	Ave de patas largas que anida en campanarios
C	E	cordoba/córdoba	Ciudad andaluza famosa por su Mezquita
D	E	delfin/delfín	Mamífero marino muy inteligente y juguetón
D	E	diccionario	Libro que explica el significado de las palabras por orden alfabético
D	E	dentista	Médico que cuida los dientes
D	E	domingo	Último día de la semana
D	E	dado	Cubo con puntos del uno al seis en sus caras
D	E	diamante	Piedra preciosa muy dura y brillante
D	E	dragon/dragón	Animal fabuloso que echa fuego por la boca
D	E	desierto	Lugar muy seco y con mucha arena donde casi no llueve
D	E	ducha	Chorro de agua para lavarse de pie
D	E	dedo	Cada una de las cinco partes en que termina la mano
D	E	diciembre	Último mes del año
D	E	dulce	Sabor del azúcar y la miel
E	E	elefante	Mamífero muy grande con trompa y colmillos de marfil
E	E	escalera	Serie de escalones para subir o bajar
E	E	espejo	Superficie de cristal que refleja la imagen
E	E	estrella	Astro que brilla con luz propia en el cielo de noche
E	E	enero	Primer mes del año
E	E	esqueleto	Conjunto de los huesos del cuerpo
E	E	escoba	Utensilio para barrer
E	E	ensalada	Plato frío de lechuga, tomate y otras verduras aliñadas
E	E	enfermera	Persona que cuida a los enfermos y ayuda al médico
E	E	erizo	Pequeño mamífero cubierto de púas
E	E	eclipse	Ocultación del Sol o de la Luna por otro astro
E	E	europa	Continente donde está España
F	E	fresa	Fruta roja y pequeña con semillas por fuera
F	E	farola	Poste con una luz para alumbrar la calle
F	E	flamenco	Cante y baile típico de Andalucía, y también un ave rosa
F	E	futbol/fútbol	Deporte de once contra once con un balón y dos porterías
F	E	febrero	Segundo mes del año, el más corto
F	E	fantasma	Espíritu de un muerto que, según las leyendas, se aparece a los vivos
F	E	faro	Torre con una luz potente para guiar a los barcos
F	E	fuego	Calor y luz que se produce al arder algo
F	E	frigorifico/frigorífico/nevera	Electrodoméstico que mantiene fríos los alimentos
F	E	foca	Mamífero marino que vive en zonas frías y aplaude con las aletas
F	E	flor	Parte de la planta con pétalos de colores
F	E	fontanero	Persona que arregla tuberías y grifos
G	E	gato	Animal doméstico que maúlla
G	E	guitarra	Instrumento de seis cuerdas muy usado en el flamenco
G	E	girasol	Planta de flor amarilla que gira siguiendo al sol
G	E	globo	Bolsa de goma que se infla con aire
G	E	granada	Fruta llena de granos rojos y ciudad de la Alhambra
G	E	gazpacho	Sopa fría andaluza de tomate, pepino, pimiento y ajo
G	E	gallina	Ave de corral que pone huevos
G	E	gafas	Cristales con montura que se ponen delante de los ojos para ver mejor
G	E	gorila	El mayor de los monos
G	E	grifo	Llave que deja salir el agua
G	E	guante	Prenda que cubre la mano
G	E	gusano	Animal pequeño, blando y alargado que se arrastra
H	E	helado	Postre frío y cremoso, típico del verano
H	E	hormiga	Insecto pequeño que vive en colonias y trabaja sin parar
H	E	hospital	Edificio donde se cura a los enfermos
H	E	huevo	Lo que pone la gallina
H	E	hielo	Agua congelada
H	E	hoja	Parte verde y plana de las plantas
H	E	helicoptero/helicóptero	Aparato que vuela con hélices encima
H	E	hipopotamo/hipopótamo	Mamífero africano enorme que pasa el día en el agua
H	E	harina	Polvo que sale de moler el trigo y con el que se hace el pan
H	E	huelva	Provincia andaluza donde está Doñana
H	E	hamaca	Red o lona que se cuelga entre dos puntos para tumbarse
H	E	hermano	Hijo de tus mismos padres
I	E	isla	Tierra rodeada de agua por todas partes
I	E	iglesia	Templo cristiano
I	E	iman/imán	Objeto que atrae el hierro
I	E	invierno	Estación más fría del año
I	E	iguana	Reptil verde con una cresta en el lomo
I	E	indio	Habitante de la India
I	E	incendio	Fuego grande que destruye lo que no debería arder
I	E	impresora	Máquina que pasa al papel lo que hay en el ordenador
I	E	italia	País con forma de bota
I	E	idioma	Lengua de un pueblo o nación
I	E	iceberg	Gran masa de hielo que flota en el mar
I	E	insecto	Animal pequeño con seis patas, como la mosca
J	E	jirafa	Animal africano de cuello larguísimo
J	E	jamon/jamón	Pata trasera del cerdo curada, muy apreciada si es ibérica
J	E	jardin/jardín	Terreno con plantas y flores para adornar
J	E	jabon/jabón	Producto para lavarse que hace espuma
J	E	julio	Séptimo mes del año
J	E	jaen/jaén	Provincia andaluza con muchísimos olivos
J	E	jinete	Persona que monta a caballo
J	E	juez	Persona que dicta sentencias en un juicio
J	E	jueves	Cuarto día de la semana
J	E	jarra	Recipiente con asa para servir agua o bebidas
J	E	jaula	Caja con barrotes para encerrar pájaros
J	E	juguete	Objeto con el que juegan los niños
L	E	leon/león	Felino grande con melena, llamado el rey de la selva
L	E	limon/limón	Fruta amarilla y ácida
L	E	luna	Satélite de la Tierra
L	E	lapiz/lápiz	Barrita de madera con mina para escribir o dibujar
L	E	lechuga	Hortaliza de hojas verdes, base de las ensaladas
L	E	libro	Conjunto de hojas impresas y encuadernadas
L	E	lunes	Primer día de la semana
L	E	loro	Ave de colores que puede imitar la voz humana
L	E	lluvia	Agua que cae de las nubes
L	E	lobo	Animal salvaje parecido a un perro grande que aúlla
L	E	lagarto	Reptil de cuatro patas que toma el sol en las piedras
L	E	lavadora	Electrodoméstico que lava la ropa
M	E	mariposa	Insecto de alas grandes y de colores que antes fue oruga
M	E	manzana	Fruta que puede ser roja, verde o amarilla
M	E	medico/médico	Persona que cura las enfermedades
M	E	montaña/montana	Gran elevación del terreno
M	E	murcielago/murciélago	Mamífero que vuela de noche y se cuelga cabeza abajo
M	E	melon/melón	Fruta grande de verano con la carne dulce y muchas pepitas
M	E	mesa	Mueble con patas y tablero para comer o trabajar
M	E	malaga/málaga	Ciudad andaluza de la Costa del Sol
M	E	mono	Animal muy ágil que vive en los árboles y come plátanos
M	E	mochila	Bolsa que se lleva a la espalda
M	E	marzo	Tercer mes del año
M	E	mar	Gran extensión de agua salada
N	E	naranja	Fruta cítrica de la que se hace zumo, muy típica de Sevilla y Valencia
N	E	nube	Masa de vapor de agua que flota en el cielo
N	E	nariz	Parte de la cara con la que olemos
N	E	nieve	Agua helada que cae del cielo en copos blancos
N	E	noviembre	Undécimo mes del año
N	E	nido	Lugar que hacen los pájaros para poner sus huevos
N	E	noche	Tiempo en que no hay luz del sol
N	E	navidad	Fiesta del nacimiento de Jesús, el 25 de diciembre
N	E	nadar	Moverse en el agua sin tocar el fondo
N	E	nuez	Fruto seco de cáscara dura que parece un cerebro
N	E	nevera/frigorifico/frigorífico	Electrodoméstico que guarda fríos los alimentos
N	E	nueve	Número que va después del ocho
Ñ	C	niño/nino	Persona de pocos años
Ñ	C	araña/arana	Animal de ocho patas que teje telas
Ñ	C	uña/una	Parte dura al final de los dedos
Ñ	C	montaña/montana	Elevación grande del terreno
Ñ	C	año/ano	Tiempo de doce meses
Ñ	C	sueño/sueno	Lo que vemos cuando dormimos
Ñ	C	piña/pina	Fruta tropical con corona de hojas
Ñ	C	leña/lena	Madera cortada para el fuego
Ñ	C	cigüeña/ciguena	Ave que hace su nido en los campanarios
Ñ	C	caña/cana	Vaso de cerveza de barril
Ñ	C	baño/bano	Habitación con el váter, el lavabo y la ducha
Ñ	C	otoño/otono	Estación en la que caen las hojas
O	E	oso	Mamífero grande y peludo que hiberna en invierno
O	E	oveja	Animal que da lana y hace «bee»
O	E	ojo	Órgano de la vista
O	E	oreja	Órgano del oído
O	E	ordenador	Máquina para trabajar con programas y navegar por internet
O	E	oro	Metal precioso de color amarillo
O	E	otoño/otono	Estación en la que caen las hojas de los árboles
O	E	octubre	Décimo mes del año
O	E	olivo	Árbol que da aceitunas
O	E	ola	Movimiento del agua del mar que rompe en la orilla
O	E	orquesta	Grupo grande de músicos que tocan juntos
O	E	ombligo	Marca redonda en el centro de la barriga
P	E	perro	Animal doméstico que ladra
P	E	paraguas	Objeto que se abre para no mojarse cuando llueve
P	E	pirata	Ladrón de los mares, a veces con pata de palo y parche
P	E	pinguino/pingüino	Ave que no vuela, vive en el frío y parece ir de esmoquin
P	E	piano	Instrumento musical de teclas blancas y negras
P	E	pan	Alimento hecho con harina, agua, sal y levadura
P	E	panadero	Persona que hace el pan
P	E	plátano/platano	Fruta alargada y amarilla
P	E	pez	Animal que vive en el agua y respira por branquias
P	E	puerta	Abertura con hoja para entrar y salir de una casa
P	E	primavera	Estación en la que florecen las plantas
P	E	paella	Plato de arroz típico de Valencia
Q	E	queso	Alimento que se hace con leche cuajada
Q	E	quince	Número que va después del catorce
Q	E	quijote	Caballero andante de la novela de Cervantes
Q	E	quiosco/kiosco	Puesto de la calle donde se venden periódicos y chucherías
Q	E	quirofano/quirófano	Sala del hospital donde se opera
Q	E	quemadura	Herida que produce el fuego o algo muy caliente
Q	C	esquimal	Habitante de las tierras heladas del norte que vive en iglús
Q	C	mosquito	Insecto que pica y zumba en las noches de verano
Q	C	parque	Lugar con árboles y columpios para pasear y jugar
Q	C	paquete	Envío envuelto que trae el repartidor
Q	C	tranquilo	Que está en calma, sin nervios
Q	C	bosque	Lugar con muchos árboles
R	E	raton/ratón	Animal pequeño que come queso, y aparato del ordenador
R	E	rana	Anfibio verde que croa y salta
R	E	reloj	Aparato que marca la hora
R	E	rosa	Flor con espinas, y también un color
R	E	rey	Monarca de un país
R	E	rio/río	Corriente de agua que desemboca en el mar
R	E	rueda	Pieza redonda que gira para que se mueva un vehículo
R	E	robot	Máquina que hace trabajos de forma automática
R	E	regalo	Lo que se da a alguien en su cumpleaños
R	E	rinoceronte	Animal grande de piel gruesa con uno o dos cuernos en la nariz
R	E	radio	Aparato para escuchar emisoras
R	E	ropa	Prendas para vestirse
S	E	sevilla	Ciudad andaluza de la Giralda y la Feria de Abril
S	E	sol	Estrella que nos da luz y calor
S	E	serpiente	Reptil sin patas que se arrastra
S	E	silla	Mueble para sentarse con respaldo
S	E	sandia/sandía	Fruta grande, verde por fuera y roja por dentro
S	E	sabado/sábado	Sexto día de la semana
S	E	septiembre/setiembre	Noveno mes del año
S	E	sombrero	Prenda para cubrir la cabeza con ala
S	E	submarino	Barco que navega bajo el agua
S	E	sardina	Pez pequeño que se asa en espetos en la playa
S	E	semaforo/semáforo	Luces de colores que regulan el tráfico
S	E	sal	Condimento blanco que se saca del mar
T	E	tortuga	Reptil con caparazón que anda muy despacio
T	E	tomate	Fruto rojo con el que se hace el gazpacho
T	E	tren	Vehículo que va por raíles
T	E	tiburon/tiburón	Pez grande y feroz con muchos dientes
T	E	tijeras	Herramienta de dos hojas para cortar papel o tela
T	E	telefono/teléfono	Aparato para hablar con alguien que está lejos
T	E	toro	Animal con cuernos, macho de la vaca
T	E	trompeta	Instrumento de viento de metal con tres pistones
T	E	tigre	Felino grande con rayas negras
T	E	tenedor	Cubierto con púas para pinchar la comida
T	E	tortilla	Plato de huevo batido, en España muchas veces con patatas
T	E	trigo	Cereal con el que se hace la harina del pan
U	E	uva	Fruto de la vid del que se hace el vino
U	E	unicornio	Caballo fantástico con un cuerno en la frente
U	E	universo	Todo lo que existe: estrellas, planetas y galaxias
U	E	uña/una	Parte dura al final de cada dedo
U	E	uno	Primer número
U	E	urraca	Pájaro blanco y negro al que le gusta llevarse cosas brillantes
U	E	universidad	Lugar donde se estudian carreras
U	E	uniforme	Ropa igual que llevan los de un colegio o un oficio
U	E	urano	Séptimo planeta del sistema solar
U	E	ultimo/último	Que va al final de todos
U	E	usar	Utilizar algo
U	E	ubre	Parte de la vaca de la que se saca la leche
V	E	vaca	Animal que da leche y hace «muu»
V	E	ventana	Abertura en la pared para que entre luz y aire
V	E	verano	Estación más calurosa del año
V	E	vaso	Recipiente para beber
V	E	violin/violín	Instrumento de cuerda que se toca con un arco
V	E	volcan/volcán	Montaña que expulsa lava
V	E	verde	Color de la hierba
V	E	viernes	Quinto día de la semana
V	E	vela	Cilindro de cera con mecha que da luz
V	E	veterinario	Médico de los animales
V	E	vino	Bebida que se hace con uvas
V	E	vaquero	Pantalón de tela azul resistente
X	C	taxi	Coche que te lleva a donde quieras pagando
X	C	examen	Prueba para ver lo que sabe un alumno
X	C	boxeo	Deporte de pelea con guantes en un ring
X	C	saxofon/saxofón	Instrumento de viento de metal muy usado en el jazz
X	C	mexico/méxico	País de los mariachis y los tacos
X	C	extraterrestre	Ser que viene de otro planeta
X	E	xilofono/xilófono	Instrumento de láminas de madera que se tocan con baquetas
X	C	oxigeno/oxígeno	Gas que respiramos
X	C	texto	Conjunto de palabras escritas
X	C	excursion/excursión	Salida al campo o a visitar un lugar
X	C	explorador	Persona que viaja a lugares desconocidos para descubrirlos
X	C	sexto	Que ocupa el lugar número seis
Y	E	yogur	Alimento de leche fermentada que se toma con cuchara
Y	E	yema	Parte amarilla del huevo
Y	E	yate	Barco de lujo para pasear
Y	E	yegua	Hembra del caballo
Y	E	yeso	Material blanco con el que se escayola un hueso roto
Y	C	playa	Orilla del mar con arena
Y	C	rayo	Chispa eléctrica que cae del cielo en las tormentas
Y	C	payaso	Artista del circo con nariz roja que hace reír
Y	C	mayo	Quinto mes del año
Y	C	ayer	El día anterior a hoy
Y	C	leyenda	Historia popular que mezcla verdad y fantasía
Y	C	joya	Adorno valioso de oro, plata o piedras preciosas
Z	E	zapato	Calzado que cubre el pie
Z	E	zanahoria	Hortaliza naranja que comen los conejos
Z	E	zorro	Animal astuto de cola larga y pelo rojizo
Z	E	zumo	Líquido que se saca exprimiendo la fruta
Z	E	zebra/cebra	Animal africano a rayas blancas y negras
Z	E	zapatero	Persona que arregla zapatos
Z	E	zaragoza	Ciudad de la basílica del Pilar
Z	E	zoologico/zoológico/zoo	Lugar donde se pueden ver animales de todo el mundo
Z	C	lapiz/lápiz	Barrita de madera con mina para escribir
Z	C	azucar/azúcar	Producto blanco y dulce para endulzar el café
Z	C	cabeza	Parte del cuerpo donde están los ojos y la boca
Z	C	taza	Recipiente con asa para el café o el té
"""

/**
 * A singleton, so the parsed bank is built once per process and shared by every caller of de;
 * nothing in it changes after parsing.
 */
object RoscoBanco {

    /**
     * In the bank, each instance comes from one data line: letra is the first column, contiene is
     * true only for a "C" flag, respuestas holds the slash-separated spellings in their written
     * order, and texto is the clue. The same word can appear under several letters as separate
     * instances with different flags and orders. For example, "montaña/montana" is a starts-with
     * clue under M and a contains clue under Ñ, and frigorífico is the main answer under F but
     * nevera is the main answer under N. respuesta calls first(), so respuestas must not be empty.
     * Lists built by splitting the data always have at least one element.
     */
    class Def(
        val letra: Char,
        val contiene: Boolean,
        val respuestas: List<String>,
        val texto: String
    ) {
        /** Respuesta principal: la primera de la lista. */
        val respuesta: String get() = respuestas.first()

        /**
         * Accepts a typed answer if it matches any stored spelling, not only the main one. For
         * "avion/avión" that means either spelling is accepted, as long as it normalizes the same
         * as one of the two entries. Both sides go through the same normalizarPalabra call, so the
         * comparison is only as loose as that function makes it.
         */
        fun vale(r: String): Boolean {
            // The input is normalized once here, outside the loop, and that result is then
            // compared against each stored spelling.
            val n = normalizarPalabra(r)
            // The isNotEmpty check rejects any input that normalizes to an empty string before any
            // comparison happens. This means blank or whitespace-only answers fail even if a
            // stored spelling would also normalize to empty. The stored spellings are normalized
            // again on every call rather than cached. any stops at the first match, so duplicate
            // spellings in the list do not change the result.
            return n.isNotEmpty() && respuestas.any { normalizarPalabra(it) == n }
        }

        /**
         * Builds the clue line shown to the player from the letter and the clue text. The prefix
         * signals that the answer only contains the letter somewhere inside it, rather than
         * starting with it.
         */
        fun enunciado(): String {
            // Only contains clues get the prefix. Starts-with clues show the bare letter.
            val prefijo = if (contiene) "Contiene la " else ""
            // Worked examples from the data. The abeja line has flag E and gives "A: Insecto que
            // fabrica miel y cera". The niño line has flag C and gives "Contiene la Ñ: Persona de
            // pocos años". The letter is inserted exactly as stored, in upper case.
            return "$prefijo$letra: $texto"
        }
    }

    /** 25 letras del rosco: el abecedario sin K ni W, con Ñ. */
    const val LETRAS = "ABCDEFGHIJLMNÑOPQRSTUVXYZ"

    /**
     * The map from letter to its definitions, built lazily on the first access through de.
     * Kotlin's default lazy is synchronized, so concurrent first calls parse the text only once.
     * If a data line is malformed, for instance with fewer than four tab-separated fields, the
     * resulting exception is thrown from the first call to de, not when the class loads. Later
     * calls then retry the initializer.
     */
    private val todas: Map<Char, List<Def>> by lazy {
        // trimIndent drops the leading and trailing blank lines that come from the raw string's
        // opening and closing quotes. No indentation is removed, because the data lines start at
        // column zero. The blank-line filter then removes any empty lines that remain, so every
        // line that reaches map has the four tab-separated columns.
        DATOS.trimIndent().lines()
            .filter { it.isNotBlank() }
            .map { linea ->
                val partes = linea.split('\t')
                // Maps the columns in a fixed order: letter, flag, answers, clue. The letter
                // column contributes only its first character, so "Ñ" becomes the key 'Ñ'. Any
                // flag other than exactly "C" counts as starts-with, including "E". The answers
                // keep their slash order, so the first spelling written becomes respuesta. For
                // example, "frigorifico/frigorífico/nevera" yields three spellings with
                // frigorifico as the main one. The clue is only the fourth field, so it must not
                // contain a tab.
                Def(
                    letra = partes[0][0],
                    contiene = partes[1] == "C",
                    respuestas = partes[2].split('/'),
                    texto = partes[3]
                )
            }
            .groupBy { it.letra }
    }

    /**
     * Returns the definitions for one letter in the same order as their lines in the data, because
     * groupBy keeps encounter order within each group. Under Q this puts the six starts-with clues
     * before the six contains clues. Keys are the upper-case characters from the data, so a letter
     * with no lines returns an empty list rather than null. That covers 'K', 'W' and lower-case
     * 'a' alike, so callers should pass characters from LETRAS.
     */
    fun de(l: Char): List<Def> = todas[l].orEmpty()
}
