/*
 * Test helpers of the messaging area (issue 6), for the tests of the areas that build on chats: two or three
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
 *   elegir(texto)              taps that entry of the open dialog's list (menus)
 *   tocarEnDialogo(texto)      taps the view with that text inside the open dialog
 *   devolverImagen(a, codigo)  answers the picker a started for result with an 800×600 image
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.ServidorFalso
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

    /** Toca la opción con ese texto de la lista del diálogo abierto. */
    fun elegir(texto: String) {
        val items = shadowOf(dialogo()).items.map { it.toString() }
        assertTrue("«$texto» no está en $items", texto in items)
        shadowOf(dialogo()).clickOnItem(items.indexOf(texto))
        esperar()
    }

    fun todas(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { todas(v.getChildAt(it)) } else emptyList()

    /** Toca lo que lleva ese texto dentro del diálogo abierto. */
    fun tocarEnDialogo(texto: String) {
        val v = todas(dialogo().window!!.decorView).first { (it as? TextView)?.text?.toString() == texto }
        generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        esperar()
    }

    /** Una imagen de 800×600 en un archivo, como la que da la galería. */
    fun imagen(): Uri {
        val f = File(app.cacheDir, "galeria.png")
        f.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2F6FB0.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    fun devolverImagen(a: Activity, codigo: Int) {
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(codigo, pedido.requestCode)
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(imagen()))
    }
}
