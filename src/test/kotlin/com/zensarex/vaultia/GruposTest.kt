/*
 * Tests for private groups. The two top-level helpers are extensions on PruebaMensajes: enDialogo
 * reads the texts of the dialog on screen, and grupo creates a group through the social_grupo call
 * on the current phone. Groups are made through the API. Passwords are set or removed from the
 * chat menu or the social_grupo_clave call, and invite links are made with social_enlace_nuevo or
 * in EnlacesActivity. The links are then opened on another phone through MainActivity, as if they
 * came from outside the app. Membership is checked in Mensajeria.convs under the ServidorFalso
 * lock, and the lockout test moves the server clock with ServidorFalso.desfase.
 */
package com.zensarex.vaultia

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.Grupos
import stubs.servidor.Mensajeria
import stubs.servidor.ServidorFalso

/** Los textos del diálogo abierto. */
fun PruebaMensajes.enDialogo(): List<String> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
    ?.let { vistas(it) }.orEmpty().mapNotNull { (it as? TextView)?.text?.toString() }

/** Un grupo que crea quien está en el móvil, con esas personas. */
fun PruebaMensajes.grupo(titulo: String, vararg alias: String) = Servidor.llamar(app, "social_grupo",
    JSONObject().put("titulo", titulo).put("alias", JSONArray(alias.toList()))).datos.getInt("conv")

/** Grupos privados: la contraseña, que piden los enlaces de invitación, y los enlaces. */
class GruposTest : PruebaMensajes() {
    // getValue throws if the conversation does not exist, so a wrong conv fails the test instead
    // of reading as "not inside".
    private fun dentro(conv: Int, usuario: String) = synchronized(ServidorFalso) { id(usuario) in Mensajeria.convs.getValue(conv).miembros }
    // Creates a permanent ("siempre") link that needs the password, for nobody in particular, and
    // returns its token.
    private fun enlaceConClave(conv: Int) = Servidor.llamar(app, "social_enlace_nuevo", JSONObject().put("conv", conv).put("tipo", "siempre")
        .put("con_clave", true).put("para", "")).datos.getJSONObject("enlace").getString("token")
    /** El enlace abierto desde fuera de la app: la entrada lo guarda y el inicio pregunta. */
    private fun abrirEnlace(t: String) = lanzar(Intent(Intent.ACTION_VIEW, Uri.parse("vaultia://g/$t")).setClass(app, MainActivity::class.java)).let { siguiente() }

    // Ana sets a password and a hint, then makes a password link. Bea gets one wrong try, then the
    // right one and lands in the chat. Once Ana removes the password, the same link no longer asks
    // for it.
    @Test fun conContrasenaSeEntraPorUnEnlaceQueLaPide() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = grupo("Obra")
        val a = abrirChat(conv, "Obra")
        pulsar(a, "⋮"); elegir("🔑  Contraseña del grupo")
        escribir(a, "Contraseña", "obra2024"); escribir(a, "Pista (opcional, la ve quien quiere entrar)", "el año")
        pulsar(a, "Guardar")
        esperar { shadowOf(dialogo()).title == "Contraseña puesta" }
        a.finish()
        val t = enlaceConClave(conv)

        en("2")
        val inicio = abrirEnlace(t)
        // The join dialog must show the hint and the notice that the link also needs the password.
        esperar { "💡 Pista: el año" in enDialogo() && "🔒 Este enlace pide también la contraseña" in enDialogo() }
        escribir(inicio, "Contraseña del grupo", "obra2023"); pulsar(inicio, "Entrar en el grupo")
        // A wrong password uses up one of five tries.
        esperar { "Contraseña incorrecta. Te quedan 4 intentos." in enDialogo() }
        escribir(inicio, "Contraseña del grupo", "obra2024"); pulsar(inicio, "Entrar en el grupo")
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val chat = siguiente() as ChatActivity
        // The group chat records that Bea joined with the password.
        esperar { "🔑 Ha entrado con la contraseña" in textos(chat) }
        assertTrue(dentro(conv, "bea"))
        chat.finish()

        // Quitada la contraseña, el enlace ya no la pide.
        en("1")
        val a2 = abrirChat(conv, "Obra")
        pulsar(a2, "⋮"); elegir("🔑  Contraseña del grupo")
        pulsar(a2, "Quitar la contraseña")
        esperar { shadowOf(dialogo()).title == "Contraseña quitada" }
        // Reads the link's details with the token as the t parameter. pide_clave must now be
        // false.
        assertFalse(Servidor.llamar(app, "social_enlace_ver", extra = "&t=$t").datos.getBoolean("pide_clave"))
    }

    // Five wrong tries lock Bea out. Even the right password is refused until the server clock has
    // moved 15 minutes (900,000 ms), and then she gets in.
    @Test fun cincoContrasenasMalasHacenEsperarQuinceMinutos() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = grupo("Cata")
        // Sets the password "vino" through the API with an empty hint, skipping the menu.
        Servidor.llamar(app, "social_grupo_clave", JSONObject().put("conv", conv).put("clave", "vino").put("pista", ""))
        val t = enlaceConClave(conv)
        en("2")
        val b = abrirEnlace(t)
        esperar { "🔒 Este enlace pide también la contraseña" in enDialogo() }
        // Each pass through the loop expects the next message in this list: the count goes down,
        // and the fifth failure reports the wait.
        for (quedan in listOf("Te quedan 4 intentos.", "Te quedan 3 intentos.", "Te quedan 2 intentos.", "Te queda 1 intento.",
                "Has fallado 5 veces: espera 15 minutos para volver a intentarlo.")) {
            escribir(b, "Contraseña del grupo", "agua"); pulsar(b, "Entrar en el grupo")
            esperar { "Contraseña incorrecta. $quedan" in enDialogo() }
        }
        // Ni la buena vale hasta que pasan los 15 minutos.
        escribir(b, "Contraseña del grupo", "vino"); pulsar(b, "Entrar en el grupo")
        // Once locked, the refusal uses a different wording from the fifth failure, and Bea must
        // still be outside.
        esperar { "Has fallado la contraseña 5 veces: espera 15 minutos y vuelve a intentarlo." in enDialogo() }
        assertFalse(dentro(conv, "bea"))
        ServidorFalso.desfase += 15 * 60_000L
        escribir(b, "Contraseña del grupo", "vino"); pulsar(b, "Entrar en el grupo")
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(dentro(conv, "bea"))
    }

    // Ana creates a single-use link in EnlacesActivity, copies it and shares it. Bea opens the
    // https link and joins. Ana then sees the link marked as used and by whom.
    @Test fun unEnlaceDeUnSoloUsoMeteEnElGrupo() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = grupo("Obra")
        val a = abrirChat(conv, "Obra")
        pulsar(a, "⋮"); elegir("🔗  Enlaces de invitación")
        val e = siguiente() as EnlacesActivity
        esperar { textos(e).any { it.startsWith("Aún no hay enlaces") } }
        pulsar(e, "🔗  Nuevo enlace de invitación")
        escribir(e, "¿Para quién? (opcional, solo lo ves tú)", "Bea"); pulsar(e, "Crear el enlace")
        esperar { "SIN USAR" in textos(e) && "TU ENLACE · DE UN SOLO USO" in enDialogo() }
        // Only one link exists on the fake server, so single() gets its token, and the URL is
        // built the way the dialog is expected to show it.
        val url = synchronized(ServidorFalso) { "https://invita.example/g/" + Grupos.enlaces.single().token }
        assertTrue(url in enDialogo())
        pulsar(e, "📋 Copiar")
        assertEquals(url, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        pulsar(e, "📤 Compartir")
        // Share starts a chooser. The real share intent is its EXTRA_INTENT, and that must carry
        // the URL.
        val compartir = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT)!!.contains(url))
        e.finish(); a.finish()

        // Bea lo abre desde fuera de la app: la entrada lo guarda y el inicio pregunta.
        en("2")
        lanzar(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java))
        val inicio = siguiente()
        esperar { "🔗 INVITACIÓN DE UN SOLO USO" in enDialogo() }
        assertTrue("Este enlace es solo para ti: al entrar, deja de valer." in enDialogo())
        pulsar(inicio, "Entrar en el grupo")
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        // The chat that opens must be this group's conversation.
        assertEquals(conv, (siguiente() as ChatActivity).conv)
        assertTrue(dentro(conv, "bea"))

        en("1")
        val e2 = lanzar(Intent(app, EnlacesActivity::class.java).putExtra("conv", conv).putExtra("titulo", "Obra"))
        esperar { "USADO" in textos(e2) }
        assertTrue(textos(e2).any { it.startsWith("Un solo uso · @bea entró el") })
    }

    // A single-use link already used by Bea and a permanent link revoked in the list must both be
    // refused to carl, each with its own reason, and carl stays out.
    @Test fun unEnlaceAnuladoOYaUsadoNoVale() {
        conPerfil("3", "carl"); conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = grupo("Obra")
        fun enlace(tipo: String) = Servidor.llamar(app, "social_enlace_nuevo", JSONObject().put("conv", conv).put("tipo", tipo)
            .put("con_clave", false).put("para", "")).datos.getJSONObject("enlace").getString("token")
        val uno = enlace("uno"); val siempre = enlace("siempre")
        val e = lanzar(Intent(app, EnlacesActivity::class.java).putExtra("conv", conv).putExtra("titulo", "Obra"))
        esperar { "ACTIVO" in textos(e) }
        pulsar(e, "Anular"); pulsar(e, "Anular")       // el permanente, el más nuevo; y confirmar
        esperar { "ANULADO" in textos(e) }
        en("2")
        // Bea uses the single-use link through the API, and the server answers 200.
        assertEquals(200, Servidor.llamar(app, "social_enlace_entrar", JSONObject().put("t", uno).put("clave", "").put("conv", conv)).codigo)

        en("3")
        for ((t, motivo) in listOf(uno to "Este enlace era de un solo uso y ya ha entrado alguien con él.",
                siempre to "Quien administra el grupo ha anulado este enlace.")) {
            abrirEnlace(t)
            // Waits for a dialog that is both showing and titled as invalid. The dismiss below
            // lets the second pass tell the new dialog from the old one.
            esperar { ShadowDialog.getLatestDialog()?.isShowing == true && shadowOf(dialogo()).title == "Invitación no válida" }
            assertEquals(motivo, mensaje())
            dialogo().dismiss()
        }
        assertFalse(dentro(conv, "carl"))
    }
}
