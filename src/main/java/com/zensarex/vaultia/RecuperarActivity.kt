/*
 * Recovers the vault on a new device. It checks for a server session, then takes the recovery
 * password and a one-time code and sends only the code to the server's "recuperar" call on a
 * background thread. The returned escrow is opened locally with the password through
 * Cripto.abrirRecuperacion. With that key, it keeps a local copy that already decrypts, or
 * rebuilds one from a full sync or a downloaded encrypted copy. Back on the UI thread,
 * guardarConBio protects the key with a device key confirmed by fingerprint, face or PIN, then
 * opens Cofre and moves on.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.json.JSONObject

/**
 * Recuperación en un móvil nuevo: la contraseña de recuperación +
 * un código de Google Authenticator o un código de emergencia. Con eso el servidor
 * devuelve la copia de recuperación, que se abre aquí con la contraseña,
 * en el dispositivo. Tras abrirla, la llave se guarda protegida con un chip
 * del móvil, así que en adelante la app se abre con la huella.
 */
class RecuperarActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        // The recovery call needs a server token, so without one the user is sent to login and
        // this screen closes before building any view.
        if (Servidor.token(this) == null) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }

        val pass = campo("Contraseña de recuperación", true)
        val codigo = campo("Código de Google Authenticator o de emergencia", false)
        val error = texto("", 14f, -5036514)

        // lateinit lets the lambda refer to the button before it exists. That lambda only calls
        // performClick, so the real behaviour comes from the listener set further down.
        lateinit var siguiente: Button
        siguiente = crearBoton(this, "Recuperar mis datos", -13730510) {
            siguiente.performClick()
        }

        val raiz = pantalla("Recuperar", "Contraseña + código",
            scroll = true, bottomContent = siguiente)
        raiz.addView(texto("Recupera tu agenda", 22f, -14935012, true))
        raiz.addView(texto(
            "Escribe tu contraseña de recuperación y el código de 6 cifras de "
                + "«Vaultia» en Google Authenticator. Si has perdido el Authenticator, usa uno "
                + "de tus códigos de emergencia (cada uno vale una vez).",
            15f, -10525848).also { it.setPadding(0, dp(6), 0, dp(14)) })

        raiz.addView(pass, lp(bottom = 10))
        raiz.addView(codigo, lp(bottom = 10))
        raiz.addView(error)

        // The biometric check runs once on entry and again on each tap, because recovery can only
        // finish by storing the key behind biometrics.
        Bio.problema(this)?.let { error.text = it }

        siguiente.setOnClickListener {
            val clave = pass.text.toString()
            // Only the code is trimmed. Spaces in the password are kept as typed.
            val cod = codigo.text.toString().trim()
            if (clave.isEmpty() || cod.isEmpty()) { error.text = "Escribe la contraseña y el código."; return@setOnClickListener }
            Bio.problema(this)?.let { error.text = it; return@setOnClickListener }

            // Disabling the button keeps a second tap from starting another request while the
            // thread runs.
            siguiente.isEnabled = false; siguiente.text = "Comprobando…"; error.text = ""
            Thread {
                // These are written inside the thread and read in runOnUiThread. quedan stays 10
                // when the server sends no count.
                var emergencia = false
                var quedan = 10
                var llave: ByteArray? = null
                val problema: String? = try {
                    val r = Servidor.llamar(this, "recuperar", JSONObject().put("codigo", cod))
                    // A non-200 reply becomes the error text, with a generic fallback, and llave
                    // stays null.
                    if (r.codigo != 200) r.datos.optString("error", "No se ha podido recuperar.")
                    else {
                        emergencia = r.datos.optBoolean("emergencia")
                        quedan = r.datos.optInt("codigos_quedan", 10)
                        val escrow = r.datos.optString("escrow")
                        val llaveAbierta = Cripto.abrirRecuperacion(escrow, clave)
                        // A null result from abrirRecuperacion is treated as a wrong password.
                        if (llaveAbierta == null) "La contraseña de recuperación no es correcta. Espera al siguiente código de Google Authenticator para volver a probar."
                        else {
                            llave = llaveAbierta
                            val destino = Cofre.archivo(this)
                            // Si la copia local ya abre con esta llave, se deja como está.
                            val localValida = destino.exists() &&
                                try { Cripto.descifrarDatos(llaveAbierta, destino.readBytes()); true }
                                catch (e: Exception) { false }
                            // Rebuild order: a full sync is re-encrypted with the key and written
                            // first. Failing that, the encrypted "copia_bajar" blob is used. If
                            // neither exists, an unreadable local file is moved aside to
                            // vaultia.dat.antiguo.
                            if (!localValida) {
                                val recuperados = Sync.descargarTodo(this, llaveAbierta)
                                if (recuperados != null) {
                                    Cripto.escribirSeguro(destino, Cripto.cifrarDatos(llaveAbierta, recuperados.toString()))
                                } else {
                                    val cifrada = Servidor.bajarBinario(this, "copia_bajar")
                                    if (cifrada != null) {
                                        // The result is discarded. This acts as a check that
                                        // throws, via the outer catch, if the blob doesn't open
                                        // with this key, and it runs before anything is
                                        // overwritten.
                                        Cripto.descifrarDatos(llaveAbierta, cifrada)
                                        Cripto.escribirSeguro(destino, cifrada)
                                        Sync.reiniciar(this)
                                    } else if (destino.exists()) destino.renameTo(File(filesDir, "vaultia.dat.antiguo"))
                                }
                            }
                            // null means success, and llave has been set.
                            null
                        }
                    }
                } catch (e: Exception) {
                    "Sin conexión o la copia no se puede abrir: ${e.message ?: e}"
                }
                // View changes happen on the UI thread, and the button is restored whatever the
                // outcome.
                runOnUiThread {
                    siguiente.isEnabled = true; siguiente.text = "Recuperar mis datos"
                    // llave is a captured var, so it can't be smart-cast and needs !!.
                    if (problema == null && llave != null) guardarConBio(llave!!, emergencia, quedan, error)
                    else error.text = problema ?: "No se ha podido recuperar."
                }
            }.start()
        }
    }

    /** Con los datos abiertos, los guarda protegidos con un chip (huella / cara / PIN). */
    private fun guardarConBio(llave: ByteArray, emergencia: Boolean, quedan: Int, error: TextView) {
        // If the device key can't be created, the error is shown and nothing is stored. The user
        // can tap again.
        val cifrador = try { Cripto.crearLlaveChip(); Cripto.cifradorGuardar() }
        catch (e: Exception) { error.text = "No se ha podido crear la llave en el móvil: ${e.message}"; return }
        Bio.pedir(this, "Proteger Vaultia", "Confirma con tu huella, tu cara o el PIN", cifrador,
            ok = { ok ->
                try {
                    // A null result from the prompt makes ok!! throw. The catch below turns that
                    // into an error message.
                    Cripto.guardarLlaveDatos(this, ok!!, llave)
                    Cofre.abrir(this, llave)
                    // The array is zeroed only after it has been stored and passed to Cofre.abrir.
                    llave.fill(0)
                    Ajustes.marcarConfigurada(this, true)
                    // finishAffinity ends every activity in this task below InicioActivity, so
                    // back doesn't return to recovery.
                    val entrar = {
                        startActivity(Intent(this, InicioActivity::class.java))
                        finishAffinity()
                    }
                    // After an emergency code, a notice shows how many codes remain before
                    // entering.
                    if (emergencia) aviso(this,
                        "Has usado un código de emergencia",
                        "Te quedan $quedan. Si has perdido Google Authenticator, configúralo de nuevo en Opciones › Seguridad y crea códigos nuevos.") { entrar() }
                    else entrar()
                } catch (e: Exception) { error.text = "No se ha podido abrir la agenda: ${e.message}" }
            },
            fallo = { msg, cancelado -> if (!cancelado) error.text = msg })
    }
}
