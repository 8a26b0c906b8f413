/*
 * Paints the «Hoy» home-screen widget from the locally stored notices and keeps its on/off switch
 * under the "widget" key in the private "vaultia" preferences. poner saves the switch and calls
 * actualizar. actualizar first has Widgets repaint the other boxes, then looks up the placed
 * WidgetHoy ids and passes them to pintar; WidgetHoy's onUpdate calls pintar directly. pintar
 * builds one RemoteViews and applies it to every id. puestos and pedirQueLoPongan only query or
 * ask the launcher and never paint.
 */
package com.zensarex.vaultia

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * Widget «Hoy»: los avisos que quedan por delante, de un vistazo, en el escritorio.
 *
 * Muestra la fecha, cuántos avisos quedan hoy y cuál es el próximo.
 *  - Sin sesión iniciada enseña «Entra en Vaultia». Se puede apagar desde Opciones › Widget «Hoy».
 *  - Tocarlo abre la app.
 */
object Widget {
    /**
     * Request code of the open-app PendingIntent; keeping it fixed makes FLAG_UPDATE_CURRENT
     * refresh the same PendingIntent on every paint instead of creating new ones.
     */
    private const val C = 7301        // código del PendingIntent (entrar en la app)

    private fun prefs(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
    /** Activo por defecto; el que no lo quiera puede apagarlo. */
    fun activo(c: Context) = prefs(c).getBoolean("widget", true)
    /** Lo enciende/apaga y repinta los que hay en el escritorio. */
    fun poner(c: Context, si: Boolean) { prefs(c).edit().putBoolean("widget", si).apply(); actualizar(c) }

    /** Cuántos widgets «Hoy» hay ya colocados en el escritorio (0 si no se puede saber). */
    fun puestos(c: Context): Int = try {
        // A missing manager yields null through the safe calls and an exception is turned into
        // null, so the elvis gives 0 in both cases instead of failing.
        AppWidgetManager.getInstance(c)?.getAppWidgetIds(ComponentName(c, WidgetHoy::class.java))?.size
    } catch (_: Exception) { null } ?: 0

    /**
     * Le pide al lanzador que clave el widget «Hoy» en el escritorio. Si el lanzador no lo admite vuelve
     * en silencio. Devuelve true si se le lanzó la petición al lanzador.
     */
    fun pedirQueLoPongan(c: Context): Boolean {
        // Stays false if the manager is missing, pinning is unsupported or the call throws; true
        // only means the launcher received the request, not that the widget was placed.
        var lanzado = false
        try {
            val mgr = AppWidgetManager.getInstance(c) ?: return false
            if (mgr.isRequestPinAppWidgetSupported) {
                // Null extras and a null callback mean nothing here is told when the user actually
                // places the widget.
                lanzado = mgr.requestPinAppWidget(ComponentName(c, WidgetHoy::class.java), null, null)
            }
        } catch (_: Exception) {}
        return lanzado
    }

    /** Repinta todos los widgets «Hoy» (y, de paso, los demás cuadros). Barato: lee un JSON local. */
    fun actualizar(c: Context) {
        // Runs before the own lookup, so the other boxes are repainted even when no «Hoy» widget
        // is placed or the lookup throws.
        Widgets.actualizar(c)
        try {
            val m = AppWidgetManager.getInstance(c) ?: return
            val ids = m.getAppWidgetIds(ComponentName(c, WidgetHoy::class.java))
            if (ids.isNotEmpty()) pintar(c, m, ids)
        } catch (e: Exception) { Fallos.anotar(e) }
    }

    /** Rellena los IDs de widget concretos (se llama desde el onUpdate del lanzador y desde actualizar()). */
    fun pintar(c: Context, m: AppWidgetManager, ids: IntArray) {
        // One timestamp drives the filter, the day count and the header date, so they all agree.
        val ahora = System.currentTimeMillis()
        // Medianoche del día que viene: lo que cae antes cuenta como «hoy».
        val mananaPorLaManana = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            // At 15:20 on day D the fields become 00:00:00.000 of D, and adding one day gives
            // 00:00 of D+1, with month and year rollover handled by Calendar.
            add(java.util.Calendar.DATE, 1)
        }.timeInMillis
        // Avisos aún por llegar, del más cercano al más lejano.
        val avisos = Avisos.leer(c)
        // A notice without "cuando" reads as 0 and is dropped as past; notices at exactly "now"
        // are dropped too.
        val moviles = (0 until avisos.length()).map { avisos.getJSONObject(it) }
            .filter { it.optLong("cuando") > ahora }
            .sortedBy { it.optLong("cuando") }
        // The bound is strict, so at 15:00 notices at 16:00, 23:59 and 00:00 the next day give
        // quedanHoy = 2.
        val quedanHoy = moviles.count { it.optLong("cuando") < mananaPorLaManana }
        // Can be days away, so it may exist while quedanHoy is 0: «Hoy no tienes más avisos»
        // alongside «Próximo: mañana a las …».
        val tieneProx = moviles.firstOrNull()
        val conSesion = Servidor.token(c) != null

        val v = RemoteViews(c.packageName, R.layout.widget_hoy)

        // The off state only swaps the texts; the tap intent below is still attached, so tapping
        // still opens the app.
        if (!activo(c)) {
            // Apagado: dice cómo volver a encenderlo.
            v.setTextViewText(R.id.w_dia, "Vaultia")
            v.setTextViewText(R.id.w_hoy, "Widget desactivado")
            v.setTextViewText(R.id.w_prox, "Actívalo en Vaultia › Opciones › Widget «Hoy»")
        } else {
            v.setTextViewText(R.id.w_dia, "Vaultia · ${fechaLarga(ahora)}")
            v.setTextViewText(R.id.w_hoy, when {
                // Checked first, so without a session no counts are shown even if notices are
                // stored.
                !conSesion -> "Entra en Vaultia"
                quedanHoy == 0 -> "Hoy no tienes más avisos"
                quedanHoy == 1 -> "🔔 Hoy te queda 1 aviso"
                else -> "🔔 Hoy te quedan $quedanHoy avisos"
            })
            v.setTextViewText(R.id.w_prox, if (!conSesion || tieneProx == null) "" else {
                val cu = tieneProx.optLong("cuando")
                // Hoy solo la hora, mañana «mañana a las…», y más adelante la fecha corta.
                val cuando = when {
                    cu < mananaPorLaManana -> "a las ${hora(cu)}"
                    // A fixed 24 h after midnight: a notice at 09:00 on D+1 shows «mañana a las»,
                    // one at 09:00 on D+2 shows the short date.
                    cu < mananaPorLaManana + 86_400_000L -> "mañana a las ${hora(cu)}"
                    else -> "${fechaCorta(cu)} · ${hora(cu)}"
                }
                "Próximo: $cuando · ${tieneProx.optString("icono")} ${tieneProx.optString("agenda")}" +
                    tieneProx.optString("titulo").takeIf { it.isNotEmpty() }?.let { " · $it" }.orEmpty()
            })
        }

        // Tocarlo abre la app.
        val abrir = Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(c, C, abrir, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        v.setOnClickPendingIntent(R.id.w_raiz, pi)
        // The version notice gets its own request code, offset from C, so it does not clash with
        // the open-app PendingIntent.
        Widgets.avisoVersion(c, v, C + 63)
        // Every id gets the same views.
        for (id in ids) m.updateAppWidget(id, v)
    }
}
