/*
 * Checks a sketch's round trip through a chat between two profiles. The first profile stores a
 * sketch holding one dimension and one photo, then sends it from the attachment menu. The chat
 * must show its title and its measurement count, while the only message stored on the fake server
 * must not contain the title text. From the other side, the test taps the preview to open the
 * image, opens an editable copy tied to the same conversation, and sends that copy back as an
 * image. The first profile then sees both entries.
 */
package com.zensarex.vaultia

import android.graphics.BitmapFactory
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.servidor.Mensajeria
import stubs.servidor.ServidorFalso
import java.io.File

/** Un croquis por el chat: va como copia editable, el otro lo ve y abre su copia, y la devuelve como imagen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CroquisChatTest : PruebaObra() {
    @Test fun unCroquisVaPorElChatSeAbreComoCopiaYVuelveComoImagen() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        // The photo comes from a 60 × 40 JPEG. The id it returns is what the "foto" element stores
        // under "f", so the copy can later be checked for the same picture.
        val foto = Fotos.desdeJpeg(app, jpeg(60, 40))!!
        val o = Croquis.nuevo(app, "Reja del patio", "trabajos", 1400f)
        // Element order matters for the assertions further down: index 0 is the "cota" from
        // (100,600) to (500,600) with text "1 m", and index 1 is the "foto" spanning (100,100) to
        // (400,300).
        Cofre.poner(app, "items", o.put("el", JSONArray()
            .put(JSONObject().put("k", "cota").put("p", JSONArray().put(100).put(600).put(500).put(600)).put("txt", "1 m"))
            .put(JSONObject().put("k", "foto").put("f", foto).put("p", JSONArray().put(100).put(100).put(400).put(300)))))
        val conv = chatCon("bea")
        val a = abrirChat(conv, "@bea")
        pulsar(a, "📎"); elegir("✏️  Un croquis")
        tocarEnDialogo("💬  Enviar")
        esperar { "✏️  Reja del patio" in textos(a) }
        assertTrue("Croquis · 1 medida" in textos(a))
        // Server messages are read under the ServidorFalso lock. The single body must not contain
        // "Reja", so the sketch title does not travel as plain text in the message.
        assertFalse(synchronized(ServidorFalso) { Mensajeria.mensajes.single().cuerpo.contains("Reja") })
        a.finish()

        // Bea lo ve entero (pintado con su foto) y abre una copia suya, que sigue en el chat.
        en("2")
        val b = abrirChat(conv, "@ana")
        // Clearing the queue of started activities means the peek below can only see the activity
        // launched by the preview click.
        shadowOf(app).clearNextStartedActivities()
        // The clickable ImageView in the chat is the sketch preview; the first one with a click
        // listener is tapped.
        vistas(b.window.decorView).filterIsInstance<ImageView>().first { it.hasOnClickListeners() }.performClick()
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val ver = shadowOf(app).nextStartedActivity
        assertEquals(VerActivity::class.java.name, ver.component!!.className)
        // The image handed to VerActivity through the "ruta" extra must decode to a bitmap exactly
        // 1800 pixels wide.
        assertEquals(1800, BitmapFactory.decodeFile(ver.getStringExtra("ruta")).width)
        pulsar(b, "✏️  Abrir una copia")
        val l = siguiente() as LienzoActivity
        // single() also asserts that, in this profile, the only stored sketch is the copy just
        // opened.
        val copia = Croquis.todos().single()
        assertEquals(copia.optString("id"), l.intent.getStringExtra("id"))
        // The copy keeps the conversation id, which is what lets its canvas menu send it back into
        // the same chat.
        assertEquals(conv, l.intent.getIntExtra("conv", 0))
        assertEquals("Reja del patio", copia.optString("titulo"))
        val el = copia.getJSONArray("el")
        assertEquals("1 m", el.getJSONObject(0).optString("txt"))
        // The copied photo id must still resolve to JPEG data, so the picture came along with the
        // copy.
        assertNotNull(Fotos.jpeg(app, el.getJSONObject(1).optString("f")))

        pulsar(l, "⋮"); elegir("💬  Enviar por el chat"); elegir("🖼️  Como imagen")
        // A second server message appears once the copy has been sent as an image.
        esperar { synchronized(ServidorFalso) { Mensajeria.mensajes.size == 2 } }
        b.finish()

        en("1")
        val a2 = abrirChat(conv, "@bea")
        // The original sender sees both the photo entry and the sketch entry in the conversation.
        assertTrue(textos(a2).containsAll(listOf("📷  Foto", "✏️ Reja del patio")))
    }
}
