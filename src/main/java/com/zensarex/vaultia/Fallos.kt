package com.zensarex.vaultia

import android.content.Context
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Registro propio de errores (diferido).
 *
 * Guarda el síntoma (qué se rompió): clases, pila, lugar, versión de la app,
 * versión de Android y modelo del equipo.
 *
 * Dos entradas:
 *  - instalar(): handler global de cualquier cosa no capturada (un crash).
 *  - anotar(): para los errores "caseros" que atrapamos a propósito.
 *
 * La lista se guarda local y se manda al servidor con enviar(). Si el envío
 * falla, se queda guardada.
 *
 * Anti-bucle: los errores se agrupan por "firma".
 *  - crashes (fatal): SIEMPRE se guardan.
 *  - caseros (no fatal): un mismo error se deduplica — máximo 1 anotación por
 *    firma cada 60 s; las repeticiones solo cuentan.
 *  El tope total se queda en 40 (los más recientes). Al enviar conserva las
 *  veces que se sumaron mientras subía.
 */
object Fallos {

    /**
     * Preferences file name. The list is stored under the key "lista" as one JSON array string,
     * which anotar, pendientes and enviar each read and rewrite as a whole.
     */
    private const val PREF = "vaultia_fallos"
    /**
     * Cap on stored entries. When the list grows past it, the oldest entries at the front of the
     * array are dropped and the last 40 are kept.
     */
    private const val MAX = 40

    // deduplicación de errores caseros: última vez vista (ms) y repeticiones en
    // ventana por firma. Memoria del proceso (no importa perderlo con el proceso).
    private val ultimaVez = ConcurrentHashMap<String, Long>()
    /**
     * Per-signature count of non-fatal occurrences suppressed inside the 60 s window. The count is
     * folded into "veces" on the next occurrence that gets recorded, and the key is removed at
     * that point.
     */
    private val sinGuardar = ConcurrentHashMap<String, Int>()
    /**
     * Set by instalar. anotar returns early while this is null, so instalar must run before any
     * error can be recorded.
     */
    @Volatile private var app: Context? = null

    fun instalar(c: Context) {
        app = c.applicationContext
        // The previous handler is kept so it can be chained. Otherwise installing this one would
        // replace the system behaviour for uncaught exceptions.
        val anterior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // capturar el crash y, igual, dejar que Android lo maneje como siempre
            try { anotar(e, fatal = true) } catch (_: Throwable) {}
            // Forwarding lets the platform still handle the crash after it is recorded. If there
            // was no previous handler, nothing further happens here.
            if (anterior != null) anterior.uncaughtException(t, e)
        }
    }

    /** ¿Está en la cadena de causas un fallo de red, una cancelación o una
     *  interrupción? Eso es ruido, no un fallo de Vaultia. */
    private fun ruido(e: Throwable?): Boolean {
        var c = e
        while (c != null) {
            val n = c::class.java.name
            // Matching is by class name along the whole chain. For example, a
            // java.net.SocketTimeoutException wrapped in a RuntimeException still counts as noise,
            // because the loop reaches the cause.
            if (n.startsWith("java.net.") ||
                n.startsWith("javax.net.ssl.") ||
                n == "java.io.InterruptedIOException" ||
                n == "java.io.EOFException" ||
                n.endsWith("CancellationException") ||
                n == "java.lang.InterruptedException") return true
            c = c.cause
        }
        return false
    }

    /** Una línea de la pila al estilo Java (at pkg.Clase.metodo(Archivo.kt:12)). */
    private fun linea(f: StackTraceElement): String {
        // Follows the location format of Throwable.printStackTrace, so the lines read like a
        // standard Java trace.
        val loc = when {
            f.isNativeMethod -> "Native Method"
            f.fileName == null -> "Unknown Source"
            else -> "${f.fileName}:${f.lineNumber}"
        }
        return "at ${f.className}.${f.methodName}($loc)"
    }

    /** Pila para el reporte: hasta 4 niveles de causa, recortada a 3800 caracteres. */
    private fun pila(e: Throwable): String {
        val out = StringBuilder()
        var c: Throwable? = e
        var nivel = 0
        // Output is bounded to at most 4 levels of 22 frames each. Each level after the first gets
        // a "Caused by" header, and a level longer than 22 frames gets a "... N more" line.
        while (c != null && nivel < 4) {
            if (nivel > 0) out.append("Caused by: ").append(c::class.java.name).append('\n')
            val fr = c.stackTrace.toList()
            fr.take(22).forEach { out.append(linea(it)).append('\n') }
            if (fr.size > 22) out.append("... ${fr.size - 22} more\n")
            val sig = c.cause
            // A throwable whose cause is itself would otherwise repeat until the level limit.
            c = if (sig === c) null else sig   // anti bucle de causa circular
            nivel++
        }
        // The cut is by character count, so the last line may end mid-frame.
        return out.toString().take(3800)
    }

    /** La causa raíz (bajando hasta 6 niveles por la cadena) — donde nació el fallo. */
    private fun raiz(e: Throwable): Throwable {
        var c = e
        var n = 0
        // Follows causes for up to 6 hops and stops at a self-cause. For A caused by B caused by
        // C, it returns C.
        while (c.cause != null && c.cause !== c && n < 6) { c = c.cause!!; n++ }
        return c
    }

    /** Primer frame nuestro (com.zensarex.vaultia) en la raíz o en el fallo:
     *  "Archivo.kt:12 metodo()". */
    private fun donde(e: Throwable): String {
        // Frames of the root cause are searched first, then those of the outer throwable. If no
        // frame belongs to the package, the result is an empty string.
        val fr = (raiz(e).stackTrace.asSequence() + e.stackTrace.asSequence())
            .firstOrNull { it.className.startsWith("com.zensarex.vaultia") }
            ?: return ""
        return "${fr.fileName ?: "?"}:${fr.lineNumber} ${fr.methodName}()"
    }

    /**
     * Never throws. Fatal calls skip both the noise filter and the 60 s dedup window.
     */
    fun anotar(e: Throwable, fatal: Boolean = false) {
        try {
            // ruido de red: no es nuestro, no se anota (salvo que fuera un crash)
            if (!fatal && ruido(e)) return
            // Without the context from instalar there is nowhere to store the entry, so nothing is
            // recorded.
            val ctx = app ?: return
            val clase = e::class.java.name
            val rz = raiz(e)
            val causa = if (rz === e) null else rz::class.java.name
            val cadena = clase + (causa?.let { " ← $it" } ?: "")
            val pila = pila(e)
            val lugar = donde(e)
            // firma = QUÉ se rompió: cadena de clases + primeras líneas de la pila
            val firma = cadena + "|" + pila.lineSequence().take(6).joinToString("|")
            val ahora = System.currentTimeMillis()

            // caseros: deduplicar. Un mismo error se anota a lo sumo 1 vez por
            // minuto; las veces intermedias solo suben el contador.
            if (!fatal) {
                // Example: an error recorded at t=0 s repeats at 10 s and 30 s; both only raise
                // sinGuardar to 2. At 65 s it is recorded again with acumuladas = 2.
                val ultima = ultimaVez[firma] ?: 0L
                if (ahora - ultima < 60_000L) {
                    sinGuardar.merge(firma, 1) { a, b -> a + b }
                    return
                }
            }
            // Fatal occurrences also restart the window for their signature.
            ultimaVez[firma] = ahora
            val acumuladas = sinGuardar.remove(firma) ?: 0

            // Locking on the object serializes the read-modify-write of the stored list. enviar
            // takes the same lock when it reads and prunes the list.
            synchronized(this) {
                val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                // An unreadable stored value starts a fresh list, and the old entries are
                // overwritten on save.
                val arr = try { JSONArray(sp.getString("lista", "[]")) } catch (_: Exception) { JSONArray() }
                // agrupar: si ya existe la misma firma, sumar la repetición
                var hallado = false
                var i = 0
                while (i < arr.length()) {
                    val o = arr.optJSONObject(i)
                    if (o != null && o.optString("firma") == firma) {
                        // Example: stored veces 3 with acumuladas 2 becomes 3 + 1 + 2 = 6. The
                        // timestamp moves to now, but the other details keep the values from the
                        // first occurrence.
                        o.put("veces", o.optInt("veces", 1) + 1 + acumuladas)
                        o.put("cuando", ahora / 1000)
                        // Once any occurrence of a signature was fatal, the entry stays marked
                        // fatal.
                        if (fatal) o.put("fatal", true)
                        hallado = true
                        break
                    }
                    i++
                }
                if (!hallado) {
                    val o = JSONObject()
                        .put("firma", firma)
                        .put("clase", clase.take(120))
                        .put("pila", (if (causa != null) "Caused by: $causa\n" else "") + pila)
                        .put("donde", lugar)
                        .put("fatal", fatal)
                        .put("veces", 1 + acumuladas)
                        .put("cuando", ahora / 1000)
                    var ver = ""
                    // If the version lookup fails, the version is stored as an empty string.
                    try { ver = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Exception) {}
                    o.put("version", ver)
                        .put("android", Build.VERSION.SDK_INT)
                        .put("modelo", "${Build.MANUFACTURER} ${Build.MODEL}".take(60))
                    arr.put(o)
                }
                var final = arr
                if (final.length() > MAX) {
                    // Example: with 41 entries, index 0 is discarded and indices 1 to 40 are kept.
                    val tail = (0 until final.length()).map { final.get(it) }.takeLast(MAX)
                    final = JSONArray(tail)
                }
                // crash: escribir a disco AHORA (commit). Si el proceso muere
                // enseguida, el fallo igual queda guardado para el próximo envío.
                val editor = sp.edit().putString("lista", final.toString())
                // commit writes synchronously before the handler chains on and the process dies.
                // apply writes in the background, which is enough for non-fatal entries.
                if (fatal) editor.commit() else editor.apply()
            }
        } catch (_: Throwable) { /* el registro nunca debe tirar nada */ }
    }

    /** Cuántos errores guardados esperan salir. */
    fun pendientes(c: Context): Int {
        // A corrupt or unreadable list reports 0 pending.
        return try {
            val sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            JSONArray(sp.getString("lista", "[]")).length()
        } catch (_: Exception) { 0 }
    }

    /**
     * Sube los guardados. Si el servidor responde 200, quita de la cola lo que
     * se mandó.
     */
    @Throws(JSONException::class)
    fun enviar(c: Context) {
        val sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Snapshot taken under the lock. The network call then runs outside it, so anotar is not
        // blocked during the upload.
        val arr = synchronized(this) {
            try { JSONArray(sp.getString("lista", "[]")) } catch (_: Exception) { JSONArray() }
        }
        if (arr.length() == 0) return
        // se manda sin la firma
        val salida = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The copy is made through a string so that removing "firma" leaves arr intact. arr is
            // still needed afterwards to match entries by signature.
            val copia = JSONObject(o.toString()).also { it.remove("firma") }
            salida.put(copia)
        }
        val r = try {
            // Any exception returns with the stored list untouched. A non-200 response also leaves
            // it unchanged.
            Servidor.llamar(c, "fallos_enviar", JSONObject().put("fallos", salida))
        } catch (_: Exception) { return } // si falla: queda guardado
        // 200 → se vacía lo que se mandó (sin perder fallos nuevos que se hayan
        // anotado mientras tanto).
        if (r.codigo == 200) {
            // The list is re-read under the lock because anotar may have added entries or raised
            // counts while the upload was in flight.
            synchronized(this) {
                val ahora = try { JSONArray(sp.getString("lista", "[]")) } catch (_: Exception) { JSONArray() }
                // Borrar por FIRMA, no por posición: si se siguen anotando
                // fallos mientras este envío vuela, los nuevos no tienen firma
                // de los enviados y sobreviven a la próxima tanda.
                val enviados = (0 until arr.length())
                    .mapNotNull { arr.optJSONObject(it)?.optString("firma") }
                    .toSet()
                val resto = JSONArray()
                for (i in 0 until ahora.length()) {
                    val o = ahora.optJSONObject(i) ?: continue
                    val firma = o.optString("firma")
                    if (firma !in enviados) {
                        resto.put(o)
                        continue
                    }
                    // mandado, pero las ocurrencias que SUMARON MIENTRAS volaba
                    // el envío (la copia guardada trae más veces que la mandada)
                    // siguen pendientes: conservar solo el delta
                    val mandada = (0 until arr.length())
                        .mapNotNull { arr.optJSONObject(it) }
                        .firstOrNull { it.optString("firma") == firma }
                    // Only the delta is kept. Example: sent with veces 5 and now stored with 8, it
                    // stays with veces 3. If the counts are equal, the entry is dropped.
                    if (mandada != null && o.optInt("veces") > mandada.optInt("veces")) {
                        resto.put(o.put("veces", o.optInt("veces") - mandada.optInt("veces")))
                    }
                }
                // The pruned list replaces the stored one asynchronously. Entries that were not in
                // the snapshot remain for the next upload.
                sp.edit().putString("lista", resto.toString()).apply()
            }
        }
    }
}
