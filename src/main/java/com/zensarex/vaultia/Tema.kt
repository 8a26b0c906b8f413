/*
 * Keeps the chosen look in the vaultia shared preferences under tema and caches in noche whether
 * it means dark. poner saves a choice and recomputes the cache. actualizar derives it from the
 * saved mode and, in auto, from the system night mode. aplicar refreshes it, notes whether the
 * Activity implements SiempreClaro and sets the matching base theme.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

/**
 * Selección del aspecto visual. Tres opciones:
 *  · auto  — sigue al sistema (modo nocturno = oscuro).
 *  · oscuro — siempre oscuro.
 *  · claro  — siempre claro.
 *
 * Las Activity que implementan [SiempreClaro] se ven siempre claras.
 */
object Tema {
    const val AUTO = "auto"
    const val OSCURO = "oscuro"
    const val CLARO = "claro"

    /** El modo guardado (por defecto auto). */
    fun modo(c: Context): String =
        c.getSharedPreferences("vaultia", Context.MODE_PRIVATE).getString("tema", AUTO) ?: AUTO

    fun poner(c: Context, m: String) {
        c.getSharedPreferences("vaultia", Context.MODE_PRIVATE).edit().putString("tema", m).apply()
        actualizar(c)
    }

    @Volatile
    var noche: Boolean = false
        private set

    /** Recalcula `noche` según el modo guardado y, en auto, el modo nocturno del sistema. */
    fun actualizar(c: Context) {
        noche = when (modo(c)) {
            OSCURO -> true
            CLARO -> false
            else -> c.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }
    }

    /** Oscuro salvo que la Activity actual fuerce el claro. */
    val oscuro: Boolean get() = noche && !claroForzado

    /** true si la última Activity aplicada quiere verse siempre clara. */
    @Volatile
    var claroForzado: Boolean = false

    /** Actualiza la caché y fija el tema base de la Activity. */
    fun aplicar(a: Activity) {
        actualizar(a)
        claroForzado = a is SiempreClaro
        // setTheme only affects views created afterwards, so aplicar belongs before the Activity
        // builds its content.
        a.setTheme(if (oscuro) android.R.style.Theme_DeviceDefault_NoActionBar
                   else android.R.style.Theme_DeviceDefault_Light_NoActionBar)
    }
}
