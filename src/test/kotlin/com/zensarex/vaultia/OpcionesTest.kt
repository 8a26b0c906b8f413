/*
 * Drives OpcionesActivity by taps and checks the effects in Ajustes, Cofre, Servidor and the
 * phone's files: lock timeout choices, syncing, locking now, signing out and wiping the app from
 * the phone. Each test starts from abierta(), which gives a signed-in user with an open vault.
 * Each test reads the started-screen queue through abierto() to see which screen the app moved to.
 */
package com.zensarex.vaultia

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Opciones: el tiempo de bloqueo, la sincronización, bloquear ahora, cerrar sesión y borrar Vaultia del móvil. */
class OpcionesTest : Prueba() {
    /**
     * Takes the next started screen's class name off the queue, or null when nothing was started.
     */
    private fun abierto() = shadowOf(app).nextStartedActivity?.component?.className

    @Test fun elBloqueoLaSincronizacionYBloquearAhora() {
        abierta()
        val a = lanzar(OpcionesActivity::class.java)
        pulsar(a, "5 minutos")
        // "5 minutos" is stored as 300 seconds, and "En cuanto salgo" as 0.
        assertEquals(300, Ajustes.bloqueoSeg(app))
        pulsar(a, "En cuanto salgo")
        assertEquals(0, Ajustes.bloqueoSeg(app))

        // An item is added to the first agenda so that the sync has something to upload.
        Cofre.poner(app, "items", JSONObject().put("tipo", "nota").put("titulo", "Comprar pan").put("agenda", Cofre.agendas()[0].optString("id")))
        pulsar(a, "🔄  Sincronizar ahora")
        esperar { textos(a).any { it.startsWith("Última sincronización") && it.endsWith("Todo está subido.") } }
        pulsar(a, "Sincronizar con estudioejemplo.example")
        assertFalse(Ajustes.copiaActiva(app))

        // Cleared first, so that abierto() returns the lock screen and not a screen started
        // earlier.
        shadowOf(app).clearNextStartedActivities()
        pulsar(a, "🔒  Bloquear ahora")
        assertFalse(Cofre.abierto)
        assertEquals(BloqueoActivity::class.java.name, abierto())
    }

    @Test fun cerrarSesionYBorrarVaultiaDelMovil() {
        abierta()
        var a = lanzar(OpcionesActivity::class.java)
        shadowOf(app).clearNextStartedActivities()
        // The second tap hits the confirm dialog's button, which has the same text.
        pulsar(a, "Cerrar sesión"); pulsar(a, "Cerrar sesión")
        assertNull(Servidor.token(app))
        assertFalse(Cofre.abierto)
        assertEquals(MainActivity::class.java.name, abierto())
        assertTrue(Cofre.archivo(app).exists())   // la agenda se queda cifrada en el móvil

        Cofre.archivo(app).delete(); abierta()
        a = lanzar(OpcionesActivity::class.java)
        pulsar(a, "Borrar Vaultia de este móvil")
        // The fingerprint prompt is answered before the final "Borrar" confirmation.
        huella()
        pulsar(a, "Borrar")
        // After the wipe, the vault is closed, setup is unmarked, no chip key remains, the vault
        // file and llave.bin are gone, and there is no token.
        assertFalse(Cofre.abierto || Ajustes.configurada(app) || Cripto.hayLlaveChip())
        assertFalse(Cofre.archivo(app).exists() || File(app.filesDir, "llave.bin").exists())
        assertNull(Servidor.token(app))
    }
}
