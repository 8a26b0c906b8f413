package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View

/**
 * Obliga a actualizar si el servidor anuncia una versión más nueva
 * (Actualizacion.bloqueada).
 */
object Actualizar {

    private var dialogo: AlertDialog? = null
    private var actualizando = false

    /**
     * Se pinta el aviso SIEMPRE que el servidor diga que hay versión nueva.
     * "Más tarde" no existe: la única salida es actualizar.
     */
    fun mostrar(a: Activity) {
        val c: Context = a
        if (!Actualizacion.bloqueada(c)) {
            // Sin actualización pendiente el APK descargado sobra y se borra;
            // mientras se esté actualizando no se toca.
            if (!actualizando) Actualizacion.limpiar(c)
            return
        }
        // Ya hay una ventana: para qué ponerla dos veces.
        val previo = dialogo
        if (previo?.isShowing == true && previo.ownerActivity === a) return
        if (previo != null) {
            // La ventana era de otra pantalla (p. ej. recreada): se quita.
            try {
                previo.dismiss()
            } catch (e: Exception) {
                // la pantalla anterior ya no existe
            }
            dialogo = null
        }

        fun mensaje(estado: String?): String {
            val publicada = Actualizacion.versionPublicada(c)
            val actual = Actualizacion.versionActual(c)
            val extra = estado?.let { "\n\n$it" } ?: ""
            return "Hay una versión nueva de Vaultia: la $publicada. Tienes la $actual.$extra"
        }

        val ventana = AlertDialog.Builder(c)
            .setTitle("Actualizar Vaultia")
            .setMessage(mensaje(null))
            .setCancelable(false) // sin escape: hay que actualizar
            .setPositiveButton("Actualizar", null) // el clic se pone abajo
            .show()
        dialogo = ventana.also { it.setOwnerActivity(a) }
        val boton = ventana.getButton(AlertDialog.BUTTON_POSITIVE)

        val empezar = View.OnClickListener {
            if (!actualizando) {
                if (Actualizacion.puedeInstalar(a)) {
                    actualizando = true
                    boton.isEnabled = false
                    Thread {
                        var error: String? = null
                        try {
                            Actualizacion.descargarEInstalar(c.applicationContext) { pct ->
                                a.runOnUiThread {
                                    ventana.setMessage(mensaje(if (pct >= 0) "Descargando… $pct %" else "Descargando…"))
                                }
                            }
                        } catch (e: Exception) {
                            error = "No se ha podido descargar: ${e.message ?: e}. " +
                                "Pulsa «Actualizar» para intentarlo otra vez."
                        }
                        a.runOnUiThread {
                            actualizando = false
                            boton.isEnabled = true
                            // Se rehabilita el botón por si hay que volver a
                            // intentarlo; la confirmación llega por el receptor.
                            ventana.setMessage(
                                mensaje(error ?: "Instalando… Confirma en la ventana de Android.")
                            )
                        }
                    }.start()
                } else {
                    // Android tiene que dejar a Vaultia instalar paquetes.
                    ventana.setMessage(
                        mensaje(
                            "Android tiene que dejar a Vaultia instalar la actualización. " +
                                "Activa «Permitir de esta fuente», vuelve y pulsa «Actualizar»."
                        )
                    )
                    try {
                        a.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${a.packageName}")
                            )
                        )
                    } catch (e: Exception) {
                        // sin pantalla de permisos: queda el aviso
                    }
                }
            }
        }
        boton.setOnClickListener(empezar)
    }
}
