/*
 * Finds vault entries of type "contacto" by matching their "vaultia" field against an @alias,
 * ignoring case. Adding a member uses that lookup to choose between opening the existing entry and
 * opening a new one prefilled in EditarActivity. To start a chat, the server is called on a
 * background thread, and the code then returns to the UI thread to open ChatActivity or show an
 * aviso.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.content.Intent

import org.json.JSONObject

/**
 * Los contactos del cofre (tipo "contacto") y su puente con la red social:
 * buscar por @alias, añadir desde un miembro y abrir una conversación.
 */
object Contactos {

    /** La entrada del cofre de una @alias, si existe. */
    fun de(alias: String): JSONObject? {
        // This is a linear scan where the first match wins, so if aliases are duplicated, only the
        // first entry listed is ever returned.
        for (o in Cofre.items("contacto")) {
            if (o.optString("vaultia").equals(alias, true)) return o
        }
        return null
    }

    /**
     * Abre la ficha del contacto si ya está en el cofre; si no, una ficha nueva
     * rellena con el nombre, el @alias y la cuenta del miembro.
     */
    fun anadir(a: Activity, m: Social.Miembro) {
        val existente = de(m.alias)
        // An existing entry is opened by its "id" so the editor works on it instead of creating a
        // second contact for the same alias.
        if (existente != null) {
            a.startActivity(Intent(a, EditarActivity::class.java)
                .putExtra("tipo", "contacto").putExtra("id", existente.optString("id")))
            return
        }
        // The name falls back to the alias when the member's name is blank or itself starts with
        // "@". For example, nombre "@ana" with alias "ana" gives "ana".
        a.startActivity(Intent(a, EditarActivity::class.java)
            .putExtra("tipo", "contacto")
            .putExtra("nombre", m.nombre.takeIf { it.isNotBlank() && !it.startsWith("@") } ?: m.alias)
            .putExtra("vaultia", m.alias)
            .putExtra("vaultia_cuenta", m.cuenta))
    }

    /**
     * Abre (o crea) la conversación con esa @alias y entra a ella; si no se
     * puede, avisa con el error del servidor.
     */
    fun escribir(a: Activity, alias: String) {
        val app = a.applicationContext
        Thread {
            // Any exception becomes null, which the UI step below turns into the "Sin conexión."
            // message.
            val r = try { Servidor.llamar(app, "social_abrir", JSONObject().put("alias", alias)) }
                    catch (_: Exception) { null }
            a.runOnUiThread {
                // A missing response, missing data or missing "conv" all give 0, which fails the
                // conv > 0 test.
                val conv = r?.datos?.optInt("conv") ?: 0
                if (r != null && r.codigo == 200 && conv > 0) {
                    a.startActivity(Intent(a, ChatActivity::class.java)
                        .putExtra("conv", conv).putExtra("titulo", "@$alias"))
                } else {
                    // The server's text is used only when it is non-empty, so an error status
                    // without an "error" field also shows "Sin conexión.".
                    val msg = r?.datos?.optString("error")?.takeIf { it.isNotEmpty() }
                        ?: "Sin conexión."
                    aviso(a, "No se ha podido", msg)
                }
            }
        }.start()
    }

}
