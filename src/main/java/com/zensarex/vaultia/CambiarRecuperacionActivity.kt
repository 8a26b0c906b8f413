/*
 * Lets a signed-in user set a new recovery password: the key currently held in Cofre is wrapped
 * again with that password and sent to the server together with an authenticator code. Input is
 * checked on the UI thread. The wrapping and the network call run on a background thread, and the
 * result comes back to the UI thread.
 */
package com.zensarex.vaultia

import android.widget.Button
import org.json.JSONObject

/** Cambiar la contraseña de la llave de recuperación (ya logueado). */
class CambiarRecuperacionActivity : Segura() {
    override val rehacerAlVolver = false
    override fun construir() {
        val c = this
        val p1 = c.campo("Contraseña de recuperación nueva", true)
        val p2 = c.campo("Repítela", true)
        // InputType 2 is TYPE_CLASS_NUMBER, which brings up a numeric keyboard for the code.
        val cod = c.campo("Código de Google Authenticator", false).apply { inputType = 2 }
        val estado = c.texto("", 14f, 0xFFB3261E.toInt())
        lateinit var boton: Button
        boton = c.crearBoton("Guardar", 0xFF2E7D32.toInt()) { boton.performClick() }

        val ra = pantalla("Contraseña de recuperación", editarAtras = true,
            botonAbajo = boton)
        ra.addView(c.texto(
            "La contraseña nueva sustituye a la anterior en tu llave de recuperación. " +
            "Tus datos no cambian.", 15f, 0xFF5F6368.toInt()).apply { setPadding(0, 0, 0, c.dp(12)) })
        ra.addView(p1, c.lp(bottom = 10)); ra.addView(p2, c.lp(bottom = 10))
        ra.addView(cod, c.lp(bottom = 10)); ra.addView(estado)

        boton.setOnClickListener {
            val pass = p1.text.toString()
            // The first failing rule wins: a 9-character password shows the length message even if
            // the two fields also differ.
            estado.text = when {
                pass.length < 10 -> "Mínimo 10 caracteres."
                pass != p2.text.toString() -> "No coinciden."
                cod.text.length != 6 -> "Escribe el código de 6 cifras."
                else -> ""
            }
            if (estado.text.isNotEmpty()) return@setOnClickListener
            // With no key in Cofre the tap does nothing.
            val mk = Cofre.llaveActual() ?: return@setOnClickListener
            // The button stays disabled until the server answers, so the same change can't be sent
            // twice.
            boton.isEnabled = false; boton.text = "Guardando…"
            Thread {
                val escrow = Cripto.llaveRecuperacion(mk, pass)
                // The key is wiped as soon as the escrow blob exists, before the network call.
                mk.fill(0)
                // Any exception from the call becomes null, which shows as "Sin conexión." below.
                val r = try {
                    Servidor.llamar(this, "escrow_guardar",
                        JSONObject().put("codigo", cod.text.toString()).put("escrow", escrow))
                } catch (e: Exception) { null }
                runOnUiThread {
                    boton.isEnabled = true; boton.text = "Guardar"
                    // Success requires HTTP 200; otherwise the server's "error" text, "No se
                    // pudo guardar." when it gives none, or "Sin conexión." when the call threw.
                    if (r != null && r.codigo == 200) aviso("Hecho",
                        "Tu contraseña de recuperación ha cambiado.") { finish() }
                    else estado.text = r?.datos?.optString("error")?.takeIf { it.isNotEmpty() }
                        ?: if (r == null) "Sin conexión." else "No se pudo guardar."
                }
            }.start()
        }
    }
}
