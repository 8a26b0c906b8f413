/*
 * Answers the "Marcar todo como leído" action (com.zensarex.vaultia.LEER_TODO) of the messages
 * notification, and the periodic check for new messages that Social.programarAviso schedules
 * (Social.REVISAR), which refreshes the server panel in the background.
 */
package com.zensarex.vaultia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

class NotifAccionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pr = goAsync()
        if (intent.action == Social.REVISAR) return Panel.refrescarEnSegundoPlano(context, pr)
        val app = context.applicationContext
        Thread {
            try {
                if (Servidor.llamar(app, "social_leer_todo", JSONObject()).codigo == 200) {
                    // El panel guardado deja de contar esos chats: la notificación y el widget se quedan a cero.
                    Panel.guardar(app, Panel.datos(app).put("sin_leer", 0).put("convs", JSONArray()))
                    Social.anotarSinLeer(app, 0, false)
                }
            } catch (e: Exception) {
                Fallos.anotar(e)
            } finally { pr.finish() }
        }.start()
    }
}
