/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): the account actions of the start.
 * Sign-in is a plain stand-in (any user name with a password; a newer sign-in makes the older token
 * answer 401). The licence always answers unpaid: a trial of three months from when the account was
 * first seen, never "pago". Google Authenticator is real TOTP (RFC 6238, SHA-1, 30 s, 6 digits, each
 * code once), the emergency codes are single-use, the escrow and the sync records are kept opaque.
 */
package stubs.servidor

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Cuentas : Modulo {
    /** Lo de seguridad de una cuenta: el Authenticator, los códigos de emergencia y la copia de la llave. */
    class Seguridad {
        var secreto: ByteArray? = null
        var pendiente: ByteArray? = null
        var ultimoPaso = -1L
        var escrow: String? = null
        val codigos = mutableSetOf<String>()
    }

    private val seguridad = mutableMapOf<Int, Seguridad>()
    /** Registros cifrados de la sincronización, por cuenta y rid. */
    private val registros = mutableMapOf<Int, MutableMap<String, JSONObject>>()
    private var seq = 0L
    private const val PAGINA = 100
    private val azar = SecureRandom()

    override fun vaciar() { seguridad.clear(); registros.clear(); seq = 0L }

    fun seguridad(c: Cuenta) = seguridad.getOrPut(c.id) { Seguridad() }

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf(
        "entrar" to ::entrar,
        "cuenta" to { p -> json(estado(p.yo)) },
        "totp_alta" to ::totpAlta,
        "totp_confirmar" to ::totpConfirmar,
        "recuperar" to ::recuperar,
        "escrow_guardar" to { p ->
            if (!vale(p.yo, p.cuerpo.optString("codigo"), emergencia = false)) malCodigo()
            else { seguridad(p.yo).escrow = p.cuerpo.optString("escrow"); json(JSONObject()) }
        },
        "codigos_nuevos" to { p ->
            if (!vale(p.yo, p.cuerpo.optString("codigo"), emergencia = false)) malCodigo()
            else json(JSONObject().put("codigos", nuevosCodigos(p.yo)))
        },
        "salir" to { p -> p.yo; ServidorFalso.quitarToken(p.token!!); json(JSONObject()) },
        "sync" to ::sync,
        "copia_bajar" to { p -> p.yo; error(404, "No hay copia guardada.") },
    )

    private fun entrar(p: Peticion): Respuesta {
        val usuario = p.cuerpo.optString("usuario").trim()
        if (usuario.isEmpty() || p.cuerpo.optString("clave").isEmpty())
            return error(400, "Escribe tu usuario y tu contraseña.")
        val c = ServidorFalso.cuenta(usuario)
        return json(estado(c).put("token", ServidorFalso.nuevoToken(c)))
    }

    /** La cuenta y su licencia: prueba hasta tres meses después de la primera vez. */
    private fun estado(c: Cuenta): JSONObject {
        val fin = Calendar.getInstance().apply { timeInMillis = c.vista; add(Calendar.MONTH, 3) }.timeInMillis
        val s = seguridad(c)
        return JSONObject().put("usuario", c.usuario).put("nombre", c.nombre)
            .put("licencia", "prueba").put("licencia_fin", fin)
            .put("recuperacion", s.escrow != null).put("totp_activo", s.secreto != null)
    }

    private fun totpAlta(p: Peticion): Respuesta {
        val s = seguridad(p.yo)
        if (s.secreto != null && !vale(p.yo, p.cuerpo.optString("codigo"), emergencia = true)) return malCodigo()
        val secreto = azar(20).also { s.pendiente = it }
        val b32 = base32(secreto)
        val uri = "otpauth://totp/Vaultia:${p.yo.usuario}?secret=$b32&issuer=Vaultia"
        val m = Encoder.encode(uri, ErrorCorrectionLevel.M).matrix
        val qr = JSONArray((0 until m.height).map { y -> (0 until m.width).joinToString("") { x -> "${m.get(x, y)}" } })
        return json(JSONObject().put("otpauth", uri).put("qr", qr)
            .put("secreto_legible", b32.chunked(4).joinToString(" ")))
    }

    private fun totpConfirmar(p: Peticion): Respuesta {
        val s = seguridad(p.yo)
        val pendiente = s.pendiente ?: return error(400, "Pide antes el código QR.")
        val paso = paso(pendiente, p.cuerpo.optString("codigo"), s.ultimoPaso) ?: return malCodigo()
        s.secreto = pendiente; s.pendiente = null; s.ultimoPaso = paso
        // Una llave nueva (empezar de cero) deja ilegibles los registros de antes.
        p.cuerpo.optString("escrow").takeIf { it.isNotEmpty() }?.let {
            if (s.escrow != null) registros.remove(p.yo.id)
            s.escrow = it
        }
        return json(JSONObject().put("codigos", nuevosCodigos(p.yo)))
    }

    private fun recuperar(p: Peticion): Respuesta {
        val s = seguridad(p.yo)
        val escrow = s.escrow ?: return error(404, "Tu cuenta no tiene copia de recuperación.")
        val cod = limpio(p.cuerpo.optString("codigo"))
        val emergencia = cod in s.codigos
        if (!vale(p.yo, cod, emergencia = true)) return malCodigo()
        return json(JSONObject().put("escrow", escrow).put("emergencia", emergencia)
            .put("codigos_quedan", s.codigos.size))
    }

    private fun sync(p: Peticion): Respuesta {
        val mios = registros.getOrPut(p.yo.id) { mutableMapOf() }
        val cambios = p.cuerpo.optJSONArray("cambios") ?: JSONArray()
        for (i in 0 until cambios.length()) {
            val c = cambios.getJSONObject(i)
            val antes = mios[c.optString("rid")]
            if (antes != null && antes.optLong("cambiado") > c.optLong("cambiado")) continue
            mios[c.optString("rid")] = JSONObject(c.toString()).put("seq", ++seq)
                .put("clase", antes?.optString("clase") ?: c.optString("clase"))
        }
        val desde = p.cuerpo.optLong("desde")
        val nuevos = mios.values.filter { it.optLong("seq") > desde }.sortedBy { it.optLong("seq") }
        val pagina = nuevos.take(PAGINA)
        return json(JSONObject().put("registros", JSONArray(pagina))
            .put("seq", pagina.lastOrNull()?.optLong("seq") ?: desde).put("mas", nuevos.size > PAGINA))
    }

    private fun malCodigo() = error(403, "El código no es correcto.")

    private fun limpio(codigo: String) = codigo.filter { it.isLetterOrDigit() }.uppercase()

    /**
     * Un código del Authenticator (6 cifras, una sola vez) o, si se admite, uno de emergencia (se gasta).
     */
    private fun vale(c: Cuenta, codigo: String, emergencia: Boolean): Boolean {
        val s = seguridad(c)
        val cod = limpio(codigo)
        if (emergencia && s.codigos.remove(cod)) return true
        val paso = paso(s.secreto ?: return false, cod, s.ultimoPaso) ?: return false
        s.ultimoPaso = paso
        return true
    }

    /** El paso de 30 s (el de ahora, el anterior o el siguiente) cuyo código es éste, si no se ha usado ya. */
    private fun paso(secreto: ByteArray, codigo: String, usado: Long): Long? {
        val ahora = ServidorFalso.ahora() / 30_000
        return (ahora - 1..ahora + 1).firstOrNull { it > usado && totp(secreto, it) == limpio(codigo) }
    }

    private fun nuevosCodigos(c: Cuenta): JSONArray {
        val s = seguridad(c)
        s.codigos.clear()
        repeat(10) { s.codigos += (0 until 8).joinToString("") { "${azar.nextInt(10)}" } }
        return JSONArray(s.codigos.map { it.chunked(4).joinToString("-") })
    }

    /** El código de 6 cifras de un paso de 30 s (RFC 6238 sobre HMAC-SHA1). */
    fun totp(secreto: ByteArray, paso: Long): String {
        val h = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secreto, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(paso).array())
        val o = h[19].toInt() and 0xf
        val n = (h[o].toInt() and 0x7f shl 24) or (h[o + 1].toInt() and 0xff shl 16) or
            (h[o + 2].toInt() and 0xff shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(n % 1_000_000)
    }

    fun azar(n: Int) = ByteArray(n).also { azar.nextBytes(it) }

    private fun base32(b: ByteArray): String {
        val abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val bits = b.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        return bits.chunked(5).joinToString("") { "${abc[it.padEnd(5, '0').toInt(2)]}" }
    }
}
