/*
 * Declared by issue 3 so the callers compile; issue 5 writes it.
 */
package com.zensarex.vaultia

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews

/** El reloj común de los widgets: pinta los cuadros y abre la app en el destino pedido. */
object Widgets {
    /** Repinta los cuadros puestos (grande, mediano, mensajes, tiempo). */
    fun actualizar(c: Context): Unit =
        TODO("issue 5: repaint every placed WidgetGrande/Mediano/Mensajes/Tiempo (getAppWidgetIds → pintarX), never through Widget.actualizar")

    /** Abre la app (MainActivity) en el destino [ir]. */
    fun abrir(c: Context, ir: String, req: Int): PendingIntent =
        TODO("issue 5: PendingIntent.getActivity(req) of MainActivity with extra \"ir\", NEW_TASK, IMMUTABLE")

    /** Enseña en el cuadro que hay versión nueva, y al tocarlo lleva a actualizar. */
    fun avisoVersion(c: Context, v: RemoteViews, req: Int): Unit =
        TODO("issue 5: show R.id.w_version when an update is pending, click → abrir(c, \"actualizar\", req); else GONE")

    fun pintarGrande(c: Context, m: AppWidgetManager, ids: IntArray): Unit =
        TODO("issue 5: date, next avisos, messages summary and weather line; tap opens the app")

    fun pintarMediano(c: Context, m: AppWidgetManager, ids: IntArray): Unit =
        TODO("issue 5: date, «Hoy» line and unread messages; tap opens the app")

    fun pintarMensajes(c: Context, m: AppWidgetManager, ids: IntArray): Unit =
        TODO("issue 5: unread total and last chats from Panel (names only if Panel.nombres); tap → \"chats\"")

    fun pintarTiempo(c: Context, m: AppWidgetManager, ids: IntArray): Unit =
        TODO("issue 5: town and advice from Tiempo.guardada/consejo, or how to turn it on; tap → \"tiempo\"")
}
