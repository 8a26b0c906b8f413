/*
 * Checks that the phone has a screen lock and a usable authenticator, then shows the system
 * BiometricPrompt, optionally bound to a Cipher through a CryptoObject. Callers run problema first
 * and only prompt when it returns null. pedir reports back through the ok and fallo callbacks,
 * which run on the activity's main executor, so they may update views directly.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import javax.crypto.Cipher

/**
 * Prompt biométrico con CryptoObject (huella / cara / patrón).
 *
 *  - setAllowedAuthenticators(BIOMETRIC_STRONG | DEVICE_CREDENTIAL):
 *    admite también el PIN, patrón o contraseña del móvil.
 *  - Sin cifrador se pide la autenticación sin CryptoObject.
 */
object Bio {

    /**
     * The same flag set is passed to canAuthenticate in problema and to the prompt, so the check
     * matches what the prompt will accept.
     */
    private const val TIPOS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /** Comprueba que el móvil tiene bloqueo configurado. null = todo OK. */
    fun problema(c: Context): String? {
        val km = c.getSystemService(KeyguardManager::class.java)!!
        // Checked before canAuthenticate, so a phone with no lock at all gets this message instead
        // of the enrollment one.
        if (!km.isDeviceSecure)
            return "Tu móvil no tiene PIN, patrón ni contraseña de bloqueo. " +
                   "Vaultia lo necesita para proteger la llave: " +
                   "ponlo en Ajustes › Seguridad y vuelve."
        val estado = c.getSystemService(BiometricManager::class.java)!!
                .canAuthenticate(TIPOS)
        // Only the not-enrolled status yields a message; any other non-success status returns null
        // and the prompt reports it.
        return when (estado) {
            BiometricManager.BIOMETRIC_SUCCESS -> null
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                "Configura tu huella, tu cara o un PIN en los ajustes del móvil."
            else -> null // el prompt mostrará el error concreto
        }
    }

    /**
     * Asks about BIOMETRIC_STRONG alone, without device credential, so this is true only when a
     * strong biometric is usable; callers use it to choose hint text.
     */
    fun hayBiometria(c: Context): Boolean =
        c.getSystemService(BiometricManager::class.java)!!
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    fun pedir(
        a: Activity,
        titulo: String,
        subtitulo: String,
        cifrador: Cipher?,
        ok: (cifrador: Cipher?) -> Unit,
        fallo: (mensaje: String, cancelado: Boolean) -> Unit
    ) {
        val prompt = BiometricPrompt.Builder(a)
            .setTitle(titulo)
            .setSubtitle(subtitulo)
            .setAllowedAuthenticators(TIPOS)
            .setConfirmationRequired(false)
            .build()

        val cb = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(
                r: BiometricPrompt.AuthenticationResult
            ) { ok(r.cryptoObject?.cipher) }

            override fun onAuthenticationError(code: Int, msg: CharSequence) {
                // Only the user-cancel and system-cancel codes count as a cancel; lockouts and
                // other errors reach fallo with cancelado false.
                val cancelado =
                    code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ||
                    code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                fallo(msg.toString(), cancelado)
            }
        }
        // With a cipher, ok later receives the cipher from the authenticated CryptoObject; without
        // one, the result has no CryptoObject and ok receives null.
        if (cifrador != null) prompt.authenticate(
            BiometricPrompt.CryptoObject(cifrador),
            CancellationSignal(), a.mainExecutor, cb)
        else prompt.authenticate(CancellationSignal(), a.mainExecutor, cb)
    }
}
