/*
 * ChatActivity's group entries for its admins (ChatMenu): the group's password and hint, which its
 * invitation links may ask for (EnlacesActivity), and who administers it.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.widget.LinearLayout
import org.json.JSONObject

/** Poner, cambiar o quitar la contraseña del grupo y su pista. */
fun ChatActivity.claveDelGrupo() {
    // tiene comes from the cached group info. It picks the wording of the notice and of the
    // password field, and whether the dialog offers the neutral button that removes the password.
    val tiene = info.optBoolean("con_clave")
    val caja = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
    caja.addView(texto(if (tiene) "🔒 El grupo tiene contraseña."
        else "Con una contraseña, los enlaces de invitación pueden pedirla para entrar.", 13.5f, TEXTO), lp(abajo = 8))
    // The password field always starts empty, even when the group already has one. The hint field
    // is filled in from info "pista", so saving keeps the current hint unless it is edited.
    val clave = campo(if (tiene) "Contraseña nueva" else "Contraseña", secreto = true)
    val pista = campo("Pista (opcional, la ve quien quiere entrar)", valor = info.optString("pista"))
    caja.addView(clave, lp(abajo = 8)); caja.addView(pista)
    // Saving with a blank password shows a notice instead of calling guardarClave. Removing the
    // password sends empty clave and pista through the same call.
    AlertDialog.Builder(this).setTitle("🔑 Contraseña del grupo").setView(caja)
        .setPositiveButton("Guardar") { _, _ ->
            if (clave.text.isBlank()) aviso("Falta la contraseña", "Escribe la contraseña (al menos 4 caracteres).")
            else guardarClave(clave.text.toString(), pista.text.toString().trim())
        }
        .apply { if (tiene) setNeutralButton("Quitar la contraseña") { _, _ -> guardarClave("", "") } }
        .setNegativeButton("Cancelar", null).show()
}

/**
 * The handler copies con_clave and pista from the response r into info, not from what was typed.
 * The next claveDelGrupo therefore shows the state the reply reports.
 */
private fun ChatActivity.guardarClave(clave: String, pista: String) =
    llamar("social_grupo_clave", JSONObject().put("conv", conv).put("clave", clave).put("pista", pista)) { r ->
        info.put("con_clave", r.optBoolean("con_clave")).put("pista", r.optString("pista"))
        // The notice is chosen by r's con_clave. Whether the clave sent was empty plays no part in
        // the choice.
        if (r.optBoolean("con_clave")) aviso("Contraseña puesta", "Da la contraseña a quien quieras que entre con un enlace de invitación " +
            "que la pida (🔗 Enlaces de invitación). Tras 5 intentos fallidos hay que esperar 15 minutos.")
        else aviso("Contraseña quitada", "Ya no se pide contraseña: se entra si alguien que lo administra te añade o con un enlace.")
    }

/** Quién administra el grupo: tocar a alguien le hace administrador o se lo quita. */
fun ChatActivity.administradores() {
    // Only my own account is left out, so the list never offers to change my own admin status. If
    // nobody else is in the group, a notice ends it there.
    val gente = miembros.filter { it.cuenta != Social.yo }
    if (gente.isEmpty()) return aviso("⭐ Administradores", "Aún no hay nadie más en el grupo.")
    AlertDialog.Builder(this).setTitle("⭐ Administradores")
        .setItems(gente.map { (if (it.admin) "⭐  " else "") + "${it.nombre} (@${it.alias})" }.toTypedArray()) { _, i ->
            val m = gente[i]
            // The message and the button label follow m.admin. The call sends si = !m.admin, which
            // toggles that person, and then cargar() reloads the chat.
            confirmar(m.nombre, if (m.admin) "Dejará de administrar el grupo." else "Podrá añadir y quitar personas, cambiar el grupo, su contraseña y sus enlaces.",
                if (m.admin) "Quitar de administradores" else "Hacer administrador") {
                llamar("social_grupo_admin", JSONObject().put("conv", conv).put("cuenta", m.cuenta).put("si", !m.admin)) { cargar() }
            }
        }.show()
}
