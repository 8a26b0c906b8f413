/*
 * Launcher callback for the large widget that paints at once through Widgets.pintarGrande and then
 * hands the broadcast's pending result to Panel.
 */
package com.zensarex.vaultia

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** El widget grande. Solo pinta: su contenido lo pone el reloj común [Widgets]; luego refresca los
 *  datos en segundo plano. */
class WidgetGrande : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        Widgets.pintarGrande(c, m, ids)
        // The PendingResult from goAsync keeps the broadcast alive after onUpdate returns until
        // finish is called on it.
        Panel.refrescarEnSegundoPlano(c, goAsync())
    }
}
