/*
 * Keeps the decrypted store in memory as one JSON object guarded by this object's lock, together
 * with a private copy of the data key. abrir must run first: it loads or creates the data,
 * migrates older versions, saves and schedules a sync, and until then reads return empty and
 * writes do nothing. Every local write stamps "cambiado", records the id in pendientes (plus a
 * tombstone in borrados for deletions), then saves encrypted and schedules a sync. The sync side
 * takes batches with cambiosPendientes, clears them with subidos and merges server changes with
 * aplicarRemoto, where the newer "cambiado" wins.
 */
package com.zensarex.vaultia

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * El cofre local. Toda la información vive dentro de UN ÚNICO archivo
 * (filesDir/vaultia.dat), cifrado con la llave de datos.
 *
 * Forma del contenido:
 * ```
 * {
 *   "v": 2,
 *   "agendas": [ { "id", "nombre", "color", "icono", "reservada",
 *                  "titulo_aviso", "cambiado" } ],
 *   "items":   [ { "id", "tipo", "agenda", "titulo", ..., "cambiado" } ],
 *   "pendientes": { "<id>": true },          // cambios locales aún sin subir
 *   "borrados":   { "<id>": <cambiado> }     // lápidas para la sincronización
 *   "local":      { "<clave>": "<valor>" }  // solo de este móvil (localPut): ni se sube ni va en la copia
 * }
 * ```
 * `pendientes`/`borrados` son el "changelog" por el que trabaja la sincronización.
 */
object Cofre {

    /**
     * Private copy of the data key; null whenever the store is closed.
     */
    private var llave: ByteArray? = null
    /**
     * Readable outside but only replaced here; the JSON it holds is mutable and shared with
     * callers.
     */
    var datos: JSONObject? = null; private set
    /** Agendas reservadas desbloqueadas en esta sesión. */
    val reservadasAbiertas = mutableSetOf<String>()

    /**
     * Open means both key and data are loaded; cerrar clears both together.
     */
    val abierto get() = llave != null && datos != null

    // --- Persistencia ----------------------------------------------------

    fun archivo(c: Context) = File(c.filesDir, "vaultia.dat")

    /** Abre el cofre (lo crea con las agendas iniciales si no existe) y programa la sincronización. */
    @Synchronized
    fun abrir(c: Context, llaveDatos: ByteArray) {
        val arch = archivo(c)
        // An existing file must decrypt with the given key; otherwise nuevos() starts a version 1
        // store, so the migration below marks its two default agendas as pending.
        val abierto = if (arch.exists()) JSONObject(Cripto.descifrarDatos(llaveDatos, arch.readBytes()))
        else nuevos()
        // Keeps its own copy, so cerrar can zero it without touching the caller's array.
        llave = llaveDatos.copyOf()
        datos = abierto
        reservadasAbiertas.clear()
        // Cofres anteriores a la v2: nada de lo existente tenía marca de
        // cambio, así que todo queda pendiente para la primera sincronización.
        if (abierto.optInt("v", 1) < 2) {
            // Every existing agenda and item id becomes pending; objects lacking a stamp get the
            // current time, which subidos and aplicarRemoto later compare against.
            val pend = JSONObject()
            for (obj in agendas() + items()) { pend.put(obj.optString("id"), true)
                if (!obj.has("cambiado")) obj.put("cambiado", System.currentTimeMillis()) }
            // Existing tombstones are kept, and setting v to 2 makes this migration run once.
            abierto.put("pendientes", pend).put("borrados", abierto.optJSONObject("borrados") ?: JSONObject())
                .put("v", 2)
            guardarLocal(c)
        } else guardarLocal(c)
        // Opening schedules with 1500, sooner than the 4000 used after ordinary edits.
        Sync.programar(c.applicationContext, 1500)
    }

    @Synchronized
    fun cerrar() {
        // Zero the key bytes before dropping the reference.
        llave?.fill(0)
        llave = null
        datos = null
        reservadasAbiertas.clear()
    }

    /**
     * Hands out a copy so callers cannot alter or wipe the held key.
     */
    @Synchronized
    fun llaveActual() = llave?.copyOf()

    private fun nuevos() = JSONObject().put("v", 1).put("items", JSONArray()).put(
        "agendas", JSONArray()
            .put(agendaNueva("Personal", 0xFF2E7D32.toInt(), "📅"))
            .put(agendaNueva("Trabajo", 0xFF2F6FB0.toInt(), "💼")),
    )

    /**
     * Each agenda gets a fresh random UUID; it has no cambiado until poner or the v1 migration
     * stamps it.
     */
    fun agendaNueva(nombre: String, color: Int, icono: String) = JSONObject()
        .put("id", UUID.randomUUID().toString()).put("nombre", nombre).put("color", color)
        .put("icono", icono).put("reservada", false).put("titulo_aviso", false)

    // --- Lectura ---------------------------------------------------------

    @Synchronized
    fun agendas(): List<JSONObject> = lista(datos?.optJSONArray("agendas"))
    fun agenda(id: String) = agendas().firstOrNull { it.optString("id") == id }

    @Synchronized
    fun items(tipo: String? = null, agenda: String? = null): List<JSONObject> =
        lista(datos?.optJSONArray("items")).filter {
            (tipo == null || it.optString("tipo") == tipo) &&
                (agenda == null || it.optString("agenda") == agenda)
        }

    fun item(id: String?) = items().firstOrNull { it.optString("id") == id }

    /**
     * Returns the stored objects themselves, not copies; editing them changes datos but adds
     * nothing to pendientes, which poner does.
     */
    private fun lista(a: JSONArray?): List<JSONObject> =
        (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }

    // --- Escritura (todas marcan el cambio para la sincronización) -------

    private fun pendientes(d: JSONObject) = d.optJSONObject("pendientes")
        ?: JSONObject().also { d.put("pendientes", it) }
    private fun borrados(d: JSONObject) = d.optJSONObject("borrados")
        ?: JSONObject().also { d.put("borrados", it) }

    /**
     * Rebuilds the array keeping order: entries with o's id are replaced by o in place, and o is
     * appended when none matched.
     */
    private fun sustituir(d: JSONObject, clave: String, o: JSONObject) {
        val a = d.optJSONArray(clave) ?: JSONArray()
        val nuevo = JSONArray()
        var hecho = false
        for (i in 0 until a.length()) {
            val viejo = a.getJSONObject(i)
            if (viejo.optString("id") == o.optString("id")) { nuevo.put(o); hecho = true }
            else nuevo.put(viejo)
        }
        if (!hecho) nuevo.put(o)
        d.put(clave, nuevo)
    }

    /**
     * Drops every entry with the id and returns the last one dropped, or null if none; a missing
     * array leaves d untouched.
     */
    private fun sacar(d: JSONObject, clave: String, id: String): JSONObject? {
        val a = d.optJSONArray(clave) ?: return null
        var quitado: JSONObject? = null
        val nuevo = JSONArray()
        for (i in 0 until a.length()) {
            val obj = a.getJSONObject(i)
            if (obj.optString("id") == id) quitado = obj else nuevo.put(obj)
        }
        d.put(clave, nuevo)
        return quitado
    }

    /** Crea o reemplaza un elemento (clave: "items" o "agendas"). */
    fun poner(c: Context, clave: String, o: JSONObject) {
        synchronized(this) {
            val d = datos ?: return
            // New objects get a UUID here, so callers may pass them without an id.
            if (!o.has("id")) o.put("id", UUID.randomUUID().toString())
            o.put("cambiado", System.currentTimeMillis())
            sustituir(d, clave, o)
            // Marking pending and clearing any tombstone means a recreated id is uploaded as live,
            // not as deleted.
            pendientes(d).put(o.optString("id"), true)
            borrados(d).remove(o.optString("id"))
        }
        // Saving runs outside the block; guardarLocal takes the lock again on its own.
        guardar(c)
    }

    /** Borra un elemento; los elementos de una agenda borrada van detrás de ella. */
    fun quitar(c: Context, clave: String, id: String) {
        synchronized(this) {
            val d = datos ?: return
            val ahora = System.currentTimeMillis()
            // The tombstone is written even when the id was not present.
            sacar(d, clave, id)
            marcarBorrado(d, ahora, id)
            // Deleting an agenda also removes and tombstones each of its items with the same
            // timestamp.
            if (clave == "agendas") items(agenda = id).forEach {
                sacar(d, "items", it.optString("id"))
                marcarBorrado(d, ahora, it.optString("id"))
            }
        }
        guardar(c)
    }

    private fun marcarBorrado(d: JSONObject, ahora: Long, id: String) {
        borrados(d).put(id, ahora)
        pendientes(d).put(id, true)
    }

    /**
     * With sincronizar false it only writes to disk and reschedules reminders.
     */
    fun guardar(c: Context, sincronizar: Boolean = true) {
        guardarLocal(c)
        if (sincronizar) Sync.programar(c.applicationContext, 4000)
    }

    /** Escribe el cofre cifrado y reprograma los avisos, sin programar la sincronización. */
    @Synchronized
    fun guardarLocal(c: Context) {
        // A closed store writes nothing.
        val ll = llave ?: return
        val d = datos ?: return
        // The whole store is serialized, encrypted with the key and rewritten to vaultia.dat on
        // every save.
        Cripto.escribirSeguro(archivo(c), Cripto.cifrarDatos(ll, d.toString()))
        Avisos.reprogramar(c.applicationContext, d)
    }

    /** Un dato solo de este móvil guardado en el cofre ("" si no está o está cerrado). */
    @Synchronized
    fun localGet(clave: String): String = datos?.optJSONObject("local")?.optString(clave) ?: ""
    /** Guarda un dato solo de este móvil: no se sincroniza ni va en la copia. */
    fun localPut(c: Context, clave: String, valor: String) {
        synchronized(this) {
            val d = datos ?: return
            (d.optJSONObject("local") ?: JSONObject().also { d.put("local", it) }).put(clave, valor)
        }
        guardarLocal(c)
    }
    /** El cofre para la copia en una carpeta: sin pendientes, borrados ni lo local. */
    @Synchronized
    fun paraCopia(): JSONObject = JSONObject(datos?.toString() ?: "{}").apply {
        remove("pendientes"); remove("borrados"); remove("local")
    }

    // --- Sincronización --------------------------------------------------

    class Cambio(val rid: String, val clase: String, val cambiado: Long,
                 val borrado: Boolean, val json: String?)

    /**
     * Builds at most max upload entries from pending ids, looking each up as an agenda before
     * trying items.
     */
    @Synchronized
    fun cambiosPendientes(max: Int): List<Cambio> {
        val d = datos ?: return emptyList()
        val pend = pendientes(d); val borr = borrados(d)
        val salida = mutableListOf<Cambio>()
        /**
         * Keys are copied to a list first because the loop may remove from pend while walking it.
         */
        for (rid in pend.keys().asSequence().toList()) {
            if (salida.size >= max) break
            val ag = agenda(rid)
            val it = if (ag == null) item(rid) else null
            when {
                ag != null -> salida.add(Cambio(rid, "agenda", ag.optLong("cambiado"), false, ag.toString()))
                it != null -> salida.add(Cambio(rid, "item", it.optLong("cambiado"), false, it.toString()))
                // Only ids with no live object fall back to their tombstone, sent with its
                // deletion time and no JSON; ids with neither are dropped from pend.
                borr.has(rid) -> salida.add(Cambio(rid, "item", borr.optLong(rid), true, null))
                else -> pend.remove(rid) // ni existe ni tiene lápida
            }
        }
        return salida
    }

    fun hayPendientes(): Boolean = synchronized(this) {
        (datos?.optJSONObject("pendientes")?.length() ?: 0) > 0
    }

    /** Número de elementos pendientes de subir. */
    fun numPendientes(): Int = synchronized(this) {
        datos?.optJSONObject("pendientes")?.length() ?: 0
    }

    /** Retira de pendientes cada cambio subido, salvo que en el ínterin
     *  se haya modificado otra vez localmente. */
    @Synchronized
    fun subidos(l: List<Cambio>) {
        // Compares each uploaded stamp with the current one instead of clearing every id blindly.
        val d = datos ?: return
        val pend = pendientes(d); val borr = borrados(d)
        for (cb in l) {
            val actual = if (cb.borrado) borr.optLong(cb.rid, -1L)
                else (agenda(cb.rid) ?: item(cb.rid))?.optLong("cambiado") ?: -1L
            // Example: uploaded with cambiado 1000, edited again at 1200 before this call, so 1200
            // differs and the id stays pending for the next batch; a vanished id reads -1 and also
            // stays.
            if (actual == cb.cambiado) pend.remove(cb.rid)
        }
    }

    /** Aplica un cambio del servidor; ignora el que no sea más reciente que lo local. */
    @Synchronized
    fun aplicarRemoto(rid: String, clase: String, cambiado: Long, borrado: Boolean,
                      obj: JSONObject?): Boolean {
        val d = datos ?: return false
        val borr = borrados(d)
        val clave = if (clase == "agenda" || (borrado && agenda(rid) != null)) "agendas" else "items"
        val actual = if (clave == "agendas") agenda(rid) else item(rid)
        // Local time comes from the live object, else its tombstone, else -1, so an unknown id
        // accepts any remote change stamped later.
        val fechaLocal = actual?.optLong("cambiado") ?: borr.optLong(rid, -1L)
        // Ties go to the local copy: local 1000 against remote 1000 returns false.
        if (fechaLocal >= cambiado) return false          // lo local manda
        if (borrado) {
            if (actual != null) sacar(d, clave, rid)
            // The remote deletion becomes the local tombstone and cancels any pending local
            // change; true only if something was actually removed.
            borr.put(rid, cambiado); pendientes(d).remove(rid)
            return actual != null
        }
        if (obj == null) return false
        // The id and the server's stamp are written into obj so later comparisons use the server
        // time.
        obj.put("id", rid).put("cambiado", cambiado)
        sustituir(d, clave, obj)
        // Clearing the tombstone and pending mark keeps this object out of the next upload batch.
        borr.remove(rid); pendientes(d).remove(rid)
        // Nothing is written to disk here; the change lives only in datos until a save runs.
        return true
    }
}
