/*
 * Tests the two-phone board games and the rule engines behind them. In the screen tests, Ana
 * challenges Bea from a chat, Bea accepts on her phone, and each phone then catches up on the
 * moves through alDia. enLosDos puts the same state change into both phones' stored game, so the
 * two do not disagree. The rule tests call the engines directly: Oca, Parchis, Rosco and Billar.
 * They take a JSON state, a player and a move, and give back a new state, or null when the move is
 * not allowed. Seeded dice through Azar.dado and semCon make each roll known in advance.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Los juegos de dados y tablero: retar desde el chat, jugar entre dos móviles, cada tablero y sus reglas. */
class JuegosTest : PruebaJuegos() {
    /** Ana reta a Bea a [juego] desde su chat y Bea acepta desde la tarjeta del suyo; da el id de la partida. */
    private fun retoAceptado(conv: Int, juego: String): String {
        // Ana's challenge screen must show that it is waiting for Bea. The game id is read from it
        // before it closes.
        val a = retar(conv, "@bea", juego)
        assertTrue("Esperando a que Bea acepte" in textos(a))
        val id = a.id!!; cerrar(a)
        en("2")
        val b = abrirPartida(conv, "@ana")
        assertTrue("Ana te reta" in textos(b))
        pulsar(b, "✅  Aceptar")
        // Accepting is only done once Bea's stored game has moved to the "juego" phase.
        jugando { partida(b)!!.optString("fase") == "juego" }
        cerrar(b)
        return id
    }

    /** En el móvil [m], la partida abierta hasta que ha llegado la jugada [n]. */
    private fun alDia(m: String, conv: Int, id: String, n: Int): JuegoActivity {
        en(m)
        // Waits until the stored game has reached at least move n and the screen is no longer
        // busy, so the next step sees every incoming move applied.
        return abrir(conv, id).also { a -> jugando { (partida(a)?.optInt("n") ?: 0) >= n && !a.ocupada } }
    }

    /** El mismo cambio en la partida de los dos móviles. */
    private fun enLosDos(id: String, cambio: (JSONObject) -> Unit) {
        // Each phone keeps its own copy of the game. Changing only one would leave the two out of
        // step.
        en("1"); cambiar(id, cambio); en("2"); cambiar(id, cambio)
    }

    /**
     * Oca from chat challenge to win. After one move each, the player whose turn it is gets moved
     * exactly one die roll short of 63, so their next throw wins. Then both sides must show the
     * result.
     */
    @Test fun laOcaDeUnRetoEnElChatHastaQueAlguienLlegaAlJardin() {
        anaYBea()
        val conv = chatCon("bea")
        val id = retoAceptado(conv, "oca")

        // Ana abre la partida: llega la aceptación, destapa su número y tira.
        en("1")
        val a = abrir(conv, id)
        jugando { "🎲  Tirar el dado" in textos(a) }
        pulsar(a, "🎲  Tirar el dado")
        jugando { textos(a).any { it.startsWith("Tú: Saca un ") } }
        cerrar(a)
        cerrar(alDia("2", conv, id, 2))

        // Quien tenga el turno sale a la distancia justa del jardín.
        val s = Juegos.estado(Juegos.partida(id)!!)
        val quien = s.optInt("turno")
        // Azar.dado(sem, 3) is the die for move 3. For example, with a roll of 4 the player starts
        // on 59 and the throw reaches 63.
        val casilla = 63 - Azar.dado(s.optString("sem"), 3)
        enLosDos(id) { it.getJSONArray("pos").put(quien, casilla) }
        // Turn 0 is Ana, on phone "1". Turn 1 is Bea, on phone "2".
        val (gana, pierde) = if (quien == 0) "1" to "2" else "2" to "1"
        en(gana)
        val g = abrir(conv, id)
        jugando { "🎲  Tirar el dado" in textos(g) }
        pulsar(g, "🎲  Tirar el dado")
        jugando { "¡Has ganado! 🏆" in textos(g) }
        assertTrue("🔁  Revancha" in textos(g))
        cerrar(g)
        val l = alDia(pierde, conv, id, 3)
        jugando { partida(l)!!.optString("fase") == "fin" && !l.ocupada }
        assertTrue("Ha ganado ${if (quien == 0) "Ana" else "Bea"}" in textos(l))
        assertTrue(textos(l).any { it.contains("¡Llega al jardín de la oca y gana!") })
    }

    /**
     * Parchís from chat challenge to win: after the first roll, the player on turn gets three
     * tokens home and the fourth one roll away, then plays that roll.
     */
    @Test fun elParchisDeUnRetoEnElChatHastaQueAlguienMeteSuUltimaFicha() {
        anaYBea()
        val conv = chatCon("bea")
        val id = retoAceptado(conv, "parchis")

        en("1")
        val a = abrir(conv, id)
        // vista throws while the board is not built yet, so runCatching turns that into "not yet".
        // casaLuz at or above 0 marks the board as ready to roll.
        jugando { runCatching { vista(a, ParchisVista::class.java).casaLuz >= 0 }.getOrDefault(false) }
        tirada(a)
        cerrar(a)
        cerrar(alDia("2", conv, id, 2))

        // Quien tenga el turno: tres fichas en la meta y la cuarta a un dado de ella.
        val p = Juegos.partida(id)!!
        val s = Juegos.estado(p)
        val quien = s.optInt("turno")
        // Reads the first die of the next move, n + 1, from the same seed the game uses.
        val d = Parchis.dados(s, p.optInt("n") + 1)[0]
        // The fourth token goes d squares before 71, or 7 for a six. For example, d = 3 puts it on
        // 68 and d = 6 on 64.
        enLosDos(id) { it.put("f$quien", JSONArray(listOf(71, 71, 71, 71 - if (d == 6) 7 else d))) }
        val (gana, pierde) = if (quien == 0) "1" to "2" else "2" to "1"
        en(gana)
        val g = abrir(conv, id)
        jugando { runCatching { vista(g, ParchisVista::class.java).casaLuz >= 0 }.getOrDefault(false) }
        // Dice index 0 picks the first die, the one the token was placed for.
        tirada(g, dado = 0)
        jugando { "¡Has ganado! 🏆" in textos(g) }
        cerrar(g)
        val l = alDia(pierde, conv, id, 3)
        jugando { partida(l)!!.optString("fase") == "fin" && !l.ocupada }
        assertTrue("Ha ganado ${if (quien == 0) "Ana" else "Bea"}" in textos(l))
    }

    /** Tira en la casa y mueve (eligiendo antes [dado] si se da) hasta que la tirada sale. */
    private fun tirada(a: JuegoActivity, dado: Int? = null) {
        // Rolls by tapping the home, waits for the roll, then taps the first highlighted token
        // until the move counter n goes up. It gives up after 20 rounds.
        val n = partida(a)!!.optInt("n")
        vista(a, ParchisVista::class.java).alTocarCasa!!()
        jugando { a.tirado || partida(a)!!.optInt("n") > n }
        if (dado != null) { vista(a, ParchisVista::class.java).alTocarDado!!(dado); esperar() }
        repeat(20) {
            if (partida(a)!!.optInt("n") > n) return
            val v = vista(a, ParchisVista::class.java)
            // Taps the highlighted token on the current view, then again on a freshly looked-up
            // view, because the first tap can rebuild the board view.
            v.marcadas.firstOrNull()?.let { (q, i) -> v.alTocar!!(q, i); vista(a, ParchisVista::class.java).alTocar!!(q, i) }
            // Moves on once the move is out or a new board view with highlighted tokens has
            // appeared.
            jugando { partida(a)!!.optInt("n") > n || vista(a, ParchisVista::class.java).let { it !== v && it.marcadas.isNotEmpty() } }
        }
        throw AssertionError("La tirada no ha salido")
    }

    /**
     * Each game started with Bea must open ready on Ana's turn and show its opening text. Then in
     * landscape, the oca, fincas and domino boards must use their wide views.
     */
    @Test fun cadaTableroAbreSuPartidaEnJuegoDePieYDeLado() {
        anaYBea()
        val conv = chatCon("bea")
        val esperado = mapOf("parchis" to "Te toca: toca tu casa para tirar.", "oca" to "🎲  Tirar el dado",
            "fincas" to "🎲  Tirar los dados", "rosco" to "Pasapalabra", "domino" to "Bea: 7 fichas · en el pozo, 14",
            "billar" to "🎱  Tirar", "tres" to "Toca una casilla libre.", "cuatro" to "Toca una columna para dejar caer tu ficha.",
            "flota" to "Te toca disparar: toca una casilla de su mar.")
        for ((juego, texto) in esperado) {
            val id = enJuego(conv, juego, "bea").optString("id")
            val a = abrir(conv, id)
            assertTrue("$juego: ${textos(a)}", texto in textos(a))
            // Rosco is left out of the "Te toca" check. Every other board must say it is Ana's
            // turn.
            if (juego != "rosco") assertTrue(juego, "Te toca" in textos(a))
            cerrar(a)
        }
        // De lado, los tableros anchos.
        RuntimeEnvironment.setQualifiers("+land")
        for ((juego, tipo) in listOf("oca" to OcaCaracolVista::class.java, "fincas" to FincasVista::class.java,
                "domino" to DominoMesaHVista::class.java)) {
            val a = abrir(conv, enJuego(conv, juego, "bea").optString("id"))
            // vista fails the test if the screen has no view of that type.
            vista(a, tipo)
            cerrar(a)
        }
    }

    /**
     * The screen marks a right answer, a wrong one and a pass as v, x and p. The engine is then
     * driven directly: passed letters come back at the end, a player with no letters left is done,
     * and the game ends when all are done or time runs out.
     */
    @Test fun elRoscoSeContestaDesdeLaPantallaYAcabaCuandoTodosHanTerminado() {
        anaYBea()
        val conv = chatCon("bea")
        val id = enJuego(conv, "rosco", "bea").optString("id")
        val a = abrir(conv, id)
        val s = Juegos.estado(partida(a)!!)
        escribir(a, "Tu respuesta", Rosco.def(s, 0).respuesta.uppercase())
        pulsar(a, "Responder")
        jugando { vista(a, RoscoVista::class.java).estados.startsWith("v") }
        escribir(a, "Tu respuesta", "nada que ver")
        pulsar(a, "Responder")
        jugando { vista(a, RoscoVista::class.java).estados.startsWith("vx") }
        pulsar(a, "Pasapalabra")
        jugando { vista(a, RoscoVista::class.java).estados.startsWith("vxp") }
        assertEquals(1, Rosco.aciertos(Juegos.estado(partida(a)!!), 0))

        // Las reglas: la letra pasada vuelve al final; quien no tiene letras ha terminado; gana quien más acierta.
        var r = Juegos.estado(partida(a)!!)
        // After three letters the current one is 3, and answering letter 0 again is refused with
        // null.
        assertEquals(3, Rosco.actual(r, 0))
        assertNull(Rosco.acto(r, 0, JSONObject().put("l", 0).put("r", "otra vez")))
        for (i in 3 until 25) r = Rosco.acto(r, 0, JSONObject().put("l", i).put("r", Rosco.def(r, i).respuesta))!!
        // Right answers for letters 3 to 24 bring the passed letter 2 back.
        assertEquals(2, Rosco.actual(r, 0))
        r = Rosco.acto(r, 0, JSONObject().put("l", 2).put("r", "no"))!!
        // Player 0 is done, but fin stays -1 while player 1 still has letters.
        assertTrue(Rosco.hecho(r, 0)); assertEquals(-1, r.optInt("fin"))
        for (i in 0 until 25) r = Rosco.acto(r, 1, JSONObject().put("l", i).put("r", "no"))!!
        // Player 1 misses all 25, so player 0 wins with more hits.
        assertEquals(0, r.optInt("fin"))
        // Al acabarse el tiempo, gana quien va por delante.
        val t = Rosco.acto(Rosco.inicial("x", 2), 1, JSONObject().put("tiempo", true))!!
        assertEquals(0, t.optInt("fin"))
    }

    /**
     * On the board "X   O    " (X on cell 0, O on cell 4), tapping the taken cell 4 is refused on
     * screen and nothing is sent. Cell 1 is then played. Bea's forged move, putting O over Ana's X
     * on cell 0, is delivered but ignored by Ana's phone, which warns about it.
     */
    @Test fun unaJugadaQueNoValeNoSaleYUnaQueLlegaSinValerSeAvisa() {
        anaYBea()
        val conv = chatCon("bea")
        val id = enJuego(conv, "tres", "bea").optString("id")
        cambiar(id) { it.put("tab", "X   O    ") }
        val a = abrir(conv, id)
        jugando { !a.ocupada }
        tocarCasilla(a, 4)
        assertEquals("Esa jugada no vale", ShadowToast.getTextOfLatestToast())
        assertTrue(Social.bajarMensajes(app, conv, 0L).second.isEmpty())
        tocarCasilla(a, 1)
        jugando { partida(a)!!.optInt("n") == 2 }
        cerrar(a)

        // Bea hace trampa: pone en una casilla ocupada.
        en("2")
        val trampa = JSONObject().put("t", "juego").put("juego", "tres").put("p", id).put("a", "jugada").put("n", 3)
            .put("m", 0).put("s", JSONObject().put("tab", "OX  O    ").put("turno", 0).put("fin", -1))
        // The server takes the forged message (201). Only the receiving phone checks it against
        // the rules.
        assertEquals(201, Social.enviar(app, conv, emptyList(), trampa).codigo)
        val b = alDia("1", conv, id, 2)
        jugando { "Ha llegado una jugada que no cumple las reglas y no se ha tenido en cuenta." in textos(b) }
        // The board stays as it was after Ana's move, and it is still Bea's turn.
        assertEquals("XX  O    ", Juegos.estado(partida(b)!!).optString("tab"))
        assertEquals("Le toca a Bea", textos(b).first { it.startsWith("Le toca") })
    }

    private fun tocarCasilla(a: JuegoActivity, i: Int) {
        // Finds a cell by its content description "casilla i" and taps it, then lets pending work
        // run.
        vistas(a.window.decorView).first { it.contentDescription == "casilla $i" }.performClick()
        esperar()
    }

    /**
     * Turn handed to Bea and her start time moved 61 s back. The turn must pass to Ana with a
     * note, and a "salta" message must go to the chat.
     */
    @Test fun aQuienTardaMasDeUnMinutoSeLePasaElTurno() {
        anaYBea()
        val conv = chatCon("bea")
        val id = enJuego(conv, "oca", "bea").optString("id")
        cambiar(id) { it.put("turno", 1) }
        val a = abrir(conv, id)
        jugando { textos(a).any { it.startsWith("⏱ A Bea le quedan") } && !a.ocupada }
        // Saves under the Juegos lock, as the game code does, so the change is not overwritten by
        // a move being applied at the same time.
        synchronized(Juegos) { Juegos.guardarPartida(app, partida(a)!!.put("desde", System.currentTimeMillis() - 61_000)) }
        jugando { Juegos.turno(partida(a)!!) == 0 }
        jugando { "Te toca" in textos(a) }
        assertTrue("Bea: Se le pasa el turno: 60 s sin jugar." in textos(a))
        assertTrue(Social.bajarMensajes(app, conv, 0L).second.any { it.j?.optString("a") == "salta" })
    }

    /**
     * Bea commits to her secret by sending its hash in the challenge. A revealed number that does
     * not match the hash leaves a warning and no seed or positions. The right one gives the seed
     * from both numbers.
     */
    @Test fun elNumeroDestapadoQueNoCoincideConSuHuellaNoSeAcepta() {
        anaYBea()
        val conv = chatCon("bea")
        val pid = "0a1b2c3d-0000-4000-8000-000000000001"
        // A 64-character hex secret. Its SHA hash is what the challenge carries.
        val secreto = "ab".repeat(32)
        val base = JSONObject().put("t", "juego").put("juego", "oca").put("p", pid)
        val reto = JSONObject(base.toString()).put("a", "reto").put("n", 0).put("v", Juegos.MOTOR)
            .put("jug", JSONArray(listOf(id("bea"), Social.yo))).put("nom", JSONArray(listOf("Bea", "Ana")))
            .put("cs", Azar.sha(secreto))
        assertTrue(Juegos.procesar(app, id("bea"), conv, reto, emptyList()))
        // Ana accepts through the message her own phone would build.
        assertTrue(Juegos.procesar(app, Social.yo, conv, Juegos.mensajeAcepta(Juegos.partida(pid)!!), emptyList()))
        val semilla = { sd0: String -> JSONObject(base.toString()).put("a", "semilla").put("n", 1).put("sd0", sd0) }

        assertTrue(Juegos.procesar(app, id("bea"), conv, semilla("cd".repeat(32)), emptyList()))
        var p = Juegos.partida(pid)!!
        assertEquals("⚠️ El número secreto de Bea no coincide con su huella: la partida no es fiable.", p.optString("aviso"))
        assertNull(Juegos.semilla(p))
        assertFalse(Juegos.estado(p).has("pos"))

        assertTrue(Juegos.procesar(app, id("bea"), conv, semilla(secreto), emptyList()))
        // Lo que pinta la pantalla no cambia bajo ella mientras otro hilo aplica un mensaje.
        assertNull(Juegos.semilla(p))
        p = Juegos.partida(pid)!!
        // The seed combines Bea's secret with Ana's own sd number, in that order.
        assertEquals(Azar.semilla(listOf(secreto, p.optString("sd"))), Juegos.semilla(p))
        // With a seed the game is set up: one position per player.
        assertEquals(2, Juegos.estado(p).getJSONArray("pos").length())
    }

    /**
     * Domino: Ana holds 1-2 and Bea 0-3, the table has only the 6-6 and the pool is empty. Bea has
     * already passed, so Ana's pass closes the game. Both hands count 3 points, which makes it a
     * draw.
     */
    @Test fun unDominoCerradoEntreDosConLosMismosPuntosEsEmpate() {
        anaYBea()
        val conv = chatCon("bea")
        val id = enJuego(conv, "domino", "bea").optString("id")
        // Nadie puede poner y el pozo está vacío; Bea ya ha pasado.
        cambiar(id) {
            it.put("mesa", JSONArray(listOf("66"))).put("m0", JSONArray(listOf("12"))).put("m1", JSONArray(listOf("03")))
                .put("pozo", JSONArray()).put("turno", 0).put("pases", 1).remove("izq")
        }
        val a = abrir(conv, id)
        pulsar(a, "Pasar")
        jugando { "Empate 🤝" in textos(a) }
        assertTrue(Juegos.informe(partida(a)!!)!!.optBoolean("empate"))
    }

    @Test fun laOcaSaltaDeOcaEnOcaRebotaEnElJardinYRetieneEnElPozo() {
        // Tries seeds "s0", "s1", … and returns the first where every (move, die) pair comes out
        // as wanted.
        fun semCon(vararg dados: Pair<Int, Int>) = generateSequence(0) { it + 1 }.map { "s$it" }
            .first { s -> dados.all { (n, d) -> Azar.dado(s, n) == d } }
        // De la 1 con un 4 a la oca 5, a la 9, y vuelve a tirar.
        var s = Oca.inicial(semCon(2 to 4), 2, false)
        // From square 1 a 4 reaches the oca on 5, jumps to 9 and keeps the turn. The path records
        // squares 1 to 5.
        s.getJSONArray("pos").put(0, 1)
        s = Oca.aplicar(s, 0, JSONObject(), 2)!!
        assertEquals(9, s.getJSONArray("pos").getInt(0)); assertEquals(0, s.optInt("turno"))
        assertEquals(listOf(1, 2, 3, 4, 5), s.getJSONObject("ult").getJSONArray("camino").enteros())
        assertNull("no es su turno", Oca.aplicar(s, 1, JSONObject(), 3))
        // De la 60 con un 5: llega al 63 y rebota hasta la 61.
        s = Oca.inicial(semCon(2 to 5), 2, false)
        // From 60 a 5 goes 61, 62, 63, then back to 62 and 61. The turn passes.
        s.getJSONArray("pos").put(0, 60)
        s = Oca.aplicar(s, 0, JSONObject(), 2)!!
        assertEquals(61, s.getJSONArray("pos").getInt(0)); assertEquals(1, s.optInt("turno"))
        // Al pozo: Ana se queda; Bea tira una y otra vez hasta que cae y la saca.
        s = Oca.inicial(semCon(2 to 3, 3 to 2, 4 to 1), 2, false)
        // Both on 28: Ana's 3 leaves her in the well (pozo = 0). Bea's 2 keeps her turn, and her 1
        // puts her in the well, so pozo becomes 1 and Ana plays again.
        s.getJSONArray("pos").put(0, 28).put(1, 28)
        s = Oca.aplicar(s, 0, JSONObject(), 2)!!
        assertEquals(0, s.optInt("pozo")); assertEquals(1, s.optInt("turno"))
        s = Oca.aplicar(s, 1, JSONObject(), 3)!!
        assertEquals(1, s.optInt("turno"))
        s = Oca.aplicar(s, 1, JSONObject(), 4)!!
        assertEquals(1, s.optInt("pozo")); assertEquals(0, s.optInt("turno"))
        // La cárcel: dos turnos sin tirar.
        s = Oca.inicial("x", 2, false); s.getJSONArray("pierde").put(1, 2)
        assertEquals(0, Oca.siguiente(JSONObject(s.toString()), 0))
        // Por parejas, quien se rinde da la partida a la otra pareja.
        val r = Oca.rendir(Oca.inicial("x", 4, true), 2)
        assertEquals(listOf(3, 1), r.getJSONArray("ganan").enteros())
    }

    /**
     * Billiards for three without pairs, with every ball off the table except 0, 3, 12 and 8. Ball
     * 0 sits on the diagonal beyond ball 3, and player 2 shoots toward the origin. Player 2 must
     * end with lisas, the other two with rayadas, and player 2 keeps the turn.
     */
    @Test fun enElBillarDeTresSinParejasLosOtrosDosSeQuedanElOtroGrupo() {
        val s = Billar.inicial("x", 3, false).put("tiros", 4).put("turno", 2)
        val b = s.getJSONArray("b")
        for (i in 0 until 16) b.put(i, JSONArray().put(-1).put(-1))
        b.put(0, JSONArray().put(30000).put(30000)).put(3, JSONArray().put(15000).put(15000))
            .put(12, JSONArray().put(200000).put(100000)).put(8, JSONArray().put(200000).put(60000))
        val t = Billar.aplicar(s, 2, JSONObject().put("dx", -70000).put("dy", -70000).put("f", 40))!!
        assertEquals("lisas", Billar.grupo(t, 2))
        assertEquals("rayadas", Billar.grupo(t, 0))
        assertEquals("rayadas", Billar.grupo(t, 1))
        assertEquals(2, t.optInt("turno"))
    }
}
