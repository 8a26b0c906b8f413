/*
 * Answers the "Marcar todo como leído" action (com.zensarex.vaultia.LEER_TODO) of the messages
 * notification. Declared here; issue 6 writes the body.
 */
package com.zensarex.vaultia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotifAccionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TODO("issue 6: mark every chat read on the server, then Social.anotarSinLeer(context, 0, false)")
    }
}
