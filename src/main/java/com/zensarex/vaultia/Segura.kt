package com.zensarex.vaultia

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Pantalla con datos del cofre. Su función base:
 * pide el desbloqueo si la agenda está bloqueada y, tras ejecutar [construir]
 * cada vez que vuelve a primera fila, escucha los cambios sincronizados para
 * reconstruirse sola; al salir deja de escuchar.
 * Las subclases solo describen la pantalla en [construir].
 */
abstract class Segura : Activity() {
    private var construida = false

    /** Si la pantalla debe rehacerse al volver y cuando cambia algo sincronizado. */
    open val rehacerAlVolver = true
    abstract fun construir()

    override fun onCreate(b: Bundle?) { super.onCreate(b); seguro(this) }

    override fun onResume() {
        super.onResume()
        if (!Cofre.abierto) {
            // La agenda está bloqueada: se desbloquea y se vuelve aquí sola.
            startActivity(Intent(this, BloqueoActivity::class.java).putExtra("volver", true))
            // Nothing is built while locked; onResume runs again after unlocking.
            return
        }
        // Screens that don't rebuild are built only once, on their first unlocked resume.
        if (!construida || rehacerAlVolver) { construir(); construida = true }
        // Each resume replaces the listener. It is cleared in onPause so a paused screen never
        // rebuilds.
        if (rehacerAlVolver) Sync.alCambiar = {
            if (!isFinishing && Cofre.abierto) construir()
        }
        // Programa una sincronización si hace más de 30 s de la última.
        if (System.currentTimeMillis() - Sync.ultima(this) > 30_000) {
            // Scheduled on the application context so it is not tied to this activity.
            Sync.programar(applicationContext, 800)
        }
    }

    override fun onPause() {
        super.onPause()
        Sync.alCambiar = null
    }
}
