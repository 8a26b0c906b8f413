/*
 * Declared by issue 3 so the callers compile; issue 4 writes it.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.os.Bundle

/** La entrada de la app: no pinta nada, solo manda a donde toca. */
class MainActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        TODO("issue 4: route: no token → LoginActivity, not configured → ConfigurarActivity, vault closed → BloqueoActivity, else InicioActivity; keep extra \"ir\" in MainActivityEstado")
    }
}
