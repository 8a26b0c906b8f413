/*
 * Launcher callback for the «Tiempo» box that paints at once through Widgets.pintarTiempo and then
 * hands the broadcast's pending result to Panel.
 */
package com.zensarex.vaultia

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** El cuadro «Tiempo». Solo pinta: el contenido lo pone el reloj común [Widgets]; luego refresca los
 *  datos en segundo plano. */
class WidgetTiempo : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        Widgets.pintarTiempo(c, m, ids)
        // goAsync keeps the receiver alive past onUpdate until finish is called on the returned
        // result.
        Panel.refrescarEnSegundoPlano(c, goAsync())
    }
}
