package com.zensarex.vaultia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.UUID

/**
 * Los juegos de la aplicación: las partidas guardadas, el estado de cada
 * juego, los mensajes que se mandan por el chat para jugar y los textos
 * que se muestran de cada partida.
 */
object Juegos {

    const val TIPO = "partida"
    /** Versión de los juegos que viaja en los retos y en las aceptaciones. */
    const val MOTOR = 52
    /** Segundos sin jugar tras los que se pasa el turno. */
    const val SALTO_SEG = 60L
    /** Tipo de las hojas de resultado guardadas en el cofre. */
    const val RESULTADO = "resultado"

    const val LADO = 10

    val NOMBRES = linkedMapOf(
        "parchis" to "Parchís",
        "oca" to "La oca",
        "fincas" to "Fincas (comprar calles)",
        "domino" to "Dominó",
        "colores" to "Colores (cartas)",
        "brisca" to "Brisca",
        "tute" to "Tute",
        "chinchon" to "Chinchón",
        "dados" to "Póker de dados",
        "rosco" to "Rosco de palabras",
        "stop" to "Stop",
        "billar" to "Billar (bola 8)",
        "minas" to "Buscaminas (mitad y mitad)",
        "dif" to "Encuentra las diferencias",
        "solitario" to "Solitario (duelo)",
        "escoba" to "Escoba (la del 15)",
        "dibujo" to "Dibuja y adivina",
        "ahorcado" to "El ahorcado",
        "burbujas" to "Burbujas (en tiempo real)",
        "saber" to "Sabelotodo (preguntas)",
        "ajedrez" to "Ajedrez",
        "damas" to "Damas",
        "flota" to "Hundir la flota",
        "cuatro" to "Cuatro en raya",
        "tres" to "Tres en raya"
    )

    /** Icono de cada juego. */
    val ICONOS = mapOf(
        "tres" to "❌", "cuatro" to "🔴", "flota" to "🚢", "parchis" to "🎲",
        "oca" to "🦢", "colores" to "🃏", "saber" to "❓", "domino" to "🁫",
        "damas" to "⚫", "ajedrez" to "♞", "fincas" to "🏘️", "ahorcado" to "🪢",
        "brisca" to "🎴", "tute" to "👑", "chinchon" to "🔗", "dados" to "🎰",
        "rosco" to "🔤", "stop" to "✋", "billar" to "🎱", "minas" to "💣",
        "dif" to "🔍", "solitario" to "🃏", "escoba" to "🧹",
        "dibujo" to "🎨", "burbujas" to "🫧"
    )

    /** Los que usan azar compartido entre los jugadores. */
    val AZAR = setOf(
        "parchis", "oca", "colores", "saber", "domino", "fincas", "ahorcado",
        "brisca", "tute", "chinchon", "dados", "rosco", "stop", "billar", "minas", "dif",
        "solitario", "escoba", "dibujo"
    )

    /** Los que aceptan más de dos sentados. */
    val VARIOS = setOf(
        "parchis", "oca", "fincas", "domino", "colores", "saber", "brisca", "tute",
        "chinchon", "dados", "rosco", "stop", "billar", "dif", "solitario", "escoba", "dibujo",
        "burbujas"
    )

    /** Los que pasan el turno a quien tarda demasiado en jugar. */
    val SALTO = setOf(
        "parchis", "oca", "fincas", "colores", "brisca", "tute", "chinchon",
        "dados", "billar", "escoba"
    )

    /** Los que se juegan todos a la vez, sin turnos. */
    val SIMULTANEOS = setOf("rosco", "stop", "minas", "dif", "solitario", "dibujo")

    /** Los que se juegan a varias rondas hasta una meta. */
    val CON_META = setOf("saber", "chinchon", "stop", "escoba", "burbujas", "dibujo")

    /** Los que se pueden jugar por parejas (cuatro, cruzadas). */
    val CON_PAREJAS = setOf("parchis", "oca", "domino", "brisca", "tute", "billar")

    /** Los largos de los barcos de la flota. */
    val BARCOS = listOf(5, 4, 3, 3, 2)

    // El almacén y la cuenta con que se juega en este hilo. Lo deja puesto
    // "comoOtro" mientras dura la llamada.
    private val otro = ThreadLocal<Pair<MutableMap<String, JSONObject>, Int>?>()
    fun yoActual() = otro.get()?.second ?: Social.yo

    fun <T> comoOtro(almacen: MutableMap<String, JSONObject>, cuenta: Int, f: () -> T): T {
        val anterior = otro.get()
        otro.set(almacen to cuenta)
        try {
            return f()
        } finally {
            otro.set(anterior)
        }
    }

    /** Todas las partidas guardadas. */
    private fun todas(): List<JSONObject> =
        otro.get()?.first?.values?.toList()
            ?: (Cofre.items(TIPO) + Maquina.mias.values)

    fun nombre(juego: String) = NOMBRES[juego] ?: "Juego"

    /** Colores para hasta seis jugadores. */
    val COLORES6 = intArrayOf(
        0xFFFBC02D.toInt(), // amarillo
        0xFF1E88E5.toInt(), // azul
        0xFFE53935.toInt(), // rojo
        0xFF43A047.toInt(), // verde
        0xFF8E24AA.toInt(), // morado
        0xFFFB8C00.toInt()  // naranja
    )

    /** Las ocho líneas que puntúan, por índices del tablero de nueve. */
    private val LINEAS3 = listOf(
        intArrayOf(0, 1, 2), intArrayOf(3, 4, 5), intArrayOf(6, 7, 8),
        intArrayOf(0, 3, 6), intArrayOf(1, 4, 7), intArrayOf(2, 5, 8),
        intArrayOf(0, 4, 8), intArrayOf(2, 4, 6)
    )

    /** Los mensajes que se están enviando ahora mismo, para no mandarlos dos veces. */
    private val enviando: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    fun guardarPartida(c: Context, p: JSONObject) = guardar(c, p)

    /** Las partidas de un chat o de todos, de la más nueva a la más vieja. Copias, como [partida]. */
    fun partidas(conv: Int? = null): List<JSONObject> = todas()
        .filter { conv == null || it.optInt("conv") == conv }
        .sortedByDescending { it.optLong("creada") }.map(::copiaJ)

    /** La partida en la que ya estás: en juego, colocando los barcos o con
     *  un reto pendiente. Solo una a la vez. */
    fun enPartida(excepto: String? = null): JSONObject? = partidas().firstOrNull {
        it.optString("id") != excepto && it.optInt("conv") != -1 &&
            when (it.optString("fase")) {
                "reto" -> it.optInt("yo") == 0 || it.optBoolean("acepte")
                "juego" -> sigoJugando(it)
                "colocando" -> true
                else -> false
            }
    }

    /** Un reto mío del mismo juego y con los mismos jugadores que aún no
     *  ha aceptado nadie. */
    fun revanchaCruzada(p: JSONObject): JSONObject? = partidas(p.optInt("conv")).firstOrNull {
        it.optString("id") != p.optString("id") && it.optString("fase") == "reto" &&
            it.optInt("yo") == 0 && it.optString("juego") == p.optString("juego") &&
            (it.optJSONArray("acep")?.length() ?: 0) == 0 &&
            jugadores(it).toSet() == jugadores(p).toSet()
    }

    /** La partida está en juego y no te has retirado ni has quedado fuera. */
    fun sigoJugando(p: JSONObject): Boolean =
        p.optString("fase") == "juego" && !p.optBoolean("retirado") &&
            runCatching { estado(p).optJSONArray("fuera")?.let { a ->
                (0 until a.length()).map { a.optInt(it) } } }
                .getOrNull().orEmpty().let { it.contains(p.optInt("yo")) }.not()

    /** "Parchís con Ana" o "Parchís con Ana y Luis": lo que se escribe en
     *  los avisos y en las notificaciones. */
    fun dondeTexto(p: JSONObject): String =
        nombre(p.optString("juego")).substringBefore(" (") + " con " + rivalesTexto(p)

    /** Una copia de la partida guardada: el hilo que aplica una jugada cambia la suya mientras la pantalla pinta otra. */
    fun partida(id: String?) = todas().firstOrNull { it.optString("id") == id }?.let(::copiaJ)

    private fun guardar(c: Context, p: JSONObject) {
        otro.get()?.let {
            it.first[p.optString("id")] = JSONObject(p.toString())
            return
        }
        // Las partidas contra la máquina se guardan aparte.
        if (p.optInt("conv") == -1) {
            Maquina.mias[p.optString("id")] = JSONObject(p.toString())
            Maquina.cambiado()
            apuntarResultado(c, p, Maquina.nivel)
            return
        }
        Cofre.poner(c, "items", JSONObject(p.toString()))
        apuntarResultado(c, p)
    }

    /** En cuanto una partida termina, se guarda una hoja con su resultado. */
    fun apuntarResultado(c: Context, p: JSONObject, maquina: Int = -1) {
        if (p.optString("fase") != "fin") return
        val id = "res-" + p.optString("id")
        if (Cofre.item(id) != null) return
        val jug = jugadores(p)
        val fin = fin(p)
        // Sin ganadores si hay empate; por parejas, los dos del equipo.
        val ganan = JSONArray()
        if (!esEmpate(p) && fin in jug.indices) {
            ganan.put(jug[fin])
            if (parejas(p)) ganan.put(jug[(fin + 2) % 4])
        }
        Cofre.poner(c, "items", JSONObject().put("id", id).put("tipo", RESULTADO)
            .put("juego", p.optString("juego")).put("jug", JSONArray(jug))
            .put("ganan", ganan).put("cuando", p.optLong("creada", System.currentTimeMillis()))
            .also { if (maquina >= 0) it.put("maquina", maquina) })
    }

    /** El resumen de una partida con rivales: quiénes, qué juego, cómo va
     *  y, al acabar, quién gana y el marcador. */
    fun informe(p: JSONObject): JSONObject? {
        val fase = p.optString("fase")
        if (fase != "juego" && fase != "fin") return null
        val jug = jugadores(p)
        if (jug.size < 2 || p.optInt("conv") <= 0) return null
        val j = JSONObject().put("pid", p.optString("id"))
            .put("juego", p.optString("juego")).put("conv", p.optInt("conv"))
            .put("jug", JSONArray(jug)).put("estado", fase)
            .put("empezada", p.optLong("creada", System.currentTimeMillis()) / 1000)
        if (parejas(p)) j.put("parejas", true)
        if (fase == "fin") {
            val fin = fin(p)
            val ganan = JSONArray()
            when { esEmpate(p) -> j.put("empate", true)
                   fin in jug.indices -> { ganan.put(jug[fin])
                       if (parejas(p)) ganan.put(jug[(fin + 2) % 4]) } }
            j.put("ganan", ganan)
            try {
                if (pulsador(p)) {
                    val s = estado(p)
                    return j.put("detalle", "A ${Saber.meta(s)} puntos: " +
                        (0 until Saber.jugadores(s)).joinToString("-") { Saber.puntos(s, it).toString() })
                }
                val s = estado(p)
                when (p.optString("juego")) {
                    "billar" -> return j.put("detalle", "${s.optInt("tiros")} tiros · " +
                        "quedaban lisas ${Billar.quedan(s, "lisas").size}, rayadas ${Billar.quedan(s, "rayadas").size}")
                    "tute", "brisca" -> {
                        val txt = if (s.optBoolean("par"))
                            "Puntos: ${Brisca.puntosEquipo(s, 0)}-${Brisca.puntosEquipo(s, 1)}"
                        else "Puntos: " + (0 until Brisca.jugadores(s)).joinToString(
                                 "-") { Brisca.puntosEquipo(s, it).toString() }
                        return j.put("detalle", txt)
                    }
                    "chinchon" -> return j.put("detalle", "A ${Chinchon.tope(s)} · puntos: " +
                        (0 until Chinchon.jugadores(s)).joinToString("-") { s.optJSONArray("pts")
                            ?.optInt(it).toString() } + " · ${s.optInt("ronda")} rondas")
                    "stop" -> return j.put("detalle", "${Stop.rondas(s)} rondas · puntos: " +
                        (0 until Stop.jugadores(s)).joinToString("-") { Stop.puntos(s, it).toString() })
                    "dados" -> return j.put("detalle", "Puntos: " +
                        (0 until PokerDados.jugadores(s)).joinToString("-") { PokerDados.total(s, it).toString() })
                    "rosco" -> return j.put("detalle", "Aciertos: " +
                        (0 until Rosco.jugadores(s)).joinToString("-") { Rosco.aciertos(s, it).toString() })
                    "minas" -> return j.put("detalle", "Puntos: " + Minas.puntos(s, 0) + "-" +
                        Minas.puntos(s, 1) + " · casillas " + Minas.abiertasSeguras(s, 0) +
                        "-" + Minas.abiertasSeguras(s, 1))
                    "dif" -> return j.put("detalle", "Encontradas: " +
                        (0 until Diferencias.jugadores(s)).joinToString("-") { Diferencias.cuantas(s, it).toString() })
                    "solitario" -> return j.put("detalle", "Cartas subidas: " +
                        (0 until Solitario.jugadores(s)).joinToString("-") { Solitario.subidas(s, it).toString() })
                    "escoba" -> return j.put("detalle", "A ${Escoba.meta(s)} · puntos: " +
                        (0 until Escoba.jugadores(s)).joinToString("-") { Escoba.puntos(s, it).toString() } +
                        " · ${s.optInt("ronda") + 1} rondas")
                    "burbujas" -> return Burbujas.clasificacion(p)?.let {
                        j.put("detalle", Burbujas.resumen(p.optInt("meta")) + " · $it") } ?: j
                    "dibujo" -> return j.put("detalle", "Puntos: " +
                        (0 until Dibujo.jugadores(s)).joinToString("-") { Dibujo.puntos(s, it).toString() })
                }
            } catch (e: Exception) {
                Fallos.anotar(e)
            }
        }
        return j
    }

    /** Apunta el resultado de las partidas acabadas que aún no lo tienen. */
    fun apuntarAntiguas(c: Context) {
        partidas().filter { it.optString("fase") == "fin" &&
            Cofre.item("res-" + it.optString("id")) == null }
            .forEach { apuntarResultado(c, it) }
    }

    /** Partidas ganadas, perdidas y jugadas contra un rival. */
    class Marcador(val mias: Int, val suyas: Int, val total: Int)

    /** El tuyo contra este rival en este juego, según los resultados
     *  guardados. */
    fun caraACara(juego: String, rival: Int): Marcador {
        val mias = Social.yo
        var d = 0; var p = 0; var total = 0
        for (r in Cofre.items(RESULTADO)) {
            if (r.optString("juego") != juego) continue
            val jug = r.optJSONArray("jug") ?: continue
            val est = (0 until jug.length()).map { jug.optInt(it) }
            if (mias !in est || rival !in est) continue
            val ganan = r.optJSONArray("ganan")
                ?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty()
            total++
            if (mias in ganan && rival !in ganan) d++
            else if (rival in ganan && mias !in ganan) p++
        }
        return Marcador(d, p, total)
    }

    /** Deja en el cofre solo las 30 partidas acabadas o rechazadas más
     *  recientes. */
    private fun recortar(c: Context) {
        Cofre.items(TIPO)
            .filter { it.optString("fase") in setOf("fin", "rechazada") }
            .sortedByDescending { it.optLong("creada") }
            .drop(30)
            .forEach { Cofre.quitar(c, "items", it.optString("id")) }
    }

    // ------------------------------------------------------------------
    // Lo que guarda el estado de cada juego y la regla de las casillas.
    // ------------------------------------------------------------------

    /** Quién ha ganado, o -1 si aún no hay final. */
    fun fin(p: JSONObject): Int =
        p.optJSONObject("s")?.optInt("fin", -1) ?: -1

    fun turno(p: JSONObject): Int = estado(p).optInt("turno", 0)

    fun meToca(p: JSONObject): Boolean =
        p.optString("fase") == "juego" && turno(p) == p.optInt("yo") &&
            !p.optBoolean("retirado")

    fun estadoInicial(juego: String): JSONObject = when (juego) {
        "cuatro" -> JSONObject().put("tab", " ".repeat(42)).put("turno", 0)
            .put("fin", -1)
        "ajedrez" -> Ajedrez.inicial()
        "tres" -> JSONObject().put("tab", " ".repeat(9)).put("turno", 0).put("fin", -1)
        "damas" -> Damas.inicial()
        "flota" -> JSONObject().put("d0", JSONArray()).put("d1", JSONArray())
            .put("turno", 0).put("fin", -1)
        else -> JSONObject().put("turno", 0).put("fin", -1)
    }

    private fun inicialConSemilla(
        juego: String, sem: String, n: Int, par: Boolean, rondas: Int = 40, meta: Int = -1
    ): JSONObject = when (juego) {
        "oca" -> Oca.inicial(sem, n, par)
        "colores" -> Colores.inicial(sem, n)
        "ahorcado" -> Ahorcado.inicial(sem)
        "brisca" -> Brisca.inicial(sem, n, par, false)
        "tute" -> Brisca.inicial(sem, n, par, true)
        "chinchon" -> Chinchon.inicial(sem, n, meta)
        "dados" -> PokerDados.inicial(sem, n)
        "rosco" -> Rosco.inicial(sem, n)
        "stop" -> Stop.inicial(sem, n, meta)
        "billar" -> Billar.inicial(sem, n, par)
        "minas" -> Minas.inicial(sem, n)
        "dif" -> Diferencias.inicial(sem, n, meta - 1)
        "solitario" -> Solitario.inicial(sem, n)
        "escoba" -> Escoba.inicial(sem, n, meta)
        "dibujo" -> Dibujo.inicial(sem, n, meta)
        "fincas" -> Fincas.inicial(sem, n, rondas)
        "parchis" -> Parchis.inicial(sem, n, par)
        "saber" -> Saber.inicialPulsador(sem, n, meta)
        else -> Domino.inicial(sem, n, par)
    }

    private fun rendirVarios(juego: String, s: JSONObject, j: Int, n: Int, par: Boolean): JSONObject {
        if (s.has("sem")) return when (juego) {
            "oca" -> Oca.rendir(s, j)
            "colores" -> Colores.rendir(s, j)
            "brisca" -> Brisca.rendir(s, j)
            "tute" -> Brisca.rendir(s, j)
            "billar" -> Billar.rendir(s, j)
            "dados" -> PokerDados.rendir(s, j)
            "rosco" -> Rosco.rendir(s, j)
            "dif" -> Diferencias.rendir(s, j)
            "solitario" -> Solitario.rendir(s, j)
            "escoba" -> Escoba.rendir(s, j)
            "dibujo" -> Dibujo.rendir(s, j)
            "fincas" -> Fincas.rendir(s, j)
            "domino" -> Domino.rendir(s, j)
            "saber" -> Saber.rendirPulsador(s, j)
            "chinchon" -> Chinchon.rendir(s, j)
            "stop" -> Stop.rendir(s, j)
            else -> Parchis.rendir(s, j)
        }
        // Sin semilla todavía: se apunta la retirada en el propio estado.
        val o = JSONObject(s.toString())
        val fuera = o.optJSONArray("fuera") ?: JSONArray().also { o.put("fuera", it) }
        val ya = (0 until fuera.length()).map { fuera.getInt(it) }.toMutableSet()
        if (j in ya) return o
        // En parejas, si se rinde uno, gana la otra pareja.
        if (par && n == 4) {
            val gan = (j + 1) % 4
            return o.put("fin", gan).put("ganan", JSONArray(listOf(gan, (gan + 2) % 4)))
                .put("turno", -1).put("ult", JSONObject().put("j", j).put(
                    "ev", "Se rinde: gana la otra pareja."))
        }
        fuera.put(j)
        ya.add(j)
        val quedan = (0 until n).filter { it !in ya }
        if (quedan.size <= 1) {
            o.put("fin", quedan.firstOrNull() ?: -1).put("turno", -1)
        } else if (o.optInt("turno") == j) {
            // Si le tocaba al que se va, el turno pasa al siguiente que siga dentro.
            var t = j
            do { t = (t + 1) % n } while (t in ya)
            o.put("turno", t)
        }
        return o.put("ult", JSONObject().put("j", j)
                .put("ev", "Se retira de la partida."))
    }

    fun maxJugadores(juego: String): Int =
        if (juego in setOf("saber", "dados", "rosco", "stop", "dif", "solitario",
                "dibujo", "burbujas", "fincas"))
            6 else 4

    /** El Sabelotodo en modo pulsador. */
    fun pulsador(p: JSONObject): Boolean =
        p.optString("juego") == "saber" && Saber.pulsador(estado(p))

    // ------------------------------------------------------------------
    // Los sentados a la mesa: quién, en qué sitio, y de dónde sale el
    // azar compartido.
    // ------------------------------------------------------------------

    /** Los sentados, en sus sitios. */
    fun jugadores(p: JSONObject): List<Int> {
        val arr = p.optJSONArray("jug")
        if (arr != null) return (0 until arr.length()).map { arr.getInt(it) }
        return if (p.optInt("yo") == 0) listOf(yoActual(), p.optInt("rival"))
            else listOf(p.optInt("rival"), yoActual())
    }

    /** El nombre de quien se sienta en un sitio, para las frases de la mesa. */
    fun nombreJugador(p: JSONObject, i: Int): String {
        if (i == p.optInt("yo")) return "Tú"
        p.optJSONArray("nom")?.optString(i, "")?.takeIf { it.isNotEmpty() }?.let { return it }
        return p.optString("rivalNombre")
    }

    /** "Ana" o "Ana y Luis", para los carteles de la lista y la cabecera. */
    fun rivalesTexto(p: JSONObject): String {
        val otros = jugadores(p).indices.filter { it != p.optInt("yo") }
            .map { nombreJugador(p, it) }
        return when (otros.size) {
            0, 1 -> otros.firstOrNull().orEmpty()
            else -> otros.dropLast(1).joinToString(", ") + " y " + otros.last()
        }
    }

    /** Empate: solo entre dos, cuando el final vale 2. */
    fun esEmpate(p: JSONObject): Boolean =
        fin(p) == 2 && (p.optString("juego") !in VARIOS || jugadores(p).size == 2)

    /** Por parejas: hacen falta cuatro sentados. */
    fun parejas(p: JSONObject): Boolean = p.optBoolean("parejas") && jugadores(p).size == 4

    /** El de enfrente. */
    fun companeroTexto(p: JSONObject): String = nombreJugador(p, (p.optInt("yo") + 2) % 4)

    /** Si mi equipo se lleva esta. */
    fun heGanado(p: JSONObject): Boolean {
        val fin = fin(p)
        return fin == p.optInt("yo") || (parejas(p) &&
            fin >= 0 && (fin + 2) % 4 == p.optInt("yo"))
    }

    /** La semilla del azar compartido, o null si aún falta algún número. */
    fun semilla(p: JSONObject): String? {
        p.optJSONObject("s")?.takeIf { it.has("sem") }?.let { return it.optString("sem") }
        val yo = p.optInt("yo")
        val sds = p.optJSONObject("sds")
        // Si quien reta ya está fuera y no llegó a mandar su número, no se
        // espera por él.
        val callado = yo != 0 && p.optString("sd0").isEmpty() &&
            p.optJSONObject("s")?.optJSONArray("fuera")?.let { a ->
                (0 until a.length()).any { a.optInt(it) == 0 } } ?: false
        // Un número por sitio: el mío, el de quien reta y los de quienes aceptaron.
        val partes = jugadores(p).indices.map { i ->
            if (i == yo) p.optString("sd")
            else if (i == 0 && callado) "fuera"
            else if (i == 0) p.optString("sd0")
            else {
                val n = (sds?.optString(i.toString(), ""))?.takeIf { it.isNotEmpty() }
                    ?: if (i == 1) p.optString("sd1") else ""
                n
            }
        }
        return if (partes.all { it.isNotEmpty() }) Azar.semilla(partes) else null
    }

    /** El estado del juego, con su azar compartido ya resuelto. */
    fun estado(p: JSONObject): JSONObject {
        val guardado = p.optJSONObject("s") ?: estadoInicial(p.optString("juego"))
        if (p.optString("juego") !in AZAR || guardado.has("sem")) return guardado
        val sem = semilla(p) ?: return guardado
        val juego = p.optString("juego")
        val n = jugadores(p).size
        val par = p.optBoolean("parejas")
        var s = inicialConSemilla(juego, sem, n, par,
            p.optInt("rondas", 40), p.optInt("meta", -1))
        // Si la partida ya acabó, se conserva el final.
        if (guardado.optInt("fin", -1) >= 0 && guardado.has("ganan"))
            return s.put("fin", guardado.optInt("fin"))
                .put("ganan", guardado.optJSONArray("ganan"))
                .put("turno", -1).put("ult", guardado.optJSONObject("ult"))
        val fuera = guardado.optJSONArray("fuera")
        if (fuera != null) for (i in 0 until fuera.length()) s = rendirVarios(juego, s, fuera.getInt(i), n, par)
        return s
    }

    // ------------------------------------------------------------------
    // Aplicar una jugada: casilla en los juegos de tablero, objeto o
    // entero en el resto. Si no cumple las reglas, devuelve null.
    // ------------------------------------------------------------------

    fun aplicarJuego(juego: String, s: JSONObject, jugador: Int, m: Any?, n: Int): JSONObject? =
        try {
            when (juego) {
                "parchis" -> Parchis.aplicar(s, jugador, m as JSONObject, n)
                "oca" -> Oca.aplicar(s, jugador, m as? JSONObject ?: JSONObject(), n)
                "dados" -> PokerDados.aplicar(s, jugador, m as JSONObject)
                "colores" -> Colores.aplicar(s, jugador, m as JSONObject, n)
                "fincas" -> Fincas.aplicar(s, jugador, m as JSONObject, n)
                "domino" -> Domino.aplicar(s, jugador, m as JSONObject, n)
                "brisca", "tute" -> Brisca.aplicar(s, jugador, m as JSONObject)
                "chinchon" -> Chinchon.aplicar(s, jugador, m as JSONObject)
                "saber" -> Saber.aplicar(s, jugador, m as JSONObject, n)
                "billar" -> Billar.aplicar(s, jugador, m as JSONObject)
                "ahorcado" -> Ahorcado.aplicar(s, jugador, m as JSONObject)
                "escoba" -> Escoba.aplicar(s, jugador, m as JSONObject)
                "ajedrez" -> Ajedrez.aplicar(s, jugador, m as JSONObject)
                "damas" -> Damas.aplicar(s, jugador, m as JSONObject)
                "cuatro", "tres" -> aplicar(juego, s, jugador, (m as? Number)?.toInt() ?: -1)
                else -> null
            }
        } catch (e: Exception) {
            null
        }

    fun ficha(juego: String, jugador: Int): Char = when (juego) {
        "tres" -> if (jugador == 0) 'X' else 'O'
        else -> if (jugador == 0) 'R' else 'A'
    }

    /** Pone la ficha del jugador y devuelve el tablero o null si no vale. */
    fun aplicar(juego: String, s: JSONObject, jugador: Int, m: Int): JSONObject? {
        if (s.optInt("fin", -1) >= 0 || s.optInt("turno") != jugador) return null
        val tab = StringBuilder(s.optString("tab"))
        val casilla: Int
        if (juego == "tres") {
            if (m !in 0..8 || tab[m] != ' ') return null
            casilla = m
        } else {
            if (m !in 0..6) return null
            val f = (5 downTo 0).firstOrNull { tab[it * 7 + m] == ' ' } ?: return null
            casilla = f * 7 + m
        }
        tab[casilla] = ficha(juego, jugador)
        val o = JSONObject().put("tab", tab.toString()).put("turno", 1 - jugador)
            .put("fin", -1).put("ultima", casilla)
        val linea = if (juego == "tres")
            LINEAS3.firstOrNull { l -> l.all { tab[it] == ficha(juego, jugador) } }
        else linea4(tab, casilla)
        if (linea != null)
            o.put("fin", jugador).put("linea", JSONArray(linea.toList())).put("turno", -1)
        else if (tab.none { it == ' ' })
            o.put("fin", 2).put("turno", -1)
        return o
    }

    /** Las cuatro en raya contando desde la ficha recién puesta. */
    private fun linea4(tab: CharSequence, casilla: Int): IntArray? {
        val f0 = casilla / 7
        val c0 = casilla % 7
        val pieza = tab[casilla]
        for ((df, dc) in listOf(0 to 1, 1 to 0, 1 to 1, 1 to -1)) {
            val celdas = mutableListOf(casilla)
            for (sentido in listOf(1, -1)) {
                var f = f0 + df * sentido
                var c = c0 + dc * sentido
                while (f in 0..5 && c in 0..6 && tab[f * 7 + c] == pieza) {
                    celdas += f * 7 + c
                    f += df * sentido
                    c += dc * sentido
                }
            }
            if (celdas.size >= 4) return celdas.sorted().toIntArray()
        }
        return null
    }

    // ------------------------------------------------------------------
    // Hundir la flota: el tablero queda atado a una huella hasta el final
    // y cada tiro viaja solo. Al acabar, se enseña el tablero para
    // comprobar que estaba quieto: que no se solapa, no sale del campo,
    // no le falta ningún barco y no mintió sobre las celdas tocadas.
    // ------------------------------------------------------------------

    /** Un despliegue al azar. Se reintenta si un barco toca a otro. */
    fun tableroAzar(): String {
        val rnd = SecureRandom()
        while (true) {
            val ocupadas = HashSet<Int>()
            val barcos = JSONArray()
            for (largo in BARCOS) {
                var puesto = false
                for (intento in 0 until 200) {
                    val horiz = rnd.nextBoolean()
                    val f0 = rnd.nextInt(if (horiz) 11 - largo else LADO)
                    val c0 = rnd.nextInt(if (horiz) LADO else 11 - largo)
                    val celdas = (0 until largo).map { if (horiz) f0 + it to c0 else f0 to c0 + it }
                    val vecinas = celdas.flatMap { (f, c) ->
                        (-1..1).flatMap { df -> (-1..1).map { dc -> (f + df) * 100 + c + dc } } }
                    if (vecinas.any { it in ocupadas }) continue
                    celdas.forEach { ocupadas += it.first * 100 + it.second }
                    barcos.put(JSONArray(celdas.map { JSONArray().put(it.first).put(it.second) }))
                    puesto = true
                    break
                }
                if (!puesto) break
            }
            if (barcos.length() == BARCOS.size) return barcos.toString()
        }
    }

    /** Los barcos de un tablero: cada uno, la lista de sus celdas. */
    fun barcos(tab: String): List<List<Pair<Int, Int>>> = try {
        val a = JSONArray(tab)
        (0 until a.length()).map { i ->
            val b = a.getJSONArray(i)
            (0 until b.length()).map { b.getJSONArray(it).let { c -> c.getInt(0) to c.getInt(1) } }
        }
    } catch (e: Exception) { emptyList() }

    /** Que el despliegue tenga los barcos de la flota, dentro del campo,
     *  sin solaparse y cada uno en línea recta. */
    fun tableroValido(tab: String): Boolean {
        val lista = barcos(tab)
        if (lista.map { it.size }.sorted() != BARCOS.sorted()) return false
        val todas = lista.flatten()
        if (todas.toSet().size != todas.size) return false
        if (todas.any { (f, c) -> f !in 0..9 || c !in 0..9 }) return false
        return lista.all { b ->
            val fs = b.map { it.first }.sorted()
            val cs = b.map { it.second }.sorted()
            (fs.toSet().size == 1 && cs.zipWithNext().all { (x, y) -> y == x + 1 }) ||
                (cs.toSet().size == 1 && fs.zipWithNext().all { (x, y) -> y == x + 1 })
        }
    }

    /** Lo que responde un tablero honesto a un tiro. */
    fun resultado(tab: String, x: Int, y: Int, anteriores: List<Pair<Int, Int>>): String {
        val barco = barcos(tab).firstOrNull { (x to y) in it } ?: return "a"
        return if ((anteriores + (x to y)).toSet().containsAll(barco)) "h${barco.size}" else "t"
    }

    /** Los tiros de uno, con su respuesta. "?" mientras no ha llegado. */
    fun disparos(s: JSONObject, jugador: Int): List<Triple<Int, Int, String>> {
        val arr = s.optJSONArray("d$jugador") ?: return emptyList()
        return (0 until arr.length()).map {
            val t = arr.getJSONArray(it)
            Triple(t.getInt(0), t.getInt(1), t.optString(2, "?"))
        }
    }

    /** ¿Han recibido tiro todas las celdas de todos los barcos? */
    fun hundidaEntera(tab: String, recibidos: List<Pair<Int, Int>>): Boolean {
        val vistos = recibidos.toSet()
        return barcos(tab).flatten().all { it in vistos }
    }

    /** La huella del despliegue: se manda antes de jugar y el tablero solo
     *  se enseña al final. */
    fun compromiso(tab: String, sal: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$tab:$sal".toByteArray()).joinToString("") { "%02x".format(it) }

    /** ¿Jugó limpio? El tablero revelado es válido, coincide con la huella
     *  enviada al empezar y cada tiro recibió la respuesta que tocaba. */
    fun verificar(tab: String, sal: String, comp: String,
            recibidos: List<Triple<Int, Int, String>>): Boolean {
        if (!tableroValido(tab) || compromiso(tab, sal) != comp) return false
        val anteriores = ArrayList<Pair<Int, Int>>()
        for ((x, y, r) in recibidos) {
            if (r != "?" && resultado(tab, x, y, anteriores) != r) return false
            anteriores += x to y
        }
        return true
    }

    /** Dispara a (x, y) y pasa el turno, o null si el tiro no vale. */
    fun disparar(p: JSONObject, x: Int, y: Int): JSONObject? {
        val s = JSONObject(p.optJSONObject("s").toString())
        val yo = p.optInt("yo")
        val suyo = 1 - yo
        if (s.optInt("fin", -1) >= 0 || s.optInt("turno") != yo || x !in 0..9 || y !in 0..9)
            return null
        if (disparos(s, yo).any { it.first == x && it.second == y }) return null
        // Antes se contesta el último tiro del rival.
        contestar(p, s)
        if (s.optInt("fin", -1) >= 0) return null
        s.getJSONArray("d$yo").put(JSONArray().put(x).put(y).put("?"))
        s.put("turno", suyo)
        return s
    }

    /** Contesta el último disparo del rival si todavía no lo ha hecho. */
    fun contestar(p: JSONObject, s: JSONObject) {
        val suyo = 1 - p.optInt("yo")
        val rv = p.optJSONObject("flota") ?: return
        val tab = rv.optString("tab")
        val otros = s.getJSONArray("d$suyo")
        if (otros.length() == 0) return
        val ultimo = otros.getJSONArray(otros.length() - 1)
        if (ultimo.optString(2, "?") != "?") return
        val antes = disparos(s, suyo).dropLast(1).map { it.first to it.second }
        ultimo.put(2, resultado(tab, ultimo.getInt(0), ultimo.getInt(1), antes))
        if (hundidaEntera(tab, disparos(s, suyo).map { it.first to it.second }))
            s.put("fin", suyo).put("turno", -1)
    }

    // ------------------------------------------------------------------
    // Los mensajes de la partida.
    // ------------------------------------------------------------------

    private fun msg(p: JSONObject, accion: String, n: Int): JSONObject =
        JSONObject().put("t", "juego").put("juego", p.optString("juego"))
            .put("p", p.optString("id")).put("a", accion).put("n", n)

    /** Empieza una partida en mi móvil y prepara el reto. */
    fun nueva(
        c: Context, conv: Int, juego: String, rivales: List<Social.Miembro>, parejas: Boolean = false,
        // Las rondas de fincas o la meta de los juegos que la tienen.
        rondas: Int = -1
    ): JSONObject {
        val d = rivales.first()
        val p = JSONObject()
            .put("id", UUID.randomUUID().toString()).put("tipo", TIPO).put("agenda", "")
            .put("titulo", "Partida").put("conv", conv)
            .put("juego", juego).put("yo", 0)
            .put("rival", d.cuenta).put("rivalNombre", d.nombre)
            .put("jug", JSONArray(listOf(Social.yo) + rivales.map { it.cuenta }))
            // Nunca un nombre vacío.
            .put("nom", JSONArray(listOf(Social.miAlias.takeIf { it.isNotEmpty() }
                ?.let { "@$it" } ?: Social.miNombre.ifEmpty { "Yo" }) +
                rivales.map { it.nombre }))
            .put("fase", if (juego == "flota") "colocando" else "reto")
            .put("n", -1).put("s", estadoInicial(juego)).put("creada", System.currentTimeMillis())
        if (parejas && rivales.size == 3 && juego in VARIOS) p.put("parejas", true)
        if (juego == "fincas" && rondas >= 0) p.put("rondas", rondas)
        if (juego == "dif" && rondas > 0) p.put("meta", rondas.coerceIn(1, 1000))
        if (juego in CON_META && rondas > 0) p.put("meta", rondas.coerceIn(1, 500))
        if (juego == "flota") p.put("flota", JSONObject()
            .put("tab", tableroAzar()).put("sal", Cripto.b64(Cripto.bytes(16))))
        // El número secreto de quien reta, para el azar compartido.
        if (juego in AZAR) p.put("sd", Azar.hex(Cripto.bytes(32)))
        guardar(c, p)
        recortar(c)
        return p
    }

    fun mensajeReto(p: JSONObject): JSONObject {
        val m = msg(p, "reto", 0).put("v", MOTOR).put("s", p.optJSONObject("s"))
            .put("jug", JSONArray(jugadores(p))).put("nom", p.optJSONArray("nom"))
        if (parejas(p)) m.put("parejas", true)
        if (p.has("rondas")) m.put("rondas", p.optInt("rondas"))
        if (p.has("meta")) m.put("meta", p.optInt("meta"))
        p.optJSONObject("flota")?.let { rv ->
            m.put("c", compromiso(rv.optString("tab"), rv.optString("sal"))) }
        // Del número solo va la huella; el número se destapa después.
        if (p.optString("juego") in AZAR) m.put("cs", Azar.sha(p.optString("sd")))
        return m
    }

    fun mensajeAcepta(p: JSONObject): JSONObject = msg(p, "acepta", 1).put("v", MOTOR)
        // La huella del despliegue, igual que la del retador.
        .also { m -> p.optJSONObject("flota")?.let { rv ->
            m.put("c", compromiso(rv.optString("tab"), rv.optString("sal"))) } }
        // Quien acepta manda su número directamente.
        .also { if (p.optString("juego") in AZAR) it.put("sdx", p.optString("sd")) }

    fun mensajeRechaza(p: JSONObject): JSONObject = msg(p, "rechaza", 1)

    /** El mensaje de una jugada con el estado que resulta. */
    fun mensajeJugada(p: JSONObject, m: Any, s: JSONObject): JSONObject =
        msg(p, "jugada", p.optInt("n") + 1).put("m", m).put("s", s).also {
            // Quien reta destapa su número con sus jugadas.
            if (p.optString("juego") in AZAR && p.optInt("yo") == 0)
                it.put("sd0", p.optString("sd"))
        }

    fun jugar(p: JSONObject, m: Any): JSONObject? {
        val juego = p.optString("juego")
        val s = aplicarJuego(juego, estado(p), p.optInt("yo"), m, p.optInt("n") + 1) ?: return null
        return mensajeJugada(p, m, s)
    }

    fun mensajeRinde(p: JSONObject): JSONObject {
        val s = if (p.optString("juego") !in VARIOS || jugadores(p).size <= 2)
            JSONObject(estado(p).toString()).put("fin", 1 - p.optInt("yo")).put("turno", -1)
        else rendirVarios(p.optString("juego"), estado(p), p.optInt("yo"), jugadores(p).size,
            p.optBoolean("parejas"))
        return msg(p, "rinde", p.optInt("n") + 1).put("s", s)
    }

    /** Pasa el turno de quien no juega a tiempo; null si el juego no lo
     *  permite. */
    fun saltarTurno(juego: String, s0: JSONObject, q: Int): JSONObject? {
        when (juego) {
            "fincas" -> return Fincas.saltar(s0, q)
            "billar" -> return Billar.saltar(s0, q)
            "brisca", "tute" -> return Brisca.saltar(s0, q)
            "escoba" -> return Escoba.saltar(s0, q)
            "dados" -> return PokerDados.saltar(s0, q)
            "chinchon" -> return Chinchon.saltar(s0, q)
        }
        val j = JSONObject(s0.toString())
        val t = when (juego) {
            "parchis" -> Parchis.siguiente(j, q).also { j.put("seises", 0) }
            "oca" -> Oca.siguiente(j, q)
            "colores" -> Colores.siguiente(j, q).also { j.put("robada", false) }
            else -> return null
        }
        return j.put("turno", t).put("ult", JSONObject().put("j", q)
            .put("ev", "Se le pasa el turno: $SALTO_SEG s sin jugar."))
    }

    /** Una respuesta del modo pulsador. */
    fun mensajeRespuesta(p: JSONObject, q: Int, r: Int): JSONObject =
        msg(p, "resp", p.optInt("n")).put("q", q).put("r", r)

    /** Pasa la pregunta q sin responderla. */
    fun mensajePasaPregunta(p: JSONObject, q: Int): JSONObject =
        msg(p, "pasaq", p.optInt("n")).put("q", q)

    /** Un acto de un juego de los de todos a la vez. */
    fun mensajeActo(p: JSONObject, m: JSONObject): JSONObject =
        msg(p, "acto", p.optInt("n")).put("m", m)

    fun simultaneo(p: JSONObject): Boolean = p.optString("juego") in SIMULTANEOS

    fun mensajeSalto(p: JSONObject, quien: Int): JSONObject =
        msg(p, "salta", p.optInt("n") + 1).put("quien", quien)
            .put("s", saltarTurno(p.optString("juego"), estado(p), quien))

    fun mensajeAbandono(p: JSONObject, quien: Int): JSONObject {
        val s = if (p.optString("juego") !in VARIOS || jugadores(p).size <= 2)
            JSONObject(estado(p).toString()).put("fin", 1 - quien).put("turno", -1)
        else rendirVarios(p.optString("juego"), estado(p), quien, jugadores(p).size,
            p.optBoolean("parejas"))
        return msg(p, "abandona", p.optInt("n") + 1).put("quien", quien).put("s", s)
    }

    /** El despliegue propio con su sal, para que el rival lo compruebe. */
    private fun revelacion(p: JSONObject): JSONObject? = p.optJSONObject("flota")
        ?.let { JSONObject().put("tab", it.optString("tab")).put("sal", it.optString("sal")) }

    /** El mensaje que esta partida tiene pendiente de mandar, o null. */
    fun pendiente(p: JSONObject): JSONObject? {
        // Un reto que aún no he aceptado.
        if (p.optString("fase") == "reto" && p.optInt("yo") >= 1 && !p.optBoolean("acepte")) {
            revanchaCruzada(p)?.let { otra ->
                // Se queda el reto de la cuenta menor; el otro se rechaza.
                return if (jugadores(p)[0] < yoActual())
                    msg(otra, "rechaza", 1).put("cede", p.optString("id")) else null
            }
            // Si mi reto cedió el paso a este, se acepta solo.
            if (enPartida(p.optString("id")) == null && p.optString("juego") != "flota" &&
                partidas(p.optInt("conv")).any {
                    it.optInt("yo") == 0 && it.optString("cedeA") == p.optString("id") })
                return mensajeAcepta(p)
            if (enPartida(p.optString("id")) != null)
                return msg(p, "rechaza", 1).put("ocupado", true)
        }
        // Quien reta destapa su número al empezar la partida.
        if (p.optString("juego") in AZAR && p.optInt("yo") == 0 &&
            p.optString("fase") == "juego" && !p.optBoolean("sd0Enviado") &&
            !p.optBoolean("retirado"))
            return msg(p, "semilla", p.optInt("n")).put("sd0", p.optString("sd"))
        if (p.optString("juego") != "flota") return null
        val yo = p.optInt("yo")
        // Si contestar el último tiro del rival le da la victoria, se le dice.
        if (p.optString("fase") == "juego" && turno(p) == yo) {
            val s = JSONObject(p.optJSONObject("s").toString())
            contestar(p, s)
            if (s.optInt("fin", -1) == 1 - yo)
                return msg(p, "jugada", p.optInt("n") + 1).put("m", JSONObject.NULL)
                    .put("s", s).put("rv", revelacion(p))
        }
        // Al ganar, se enseña el tablero.
        if (p.optString("fase") == "fin" && fin(p) == yo && !p.optBoolean("revelado") &&
            !p.optBoolean("rendida"))
            return msg(p, "revela", p.optInt("n") + 1).put("rv", revelacion(p))
        return null
    }

    /** Aplica un mensaje de juego recibido. true si ha cambiado algo. */
    fun procesar(c: Context, emisor: Int, conv: Int, j: JSONObject, miembros: List<Social.Miembro>): Boolean {
        val id = j.optString("p")
        val juego = j.optString("juego")
        val accion = j.optString("a")
        val n = j.optInt("n")
        // Solo juegos conocidos y con un id bien formado.
        if (juego !in NOMBRES || !id.matches(Regex("^[a-f0-9-]{8,64}$"))) return false
        val yo = emisor == yoActual()
        val p = partida(id)
        if (accion == "reto") {
            if (p != null) {
                // Mi propio reto de flota, ya con los barcos colocados.
                if (!yo || p.optString("fase") != "colocando") return false
                p.put("fase", "reto").put("n", 0)
                guardar(c, p); return true
            }
            // Los sentados: los que trae el reto o, si no vienen, quien
            // reta y otro del chat.
            val jug = j.optJSONArray("jug")?.let { a -> (0 until a.length()).map { a.getInt(it) } }
                ?: miembros.firstOrNull { it.cuenta != emisor }?.let { listOf(emisor, it.cuenta) }
                ?: return false
            val max = maxJugadores(juego)
            if (jug.size !in 2..max || jug[0] != emisor || jug.toSet().size != jug.size ||
                (juego !in VARIOS && jug.size > 2)) return false
            val yoIdx = jug.indexOf(yoActual())
            if (yoIdx < 0) return false
            val nombres = jug.mapIndexed { i, cu ->
                miembros.firstOrNull { it.cuenta == cu }?.nombre
                    ?: j.optJSONArray("nom")?.optString(i, "")?.takeIf { it.isNotEmpty() } ?: "Alguien"
            }
            val rival = jug[if (yoIdx == 0) 1 else 0]
            val nueva = JSONObject().put("id", id).put("tipo", TIPO).put("agenda", "")
                .put("titulo", "Partida")
                .put("conv", conv)
                .put("juego", juego).put("yo", yoIdx).put("rival", rival)
                .put("rivalNombre", nombres[if (yoIdx == 0) 1 else 0])
                .put("jug", JSONArray(jug)).put("nom", JSONArray(nombres))
                .put("fase", "reto").put("n", 0)
                // El estado inicial de fábrica si el retador no lo manda.
                .put("s", j.optJSONObject("s") ?: estadoInicial(juego))
                .put("creada", System.currentTimeMillis())
            if (j.optBoolean("parejas") && jug.size == 4) nueva.put("parejas", true)
            if (!yo && j.optInt("v") != MOTOR) nueva.put("avisoVersion", nombres[0])
            if (juego == "fincas" && j.has("rondas"))
                nueva.put("rondas", j.optInt("rondas").coerceIn(0, 1000))
            if (juego in CON_META && j.has("meta"))
                nueva.put("meta", j.optInt("meta").coerceIn(1, 500))
            if (juego == "dif" && j.has("meta"))
                nueva.put("meta", j.optInt("meta").coerceIn(1, 1000))
            if (!yo && j.has("c")) nueva.put("cRival", j.optString("c"))
            if (!yo && juego in AZAR) nueva.put("cs", j.optString("cs"))
                .put("sd", Azar.hex(Cripto.bytes(32)))
            if (!yo && juego == "flota")
                nueva.put("flota", JSONObject().put("tab", tableroAzar())
                    .put("sal", Cripto.b64(Cripto.bytes(16))))
            guardar(c, nueva)
            recortar(c)
            return true
        }
        if (p == null) return false
        if (accion == "semilla") {
            if (yo) {
                if (p.optBoolean("sd0Enviado")) return false
                p.put("sd0Enviado", true)
                guardar(c, p)
                return true
            }
            if (p.optInt("yo") == 0 || p.has("sd0") || jugadores(p).getOrNull(0) != emisor) return false
            val sd0 = j.optString("sd0")
            if (Azar.sha(sd0) != p.optString("cs")) {
                p.put("aviso", "⚠️ El número secreto de ${nombreJugador(p, 0)} no coincide con su " +
                    "huella: la partida no es fiable.")
                guardar(c, p); return true
            }
            p.put("sd0", sd0)
            guardar(c, p)
            return true
        }
        if (accion == "revela") {
            if (yo) {
                if (p.optBoolean("revelado")) return false
                p.put("revelado", true)
            } else {
                revelado(p, j.optJSONObject("rv")) ?: return false
            }
            guardar(c, p)
            return true
        }
        val yoIdx = p.optInt("yo")
        val jug = jugadores(p)
        val idx = jug.indexOf(emisor)
        if (idx < 0) return false
        if (accion == "acepta") {
            if (idx == 0 || p.optString("fase") != "reto") return false
            val acep = p.optJSONArray("acep") ?: JSONArray().also { p.put("acep", it) }
            if ((0 until acep.length()).any { acep.getInt(it) == idx }) return false
            acep.put(idx)
            if (yo) p.put("acepte", true)
            if (!yo && j.has("c")) p.put("cRival", j.optString("c"))
            // El número de quien acepta.
            if (!yo && juego in AZAR) p.put("sds", (p.optJSONObject("sds") ?: JSONObject()
                .also { o -> p.put("sds", o) }).put(idx.toString(), j.optString("sdx", j.optString("sd1"))))
            if (!yo && j.optInt("v") != MOTOR) p.put("avisoVersion", nombreJugador(p, idx))
            // Con el último que falte, el reto se convierte en partida.
            if (acep.length() >= jug.size - 1)
                p.put("fase", "juego").put("n", 1).put("desde", System.currentTimeMillis())
                    .put("desdeQ", System.currentTimeMillis())
            guardar(c, p)
            return true
        }
        if (accion == "acto") {
            if (juego !in SIMULTANEOS || p.optString("fase") != "juego") return false
            val s = estado(p)
            if (!s.has("sem")) return false
            val m = j.optJSONObject("m") ?: return false
            val t = when (juego) {
                "dif" -> Diferencias.acto(s, idx, m)
                "solitario" -> Solitario.acto(s, idx, m)
                "dibujo" -> Dibujo.acto(s, idx, m)
                "rosco" -> Rosco.acto(s, idx, m)
                "minas" -> Minas.acto(s, idx, m)
                else -> Stop.acto(s, idx, m)
            } ?: return false
            p.put("s", t)
            // Si cambia la ronda o la fase, el reloj vuelve a empezar.
            if (t.optInt("k") != s.optInt("k") ||
                t.optString("fase") != s.optString("fase"))
                p.put("desdeQ", System.currentTimeMillis())
            if (t.optInt("fin", -1) >= 0) p.put("fase", "fin")
            guardar(c, p)
            return true
        }
        if (accion == "resp" || accion == "pasaq") {
            if (juego != "saber" || p.optString("fase") != "juego" ||
                (p.optBoolean("retirado") && yo)) return false
            val s = estado(p)
            if (!s.has("sem")) return false
            val res = if (accion == "resp") Saber.responder(s, idx, j.optInt("q", -1), j.optInt("r", -1))
                      else Saber.pasarPregunta(s, j.optInt("q", -1))
            res ?: return false
            p.put("s", res)
            if (res.optInt("k") != s.optInt("k")) p.put("desdeQ", System.currentTimeMillis())
            if (res.optInt("fin", -1) >= 0) p.put("fase", "fin")
            guardar(c, p)
            return true
        }
        if (n <= p.optInt("n")) return false
        val antes = turno(p)
        val fasePrevia = estado(p).optString("fase", "tirar")
        val pilaPrevia = estado(p).optJSONArray("pila")?.length() ?: 0
        when (accion) {
            "jugada" -> {
                // El número de quien reta puede llegar dentro de su jugada.
                if (juego in AZAR && idx == 0 && yo.not() && !p.has("sd0") &&
                    yoIdx >= 1) {
                    val sd0 = j.optString("sd0")
                    if (Azar.sha(sd0) != p.optString("cs")) {
                        p.put("aviso", "⚠️ El número secreto de ${nombreJugador(p, 0)} " +
                            "no coincide con su huella: la partida no es fiable.")
                        guardar(c, p)
                        return true
                    }
                    p.put("sd0", sd0)
                }
                val s = if (juego == "flota") p.optJSONObject("s") else estado(p)
                var t = j.optJSONObject("s") ?: return false
                // Si se puede, la jugada se vuelve a aplicar aquí en vez de
                // fiarse del estado que llega.
                if (juego != "flota" && s != null && !p.optBoolean("retirado") &&
                    n == p.optInt("n") + 1 &&
                    (juego !in AZAR || s.has("sem"))) {
                    val re = aplicarJuego(juego, s, idx, j.opt("m"), n)
                    if (re == null) {
                        p.put("aviso", "Ha llegado una jugada que no cumple las reglas y no se ha tenido en cuenta.")
                        guardar(c, p)
                        return true
                    }
                    t = re
                }
                if (juego == "flota" && !yo) {
                    // Mis tiros no pueden cambiar de número en el estado del rival.
                    if (s != null) {
                        val mios = s.optJSONArray("d$yoIdx")
                        val suyos = t.optJSONArray("d$yoIdx")
                        if (mios != null && suyos != null && suyos.length() != mios.length()) return false
                    }
                    j.optJSONObject("rv")?.let { revelado(p, it) }
                }
                p.put("s", t)
                if (t.optInt("fin", -1) >= 0) p.put("fase", "fin")
            }
            "salta" -> {
                val quien = j.optInt("quien", -1)
                if (juego !in SALTO || p.optString("fase") != "juego" || quien !in jug.indices ||
                    quien != turno(p)) return false
                // En los de azar, el estado tiene que estar ya resuelto.
                if (juego in AZAR && !estado(p).has("sem")) return false
                val t = saltarTurno(juego, estado(p), quien) ?: return false
                p.put("s", t)
                if (t.optInt("fin", -1) >= 0) p.put("fase", "fin")
            }
            "rinde", "abandona" -> {
                val quien = if (accion == "abandona") j.optInt("quien", -1) else idx
                if (quien !in jug.indices || (accion == "abandona" && quien == idx) ||
                    p.optString("fase") != "juego") return false
                p.put(if (accion == "abandona") "abandono" else "rindio", nombreJugador(p, quien))
                if (juego !in VARIOS || jug.size <= 2) {
                    // Entre dos, gana el otro.
                    val t = JSONObject(estado(p).toString()).put("fin", 1 - quien).put("turno", -1)
                    p.put("fase", "fin").put("s", t).put("rendida", true)
                } else {
                    val t = rendirVarios(juego, estado(p), quien, jug.size, p.optBoolean("parejas"))
                    p.put("s", t)
                    if (quien == yoIdx) p.put("retirado", true)
                    if (t.optInt("fin", -1) >= 0) p.put("fase", "fin").put("rendida", true)
                }
            }
            "rechaza" -> {
                p.put("fase", "rechazada").put("rechazo", nombreJugador(p, idx))
                if (j.optBoolean("ocupado")) p.put("ocupado", true)
                if (j.has("cede")) p.put("cedeA", j.optString("cede"))
            }
            else -> return false
        }
        p.put("n", n)
        // En colores, si no cambian el turno ni la pila, el reloj sigue.
        if (juego == "colores" && turno(p) == antes &&
            (estado(p).optJSONArray("pila")?.length() ?: 0) == pilaPrevia && p.has("desde")) {
            guardar(c, p)
            return true
        }
        // En fincas, mientras siga el mismo turno, el reloj solo se reinicia
        // al volver a la fase de tirar.
        if (juego != "fincas" || turno(p) != antes ||
            (estado(p).optString("fase", "tirar") == "tirar" && fasePrevia != "tirar") ||
            !p.has("desde")) p.put("desde", System.currentTimeMillis())
        guardar(c, p)
        return true
    }

    /** Guarda el tablero que enseña el rival y comprueba que coincide con
     *  lo que contestó durante la partida. true si se ha comprobado; null
     *  si no hay nada que comprobar o ya estaba comprobado. */
    private fun revelado(p: JSONObject, rv: JSONObject?): Boolean? {
        if (rv == null || p.has("rvRival")) return null
        val s = p.optJSONObject("s") ?: return null
        val limpio = verificar(rv.optString("tab"), rv.optString("sal"),
            p.optString("cRival"), disparos(s, p.optInt("yo")))
        p.put("rvRival", rv).put("rivalLimpio", limpio)
        if (!limpio) p.put("aviso", "⚠️ El tablero que ha enseñado ${p.optString("rivalNombre")} " +
            "no coincide con lo que contestó durante la partida: ha hecho trampa.")
        return true
    }

    /** Manda lo que falte de las partidas de un chat. */
    fun enviarPendientes(c: Context, conv: Int, miembros: List<Social.Miembro>): Boolean {
        var enviado = false
        for (p in partidas(conv)) {
            val m = pendiente(p) ?: continue
            // Que no salga dos veces el mismo mensaje mientras se envía.
            val clave = p.optString("id") + ":" + m.optString("a") + ":" + m.optInt("n")
            if (!enviando.add(clave)) continue
            try {
                if (Social.enviar(c, conv, miembros, m).codigo == 201) {
                    procesar(c, Social.yo, conv, m, miembros)
                    enviado = true
                }
            } catch (e: Exception) {
                Fallos.anotar(e)
            } finally {
                enviando.remove(clave)
            }
        }
        return enviado
    }

    /** Procesa una lista de envíos de un chat. */
    fun procesarLista(c: Context, conv: Int, lista: List<Social.Recibido>, miembros: List<Social.Miembro>): Boolean {
        var cambio = false
        for (m in lista) {
            val j = m.j ?: continue
            if (j.optString("t") != "juego") continue
            val hecho = try { procesar(c, m.emisor, conv, j, miembros) } catch (e: Exception) { false }
            if (hecho) cambio = true
        }
        return cambio
    }

    /** El estado para mostrar en la lista. */
    fun estadoTexto(p: JSONObject): String {
        val rival = rivalesTexto(p)
        val yo = p.optInt("yo")
        val n = jugadores(p).size
        when (p.optString("fase")) {
            "colocando" -> return "Coloca tus barcos para mandar el reto"
            "reto" -> return if (yo == 0) {
                if (n > 2) ("Esperando a que acepten (" + (p.optJSONArray("acep")?.length() ?: 0) +
                    " de ${n - 1})") else "Esperando a que $rival acepte"
            } else if (p.optBoolean("acepte")) "Has aceptado: esperando a los demás"
            else "${nombreJugador(p, 0)} te reta" + (if (n > 2) " (con ${rival.replace(
                nombreJugador(p, 0) + " y ", "").replace(nombreJugador(p, 0) + ", ", "")})" else "")
            "rechazada" -> return when {
                // Cuando se cruzan las dos revanchas, se juega la otra.
                p.has("cedeA") -> "Os habéis cruzado las revanchas: se juega la otra"
                p.optBoolean("ocupado") -> if (p.optString("rechazo") == "Tú")
                    "No has podido jugar: estabas en otra partida"
                else "${p.optString("rechazo", rival)} está en otra partida: una partida a la vez"
                p.optString("rechazo") == "Tú" -> "Has dicho que no"
                else -> "${p.optString("rechazo", rival)} no quiere jugar ahora"
            }
            "juego" -> {
                if (p.optBoolean("retirado") && p.optString("abandono") == "Tú")
                    return "Saliste de Vaultia y has quedado fuera de la partida"
                if (p.optBoolean("retirado")) return "Te has retirado"
                if (p.optString("juego") == "rosco") {
                    val s = estado(p)
                    if (Rosco.hecho(s, yo)) return "Has terminado tu rosco: esperando a los demás"
                    return "${Rosco.aciertos(s, yo)} aciertos · ${Rosco.fallos(s, yo)} fallos"
                }
                if (p.optString("juego") == "minas") {
                    val s = estado(p)
                    if (s.optString("fase") == "esconder") {
                        if (Minas.hechoEsconder(s, yo)) return "Has escondido tus minas: esperando al otro"
                        return "Esconde 12 minas en el campo de tu rival"
                    }
                    return "Llevas ${Minas.puntos(s, yo)} puntos · " +
                        "${Minas.abiertasSeguras(s, yo)} de ${Minas.seguras(s, yo)} casillas"
                }
                if (p.optString("juego") == "dibujo") {
                    val s = estado(p)
                    if (Dibujo.dibuja(s) == yo) {
                        val palabra = Dibujo.palabra(s).uppercase(Locale.ROOT)
                        return "Te toca dibujar: $palabra"
                    }
                    return "Dibuja ${nombreJugador(p, Dibujo.dibuja(s))} · llevas ${Dibujo.puntos(s, yo)} puntos"
                }
                if (p.optString("juego") == "burbujas") return "En juego: entra a la partida 🫧"
                if (p.optString("juego") == "solitario") {
                    val s = estado(p)
                    return "Llevas ${Solitario.subidas(s, yo)} de 52 cartas subidas"
                }
                if (p.optString("juego") == "dif") {
                    val s = estado(p)
                    return "Llevas ${Diferencias.cuantas(s, yo)} de ${Diferencias.escenaDe(s).difs.size} diferencias"
                }
                if (p.optString("juego") == "stop") {
                    val s = estado(p)
                    return "Ronda ${s.optInt("k") + 1} de ${Stop.rondas(s)} · letra ${Stop.letra(s)} " +
                        "· llevas ${Stop.puntos(s, yo)} puntos"
                }
                if (pulsador(p)) {
                    return "Pregunta ${estado(p).optInt("k") + 1} · llevas ${Saber.puntos(estado(p), yo)} de " +
                        "${Saber.meta(estado(p))} puntos"
                }
                if (turno(p) == yo) return "Te toca"
                return "Le toca a ${nombreJugador(p, turno(p))}"
            }
        }
        return when {
            esEmpate(p) -> "Empate 🤝"
            parejas(p) && heGanado(p) && p.has("abandono") ->
                "¡Habéis ganado! ${p.optString("abandono")} se fue y no volvió 🏆"
            parejas(p) && heGanado(p) ->
                "¡Habéis ganado ${companeroTexto(p)} y tú! 🏆"
            parejas(p) && p.optString("abandono") == "Tú" ->
                "Habéis perdido: saliste de Vaultia y no volviste a tiempo"
            parejas(p) && p.has("abandono") ->
                "Han ganado ${nombreJugador(p, fin(p))} y ${nombreJugador(p, (fin(p) + 2) % 4)}: ${p.optString("abandono")} se fue"
            parejas(p) ->
                "Han ganado ${nombreJugador(p, fin(p))} y ${nombreJugador(p, (fin(p) + 2) % 4)}"
            fin(p) == yo && p.has("abandono") -> "Has ganado: ${p.optString("abandono")} se fue y no volvió 🏆"
            fin(p) == yo -> if (p.optBoolean("rendida")) "Has ganado: ${p.optString("rindio").ifEmpty { rival }} se ha rendido 🏆" else "¡Has ganado! 🏆"
            p.has("abandono") && p.optString("abandono") == "Tú" ->
                "Has perdido: saliste de Vaultia y no volviste a tiempo"
            p.optBoolean("rendida") && p.has("abandono") ->
                "Ha ganado ${nombreJugador(p, fin(p))}: ${p.optString("abandono")} se fue"
            p.optBoolean("rendida") && (n <= 2 || p.optBoolean("retirado")) -> "Te has rendido"
            else -> "Ha ganado ${nombreJugador(p, fin(p))}"
        }
    }
}
