package com.zensarex.vaultia

/** Lo que la entrada de la app guarda mientras tanto, hasta que el inicio lo atiende. */
object MainActivityEstado {
    /** Lo escribe ActualizacionReceiver; el inicio lo enseña una vez y lo vacía. */
    @Volatile var errorActualizacion: String? = null
    /** Destino pedido por un widget o un aviso (clave de Novedades.abrir, o "actualizar"). */
    @Volatile var ir: String? = null
    /** Código de un enlace de grupo abierto desde fuera (Enlaces.token). */
    @Volatile var enlace: String? = null
}
