/*
 * Launcher callback for the «Mensajes» box that paints at once through Widgets.pintarMensajes and
 * then hands the broadcast's pending result to Panel.
 */
package com.zensarex.vaultia

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** El cuadro «Mensajes». Solo pinta: el contenido lo pone el reloj común [Widgets]; luego refresca los
 *  datos en segundo plano. */
class WidgetMensajes : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        Widgets.pintarMensajes(c, m, ids)
        // goAsync keeps the receiver alive past onUpdate until finish is called on the returned
        // result.
        Panel.refrescarEnSegundoPlano(c, goAsync())
    }
}
