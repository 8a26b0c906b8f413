/*
 * Keeps the automatic on-phone backup settings in private shared preferences: the on/off flag, the
 * chosen folder's tree Uri, the time of the last success and the last error text. The flow runs
 * from elegirCarpeta, which opens the system folder picker, to carpetaElegida, which gets the
 * picker result from the activity, and to ponerClave, which stores the password. On every launch
 * alAbrir asks tocaHacer and, if due, runs hacer on a background thread. hacer encrypts
 * Cofre.paraCopia with that password, writes a new timestamped document through DocumentsContract,
 * then limpiar deletes older files with the same prefix. alAbrir also shows a reminder dialog at
 * most once every 30 days after a first success.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Copia automática en una carpeta del propio móvil. La app REVISA al
 *  abrirse: si toca y hay carpeta + clave de copia, escribe un archivo
 *  nuevo y borra los viejos de su rollo, dejando las 3 últimas. La clave
 *  de la copia se guarda en el móvil (Cofre.localPut) y en adelante se
 *  usa sola. Solo se guarda la copia cifrada. */
object Almacen {
    private const val PREFS = "almacen"
    private const val QUEDAN = 3                 // copias que se conservan
    private const val PREFIJO = "Vaultia-copia-auto-"
    /**
     * Request code for startActivityForResult; the activity must hand the result with this code to
     * carpetaElegida.
     */
    const val ELEGIR_CARPETA = 61

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun activa(c: Context): Boolean = prefs(c).getBoolean("movil", false)
    fun poner(c: Context, si: Boolean) { prefs(c).edit().putBoolean("movil", si).apply() }
    fun carpeta(c: Context): Uri? = prefs(c).getString("carpeta", null)?.let { Uri.parse(it) }
    /**
     * Epoch milliseconds of the last successful copy; 0 means none yet, so tocaHacer is true as
     * soon as the other conditions hold.
     */
    fun ultima(c: Context): Long = prefs(c).getLong("ultima", 0)
    /**
     * Empty after a success or after choosing a new folder.
     */
    fun error(c: Context): String = prefs(c).getString("error", "") ?: ""
    fun hayClave(): Boolean = Cofre.localGet("copia_movil_clave").isNotEmpty()

    /** Ruta legible de la carpeta elegida (lo que sigue a ':' en su id). */
    fun nombreCarpeta(c: Context): String {
        val uri = carpeta(c) ?: return "sin elegir"
        return try {
            val rel = DocumentsContract.getTreeDocumentId(uri) // primary:Documentos/Vaultia
            val p = rel.substringAfter(':')
            // Without a colon, substringAfter returns the whole id; an empty remainder or any
            // exception gives the generic label.
            if (p.isEmpty()) "carpeta elegida" else p
        } catch (_: Exception) { "carpeta elegida" }
    }

    // ---------- Carpeta ----------

    fun elegirCarpeta(a: Activity) {
        // If no app handles the picker, the catch shows a dialog instead of crashing.
        try {
            a.startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), ELEGIR_CARPETA)
        } catch (e: Exception) {
            AlertDialog.Builder(a).setMessage("Este móvil no deja elegir carpetas.")
                .setPositiveButton("Vale", null).show()
        }
    }

    /** Recoge la carpeta elegida (permiso persistente) y borra el error anterior. */
    fun carpetaElegida(c: Context, u: Uri?) {
        u ?: return
        try {
            // Makes the grant last across restarts; if it fails, the error is only logged and the
            // Uri is still saved, so a later hacer can end in the SecurityException message.
            c.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION
                or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } catch (e: Exception) { Fallos.anotar(e) }
        prefs(c).edit().putString("carpeta", u.toString()).putString("error", "").apply()
    }

    /** Guarda la clave de la copia automática. */
    fun ponerClave(c: Context, k: String) { Cofre.localPut(c, "copia_movil_clave", k) }

    // ---------- Automática al abrir ----------

    /** ¿Toca guardar ahora? (activa + carpeta + clave + pasó 1 día desde la última). */
    fun tocaHacer(c: Context): Boolean =
        activa(c) && carpeta(c) != null && hayClave() &&
            System.currentTimeMillis() - ultima(c) > 24L * 3600 * 1000

    /** Hace la copia ahora. Escribe un archivo nuevo y recorta el rollo a
     *  las últimas QUEDAN. Anota el resultado y devuelve null si va, o el error. */
    fun hacer(c: Context): String? {
        val arbol = carpeta(c) ?: return "Elige primero la carpeta."
        val k = Cofre.localGet("copia_movil_clave")
        if (k.isEmpty()) return "Pon primero la contraseña de la copia."
        // Folder and key are checked first, so their messages take priority over the lock message.
        if (!Cofre.abierto) return "Desbloquea Vaultia."
        val fallo = try {
            val bytes = Cripto.cifrarCopia(Cofre.paraCopia().toString(), k)
            // Locale.US keeps the digits ASCII, so names sort by time in limpiar; two copies in
            // the same minute ask for the same name.
            val nombre = PREFIJO + SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US)
                .format(Date()) + ".vaultia"
            // Uri of the tree's root document, used as the parent for createDocument.
            val doc = DocumentsContract.buildDocumentUriUsingTree(
                arbol, DocumentsContract.getTreeDocumentId(arbol))
            val nuevo = DocumentsContract.createDocument(
                c.contentResolver, doc, "application/octet-stream", nombre)
                ?: throw Exception("no se ha podido crear el archivo")
            // A null stream throws NullPointerException, which ends in the generic "No se ha
            // podido guardar" message.
            c.contentResolver.openOutputStream(nuevo, "wt")!!.use { it.write(bytes) }
            bytes.fill(0)
            // Cleanup runs only after the new file is written, so the new copy is one of the
            // QUEDAN kept.
            limpiar(c, arbol)
            null
        } catch (se: SecurityException) {
            "Vaultia ya no tiene permiso en esa carpeta: elígela otra vez."
        } catch (e: Exception) { "No se ha podido guardar: ${e.message ?: e}" }
        // Only a success moves ultima, so after a failure tocaHacer stays true and the next launch
        // retries; the error text is always overwritten.
        val ed = prefs(c).edit()
        if (fallo == null) ed.putLong("ultima", System.currentTimeMillis())
        ed.putString("error", fallo ?: "")
        ed.apply()
        return fallo
    }

    /** Borra las copias viejas de su rollo: deja las QUEDAN más recientes
     *  (el nombre lleva la fecha, así "más reciente" = nombre descendente). */
    private fun limpiar(c: Context, arbol: Uri) {
        // Lists only the direct children of the tree root; subfolders are not searched.
        val hijos = DocumentsContract.buildChildDocumentsUriUsingTree(
            arbol, DocumentsContract.getTreeDocumentId(arbol))
        val lista = mutableListOf<Pair<String, String>>() // (docId, nombre)
        c.contentResolver.query(hijos, arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cur ->
            while (cur.moveToNext()) {
                val id = cur.getString(0)
                val nombre = cur.getString(1) ?: continue
                // Only names with the prefix count, so other files in the folder are never
                // deleted.
                if (nombre.startsWith(PREFIJO)) lista += id to nombre
            }
        }
        // With five copies, the descending sort puts the newest first and drop(3) leaves the two
        // oldest to delete; a failed delete is logged and the loop goes on.
        lista.sortedByDescending { it.second }.drop(QUEDAN).forEach { (id, _) ->
            try {
                DocumentsContract.deleteDocument(c.contentResolver,
                    DocumentsContract.buildDocumentUriUsingTree(arbol, id))
            } catch (e: Exception) { Fallos.anotar(e) }
        }
    }

    // ---------- Recordatorio manual (cada 30 días) ----------

    /** Si toca, lanza en un hilo la copia automática y comprueba el
     *  recordatorio manual (cada 30 días). Llamar al abrir la app. */
    fun alAbrir(a: Activity) {
        // Application context, because hacer runs on a thread that can outlive the activity.
        val c = a.applicationContext
        // Not awaited: the reminder check below reads ultima before this copy updates it.
        if (tocaHacer(c)) Thread { hacer(c) }.start()
        val p = prefs(c)
        // Reminders start only after at least one successful copy.
        if (!activa(c) || ultima(c) <= 0) return
        val ahora = System.currentTimeMillis()
        if (ahora - p.getLong("recordado", 0) <= 30L * 86400 * 1000) return
        // Stamped before the first-time check, so the first eligible launch only starts the 30-day
        // count and the dialog can appear on a launch more than 30 days later.
        p.edit().putLong("recordado", ahora).apply()
        if (p.getLong("recordado_primero", 0) == 0L) {
            p.edit().putLong("recordado_primero", ahora).apply() // 1a vez: solo fecha
            return
        }
        AlertDialog.Builder(a)
            .setTitle("📱 Tu copia está solo en este móvil")
            .setMessage("Si pierdes el móvil o se rompe, la copia se pierde con él. Pásala de vez " +
                "en cuando al ordenador, a un pendrive o a la tarjeta SD." +
                "\n\nCarpeta: ${nombreCarpeta(c)}")
            .setPositiveButton("Entendido", null)
            .show()
    }
}
