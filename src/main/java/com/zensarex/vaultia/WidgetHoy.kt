/*
 * Launcher callback for «Hoy» that repaints the given ids and then starts a background refresh
 * that holds the broadcast open.
 */
package com.zensarex.vaultia

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** El widget «Hoy». Solo pinta: el contenido lo pone [Widget]. */
class WidgetHoy : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        // Painting comes first, so the stored notices show at once even if the refresh is slow or
        // fails.
        Widget.pintar(c, m, ids)
        // …y refresca los datos en segundo plano.
        Panel.refrescarEnSegundoPlano(c, goAsync())
    }
}
