/*
 * Test helpers of the game screen, for the tests of the games that play in it: two people on
 * their own phones (PruebaMensajes) challenge each other from their chat and play through JuegoActivity.
 *
 *   anaYBea()                    Ana on phone 1 (the current one) and Bea on phone 2 with their messaging users, both without
 *                                the cloud copy: its sync is not what these tests look at, and a sync still running when
 *                                the test changes phone would carry one phone's vault into the other's
 *   retar(conv, titulo, juego)   from the current phone's chat: ⋮ › Jugar, that game (the only rival of a 1:1
 *                                chat, no goal asked); returns the game screen, with the challenge sent
 *   abrirPartida(conv, titulo)   opens the chat and taps the newest game card; returns the game screen
 *   abrir(conv, id)              opens the game screen of that partida straight away
 *   partida(a)                   the partida the screen shows, as stored on the current phone
 *   cerrar(a)                    closes the screen once nothing is being downloaded or sent (before changing phone)
 *   jugando { cond }             runs the screens (1 s ticks, polls every 3 s, animations) until cond holds
 *   mandado(a) { cond }          waits, without moving the screens' clock (no poll or turn tick meanwhile), until the
 *                                screen has sent and painted what it was sending and cond holds: its own move, once
 *   enJuego(conv, juego, rival)  a partida of juego already challenged and accepted (fase "juego", with its
 *                                shared seed), made on the current phone against that account
 *   cambiar(id) { s -> }         changes the stored state of a partida on the current phone (a position to
 *                                play from); do the same on each phone so the moves re-apply the same way
 */
package com.zensarex.vaultia

import android.content.Intent
import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

abstract class PruebaJuegos : PruebaMensajes() {
    fun anaYBea() {
        for ((m, u) in listOf("2" to "bea", "1" to "ana")) {
            conPerfil(m, u)
            Sync.programar(app, 1_000_000_000L); Ajustes.ponerCopia(app, false)
        }
    }

    fun retar(conv: Int, titulo: String, juego: String): JuegoActivity {
        val chat = abrirChat(conv, titulo)
        pulsar(chat, "⋮"); elegir("🎮  Jugar / Retar")
        elegir("${Juegos.ICONOS[juego]}  ${Juegos.NOMBRES[juego]}")
        chat.finish()
        val a = siguiente() as JuegoActivity
        jugando { a.id != null && !a.ocupada && Social.bajarMensajes(app, conv, 0L).second.any { it.j?.optString("p") == a.id } }
        return a
    }

    fun abrirPartida(conv: Int, titulo: String): JuegoActivity {
        val chat = abrirChat(conv, titulo)
        jugando { "Abrir la partida ›" in textos(chat) }
        vistas(chat.window.decorView).last { (it.tag as? String)?.startsWith("partida:") == true }.performClick()
        chat.finish()
        return (siguiente() as JuegoActivity).also { a -> jugando { partida(a) != null } }
    }

    fun abrir(conv: Int, id: String) =
        lanzar(Intent(app, JuegoActivity::class.java).putExtra("conv", conv).putExtra("partida", id)) as JuegoActivity

    fun partida(a: JuegoActivity): JSONObject? = Juegos.partida(a.id)

    fun cerrar(a: JuegoActivity) { jugando { !a.ocupada }; a.finish() }

    fun jugando(cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            if (cond()) return
            Thread.sleep(15)
        }
        throw AssertionError("No ha pasado a tiempo")
    }

    fun mandado(a: JuegoActivity, cond: () -> Boolean = { true }) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!a.ocupada && cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("No ha pasado a tiempo")
    }

    fun enJuego(conv: Int, juego: String, rival: String, par: Boolean = false): JSONObject {
        val p = Juegos.nueva(app, conv, juego, listOf(Social.Miembro(id(rival), rival, rival.replaceFirstChar { it.uppercase() }, "", 0, "")), par)
        if (juego == "flota") Juegos.procesar(app, Social.yo, conv, Juegos.mensajeReto(p), emptyList())
        val acepta = JSONObject().put("t", "juego").put("juego", juego).put("p", p.optString("id")).put("a", "acepta")
            .put("n", 1).put("v", Juegos.MOTOR).put("sdx", "5e".repeat(32))
        if (juego == "flota") acepta.put("c", Juegos.compromiso(Juegos.tableroAzar(), "sal"))
        assertTrue(Juegos.procesar(app, id(rival), conv, acepta, emptyList()))
        return Juegos.partida(p.optString("id"))!!
    }

    fun cambiar(id: String, cambio: (JSONObject) -> Unit) = synchronized(Juegos) {
        val p = Juegos.partida(id)!!
        val s = Juegos.estado(p)
        cambio(s)
        Juegos.guardarPartida(app, p.put("s", s))
    }

    fun <T : View> vista(a: JuegoActivity, tipo: Class<T>): T = vistas(a.window.decorView).filterIsInstance(tipo).first()
}
