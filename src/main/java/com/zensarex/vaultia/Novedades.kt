/*
 * Keeps a list of release notes, each version with a title, a summary, bullet points and optional
 * action cards, fetched from a server as JSON and kept in memory and in the private "vaultia"
 * preferences. cargar downloads the JSON on a background thread, but only when the cached copy is
 * stale, and saves the raw text and the time of the download. todas and ultima read from memory
 * first and fall back to the saved text. marcarVista and sinVer use the latest version to decide
 * whether the user still has notes to read. diapositivas turns the latest version into cards, and
 * abrir sends a card's action to the screen it names.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Novedades de lanzamiento (estilo "Qué hay de nuevo"). Los datos vienen del servidor
 * (api-novedades-vaultia.php) y se cachean; si no hay red, se usan los cargados.
 * Pantalla: [NovedadesActivity] (lista).
 */
object Novedades {

    private val URL_NOVEDADES get() = Servidor.red("https://servidor.example/api-novedades-vaultia.php")

    /**
     * Una palabra/botón del resumen que, al pulsarla, abre una parte de la app.
     * [accion] lleva uno de los valores que entiende [abrir] (p. ej. chats, estados, nuevo_estado,
     * opciones, agenda); cualquier otro abre las novedades.
     */
    class Tarjeta(val icono: String, val titulo: String, val texto: String, val accion: String, val color: Int)

    /**
     * Una versión con lo que trae en el resumen ([resumen] + [puntos]) y, opcional,
     * [tarjetas]: el resumen hecho a base de botones que abren secciones de la app.
     */
    class Version(val version: String, val fecha: String, val titulo: String,
                  val resumen: String, val puntos: List<String>, val tarjetas: List<Tarjeta>)

    /**
     * Parsed list shared by every caller. It stays null until todas or a successful cargar fills
     * it, and is volatile because cargar writes it from a worker thread while the UI reads it.
     */
    @Volatile private var lista: List<Version>? = null

    /**
     * Degradado de las tarjetas del resumen: cada pareja es el color inicial y final,
     * y se rota entre 6 tonos.
     */
    val COLORES: List<Pair<Int, Int>> = listOf(
        0xFF1B5E20L to 0xFF43A047L,   // verde
        0xFF0D47A1L to 0xFF42A5F5L,   // azul
        0xFF6A1B9AL to 0xFFAB47BCL,   // morado
        0xFFBF360CL to 0xFFFF8A65L,   // naranja
        0xFF00695CL to 0xFF26A69AL,   // verde azulado
        0xFF37474FL to 0xFF78909CL    // gris azulado
    ).map { it.first.toInt() to it.second.toInt() }

    /** Fondo de la tarjeta [i] (rota la paleta). */
    fun fondo(i: Int, radio: Float = 0f) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR, intArrayOf(COLORES[Math.floorMod(i, COLORES.size)].first, COLORES[Math.floorMod(i, COLORES.size)].second)
    ).apply { cornerRadius = radio }

    /**
     * The same preferences file holds the raw JSON ("novedades_json"), the download time
     * ("novedades_en") and the last version seen ("novedades_vista").
     */
    private fun sp(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)

    fun todas(c: Context): List<Version> {
        // Once the list is in memory it is returned as is, even when it is empty, so the
        // preferences are read at most once until cargar replaces it.
        lista?.let { return it }
        // When nothing has been saved yet or the text is corrupt, the JSON constructor throws and
        // the result is an empty list instead of an error.
        val leidas = try { leer(JSONObject(sp(c).getString("novedades_json", "") ?: "")) } catch (e: Exception) { emptyList() }
        lista = leidas
        return leidas
    }

    /** La versión más reciente (la primera de la lista). */
    fun ultima(c: Context): Version? = todas(c).firstOrNull()

    private fun leer(o: JSONObject): List<Version> {
        // A missing "novedades" array gives no versions. Missing text fields become empty strings
        // through optString.
        val arr = o.optJSONArray("novedades") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val n = arr.getJSONObject(i)
            val puntos = n.optJSONArray("puntos") ?: JSONArray()
            val tars = n.optJSONArray("tarjetas") ?: JSONArray()
            Version(
                version = n.optString("version"),
                fecha = n.optString("fecha"),
                titulo = n.optString("titulo"),
                resumen = n.optString("resumen"),
                puntos = (0 until puntos.length()).map { p -> puntos.optString(p) },
                tarjetas = (0 until tars.length()).map { t ->
                    val x = tars.getJSONObject(t)
                    // A card with no "color" gets 0 from optInt.
                    Tarjeta(x.optString("icono"), x.optString("titulo"), x.optString("texto"), x.optString("accion"), x.optInt("color"))
                }
            )
        }
    }

    /**
     * Pide la lista al servidor (síncrono — llámalo en un hilo).
     * Antes de pedir, revisa el caché: solo llama al servidor si pasaron 30 minutos o más desde
     * la última carga (o si aún no hay nada en memoria), salvo que se fuerce. Si falla la red,
     * queda lo cargado.
     */
    fun cargar(c: Context, forzar: Boolean = false) {
        val ahora = System.currentTimeMillis()
        // The window is 30 × 60 000 = 1 800 000 ms. For example, a download saved 29 minutes ago
        // is still fresh and no request is made, unless forzar is true or lista is still null.
        val obsoleto = forzar || (ahora - sp(c).getLong("novedades_en", 0L)) >= 30 * 60_000L || lista == null
        if (!obsoleto) return
        try {
            val conn = (URL(URL_NOVEDADES).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 10000; useCaches = false
            }
            // A non-success HTTP status makes inputStream throw, and the catch below then leaves
            // the current data in place.
            val texto = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val leidas = leer(JSONObject(texto))
            // Only a non-empty parse replaces the list and the saved copy, and the timestamp is
            // written only then. An empty reply therefore keeps the old notes, and the next call
            // tries again.
            if (leidas.isNotEmpty()) {
                lista = leidas
                sp(c).edit().putString("novedades_json", texto).putLong("novedades_en", ahora).apply()
            }
        } catch (e: Exception) { /* sin red: se queda lo cargado hasta ahora */ }
    }

    fun vista(c: Context): String = sp(c).getString("novedades_vista", "") ?: ""
    /**
     * Nothing is recorded when no version is known.
     */
    fun marcarVista(c: Context) { ultima(c)?.let { sp(c).edit().putString("novedades_vista", it.version).apply() } }

    /** ¿La última versión conocida es más nueva que la que ya vio? */
    fun sinVer(c: Context): Boolean {
        // With no versions loaded there is nothing unseen, so the answer is false.
        val v = ultima(c)?.version ?: return false
        // An empty stored value means the user has never marked a version as seen. The outcome
        // then depends on how Actualizacion.masNueva treats an empty second argument.
        return Actualizacion.masNueva(v, vista(c))
    }

    /** Diapositivas del aviso: las tarjetas del resumen; si no trae, una con el resumen. */
    fun diapositivas(c: Context): List<Pair<Version, Tarjeta>> {
        val v = ultima(c) ?: return emptyList()
        // Each card is paired with its version so the slide can show the version's data. Without
        // cards, one slide is made from the title and summary, and its "novedades" action opens
        // the notes list.
        return if (v.tarjetas.isNotEmpty()) v.tarjetas.map { v to it }
        else listOf(v to Tarjeta("✨", v.titulo, v.resumen, "novedades", 0))
    }

    /** Abre la sección que indica una tarjeta del resumen. */
    fun abrir(a: Activity, accion: String) {
        // Unknown actions fall through to the notes screen. Guarded actions do nothing at all when
        // the role check fails, with no fallback screen.
        when (accion) {
            "chats" -> a.startActivity(Intent(a, ChatsActivity::class.java))
            "estados" -> a.startActivity(Intent(a, ChatsActivity::class.java).putExtra("pestana", 1))
            "nuevo_estado" -> a.startActivity(Intent(a, EstadoNuevoActivity::class.java))
            "tiempo" -> a.startActivity(Intent(a, if (Tiempo.activo(a)) TiempoActivity::class.java else OpcionesActivity::class.java))
            "opciones" -> a.startActivity(Intent(a, OpcionesActivity::class.java))
            "agenda" -> a.startActivity(Intent(a, AgendaActivity::class.java))
            "empleo" -> a.startActivity(Intent(a, EmpleoActivity::class.java))
            "trabajo" -> a.startActivity(Intent(a, if (Trabajo.activo(a)) TrabajoActivity::class.java else OpcionesActivity::class.java))
            "croquis" -> a.startActivity(Intent(a, CroquisActivity::class.java))
            "mesas" -> a.startActivity(Intent(a, MesasActivity::class.java))
            "creador" -> if (Creador.es(a)) a.startActivity(Intent(a, CreadorActivity::class.java))
            "admin_equipo" -> if (Creador.es(a)) a.startActivity(Intent(a, EquipoActivity::class.java))
            "admin_servidor" -> if (Creador.es(a) || Equipo.es(a)) a.startActivity(Intent(a, ServidorActivity::class.java))
            "admin_denuncias" -> if (Creador.es(a) || Equipo.es(a)) a.startActivity(Intent(a, DenunciasActivity::class.java))
            "admin_fallos" -> if (Creador.es(a) || Equipo.es(a)) a.startActivity(Intent(a, FallosActivity::class.java))
            "informe", "informe_compartir" -> if (Creador.es(a))
                // Both report actions open the same screen. Only "informe_compartir" sets the
                // "compartir" extra to true.
                a.startActivity(Intent(a, InformeActivity::class.java).putExtra("doc", "vaultia").putExtra("compartir", accion == "informe_compartir"))
            "jugar" -> MaquinaMenu.menu(a)
            "admin_revisar" -> if (Creador.es(a)) a.startActivity(Intent(a, RevisarEquipoActivity::class.java))
            "admin_equipo_resumen" -> if (Creador.es(a)) a.startActivity(Intent(a, ResumenEquipoActivity::class.java))
            else -> a.startActivity(Intent(a, NovedadesActivity::class.java))
        }
    }

    /** ¿Hay una versión publicada más nueva que la instalada? */
    fun hayVersionNueva(c: Context): Boolean {
        val pub = Actualizacion.versionPublicada(c)
        // An empty published version is rejected before comparing, so nothing is offered until
        // that value is known.
        return pub.isNotEmpty() && Actualizacion.masNueva(pub, Actualizacion.versionActual(c))
    }

    /** "yyyy-MM-dd" → "d MMM yyyy" en español; si no se puede leer, devuelve [f] tal cual. */
    fun fecha(f: String): String = try {
        // Parsing uses Locale.ROOT so the numeric pattern does not depend on the device language.
        // Text that cannot be parsed throws ParseException, which is caught below.
        val d = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(f)!!
        // The output shows the day without a leading zero and a Spanish short month name.
        SimpleDateFormat("d MMM yyyy", Locale("es", "ES")).format(d)
    } catch (e: Exception) {
        // Any failure returns the input unchanged, so a badly formed date is still shown.
        f
    }
}
