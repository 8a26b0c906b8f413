/*
 * STAND-IN (stub) for a device part: the fingerprint / PIN prompt. Robolectric's own BiometricPrompt shadow
 * answers success without the CryptoObject, while the unlock and the set-up need its cipher. This shadow
 * keeps the prompt's CryptoObject and callback; a test (or the start) answers it with responder(ok).
 * Registered for every test in src/test/resources/robolectric.properties (shadows=).
 */
package stubs.dispositivo

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Executor

@Implements(BiometricPrompt::class)
class HuellaFalsa {
    private class Pedido(val cripto: BiometricPrompt.CryptoObject?, val ejecutor: Executor,
                         val cb: BiometricPrompt.AuthenticationCallback)

    @Implementation
    fun authenticate(cripto: BiometricPrompt.CryptoObject, cancelar: CancellationSignal, ejecutor: Executor,
                     cb: BiometricPrompt.AuthenticationCallback) { pedido = Pedido(cripto, ejecutor, cb) }

    @Implementation
    fun authenticate(cancelar: CancellationSignal, ejecutor: Executor, cb: BiometricPrompt.AuthenticationCallback) {
        pedido = Pedido(null, ejecutor, cb)
    }

    companion object {
        private var pedido: Pedido? = null

        /** ¿Hay una huella pedida sin contestar? */
        @JvmStatic fun pedida() = pedido != null

        @JvmStatic fun olvidar() { pedido = null }

        /** Contesta el último aviso: con la huella (ok) o cancelado por la persona. */
        @JvmStatic fun responder(ok: Boolean) {
            val p = pedido ?: throw IllegalStateException("No se ha pedido la huella")
            pedido = null
            p.ejecutor.execute {
                if (ok) p.cb.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                    BiometricPrompt.AuthenticationResult::class.java,
                    ClassParameter(BiometricPrompt.CryptoObject::class.java, p.cripto),
                    ClassParameter(Int::class.javaPrimitiveType, 1)))
                else p.cb.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado")
            }
        }
    }
}
