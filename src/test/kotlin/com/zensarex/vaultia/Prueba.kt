/*
 * Helpers shared by the tests. A test class extends Prueba
 * (the Robolectric runner comes with it). Before each test the server stand-in (stubs/servidor) runs
 * empty and the app points at it (property vaultia.red), the "AndroidKeyStore" stand-in is empty and the
 * phone has a screen lock and a fingerprint (stubs/dispositivo); the vault is closed. After each test the app's
 * background threads that it started are let end.
 *
 *   app                        the application (VaultiaApp)
 *   entrar(usuario)            signs in as that account (made on first use): token, names and licence, as LoginActivity
 *   abierta(usuario)           signed in, with a configured and open vault: Authenticator, escrow (CLAVE_REC) and the
 *                              chip key as ConfigurarActivity leaves them
 *   movil(nombre)              switches to another phone ("1" at the start): files, settings, chip keys and the open
 *                              vault are kept per phone; other memory (e.g. Social's profile) stays as it is
 *   codigo(usuario)            the account's Authenticator code (the server clock moves on a 30 s step: codes are single-use)
 *   huella(ok)                 waits for the fingerprint prompt and answers it (ok, or cancelled)
 *   esperar { cond }           runs the main looper while background threads work, until cond holds (10 s at most)
 *   lanzar(intent) / lanzar(cls)   creates, starts and resumes a screen
 *   siguiente()                launches the next screen that was started
 *   textos(a) / pulsar(a, texto) / escribir(a, pista, valor)   read, tap (dialog buttons too) and type on a screen
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.QueuedWork
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import stubs.dispositivo.HuellaFalsa
import stubs.dispositivo.LlavesFalsas
import stubs.servidor.Cuentas
import stubs.servidor.ServidorFalso
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.crypto.SecretKey

@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    val app = RuntimeEnvironment.getApplication() as VaultiaApp

    private class Movil(val archivos: File, val ajustes: Map<String, Map<String, *>>,
                        val llaves: Map<String, SecretKey>, val llave: ByteArray?)
    private val moviles = mutableMapOf<String, Movil>()
    private var esteMovil = "1"
    private var hilos = emptySet<Thread>()

    @Before fun prepararPrueba() {
        hilos = Thread.getAllStackTraces().keys
        System.setProperty("vaultia.red", ServidorFalso.arrancar())
        ServidorFalso.vaciar()
        LlavesFalsas.instalar(); HuellaFalsa.olvidar()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        Cofre.cerrar()
        MainActivityEstado.apply { ir = null; enlace = null; errorActualizacion = null }
    }

    /**
     * The app's background threads (Thread-N) that this test started are let end, and what they post to a screen runs
     * here: posted later, it would run while Robolectric prepares the next test, which has no application yet and fails.
     */
    @After fun dejarAcabarLosHilos() {
        fun quedan() = Thread.getAllStackTraces().keys.any { it !in hilos && !it.isDaemon && it.name.startsWith("Thread-") }
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (!quedan()) return; Thread.sleep(10) }
    }

    fun entrar(usuario: String = "ana") {
        val r = Servidor.llamar(app, "entrar", JSONObject().put("usuario", usuario).put("clave", "clave de $usuario"))
        Servidor.guardarToken(app, r.datos.getString("token"))
        Ajustes.guardarLicencia(app, r.datos)
    }

    fun abierta(usuario: String = "ana") {
        entrar(usuario)
        val activo = synchronized(ServidorFalso) { Cuentas.seguridad(ServidorFalso.cuenta(usuario)).secreto != null }
        Servidor.llamar(app, "totp_alta", JSONObject().put("codigo", if (activo) codigo(usuario) else ""))
        val llave = Cripto.nuevaLlaveDatos()
        val r = Servidor.llamar(app, "totp_confirmar", JSONObject().put("codigo", codigo(usuario))
            .put("escrow", Cripto.llaveRecuperacion(llave, CLAVE_REC)))
        check(r.codigo == 200) { r.datos.toString() }
        Cripto.crearLlaveChip(); Cripto.guardarLlaveDatos(app, Cripto.cifradorGuardar(), llave)
        Cofre.abrir(app, llave); Ajustes.marcarConfigurada(app, true); Sync.reiniciar(app)
    }

    fun codigo(usuario: String = "ana"): String = synchronized(ServidorFalso) {
        ServidorFalso.desfase += 30_000
        val s = Cuentas.seguridad(ServidorFalso.cuenta(usuario))
        Cuentas.totp(s.pendiente ?: s.secreto!!, ServidorFalso.ahora() / 30_000)
    }

    fun movil(nombre: String) {
        if (nombre == esteMovil) return
        // A sync still running would write this phone's records into the next one's vault.
        val sincronizando = Sync::class.java.getDeclaredField("enCurso").apply { isAccessible = true }
        esperar { !sincronizando.getBoolean(null) }
        QueuedWork.waitToFinish()
        val prefs = File(app.dataDir, "shared_prefs").listFiles().orEmpty().map { it.nameWithoutExtension }
        val copia = Files.createTempDirectory("movil").toFile()
        app.filesDir.copyRecursively(copia, true)
        moviles[esteMovil] = Movil(copia, prefs.associateWith { app.getSharedPreferences(it, 0).all },
            HashMap(LlavesFalsas.llaves), Cofre.llaveActual())
        Cofre.cerrar(); Social.limpiarCache(app)
        app.filesDir.deleteRecursively(); app.filesDir.mkdirs(); LlavesFalsas.llaves.clear()
        prefs.forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        moviles.remove(nombre)?.let { m ->
            m.archivos.copyRecursively(app.filesDir, true)
            for ((n, valores) in m.ajustes) app.getSharedPreferences(n, 0).edit().apply {
                for ((k, v) in valores) when (v) {
                    is String -> putString(k, v); is Int -> putInt(k, v); is Long -> putLong(k, v)
                    is Boolean -> putBoolean(k, v); is Float -> putFloat(k, v)
                    is Set<*> -> putStringSet(k, v.map { "$it" }.toSet())
                }
            }.commit()
            LlavesFalsas.llaves.putAll(m.llaves)
            m.llave?.let { Cofre.abrir(app, it) }
        }
        esteMovil = nombre
    }

    fun esperar(cond: () -> Boolean = { true }) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("No ha pasado a tiempo")
    }

    fun huella(ok: Boolean = true) {
        esperar { HuellaFalsa.pedida() }
        HuellaFalsa.responder(ok)
        esperar()
    }

    fun lanzar(i: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(i.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    fun <T : Activity> lanzar(cls: Class<T>): T = Robolectric.buildActivity(cls, Intent(app, cls)).setup().get()

    fun siguiente(): Activity = lanzar(shadowOf(app).nextStartedActivity ?: throw AssertionError("No se ha abierto nada"))

    fun textos(a: Activity): List<String> = textos(a.window.decorView)

    fun textos(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun vistas(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

    /** Pulsa lo que lleva ese texto: un botón del diálogo abierto o una vista de la pantalla (o su fila). */
    fun pulsar(a: Activity, texto: String) {
        fun buscar(): View? {
            val d = ShadowDialog.getLatestDialog() as? AlertDialog
            val boton = d?.takeIf { it.isShowing }?.let { dl ->
                listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                    .map { dl.getButton(it) }.firstOrNull { it?.text?.toString() == texto }
            }
            return boton ?: vistas(a.window.decorView).firstOrNull { (it as? TextView)?.text?.toString() == texto }
        }
        // A screen that is still filling in from a background reply gets the time to show it.
        val v = buscar() ?: run { esperar { buscar() != null }; buscar()!! }
        generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() || it is CompoundButton }.performClick()
        esperar()
    }

    fun escribir(a: Activity, pista: String, valor: String) {
        val d = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { vistas(it) }).orEmpty()
        (d + vistas(a.window.decorView)).filterIsInstance<EditText>().first { it.hint?.toString() == pista }.setText(valor)
    }

    companion object {
        const val CLAVE_REC = "una frase que recuerdo"
    }
}
