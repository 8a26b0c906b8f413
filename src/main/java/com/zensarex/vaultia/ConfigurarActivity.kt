/*
 * Sets up the app for a signed-in account, step by step. It first asks Bio for a blocking problem,
 * then fetches the account with a "cuenta" server call. From there it either offers recovery of an
 * existing agenda, starts at the recovery-password step, or goes straight to authenticator
 * enrollment when the "solo_totp" extra is set. Each step rebuilds the screen with pantalla, and
 * its button calls the next step: paso1, paso2, pedirAlta, mostrarQr, confirmarCodigo, paso3,
 * paso4, guardarConBio. Network calls run on plain threads and post results back with
 * runOnUiThread. The fields llave, claveRec and cuenta carry state between steps, so paso1 must
 * set claveRec before confirmarCodigo wraps the data key with it.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Crear la agenda de una cuenta nueva: CUATRO pasos obligatorios.
 *
 *  1. Contraseña de recuperación (se la inventa la persona) → con ella se guarda la copia de la
 *     llave en la nube, recuperable en cualquier móvil con Vaultia.
 *  2. Alta de Google Authenticator (QR). Para añadirlo sin escanear, un botón abre la propia app.
 *  3. Diez códigos de emergencia para ese 2FA. Se muestran una vez.
 *  4. La llave generada se guarda en el chip protegido del móvil.
 *
 * Con "solo_totp" solo se da de alta Google Authenticator (pasos 2 y 3).
 */
class ConfigurarActivity : Activity() {

    /**
     * The plain data key, created lazily in confirmarCodigo and kept across retries so the escrow
     * sent to the server matches the key later stored in the chip; it is zeroed and nulled once
     * stored, or zeroed in onDestroy.
     */
    private var llave: ByteArray? = null
    /**
     * Recovery password chosen in paso1; it stays empty in solo_totp mode, where no escrow is
     * built.
     */
    private var claveRec = ""
    /**
     * Account JSON from the "cuenta" call; paso2 reads its "totp_activo" flag to decide whether
     * the current code must be asked first.
     */
    private var cuenta: JSONObject? = null
    /**
     * Read from the launching intent on every access; it defaults to false, giving the full
     * four-step flow.
     */
    private val soloTotp get() = intent.getBooleanExtra("solo_totp", false)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = pantalla("Preparar Vaultia")
        root.addView(texto("Comprobando tu cuenta…", 16f, TEXTO_SUAVE))

        // A non-null message from Bio.problema stops setup before any network call; "Ya lo he
        // puesto" recreates the activity, which runs this check again.
        Bio.problema(this)?.let {
            root.removeAllViews()
            root.addView(texto(it, 16f, TINTA))
            root.addView(botonClaro("Ya lo he puesto") { recreate() }, lp(arriba = 16))
            return
        }
        // The server call runs off the main thread; any exception becomes null and is shown as the
        // no-connection screen with a retry that recreates the activity.
        Thread {
            val r = try { Servidor.llamar(this, "cuenta") } catch (_: Exception) { null }
            runOnUiThread {
                if (r == null) {
                    root.removeAllViews()
                    root.addView(texto("Hace falta conexión para preparar Vaultia la primera vez.", 16f, TINTA))
                    root.addView(botonClaro("Reintentar") { recreate() }, lp(arriba = 16))
                } else if (r.codigo == 401) {
                    // A 401 clears the stored token before sending the user to LoginActivity, so
                    // the stale session is not reused.
                    Servidor.guardarToken(this, null) // la sesión murió: a entrar de nuevo
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                } else {
                    // The account is kept for paso2, and the "recuperacion" flag picks the branch:
                    // true means a cloud copy already exists, so yaTiene offers recovery instead
                    // of paso1.
                    cuenta = r.datos; Ajustes.guardarLicencia(this, r.datos)
                    if (soloTotp) paso2()               // solo el alta de TOTP
                    else if (r.datos.optBoolean("recuperacion")) yaTiene()
                    else paso1()
                }
            }
        }.start()
    }

    /**
     * La cuenta YA tiene agenda en la nube (sesión en otro móvil, o en este antes de reinstalar).
     * Se ofrece recuperarla; empezar de cero sustituye la copia anterior tras confirmarlo.
     */
    private fun yaTiene() {
        val root = pantalla("Preparar Vaultia")
        root.addView(texto("Ya usas Vaultia", 22f, TINTA, true))
        root.addView(texto(
            "Tu cuenta ya tiene una agenda Vaultia (en otro móvil o en este antes de reinstalar). " +
            "Recupérala con tu contraseña de recuperación y el código de Google Authenticator: " +
            "se descargará tu copia cifrada.", 15f, TEXTO_SUAVE).apply {
            setPadding(0, dp(6), 0, dp(18))
        })
        root.addView(crearBoton("Recuperar mis datos", VERDE) {
            startActivity(Intent(this, RecuperarActivity::class.java))
        })
        root.addView(texto(
            "O bien empieza una agenda nueva y vacía. La copia y la llave de recuperación " +
            "anteriores se sustituirán por las nuevas.", 14f, TEXTO_SUAVE).apply {
            setPadding(0, dp(22), 0, dp(8))
        })
        root.addView(botonClaro("Empezar de cero") {
            // Starting over only reaches paso1 after the dialog is accepted; the new escrow sent
            // later by confirmarCodigo takes the place of the old copy.
            confirmar("Empezar de cero",
                "Perderás lo que haya en la copia anterior. ¿Seguro?", "Empezar") { paso1() }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including after returning from RecuperarActivity, so once Ajustes
        // reports the app configured this flow is skipped in favour of MainActivity; solo_totp
        // mode is exempt because it runs on an already configured app.
        if (!soloTotp && Ajustes.configurada(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // ── Paso 1: contraseña de recuperación ─────────────────────
    private fun paso1() {
        val c1 = campo("Contraseña de recuperación", true)
        val c2 = campo("Repite la contraseña", true)
        val error = texto("", 14f, ROJO)
        val root = pantalla("Paso 1 de 4", "Contraseña de recuperación", pie = crearBoton("Seguir", VERDE) {
            val a = c1.text.toString(); val c = c2.text.toString()
            // Checks run in order and the first failing one sets the error. For example, "abc"
            // gets the length message, and a 12-character password equal to the user name in
            // another case gets the user-name message. Only on success does the else branch store
            // claveRec, open paso2 and return "" to clear the error.
            error.text = when {
                a.length < 10 -> "Tiene que tener al menos 10 caracteres."
                a != c -> "Las dos contraseñas no coinciden."
                a.lowercase() == Ajustes.usuario(this).lowercase() -> "No uses tu nombre de usuario."
                else -> { claveRec = a; paso2(); "" }
            }
        })
        root.addView(texto("Crea tu contraseña de recuperación", 22f, TINTA, true))
        root.addView(texto(
            "Solo la necesitarás si cambias de móvil o Android anula la huella. Con ella y un " +
            "código de Google Authenticator recuperas tus datos.\n\n" +
            "• Mínimo 10 caracteres. Mejor una frase que recuerdes.\n" +
            "• No sale nunca del móvil: ni Estudio Ejemplo puede verla ni recuperarla.\n" +
            "• Si la olvidas y pierdes el móvil, tus datos no se pueden recuperar.",
            15f, TEXTO_SUAVE).apply { setPadding(0, dp(6), 0, dp(16)) })
        root.addView(c1, lp(abajo = 10)); root.addView(c2, lp(abajo = 10)); root.addView(error)
    }

    // ── Paso 2: alta de Google Authenticator ───────────────────
    private fun paso2() {
        val root = pantalla("Paso 2 de 4", "Google Authenticator")
        root.addView(texto("Preparando el código…", 16f, TEXTO_SUAVE))

        // With an active authenticator, a new enrollment needs the current or an emergency code,
        // so a field is shown and its text is sent as "codigo"; otherwise pedirAlta runs at once
        // with an empty code.
        val camposViejos = cuenta != null && cuenta?.optBoolean("totp_activo") == true
        val vCod = if (camposViejos) campo("Código actual o de emergencia", false) else null
        vCod?.let {
            root.removeAllViews()
            root.addView(texto(
                "Tu cuenta ya tiene Google Authenticator. Escribe el código de Vaultia que " +
                "sale ahora (o uno de emergencia) para crear uno nuevo.",
                15f, TEXTO_SUAVE).apply { setPadding(0, 0, 0, dp(12)) })
            root.addView(it, lp(abajo = 10))
            root.addView(crearBoton("Seguir", VERDE) { pedirAlta(it.text.toString()) })
        }
        if (vCod == null) pedirAlta("")
    }

    private fun pedirAlta(codigoAnterior: String) {
        Thread {
            val r = try {
                Servidor.llamar(this, "totp_alta", JSONObject().put("codigo", codigoAnterior))
            } catch (_: Exception) { null }
            runOnUiThread {
                // A null result or any non-200 status shows a notice. The text is the server's
                // "error" string when present and non-empty, otherwise "Sin conexión.".
                if (r == null || r.codigo != 200) {
                    aviso("No se ha podido seguir",
                        r?.datos?.optString("error")?.ifEmpty { null } ?: "Sin conexión.")
                } else mostrarQr(r.datos)
            }
        }.start()
    }

    private fun mostrarQr(d: JSONObject) {
        val vCod = campo("Código de 6 cifras", false).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        val error = texto("", 14f, ROJO)
        // Declared lateinit so the click lambda can pass the very button it belongs to, letting
        // confirmarCodigo disable and relabel it.
        lateinit var seguir: Button
        seguir = crearBoton("Comprobar el código", VERDE) {
            confirmarCodigo(vCod.text.toString(), error, seguir)
        }
        val root = pantalla("Paso 2 de 4", "Google Authenticator", pie = seguir)

        root.addView(texto("Añade Vaultia a Google Authenticator", 21f, TINTA, true))
        root.addView(texto(
            "Si Google Authenticator está en este móvil, pulsa el botón. Si está en otro, " +
            "escanea el código QR. También puedes escribir la clave a mano.",
            15f, TEXTO_SUAVE).apply { setPadding(0, dp(6), 0, dp(12)) })

        // Abre la app de autenticación directamente (intent otpauth://).
        root.addView(crearBoton("Abrir Google Authenticator", OCRE) {
            try {
                // The server's "otpauth" URI is opened with ACTION_VIEW. If no installed app
                // handles it, startActivity throws and the install notice is shown instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(d.optString("otpauth"))))
            } catch (_: Exception) {
                aviso("No está instalada",
                    "Instala Google Authenticator (o Microsoft Authenticator) desde Google Play, " +
                    "o escanea el QR con otro móvil.")
            }
        }, lp(abajo = 12))

        // QR en blanco y negro con su margen de silencio.
        val filas = d.optJSONArray("qr") ?: JSONArray()
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            background = fondo(Color.WHITE, 16)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(ImageView(this@ConfigurarActivity).apply { setImageBitmap(dibujarQr(filas)) },
                LinearLayout.LayoutParams(dp(220), dp(220)))
        }, lp(abajo = 10))

        // The readable secret is selectable so it can be copied for manual entry when neither the
        // button nor the QR can be used.
        root.addView(texto("Clave: ${d.optString("secreto_legible")}",
            15f, TINTA).apply {
            setTextIsSelectable(true); setPadding(0, 0, 0, dp(14))
        })

        root.addView(texto(
            "Escribe el código de 6 cifras que sale para «Vaultia»:", 15f, TINTA))
        root.addView(vCod, lp(arriba = 8, abajo = 8))
        root.addView(error)
    }

    /** La matriz (filas de '0'/'1') pintada a mano con su margen de silencio: sin librerías. */
    private fun dibujarQr(filas: JSONArray): android.graphics.Bitmap {
        // Rows are strings of '0' and '1'; the number of rows sets the matrix size.
        val modulos = filas.length()
        // Adds a quiet border of 4 modules on each side. For a 21-module code, px is 21 + 8 = 29.
        val px = modulos + 8                              // 4 módulos de silencio por lado
        val bmp = android.graphics.Bitmap.createBitmap(px, px, android.graphics.Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        for (y in 0 until modulos) {
            val f = filas.getString(y)
            // Each '1' becomes one black pixel shifted by 4 to sit inside the quiet border; any
            // other character stays white.
            for (x in f.indices) if (f[x] == '1') bmp.setPixel(x + 4, y + 4, Color.BLACK)
        }
        // Scales each module to 8×8 pixels (29 → 232 in the example) with filtering off, so module
        // edges stay sharp instead of blurring.
        return android.graphics.Bitmap.createScaledBitmap(bmp, px * 8, px * 8, false)
    }

    private fun confirmarCodigo(codigo: String, error: TextView, boton: Button) {
        // Non-digits are dropped first, so "123 456" is accepted as "123456", while five digits
        // give the error and no request is made.
        val digitos = codigo.filter { it.isDigit() }
        if (digitos.length != 6) { error.text = "Escribe las 6 cifras."; return }
        // The button is disabled while the request runs so a second tap cannot send a duplicate
        // confirmation; every outcome re-enables it.
        boton.isEnabled = false; boton.text = "Protegiendo tu llave…"; error.text = ""
        Thread {
            val body = JSONObject().put("codigo", digitos)
            if (!soloTotp) {
                // Escrow: la llave de datos protegida con la contraseña de recuperación. Se genera
                // aquí y se guarda más tarde en el chip.
                val l = llave ?: Cripto.nuevaLlaveDatos().also { llave = it }
                body.put("escrow", Cripto.llaveRecuperacion(l, claveRec))
            }
            val r = try { Servidor.llamar(this, "totp_confirmar", body) } catch (_: Exception) { null }
            runOnUiThread {
                boton.isEnabled = true; boton.text = "Comprobar el código"
                when {
                    r == null -> error.text = "Sin conexión. Vuelve a intentarlo."
                    r.codigo != 200 -> error.text = r.datos.optString("error", "El código no es correcto.")
                    else -> {
                        // If the response has no "codigos" array, paso3 still runs with an empty
                        // list.
                        r.datos.optJSONArray("codigos")?.let { paso3(it) } ?: paso3(JSONArray())
                    }
                }
            }
        }.start()
    }

    // ── Paso 3: los 10 códigos de emergencia ───────────────────
    private fun paso3(codigos: JSONArray) {
        // Converts the JSON array to strings; chunked(2) below lays them out two per row, so 10
        // codes give 5 rows and an odd count leaves one code on the last row.
        val lista = (0 until codigos.length()).map { codigos.getString(it) }
        val chk = android.widget.CheckBox(this).apply {
            text = "Los he apuntado en un papel y lo guardo en lugar seguro"
            textSize = 15f; setTextColor(TINTA)
        }
        val root = pantalla("Paso 3 de 4", "Códigos de emergencia",
            pie = crearBoton("Seguir", VERDE) {
                // The checkbox gate comes first. In solo_totp mode the flow ends here, closing the
                // activity from the notice; otherwise it moves to paso4.
                when {
                    !chk.isChecked -> aviso("Apúntalos",
                        "Sin estos códigos, si pierdes a la vez el móvil y Google Authenticator, " +
                        "no podrás recuperar tus datos.")
                    soloTotp -> aviso("Listo",
                        "Google Authenticator ya está en tu móvil nuevo. " +
                        "Los códigos de antes ya no valen.") { finish() }
                    else -> paso4()
                }
            })
        root.addView(texto("Apunta tus 10 códigos de emergencia", 21f, TINTA, true))
        root.addView(texto(
            "Sirven en lugar del código de Google Authenticator si pierdes el móvil donde lo " +
            "tienes. Cada uno vale una sola vez. No se volverán a enseñar.",
            15f, TEXTO_SUAVE).apply { setPadding(0, dp(6), 0, dp(12)) })

        root.addView(tarjeta().apply {
            lista.chunked(2).forEach { par ->
                addView(texto(par.joinToString("      "), 19f, TINTA, true).apply {
                    typeface = android.graphics.Typeface.MONOSPACE
                    setPadding(0, dp(4), 0, dp(4)); setTextIsSelectable(true)
                })
            }
        })
        root.addView(botonClaro("Copiar los códigos") {
            // Copies all codes, one per line, as a single plain-text clip.
            val cm = getSystemService(ClipboardManager::class.java)!!
            cm.setPrimaryClip(ClipData.newPlainText("Códigos de Vaultia", lista.joinToString("\n")))
            aviso("Copiados", "Pégalos en un sitio seguro y bórralos del portapapeles después.")
        }, lp(arriba = 6, abajo = 10))
        root.addView(chk)
    }

    // ── Paso 4: guardar la llave en el chip del móvil ──────────
    private fun paso4() {
        val error = texto("", 14f, ROJO)
        val root = pantalla("Paso 4 de 4", "Tu huella o tu cara",
            pie = crearBoton("Proteger con mi huella o mi cara", VERDE) { guardarConBio(error) })
        root.addView(texto("Último paso", 22f, TINTA, true))
        root.addView(texto(
            "Tu llave se guardará en el chip de seguridad del móvil y solo se abrirá con tu " +
            "huella, tu cara (si tu móvil la tiene segura) o el PIN del móvil.\n\n" +
            "Por defecto, Vaultia se bloquea a los 30 segundos de salir de ella (puedes cambiarlo en Opciones).",
            15f, TEXTO_SUAVE).apply { setPadding(0, dp(6), 0, dp(14)) })
        root.addView(error)
    }

    private fun guardarConBio(error: TextView) {
        // With no key in memory there is nothing to store, so the tap does nothing.
        val l = llave ?: return
        // The chip key is created before the cipher is built from it; a failure in either shows
        // the exception message and stops before the biometric prompt.
        val cipher = try { Cripto.crearLlaveChip(); Cripto.cifradorGuardar() } catch (e: Exception) {
            error.text = "No se ha podido crear la llave en el móvil: ${e.message}"; return
        }
        // The cipher is handed to Bio.pedir, and the success callback receives the cipher c, which
        // is then used to store the data key.
        Bio.pedir(this, "Proteger Vaultia", "Confirma con tu huella, tu cara o el PIN", cipher,
            { c ->
                try {
                    // The order matters. The key is stored and the vault opened with it before the
                    // app is marked configured and sync restarted. If any of these throws, the key
                    // is not wiped, so the user can try again.
                    Cripto.guardarLlaveDatos(this, c!!, l)
                    Cofre.abrir(this, l)
                    Ajustes.marcarConfigurada(this, true)
                    Sync.reiniciar(this)
                    // Once the key is stored, the in-memory copy is zeroed and dropped, so
                    // onDestroy has nothing left to wipe.
                    l.fill(0); llave = null                  // ya vive cifrada en el chip
                    startActivity(Intent(this, InicioActivity::class.java).putExtra("bienvenida", true))
                    // finishAffinity closes this activity and the others below it in the task, so
                    // going back does not return to setup.
                    finishAffinity()
                } catch (e: Exception) { error.text = "No se ha podido guardar la llave: ${e.message}" }
            },
            { m, cancelado -> if (!cancelado) error.text = m })
    }

    /**
     * Zeroes the key if the activity is destroyed before guardarConBio stored it.
     */
    override fun onDestroy() { super.onDestroy(); llave?.fill(0) }
}

/**
 * Colours are written as ARGB Long literals and converted to Int for the Android colour APIs.
 */
private const val TINTA = 0xFF1C1C1C.toInt()
private const val TEXTO_SUAVE = 0xFF5F6368.toInt()
private const val ROJO = 0xFFB3261E.toInt()
private const val VERDE = 0xFF2E7D32.toInt()
private const val OCRE = 0xFFB9531A.toInt()
