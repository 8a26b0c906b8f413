/*
 * Test helpers of the messaging area, for the tests of the areas that build on chats: two or three
 * people, each on their own phone (Prueba.movil), their conversations and the chat screen's dialogs.
 *
 *   conPerfil(movil, usuario)  on that phone, the account signed in with an open vault and its messaging user
 *                              (alias = usuario, name = Usuario); the last one called is the current phone
 *   en(movil)                  back to that phone, with its account's profile (Social.yo and the rest)
 *   id(usuario)                the account id on the server stand-in
 *   chatCon(alias)             the 1:1 conversation with that person (made if needed), as the current phone
 *   texto(conv, txt)           sends a text message (Social.enviar) from the current phone; it must give 201
 *   abrirChat(conv, titulo)    opens ChatActivity and waits for its first load
 *   dialogo() / mensaje()      the latest dialog and its message
 *   elegir(texto)              taps that entry of the open dialog's list (menus), or else the entry that contains it
 *   tocarEnDialogo(texto)      taps the view with that text inside the open dialog (an alert or any other dialog)
 *   foto(ancho, alto) / jpeg(ancho, alto)   a JPEG picture in a file (as the gallery gives it) / its bytes
 *   devolver(a, uri[, codigo]) answers the picker a started for result (with that request code) with uri
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.ServidorFalso
import java.io.ByteArrayOutputStream
import java.io.File

abstract class PruebaMensajes : Prueba() {
    /** En el móvil [m], [usuario] con la agenda abierta y su usuario de mensajes (el mismo nombre, con mayúscula). */
    fun conPerfil(m: String, usuario: String) {
        movil(m); abierta(usuario)
        assertNull(Social.crearPerfil(app, usuario, usuario.replaceFirstChar { it.uppercase() }))
    }

    /** Vuelve al móvil [m], con su cuenta y su perfil. */
    fun en(m: String) { movil(m); Social.prepararPerfil(app) }

    fun id(usuario: String) = ServidorFalso.cuenta(usuario).id
    fun chatCon(alias: String) = Servidor.llamar(app, "social_abrir", JSONObject().put("alias", alias)).datos.getInt("conv")
    fun texto(conv: Int, txt: String) =
        assertEquals(201, Social.enviar(app, conv, emptyList(), JSONObject().put("t", "texto").put("txt", txt)).codigo)

    fun abrirChat(conv: Int, titulo: String): ChatActivity {
        val a = lanzar(Intent(app, ChatActivity::class.java).putExtra("conv", conv).putExtra("titulo", titulo)) as ChatActivity
        esperar { "Cargando…" !in textos(a) }
        return a
    }

    fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    fun mensaje() = shadowOf(dialogo()).message.toString()

    /** Toca la opción con ese texto de la lista del diálogo abierto (o, si no la hay, la que lo lleva dentro). */
    fun elegir(texto: String) {
        val items = shadowOf(dialogo()).items.map { it.toString() }
        val i = items.indexOf(texto).takeIf { it >= 0 } ?: items.indexOfFirst { texto in it }
        assertTrue("«$texto» no está en $items", i >= 0)
        shadowOf(dialogo()).clickOnItem(i)
        esperar()
    }

    /** Toca lo que lleva ese texto dentro del diálogo abierto. */
    fun tocarEnDialogo(texto: String) {
        val v = vistas(ShadowDialog.getLatestDialog().window!!.decorView).first { (it as? TextView)?.text?.toString() == texto }
        generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        esperar()
    }

    /** Una foto JPEG en un archivo, como la que da la galería. */
    fun foto(ancho: Int = 64, alto: Int = 48, color: Int = 0xFF2E7D32.toInt()): Uri {
        val f = File(app.cacheDir, "galeria_${System.nanoTime()}.jpg")
        f.writeBytes(jpeg(ancho, alto, color))
        return Uri.fromFile(f)
    }
    fun jpeg(ancho: Int = 64, alto: Int = 48, color: Int = 0xFF2E7D32.toInt()): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Devuelve [uri] a la última petición de la pantalla (cámara o galería), que, si se da [codigo], lo lleva. */
    fun devolver(a: Activity, uri: Uri, codigo: Int? = null) {
        val p = shadowOf(a).nextStartedActivityForResult
        codigo?.let { assertEquals(it, p.requestCode) }
        shadowOf(a).receiveResult(p.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
