/*
 * Declared by issue 3 so the callers compile; issue 4 reads it from the home.
 */
package com.zensarex.vaultia

/** Lo que la entrada de la app guarda mientras tanto: el fallo de la última actualización. */
object MainActivityEstado {
    /** Lo escribe ActualizacionReceiver; el inicio lo enseña una vez y lo vacía. */
    @Volatile var errorActualizacion: String? = null
}
