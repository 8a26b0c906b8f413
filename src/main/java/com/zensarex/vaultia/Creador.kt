/*
 * Reads the creator flag (the team status the server gives) and keeps the last announced version
 * in the "vaultia" preferences, and stores
 * PDF reports per version as encrypted files under filesDir/informes. guardar encrypts the Base64
 * of the PDF with the vault's current key and records the version in a JSON history. leer reverses
 * the same steps. revisar asks the server for the current version, stores it, and raises a
 * notification only when a previously known version changes. Both guardar and leer need
 * Cofre.llaveActual to return a key, and they zero that key afterwards.
 */
package com.zensarex.vaultia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import java.io.File
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Informes del creador de Vaultia: se guardan cifrados en el dispositivo,
 * con su historial en las preferencias, y se avisa con una notificación
 * cuando el servidor anuncia una versión nueva.
 */
object Creador {
    private const val ID_AVISO = 5260

    /** Color oro. */
    const val ORO = 0xFFB8860B.toInt()
    private fun getPrefs(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)

    /**
     * The server says it in the panel (social_novedades: equipo.estado "creador"), which Equipo.guardar
     * keeps; until a panel says so, revisar does nothing.
     */
    fun es(c: Context) = Equipo.estado(c) == "creador"
    fun poner(c: Context, si: Boolean) { getPrefs(c).edit().putString("equipo_estado", if (si) "creador" else "").apply() }
    fun ultima(c: Context) = getPrefs(c).getString("creador_ultima", "") ?: ""

    /** Los tipos de documento y su título. */
    val DOCS = mapOf(
        "vaultia" to "Informe detallado de Vaultia",
        "apps" to "Informe por aplicación",
        "estudio" to "Estudio del proyecto",
    )

    private fun carpeta(c: Context) = File(c.filesDir, "informes").apply { mkdirs() }
    /**
     * Every character except digits and dots is stripped from the version, so "v1.2" and "1.2"
     * both map to "vaultia_1.2.vf".
     */
    private fun archivo(c: Context, v: String) =
        File(carpeta(c), "vaultia_${v.replace(Regex("[^0-9.]"), "")}.vf")

    /** La lista de lo guardado en el dispositivo, más nuevo primero: {v, t, titulo}. */
    fun historial(c: Context): List<JSONObject> = try {
        // If the stored JSON is malformed or an element is not an object, the result is an empty
        // list rather than an error.
        val a = JSONArray(getPrefs(c).getString("creador_informes", "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }
    } catch (_: Exception) { emptyList() }

    fun guardado(c: Context, v: String) = archivo(c, v).exists()

    /** Cifra el PDF, lo guarda como "vaultia_<v>.vf" y lo apunta en el historial (máximo 40). */
    fun guardar(c: Context, v: String, titulo: String, pdf: ByteArray): Boolean {
        // Without a current key nothing is written and the result is false.
        val key = Cofre.llaveActual() ?: return false
        try {
            val blob = Cripto.cifrarDatos(key, Base64.encodeToString(pdf, Base64.NO_WRAP))
            Cripto.escribirSeguro(archivo(c, v), blob)
        } catch (_: Exception) { return false } finally { key.fill(0) }
        // Any earlier entry with the same version is dropped first, so saving the same version
        // again updates it instead of duplicating it.
        val items = historial(c).filterNot { it.optString("v") == v }.toMutableList()
        items.add(0, JSONObject().put("v", v).put("t", System.currentTimeMillis()).put("titulo", titulo))
        // The list is sorted with Actualizacion.masNueva so that the newest version comes first,
        // and then it is cut to 40 entries. Equal versions keep their relative order because the
        // sort is stable.
        getPrefs(c).edit().putString("creador_informes",
            JSONArray(items.sortedWith { x, y ->
                val vx = x.optString("v"); val vy = y.optString("v")
                when { Actualizacion.masNueva(vx, vy) -> -1
                       Actualizacion.masNueva(vy, vx) -> 1
                       else -> 0 }
            }.take(40))
                .toString()).apply()
        return true
    }

    fun leer(c: Context, v: String): ByteArray? {
        // A missing file returns null before the key is fetched.
        val f = archivo(c, v); if (!f.exists()) return null
        val key = Cofre.llaveActual() ?: return null
        // This decrypts and then Base64-decodes, the reverse of guardar. Any failure gives null.
        return try { Base64.decode(Cripto.descifrarDatos(key, f.readBytes()), Base64.NO_WRAP) }
        catch (_: Exception) { null } finally { key.fill(0) }
    }

    /**
     * Comprueba si la cuenta sigue siendo la del creador y guarda la última
     * versión anunciada. Si cambia respecto a una ya conocida, notifica el
     * informe nuevo; la primera vez no avisa.
     */
    fun revisar(c: Context) {
        if (!es(c)) return
        val r = try { Servidor.llamar(c, "social_creador") } catch (_: Exception) { return }
        // A 403 clears the creador flag, so every later revisar returns at once.
        if (r.codigo == 403) { poner(c, false); return }
        if (r.codigo != 200) return
        val v = r.datos!!.optString("version")
        // An empty version leaves the stored values untouched.
        if (v.isEmpty()) return
        val anterior = ultima(c)
        // The new version is saved before the comparison, so the next call compares against this
        // one.
        getPrefs(c).edit().putString("creador_ultima", v)
            .putString("creador_novedad", r.datos.optString("novedad")).apply()
        // There is no notification the first time a version is seen (nothing stored yet) or when
        // the version has not changed.
        if (anterior.isEmpty() || anterior == v) return

        val nm = c.getSystemService(NotificationManager::class.java)!!
        // The channel is created only if it does not already exist.
        if (nm.getNotificationChannel("creador") == null)
            nm.createNotificationChannel(NotificationChannel("creador", "Creador de Vaultia",
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "El informe de cada versión nueva" })
        r.datos.optJSONArray("horas")
        val euros = r.datos.optJSONArray("coste")
        // Only the non-empty parts are joined with " · ", for example "Nuevo panel · 12 versiones
        // · 2.600 €–3.100 €".
        val cuerpo = listOf(
            r.datos.optString("novedad"),
            "${r.datos.optInt("versiones")} versiones",
            if (euros != null) "${tasEuros(euros.optLong(0))}–${tasEuros(euros.optLong(1))}" else ""
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        // A fixed ID means a newer report notification replaces the earlier one instead of
        // stacking.
        nm.notify(ID_AVISO, Notification.Builder(c, "creador")
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setContentTitle("📊 Informe de Vaultia $v listo").setContentText(cuerpo)
            .setColor(0xFF2E7D32.toInt()).setAutoCancel(true)
            .setContentIntent(Widgets.abrir(c, "informe", 7450))
            .addAction(Notification.Action.Builder(null, "Descargar", Widgets.abrir(c, "informe", 7451)).build())
            .addAction(Notification.Action.Builder(null, "Compartir", Widgets.abrir(c, "informe_compartir", 7452)).build())
            .build())
    }

    /** Euros con puntos de millar, como "2.600 €". */
    fun tasEuros(n: Long): String =
        "%,d €".format(Locale("es", "ES"), n).replace(',', '.')

}
