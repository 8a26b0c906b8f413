package com.zensarex.vaultia

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** La entrada de la app: no pinta nada, solo manda a donde toca. */
class MainActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // El destino de un widget o un aviso ("ir") y el enlace de un grupo esperan al inicio, que
        // llega tras entrar y desbloquear.
        intent.getStringExtra("ir")?.let { MainActivityEstado.ir = it }
        intent.dataString?.let { Enlaces.token(it) }?.let { MainActivityEstado.enlace = it }
        val destino = when {
            Servidor.token(this) == null -> LoginActivity::class.java
            // The same flag ConfigurarActivity checks, so the two never send each other back and forth.
            !Ajustes.configurada(this) -> ConfigurarActivity::class.java
            // Without "volver", BloqueoActivity opens the home itself once unlocked.
            !Cofre.abierto -> BloqueoActivity::class.java
            else -> InicioActivity::class.java
        }
        startActivity(Intent(this, destino))
        finish()
    }
}
