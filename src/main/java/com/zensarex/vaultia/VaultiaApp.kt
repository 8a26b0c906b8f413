package com.zensarex.vaultia

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Vigila el tiempo que la app está fuera de uso (en segundo plano). Si supera el tiempo de
 * bloqueo de Ajustes, el cofre se cierra solo y se limpian los caches de la mensajería.
 * La registramos con el Application para que aplique a todas las pantallas.
 */
class VaultiaApp : Application(), Application.ActivityLifecycleCallbacks {

    private var visibles = 0
    private var salioEn = 0L

    override fun onCreate() {
        super.onCreate()
        Fallos.instalar(this)
        registerActivityLifecycleCallbacks(this)
        Avisos.crearCanal(this)
        Social.crearCanal(this)
        Maquina.iniciar(this)
        Sonidos.iniciar(this)
        // Si ya hay sesión, programa el aviso de mensajería.
        if (Servidor.token(this) != null) {
            try {
                Social.programarAviso(this)
            } catch (e: Exception) {
            }
        }
    }

    override fun onActivityStarted(a: Activity) {
        // Runs only when the first screen returns from background (count zero) after a recorded
        // exit. The lock time has a floor of 3 s, so a setting of 0 gives 3000 ms.
        if (visibles == 0 && salioEn > 0L && Cofre.abierto) {
            val ms = Ajustes.bloqueoSeg(this).coerceAtLeast(3) * 1000L
            if (System.currentTimeMillis() - salioEn > ms) {
                Cofre.cerrar()
                Social.limpiarCache(this)
            }
        }
        visibles++
        Presencia.entra(a)
    }

    override fun onActivityStopped(a: Activity) {
        // The count is kept at zero or above so stray stops cannot make it negative. The exit time
        // is recorded when the last screen stops.
        visibles--
        if (visibles <= 0) { visibles = 0; salioEn = System.currentTimeMillis() }
        Presencia.sale()
    }

    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
}
