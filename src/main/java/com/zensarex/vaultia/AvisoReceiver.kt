package com.zensarex.vaultia

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Suena un aviso de la agenda (acción "aviso", extra "k") o lo pospone 10 minutos (acción "posponer", desde su
 * notificación); tras reiniciar o cambiar la hora, los reprograma.
 */
class AvisoReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == "aviso" || i.action == "posponer") {
            val k = i.getStringExtra("k") ?: return
            val lista = Avisos.leer(c)
            val a = (0 until lista.length()).map { lista.getJSONObject(it) }.firstOrNull { it.optString("k") == k }
            if (a != null && i.action == "posponer") {
                // Una copia que suena dentro de 10 minutos; reprogramarGuardados la guarda hasta entonces.
                c.getSystemService(NotificationManager::class.java)!!.cancel(k.hashCode())
                Avisos.cambiarLista(c, lista.put(JSONObject(a.toString()).put("k", "${k}_pospuesto")
                    .put("cuando", System.currentTimeMillis() + 10 * 60_000L)))
            } else if (a != null) {
                Avisos.crearCanal(c)
                val (titulo, texto) = Avisos.textos(a)
                c.getSystemService(NotificationManager::class.java)!!.notify(k.hashCode(),
                    Notification.Builder(c, Avisos.CANAL)
                        .setSmallIcon(android.R.drawable.ic_menu_agenda)
                        .setContentTitle(titulo).setContentText(texto)
                        .setColor(a.optInt("color")).setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setAutoCancel(true).setContentIntent(Widgets.abrir(c, "agenda", k.hashCode()))
                        .addAction(Notification.Action.Builder(null, "Posponer", Avisos.intento(c, k, "posponer")).build())
                        .build())
            }
        }
        // Tras sonar, los repetidos pasan a su próxima vez; tras reiniciar o cambiar la hora, todos vuelven a programarse.
        Avisos.reprogramarGuardados(c)
    }
}
