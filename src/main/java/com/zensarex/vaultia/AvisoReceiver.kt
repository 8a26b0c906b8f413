/*
 * Declared by issue 3 so the callers compile; issue 5 writes it.
 */
package com.zensarex.vaultia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Suena un aviso de la agenda (acción "aviso", extra "k"); tras reiniciar o cambiar la hora, los reprograma. */
class AvisoReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        TODO("issue 5: \"aviso\" → notification of entry k of Avisos.leer on Avisos.CANAL with Avisos.textos, then Avisos.reprogramarGuardados; boot/time/timezone/exact-alarm change → reprogramarGuardados")
    }
}
