/*
 * Handles the installer's result broadcast for the session committed by Actualizacion.instalar,
 * branching on its status extra. A pending-user-action status carries the system confirmation
 * intent, which is started in a new task. Success is silent. Each failure status produces its own
 * text, which is both toasted and stored in MainActivityEstado.
 */
package com.zensarex.vaultia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * Recibe el resultado de la sesión de instalación de [Actualizacion].
 *
 * STATUS_PENDING_USER_ACTION trae el intent del diálogo de confirmación del
 * sistema; hay que lanzarlo para que aparezca. Los fallos se cuentan a la
 * persona.
 */
class ActualizacionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, which reaches the else branch and its
        // generic message.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmar = confirmacion(intent)
                // If the status arrives without a confirmation intent, nothing is shown and
                // nothing is recorded.
                if (confirmar != null) {
                    // A receiver context has no task of its own, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        context.startActivity(confirmar)
                    } catch (e: Exception) {
                        avisar(context, "No se ha podido abrir el instalador: ${e.message}")
                    }
                }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                // Instalada: no hay nada que avisar.
            }

            PackageInstaller.STATUS_FAILURE_ABORTED ->
                avisar(context, "Actualización cancelada. Pulsa «Actualizar» para intentarlo otra vez.")

            PackageInstaller.STATUS_FAILURE_STORAGE ->
                avisar(context, "No hay espacio en el móvil para instalar la actualización.")

            // Both statuses share one message, which assumes the installed and new APKs are signed
            // with different keys.
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                avisar(
                    context,
                    "No se puede actualizar: la versión nueva está firmada con otra clave que la instalada. " +
                        "Sube tus datos, desinstala Vaultia e instala la versión nueva desde " +
                        "actualizaciones.example/vaultia.php."
                )

            else ->
                avisar(
                    context,
                    "No se ha podido instalar la actualización: " +
                        (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "error $status")
                )
        }
    }

    private fun avisar(c: Context, texto: String) {
        Toast.makeText(c, texto, Toast.LENGTH_LONG).show()
        // Each new failure overwrites whatever text was stored before.
        MainActivityEstado.errorActualizacion = texto
    }

    @Suppress("DEPRECATION")
    private fun confirmacion(i: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            /**
             * The typed overload exists only from Android 13; older versions use the deprecated
             * untyped form below.
             */
            i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        else
            i.getParcelableExtra(Intent.EXTRA_INTENT)
}
