/*
 * Drives the DinoValle park screens against the fake server. Each test adjusts the stored park
 * with cambiar, opens a screen, taps views by their labels or picks dialog items, then checks both
 * the texts shown and the stored park JSON read back through parque() and recinto(). Time moves in
 * two ways: pasan idles the main looper so on-screen countdowns tick, and adding milliseconds to
 * ServidorFalso.desfase moves the fake server's clock so timed actions become due. Dialog content
 * is read through enDialogo and the latest dialog's shadow. Money assertions start from 10,000 and
 * add or subtract each cost and reward along the way.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.Parque
import stubs.servidor.ServidorFalso
import java.time.Duration
import java.util.Calendar
import kotlin.random.Random

/** DinoValle, la avenida: incubadora, ruleta, gimnasio, arena y duelos, la ficha, cantera, incursiones, objetivos,
 *  adviento y códigos; la cuenta atrás de un huevo y la repetición de un duelo. */
class DinoAvenidaTest : PruebaDino() {
    /**
     * Advances the main looper's clock by the given number of seconds, running every task posted
     * to fall due in that time.
     */
    private fun pasan(seg: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seg))
    /**
     * Waits until the latest dialog is an AlertDialog that is showing. Used after actions whose
     * result arrives in a dialog.
     */
    private fun abierto() = esperar { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }

    @Test fun laIncubadoraUbicaUnaLlegadaIncubaSacaMejoraYHaceNacer() {
        abierta()
        // Sets up a second "hierba" enclosure, a gift egg from bea and a pending arrival named
        // Kira, all in one state change.
        cambiar { e -> e.getJSONArray("recintos").put(Parque.nuevoRecinto(0, "hierba"))
            e.getJSONArray("regalos").put(JSONObject().put("esp", "estego").put("de", "bea").put("adulto", 0))
            e.getJSONArray("llegadas").put(JSONObject().put("esp", "estego").put("nombre", "Kira").put("nivel", 2).put("sexo", "f").put("de", "bea")) }
        val a = fresca(DinoHuevosActivity::class.java)
        // The first enclosure already holds 2 of 3, so Kira lands in slot index 2, as the next
        // line checks.
        pulsar(a, "🏡 Ubicar"); elegir("Recinto 1 · 🪵 · 2 de 3")
        esperar { "🏡 Ubicar" !in textos(a) }
        assertEquals("Kira", recinto(0).getJSONArray("dinos").getJSONObject(2).optString("nombre"))

        pulsar(a, "Incubar"); esperar { textos(a).any { it.startsWith("⏳ Nace en") } }
        // The first egg incubates with a total of 3600 seconds.
        assertEquals(3600, parque().getJSONArray("huevos").getJSONObject(0).optInt("total"))
        // Upgrading the incubator to level 2 costs 5,000 and shows the −20 % that later shortens
        // incubation.
        pulsar(a, "⬆️ Nv 2 · 5.000 €"); pulsar(a, "Mejorar"); esperar { "🥚 Incubadora 1 · nivel 2 · −20 %" in textos(a) }
        pulsar(a, "⏏ Sacar"); pulsar(a, "Sacar"); esperar { "Libre" in textos(a) }
        // Taking the egg out puts it back into "regalos" with its sender kept.
        assertEquals("bea", parque().getJSONArray("regalos").getJSONObject(0).optString("de"))
        pulsar(a, "Incubar"); esperar { textos(a).any { it.startsWith("⏳ Nace en") } }
        // Incubated again at level 2: 3600 − 20 % = 2880 seconds.
        assertEquals(2880, parque().getJSONArray("huevos").getJSONObject(0).optInt("total"))

        // Pasado su tiempo, nace en el recinto que se elige (el primero ya está lleno).
        ServidorFalso.desfase += 2_880_000
        val b = lanzar(DinoHuevosActivity::class.java)
        esperar { "🐣 ¡Ya nace!" in textos(b) }
        // The first enclosure is full, so the second one, with 0 of 3, is chosen.
        pulsar(b, "🐣 ¡Ya nace!"); elegir("Recinto 2 · 🪵 · 0 de 3")
        esperar { recinto(1).getJSONArray("dinos").length() == 1 && shadowOf(dialogo()).title == "🐣 ¡Ha nacido un Estegosaurio!" }
        assertEquals("cria", recinto(1).getJSONArray("dinos").getJSONObject(0).optString("etapa"))
        // The only spending in this test is the 5,000 upgrade.
        assertEquals(10_000 - 5000, parque().optInt("dinero"))
    }

    @Test fun laCuentaAtrasDelHuevoDecideSiNaceOSeAcelera() {
        abierta(); dino("ver")
        cambiar { it.getJSONArray("huevos").put(JSONObject().put("esp", "estego").put("adulto", 0).put("de", "DinoValle")
            .put("fin", ServidorFalso.ahora() + 90_000).put("total", 3600)) }
        val a = lanzar(DinoHuevosActivity::class.java)
        esperar { Dino.estado != null && textos(a).any { it.startsWith("⏳ Nace en") } }
        // "quedan" is the number of seconds left as given in Dino.estado. The label 1:%02d of q −
        // 60 only holds while q is between 60 and 119.
        val q = Dino.estado!!.getJSONArray("huevos").getJSONObject(0).optInt("quedan")
        assertTrue("⏳ Nace en 1:%02d".format(q - 60) in textos(a))
        // Idling q − 60 seconds brings the on-screen countdown to exactly 1:00.
        pasan(q - 60L)
        pulsar(a, "⏳ Nace en 1:00")
        assertEquals("🥚 Estegosaurio", shadowOf(dialogo()).title)
        // Tapping a running egg opens its species dialog, which reports one minute left instead of
        // hatching it.
        assertTrue(shadowOf(dialogo()).message.startsWith("Nace en 1 min."))
        pulsar(a, "Vale")
        pasan(60)
        // The looper has idled a further 60 seconds, and the server clock now also moves q seconds
        // ahead, so both the screen and the server agree the egg is due.
        ServidorFalso.desfase += q * 1000L
        pulsar(a, "🐣 ¡Ya nace!")
        // The hatch button asks where the animal will live before anything is placed.
        assertEquals("¿Dónde vivirá?", shadowOf(dialogo()).title)
    }

    @Test fun laRuletaDaUnHuevoQueSeIncubaYAceleradoresQueLoHacenNacer() {
        abierta()
        val a = fresca(DinoRuletaActivity::class.java)
        // The wheel starts with 5 free spins.
        esperar { "🎡  ¡GIRAR!\nTirada gratis · te quedan 5" in textos(a) }
        pulsar(a, "🎡  ¡GIRAR!\nTirada gratis · te quedan 5"); abierto()
        assertTrue("Huevo de Estegosaurio" in enDialogo())
        pulsar(a, "🥚 Incubar ya")
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        // "Incubar ya" goes straight to the incubator, and the won egg is already in "huevos".
        assertEquals(DinoHuevosActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(1, parque().getJSONArray("huevos").length())

        // Sin tiradas gratis, una pagada: la segunda tirada cae en los aceleradores.
        cambiar { it.getJSONObject("rul").put("gratis", 0) }
        val b = fresca(DinoRuletaActivity::class.java)
        esperar { "🎡  Girar · 1.000 €\nTirada extra · te quedan 3 hoy" in textos(b) }
        pulsar(b, "🎡  Girar · 1.000 €\nTirada extra · te quedan 3 hoy"); abierto()
        assertTrue("2 aceleradores" in enDialogo())
        pulsar(b, "🥚 Ir a la incubadora")
        // The paid spin is charged: 10,000 − 1,000.
        assertEquals(10_000 - 1000, parque().optInt("dinero"))

        val h = fresca(DinoHuevosActivity::class.java)
        esperar { textos(h).any { it.startsWith("⏳ Nace en") } }
        // The countdown label is read from the screen because its remaining time changes. Tapping
        // it opens the accelerate dialog.
        pulsar(h, textos(h).first { it.startsWith("⏳ Nace en") })
        assertEquals("⏩ Acelerar Estegosaurio", shadowOf(dialogo()).title)
        pulsar(h, "⏩ Usar"); esperar { "🐣 ¡Ya nace!" in textos(h) }
        // Using one of the 2 accelerators won leaves 1 in "rul" and makes the egg ready.
        assertEquals(1, parque().getJSONObject("rul").optInt("acel"))
    }

    @Test fun elGimnasioSeConstruyeEntrenaParaASuMedidaYSeMejora() {
        // The stored xp changes, and cargar reloads the state before the build screen is opened.
        abierta(); cambiar { it.put("xp", 4900) }
        cargar()
        val c = lanzar(DinoConstruirActivity::class.java)
        esperar { "Gimnasio (edificio)" in textos(c) }
        pulsar(c, "Gimnasio (edificio)"); pulsar(c, "Construir")
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val g = siguiente()
        // Building the gym opens its screen at level 1.
        esperar { "💪 Gimnasio · nivel 1" in textos(g) }
        pulsar(g, "＋\nPuesto libre · elige un animal para entrenar"); elegir("🦕 Luna · Estegosaurio · ⚔️ 60")
        pulsar(g, "Entrenar"); esperar { "⏹️  Terminar ya" in textos(g) }

        // A la mitad del ejercicio (pesas: +12 💪 +4 🛡️ en 30 min), se queda con la mitad.
        ServidorFalso.desfase += 900_000
        pulsar(g, "⏹️  Terminar ya"); pulsar(g, "⏹️ Terminar")
        esperar { shadowOf(dialogo()).title == "💪 Luna ha salido del gimnasio" }
        // Half of +12 strength and +4 defence gives +6 and +2.
        assertEquals("Se queda con lo entrenado. Luna: +6 💪 +2 🛡️", shadowOf(dialogo()).message)
        val luna = recinto(0).getJSONArray("dinos").getJSONObject(0)
        // Luna starts at 20 in each stat: 20 + 6 = 26 strength, 20 + 2 = 22 stamina, and speed
        // unchanged at 20.
        assertEquals(listOf(26, 22, 20), listOf(luna.optInt("fuerza"), luna.optInt("aguante"), luna.optInt("rapidez")))
        pulsar(g, "Vale")

        cambiar { it.put("dinero", 50_000) }
        pulsar(g, "⬆️ Mejorar a nivel 2 · 2 puestos y un 20 % más rápido · 15.000 €"); pulsar(g, "Mejorar")
        esperar { "2 puestos de entrenamiento" in textos(g) }
        // The level-2 upgrade takes 15,000 from the 50,000 set before it.
        assertEquals(35_000, parque().optInt("dinero"))
    }

    @Test fun laArenaEligeElEquipoRetaAUnAmigoYElDueloSeResuelveConSusValores() {
        entrar("bea"); dino("ver")
        // Bea's park is changed directly under the ServidorFalso lock: xp 8100 and strength 60 for
        // each of her animals.
        synchronized(ServidorFalso) { parque("bea").put("xp", 8100); Parque.todos(parque("bea")).forEach { it.put("fuerza", 60) } }
        // Switching back to the main account, its own xp is raised and its duel trophies set to
        // 50.
        abierta(); dino("ver"); cambiar { it.put("xp", 8100); it.getJSONObject("duelo").put("trofeos", 50) }
        cargar()
        val a = lanzar(DinoArenaActivity::class.java)
        esperar { "@bea" in textos(a) }
        // The second option in the team dialog is chosen, then saved.
        pulsar(a, "✏️ Cambiar el equipo"); shadowOf(dialogo()).clickOnItem(1); pulsar(a, "Guardar")
        esperar { "🛡️ Tu equipo de duelo · ⚔️ 60" in textos(a) }
        pulsar(a, "⚔️ Retar")
        val vs = siguiente()
        // The matchup screen compares team power: 60 against bea's 200.
        assertTrue("Tu equipo\n⚔️ 60" in textos(vs) && "@bea\n⚔️ 200" in textos(vs))
        pulsar(vs, "⚔️ ¡A luchar!"); esperar { vs.isFinishing }

        // Kira (💪20) contra un estegosaurio de 💪60: pierde; el segundo suyo gana sin luchar.
        val r = DinoDuelos.resultado!!
        assertFalse(r.optBoolean("gano"))
        assertEquals("[0,2]", r.getJSONArray("marcador").toString())
        // Losing costs 10 trophies, which is why 50 becomes 40 further down.
        assertEquals(-10, r.optInt("trofeos"))
        // The second combat has an empty turn list.
        assertEquals(0, r.getJSONArray("combates").getJSONObject(1).getJSONArray("turnos").length())
        val p = siguiente()
        assertTrue(p is DinoPeleaActivity)
        pulsar(p, "⏭️ Ver el resultado")
        assertTrue("DERROTA 0 - 2" in textos(p))
        assertEquals(40, parque().getJSONObject("duelo").optInt("trofeos"))
        // Bea's duel log records this duel as a "defensa" entry.
        assertEquals("defensa", parque("bea").getJSONObject("duelo").getJSONArray("log").getJSONObject(0).optString("modo"))
    }

    @Test fun laRepeticionDelDueloLlegaAlResultadoDado() {
        abierta()
        // Each turn gives the acting side in q (0 or 1), the event type, the damage, and the
        // health of both sides after it.
        fun turno(q: Int, tipo: String, dano: Int = 0, hp: List<Int>? = null) =
            JSONObject().put("q", q).put("tipo", tipo).put("dano", dano).put("hp", hp?.let { JSONArray(it) })
        fun lado(n: String) = JSONObject().put("nombre", n).put("esp", "estego")
        // A hand-made 2–1 win against bea in three combats: Rex beats Kira, Nala beats Toby, and
        // Maya has no opponent and no turns.
        DinoDuelos.resultado = JSONObject().put("rival", "bea").put("liga", "Bronce").put("gano", true)
            .put("marcador", JSONArray(listOf(2, 1))).put("trofeos", 20).put("premio", JSONObject().put("dinero", 500).put("xp", 40))
            .put("combates", JSONArray()
                .put(JSONObject().put("yo", lado("Rex")).put("el", lado("Kira")).put("max", JSONArray(listOf(60, 50))).put("gana", 0)
                    .put("turnos", JSONArray().put(turno(0, "primero")).put(turno(0, "golpe", 30, listOf(60, 20)))
                        .put(turno(1, "esquiva")).put(turno(0, "critico", 40, listOf(60, 0)))))
                .put(JSONObject().put("yo", lado("Toby")).put("el", lado("Nala")).put("max", JSONArray(listOf(40, 80))).put("gana", 1)
                    .put("turnos", JSONArray().put(turno(1, "golpe", 70, listOf(0, 80)))))
                .put(JSONObject().put("yo", lado("Maya")).put("max", JSONArray(listOf(1, 1))).put("gana", 0).put("turnos", JSONArray())))
        // The activity is built through its controller so it can be paused and resumed mid-replay.
        val c = Robolectric.buildActivity(DinoPeleaActivity::class.java).setup(); val a = c.get()
        val v = vista<PeleaVista>(a)
        esperar { "🏆 Gana Rex" in textos(a) }
        // After the first combat, health matches its last turn's hp [60, 0], and side 0 is the
        // winner.
        assertEquals(listOf(60, 0), v.vida.toList()); assertEquals(0, v.ganador)
        assertTrue("💥 ¡Golpe crítico de Rex! -40" in textos(a) && "💨 Rex esquiva el ataque de Kira" in textos(a))
        // Se sale y se vuelve a mitad: la repetición sigue donde iba, sin empezar otra.
        c.pause().stop(); c.restart().resume()
        esperar { "🏆 Gana Nala" in textos(a) }
        // The second combat ends at its only turn's hp [0, 80].
        assertEquals(listOf(0, 80), v.vida.toList())
        esperar { "¡VICTORIA 2 - 1!" in textos(a) }
        // The third combat has no "el" side, so it is shown as "Maya contra —". The trophies and
        // money come from "trofeos" and "premio".
        assertTrue("Maya contra —" in textos(a) && "+20" in textos(a) && "500 €" in textos(a))
        // Outcome badges follow "gana" per combat, compared with side 0: win, lose, win.
        assertEquals(listOf("✅ Gana", "❌ Pierde", "✅ Gana"), textos(a).filter { it == "✅ Gana" || it == "❌ Pierde" })
    }

    @Test fun elParqueSigueEnLaAvenidaAlCerrarLaRuleta() {
        abierta(); cargar()
        val c = Robolectric.buildActivity(DinoValleActivity::class.java).setup(); val a = c.get()
        // Stores the avenue page shown after tapping "Avenida" and then opens the wheel building
        // from the park view.
        pulsar(a, "Avenida"); val avenida = vista<ParqueVista>(a).pagina
        vista<ParqueVista>(a).alEdificio("ruleta"); val r = siguiente()
        // The park is stopped, the wheel finished, and the park restarted, as when returning from
        // the wheel.
        c.pause().stop(); r.finish(); c.restart().resume(); esperar()
        // The avenue page is non-zero and unchanged after coming back.
        assertTrue(avenida > 0); assertEquals(avenida, vista<ParqueVista>(a).pagina)
    }

    @Test fun laFichaLeCambiaElNombreLoSubeLoVendeLoMueveYLoEntrena() {
        abierta()
        // Sets up xp, gym and market at level 1, 50,000 in cash, and a second "hierba" enclosure.
        cambiar { e -> e.put("xp", 8100).put("gim_nv", 1).put("mercado_nv", 1).put("dinero", 50_000)
            e.getJSONArray("recintos").put(Parque.nuevoRecinto(0, "hierba")) }
        cargar()
        // The "r" extra selects the enclosure at index 0.
        val r = lanzar(Intent(app, DinoRecintoActivity::class.java).putExtra("r", 0))
        pulsar(r, "Luna  ♀  · nivel 1")
        val f = siguiente()
        assertTrue(f is DinoFichaActivity && "Luna  ♀" in textos(f))
        pulsar(f, "✏️ Ponerle nombre"); escribir(f, "Nombre", "Pinchitos"); pulsar(f, "Guardar")
        esperar { "Pinchitos  ♀" in textos(f) }
        // Levelling up to 2 costs 500, and the button then offers level 3 for 1,000.
        pulsar(f, "⬆️ Subir al nivel 2 · 500 €"); pulsar(f, "Subir")
        esperar { "⬆️ Subir al nivel 3 · 1.000 €" in textos(f) }
        pulsar(f, "🏷️ Poner en venta"); escribir(f, "Precio", "3000"); pulsar(f, "Ponerlo en venta")
        esperar { "🏷️ En venta por 3.000 €" in textos(f) }
        // Moving to the second enclosure is confirmed by the species and enclosure line on the
        // card.
        pulsar(f, "↔️ Llevar a otro recinto"); elegir("Recinto 2 · 🪵 · 0 de 3")
        esperar { "Estegosaurio · recinto 2" in textos(f) }
        pulsar(f, "🏋️ Entrenar en el gimnasio"); pulsar(f, "Entrenar")
        esperar { "🏋️ Ahora entrena en el gimnasio" in textos(f) }
        val d = recinto(1).getJSONArray("dinos").getJSONObject(0)
        // The animal now at index 0 of the second enclosure carries the new name, level 2 and sale
        // price 3000.
        assertEquals(listOf("Pinchitos", "2", "3000"), listOf(d.optString("nombre"), "${d.optInt("nivel")}", "${d.optInt("venta")}"))
        // The first enclosure has one animal fewer.
        assertEquals(1, recinto(0).getJSONArray("dinos").length())
        // 500 for the level-up and 300 more spent in the later steps.
        assertEquals(50_000 - 500 - 300, parque().optInt("dinero"))
    }

    @Test fun laCanteraGastaUnPicoPorRocaYCompletaUnFosil() {
        // The stored park has 4 Triceratops pieces.
        abierta(); cambiar { it.getJSONObject("piezas").put("trice", 4) }
        val a = fresca(DinoExcavarActivity::class.java)
        // The quarry starts with 3 picks.
        esperar { "⛏️ Tienes 3 picos: cada roca que picas gasta uno." in textos(a) }
        pulsar(a, "⛏️"); abierto()
        // One rock gives one piece, which brings Triceratops to 5 and completes the fossil.
        assertTrue("🦴 Una pieza de Triceratops" in enDialogo() && "🦴 ¡Fósil de Triceratops completo! Ya puedes incubarlo" in enDialogo())
        // The struck rock becomes a hole, and one pick is spent.
        assertTrue("🕳️" in textos(a) && "⛏️ Tienes 2 picos: cada roca que picas gasta uno." in textos(a))
        pulsar(a, "🥚 A la incubadora")
        assertEquals(DinoHuevosActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The fifth piece is stored.
        assertEquals(5, parque().getJSONObject("piezas").optInt("trice"))

        // With picks at 0, a tap shows the "no picks left" message.
        cambiar { it.put("picos", 0) }
        pulsar(a, "⛏️"); abierto()
        assertEquals("No te quedan picos. Tus amigos te pueden regalar alguno.", shadowOf(dialogo()).message)
    }

    @Test fun lasIncursionesMandanUnEquipoYTraenSuBotin() {
        // The stored park xp changes before the raid map opens.
        abierta(); cambiar { it.put("xp", 1600) }
        val a = fresca(DinoIncursionesActivity::class.java)
        val mapa = vista<IncursionesMapa>(a)
        esperar { mapa.width > 0 }
        // Taps 13 % across and 24 % down the map, which opens the Desierto rojo card.
        tocar(mapa, mapa.width * 0.13f, mapa.height * 0.24f)
        val ficha = dialogo()
        assertEquals("🏜️ Desierto rojo", shadowOf(ficha).title)
        tocarEnDialogo("🦖 Mandar un animal con el equipo (opcional)"); elegir("🦕 Luna · ⚡ 20 · 💪 20")
        // With Luna on the team, the card shows a 27-minute trip.
        assertTrue("⏳ 27 min" in enDialogo(ficha))
        ficha.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar { textos(a).any { it.startsWith("⏳ Vuelve en 27:") } }
        assertTrue("Con Luna" in textos(a))

        // Luna (⚡20) acorta el viaje un 8 %: 1656 s. Al volver, se recoge el botín.
        ServidorFalso.desfase += 1_657_000
        val b = fresca(DinoIncursionesActivity::class.java)
        esperar { "🎒 Recoger" in textos(b) }
        pulsar(b, "🎒 Recoger"); abierto()
        assertEquals("🏜️ ¡Ha vuelto la incursión!", shadowOf(dialogo()).title)
        assertTrue("1 pieza de Estegosaurio" in enDialogo() && "211 €" in enDialogo())
        // Starting the raid cost 500, and the loot adds 211.
        assertEquals(10_000 - 500 + 211, parque().optInt("dinero"))
        // Collecting removes the raid from "incs".
        assertEquals(0, parque().getJSONArray("incs").length())
    }

    @Test fun losObjetivosSeCumplenEnElParqueSeRecogenYAbrenElCofre() {
        abierta(); dino("ver")
        // Sets the objective progress counters and drops poop 7 into the first enclosure.
        cambiar { it.getJSONObject("obj").put("n", JSONArray(listOf(4, 3, 14))); recinto(0).getJSONArray("cacas").put(7) }
        val a = lanzar(DinoValleActivity::class.java)
        esperar { "📋 Objetivos 1/3" in textos(a) }
        // Cleaning poop 7 through the park view completes two objectives at once.
        vista<ParqueVista>(a).alLimpiar(0, 7)
        esperar { textos(a).count { it == "¡OBJETIVO CUMPLIDO!" } == 2 }
        pulsar(a, "Recoger")
        // +5 for the cleaning and +300 from the first "Recoger".
        esperar { parque().optInt("dinero") == 10_000 + 5 + 300 }
        esperar { "📋 Objetivos 3/3" in textos(a) }
        // Dino.estado is cleared so the objectives screen loads fresh state.
        pulsar(a, "📋 Objetivos 3/3"); Dino.estado = null
        val o = siguiente()
        esperar { "✅ Recogido" in textos(o) }
        pulsar(o, "🎁 Recoger"); esperar { textos(o).count { it == "✅ Recogido" } == 2 }
        pulsar(o, "🎁 Recoger"); esperar { "🧰 Abrir el cofre · 2.000 € y 3 picos" in textos(o) }
        pulsar(o, "🧰 Abrir el cofre · 2.000 € y 3 picos")
        esperar { "🔥 Racha: 1 día con el cofre abierto" in textos(o) }
        // Between the two later "Recoger" taps, 1,000 more, then 2,000 from the chest.
        assertEquals(10_000 + 5 + 300 + 1000 + 2000, parque().optInt("dinero"))
        // Picks: 3 at the start, 2 from the objectives, 3 from the chest.
        assertEquals(3 + 2 + 3, parque().optInt("picos"))
        // Opening the chest clears the "nuevo" flag.
        assertFalse(parque().getJSONObject("objetivos").optBoolean("nuevo"))
    }

    @Test fun elAdvientoAbreElDiaYUnoPasadoYLosCodigosSeCanjeanUnaVez() {
        val hoy = Calendar.getInstance()
        // desfase moves the fake server clock to 10 December at noon of the current year, which
        // opens advent day 10.
        ServidorFalso.desfase = Calendar.getInstance().apply { set(hoy.get(Calendar.YEAR), Calendar.DECEMBER, 10, 12, 0, 0) }
            .timeInMillis - System.currentTimeMillis()
        abierta(); cargar()
        val a = lanzar(DinoValleActivity::class.java)
        esperar { "🎄 Adviento · día 10" in textos(a) }
        pulsar(a, "🎄 Adviento · día 10")
        val adv = siguiente()
        esperar { "¡Ábreme!" in textos(adv) }
        pulsar(adv, "¡Ábreme!"); abierto()
        assertTrue("🎅" in enDialogo() && "Gorros para tus animales" in enDialogo())
        pulsar(adv, "¡Gracias!")
        esperar { "Una casilla cada día · abiertas 1 de 24" in textos(adv) }
        // The missed day costs 500 to open and gives 100.
        pulsar(adv, "Se te pasó\n500 €"); pulsar(adv, "Abrir"); abierto()
        assertTrue("100 €" in enDialogo())
        assertEquals(10_000 - 500 + 100, parque().optInt("dinero"))
        // Opened days are stored in the order they were opened: 10, then 1.
        assertEquals("[10,1]", parque().getJSONObject("adv").getJSONArray("abiertos").toString())
        assertEquals("[\"gorros\"]", parque().getJSONObject("adv").getJSONArray("deco").toString())

        // Opens the codes card directly on the current activity, with an empty callback.
        DinoAvenida.ficha(a, "codigos") {}
        escribir(a, "Escribe el código", "huevo"); pulsar(a, "Canjear"); abierto()
        assertTrue("¡Código canjeado!" in enDialogo() && "un huevo de Triceratops" in enDialogo())
        assertEquals("trice", parque().getJSONArray("regalos").getJSONObject(0).optString("esp"))
        DinoAvenida.ficha(a, "codigos") {}
        escribir(a, "Escribe el código", "HUEVO"); pulsar(a, "Canjear"); abierto()
        // Entering the code in other letter case counts as the same code and is refused as already
        // redeemed.
        assertEquals("Ya has canjeado este código.", shadowOf(dialogo()).message)
    }

    @Test fun trasMoverElRecintoSuPaisajeGrandeLimpiaElRecintoNuevo() {
        // A second "hierba" enclosure, with poop 7 in the first enclosure.
        abierta(); cambiar { it.getJSONArray("recintos").put(Parque.nuevoRecinto(0, "hierba")); recinto(0).getJSONArray("cacas").put(7) }
        cargar()
        val a = lanzar(Intent(app, DinoRecintoActivity::class.java).putExtra("r", 0))
        pulsar(a, "↔️  Mover de sitio (sitio 1)"); tocarEnDialogo("Sitio 2\n🌿 vacío")
        esperar { "↔️  Mover de sitio (sitio 2)" in textos(a) }
        // El 💩 7 está donde lo pone RecintoPintor: su sitio sale de su id.
        val v = vista<RecintoGrandeVista>(a); val d = v.resources.displayMetrics.density
        v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
        // The drawing area leaves 6 dp on each side, 12 dp at the top and 6 dp at the bottom. The
        // Random is seeded from poop id 7 as 7 × 31 + 7.
        val w = v.width - 12 * d; val h = v.height - 18 * d; val rr = Random(7 * 31 + 7)
        // x falls between 12 % and 88 % of the width, and y between 50 % and 82 % of the height,
        // each taken from the seeded Random.
        val x = 6 * d + w * (0.12f + rr.nextFloat() * 0.76f); val y = 12 * d + h * (0.5f + rr.nextFloat() * 0.32f)
        // The tap lands a little above the computed point, by 4 % of the smaller side.
        tocar(v, x, y - minOf(w, h) * 0.04f)
        // The test waits until the enclosure at index 1 has no poop left.
        esperar { recinto(1).getJSONArray("cacas").length() == 0 }
        // Cleaning earns 5.
        assertEquals(10_000 + 5, parque().optInt("dinero"))
    }
}
