package com.zensarex.vaultia

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.servidor.ServidorFalso
import java.time.Duration

/** Jugar contra la máquina desde el inicio, seguir o dejar la partida a medias, las estadísticas y Burbujas. */
class MaquinaTest : PruebaJuegos() {
    /** Desde 🤖 Juegos del inicio: ese juego, esas máquinas (si se pregunta) y ese nivel; da la pantalla de la partida
     *  en cuanto me toca (o, en los de todos a la vez, en cuanto está el tablero). */
    private fun contraLaMaquina(juego: String, maquinas: String?, nivel: String): JuegoActivity {
        pulsar(lanzar(InicioActivity::class.java), "Juegos")
        elegir("${Juegos.ICONOS[juego]}  ${Juegos.NOMBRES[juego]}")
        maquinas?.let { elegir(it) }
        elegir(nivel)
        return (siguiente() as JuegoActivity).also { a -> jugando { partida(a)?.let {
            Juegos.meToca(it) || (Juegos.simultaneo(it) && Juegos.estado(it).has("sem")) } == true } }
    }

    /** Juega mis turnos con [jugar] hasta que la partida acaba. */
    private fun hastaElFinal(a: JuegoActivity, jugar: () -> Unit) {
        repeat(300) {
            jugando { partida(a)!!.optString("fase") == "fin" || (Juegos.meToca(partida(a)!!) && !a.tirando) }
            if (partida(a)!!.optString("fase") == "fin") return
            val n = partida(a)!!.optInt("n")
            jugar()
            jugando { partida(a)!!.optInt("n") > n }
        }
        throw AssertionError("La partida no ha acabado")
    }

    private fun tirar(a: JuegoActivity) {
        jugando { "🎲  Tirar el dado" in textos(a) }
        pulsar(a, "🎲  Tirar el dado")
    }

    @Test fun laOcaContraDosMaquinasSeSigueTrasSalirYSeJuegaHastaElJardin() {
        conPerfil("1", "ana")
        val a = contraLaMaquina("oca", "🤖  2 máquinas", "🙂  Fácil")
        assertTrue("Con 🤖 Máquina 1 y 🤖 Máquina 2" in textos(a))
        val id = a.id!!
        val n = partida(a)!!.optInt("n")
        tirar(a)
        jugando { partida(a)!!.optInt("n") > n }
        cerrar(a)

        // Se sale; las máquinas siguen, y desde 🤖 Juegos se vuelve a la misma partida.
        val inicio = lanzar(InicioActivity::class.java)
        pulsar(inicio, "Juegos")
        assertTrue(mensaje(), "La oca contra la máquina (fácil). ¿La sigues?" in mensaje())
        pulsar(inicio, "▶ Seguirla")
        val b = siguiente() as JuegoActivity
        assertEquals(id, b.id)
        hastaElFinal(b) { tirar(b) }
        val p = partida(b)!!
        assertEquals("", p.optString("aviso"))
        assertTrue(Juegos.estadoTexto(p) in textos(b))
        assertEquals(Oca.META, Juegos.estado(p).getJSONArray("pos").getInt(Juegos.fin(p)))
    }

    @Test fun laQueQuedaAMediasSeDejaYLaMaquinaDificilNoPierdeAlTresEnRayaComoCuentanLasEstadisticas() {
        conPerfil("1", "ana")
        // Una ganada a una persona, para la parte de personas.
        val contra = enJuego(7, "tres", "bea")
        assertTrue(Juegos.procesar(app, id("bea"), 7, JSONObject().put("t", "juego").put("juego", "tres")
            .put("p", contra.optString("id")).put("a", "rinde").put("n", 2), emptyList()))

        val c = contraLaMaquina("cuatro", null, "😐  Normal")
        casilla(c, 3)
        cerrar(c)
        val inicio = lanzar(InicioActivity::class.java)
        pulsar(inicio, "Juegos")
        pulsar(inicio, "Dejarla y elegir otro")
        assertTrue(Maquina.aMedias() == null && Maquina.mias.isEmpty())
        elegir("❌  Tres en raya")
        elegir("😈  Difícil")
        val a = (siguiente() as JuegoActivity).also { a -> jugando { partida(a)?.let { Juegos.meToca(it) } == true } }
        // Siempre la primera casilla libre: la máquina no se deja ganar.
        hastaElFinal(a) { casilla(a, Juegos.estado(partida(a)!!).optString("tab").indexOf(' ')) }
        assertFalse(Juegos.heGanado(partida(a)!!))

        pulsar(inicio, "Juegos")
        elegir("📊  Mis estadísticas y la clasificación")
        val e = siguiente()
        val t = textos(e)
        val k = t.indexOf("CONTRA PERSONAS")
        assertEquals(listOf("1", "jugadas", "1", "ganadas", "100 %"), t.subList(k + 1, k + 6))
        assertEquals("0 de 1 · 0 %", t[t.indexOf("😈  Difícil") + 1])
        assertFalse(t.any { it.contains("Normal") })
    }

    @Test fun laBriscaContraLaMaquinaCartaACartaHastaLaUltimaBaza() {
        conPerfil("1", "ana")
        val a = contraLaMaquina("brisca", "🤖  1 máquina", "😐  Normal")
        hastaElFinal(a) {
            jugando { vista(a, AbanicoVista::class.java).activa }
            vista(a, AbanicoVista::class.java).alEchar!!(0)
        }
        val p = partida(a)!!
        val s = Juegos.estado(p)
        assertEquals("", p.optString("aviso"))
        assertTrue(Brisca.mano(s, 0).isEmpty() && Brisca.mano(s, 1).isEmpty())
        assertEquals(120, Brisca.puntosEquipo(s, 0) + Brisca.puntosEquipo(s, 1))
        assertTrue(Juegos.estadoTexto(p) in textos(a))
    }

    @Test fun elStopContraLaMaquinaPasaDelVotoALaLetraSiguienteConLosPuntosDeLosDos() {
        conPerfil("1", "ana")
        val a = contraLaMaquina("stop", "🤖  1 máquina", "🙂  Fácil")
        val letra = Stop.letra(Juegos.estado(partida(a)!!))
        for (c in Stop.CATEGORIAS) escribir(a, c, letra + "aro")
        pulsar(a, "🛑  ¡STOP!")
        jugando { "Votar" in textos(a) }
        pulsar(a, "Votar")
        // La máquina tiene mi STOP en su copia y vota: la ronda se puntúa sin esperar a ningún reloj.
        jugando { Juegos.estado(partida(a)!!).optInt("k") == 1 }
        val s = Juegos.estado(partida(a)!!)
        assertTrue("Letra ${Stop.letra(s)}" in textos(a))
        assertTrue("Tú: 80 · 🤖 Máquina 1: ${Stop.puntos(s, 1)} puntos" in textos(a))
    }

    private fun casilla(a: JuegoActivity, i: Int) {
        val celda = { vistas(a.window.decorView).firstOrNull { it.contentDescription == "casilla $i" && it.hasOnClickListeners() } }
        jugando { celda() != null }
        celda()!!.performClick()
    }

    @Test fun laMaquinaAcabaCadaJuegoSinUnaJugadaQueNoValga() {
        conPerfil("1", "ana")
        val juegos = listOf("parchis", "oca", "fincas", "rosco", "domino", "billar", "tres", "cuatro", "flota",
            "colores", "brisca", "tute", "chinchon", "escoba", "dados", "ahorcado", "ajedrez", "damas", "stop", "minas", "dif", "solitario", "dibujo", "saber")
        for ((k, juego) in juegos.withIndex()) {
            // Mi sitio también lo juega la máquina, con otro nivel.
            Maquina.preparar(app, 1, k % 3)
            val id = Juegos.nueva(app, -1, juego, Maquina.miembros(), rondas = 3).optString("id")
            Maquina.recibir(app, Social.yo, Juegos.mensajeReto(Juegos.partida(id)!!))
            var vueltas = 0
            // Las damas no tienen tablas: dos damas solas pueden perseguirse sin fin.
            val tope = if (juego == "damas") 300 else Int.MAX_VALUE
            while (Juegos.partida(id)!!.optString("fase") != "fin" && vueltas++ < 3000 && Juegos.partida(id)!!.optInt("n") < tope) {
                // Los de todos a la vez se acaban, si no antes, con su reloj.
                if (vueltas == 1000) Juegos.guardarPartida(app, Juegos.partida(id)!!.put("desdeQ", 0L))
                Maquina.jugada(Juegos.partida(id)!!)?.let { Maquina.recibir(app, Social.yo, it) }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
            }
            val p = Juegos.partida(id)!!
            assertTrue(juego, p.optString("fase") == "fin" || p.optInt("n") >= tope)
            assertEquals(juego, "", p.optString("aviso"))
        }
    }

    @Test fun burbujasDesdeLaPartidaDelChatYEnSolitarioRecibenElEstadoHastaQueSeAcabaElTiempo() {
        anaYBea()
        val conv = chatCon("bea")
        val id = enJuego(conv, "burbujas", "bea").optString("id")
        abrir(conv, id)
        val b = siguiente() as BurbujasActivity
        assertEquals(id, b.intent.getStringExtra("pid"))
        val vista = vistas(b.window.decorView).filterIsInstance<BurbujasVista>().first()
        // Bea, la otra persona de la partida, está en el estado que llega.
        jugando { vista.mejorHumanoMenos(0, 2) == 1 }
        ServidorFalso.desfase += 6 * 60_000
        jugando { Juegos.partida(id)!!.optString("fase") == "fin" }
        assertTrue(Burbujas.clasificacion(Juegos.partida(id)!!)!!.let { "Tú " in it && "Bea " in it })
        b.finish()

        // Sola, desde 🤖 Juegos: se elige cómo, entra y, al acabar, queda su récord.
        val inicio = lanzar(InicioActivity::class.java)
        pulsar(inicio, "Juegos")
        elegir("🫧  Burbujas (en tiempo real)")
        pulsar(inicio, "Seguir")
        val s = siguiente() as BurbujasActivity
        assertTrue(s.intent.getBooleanExtra("solo", false))
        jugando { vistas(s.window.decorView).filterIsInstance<BurbujasVista>().first().mejorHumanoMenos(-1, 1) == 0 }
        ServidorFalso.desfase += 6 * 60_000
        jugando { Burbujas.record(app) > 0 }
    }
}
