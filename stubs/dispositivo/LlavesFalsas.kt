/*
 * STAND-IN (stub) for a device part that Robolectric lacks: the "AndroidKeyStore" JCA provider. A plain
 * provider under that name whose KeyStore keeps AES keys in memory and whose KeyGenerator makes them
 * for the alias of a KeyGenParameterSpec (no secure chip, no user authentication: the fingerprint is the
 * BiometricPrompt stand-in's). SunJCE then does AES/GCM with them. Registered by the tests and the start
 * (LlavesFalsas.instalar()), compiled with the tests.
 */
package stubs.dispositivo

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class LlavesFalsas : Provider("AndroidKeyStore", "1.0", "Stand-in: AES keys in memory") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", Generador::class.java.name)
    }

    companion object {
        /** Las llaves del "chip", por alias. */
        val llaves = ConcurrentHashMap<String, SecretKey>()

        /** Registra el proveedor (el de esta carga de clases) con el chip vacío. */
        fun instalar() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(LlavesFalsas())
            llaves.clear()
        }
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = llaves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (llaves.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            llaves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            llaves[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { llaves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(llaves.keys.toList())
        override fun engineContainsAlias(alias: String) = llaves.containsKey(alias)
        override fun engineSize() = llaves.size
        override fun engineIsKeyEntry(alias: String) = llaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generador : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var azar = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { azar = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
        /** Lee el alias y el tamaño de la KeyGenParameterSpec (por nombre: la clase es de Android). */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 }?.let { bits = it }
            engineInit(random)
        }
        override fun engineGenerateKey(): SecretKey {
            val k = SecretKeySpec(ByteArray(bits / 8).also { azar.nextBytes(it) }, "AES")
            alias?.let { llaves[it] = k }
            return k
        }
    }
}
