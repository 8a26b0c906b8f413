/*
 * Builds the small views for statuses: a square avatar ring and a rounded preview box filled from
 * a status JSON. The box reads the "t" and "mini" keys that EstadoMedios writes. For text statuses
 * it also reads "txt", "fondo" and "letra", taking the background and font from Estados. Other
 * statuses get a decoded thumbnail with a corner badge.
 * pestanaEstados fills the statuses tab of the chat list (ChatsActivity with "pestana" = 1): my status,
 * the official ones and each contact's, with their rings.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import java.security.PrivateKey

/**
 * Vistas comunes de los estados: el anillo de un avatar y la miniatura de un
 * estado.
 */

/** El anillo con el que se pinta un avatar rodeado. */
fun Context.anillo(i: Avatar.Info, segs: List<Boolean>, tamDp: Int, mas: Boolean = false): AnilloVista {
    // tamDp is used for both sides, so the ring is always square.
    return AnilloVista(this, i, segs, mas).apply {
        layoutParams = LinearLayout.LayoutParams(dp(tamDp), dp(tamDp))
    }
}

/**
 * Una caja con esquinas suaves con el interior de un estado al tamaño
 * indicado: la miniatura cubriendo, el chip de ▶/GIF, o el fondo y la letra de
 * un texto. Los anchos y alturas van en dp.
 */
fun Context.previaEstado(j: JSONObject?, wDp: Int, hDp: Int, radioDp: Int = 12): FrameLayout {
    val caja = FrameLayout(this).also { f ->
        f.background = if (j != null && j.optString("t") == "texto")
            // Text statuses take their background from the stored "fondo" index. Everything else,
            // including a null JSON, gets one fixed rounded fill.
            Estados.fondo(j.optInt("fondo"), dp(radioDp).toFloat()) else fondo(this, 0xFF263238.toInt(), radioDp)
        // Clips children such as the thumbnail to the rounded background.
        f.clipToOutline = true
        f.layoutParams = LinearLayout.LayoutParams(dp(wDp), dp(hDp))
    }
    // A null JSON leaves just the empty box.
    if (j != null) {
        if (j.optString("t") == "texto") {
            val txt = j.optString("txt")
            // Tamaño menor en las cajas muy diminutas y tope de líneas.
            val txtVista = texto(this, txt, if (wDp < 60) 7f else 12f, 0xFFFFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER; typeface = Estados.letra(j.optInt("letra"))
                maxLines = 6; setPadding(dp(4), dp(4), dp(4), dp(4))
            }
            caja.addView(txtVista, FrameLayout.LayoutParams(-1, -1))
        } else {
            try {
                val bytes = Cripto.deb64(j.optString("mini"))
                // An empty or missing mini adds no image. Decoding errors go to Fallos.anotar and
                // leave the box plain.
                if (bytes.isNotEmpty()) {
                    val img = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP
                        setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) }
                    caja.addView(img, FrameLayout.LayoutParams(-1, -1))
                }
            } catch (e: Exception) { Fallos.anotar(e) }
            // Only "video" and "gif" get a badge. Photos and unknown types get none.
            val ico = when (j.optString("t")) { "video" -> "▶"; "gif" -> "GIF"; else -> "" }
            // Chip solo si la caja es generosa.
            if (ico.isNotEmpty() && wDp >= 60) {
                caja.addView(texto(this, ico, 11f, 0xFFFFFFFF.toInt(), true).apply {
                    background = fondo(this@previaEstado, 0x8C000000.toInt(), 6)
                    setPadding(dp(5), dp(1), dp(5), dp(1))
                }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
                    setMargins(0, dp(5), dp(5), 0)
                })
            }
        }
    }
    return caja
}


/**
 * La pestaña de los estados (Mensajes con `pestana` = 1): «Mi estado», los de Vaultia y, con su anillo,
 * los contactos con estados (los que tienen alguno sin ver primero; los silenciados, al final).
 */
fun Activity.pestanaEstados(c: LinearLayout) {
    val app = applicationContext
    Thread {
        val err = try { Estados.cargar(app) } catch (e: Exception) { "Sin conexión. Comprueba internet y vuelve a entrar." }
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            if (err == "401") return@runOnUiThread Sync.expulsar(app)
            c.removeAllViews()
            if (err != null) c.addView(texto(err, 14f, 0xFFB3261E.toInt()), lp(abajo = 8))
            fun fila(v: View, titulo: String, sub: String, abrir: Intent) = c.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(4), dp(8), dp(4), dp(8))
                addView(v)
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0)
                    addView(texto(titulo, 15.5f, TEXTO, true)); addView(texto(sub, 13f, MUTE))
                })
                setOnClickListener { startActivity(abrir) }
            })
            val mios = Estados.mios
            fila(anillo(Avatar.mio(), mios.map { it.visto }, 56, mas = true), "Mi estado",
                if (mios.isEmpty()) "Toca para publicar uno" else "${mios.size} ${if (mios.size == 1) "estado" else "estados"} · ${Estados.hace(mios.last().creado)}",
                Intent(this, if (mios.isEmpty()) EstadoNuevoActivity::class.java else MiEstadoActivity::class.java))
            fila(anilloLogo(56, Novedades.sinVer(this)), "Estados de Vaultia ✓", "Las novedades de Vaultia",
                Intent(this, EstadoVerActivity::class.java).putExtra("oficial", true))
            c.addView(seccion("Recientes"))
            if (Estados.otros.isEmpty()) c.addView(texto("Aún no hay estados de tus contactos: los ves aquí durante 24 horas.", 14f, MUTE))
            val silenciados = Estados.silenciados(this)
            Estados.otros.withIndex().sortedWith(compareBy({ it.value.m.cuenta in silenciados }, { !it.value.sinVer })).forEach { (i, p) ->
                fila(anillo(Avatar.de(p.m), p.estados.map { it.visto }, 56), p.m.nombre,
                    "@${p.m.alias} · ${Estados.hace(p.estados.last().creado)}",
                    Intent(this, EstadoVerActivity::class.java).putExtra("persona", i))
            }
        }
    }.start()
}
/*
 * Keeps this phone's view of statuses in shared volatile fields and moves them between the server,
 * the address-book keys and a file cache. cargar makes one blocking call and opens every envelope
 * with the private key from Social.llave. It drops entries that don't open and groups the other
 * authors' statuses into P, one per author. publicar draws a fresh 32-byte key and encrypts the
 * content to the recipients chosen by the privacy settings, plus this phone itself. bajar fetches
 * attachments into cacheDir and reuses them there, and olvidar zeroes the keys held in memory.
 */

/** Estados (historias) de Vaultia: estados de los contactos y estados propios.
 *
 *  Modelo:
 *   - La llave de cada estado va en un sobre por destinatario (incluido uno
 *     para mí), así que este móvil puede abrir también sus propios estados.
 *   - El contenido (texto o datos del adjunto) es JSON. Los adjuntos son los
 *     archivos de Social (`subirArchivo`/`bajarArchivo`).
 *   - Caché local de adjuntos en `cacheDir`, solo para no re-bajar cada
 *     apertura; se limpia al cargar.
 */
object Estados {

    /**
     * 90_000 ms is 90 seconds.
     */
    const val VIDEO_MAX_MS = 90_000L

    /** Un estado ya cargado y abierto (descifrado de su sobre para este móvil). */
    class E(
        val id: Long,
        val cuenta: Int,          // autor
        val creado: Long,
        val caduca: Long,
        val j: JSONObject?,       // null si no se pudo abrir el sobre
        val adjunto: Int,
        val partes: Int,
        val k: ByteArray?,        // llave del adjunto, o null si no se pudo abrir
        var visto: Boolean,       // ¿lo he visto yo?
        var reaccion: String,     // mi reacción guardada ("" si ninguna)
        var vistos: Int           // nº de contactos que lo han visto
    ) {
        /**
         * Reads key "t" of the opened content. It is empty when the envelope didn't open or the
         * key is missing, and archivo and resumen branch on it.
         */
        val tipo: String get() = j?.optString("t") ?: ""
    }

    class P(val m: Social.Miembro, val estados: List<E>) {
        /**
         * False for an empty list, but cargar never keeps an author with no readable statuses.
         */
        val sinVer: Boolean get() = estados.any { !it.visto }
    }

    /** Estados que HE publicado y estados de los demás, agrupados por autor. */
    @Volatile var mios: List<E> = emptyList()
    /**
     * One P per author, holding only statuses whose envelope opened.
     */
    @Volatile var otros: List<P> = emptyList()
    /**
     * Filled by cargar and empty until the first successful load, so destinatarios returns nobody
     * before that.
     */
    @Volatile var contactos: List<Social.Miembro> = emptyList()
    /**
     * Replaced by the server's list only when that list is non-empty.
     */
    @Volatile var reacciones: List<String> = listOf("❤️", "😂", "👏")
    /**
     * Zero means stale. cargar sets it, while publicar and olvidar reset it.
     */
    @Volatile var cargadoEn: Long = 0L

    /** Fondos (degradados) para los estados de texto, listos para pintar. */
    val FONDOS = listOf(
        0xFF2E7D32 to 0xFF66BB6A, 0xFF1565C0 to 0xFF42A5F5,
        0xFFAD1457 to 0xFFEC407A, 0xFFEF6C00 to 0xFFFFA726,
        0xFF6A1B9A to 0xFFAB47BC, 0xFF37474F to 0xFF78909C,
        0xFFC62828 to 0xFFEF5350
    ).map { it.first.toInt() to it.second.toInt() }

    /**
     * Both colours come from the same clamped index, so -3 gives the first gradient and 99 the
     * last.
     */
    fun fondo(i: Int, radio: Float = 0f) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR, intArrayOf(
            FONDOS[i.coerceIn(FONDOS.indices)].first,
            FONDOS[i.coerceIn(FONDOS.indices)].second)).apply { cornerRadius = radio }

    val LETRAS = listOf("Normal", "Clásica", "Máquina")
    /**
     * Indices follow LETRAS: 1 is serif, 2 is monospace, and 0 or any other value is the default
     * bold face.
     */
    fun letra(i: Int): Typeface = when (i) {
        1 -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        2 -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        else -> Typeface.DEFAULT_BOLD
    }

    // ── OPCIONES del emisor ───────────────────────────────────

    private fun prefs(c: Context) = c.getSharedPreferences(
        "vaultia", Context.MODE_PRIVATE)

    /** Avisos de estados activados (por defecto, sí). */
    fun activo(c: Context): Boolean = prefs(c).getBoolean("estados", true)
    fun poner(c: Context, v: Boolean) = prefs(c).edit().putBoolean("estados", v).apply()

    /** Cuentas con el sonido desactivado. */
    fun silenciados(c: Context): Set<Int> = (prefs(c).getStringSet(
        "estados_silencio", emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()
    /**
     * Rewrites the whole set, stored as strings because SharedPreferences only holds string sets.
     * Adding a present account or removing an absent one leaves it unchanged.
     */
    fun silenciar(c: Context, cuenta: Int, si: Boolean) {
        val s = silenciados(c).toMutableSet()
        if (si) s += cuenta else s -= cuenta
        prefs(c).edit().putStringSet("estados_silencio", s.map { "$it" }.toSet()).apply()
    }

    /** Privacidad del estado: TODOS / EXCEPTO / SOLO …  (0 / 1 / 2). Vive en
     *  este móvil. */
    fun quien(c: Context): Int = prefs(c).getInt("estados_quien", 0)
    fun quienLista(c: Context): Set<Int> = (prefs(c).getStringSet(
        "estados_lista", emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()
    /**
     * Mode and list go in one editor, so apply writes them together.
     */
    fun ponerQuien(c: Context, modo: Int, lista: Set<Int>) {
        prefs(c).edit().putInt("estados_quien", modo)
            .putStringSet("estados_lista", lista.map { "$it" }.toSet()).apply()
    }

    /** Los destinatarios reales con la privacidad aplicada. */
    fun destinatarios(c: Context): List<Social.Miembro> {
        // With mode 1 and list {5}, every contact except account 5 is kept, and with mode 2 only
        // account 5. Any other mode ignores the list, and mode 2 with an empty list yields nobody.
        val m = quien(c); val l = quienLista(c)
        return contactos.filter { when (m) {
            1 -> it.cuenta !in l; 2 -> it.cuenta in l; else -> true } }
    }

    /**
     * Key bytes are zeroed before the lists are dropped. contactos and reacciones are left as they
     * are.
     */
    fun olvidar() {
        // pone a cero las llaves de los adjuntos en memoria
        for (e in mios) e.k?.fill(0)
        for (p in otros) for (e in p.estados) e.k?.fill(0)
        mios = emptyList(); otros = emptyList(); cargadoEn = 0
    }

    // ── API con el servidor ───────────────────────────────────

    private fun lista(a: JSONArray?): List<JSONObject> =
        a?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
            ?: emptyList()

    /** Baja "mis estados" + "otros" y los abre con la llave de la agenda.
     *  Bloqueante; devuelve null o un mensaje. */
    fun cargar(c: Context): String? {
        // Social.yo is used below as the author id of my own statuses.
        if (Social.yo == 0) Social.prepararPerfil(c)   // perfil aún sin preparar
        val r = Servidor.llamar(c, "social_estados")
        // Unauthorised comes back as the literal "401", so callers can tell it apart from other
        // messages.
        if (r.codigo == 401) return "401"
        if (r.codigo != 200) return r.datos.optString("error", "Error ${r.codigo}")
        // The first item of the pair is the private key that opens every envelope, and publicar
        // uses the second as my public key.
        val yo = Social.llave(c, false) ?: return "La agenda está cerrada."
        val miPriv = yo.first ?: return "La agenda está cerrada."
        // Entries with j null did not open and are dropped here.
        mios = lista(r.datos.optJSONArray("mios")).map {
            cargarEstado(miPriv, it, Social.yo) }
            .filter { it.j != null }
        // Each element is a member object that carries its own "estados" array.
        otros = lista(r.datos.optJSONArray("otros")).map { j ->
            val m = Social.Miembro.de(j)
            P(m, lista(j.optJSONArray("estados")).map {
                cargarEstado(miPriv, it, m.cuenta) }.filter { it.j != null })
        }.filter { it.estados.isNotEmpty() }
        contactos = Social.Miembro.lista(r.datos.optJSONArray("contactos"))
        r.datos.optJSONArray("reacciones")?.let { arr ->
            if (arr.length() > 0) reacciones = (0 until arr.length())
                .map { arr.getString(it) }
        }
        // A missing array in the reply becomes an empty list through lista.
        cargadoEn = System.currentTimeMillis()
        limpiar(c)   // quita cachés de archivos antiguos
        return null
    }

    private fun cargarEstado(miPriv: PrivateKey, j: JSONObject, cuenta: Int): E {
        // The returned pair holds the attachment key first and the content second. A null pair
        // leaves both null in E, and missing fields reach it as "".
        val do_ = Social.abrirEstado(miPriv, cuenta,
            j.optString("clave_emisor"), j.optString("sobre"), j.optString("cuerpo"))
        return E(j.optLong("id"), cuenta, j.optLong("creado"),
            j.optLong("caduca"), do_?.second, j.optInt("adjunto"),
            j.optInt("partes"), do_?.first, j.optBoolean("visto"),
            j.optString("reaccion"), j.optInt("vistos"))
    }

    // ── Caché de archivos (cacheDir) + limpieza ───────────────

    private fun carpeta(c: Context) = File(c.cacheDir, "estados").apply { mkdirs() }

    /** Borra los archivos de caché modificados hace más de 26 h. */
    private fun limpiar(c: Context) {
        // 26 × 3_600_000 = 93_600_000 ms, judged by the file's modification time. If listFiles
        // returns null, nothing is deleted.
        val corte = System.currentTimeMillis() - 26 * 3_600_000L
        carpeta(c).listFiles()?.forEach { if (it.lastModified() < corte) it.delete() }
    }

    /** Ruta de caché del adjunto de un estado. */
    fun archivo(c: Context, e: E): File = File(carpeta(c),
        "e${e.id}." + when (e.tipo) { "video" -> "mp4"; "gif" -> "gif"; else -> "jpg" })

    /** Baja (o reutiliza) el archivo del estado. Lanza en error de red/llave. */
    fun bajar(c: Context, e: E, progreso: (Int) -> Unit = {}): File {
        // For example, id 42 of type "video" maps to e42.mp4. An existing file is returned without
        // needing the key.
        val f = archivo(c, e); if (f.exists()) return f
        // error throws IllegalStateException, which the caller must catch.
        val k = e.k ?: error("No se puede abrir este estado.")
        Social.bajarArchivo(c, e.adjunto, e.partes, k, f, progreso)
        return f
    }

    // ── Publicar y acciones ───────────────────────────────────

    /** Publica un estado: adjunto opcional (cifrado con su propia llave y
     *  subido como archivo de Social) + JSON de contenido cifrado a mis
     *  destinatarios y a mí mismo. Bloqueante. Devuelve null o mensaje. */
    fun publicar(c: Context, j: JSONObject, archivo: File?,
                 progreso: (Int) -> Unit): String? {
        val yo = Social.llave(c, false)?.second ?: return "La agenda está cerrada."
        // The same random key encrypts the attachment and is passed to cifrarEstado for the body.
        val bytes = Cripto.bytes(32)   // NINGUNA rama puede escapar sin poner a cero
        try {
            // Without a file, 0 is sent as the attachment.
            val adj = if (archivo != null)
                Social.subirArchivo(c, archivo, bytes, progreso) else 0
            // My own entry is appended last with my public key, so even an empty recipient list
            // still gets one envelope this phone can open.
            val dests = (destinatarios(c).map { it.cuenta to it.pub } + (Social.yo to yo))
            val (cuerpo, sobres) = Social.cifrarEstado(c, j, dests, bytes)
            val r = Servidor.llamar(c, "social_estado_nuevo", JSONObject()
                .put("cuerpo", cuerpo).put("sobres", sobres).put("adjunto", adj))
            if (r.codigo == 401) return "401"
            // Success here is 201, not 200.
            if (r.codigo != 201) return r.datos.optString("error", "Error ${r.codigo}")
            // Forces the next load to fetch again, so the new status appears.
            cargadoEn = 0   // la caché local queda caducada: relee al volver
            return null
        } finally {
            // The finally block runs on every return and exception. The caller's file is deleted
            // even on failure, so it must be a disposable copy.
            bytes.fill(0)   // borrado de la llave aunque falle la red
            archivo?.delete()   // borra el temporal también si falla
        }
    }

    /** Marca el estado como visto (y la reacción, si la hay), en un hilo
     *  propio y sin esperar la respuesta. */
    fun visto(c: Context, e: E, reaccion: String? = null) {
        // The application context keeps the thread from holding an Activity. Errors are swallowed,
        // and the local E.visto and E.reaccion are not changed here.
        val app = c.applicationContext
        Thread {
            try {
                Servidor.llamar(app, "social_estado_visto",
                    JSONObject().put("id", e.id).apply { if (reaccion != null) put("reaccion", reaccion) })
            } catch (ex: Exception) {
            }
        }.start()
    }

    /** Responde con un mensaje al estado de un contacto: abre el chat con
     *  quien lo publicó y envía el texto con una referencia al estado.
     *  Bloqueante; null o mensaje. */
    fun responder(c: Context, autor: Social.Miembro, e: E, txt: String): String? {
        // Only 200 counts as success when the chat is opened.
        val abrir = Servidor.llamar(c, "social_abrir", JSONObject().put("alias", autor.alias))
        if (abrir.codigo != 200) return abrir.datos.optString("error", "Error ${abrir.codigo}")
        val conv = abrir.datos.optInt("conv")
        // Checked after the chat is opened, so an unreadable status still opens the conversation
        // before failing.
        val cab = e.j ?: return "No se puede responder a este estado."
        // The reference carries the author, type, text cut to 140 characters and background index.
        // The thumbnail is added only when it is non-empty.
        val ref = JSONObject().put("de", autor.cuenta).put("t", cab.optString("t"))
            .put("txt", cab.optString("txt").take(140)).put("fondo", cab.optInt("fondo"))
            .apply { if (cab.optString("mini").isNotEmpty()) put("mini", cab.optString("mini")) }
        val r = Social.enviar(c, conv, emptyList(),
            JSONObject().put("t", "texto").put("txt", txt).put("estado", ref))
        // The message counts as sent only on 201.
        return if (r.codigo == 201) null else r.datos.optString("error", "Error ${r.codigo}")
    }

    /** Borra MI estado publicado y su copia en caché. */
    fun borrar(c: Context, e: E): String? {
        val r = Servidor.llamar(c, "social_estado_borrar", JSONObject().put("id", e.id))
        if (r.codigo != 200) return r.datos.optString("error", "Error ${r.codigo}")
        // The local list changes only after the server confirms. Deleting a cache file that
        // doesn't exist is harmless.
        mios = mios.filter { it.id != e.id }
        archivo(c, e).delete()
        return null
    }

    // ── Presentación ──────────────────────────────────────────

    fun hace(seg: Long): String {
        // seg is in epoch seconds. For example, d = 59 gives "ahora", 125 gives "hace 2 min" and
        // 7300 gives "hace 2 h". A future time makes d negative and gives "ahora", and there is no
        // unit larger than hours.
        val d = System.currentTimeMillis() / 1000 - seg
        return when {
            d < 60 -> "ahora"
            d < 3600 -> "hace ${d / 60} min"
            else -> "hace ${d / 3600} h"
        }
    }

    /** Línea corta de un estado para la lista de "mis estados". */
    fun resumen(j: JSONObject?): String = when (j?.optString("t")) {
        "foto" -> "📷 " + (j.optString("txt").ifEmpty { "Foto" })
        "video" -> "🎬 " + (j.optString("txt").ifEmpty { "Vídeo" })
        "gif" -> "🎞️ " + (j.optString("txt").ifEmpty { "GIF" })
        else -> j?.optString("txt") ?: ""
    }
}
