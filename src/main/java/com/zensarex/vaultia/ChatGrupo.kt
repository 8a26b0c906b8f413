/*
 * ChatActivity's group entries for its admins (ChatMenu): the group's password and hint, which give it
 * a code to join with (ClaveGrupo.conCodigo), and who administers it.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.widget.LinearLayout
import org.json.JSONObject

/** Poner, cambiar o quitar la contraseña del grupo y su pista; con ella el grupo tiene un código. */
fun ChatActivity.claveDelGrupo() {
    val tiene = info.optBoolean("con_clave")
    val caja = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
    caja.addView(texto(if (tiene) "🔒 El grupo tiene contraseña. Su código es ${info.optString("codigo")}."
        else "Con una contraseña, quien tenga el código del grupo y la contraseña entra sin que le añadáis.", 13.5f, TEXTO), lp(abajo = 8))
    val clave = campo(if (tiene) "Contraseña nueva" else "Contraseña", secreto = true)
    val pista = campo("Pista (opcional, la ve quien quiere entrar)", valor = info.optString("pista"))
    caja.addView(clave, lp(abajo = 8)); caja.addView(pista)
    AlertDialog.Builder(this).setTitle("🔑 Contraseña del grupo").setView(caja)
        .setPositiveButton("Guardar") { _, _ ->
            if (clave.text.isBlank()) aviso("Falta la contraseña", "Escribe la contraseña (al menos 4 caracteres).")
            else guardarClave(clave.text.toString(), pista.text.toString().trim())
        }
        .apply { if (tiene) setNeutralButton("Quitar la contraseña") { _, _ -> guardarClave("", "") } }
        .setNegativeButton("Cancelar", null).show()
}

private fun ChatActivity.guardarClave(clave: String, pista: String) =
    llamar("social_grupo_clave", JSONObject().put("conv", conv).put("clave", clave).put("pista", pista)) { r ->
        info.put("con_clave", r.optBoolean("con_clave")).put("codigo", r.optString("codigo")).put("pista", r.optString("pista"))
        if (r.optBoolean("con_clave")) aviso("Contraseña puesta", "Código del grupo: ${r.optString("codigo")}\n\nDa el código y la contraseña " +
            "a quien quieras que entre: en Mensajes › ＋ Nuevo chat › 🔑 Entrar en un grupo privado. Tras 5 intentos fallidos hay que esperar 15 minutos.")
        else aviso("Contraseña quitada", "Ya no se entra con código y contraseña: solo si alguien que lo administra te añade o con un enlace.")
    }

/** Quién administra el grupo: tocar a alguien le hace administrador o se lo quita. */
fun ChatActivity.administradores() {
    val gente = miembros.filter { it.cuenta != Social.yo }
    if (gente.isEmpty()) return aviso("⭐ Administradores", "Aún no hay nadie más en el grupo.")
    AlertDialog.Builder(this).setTitle("⭐ Administradores")
        .setItems(gente.map { (if (it.admin) "⭐  " else "") + "${it.nombre} (@${it.alias})" }.toTypedArray()) { _, i ->
            val m = gente[i]
            confirmar(m.nombre, if (m.admin) "Dejará de administrar el grupo." else "Podrá añadir y quitar personas, cambiar el grupo, su contraseña y sus enlaces.",
                if (m.admin) "Quitar de administradores" else "Hacer administrador") {
                llamar("social_grupo_admin", JSONObject().put("conv", conv).put("cuenta", m.cuenta).put("si", !m.admin)) { cargar() }
            }
        }.show()
}
