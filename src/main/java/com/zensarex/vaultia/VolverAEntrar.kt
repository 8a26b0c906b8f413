package com.zensarex.vaultia

import android.app.Activity
import android.content.Intent

/** Sesión caída: borrar el token, cerrar el cofre y volver a entrar. */
fun Activity.volverAEntrar() {
    Servidor.guardarToken(this, null)
    Cofre.cerrar()
    // CLEAR_TASK empties the back stack, so Back cannot return to this screen.
    startActivity(Intent(this, LoginActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
    finish()
}
@JvmName("volverAEntrarDe") fun volverAEntrar(a: Activity) = a.volverAEntrar()
