/*
 * The ⋮ menu of ChatActivity. In a 1:1 chat: the other person's security code, save as a contact,
 * block or unblock, report. In a group: its members (write to one, save, remove), and for its
 * admins add people, rename, the group image, its password, links and admins; leave. In both: mute,
 * my own image, games and translation.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each entry pairs a label with its action in one list. The dialog at the end picks opciones[i],
 * so a label and its action can't get out of step, whatever entries are added.
 */
fun ChatActivity.menu() {
    // otro() is used only when the chat is not a group. If it is null there, none of the
    // person-specific entries appear.
    val o = otro()
    val opciones = mutableListOf<Pair<String, () -> Unit>>()
    if (esGrupo) {
        opciones += "👥  Miembros" to { verMiembros() }
        if (soyAdmin) {
            opciones += "➕  Añadir personas" to { anadir() }
            opciones += "✏️  Cambiar el nombre" to { renombrar() }
            opciones += "🖼️  Imagen del grupo" to {
                // When a code is chosen, it is sent to social_grupo_imagen. Then info "imagen" is
                // updated before cargar() repaints.
                elegirImagen(titulo, Avatar.deGrupo(conv, titulo, info), alFoto = { abrirGaleriaImagen(ChatActivity.IMAGEN_GRUPO) }) { code ->
                    llamar("social_grupo_imagen", JSONObject().put("conv", conv).put("imagen", code)) { info.put("imagen", code); cargar() }
                }
            }
        }
    } else if (o != null) {
        opciones += "🔐  Código de seguridad" to { codigo(o) }
        opciones += "📇  Guardar en contactos" to { Contactos.anadir(this, o) }
        // The label comes from the cached info "bloqueado", which bloquear updates locally after
        // its call.
        opciones += (if (info.optBoolean("bloqueado")) "✅  Desbloquear" else "🚫  Bloquear") to { bloquear(o) }
        opciones += "⚠️  Denunciar" to { denunciar(o) }
    }
    // After a silence is chosen, subtitulo() is called so the chat's subtitle shows the new state.
    opciones += (if (Silencio.silenciado(this, conv)) "🔔  Quitar o cambiar el silencio" else "🔕  Silenciar") to { Silencio.elegir(this, conv, titulo) { subtitulo() } }
    opciones += "🙂  Mi imagen" to {
        // The reply handler stores the chosen code in Social.miAvatar.
        elegirImagen("Mi imagen", Avatar.mio(), alFoto = { abrirGaleriaImagen(ChatActivity.MI_FOTO) }) { code ->
            llamar("social_avatar", JSONObject().put("avatar", code)) { Social.miAvatar = code }
        }
    }
    opciones += "🎮  Jugar / Retar" to { retar() }
    // The admin entries each repeat the same condition, so they appear after "Jugar / Retar" in
    // the menu.
    if (esGrupo && soyAdmin) opciones += "🔑  Contraseña del grupo" to { claveDelGrupo() }
    if (esGrupo && soyAdmin) opciones += "🔗  Enlaces de invitación" to {
        startActivity(Intent(this, EnlacesActivity::class.java).putExtra("conv", conv).putExtra("titulo", titulo))
    }
    if (esGrupo && soyAdmin) opciones += "⭐  Administradores" to { administradores() }
    opciones += "🌐  Traducir" to { traducirMenu() }
    if (esGrupo) opciones += "🚪  Salir del grupo" to {
        // After leaving, finish() closes this chat screen.
        confirmar("Salir del grupo", "Dejarás de recibir sus mensajes. Para volver, alguien que lo administre tendrá que añadirte.", "Salir") {
            llamar("social_grupo_salir", JSONObject().put("conv", conv)) { finish() }
        }
    }
    AlertDialog.Builder(this).setItems(opciones.map { it.first }.toTypedArray()) { _, i -> opciones[i].second() }.show()
}

/** Su código y el mío: cada uno ve el suyo en Mensajes › ⋮ › Mi usuario. */
fun ChatActivity.codigo(o: Social.Miembro) = aviso("Código de seguridad",
    "Código de ${o.nombre} (@${o.alias}):\n${Social.codigoSeguridad(o.pub)}\n\nEl tuyo:\n" +
        "${Social.codigoSeguridad(Social.llave(this, false)?.second ?: "")}\n\nPídele que mire el suyo en Mensajes › ⋮ › Mi usuario, " +
        "en persona o por otra vía: si coincide, nadie se ha metido en medio.")

private fun ChatActivity.bloquear(o: Social.Miembro) {
    // si is the opposite of the cached state, so one action both blocks and unblocks. For example,
    // with "bloqueado" false, si is true and the label reads "Bloquear".
    val si = !info.optBoolean("bloqueado")
    confirmar(if (si) "Bloquear a ${o.nombre}" else "Desbloquear a ${o.nombre}",
        if (si) "No podrá escribirte ni encontrarte. Puedes desbloquearla aquí o en Mensajes › ⋮ › Personas bloqueadas."
        else "Podrá volver a escribirte.", if (si) "Bloquear" else "Desbloquear") {
        llamar("social_bloquear", JSONObject().put("cuenta", o.cuenta).put("si", si)) {
            // The local flag is updated so the next menu shows the opposite label without a
            // reload.
            info.put("bloqueado", si)
            Toast.makeText(this, if (si) "Bloqueada" else "Desbloqueada", Toast.LENGTH_SHORT).show()
        }
    }
}

private fun ChatActivity.denunciar(o: Social.Miembro) {
    // The reason is trimmed and sent together with conv.
    val motivo = campo("¿Qué ha pasado?", lineas = 3)
    pedir("Denunciar a @${o.alias}", motivo) {
        llamar("social_denunciar", JSONObject().put("cuenta", o.cuenta).put("motivo", motivo.text.toString().trim()).put("conv", conv)) {
            aviso("Denuncia enviada", "Gracias. El equipo de Vaultia la revisará. Si no quieres que te escriba, bloquéala.")
        }
    }
}

/** Los miembros con su imagen; tocar uno da sus opciones. */
fun ChatActivity.verMiembros() {
    val caja = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), 0) }
    // d is assigned only after the rows are built. The row listeners read it at click time, when
    // the dialog already exists.
    var d: AlertDialog? = null
    for (m in miembros) caja.addView(LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(6), 0, dp(6))
        addView(avatarVista(Avatar.de(m), 40))
        addView(texto((if (m.cuenta == Social.yo) "Tú" else m.nombre) + "\n@${m.alias}" + (if (m.admin) "  ⭐ administra" else ""), 14.5f, TEXTO)
            .apply { setPadding(dp(12), 0, 0, 0) })
        // My own row has no listener, so it offers no options.
        if (m.cuenta != Social.yo) setOnClickListener { d?.dismiss(); opcionesMiembro(m) }
    })
    // The count in the title includes me.
    d = AlertDialog.Builder(this).setTitle("${miembros.size} personas").setView(ScrollView(this).apply { addView(caja) })
        .setPositiveButton("Cerrar", null).show()
}

private fun ChatActivity.opcionesMiembro(m: Social.Miembro) {
    val opciones = mutableListOf<Pair<String, () -> Unit>>(
        "💬  Escribirle" to { Contactos.escribir(this, m.alias) },
        "📇  Guardar en contactos" to { Contactos.anadir(this, m) })
    // Only admins see the option to remove someone.
    if (soyAdmin) opciones += "➖  Quitar del grupo" to {
        confirmar("Quitar a ${m.nombre}", "Dejará de recibir los mensajes del grupo.", "Quitar") {
            llamar("social_grupo_quitar", JSONObject().put("conv", conv).put("cuenta", m.cuenta)) { cargar() }
        }
    }
    AlertDialog.Builder(this).setTitle(m.nombre).setItems(opciones.map { it.first }.toTypedArray()) { _, i -> opciones[i].second() }.show()
}

private fun ChatActivity.anadir() {
    val usuarios = campo("Usuarios separados por comas (ana.garcia, pepe)", lineas = 2)
    pedir("Añadir personas", usuarios) {
        val alias = JSONArray()
        // The text is split on commas, spaces and newlines. Each piece is trimmed, loses a leading
        // @ and is lowercased, and empty pieces and duplicates are dropped. For example, "@Ana,
        // pepe\nana" becomes ["ana", "pepe"].
        usuarios.text.toString().split(',', ' ', '\n').map { it.trim().removePrefix("@").lowercase() }
            .filter { it.isNotEmpty() }.distinct().forEach { alias.put(it) }
        llamar("social_grupo_anadir", JSONObject().put("conv", conv).put("alias", alias)) { cargar() }
    }
}

private fun ChatActivity.renombrar() {
    val nombre = campo("Nombre del grupo", valor = titulo)
    pedir("Cambiar el nombre", nombre) {
        val t = nombre.text.toString().trim()
        // The title is trimmed before it is sent. ponerTitulo shows it at once, and cargar() then
        // reloads.
        llamar("social_grupo_titulo", JSONObject().put("conv", conv).put("titulo", t)) { ponerTitulo(t); cargar() }
    }
}

private fun ChatActivity.pedir(titulo: String, vista: View, ok: () -> Unit) {
    // The view fills the width (-1) and wraps its height (-2). ok runs only on "Seguir", and
    // "Cancelar" just closes the dialog.
    val caja = LinearLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(vista, LinearLayout.LayoutParams(-1, -2)) }
    AlertDialog.Builder(this).setTitle(titulo).setView(caja)
        .setPositiveButton("Seguir") { _, _ -> ok() }.setNegativeButton("Cancelar", null).show()
}
