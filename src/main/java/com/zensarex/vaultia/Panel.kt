/*
 * Keeps the last server panel as a JSON string in the "vaultia" SharedPreferences, together with
 * its save time and the widget's names setting. refrescar() fetches "social_novedades", stores it
 * with guardar(), runs the other app checks one by one and repaints the widgets.
 * refrescarEnSegundoPlano() runs that on a thread unless the cache is under five minutes old.
 * convs() and estados() read arrays out of the cached panel.
 */
package com.zensarex.vaultia

import android.content.BroadcastReceiver
import android.content.Context
import org.json.JSONObject

/** La caché del panel del servidor, guardada en SharedPreferences. */
object Panel {

    private fun prefs(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)

    /** Lo último que trajo el panel. Vacío si no hay nada guardado o no se puede leer. */
    fun datos(c: Context): JSONObject = try {
        JSONObject(prefs(c).getString("panel_json", "{}") ?: "{}")
    } catch (_: Exception) {
        JSONObject()
    }

    fun guardar(c: Context, d: JSONObject) {
        // The timestamp written here is what edad() measures against.
        prefs(c).edit().putString("panel_json", d.toString())
            .putLong("panel_t", System.currentTimeMillis()).apply()
    }

    /** Cuántos milisegundos lleva el panel sin refrescarse. Enorme si no hubo ninguno. */
    fun edad(c: Context) = System.currentTimeMillis() - prefs(c).getLong("panel_t", 0L)

    // ── Ajustes del widget ──

    /** ¿Se ven los nombres en el widget? Por defecto, sí. */
    fun nombres(c: Context) = prefs(c).getBoolean("widget_nombres", true)

    fun ponerNombres(c: Context, si: Boolean) {
        prefs(c).edit().putBoolean("widget_nombres", si).apply()
        // Widgets are repainted at once so the new setting shows.
        Widgets.actualizar(c)
    }

    /** Pide al servidor el panel, lo guarda, pasa las demás revisiones y repinta el widget. */
    fun refrescar(c: Context) {
        // Without a token nothing is fetched, stored or repainted.
        if (Servidor.token(c) == null) return
        try {
            val r = Servidor.llamar(c, "social_novedades")
            // Any other status leaves the cached panel untouched, and a thrown exception is only
            // logged; the checks below still run.
            if (r.codigo == 200) {
                guardar(c, r.datos)
                if (r.datos.optBoolean("perfil"))
                    Social.anotarSinLeer(c, r.datos.optInt("sin_leer"), true)
                if (r.datos.has("equipo"))
                    Equipo.guardar(c, r.datos.optJSONObject("equipo"))
            }
        } catch (e: Exception) {
            Fallos.anotar(e)
        }
        // Cada cosa por su lado: una que falle no impide las siguientes.
        run {
            try {
                Novedades.cargar(c)
                Notificaciones.otros(c)
            } catch (e: Exception) { Fallos.anotar(e) }
        }
        run { try { Empleo.revisar(c) } catch (e: Exception) { Fallos.anotar(e) } }
        run { try { Fallos.enviar(c) } catch (e: Exception) { Fallos.anotar(e) } }
        run { try { Admin.revisar(c) } catch (e: Exception) { Fallos.anotar(e) } }
        run { try { Creador.revisar(c) } catch (e: Exception) { Fallos.anotar(e) } }
        run { try { if (Tiempo.activo(c)) Tiempo.actualizar(c) } catch (e: Exception) { Fallos.anotar(e) } }
        run { try { Novedades.cargar(c) } catch (e: Exception) { Fallos.anotar(e) } }
        run { try { Actualizacion.comprobar(c) } catch (e: Exception) { Fallos.anotar(e) } }
        // Outside any try, so an exception here reaches the caller; it runs even when the fetch
        // failed.
        Widgets.actualizar(c)
    }

    /** Refresca en otro hilo y cierra `pr` al acabar. Si la caché tiene menos de
     *  5 minutos, no trae nada y cierra `pr` en el acto. */
    fun refrescarEnSegundoPlano(c: Context, pr: BroadcastReceiver.PendingResult?) {
        // The thread works with the application context rather than the caller's.
        val app = c.applicationContext
        // 5 * 60 * 1000 = 300000 ms. A panel that was never saved has panel_t 0, so its age is the
        // whole current epoch time and it always refreshes.
        if (edad(app) < 5 * 60 * 1000L) { pr?.finish(); return }
        Thread {
            // The finally block closes pr even if refrescar throws; pr may be null when the caller
            // is not a receiver.
            try { refrescar(app) } finally { pr?.finish() }
        }.start()
    }

    /**
     * A missing "convs" array gives an empty list; getJSONObject throws if an element is not an
     * object.
     */
    fun convs(c: Context): List<JSONObject> =
        datos(c).optJSONArray("convs")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

    fun estados(c: Context): List<JSONObject> =
        datos(c).optJSONArray("estados")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
}
