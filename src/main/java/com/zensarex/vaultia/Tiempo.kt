/*
 * Keeps the weather forecast for a town the user picks and turns it into advice on whether to work
 * outdoors. The town, the warning limits, the cached server reply and its fetch time all live in
 * the "vaultia" preferences. actualizar fetches at most every 30 minutes unless forced, caches the
 * reply and refreshes widgets. consejo rates each cached hour with veredicto and builds a status
 * plus one line of text. elegirMunicipio searches towns and saves the choice through
 * ponerMunicipio, which empties the cache so the next actualizar fetches again.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.ScrollView
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * El tiempo: el pronóstico del pueblo elegido, con un consejo de si se
 * puede trabajar fuera. Vaultia no usa el GPS: el pueblo lo elige el usuario.
 */
object Tiempo {
    /**
     * Same blue as the first colour of the fondoAzul gradient.
     */
    const val AZUL = 0xFF1E88E5.toInt()
    // Veredictos del consejo: mejor-para-trabajar -> peor.
    val VEREDICTOS = listOf(
        "Bien" to 0xFF2E7D32.toInt(),
        "Ojo" to 0xFFF9A825.toInt(),
        "Mejor no" to 0xFFC62828.toInt(),
    )

    /**
     * Every getter reads the preferences again, so a change made through ponerLimites or
     * ponerMunicipio applies on the next call.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
    /**
     * The weather feature counts as on until it is explicitly turned off.
     */
    fun activo(c: Context): Boolean = prefs(c).getBoolean("tiempo", true)
    fun poner(c: Context, si: Boolean) { prefs(c).edit().putBoolean("tiempo", si).apply() }
    /**
     * An empty string means no town is chosen yet, and actualizar then returns "Elige tu pueblo."
     * without calling the server.
     */
    fun municipio(c: Context): String = prefs(c).getString("tiempo_m", "") ?: ""
    fun nombre(c: Context): String = prefs(c).getString("tiempo_nombre", "") ?: ""

    fun ponerMunicipio(c: Context, id: String, nombre: String) {
        // Removing the cached JSON and setting tiempo_t to 0 makes edad huge and guardada null, so
        // the next actualizar fetches the new town even when forzar is false.
        prefs(c).edit().putString("tiempo_m", id).putString("tiempo_nombre", nombre)
            .remove("tiempo_json").putLong("tiempo_t", 0L).apply()
    }

    // Límites del consejo de trabajo: lluvia (%) y viento (km/h) a partir
    // de los que cabe el «ojo» o el «mejor no».
    fun lluviaOjo(c: Context): Int = prefs(c).getInt("tiempo_lluvia_ojo", 20)
    /**
     * The defaults are rain 20 % / 50 % and wind 20 / 30 km/h. Nothing here orders the limits, and
     * veredicto checks the "no" limits first.
     */
    fun lluviaNo(c: Context): Int = prefs(c).getInt("tiempo_lluvia_no", 50)
    fun vientoOjo(c: Context): Int = prefs(c).getInt("tiempo_viento_ojo", 20)
    fun vientoNo(c: Context): Int = prefs(c).getInt("tiempo_viento_no", 30)

    /**
     * The arguments come in this order: rain ojo, rain no, wind ojo, wind no.
     */
    fun ponerLimites(c: Context, lo: Int, ln: Int, vo: Int, vn: Int) {
        prefs(c).edit().putInt("tiempo_lluvia_ojo", lo).putInt("tiempo_lluvia_no", ln)
            .putInt("tiempo_viento_ojo", vo).putInt("tiempo_viento_no", vn).apply()
    }

    /**
     * Returns null both when nothing is cached and when the stored text is not valid JSON, so a
     * damaged cache acts like an empty one.
     */
    fun guardada(c: Context): JSONObject? = try {
        prefs(c).getString("tiempo_json", null)?.let { JSONObject(it) }
    } catch (_: Exception) { null }

    /**
     * If tiempo_t was never written, this equals the current epoch time, which is always past the
     * 30-minute window.
     */
    fun edad(c: Context): Long = System.currentTimeMillis() - prefs(c).getLong("tiempo_t", 0L)

    /** Pide el pronóstico (cada 30 min salvo forzado). Devuelve el error o null. */
    fun actualizar(c: Context, forzar: Boolean = false): String? {
        val m = municipio(c)
        if (m.isEmpty()) return "Elige tu pueblo."
        // Example: data fetched 10 minutes ago with a readable cache returns null and makes no
        // network call. Forcing, a 31-minute age or a missing cache all lead to a fetch.
        if (!forzar && edad(c) < 30 * 60_000L && guardada(c) != null) return null
        val r = try {
            // Any exception from the call counts as no connection, and the old cached forecast
            // stays in place.
            Servidor.llamar(c, "tiempo", extra = "&m=$m")
        } catch (_: Exception) { return "Sin conexión: se ve la última previsión." }
        // On a non-200 reply, uses the server's "error" text, or the code when that text is
        // absent. The cache and timestamp stay untouched.
        if (r.codigo != 200) return r.datos.optString("error", "No se ha podido (${r.codigo}).")
        // The reply and its time are stored together before Widgets.actualizar runs. apply()
        // updates the in-memory preferences at once, so the widgets read the new data.
        prefs(c).edit().putString("tiempo_json", r.datos.toString())
            .putLong("tiempo_t", System.currentTimeMillis()).apply()
        Widgets.actualizar(c)
        return null
    }

    fun horas(d: JSONObject): List<JSONObject> {
        val a = d.optJSONArray("horas") ?: return emptyList()
        // A missing array gives an empty list. A non-object element makes getJSONObject throw.
        return List(a.length()) { a.getJSONObject(it) }
    }
    fun dias(d: JSONObject): List<JSONObject> {
        val a = d.optJSONArray("dias") ?: return emptyList()
        return List(a.length()) { a.getJSONObject(it) }
    }
    /**
     * Picks the first daily entry whose "fecha" has the same Trabajo.dia value as t, or null.
     */
    fun diaDe(d: JSONObject, t: Long): JSONObject? =
        dias(d).firstOrNull { Trabajo.dia(it.optLong("fecha")) == Trabajo.dia(t) }

    /** Semáforo de una hora: 0 bien, 1 con ojo, 2 mejor no. */
    fun veredicto(c: Context, h: JSONObject): Int {
        // Missing fields count as 0. The result indexes VEREDICTOS. With the defaults, rain 25 and
        // wind 35 give 2, and rain 25 and wind 10 give 1.
        val lluvia = h.optInt("lluvia"); val viento = h.optInt("viento")
        return when {
            lluvia >= lluviaNo(c) || viento >= vientoNo(c) -> 2
            lluvia >= lluviaOjo(c) || viento >= vientoOjo(c) -> 1
            else -> 0
        }
    }

    // Hora del día de una entrada de la previsión por horas.
    private fun horaJson(o: JSONObject): Int =
        Calendar.getInstance().apply { timeInMillis = o.optLong("t") }.get(Calendar.HOUR_OF_DAY)

    /** El consejo del día: estado + texto de una línea. */
    fun consejo(c: Context, d: JSONObject, dia0: Long): Pair<String, String> {
        // Keeps only the hours of dia0's day whose local hour is between 7 and 20 inclusive.
        val deldia = horas(d).filter {
            Trabajo.dia(it.optLong("t")) == Trabajo.dia(dia0) && horaJson(it) in 7..20
        }
        if (deldia.isEmpty()) return "Sin previsión por horas" to "AEMET da las horas de hoy y mañana."
        val vs = deldia.map { veredicto(c, it) }
        val buenas = deldia.filterIndexed { i, _ -> vs[i] == 0 }
        val mala = deldia.filterIndexed { i, _ -> vs[i] == 2 }
        // A second value of -1 marks that no green run has been found yet. A run's length is
        // second minus first.
        var mejorRango: Pair<Int, Int> = 0 to -1
        var ini = -1
        // Finds the longest run of consecutive green hours, and the strict > keeps the earliest of
        // equal runs. For vs = [0,0,1,0,0,0] it gives (0,1) and then (3,5).
        vs.forEachIndexed { i, v ->
            if (v == 0) {
                if (ini < 0) ini = i
                if (i - ini > mejorRango.second - mejorRango.first) mejorRango = ini to i
            } else ini = -1
        }
        // Checked in order: every hour green, no green hour, best run starting at 13 h or later,
        // best run ending by 14 h.
        val estado = when {
            vs.all { it != 2 } && vs.all { it != 1 } -> "Buen día para trabajar fuera"
            buenas.isEmpty() -> "Mal día para trabajar fuera"     // no hay hora verde
            mejorRango.second >= 0 && horaJson(deldia[mejorRango.first]) >= 13 -> "Mejor por la tarde"
            mejorRango.second >= 0 && horaJson(deldia[mejorRango.second]) <= 14 -> "Mejor por la mañana"
            else -> "Con cuidado"
        }
        // Adds one to the last green entry's hour so the range includes it. A run of entries at 9
        // to 12 reads "De 9 a 13 h".
        val cuando = if (mejorRango.second >= 0) "De ${horaJson(deldia[mejorRango.first])} a " +
            "${horaJson(deldia[mejorRango.second]) + 1} h, bien." else ""
        // The window's peak rain and wind appear only when they reach the "ojo" limits, joined
        // with " y ".
        val peor = listOfNotNull(
            deldia.maxOf { it.optInt("lluvia") }.takeIf { it >= lluviaOjo(c) }?.let { "lluvia de hasta el $it %" },
            deldia.maxOf { it.optInt("viento") }.takeIf { it >= vientoOjo(c) }?.let { "viento de hasta $it km/h" },
        ).joinToString(" y ")
        val aviso = if (peor.isNotEmpty()) "Ojo con la $peor. " else "Sin lluvia ni viento que molesten. "
        // Lists at most the first four red hours, and only when the warning text is present.
        val malas = if (mala.isNotEmpty() && peor.isNotEmpty())
            " Mejor no a las ${mala.take(4).joinToString(", ") { horaJson(it).toString() }} h." else ""
        // trim drops the trailing space of aviso when there is no range and there are no red
        // hours.
        return estado to "$aviso$cuando$malas".trim()
    }

    /** Buscador de pueblo: al escribir, pide al servidor los municipios que coinciden. */
    fun elegirMunicipio(a: Activity, despues: () -> Unit) {
        val c: Context = a
        val txt = c.campo("Escribe tu pueblo (por ejemplo, Morón)", numerico = false)
        val lista = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        val caja = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(c, 20), dp(c, 8), dp(c, 20), 0)
            addView(txt, c.lp(mb = 6))
            addView(ScrollView(c).apply { addView(lista) }, LinearLayout.LayoutParams(-1, dp(c, 260)))
        }
        lista.addView(c.texto("Vaultia no usa el GPS: elige el pueblo del que quieres ver el tiempo.",
            13f, MUTE))
        // Assigned only after show(). The row listeners read it later, and rows exist only once a
        // search has answered.
        var dlg: AlertDialog? = null
        // The background thread uses the application context, not the Activity.
        val app = a.applicationContext
        // Counts the searches started. Each reply compares its own number with it.
        var buscando = 0
        txt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString()?.trim().orEmpty()
                // Queries shorter than two characters start nothing and leave the count unchanged.
                if (q.length < 2) return
                buscando++
                // Solo se pinta la respuesta de la última búsqueda.
                val ticket = buscando
                // The network call runs off the main thread. Views are touched only inside
                // runOnUiThread.
                Thread {
                    val r = try { Servidor.llamar(app, "tiempo_municipios", extra = "&q=" + URLEncoder.encode(q, "UTF-8")) }
                        catch (_: Exception) { null }
                    a.runOnUiThread {
                        if (ticket != buscando) return@runOnUiThread
                        lista.removeAllViews()
                        // A null r means the call threw. It shows "Sin conexión." in red.
                        if (r == null || r.codigo != 200) {
                            lista.addView(c.texto(r?.datos?.optString("error")?.takeIf { it.isNotEmpty() } ?: "Sin conexión.", 13.5f, 0xFFB3261E.toInt()))
                            return@runOnUiThread
                        }
                        val ms = r.datos.optJSONArray("municipios") ?: JSONArray()
                        if (ms.length() == 0) lista.addView(c.texto("No sale ningún pueblo con «$q».", 13.5f, MUTE))
                        for (i in 0 until ms.length()) {
                            val m = ms.getJSONObject(i)
                            lista.addView(c.texto("📍 ${m.optString("nombre")}  ·  ${m.optString("provincia")}", 15.5f, TEXTO).apply {
                                setPadding(0, dp(c, 10), 0, dp(c, 10))
                                // Tapping a town saves its id and name (which also clears the
                                // cache), closes the dialog and runs despues.
                                setOnClickListener {
                                    ponerMunicipio(c, m.optString("id"), m.optString("nombre"))
                                    dlg?.dismiss()
                                    despues()
                                }
                            })
                        }
                    }
                }.start()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        dlg = AlertDialog.Builder(c)
            .setTitle("📍 ¿De qué pueblo?")
            .setView(caja)
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Fondo azul en degradado (redondeado u ovalado). */
    fun fondoAzul(c: Context, radio: Int, oval: Boolean = false) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF1E88E5.toInt(), 0xFF64B5F6.toInt())
    ).apply {
        // With oval set, radio is ignored.
        if (oval) shape = GradientDrawable.OVAL else cornerRadius = dp(c, radio).toFloat()
    }

    /** Nombre del día: «Hoy», «Mañana» o el día de la semana en castellano. */
    fun diaSemana(t: Long, corto: Boolean = true): String {
        val hoy = Trabajo.hoy()
        // Works at the level of day starts: "Hoy" when both match.
        val inicio = Trabajo.inicioDe(Trabajo.dia(t))
        // "Mañana" when the gap is 23 to 25 hours. Otherwise it shows the Spanish weekday,
        // abbreviated, or in full plus the day of the month.
        return when {
            inicio == hoy -> "Hoy"
            // Margen de una hora por el cambio de hora.
            inicio - hoy in 82_800_000L..90_000_000L -> "Mañana"
            else -> SimpleDateFormat(if (corto) "EEE" else "EEEE d", Locale("es", "ES"))
                .format(Date(t)).let {
                    // Primera letra en mayúscula.
                    it.replaceFirstChar { c -> c.uppercase(Locale.ROOT) }
                }
        }
    }

    /**
     * The local hour in the device's default time zone, computed the same way as horaJson.
     */
    fun horaDe(t: Long): Int = Calendar.getInstance()
        .apply { timeInMillis = t }.get(Calendar.HOUR_OF_DAY)
}
