/*
 * Plays each board and card game through JuegoActivity between Ana, on phone 1, and Bea. Most
 * tests call partidaDe, which creates the chat, starts a game Bea has already accepted, can
 * rewrite the stored state, and opens Ana's screen. Moves are made in two ways: by labels, content
 * descriptions or view callbacks on Ana's screen, or by injecting Bea's messages through deBea.
 * Rules are also checked directly on the game objects' pure functions. partidaDe sets conv, and
 * deBea reads it, so deBea only makes sense after partidaDe.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Los juegos de cartas, de palabras y de ingenio en la pantalla de juego: cada uno retado y aceptado, y jugado
 * hasta que Ana gana desde la pantalla (las más largas, desde una posición del final puesta en la partida), con la
 * regla que más pesa de cada uno.
 */
class CartasPalabrasTest : PruebaJuegos() {
    /**
     * Chat id of the Ana–Bea conversation from the latest partidaDe; deBea passes it as the
     * conversation of Bea's incoming messages, and it stays 0 until partidaDe runs.
     */
    private var conv = 0

    /** Ana y Bea con su chat, y una partida de [juego] ya aceptada en el móvil de Ana, que se abre desde [cambio]. */
    private fun partidaDe(juego: String, cambio: ((JSONObject) -> Unit)? = null): JuegoActivity {
        anaYBea()
        conv = chatCon("bea")
        // Only the id of the JSON returned by enJuego is kept; cambiar and abrir find the game by
        // that id.
        val id = enJuego(conv, juego, "bea").optString("id")
        // The state edit happens before abrir, so the screen's first paint already shows the
        // prepared position, such as a last trick or a last box.
        cambio?.let { cambiar(id, it) }
        // Waits for the screen's ocupada flag to clear, so no tap lands while it is still loading.
        return abrir(conv, id).also { a -> jugando { !a.ocupada } }
    }

    /**
     * The !! turns a missing stored game into an immediate NullPointerException, not a false
     * assertion later.
     */
    private fun estado(a: JuegoActivity) = Juegos.estado(partida(a)!!)

    /** Llega al móvil de Ana un mensaje de Bea de esta partida (como los procesa la pantalla, de uno en uno). */
    private fun deBea(a: JuegoActivity, m: (JSONObject) -> JSONObject) =
        assertTrue(synchronized(Juegos) { Juegos.procesar(app, id("bea"), conv, m(partida(a)!!), emptyList()) })

    /**
     * Waits through jugando until the win banner is among the screen texts; every test that ends
     * in a win finishes here.
     */
    private fun gana(a: JuegoActivity) = jugando { "¡Has ganado! 🏆" in textos(a) }

    private fun tocar(a: JuegoActivity, descripcion: String) {
        // first throws if no view has that description, so a misnamed cell or card stops the test
        // here.
        vistas(a.window.decorView).first { it.contentDescription == descripcion }.performClick()
        // Lets the work queued by the click run before the next step reads the state.
        esperar()
    }

    private fun cartas(vararg c: String) = JSONArray(c.toList())

    /**
     * This test does not use partidaDe: Ana challenges in the chat, Bea accepts on phone 2, and
     * Ana reopens the game by its id.
     */
    @Test fun elAhorcadoDeUnRetoEnElChatHastaQueAnaDiceLaPalabra() {
        anaYBea()
        val conv = chatCon("bea")
        val a = retar(conv, "@bea", "ahorcado")
        // The id is read before cerrar, because every later screen is reopened with abrir(conv,
        // id).
        val id = a.id!!; cerrar(a)
        en("2")
        val b = abrirPartida(conv, "@ana")
        pulsar(b, "✅  Aceptar")
        // Waiting for fase "juego" confirms the acceptance was stored before Bea's screen closes.
        jugando { partida(b)!!.optString("fase") == "juego" }
        cerrar(b)

        en("1")
        val c = abrir(conv, id)
        jugando { "Resolver" in textos(c) }
        // The secret word is read from the state, so the test can press a letter that is surely in
        // it.
        val palabra = Ahorcado.palabra(estado(c))
        pulsar(c, palabra.first().toString())
        // After one letter, letras must equal the word's first character; for a word starting with
        // C it is "C".
        mandado(c) { estado(c).optString("letras") == palabra.take(1) }
        assertTrue(Ahorcado.puntos(estado(c), 0) > 0)
        // The word is typed in lowercase, and the test still expects the win that follows.
        escribir(c, "La palabra entera", palabra.lowercase())
        pulsar(c, "Resolver")
        gana(c)
        cerrar(c)
        en("2")
        val d = abrir(conv, id)
        // Bea's phone must show the same result from her side.
        jugando { "Ha ganado Ana" in textos(d) }
    }

    @Test fun laBriscaAcabaConLaUltimaBazaYLaGanaElTriunfo() {
        val a = partidaDe("brisca") {
            // Last trick of the game: trumps are oros, the deck is empty, Ana holds only o2, Bea's
            // c3 is on the table, both have 55 and it is Ana's turn.
            it.put("pinta", "o").put("muestra", "o12").put("mazo", JSONArray()).put("m0", cartas("o2")).put("m1", JSONArray())
                .put("mesa", JSONArray().put(JSONArray().put(1).put("c3"))).put("pts", JSONArray(listOf(55, 55))).put("turno", 0)
        }
        // El 2 de la pinta se lleva el 3 de copas, que salió primero.
        vista(a, AbanicoVista::class.java).alEchar!!(0)
        gana(a)
        // The trick is worth 10, so from 55 each it alone decides the winner.
        assertTrue(textos(a).any { "Tú se lleva la baza (10)." in it })
        // Sin triunfo en la mesa gana la más fuerte del palo de salida; las de otro palo no cuentan.
        val s = estado(a)
        // ganadorBaza returns the (player, card) pair that wins; the list is in playing order.
        assertEquals(1 to "e3", Brisca.ganadorBaza(s, listOf(0 to "e12", 1 to "e3")))
        assertEquals(0 to "e4", Brisca.ganadorBaza(s, listOf(0 to "e4", 1 to "b1")))
        // Entre tres, retirado uno, la carta que queda sola en el mazo no se roba: las manos se acaban a la vez y la partida también.
        val t = Brisca.rendir(Brisca.inicial("x", 3, false, false).put("m0", cartas("o2")).put("m1", cartas("c3")).put("mazo", cartas("e4")), 2)
        // aplicar returns null for a refused move, so each !! also checks that both moves are
        // accepted.
        val u = Brisca.aplicar(Brisca.aplicar(t, 0, JSONObject().put("c", 0))!!, 1, JSONObject().put("c", 0))!!
        // fin is absent while the game runs, so its -1 default means unfinished, and any value
        // from 0 up means it is over.
        assertTrue(u.optInt("fin", -1) >= 0)
    }

    @Test fun enElTuteQuienSeLlevaLaBazaConLosCuatroReyesCantaElTuteYGana() {
        val a = partidaDe("tute") {
            // Ana holds all four 12s plus c11, the table is empty and canta 0 lets her sing on her
            // turn.
            it.put("m0", cartas("o12", "c12", "e12", "b12", "c11")).put("mesa", JSONArray()).put("canta", 0).put("turno", 0)
        }
        // Either the 20 or the 40 offer for copas is accepted, since which one appears depends on
        // the trump suit in the state.
        assertTrue("🎤  Cantar las 20 en copas" in textos(a) || "🎤  Cantar las 40 en copas" in textos(a))
        pulsar(a, "👑  Cantar el tute")
        gana(a)
        assertTrue("Tú: ¡Canta el tute y gana la partida!" in textos(a))
    }

    @Test fun enElChinchonCierraQuienSeQuedaConCincoSueltasComoMuchoYElQuePasaDelTopeQuedaFuera() {
        val a = partidaDe("chinchon") {
            // The cap is 50, with Ana on 10 and Bea on 48; Ana has 8 cards and must throw one.
            it.put("tope", 50).put("pts", JSONArray(listOf(10, 48))).put("fase", "tirar").put("turno", 0)
                .put("m0", cartas("o1", "o2", "o3", "c5", "e5", "b5", "c12", "b2"))
                .put("m1", cartas("c1", "e3", "b6", "o7", "c10", "e11", "b12"))
        }
        // Echando el 2 de bastos quedaría suelto el rey: 10 puntos, no se puede cerrar.
        assertNull(Juegos.jugar(partida(a)!!, JSONObject().put("cerrar", 7)))
        pulsar(a, "🔒  Cerrar")
        jugando { "Echa la carta con la que cierras." in textos(a) }
        // Card index 6 is c12, the one that was left loose when b2 was thrown.
        vista(a, AbanicoVista::class.java).alEchar!!(6)
        gana(a)
        assertTrue("Tú: Cierra. Se acaba la partida." in textos(a))
        assertTrue("Bea: +47" in textos(a))
        // Ana adds 2 (10 → 12) and Bea adds 47 (48 → 95), which passes the cap of 50.
        assertEquals(listOf(12, 95), (0..1).map { estado(a).getJSONArray("pts").getInt(it) })
    }

    @Test fun enLaEscobaSeLlevaLoQueSumaQuinceConLaCartaQueSeEcha() {
        val a = partidaDe("escoba") {
            // Only Ana's o5 is left to play, with o7, c3 and b12 on the table and no cards in the
            // deck or in either hand.
            it.put("m0", cartas("o5")).put("m1", JSONArray()).put("mazo", JSONArray()).put("mesa", cartas("o7", "c3", "b12"))
                .put("c0", JSONArray()).put("c1", JSONArray()).put("pts", JSONArray(listOf(14, 0))).put("turno", 0).put("ultimo", -1)
                .put("esc", JSONArray(listOf(0, 0))) // sin la escoba que pudo darle al que da la mesa del reparto
        }
        val p = partida(a)!!
        // Two capture choices for Ana's card 0, both as table indices: {0, 1}, because 5 + 7 + 3 =
        // 15, and {2}, the king on its own.
        assertEquals(listOf(listOf(0, 1), listOf(2)), Escoba.capturas(estado(a), 0, 0))
        assertNull("5 y 7 no son quince", Juegos.jugar(p, JSONObject().put("c", 0).put("t", JSONArray(listOf(0)))))
        vista(a, AbanicoVista::class.java).alEchar!!(0)
        // The dialog offers one option per capture set; choosing the 7 and the 3 leaves the king
        // on the table.
        elegir("Llevarme 7 de oros, 3 de copas")
        gana(a)
        // Al acabar la ronda, el rey que quedó en la mesa es de quien se llevó la última; cartas, oros, siete de oros y sietes.
        assertEquals(18, Escoba.puntos(estado(a), 0))
    }

    @Test fun enColoresGanaQuienSeQuedaSinCartas() {
        val a = partidaDe("colores") {
            // Ana's only card is r5, the pile shows r9 in red and Bea still holds two cards.
            it.put("m0", cartas("r5")).put("m1", cartas("z1", "z2")).put("pila", cartas("r9")).put("color", "r").put("turno", 0)
        }
        val s = estado(a)
        // z7 matches neither the colour r nor the 9 on the pile.
        assertFalse(Colores.jugable(s, "z7"))
        // z9 is playable by matching the number, and W4 is accepted as well.
        assertTrue(Colores.jugable(s, "z9") && Colores.jugable(s, "W4"))
        tocar(a, "carta 0")
        gana(a)
        assertTrue(textos(a).any { it.startsWith("Tú: Echa el 5 rojo.") && it.endsWith("¡Se queda sin cartas!") })
    }

    @Test fun elPokerDeDadosAcabaCuandoSeApuntaLaUltimaCasilla() {
        val a = partidaDe("dados") {
            // Ana's row has ten boxes at 20 and -1 at index 10, the box the test fills last; Bea's
            // row is all zeros.
            it.put("hoja", JSONArray().put(JSONArray(List(10) { 20 } + -1)).put(JSONArray(List(11) { 0 }))).put("tc", 21).put("turno", 0)
        }
        pulsar(a, "🎲  Tirar (1ª de 3)")
        mandado(a) { estado(a).optInt("tiradas") == 1 }
        // After the first roll, all five dice have a value between 1 and 6.
        assertEquals(5, PokerDados.dados(estado(a)).count { it in 1..6 })
        tocar(a, "casilla 10")
        gana(a)
        // Bea's total is shown as 0 because every box in her row is 0.
        assertTrue(textos(a).any { it.startsWith("Total: Tú ") && it.endsWith("Bea 0") })
    }

    @Test fun elPokerDeDadosAcabaTambienSiALaUltimaCasillaSeLePasaElTiempo() {
        val a = partidaDe("dados") {
            // This time it is Bea's turn, with only her box at index 10 still at -1.
            it.put("hoja", JSONArray().put(JSONArray(List(11) { 20 })).put(JSONArray(List(10) { 0 } + -1))).put("tc", 21).put("turno", 1)
        }
        // Moving desde back 61 s makes the turn look timed out; the write is made under the Juegos
        // lock, like the message processing.
        synchronized(Juegos) { Juegos.guardarPartida(app, partida(a)!!.put("desde", System.currentTimeMillis() - 61_000)) }
        gana(a)
        // After the game ends, the surrender button is no longer offered.
        assertFalse("🏳️  Rendirme" in textos(a))
    }

    @Test fun elAjedrezAvisaDelJaqueYAcabaEnJaqueMate() {
        // Each move is applied for whichever player turno names; !! stops on any move aplicar
        // refuses.
        fun jugadas(s0: JSONObject, vararg m: Pair<Int, Int>) = m.fold(s0) { s, (de, a) ->
            Ajedrez.aplicar(s, s.optInt("turno"), JSONObject().put("de", de).put("a", a))!!
        }
        // 1. e4 f5 2. Dh5+: solo vale tapar con el peón de g.
        val jaque = jugadas(Ajedrez.inicial(), 52 to 36, 13 to 29, 59 to 31)
        assertEquals("¡Jaque!", jaque.getJSONObject("ult").optString("ev"))
        // legales for Black lists one move only, 14 → 22.
        assertEquals(listOf(14 to 22), Ajedrez.legales(jaque, 1).map { it.de to it.a })
        // 1. e4 f6 2. d4 g5, y la dama da mate desde la pantalla.
        val s = jugadas(Ajedrez.inicial(), 52 to 36, 13 to 21, 51 to 35, 14 to 30)
        // Copies every key of the prepared position into the stored game, so the screen opens at
        // move 3 with White to play.
        val a = partidaDe("ajedrez") { t -> s.keys().forEach { t.put(it, s.get(it)) } }
        tocar(a, "casilla 59")
        tocar(a, "casilla 31")
        gana(a)
        assertTrue("Tú: ¡Jaque mate!" in textos(a))
    }

    @Test fun enLasDamasHayQueComerYSinFichasElOtroPierde() {
        // A 64-character board with '.' as empty: Ana's pieces 'b' are at 42 and 46, and Bea's
        // only piece 'n' is at 35.
        val tab = CharArray(64) { '.' }.also { it[42] = 'b'; it[46] = 'b'; it[35] = 'n' }.let { String(it) }
        val a = partidaDe("damas") { it.put("tab", tab).put("turno", 0) }
        // The only legal move is the capture 42 → 28, jumping over 35, since each step is 7
        // squares: 42 − 7 = 35, 35 − 7 = 28.
        assertEquals(listOf(listOf(42, 28)), Damas.jugadas(tab, 0))
        // The plain move 46 → 37 is refused because a capture is available.
        assertNull(Juegos.jugar(partida(a)!!, JSONObject().put("c", JSONArray(listOf(46, 37)))))
        assertTrue(textos(a).any { it.endsWith("Tienes que comer.") })
        tocar(a, "casilla 46")
        tocar(a, "casilla 42")
        // The capture removes Bea's last piece, which ends the game.
        tocar(a, "casilla 28")
        gana(a)
    }

    @Test fun enElBuscaminasSeEsconden12MinasYGanaQuienLimpiaSuCampoAntes() {
        val a = partidaDe("minas")
        // The cells outside the start zone, in board order; both players hide their mines among
        // them.
        val libres = (0 until Minas.N).filter { it !in Minas.zonaSalida(estado(a)) }
        // Ana marks the first MINAS free cells, and esperar lets each tap be handled.
        for (c in libres.take(Minas.MINAS)) { vista(a, MinasVista::class.java).alTocar!!(c); esperar() }
        pulsar(a, "✅  Listo")
        mandado(a) { Minas.hechoEsconder(estado(a), 0) }
        // Bea's message hides her mines in the last MINAS free cells.
        deBea(a) { Juegos.mensajeActo(it, JSONObject().put("minas", JSONArray(libres.takeLast(Minas.MINAS)))) }
        val s = estado(a)
        // With both sets hidden, the phase moves to clearing.
        assertEquals("despejar", s.optString("fase"))
        val minas = Minas.minasDe(s, 0)
        // The first cell that is neither in minas nor in the start zone is the one Ana will open
        // last.
        val ultima = (0 until Minas.N).first { it !in minas && it !in Minas.zonaSalida(s) }
        // ab0 gets '.' at every mine and at ultima and 'o' everywhere else, so ultima is the only
        // non-mine cell still marked '.'.
        cambiar(a.id!!) { it.put("ab0", (0 until Minas.N).joinToString("") { i -> if (i in minas || i == ultima) "." else "o" }) }
        // Repaints from the edited state; without it, the view would still hold the old field.
        a.pintar(true)
        vista(a, MinasVista::class.java).alTocar!!(ultima)
        gana(a)
        assertEquals(Minas.PREMIO, Minas.puntos(estado(a), 0))
    }

    @Test fun elSolitarioRobaDelMazoYAlAcabarseElTiempoGanaQuienMasHaSubido() {
        val a = partidaDe("solitario")
        // Tapping the stock ("m", 0) turns one card over.
        vista(a, SolitarioVista::class.java).alTocar!!("m", 0)
        mandado(a) { Solitario.procesados(estado(a), 0) == 1 }
        assertEquals(1, Solitario.mesa(estado(a), 0).vueltas.size)
        // desdeQ is moved back by exactly SEGUNDOS, which puts the game at its time limit.
        Juegos.guardarPartida(app, partida(a)!!.put("desdeQ", System.currentTimeMillis() - Solitario.SEGUNDOS * 1000))
        gana(a)
    }

    @Test fun enLasDiferenciasUnFalloCuentaYGanaQuienLasEncuentraTodas() {
        val a = partidaDe("dif")
        val esc = Diferencias.escenaDe(estado(a))
        // A miss is shown by a negative result; the string of 7 dots is passed as the
        // found-differences record.
        assertTrue(Diferencias.acierta(esc, ".".repeat(7), 1f, 1f) < 0)
        vista(a, DiferenciasVista::class.java).alTocar!!(1f, 1f)
        mandado(a) { Diferencias.fallos(estado(a), 0) == 1 }
        val n = esc.difs.size
        // e0 is marked 'o' for the first n − 1 differences and padded with '.' up to N_DIF, so
        // only the last one is left.
        cambiar(a.id!!) { it.put("e0", "o".repeat(n - 1).padEnd(Diferencias.N_DIF, '.')) }
        a.pintar(true)
        // Tapping the centre of the last difference completes the set.
        vista(a, DiferenciasVista::class.java).alTocar!!(esc.difs[n - 1].cx, esc.difs[n - 1].cy)
        gana(a)
    }

    @Test fun enElStopSeCantaStopSeVotaYAlAcabarLasRondasGanaQuienMasSuma() {
        // k is set to 4, which Bea's messages repeat as their round.
        val a = partidaDe("stop") { it.put("k", 4) }
        val letra = Stop.letra(estado(a))
        // Each category gets the round's letter followed by "aro", so every answer starts with the
        // letter.
        for (c in Stop.CATEGORIAS) escribir(a, c, letra + "aro")
        pulsar(a, "🛑  ¡STOP!")
        mandado(a) { estado(a).optString("fase") == "esperando" }
        // Bea's answers arrive empty, so only Ana's count.
        deBea(a) { Juegos.mensajeActo(it, JSONObject().put("k", 4).put("r", JSONArray())) }
        jugando { "Votar" in textos(a) }
        pulsar(a, "Votar")
        mandado(a) { estado(a).optJSONObject("votos")!!.has("0") }
        // Bea's votes arrive empty, which closes the voting.
        deBea(a) { Juegos.mensajeActo(it, JSONObject().put("k", 4).put("votos", JSONArray())) }
        gana(a)
        // Ana ends with 80 points, starting from the answers written for every category.
        assertEquals(80, Stop.puntos(estado(a), 0))
        assertTrue("La ronda de la $letra".uppercase() in textos(a))
    }

    @Test fun enElSabelotodoQuienFallaEsperaYQuienLlegaALaMetaGana() {
        // Ana starts one point below META, so one right answer reaches it.
        val a = partidaDe("saber") { it.put("pts", JSONArray(listOf(Saber.META - 1, 0))) }
        val q = Saber.preguntaK(estado(a), 0)
        // The next option after the right one, wrapping around; if the right one is index 3, mal
        // is 0, which is "A".
        val mal = (q.buena + 1) % 4
        pulsar(a, "${"ABCD"[mal]})  ${q.opciones[mal]}")
        jugando { "Has fallado esta: espera a la siguiente." in textos(a) }
        // Falla también Bea: la pregunta pasa sola.
        deBea(a) { Juegos.mensajeRespuesta(it, 0, mal) }
        // The next question is read with index 1 before Ana answers it correctly.
        val q1 = Saber.preguntaK(estado(a), 1)
        jugando { textos(a).any { it.startsWith("${"ABCD"[q1.buena]})  ") } }
        pulsar(a, "${"ABCD"[q1.buena]})  ${q1.opciones[q1.buena]}")
        gana(a)
    }

    @Test fun enDibujaYAdivinaSeDibujaYQuienAciertaLaUltimaPalabraSuma() {
        val a = partidaDe("dibujo")
        // The screen names the word that Ana has to draw.
        assertTrue(textos(a).any { it.contains("dibuja «${Dibujo.palabra(estado(a))}»") })
        // One stroke is given as four integers, which the state must then hold.
        vista(a, LienzoVista::class.java).alTrazo!!(listOf(10, 10, 300, 200))
        mandado(a) { Dibujo.trazos(estado(a)).length() == 1 }
        // Moves the game to round 3 with Bea drawing and an empty canvas, so Ana is the one
        // guessing.
        cambiar(a.id!!) { it.put("k", 3).put("dib", 1).put("trazos", JSONArray()) }
        a.pintar(true)
        // The guess is typed in uppercase, and the test still expects a correct guess.
        escribir(a, "¿Qué es?", Dibujo.palabra(estado(a)).uppercase())
        pulsar(a, "Adivinar")
        gana(a)
        // The final scores are 10 for Ana and 2 for Bea.
        assertEquals(listOf(10, 2), (0..1).map { Dibujo.puntos(estado(a), it) })
    }
}
