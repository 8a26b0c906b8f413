/*
 * Declared by issue 3 so the callers compile; issue 4 writes it.
 */
package com.zensarex.vaultia

/** El inicio: la portada tras desbloquear, con una entrada a cada parte. */
class InicioActivity : Segura() {
    override fun construir() {
        TODO("issue 4: home: entries through Novedades.abrir, licence banner, \"bienvenida\", MainActivityEstado.errorActualizacion, Almacen.alAbrir, Actualizar.mostrar, Panel.refrescarEnSegundoPlano")
    }
}
