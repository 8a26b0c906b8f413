package com.zensarex.vaultia

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

// Sincronizacion con la nube, en segundo plano, sin tocar la pantalla.
object Sync {

    // Quien quiera refrescar la pantalla cuando lleguen cambios de la nube al cofre se apunta a este gancho.
    @Volatile var alCambiar: (() -> Unit)? = null

    private val hilo = Handler(Looper.getMainLooper())
    private var programado: Runnable? = null
    @Volatile private var enCurso = false

    private fun prefs(c: Context) = c.getSharedPreferences("vaultia", 0)

    // Sello de la ultima sincronizacion correcta. Cero si nunca se sincronizo.
    fun ultima(c: Context): Long = prefs(c).getLong("sync_fecha", 0)

    // Que salio mal si la ultima vez no fue enteramente limpia.
    fun error(c: Context): String = prefs(c).getString("sync_error", "") ?: ""

    private fun seq(c: Context): Long = prefs(c).getLong("sync_seq", 0L)
    fun reiniciar(c: Context, seq: Long = 0L) =
        prefs(c).edit().putLong("sync_seq", seq).putLong("sync_fecha", 0L).apply()

    // Pide sincronizar dentro de un rato. Si ya habia una por venir, la adelanta o la retrasa: varios
    // cambios seguidos no abren varias conexiones, se juntan en una sola.
    fun programar(app: Context, retrasoMs: Long) {
        if (!Ajustes.copiaActiva(app) || Servidor.token(app) == null) return
        // Dropping the pending run restarts the wait, so a burst of changes ends in a single sync
        // after the last one.
        programado?.let { hilo.removeCallbacks(it) }
        // The timer runs on the main looper, but the sync itself goes to a new thread because it
        // uses the network.
        programado = Runnable { Thread { ejecutar(app) }.start() }.also {
            hilo.postDelayed(it, retrasoMs)
        }
    }

    // Una sincronizacion entera, en este momento. Sube los cambios propios y baja los ajenos. Corre en
    // un hilo -usa la red-, asi que no llames esto desde la pantalla principal. Devuelve el texto del
    // problema, o null si todo salio bien.
    fun ejecutar(app: Context): String? {
        // A sync already running or a closed vault is not an error: it returns null and no message
        // is saved.
        synchronized(this) {
            if (enCurso || !Cofre.abierto) return null
            if (Servidor.token(app) == null) return "No has entrado con tu cuenta."
            enCurso = true
        }
        var error: String? = null
        var aplico = false
        try {
            // Hasta treinta vueltas de 300 cambios; la llave se pide en cada vuelta y se borra al acabarla.
            for (vuelta in 0 until 30) {
                val llave = Cofre.llaveActual() ?: break
                val pendientes = Cofre.cambiosPendientes(300)
                val subir = JSONArray()
                for (c in pendientes) {
                    val o = JSONObject()
                        .put("rid", c.rid).put("clase", c.clase)
                        .put("cambiado", c.cambiado).put("borrado", c.borrado)
                    // Deleted records go up without "datos". Any other record must have json.
                    if (!c.borrado) o.put("datos", Cripto.cifrarRegistro(llave, c.rid, c.json!!))
                    subir.put(o)
                }
                val r = Servidor.llamar(app, "sync",
                    JSONObject().put("desde", seq(app)).put("cambios", subir))
                if (r.codigo == 401) {                     // otro movil entro: la cuenta queda fuera de aqui
                    // The key is wiped before leaving. The logout is posted to the main thread
                    // because it opens a screen.
                    llave.fill(0); hilo.post { expulsar(app) }; error = "Vaultia se ha abierto en otro móvil."; break
                }
                if (r.codigo != 200) { llave.fill(0); error = r.datos.optString("error", "Error ${r.codigo}"); break }

                Cofre.subidos(pendientes)
                val ajenos = r.datos.optJSONArray("registros") ?: JSONArray()
                for (i in 0 until ajenos.length()) {
                    val row = ajenos.getJSONObject(i); val rid = row.optString("rid")
                    if (row.optBoolean("borrado")) {
                        if (Cofre.aplicarRemoto(rid, row.optString("clase"), row.optLong("cambiado"), true, null)) aplico = true
                        continue
                    }
                    val json = try { JSONObject(Cripto.descifrarRegistro(llave, rid, row.optString("datos"))) }
                    catch (e: Exception) { continue }        // ajeno o corrupto: se salta, no tira abajo el resto
                    if (Cofre.aplicarRemoto(rid, row.optString("clase"), row.optLong("cambiado"), false, json)) aplico = true
                }
                llave.fill(0)
                // The seq moves forward only after this round's remote records are applied. If the
                // reply has no seq, the old one is kept.
                prefs(app).edit().putLong("sync_seq", r.datos.optLong("seq", seq(app))).apply()
                if (pendientes.isNotEmpty() || ajenos.length() > 0) Cofre.guardarLocal(app)
                // It stops when the server has no more and nothing local is waiting. Otherwise it
                // goes round again, up to 30 times.
                if (!r.datos.optBoolean("mas") && !Cofre.hayPendientes()) break
            }
        } catch (e: Exception) {
            // Any failure ends every round. The saved seq stays at the last finished round, so the
            // next run picks up from there.
            error = "Sin conexión. Se sincronizará más tarde."
        } finally {
            enCurso = false
        }
        // Se recuerda como quedo, en bueno o en malo.
        prefs(app).edit().putString("sync_error", error ?: "")
            .apply { if (error == null) putLong("sync_fecha", System.currentTimeMillis()) }.apply()
        // The hook runs on the main thread, and only if some remote change was applied.
        if (aplico) alCambiar?.let { aviso -> hilo.post { aviso() } }
        return error
    }

    // La cuenta se abrio en otro movil: se cierran la sesion y el cofre y se vuelve a la pantalla de entrada.
    fun expulsar(app: Context) {
        // A second 401 must not open the login screen again.
        if (Servidor.token(app) == null) return            // ya fuera, no empezar de nuevo
        Servidor.guardarToken(app, null); Cofre.cerrar()
        Avisos.cambiarLista(app, JSONArray())
        prefs(app).edit().putBoolean("expulsado", true).apply()
        // NEW_TASK is needed when starting from a non-activity Context. CLEAR_TASK drops the
        // screens behind it.
        app.startActivity(Intent(app, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    // Pide todo lo del usuario y lo monta como un cofre. Es una llamada aparte de la sincronizacion
    // normal: aqui no hay nada local que subir. Devuelve null si no llega ninguna agenda.
    fun descargarTodo(app: Context, llave: ByteArray): JSONObject? {
        val agendas = JSONArray(); val items = JSONArray()
        val borrados = JSONObject(); var seq = 0L; var hay = false
        for (vuelta in 0 until 200) {
            val r = Servidor.llamar(app, "sync", JSONObject().put("desde", seq).put("cambios", JSONArray()))
            if (r.codigo != 200) throw IllegalStateException(r.datos.optString("error", "Error ${r.codigo}"))
            val registros = r.datos.optJSONArray("registros") ?: JSONArray()
            for (i in 0 until registros.length()) {
                val o = registros.getJSONObject(i); val rid = o.optString("rid")
                if (o.optBoolean("borrado")) { borrados.put(rid, o.optLong("cambiado")); continue }
                val json = try { JSONObject(Cripto.descifrarRegistro(llave, rid, o.optString("datos"))) } catch (e: Exception) { continue }
                json.put("id", rid).put("cambiado", o.optLong("cambiado")); hay = true
                if (o.optString("clase") == "agenda") agendas.put(json) else items.put(json)
            }
            seq = r.datos.optLong("seq", seq)
            if (!r.datos.optBoolean("mas")) break
        }
        // It also returns null when no record could be decrypted, or when only deletions came
        // back.
        if (!hay || agendas.length() == 0) return null
        // This also clears sync_fecha, so the next normal sync only asks for what comes after this
        // seq.
        reiniciar(app, seq)                                // se parte del seq del servidor
        return JSONObject().put("v", 2).put("agendas", agendas).put("items", items)
            .put("borrados", borrados).put("pendientes", JSONObject())
    }
}
