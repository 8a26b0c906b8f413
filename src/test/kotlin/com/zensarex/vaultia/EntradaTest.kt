/*
 * Tests the entry flow. MainActivity sends the user on according to whether there is a session and
 * whether the vault is open. The login form checks its fields and keeps the password masked. When
 * the account signs in on another phone, this one is sent back to login once. A deep link is
 * handled through the app's scheme, and switching accounts on one phone keeps each account's data
 * apart.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** La entrada (MainActivity), entrar con la cuenta y la sesión que se cae (401). */
class EntradaTest : Prueba() {
    /**
     * Launches MainActivity and returns the short name of the activity it starts next. The leading
     * dot that shortClassName has for classes in the app's package is removed.
     */
    private fun destino(): String {
        lanzar(MainActivity::class.java)
        return shadowOf(app).nextStartedActivity.component!!.shortClassName.removePrefix(".")
    }

    @Test fun laEntradaMandaADondeToca() {
        // The destination depends on state: with no session it is Login, when signed in but not
        // set up it is Configurar, and with the vault open it is Inicio.
        assertEquals("LoginActivity", destino())
        entrar()
        assertEquals("ConfigurarActivity", destino())
        abierta()
        assertEquals("InicioActivity", destino())
    }

    @Test fun entrarPideUsuarioYContrasenaYVuelveALaEntrada() {
        val a = lanzar(LoginActivity::class.java)
        escribir(a, "Usuario", "ana")
        pulsar(a, "Entrar")
        // Without a password, the form shows an error and no token is stored.
        assertTrue("Escribe tu usuario y tu contraseña." in textos(a))
        assertNull(Servidor.token(app))

        escribir(a, "Contraseña", "mi clave")
        val clave = vistas(a.window.decorView).filterIsInstance<EditText>().first { it.hint == "Contraseña" }
        // The password "mi clave" has 8 characters, so the transformation shows 8 bullets.
        assertEquals("•".repeat(8), clave.transformationMethod.getTransformation(clave.text, clave).toString())   // no se ve
        pulsar(a, "Entrar")
        esperar { a.isFinishing }
        assertTrue(Servidor.token(app) != null)
        assertEquals("ana", Ajustes.usuario(app))
        assertTrue(Ajustes.licenciaVigente(app))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun siLaCuentaEntraEnOtroMovilEsteVuelveAEntrarYLoDiceUnaVez() {
        abierta()
        // Signing the same account in on phone "2" ends phone "1"'s session.
        movil("2"); entrar()
        movil("1")
        // Sync returns the message to show, clears the token and closes the vault.
        assertEquals("Vaultia se ha abierto en otro móvil.", Sync.ejecutar(app))
        esperar { Servidor.token(app) == null }
        assertFalse(Cofre.abierto)
        val login = siguiente()
        assertTrue(login is LoginActivity)
        assertEquals("Vaultia se ha abierto en otro móvil", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        pulsar(login, "Vale")
        // Tapping "Vale" clears the "expulsado" flag, so the notice is shown only once.
        assertFalse(app.getSharedPreferences("vaultia", 0).getBoolean("expulsado", false))
    }

    @Test fun unEnlaceConElEsquemaDeLaAppAbreLaEntrada() {
        // The link is resolved through the package manager, which checks that the manifest routes
        // this scheme to an activity. The code after the path is then stored.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("vaultia://g/K7M2Q9XW4P")).addCategory(Intent.CATEGORY_BROWSABLE)
        val r = app.packageManager.resolveActivity(i, 0)!!
        lanzar(i.setClassName(r.activityInfo.packageName, r.activityInfo.name))
        assertEquals("K7M2Q9XW4P", MainActivityEstado.enlace)
    }

    @Test fun otraCuentaEnElMismoMovilEmpiezaComoEnUnoNuevo() {
        abierta()
        val agenda = Cofre.agendas().first().optString("id")
        Cofre.poner(app, "items", JSONObject().put("id", "n1").put("tipo", "nota").put("agenda", agenda).put("titulo", "De Ana"))
        // A null result means Sync finished with nothing to report. Here it uploads Ana's note n1.
        assertEquals(null, Sync.ejecutar(app))
        val opciones = lanzar(OpcionesActivity::class.java)
        // The second tap confirms the sign-out dialog.
        pulsar(opciones, "Cerrar sesión"); pulsar(opciones, "Cerrar sesión")

        val login = lanzar(LoginActivity::class.java)
        escribir(login, "Usuario", "bea"); escribir(login, "Contraseña", "clave de bea")
        pulsar(login, "Entrar")
        esperar { login.isFinishing }
        // A different account on the same phone has to be set up again.
        assertEquals("ConfigurarActivity", destino())
        abierta("bea")
        assertEquals(null, Sync.ejecutar(app))
        // Bea's vault has no copy of Ana's note, either locally or among the records the server
        // gives her account.
        assertNull(Cofre.item("n1"))
        val subidos = Servidor.llamar(app, "sync", JSONObject().put("desde", 0)).datos.getJSONArray("registros")
        assertFalse((0 until subidos.length()).any { subidos.getJSONObject(it).optString("rid") == "n1" })
    }
}
