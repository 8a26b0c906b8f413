/*
 * Launcher callback for the medium widget that paints at once through Widgets.pintarMediano and
 * then hands the broadcast's pending result to Panel.
 */
package com.zensarex.vaultia

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** El widget mediano. Solo pinta: su contenido lo pone el reloj común [Widgets]; luego refresca los
 *  datos en segundo plano. */
class WidgetMediano : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        Widgets.pintarMediano(c, m, ids)
        // goAsync keeps the receiver alive past onUpdate until finish is called on the returned
        // result.
        Panel.refrescarEnSegundoPlano(c, goAsync())
    }
}
