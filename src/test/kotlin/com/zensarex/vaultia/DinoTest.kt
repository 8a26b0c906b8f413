/*
 * Drives the DinoValle park game end to end against the fake server, with one test each for the
 * park screen, a single enclosure, building and welding, the market, the job office, friends, and
 * two pure helpers. Each test first sets up accounts and edits the fake server's park JSON inside
 * synchronized(ServidorFalso). It then reloads with cargar() or a fresh activity and taps through
 * screens by their visible texts. It checks results both in the rendered texts and in the server's
 * JSON. Money assertions are worked out from the 10.000 € starting balance that every test's first
 * screen shows.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.servidor.Parque
import stubs.servidor.ServidorFalso

/** DinoValle: el parque, un recinto, construir y soldar, el mercado, la oficina de empleo y los amigos. */
class DinoTest : PruebaDino() {
    /**
     * The fixed 411x891 dp screen size matters because the taps further down use positions worked
     * out from the view's size and density.
     */
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun elParqueDaLaBienvenidaSusToquesYSusHojas() {
        // Ana's and Bea's parks are both created here, so that Bea can gift Ana a pickaxe before
        // Ana opens her park.
        entrar(); dino("ver")
        entrar("bea"); dino("ver"); dino("regalar_pico", JSONObject().put("cuenta", ServidorFalso.cuenta("ana").id))
        abierta()
        // The server's park data is shared with the app's calls, so it is only edited while
        // holding the ServidorFalso lock.
        synchronized(ServidorFalso) {
            // Enclosure 0 gets a dropping at spot 7 and an ember at spot 3, and the park gets a 20
            // € tip with id 1 and a pickaxe on the ground at spot 5. An escaped stegosaurus called
            // Kira is hidden at spot 2 and belongs to enclosure 0.
            val e = parque(); recinto(0).apply { getJSONArray("cacas").put(7); getJSONArray("brasas").put(3) }
            e.getJSONArray("propinas").put(JSONObject().put("id", 1).put("d", 20)); e.getJSONArray("picos_suelo").put(5)
            e.getJSONArray("escondidos").put(JSONObject().put("nombre", "Kira").put("mirados", JSONArray()).put("sitio", 2)
                .put("recinto", 0).put("dino", Parque.animal("estego", "f")))
        }
        val a = fresca(DinoValleActivity::class.java)
        // Ana's park is opened here with her starting 10.000 €.
        esperar { "💶 10.000 €" in textos(a) }
        assertTrue("Nv 1" in textos(a) && textos(a).any { it.startsWith("🚨 Se ha escapado Kira.") })
        assertEquals("⛏️ Te han regalado un pico: @bea.", shadowOf(dialogo()).message)
        // Once the dialog has been shown, the server's list of gifted pickaxes is empty, so the
        // same gift does not come up again.
        esperar { parque().getJSONArray("picos_regalados").length() == 0 }
        pulsar(a, "Vale")

        val v = vista<ParqueVista>(a)
        // Each handler adds to the money, and the waits check the running total: 10.000 + 5 for
        // cleaning = 10.005, then + 50 for the ember = 10.055, then + 20 from the tip's "d" =
        // 10.075.
        v.alLimpiar(0, 7); esperar { "💶 10.005 €" in textos(a) }
        v.alBrasa(0, 3); esperar { "💶 10.055 €" in textos(a) }
        v.alPropina(1); esperar { "💶 10.075 €" in textos(a) }
        v.alPico(5); esperar { "⛏️ 5" in textos(a) }
        // Searching spot 1 does not find Kira, whose "sitio" is 2, so only a toast appears.
        // Searching spot 2 finds her and clears every 🚨 alert.
        v.alBuscar(1); esperar { ShadowToast.getTextOfLatestToast() == "Aquí no está." }
        v.alBuscar(2); esperar { textos(a).none { it.startsWith("🚨") } }
        // After Kira is found, enclosure 0 holds three animals.
        assertEquals(3, recinto(0).getJSONArray("dinos").length())

        // Las hojas: tocar el primer recinto lo abre; en la avenida, el mercado cerrado y la oficina de empleo.
        val d = v.resources.displayMetrics.density
        val lienzo = Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888))
        // Tap points are worked out in pixels from density d. x is a 14 dp margin plus a quarter
        // of the width left after 58 dp. altoR is a row height of at least 80 dp. For example,
        // with d = 1 and an 891-px-high view, altoR = max(80, 643 / 3) ≈ 214.
        val x = 14 * d + (v.width - 58 * d) / 4; val altoR = maxOf(80 * d, (v.height - 248 * d) / 3)
        // The view is drawn onto an off-screen bitmap before it is tapped. The tap at 62 dp from
        // the top lands on the first enclosure.
        v.draw(lienzo); tocar(v, x, 62 * d)
        // The tap opens DinoRecintoActivity, with extra "r" holding the enclosure's index.
        val recintoAbierto = shadowOf(app).nextStartedActivity
        assertEquals(DinoRecintoActivity::class.java.name, recintoAbierto.component!!.className)
        assertEquals(0, recintoAbierto.getIntExtra("r", -1))
        // The 60 draw passes let the switch to the avenue run through its frames before the tap on
        // the market row.
        v.irAvenida(); repeat(60) { v.draw(lienzo) }
        tocar(v, x, 56 * d + altoR * 1.5f)
        // The market is locked below level 10, so the tap only opens a dialog.
        assertEquals("🔒 El mercado abre en el nivel 10", shadowOf(dialogo()).title)
        // This tap, 3/8 of the way across and 40 dp above the bottom, opens the job office.
        tocar(v, v.width * 3 / 8f, v.height - 40 * d)
        assertEquals(DinoEmpleoActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun unRecintoComeSeMejoraCambiaDeVallaYDeCartelSeMueveYSeBorraVacio() {
        // Two more enclosures are added: index 1 is empty and index 2 holds a triceratops, so the
        // test can check that feeding and moving touch only the right enclosure.
        abierta(); synchronized(ServidorFalso) { parque().getJSONArray("recintos").put(Parque.nuevoRecinto(0, "hierba"))
            .put(Parque.nuevoRecinto(0, "hierba").put("dinos", JSONArray().put(Parque.animal("trice", "m")))) }
        cargar()
        val a = lanzar(Intent(app, DinoRecintoActivity::class.java).putExtra("r", 0))
        assertTrue("Luna  ♀  · nivel 1" in textos(a))
        // Come solo este recinto: el animal del tercero sigue como estaba, y se pagan dos raciones (abajo).
        pulsar(a, "🍖 Comer"); esperar { "Adulto · 30 días · 100 % contento" in textos(a) }
        // Feeding only enclosure 0 leaves the animal in enclosure 2 at its 80 of contentment.
        assertEquals(80, recinto(2).getJSONArray("dinos").getJSONObject(0).optInt("contento"))
        // Once the feeder upgrade is bought, the manual "🍖 Comer" button is gone.
        pulsar(a, "⭐ Mejorar"); elegir("🍖  Comedero: comen solos  · 1.200 €"); esperar { "🍖 Comer" !in textos(a) }
        pulsar(a, "🛠️ Valla"); elegir("⬆️ Poner valla de hierro (1.500 €)")
        esperar { textos(a).any { it.startsWith("⛓️ Valla de hierro · valla 100 %") } }
        pulsar(a, "🪧  Cartel del recinto"); escribir(a, "Nombre del recinto", "Los pinchos"); pulsar(a, "Guardar")
        esperar { "🪧 Los pinchos · ⭐⭐" in textos(a) }
        // 10.000 minus 20 for the two rations, 1.200 for the feeder and 1.500 for the iron fence
        // gives 7.280.
        assertEquals(10_000 - 20 - 1200 - 1500, parque().optInt("dinero"))

        // Moving enclosure 0 to the empty spot 2 changes the list order. The moved enclosure, with
        // its two animals, becomes index 1.
        pulsar(a, "↔️  Mover de sitio (sitio 1)"); tocarEnDialogo("Sitio 2\n🌿 vacío")
        esperar { "↔️  Mover de sitio (sitio 2)" in textos(a) }
        assertEquals(2, recinto(1).getJSONArray("dinos").length())
        // The open screen updates its own intent extra "r" to the new index, so it keeps pointing
        // at the enclosure it shows.
        assertEquals(1, a.intent.getIntExtra("r", 0))
        // Index 0 is now the empty enclosure, and it can be deleted. The list goes from 3
        // enclosures to 2.
        val vacio = lanzar(Intent(app, DinoRecintoActivity::class.java).putExtra("r", 0))
        pulsar(vacio, "🗑️  Borrar este recinto"); pulsar(vacio, "Borrar")
        esperar { vacio.isFinishing }
        assertEquals(2, parque().getJSONArray("recintos").length())
    }

    @Test fun construirRecintoCalleTiendaEIncubadoraYSoldarUnaValla() {
        abierta(); cargar()
        val a = fresca(DinoConstruirActivity::class.java)
        // Ana starts with 1 of the 2 enclosures she is allowed. Building a grass enclosure with an
        // iron fence for 2.000 € fills the second place.
        esperar { textos(a).any { it.startsWith("Tienes 1 de 2 recintos") } }
        pulsar(a, "Hierba: dinosaurios"); elegir("⛓️  Valla de hierro · 2.000 €")
        esperar { textos(a).any { it.startsWith("Tienes 2 de 2 recintos") } }
        pulsar(a, "Calles"); pulsar(a, "Árbol"); pulsar(a, "Comprar")
        esperar { "+0,1 estrellas · tienes 1 de 4" in textos(a) }
        pulsar(a, "Calle de arriba"); escribir(a, "Nombre de la calle", "Paseo del Rex"); pulsar(a, "Guardar")
        esperar { "Paseo del Rex" in textos(a) }
        pulsar(a, "Tiendas"); pulsar(a, "Heladería"); pulsar(a, "Comprar")
        esperar { "+1 € por visitante · tienes 1 de 2" in textos(a) }
        pulsar(a, "Mejoras"); pulsar(a, "Incubadora"); pulsar(a, "Comprar")
        esperar { "Para incubar más huevos a la vez (tienes 2)" in textos(a) }
        // The 4.000 € left is what remains after the enclosure, the tree, the ice-cream shop and
        // the incubator.
        assertTrue("💶 4.000 €" in textos(a))
        // The new enclosure is index 1, and its "valla" of 1 is the iron level, priced at 2.000 €
        // by vallaPrecio(1) in the last test.
        assertEquals("hierba", recinto(1).optString("terreno")); assertEquals(1, recinto(1).optInt("valla"))

        // Soldar: se repasa la línea hasta que la valla queda al 100 %.
        synchronized(ServidorFalso) { recinto(0).put("roto", 1).put("salud", 20) }
        cargar()
        val s = lanzar(Intent(app, DinoSoldarActivity::class.java).putExtra("r", 0))
        val sv = vista<SoldaduraVista>(s)
        esperar { sv.width > 0 }
        var intentos = 0
        // Each pass sweeps one horizontal line across the middle of the view in 8 px steps, then
        // waits until no dialog is showing. The loop stops when the activity finishes, or after 20
        // passes so that it cannot hang.
        while (!s.isFinishing && intentos++ < 20) {
            tocar(sv, 2f, sv.height / 2f, (1..sv.width / 8).map { it * 8f })
            esperar { ShadowDialog.getLatestDialog()?.isShowing != true }
        }
        assertTrue(s.isFinishing)
        // Finishing the weld brings the fence health to 100 and clears the broken flag.
        assertEquals(100, recinto(0).optInt("salud")); assertEquals(0, recinto(0).optInt("roto"))
    }

    @Test fun elMercadoVendeBuscaOfreceYCompraEntreDosParques() {
        // The XP is raised so that the market building is on offer in the build screen.
        abierta(); synchronized(ServidorFalso) { parque().put("xp", 8100) }
        cargar()
        val c = fresca(DinoConstruirActivity::class.java)
        esperar { "Mercado (edificio)" in textos(c) }
        pulsar(c, "Mercado (edificio)"); pulsar(c, "Construir")
        // Building the market starts DinoMercadoActivity.
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val m = siguiente()
        assertTrue(m is DinoMercadoActivity)
        esperar { "🏷️ TUS JAULAS EN VENTA (0 DE 5)" in textos(m) }
        // ponerEnVenta is called directly on Ana's first animal with an empty callback. It opens
        // the price dialog that the next line fills in.
        DinoMercado.ponerEnVenta(m, Dino.todosLosDinos(Dino.estado!!)[0].second) {}
        escribir(m, "Precio", "2500"); pulsar(m, "Ponerlo en venta")
        esperar { Dino.todosLosDinos(Dino.estado!!)[0].second.optInt("venta") == 2500 }

        entrar("bea"); cargar()
        val b = lanzar(DinoComprarActivity::class.java)
        esperar { "Luna ♀ · nv 1" in textos(b) }
        // The ice filter hides Luna, and tapping it again clears the filter so she shows once
        // more.
        pulsar(b, "❄️ Hielo"); esperar { "No hay animales en venta con esos filtros." in textos(b) }
        pulsar(b, "❄️ Hielo"); esperar { "Luna ♀ · nv 1" in textos(b) }
        pulsar(b, "Luna ♀ · nv 1"); pulsar(b, "💬 Ofrecer menos"); pulsar(b, "Enviar oferta")
        esperar { ShadowToast.getTextOfLatestToast() == "💬 Oferta enviada a @ana." }

        entrar("ana"); cargar()
        val m2 = lanzar(DinoMercadoActivity::class.java)
        esperar { "2.500 € · 💬 1" in textos(m2) }
        // Ana picks Bea's 2.000 € offer from her listing and accepts it.
        pulsar(m2, "2.500 € · 💬 1"); elegir("💬 @bea ofrece 2.000 €"); pulsar(m2, "✅ Aceptar")
        esperar { ShadowToast.getTextOfLatestToast() == "Respuesta enviada a @bea." }

        entrar("bea"); cargar()
        val b2 = lanzar(DinoComprarActivity::class.java)
        esperar { "Luna ♀ · nv 1" in textos(b2) }
        // The buy button still shows the 2.500 € list price, but the money checks below show the
        // accepted 2.000 € being charged.
        pulsar(b2, "Luna ♀ · nv 1"); pulsar(b2, "🛒 Comprar · 2.500 €")
        esperar { recinto(0, "bea").getJSONArray("dinos").length() == 3 }
        // Bea pays 2.000, so 10.000 - 2.000 = 8.000. Ana is credited 2.000 - 200 = 1.800, and her
        // listing then reports the sale as already paid.
        assertEquals(10_000 - 2000, parque("bea").optInt("dinero"))
        assertEquals(2000 - 200, parque("ana").optInt("dinero"))
        entrar("ana"); cargar()
        val m3 = lanzar(DinoMercadoActivity::class.java)
        esperar { "✅ Vendiste a Luna a @bea por 2.000 € (ya cobrado)" in textos(m3) }
    }

    @Test fun laOficinaDeEmpleoContrataFormaRenuevaDespideYDaLaBolsa() {
        // The job pool is seeded with 300 € and 2 pickaxes, which "Recoger" collects.
        abierta(); synchronized(ServidorFalso) { parque().getJSONObject("emp").getJSONObject("bolsa").put("d", 300).put("p", 2) }
        cargar()
        val a = fresca(DinoEmpleoActivity::class.java)
        esperar { "👷 MI PLANTILLA (0 DE 1)" in textos(a) }
        // 10.000 + 300 gives 10.300. The pickaxe count after collecting is 5.
        pulsar(a, "Recoger"); esperar { "💶 10.300 €" in textos(a) && "⛏️ 5" in textos(a) }
        pulsar(a, "Contratar"); pulsar(a, "✍️ Firmar"); esperar { "👷 MI PLANTILLA (1 DE 1)" in textos(a) }
        pulsar(a, "⬆️ Formar"); pulsar(a, "Formar"); esperar { textos(a).any { it.endsWith("Lola · Barrendero  ★★☆☆☆") } }
        // Renewing resets the contract to 14 days.
        pulsar(a, "🔁 Renovar"); esperar { textos(a).any { "contrato: quedan 14 días" in it } }
        pulsar(a, "👋 Despedir"); pulsar(a, "Despedir"); esperar { "👷 MI PLANTILLA (0 DE 1)" in textos(a) }
        // Hiring, training, renewing and firing cost 1.000 € in total.
        assertEquals(10_300 - 1000, parque().optInt("dinero"))
    }

    @Test fun losAmigosRegalanUnHuevoYUnPicoYSeVisitan() {
        // Bea's park has to exist before she can show up in Ana's friends list.
        entrar("bea"); dino("ver")
        abierta(); cargar()
        val a = lanzar(DinoAmigosActivity::class.java)
        esperar { "@bea" in textos(a) && "tú" in textos(a) }
        pulsar(a, "🎁 Regalar huevo"); pulsar(a, "Regalar"); esperar { "🎁 Hoy ya" in textos(a) }
        assertEquals("ana", parque("bea").getJSONArray("regalos").getJSONObject(0).optString("de"))
        // The egg gift costs 1.500 €, while the pickaxe gift is free. Bea's pickaxe count
        // afterwards is 4.
        assertEquals(10_000 - 1500, parque().optInt("dinero"))
        // Each gift button is then replaced by a "done for today" text.
        pulsar(a, "⛏️ Regalar un pico (gratis, uno al día)"); esperar { "⛏️ Hoy ya le has regalado un pico" in textos(a) }
        assertEquals(4, parque("bea").optInt("picos"))
        pulsar(a, "👀 Visitar")
        // Visiting opens Bea's park, which shows her level, rating and visitors.
        val v = siguiente()
        esperar { textos(v).any { it.startsWith("Nivel 1 · ⭐ 1,0 · 🚶 ") } }
    }

    @Test fun recintosValidosParaUnaEspecieYElPrecioDeLaVallaPorNivel() {
        // Parque.CAT is loaded as the catalogue, and its fence prices match the built-in ones
        // checked below.
        Dino.cat = Parque.CAT
        val raptor = Parque.animal("raptor", "m")
        // The enclosure indices here are 0 to 8. In this data, the ones left out are 1 (fence 0),
        // 2 (swamp), 3 (broken), 4 (3 of 3 full), 5 (holds a T. rex) and 7 (a market). The ones
        // kept are 0, 6 and 8.
        val e = JSONObject().put("recintos", JSONArray()
            .put(Parque.nuevoRecinto(1, "hierba"))
            .put(Parque.nuevoRecinto(0, "hierba"))
            .put(Parque.nuevoRecinto(2, "pantano"))
            .put(Parque.nuevoRecinto(2, "hierba").put("roto", 1))
            .put(Parque.nuevoRecinto(1, "hierba").put("dinos", JSONArray(listOf(raptor, raptor, raptor))))
            .put(Parque.nuevoRecinto(2, "hierba").put("dinos", JSONArray().put(Parque.animal("trex", "f"))))
            .put(Parque.nuevoRecinto(2, "hierba").put("nombre", "Garras").put("dinos", JSONArray().put(raptor)))
            .put(Parque.nuevoRecinto(1, "hierba").put("tipo", "mercado"))
            .put(Parque.nuevoRecinto(1, "hierba").put("cap", 5).put("dinos", JSONArray(listOf(raptor, raptor, raptor)))))
        // Each label is the enclosure's "nombre", or "Recinto" plus the index + 1. It then shows
        // the fence icon and the count against capacity, which is 3 unless "cap" is set.
        assertEquals(listOf(0 to "Recinto 1 · ⛓️ · 0 de 3", 6 to "Garras · ⚡ · 1 de 3", 8 to "Recinto 9 · ⛓️ · 3 de 5"),
            DinoMercado.recintosValidos(e, "raptor"))
        // A park with no "recintos" array gives an empty list rather than failing.
        assertEquals(emptyList<Pair<Int, String>>(), DinoMercado.recintosValidos(JSONObject(), "raptor"))

        // With Parque.CAT, a catalogue whose "vallas" array is used directly, and a null
        // catalogue, the prices for levels 0 to 2 are checked. The null case falls back to 500,
        // 2.000 and 6.000.
        assertEquals(listOf(500, 2000, 6000), (0..2).map { Dino.vallaPrecio(it) })
        Dino.cat = JSONObject().put("vallas", JSONArray(listOf(100, 300, 900)))
        assertEquals(listOf(100, 300, 900), (0..2).map { Dino.vallaPrecio(it) })
        Dino.cat = null
        assertEquals(listOf(500, 2000, 6000), (0..2).map { Dino.vallaPrecio(it) })
    }
}
