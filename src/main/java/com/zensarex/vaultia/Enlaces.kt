/*
 * Pulls a group invite code out of free text and, given a code, asks the server what it allows.
 * Depending on the reply it opens the group directly, shows the server's refusal reason, or builds
 * a join dialog inside the server callback. The dialog's positive button gets its own click
 * listener after show(), so a failed join leaves the dialog open with the error in its status
 * line. Lookup goes through Empleo.llamar, joining through ClaveGrupo.entrar, and opening through
 * ClaveGrupo.abrir.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Enlaces de invitación a un grupo.
 *
 * Reconoce el código de un enlace pegado o compartido como texto y pinta el diálogo
 * para entrar en el grupo: avisa si el enlace pide contraseña o si es de un solo uso,
 * y si te invita alguien, lo dice.
 */
object Enlaces {

    // Cualquiera de las formas en que puede llegar un enlace de grupo: con la página
    // delante, en parte, o con el esquema propio de la app para abrir en directo.
    val PATRON = Regex(
        """(?:invita\.example|/)g/([A-Za-z0-9]{6,16})\b|vaultia://g/([A-Za-z0-9]{6,16})""",
        RegexOption.IGNORE_CASE)

    /** Saca el código, en mayúsculas, del primer enlace de grupo que aparezca. Null si no hay ninguno. */
    fun token(txt: String): String? {
        val m = PATRON.find(txt) ?: return null
        return m.groupValues[1].ifEmpty { m.groupValues[2] }.uppercase()
    }

    /**
     * USAR el enlace: pregunta al servidor qué deja hacer y actúa en consecuencia.
     *
     * Salidas posibles:
     *   · ya estás dentro       → abres el grupo.
     *   · no vale               → te dice el motivo que da el servidor.
     *   · vale                  → diálogo para entrar, pidiendo la clave si hace falta.
     */
    fun abrir(a: Activity, token: String) {
        // The token is pasted into the query string unescaped. Codes from token() contain only
        // letters and digits.
        Empleo.llamar(a, "social_enlace_ver", null, "&t=$token") { d ->
            val g = d.optJSONObject("grupo")

            // Ya estás dentro: no hay clave que pedir. Abres el grupo.
            if (d.optBoolean("dentro") && g != null) {
                // Membership is checked before validity, so a member whose link is no longer valid
                // still lands in the group.
                ClaveGrupo.abrir(a, g.optInt("conv"), g.optString("titulo"))
                return@llamar
            }

            // No vale: el servidor dice el motivo y se acaba.
            if (!d.optBoolean("valido") || g == null) {
                // A missing or empty motivo falls back to the generic message.
                a.aviso("Invitación no válida", d.optString("motivo").ifEmpty { "Ese enlace ya no vale." })
                return@llamar
            }

            // La cara: avatar del grupo, título, miembros y lo que pide el portero.
            val ctx = a
            val contenido = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(ctx.dp(20), ctx.dp(14), ctx.dp(20), 0)
            }
            // The same "uno" check is repeated further down to choose the explanatory sentence.
            val unUso = d.optString("tipo") == "uno"
            contenido.addView(ctx.texto("🔗 INVITACIÓN" + if (unUso) " DE UN SOLO USO" else "", 12f, 0xFF6A1B9A.toInt(), true).apply { gravity = Gravity.CENTER })
            // The avatar gets the purple accent only when the group itself has a password
            // (con_clave). Otherwise null is passed.
            contenido.addView(avatarVista(ctx, Avatar.Info(0, g.optString("titulo"), g.optString("imagen"), g.optLong("imagen_ver"), g.optInt("conv")), 72, if (g.optBoolean("con_clave")) 0xFF6A1B9A.toInt() else null).apply {
                (layoutParams as LinearLayout.LayoutParams).topMargin = ctx.dp(8)
            })
            contenido.addView(ctx.texto(g.optString("titulo") + if (g.optBoolean("con_clave")) " 🔒" else "", 18f, TEXTO, true).apply { gravity = Gravity.CENTER; setPadding(0, ctx.dp(8), 0, 0) })

            // If invita is "abc", this gives " · te invita @abc" and the line reads "5 miembros ·
            // te invita @abc". If invita is empty, nothing is appended.
            val invita = d.optString("invita").ifEmpty { null }?.let { " · te invita @$it" }.orEmpty()
            contenido.addView(ctx.texto("${g.optInt("miembros")} miembros$invita", 13f, MUTE).apply { gravity = Gravity.CENTER })
            contenido.addView(ctx.texto(if (d.optString("tipo") == "uno") "Este enlace es solo para ti: al entrar, deja de valer." else "Puedes entrar con este enlace.", 13f, TEXTO).apply { gravity = Gravity.CENTER; setPadding(0, ctx.dp(10), 0, ctx.dp(6)) })

            // La clave, solo si la pide, con la pista si el grupo tiene una.
            val pideClave = d.optBoolean("pide_clave")
            // The field is always created so the click listener can read it, but it is only shown
            // when pide_clave is set. That flag can differ from the group's con_clave.
            val entrada = ctx.campo("Contraseña del grupo", true).apply { background = fondo(ctx, TARJETA, 12, 0xFF6A1B9A.toInt()) }
            if (pideClave) {
                g.optString("pista").takeIf { it.isNotEmpty() }?.let {
                    contenido.addView(ctx.texto("💡 Pista: ${g.optString("pista")}", 12.5f, 0xFF6A1B9A.toInt(), true).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, ctx.dp(6)) })
                }
                contenido.addView(entrada, LinearLayout.LayoutParams(-1, -2))
            }
            // Línea de estado al pie: avisa si el enlace pide clave y luego muestra
            // el progreso o el error al entrar.
            val aviso = ctx.texto(
                if (pideClave) "🔒 Este enlace pide también la contraseña" else "",
                11.5f, MUTE)
            // Added even when empty so it can later hold progress and error text.
            contenido.addView(aviso, LinearLayout.LayoutParams(-1, -2))

            // The null positive listener is replaced below, which keeps the dialog from closing on
            // every tap. getButton only returns the button after show().
            val dlg = AlertDialog.Builder(ctx).setView(contenido)
                .setPositiveButton("Entrar en el grupo", null)
                .setNegativeButton("Ahora no", null).show()
            val entrar = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            entrar.setTextColor(0xFF6A1B9A.toInt())

            entrar.setOnClickListener {
                // A blank password is only rejected when one is required. Otherwise the text is
                // sent as-is, possibly empty.
                if (pideClave && entrada.text.isBlank()) {
                    aviso.text = "Escribe la contraseña."; aviso.setTextColor(0xFFB3261E.toInt()); return@setOnClickListener
                }
                // Disabling the button blocks double submissions until the result callback
                // re-enables it, on success or failure alike.
                entrar.isEnabled = false; aviso.text = "Entrando…"; aviso.setTextColor(MUTE)
                // Si falla, el error queda en la línea de estado y se vacía la clave;
                // si entra, se cierra el diálogo y se abre el grupo.
                ClaveGrupo.entrar(a, "social_enlace_entrar",
                    JSONObject().put("t", token).put("clave", entrada.text.toString()).put("conv", g.optInt("conv")),
                    { err -> entrar.isEnabled = true; if (err == null) dlg.dismiss() else { aviso.text = err; aviso.setTextColor(0xFFB3261E.toInt()); entrada.setText("") } },
                    { ClaveGrupo.abrir(a, g.optInt("conv"), g.optString("titulo")) })
            }
        }
    }
}
