/*
 * Settings kept in the vaultia shared preferences: the auto-lock time, whether setup finished,
 * the sync switch, the account's names and the licence that the server's "cuenta" reply states.
 * licenciaVigente is worked out here from the stored type and end date; nothing here grants one.
 */
package com.zensarex.vaultia

import android.content.Context
import org.json.JSONObject

/** Ajustes de Vaultia (preferencias "vaultia"). */
object Ajustes {
    private fun p(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)

    /** Segundos fuera de la app antes de cerrar el cofre (30 de serie). */
    fun bloqueoSeg(c: Context): Int = p(c).getInt("bloqueo_seg", 30)
    fun ponerBloqueo(c: Context, seg: Int) = p(c).edit().putInt("bloqueo_seg", seg).apply()

    fun configurada(c: Context): Boolean = p(c).getBoolean("configurada", false)
    fun marcarConfigurada(c: Context, si: Boolean) = p(c).edit().putBoolean("configurada", si).apply()

    /** Copia cifrada en el servidor (sincronización): activa de serie. */
    fun copiaActiva(c: Context): Boolean = p(c).getBoolean("copia", true)
    fun ponerCopia(c: Context, si: Boolean) = p(c).edit().putBoolean("copia", si).apply()

    fun usuario(c: Context): String = p(c).getString("usuario", "") ?: ""
    fun nombre(c: Context): String = p(c).getString("nombre", "") ?: ""

    /**
     * Guarda lo que dice la respuesta "cuenta": licencia ("prueba" o "pago"), licencia_fin (ms,
     * 0 si no se sabe), url_comprar y, si vienen, usuario y nombre.
     */
    fun guardarLicencia(c: Context, cuenta: JSONObject) {
        val e = p(c).edit()
            .putString("licencia", cuenta.optString("licencia"))
            .putLong("licencia_fin", cuenta.optLong("licencia_fin"))
            .putString("url_comprar", cuenta.optString("url_comprar"))
        for (k in listOf("usuario", "nombre")) if (cuenta.optString(k).isNotEmpty()) e.putString(k, cuenta.optString(k))
        e.apply()
    }

    fun licenciaTipo(c: Context): String = p(c).getString("licencia", "") ?: ""
    fun licenciaFin(c: Context): Long = p(c).getLong("licencia_fin", 0L)

    /** De pago, o una prueba sin fecha de fin conocida o que aún no ha llegado a ella. */
    fun licenciaVigente(c: Context): Boolean {
        val tipo = licenciaTipo(c)
        val fin = licenciaFin(c)
        return tipo == "pago" || tipo.isNotEmpty() && (fin == 0L || System.currentTimeMillis() < fin)
    }

    fun urlComprar(c: Context): String =
        p(c).getString("url_comprar", "")?.takeIf { it.isNotEmpty() } ?: Servidor.WEB + "vaultia-comprar.php"

    /** Deja los ajustes vacíos (token, caché, licencia, todo). */
    fun borrarTodo(c: Context) { p(c).edit().clear().commit() }
}
