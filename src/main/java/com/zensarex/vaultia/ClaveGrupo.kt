/*
 * Lets the user join a private group by its code and password, then opens its chat. conCodigo asks
 * for the code and looks the group up. If the user is already a member, abrir opens the chat
 * straight away; if not, pedir shows the group and a password field. pedir's callback builds the
 * request and hands it to entrar, which calls the server on a background thread and comes back to
 * the UI thread. On success, entrar closes the dialog, posts a system message through saludar (when a
 * password was given) and opens the chat; on failure, it shows the error in the dialog.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Switch
import org.json.JSONObject

/**
 * Entrar en un grupo privado: pedir su contraseña.
 *
 * La contraseña se escribe en un cuadro aparte y enmascarado (por defecto, puntos).
 */
object ClaveGrupo {

    const val MORADO_C = -9823334
    const val MORADO_CLARO = -1185802

    /**
     * Buscar un grupo por su código: si ya se está dentro, se abre; si no, se pide su
     * contraseña.
     */
    fun conCodigo(a: Activity) {
        val campo = campo(a, "Código del grupo (por ejemplo, US9WCT)", false).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        AlertDialog.Builder(a)
            .setTitle("🔑 Entrar en un grupo privado")
            .setMessage("Pide el código y la contraseña a quien administra el grupo.")
            .setView(LinearLayout(a).apply {
                setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0)
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field fills the dialog's
                // width.
                addView(campo, LinearLayout.LayoutParams(-1, -2))
            })
            .setPositiveButton("Buscar") { _, _ ->
                val codigo = campo.text.toString().trim()
                // The positive button of this dialog closes it on any tap, so an empty code closes
                // it without sending a request.
                if (codigo.isEmpty()) return@setPositiveButton
                Empleo.llamar(a, "social_grupo_codigo", null,
                    "&codigo=" + Uri.encode(codigo)) { r ->
                    val g = r.optJSONObject("grupo") ?: return@llamar
                    // "dentro" true means the user is already a member, so the chat opens without
                    // asking for the password.
                    if (g.optBoolean("dentro")) abrir(a, g.optInt("conv"), g.optString("titulo"))
                    else pedir(a, g) { clave, listo ->
                        val cuerpo = JSONObject().put("conv", g.optInt("conv")).put("clave", clave)
                        entrar(a, "social_grupo_entrar", cuerpo, listo) {
                            abrir(a, g.optInt("conv"), g.optString("titulo"))
                        }
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Pedir la contraseña de un grupo y, si la acierta, entrar.
     *
     * @param entrar recibe la contraseña y una función a la que avisar con el mensaje de
     *        error, o null si se ha entrado.
     */
    fun pedir(
        a: Activity, g: JSONObject,
        entrar: (clave: String, listo: (String?) -> Unit) -> Unit,
    ) {
        val cuerpo = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(a, 20), dp(a, 14), dp(a, 20), 0)
        }
        cuerpo.addView(avatarVista(
            a, Avatar.Info(0, g.optString("titulo"), g.optString("imagen"),
                g.optLong("imagen_ver"), g.optInt("conv")), 72, MORADO_C))
        cuerpo.addView(texto(a, g.optString("titulo"), 18f, TEXTO, true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(a, 8), 0, 0)
        })
        val miembros = g.optInt("miembros")
        // optString gives "" for a missing key; takeIf turns that into null, so the " · creado
        // por" suffix is left out.
        val creador = g.optString("creador").takeIf { it.isNotEmpty() }
        cuerpo.addView(texto(a, "$miembros miembros" +
            (creador?.let { " · creado por @$it" } ?: ""), 13f, MUTE).apply {
            gravity = Gravity.CENTER
        })
        cuerpo.addView(texto(a, "🔒 Es un grupo privado. Pide la contraseña a quien lo administra.",
            13.5f, TEXTO).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(a, 10), 0, dp(a, 8))
        })
        // Pista opcional del grupo.
        if (g.optString("pista").isNotEmpty()) {
            cuerpo.addView(texto(a, "💡 Pista: ${g.optString("pista")}", 12.5f, MORADO_C, true)
                .apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(a, 8)) })
        }
        val clave = campo(a, "Contraseña del grupo", true)
        clave.background = fondo(a, TARJETA, 12, MORADO_C)
        cuerpo.addView(clave, LinearLayout.LayoutParams(-1, -2))
        // Interruptor para mostrar u ocultar la contraseña.
        cuerpo.addView(Switch(a).apply {
            text = "Ver la contraseña"; setTextColor(MUTE); textSize = 12.5f
            // Setting inputType replaces every flag, so TYPE_CLASS_TEXT has to be OR'd back in
            // each time.
            setOnCheckedChangeListener { _, on ->
                clave.inputType = InputType.TYPE_CLASS_TEXT or
                    (if (on) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    else InputType.TYPE_TEXT_VARIATION_PASSWORD)
                // Keeps the cursor at the end of the text after the input type changes.
                clave.setSelection(clave.text.length)
            }
        }, LinearLayout.LayoutParams(-1, -2))
        // Aviso de intentos; también muestra el estado y los errores.
        val aviso = texto(a, "Tras 5 intentos fallidos, espera 15 minutos", 11.5f, MUTE)
        cuerpo.addView(aviso, LinearLayout.LayoutParams(-1, -2))

        // The positive listener is null here and set after show() through getButton, so a tap no
        // longer closes the dialog on its own and it can stay open to show errors.
        val dlg = AlertDialog.Builder(a).setView(cuerpo)
            .setPositiveButton("Entrar en el grupo", null)
            .setNegativeButton("Cancelar", null)
            .show()
        val entrar2 = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        entrar2.setTextColor(MORADO_C)
        entrar2.setOnClickListener {
            val txt = clave.text.toString()
            // Only a blank password is rejected; a non-blank one is sent as typed, without
            // trimming.
            if (txt.isBlank()) {
                aviso.text = "Escribe la contraseña."; aviso.setTextColor(0xFFB3261E.toInt()); return@setOnClickListener
            }
            // The button stays disabled while the request is pending, which stops a second submit;
            // the callback enables it again whatever the outcome.
            entrar2.isEnabled = false; aviso.text = "Comprobando…"; aviso.setTextColor(MUTE)
            entrar(txt) { error ->
                entrar2.isEnabled = true
                if (error == null) dlg.dismiss()
                else { aviso.text = error; aviso.setTextColor(0xFFB3261E.toInt()); clave.setText("") }
            }
        }
    }

    /**
     * Deja en el chat un mensaje de sistema avisando de que se ha entrado con la contraseña.
     */
    fun saludar(c: Context, conv: Int) {
        val context = c.applicationContext
        // Runs on its own thread and the caller doesn't wait; any exception is passed to
        // Fallos.anotar and never reaches the user.
        Thread {
            try {
                Social.enviar(context, conv, emptyList(), JSONObject()
                    .put("t", "sis").put("txt", "🔑 Ha entrado con la contraseña"))
            } catch (e: Exception) {
                Fallos.anotar(e)
            }
        }.start()
    }

    /**
     * Llamar a la acción de entrar y seguir en consecuencia.
     *
     * @param listo recibe el mensaje de error, o null si la llamada sale bien.
     * @param dentro se llama cuando la llamada sale bien.
     */
    fun entrar(
        a: Activity, accion: String, cuerpo: JSONObject,
        listo: (String?) -> Unit, dentro: () -> Unit,
    ) {
        val context = a.applicationContext
        Thread {
            // Any exception becomes null, which then ends in the "Sin conexión." branch.
            val r = try {
                Servidor.llamar(context, accion, cuerpo)
            } catch (e: Exception) {
                null
            }
            // The callbacks touch views, so they must run on the UI thread.
            a.runOnUiThread {
                // Order on success: listo(null) closes pedir's dialog, then the greeting is
                // posted (only when a password was given: a link may let in without one), then
                // dentro opens the chat. On any other result the server's "error"
                // text is shown. An empty or missing error, or a null reply, falls back to "Sin
                // conexión.".
                if (r?.codigo == 200) {
                    listo(null)
                    if (cuerpo.optString("clave").isNotEmpty()) saludar(context, cuerpo.optInt("conv"))
                    dentro()
                } else listo(r?.datos?.optString("error")?.ifEmpty { null } ?: "Sin conexión.")
            }
        }.start()
    }

    /**
     * Both paths open the chat this way, passing the group's conv and titulo as extras.
     */
    fun abrir(a: Activity, conv: Int, titulo: String) {
        a.startActivity(Intent(a, ChatActivity::class.java)
            .putExtra("conv", conv).putExtra("titulo", titulo))
    }
}
