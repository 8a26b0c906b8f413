/*
 * Tests for status posts, run through the screens and the fake server. Each test sets up phones
 * with conPerfil and chatCon. It then publishes, either through EstadoNuevoActivity or straight
 * through Estados.publicar. Next it switches phone with en(...) and checks what that phone gets
 * back from Estados.cargar in Estados.otros, or what the server holds in Historias.estados. Some
 * tests move the server clock through ServidorFalso.desfase. The file also covers sending a small
 * video to a chat and the rules in CompresorVideo.hayQue for when a video must be compressed.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import stubs.servidor.Historias
import stubs.servidor.Mensajeria
import stubs.servidor.ServidorFalso
import java.io.File
import java.util.Calendar

/** Estados: publicar (texto, foto, GIF, vídeo), verlos con sus anillos, los míos, a quién llegan y sus 24 horas; el vídeo de un chat. */
class EstadosTest : PruebaMensajes() {
    /**
     * Waits for the audience line ("Lo verán …") before returning, so that no test taps a button
     * before the screen has worked out its readers.
     */
    private fun nuevo() = lanzar(EstadoNuevoActivity::class.java).also { a -> esperar { textos(a).any { it.contains("Lo verán") } } }
    /**
     * The publish button only counts as done once the activity is finishing, and every server
     * check after publicar relies on this wait.
     */
    private fun publicar(a: Activity) { pulsar(a, "Publicar estado  ➤"); esperar { a.isFinishing } }
    /**
     * Picks the field by its hint. first throws if no EditText carries that hint, which fails the
     * test at once.
     */
    private fun campo(a: Activity, pista: String) = vistas(a.window.decorView).filterIsInstance<EditText>().first { it.hint == pista }

    /** Un vídeo como el que da la galería: bytes que el teléfono no tiene que entender. */
    private fun video() = File(app.cacheDir, "galeria.mp4").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
    /**
     * Takes the pending activity-for-result, checks that its request code is the one expected (22
     * for a status video, ChatActivity.VIDEO in a chat), and answers RESULT_OK with a file Uri, as
     * a gallery pick would.
     */
    private fun devolverVideo(a: Activity, codigo: Int, f: File) {
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(codigo, pedido.requestCode)
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }
    /**
     * Copies the server's list while holding the ServidorFalso lock, so the assertions work on a
     * snapshot the fake server cannot change under them.
     */
    private fun estados() = synchronized(ServidorFalso) { Historias.estados.toList() }

    /**
     * Two phones, ana and bea: the audience is 1 person, an empty text is refused with a dialog,
     * and the text goes out encrypted. Bea then decrypts it, along with the chosen font.
     */
    @Test fun unEstadoDeTextoSePublicaCifradoYVacioNo() {
        conPerfil("2", "bea"); conPerfil("1", "ana"); chatCon("bea")
        val a = nuevo()
        assertTrue(textos(a).any { it.startsWith("Lo verán 1 persona.") })
        pulsar(a, "Publicar estado  ➤")
        assertEquals("Falta el texto", shadowOf(dialogo()).title); pulsar(a, "Vale")
        escribir(a, "Escribe tu estado…", "De vacaciones en la playa"); pulsar(a, "Máquina")
        publicar(a)
        assertEquals("Estado publicado: se borra a las 24 horas", ShadowToast.getTextOfLatestToast())
        val e = estados().single()
        // The stored body must not contain the plain word, so the text is not kept in clear on the
        // server.
        assertFalse(e.cuerpo.contains("playa"))
        // One envelope per reader, keyed by user id: the author's own plus the one for the single
        // contact.
        assertEquals(setOf(id("ana"), id("bea")), e.sobres.keys)

        en("2")
        assertEquals(null, Estados.cargar(app))
        val j = Estados.otros.single().estados.single().j!!
        // The "Máquina" button tapped above is expected to set letra to 2 in the decrypted JSON.
        assertEquals(listOf("texto", "De vacaciones en la playa", 2), listOf(j.getString("t"), j.getString("txt"), j.getInt("letra")))
    }

    /**
     * The account's vista is moved four months back, which these tests use to end the trial. The
     * publish attempt must show the licence message and leave the server empty.
     */
    @Test fun acabadaLaPruebaNoSePublica() {
        ServidorFalso.cuenta("ana").vista = Calendar.getInstance().apply { add(Calendar.MONTH, -4) }.timeInMillis
        conPerfil("2", "bea"); conPerfil("1", "ana"); chatCon("bea")
        val a = nuevo()
        escribir(a, "Escribe tu estado…", "Hola"); pulsar(a, "Publicar estado  ➤")
        assertEquals("Tu prueba de Vaultia ha terminado: para publicar estados activa la licencia.", mensaje())
        assertTrue(estados().isEmpty())
    }

    /**
     * Native graphics mode gives the photo and GIF code real bitmaps to decode and scale.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun unaFotoUnGifYUnVideoConSuPie() {
        conPerfil("2", "bea"); conPerfil("1", "ana"); chatCon("bea")
        val foto = nuevo()
        pulsar(foto, "📷 Foto"); elegir("🖼️  Foto de la galería")
        // 21 is the request code the photo picker is expected to use.
        devolver(foto, foto(800, 600), 21)
        escribir(foto, "Añade un texto (opcional)", "La obra"); publicar(foto)

        val gif = nuevo()
        pulsar(gif, "🎞️ GIF")
        // The GIF cells are the dialog's ImageViews described as "GIF". The dialog is looked up
        // again on each call, because its views change as results load.
        fun celdas() = vistas(dialogo().window!!.decorView).filter { it is ImageView && it.contentDescription == "GIF" }
        esperar { celdas().size > 1 }
        // Searching "gato" must narrow the grid from several results to exactly one, which is then
        // tapped.
        vistas(dialogo().window!!.decorView).filterIsInstance<EditText>().single().apply { setText("gato"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        esperar { celdas().size == 1 }
        celdas().single().performClick()
        esperar { campo(gif, "Añade un texto (opcional)").visibility == View.VISIBLE }
        escribir(gif, "Añade un texto (opcional)", "Miau"); publicar(gif)

        val vid = nuevo()
        pulsar(vid, "🎬 Vídeo"); elegir("🎞️  Vídeo de la galería")
        devolverVideo(vid, 22, video())
        publicar(vid)

        en("2")
        assertEquals(null, Estados.cargar(app))
        val es = Estados.otros.single().estados
        // The order and captions come back as published. The video had no caption, so optString
        // gives "".
        assertEquals(listOf("foto" to "La obra", "gif" to "Miau", "video" to ""), es.map { it.tipo to it.j!!.optString("txt") })
        assertEquals(120, es[1].j!!.getInt("ancho"))
        // The downloaded GIF must start with the "GIF8" signature that every GIF file begins with.
        assertEquals("GIF8", String(Estados.bajar(app, es[1]).readBytes(), 0, 4))
        // The small video comes back byte for byte, so it was uploaded as is and not re-encoded.
        assertArrayEquals(video().readBytes(), Estados.bajar(app, es[2]).readBytes())
    }

    @Test fun losEstadosDeUnContactoSeVenSeRespondenYSeMarcanVistos() {
        conPerfil("2", "bea"); conPerfil("1", "ana"); chatCon("bea")
        Estados.cargar(app)
        // Posts a text status straight through the API with background 1 and no file. The test
        // expects null back.
        assertEquals(null, Estados.publicar(app, JSONObject().put("t", "texto").put("txt", "¡Hola!").put("fondo", 1), null) {})
        // Forces Novedades to reload, so the official-status badge is up to date before switching
        // phone.
        Novedades.cargar(app, forzar = true)

        en("2")
        val lista = lanzar(Intent(app, ChatsActivity::class.java).putExtra("pestana", 1))
        esperar { "Ana" in textos(lista) }
        fun anillo() = vistas(lista.window.decorView).filterIsInstance<AnilloVista>().last()
        // One false segment: Ana has one status that Bea has not seen yet.
        assertEquals(listOf(false), anillo().segs)
        // Clears the queue of started activities so that siguiente() returns the viewer opened by
        // the tap, not an earlier screen.
        shadowOf(app).clearNextStartedActivities()
        pulsar(lista, "Ana")
        val v = siguiente()
        assertTrue("¡Hola!" in textos(v) && "@ana" in textos(v))
        // Just opening the status must record Bea's id in the server's vistos map.
        esperar { synchronized(ServidorFalso) { id("bea") in estados().single().vistos } }
        escribir(v, "Responder a @ana…", "¡Qué bien!")
        campo(v, "Responder a @ana…").onEditorAction(EditorInfo.IME_ACTION_SEND)
        esperar { ShadowToast.getTextOfLatestToast() == "Enviado a @ana" }
        pulsar(v, "❤️")
        esperar { ShadowToast.getTextOfLatestToast() == "❤️ enviado a @ana" }
        // The reaction is stored as the second value of the pair in vistos for Bea.
        assertEquals("❤️", synchronized(ServidorFalso) { estados().single().vistos[id("bea")]!!.second })
        v.finish()
        lista.finish()

        // Los de Vaultia, desde la misma pestaña; y el anillo de Ana ya está visto.
        val otra = lanzar(Intent(app, ChatsActivity::class.java).putExtra("pestana", 1))
        esperar { "Ana" in textos(otra) }
        // Reopening the list redraws the ring with its one segment now seen.
        assertEquals(listOf(true), vistas(otra.window.decorView).filterIsInstance<AnilloVista>().last().segs)
        shadowOf(app).clearNextStartedActivities()
        pulsar(otra, "Estados de Vaultia ✓")
        val oficial = siguiente()
        assertTrue("Tu agenda" in textos(oficial))
        // After the official statuses have been shown, Novedades reports nothing unseen.
        assertFalse(Novedades.sinVer(app))

        // Las respuestas le llegan a Ana al chat, con el estado.
        en("1")
        // Both replies reach Ana as chat messages in sending order. The first carries a copy of
        // the status it answers.
        val recibidos = Social.bajarMensajes(app, chatCon("bea"), 0L).second
        assertEquals(listOf("¡Qué bien!", "❤️"), recibidos.map { it.j!!.getString("txt") })
        assertEquals("¡Hola!", recibidos[0].j!!.getJSONObject("estado").getString("txt"))
    }

    /**
     * Bea reacts with 😂. Ana's own-status screen shows the viewer and the count, the viewer shows
     * the same, and deleting empties the server.
     */
    @Test fun misEstadosConQuienLosVioSeVenYSeBorran() {
        conPerfil("2", "bea"); conPerfil("1", "ana"); chatCon("bea")
        Estados.cargar(app)
        Estados.publicar(app, JSONObject().put("t", "texto").put("txt", "Primero"), null) {}
        en("2"); Estados.cargar(app)
        Estados.visto(app, Estados.otros.single().estados.single(), "😂")
        esperar { synchronized(ServidorFalso) { estados().single().vistos.isNotEmpty() } }

        en("1")
        val lista = lanzar(Intent(app, ChatsActivity::class.java).putExtra("pestana", 1))
        shadowOf(app).clearNextStartedActivities()
        pulsar(lista, "Mi estado")
        val a = siguiente() as MiEstadoActivity
        esperar { "@bea" in textos(a) }
        assertTrue(textos(a).containsAll(listOf("👁  Visto por 1", "😂", "Primero")))
        shadowOf(app).clearNextStartedActivities()
        pulsar(a, "▶ Ver")
        val v = siguiente()
        assertTrue(textos(v).containsAll(listOf("Mi estado", "Primero", "👁  Visto por 1  ›")))
        v.finish()
        pulsar(a, "🗑️ Borrar"); pulsar(a, "Borrar")
        esperar { textos(a).any { it.startsWith("Ahora mismo no tienes estados.") } }
        assertTrue(estados().isEmpty())
    }

    /**
     * With carla excluded the audience falls to 1. Carla's phone loads no statuses at all, while
     * bea's gets the text.
     */
    @Test fun aQuienSeDejaFueraNoLeLlega() {
        conPerfil("3", "carla"); conPerfil("2", "bea"); conPerfil("1", "ana"); chatCon("bea"); chatCon("carla")
        val a = nuevo()
        pulsar(a, "Mis contactos excepto…")
        elegir("@carla"); pulsar(a, "Hecho")
        assertTrue(textos(a).any { it.startsWith("Excepto: @carla\nLo verán 1 persona.") })
        escribir(a, "Escribe tu estado…", "Solo para algunos"); publicar(a)
        en("3"); Estados.cargar(app)
        assertTrue(Estados.otros.isEmpty())
        en("2"); Estados.cargar(app)
        assertEquals("Solo para algunos", Estados.otros.single().estados.single().j!!.getString("txt"))
    }

    /**
     * A photo status with a 2000-byte file. At 24 h minus 60 s (86,340,000 ms of offset) it is
     * still listed. After 120,000 ms more, 60 s past the 24 hours, both the status and its stored
     * file are gone.
     */
    @Test fun aLas24HorasSeBorranConSuArchivo() {
        conPerfil("2", "bea"); conPerfil("1", "ana"); chatCon("bea")
        Estados.cargar(app)
        val f = File(app.cacheDir, "envio.jpg").apply { writeBytes(ByteArray(2000) { it.toByte() }) }
        Estados.publicar(app, JSONObject().put("t", "foto").put("mini", ""), f) {}
        en("2")
        ServidorFalso.desfase += (24 * 3600 - 60) * 1000L
        Estados.cargar(app)
        assertEquals(1, Estados.otros.size)
        ServidorFalso.desfase += 120_000L
        Estados.cargar(app)
        assertTrue(Estados.otros.isEmpty())
        assertTrue(synchronized(ServidorFalso) { Mensajeria.archivos.isEmpty() })
    }

    /**
     * A 300,000-byte video picked in a chat is sent without re-encoding. The label reads 0:00
     * because the shadow retriever reports no duration for these bytes.
     */
    @Test fun unVideoPequenoSeMandaAlChatTalCual() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = chatCon("bea")
        val a = abrirChat(conv, "@bea")
        pulsar(a, "📎"); elegir("🎞️  Vídeo de la galería")
        devolverVideo(a, ChatActivity.VIDEO, video())
        esperar { "▶  Vídeo · 0:00" in textos(a) }
        a.finish()
        en("2")
        val m = Social.bajarMensajes(app, conv, 0L).second.single()
        val f = File(app.cacheDir, "bajado.mp4")
        // Downloads the attachment with its part count and the message key, then compares it with
        // the original file.
        Social.bajarArchivo(app, m.adjunto, m.partes, m.k!!, f) {}
        assertArrayEquals(video().readBytes(), f.readBytes())
    }

    /**
     * The test video has no metadata and is small, so no compression is needed. Either a 4,000,000
     * bitrate or a 1920 height is enough on its own to require it.
     */
    @Test fun seComprimePorTamanoCalidadOLado() {
        val f = video()
        assertFalse(CompresorVideo.hayQue(f))
        for ((clave, valor) in listOf(MediaMetadataRetriever.METADATA_KEY_BITRATE to "4000000",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "1920")) {
            // Resets the shadow before each case so that only one metadata key is set at a time.
            ShadowMediaMetadataRetriever.reset(); ShadowMediaMetadataRetriever.addMetadata(f.path, clave, valor)
            assertTrue(CompresorVideo.hayQue(f))
        }
        ShadowMediaMetadataRetriever.reset()
        // With the metadata cleared, size alone must trigger compression: 11 × 1024 × 1024 =
        // 11,534,336 bytes.
        assertTrue(CompresorVideo.hayQue(f.apply { writeBytes(ByteArray(11 * 1024 * 1024)) }))
    }
}
