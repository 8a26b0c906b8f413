/*
 * Builds the RemoteViews for four kinds of home-screen widget and pushes them to every placed
 * instance. actualizar finds the placed ids for each provider class and passes them to the
 * matching pintar* function. Each of those calls the private pintar, which fills the layout
 * through a lambda, makes the card tappable, adds the version banner and updates every id. Taps go
 * through abrir, which starts MainActivity with an optional "ir" extra. Each kind owns a block of
 * request codes: the base for the card, base+1 to base+3 for inner rows and base+63 for the
 * banner.
 */
package com.zensarex.vaultia

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject
import java.util.Calendar

/** El reloj común de los widgets: pinta los cuadros y abre la app en el destino pedido. */
object Widgets {
    // Códigos de los PendingIntent de cada cuadro (el de su aviso de versión va 63 más allá, como en Widget).
    private const val GRANDE = 7310
    /**
     * The blocks are ten apart, so GRANDE uses 7310–7313 and 7373, MEDIANO 7320–7322 and 7383,
     * MENSAJES 7330 and 7393, and TIEMPO 7340 and 7403, with no code shared between blocks.
     */
    private const val MEDIANO = 7320
    private const val MENSAJES = 7330
    private const val TIEMPO = 7340

    /** Repinta los cuadros puestos (grande, mediano, mensajes, tiempo). */
    fun actualizar(c: Context) {
        // A null manager ends the call and nothing is repainted.
        val m = AppWidgetManager.getInstance(c) ?: return
        // Each pair links a provider class to its painter, so a widget kind is repainted only if
        // it appears in this list.
        val cuadros = listOf<Pair<Class<*>, (Context, AppWidgetManager, IntArray) -> Unit>>(
            WidgetGrande::class.java to ::pintarGrande, WidgetMediano::class.java to ::pintarMediano,
            WidgetMensajes::class.java to ::pintarMensajes, WidgetTiempo::class.java to ::pintarTiempo)
        // Uno que falle no deja sin pintar a los demás.
        for ((clase, pintar) in cuadros) try {
            val ids = m.getAppWidgetIds(ComponentName(c, clase))
            // Kinds with no placed instance are skipped, so no RemoteViews is built for them.
            if (ids.isNotEmpty()) pintar(c, m, ids)
        } catch (e: Exception) { Fallos.anotar(e) }
    }

    /** Abre la app (MainActivity) en el destino [ir] ("" = el inicio). */
    fun abrir(c: Context, ir: String, req: Int): PendingIntent {
        // NEW_TASK lets the activity start from a context that is not an activity. CLEAR_TOP
        // brings an existing MainActivity forward instead of stacking another one.
        val i = Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // An empty ir leaves the intent with no "ir" extra at all.
        if (ir.isNotEmpty()) i.putExtra("ir", ir)
        // Android matches PendingIntents by request code and intent but ignores extras, so each
        // target needs its own req. FLAG_UPDATE_CURRENT then refreshes the extras of the matched
        // intent on every repaint.
        return PendingIntent.getActivity(c, req, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Enseña en el cuadro que hay versión nueva, y al tocarlo lleva a actualizar. */
    fun avisoVersion(c: Context, v: RemoteViews, req: Int) {
        // When bloqueada is false the banner is hidden and gets no tap target.
        if (!Actualizacion.bloqueada(c)) { v.setViewVisibility(R.id.w_version, View.GONE); return }
        v.setTextViewText(R.id.w_version, "⬆️ Vaultia ${Actualizacion.versionPublicada(c)}: toca para actualizar")
        v.setViewVisibility(R.id.w_version, View.VISIBLE)
        // The caller's own request code keeps this "actualizar" extra apart from the card's tap
        // target.
        v.setOnClickPendingIntent(R.id.w_version, abrir(c, "actualizar", req))
    }

    /**
     * The large card has a date header, today's count, up to three next alerts, the unread line
     * and the weather line. The three inner rows open agenda, chats and weather with GRANDE+1 to
     * +3, and the rest of the card opens the start screen.
     */
    fun pintarGrande(c: Context, m: AppWidgetManager, ids: IntArray) =
        pintar(c, m, ids, R.layout.widget_grande, GRANDE) { v ->
            v.setTextViewText(R.id.w_dia, "Vaultia · ${fechaLarga(System.currentTimeMillis())}")
            // Read once and shared by the count and the list, so both reflect the same snapshot.
            val proximos = proximos(c)
            v.setTextViewText(R.id.w_hoy, lineaHoy(c, proximos))
            // Without a session the list is blank. Otherwise each alert before manana() is
            // labelled "Hoy" and later ones get a short date, followed by the hour, icon and
            // agenda name, plus the title only when it is not empty.
            v.setTextViewText(R.id.w_avisos, if (!conSesion(c)) "" else proximos.take(3).joinToString("\n") { a ->
                val cu = a.optLong("cuando")
                "${if (cu < manana()) "Hoy" else fechaCorta(cu)} ${hora(cu)} · ${a.optString("icono")} ${a.optString("agenda")}" +
                    a.optString("titulo").takeIf { it.isNotEmpty() }?.let { " · $it" }.orEmpty()
            })
            v.setOnClickPendingIntent(R.id.w_avisos, abrir(c, "agenda", GRANDE + 1))
            v.setTextViewText(R.id.w_mensajes, if (conSesion(c)) lineaMensajes(c) else "")
            v.setOnClickPendingIntent(R.id.w_mensajes, abrir(c, "chats", GRANDE + 2))
            v.setTextViewText(R.id.w_tiempo, lineaTiempo(c))
            v.setOnClickPendingIntent(R.id.w_tiempo, abrir(c, "tiempo", GRANDE + 3))
        }

    /**
     * The medium card repeats the header, today's count and the unread line. The count opens the
     * agenda with MEDIANO+1 and the unread line opens chats with MEDIANO+2.
     */
    fun pintarMediano(c: Context, m: AppWidgetManager, ids: IntArray) =
        pintar(c, m, ids, R.layout.widget_mediano, MEDIANO) { v ->
            v.setTextViewText(R.id.w_dia, "Vaultia · ${fechaLarga(System.currentTimeMillis())}")
            v.setTextViewText(R.id.w_hoy, lineaHoy(c, proximos(c)))
            v.setOnClickPendingIntent(R.id.w_hoy, abrir(c, "agenda", MEDIANO + 1))
            v.setTextViewText(R.id.w_mensajes, if (conSesion(c)) lineaMensajes(c) else "")
            v.setOnClickPendingIntent(R.id.w_mensajes, abrir(c, "chats", MEDIANO + 2))
        }

    /**
     * The whole card opens chats. The list shows at most four conversations from Panel.convs, each
     * with its name, a muted mark when Silencio says so, and its n value.
     */
    fun pintarMensajes(c: Context, m: AppWidgetManager, ids: IntArray) =
        pintar(c, m, ids, R.layout.widget_mensajes, MENSAJES, "chats") { v ->
            v.setTextViewText(R.id.w_titulo, if (conSesion(c)) lineaMensajes(c) else "Entra en Vaultia")
            // Sin permiso para los nombres, cada chat sale como «Un chat» o «Un grupo».
            v.setTextViewText(R.id.w_lista, if (!conSesion(c)) "" else Panel.convs(c).take(4).joinToString("\n") { cv ->
                val nombre = if (Panel.nombres(c)) cv.optString("titulo")
                    else if (cv.optString("tipo") == "grupo") "Un grupo" else "Un chat"
                // optInt gives 0 when conv or n is missing.
                nombre + (if (Silencio.silenciado(c, cv.optInt("conv"))) " 🔕" else "") + " · ${cv.optInt("n")}"
            })
        }

    /**
     * The when takes the first case that matches. With no town stored, the saved forecast is never
     * used; only when there is both a town and a forecast does Tiempo.consejo supply the state and
     * text pair.
     */
    fun pintarTiempo(c: Context, m: AppWidgetManager, ids: IntArray) =
        pintar(c, m, ids, R.layout.widget_tiempo, TIEMPO, "tiempo") { v ->
            val d = Tiempo.guardada(c)
            val (estado, texto) = when {
                Tiempo.nombre(c).isEmpty() -> "Sin pueblo" to "Elige tu pueblo en Vaultia › Tiempo."
                d == null -> "Sin previsión" to "Abre Vaultia para traer la previsión."
                else -> Tiempo.consejo(c, d, System.currentTimeMillis())
            }
            // The title falls back to "El tiempo" when no town name is stored.
            v.setTextViewText(R.id.w_titulo, "🌦️ ${Tiempo.nombre(c).ifEmpty { "El tiempo" }}")
            v.setTextViewText(R.id.w_estado, estado)
            v.setTextViewText(R.id.w_texto, texto)
        }

    /** Un cuadro: lo rellena, lo hace pulsable (abre [ir]), añade el aviso de versión y lo pone en cada id. */
    private fun pintar(c: Context, m: AppWidgetManager, ids: IntArray, layout: Int, req: Int, ir: String = "",
                       rellenar: (RemoteViews) -> Unit) {
        // One RemoteViews is built per kind and the same instance is sent to every id, so all
        // instances of a kind show the same content.
        val v = RemoteViews(c.packageName, layout)
        rellenar(v)
        // Set after rellenar, so the card's own target never replaces the inner-row targets that
        // rellenar set.
        v.setOnClickPendingIntent(R.id.w_raiz, abrir(c, ir, req))
        // Example: TIEMPO 7340 gives the banner request code 7403.
        avisoVersion(c, v, req + 63)
        for (id in ids) m.updateAppWidget(id, v)
    }

    /**
     * Any non-null token counts as a session. Rows that need one show a blank or a prompt without
     * it.
     */
    private fun conSesion(c: Context) = Servidor.token(c) != null

    /** Los avisos por llegar, del más cercano al más lejano. */
    fun proximos(c: Context): List<JSONObject> {
        // Entries without cuando read as 0 and drop out with the past ones. Sorting in ascending
        // order puts the nearest first, which take(3) in pintarGrande relies on.
        val a = Avisos.leer(c); val ahora = System.currentTimeMillis()
        return (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optLong("cuando") > ahora }
            .sortedBy { it.optLong("cuando") }
    }

    /** Medianoche del día que viene: lo que cae antes es de hoy. */
    private fun manana(): Long = Calendar.getInstance().apply { timeInMillis = Trabajo.hoy(); add(Calendar.DATE, 1) }.timeInMillis

    fun lineaHoy(c: Context, proximos: List<JSONObject>): String {
        // Without a session no count is shown, only the prompt to sign in.
        if (!conSesion(c)) return "Entra en Vaultia"
        // proximos holds only future alerts, so counting those before manana() gives what is left
        // of today. Example: one alert tonight and one tomorrow morning give 1.
        val hoy = manana().let { fin -> proximos.count { it.optLong("cuando") < fin } }
        // Separate wording for 0, 1 and more than one.
        return when (hoy) {
            0 -> "Hoy no tienes más avisos"
            1 -> "🔔 Hoy te queda 1 aviso"
            else -> "🔔 Hoy te quedan $hoy avisos"
        }
    }

    /**
     * A missing sin_leer reads as 0, which gives the no-unread line.
     */
    private fun lineaMensajes(c: Context): String = when (val n = Panel.datos(c).optInt("sin_leer")) {
        0 -> "💬 No tienes mensajes sin leer"
        1 -> "💬 1 mensaje sin leer"
        else -> "💬 $n mensajes sin leer"
    }

    private fun lineaTiempo(c: Context): String {
        // With no saved forecast, the line still names the town, or asks for one if none is
        // stored. Otherwise it shows only the first part of the consejo pair, the one pintarTiempo
        // uses as the state.
        val d = Tiempo.guardada(c) ?: return "🌦️ ${Tiempo.nombre(c).ifEmpty { "Elige tu pueblo" }}: sin previsión"
        return "🌦️ ${Tiempo.nombre(c)}: ${Tiempo.consejo(c, d, System.currentTimeMillis()).first}"
    }
}
