/*
 * Packs a saved sketch for the chat either as an editable JSON copy with its photos embedded in
 * base64, or as one flat JPEG, and turns a received package back into a picture or a stored
 * sketch. On sending, elegir builds the picker, enviar runs paquete once on a worker thread and
 * uploads the same file to every chosen conversation. On receiving, imagenRecibida renders the
 * JSON for the bubble, while abrirCopia relies on guardar to store a separate copy before opening
 * it. imagen is the shared renderer for both directions, and Croquis.fotosCache is the state the
 * receiving side fills before rendering.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Compartir croquis dentro del chat.
 *
 *  · Como COPIA editable: el JSON del croquis viaja completo (elementos, proporción,
 *    cuadrícula) con sus fotos embebidas en base64.
 *  · Como IMAGEN: el croquis entero pintado en un JPEG.
 */

object CroquisChat {

    /** Nº de acotaciones de un croquis. */
    fun cotas(o: JSONObject): Int {
        // A sketch with no "el" array counts as having zero dimensions, not as an error.
        val a = o.optJSONArray("el") ?: return 0
        var n = 0
        // Only elements whose "k" equals "cota" count; a null entry gives a null kind, so it is
        // skipped without failing.
        for (i in 0 until a.length()) if (a.optJSONObject(i)?.optString("k") == "cota") n++
        return n
    }

    /**
     * El croquis ENTERO como imagen (fondo + elementos + cuadrícula), con el lado mayor
     * de [lado] px. Si no se da [fotoRecibida], se usa la foto de fondo guardada.
     */
    fun imagen(c: Context, o: JSONObject, lado: Int = 1600, fotoRecibida: Bitmap? = null): Bitmap {
        // Falls back to a 1000×1400 sheet with no elements when these keys are missing, so a bare
        // object still renders a blank page.
        val elementos = o.optJSONArray("el") ?: JSONArray()
        val dw = o.optDouble("w", 1000.0).toFloat()
        var dh = o.optDouble("h", 1400.0).toFloat()
        // A photo passed by the caller wins over the stored "foto" id; an empty id means no
        // background at all.
        val fon = fotoRecibida ?: o.optString("foto").takeIf { it.isNotEmpty() }
            ?.let { Croquis.foto(c, it, lado) }
        // Called with the whole element array before painting, so that photo elements have their
        // images ready for Croquis.pintar.
        Croquis.cargarFotos(c, elementos)
        // Sin foto de fondo, la hoja se recorta a la altura de lo dibujado
        // (80 de margen, 400 como mínimo).
        if (fon == null) {
            var yMax = 0f
            for (i in 0 until elementos.length()) {
                // Point arrays are flat x,y pairs, so starting at index 1 and stepping by 2 reads
                // only the y values; elements without "p" are skipped.
                val pu = elementos.optJSONObject(i)?.optJSONArray("p") ?: continue
                var j = 1
                while (j < pu.length()) { yMax = max(yMax, pu.optDouble(j).toFloat()); j += 2 }
            }
            // Example: the default height of 1400 with the lowest point at y=600 gives min(1400,
            // 680) = 680, which stays above 400; with no points at all yMax is 0 and the sheet
            // becomes 400 high.
            dh = max(min(dh, yMax + 80f), 400f)
        }
        // The larger side of the sheet is scaled to lado. With the default lado of 1600, a
        // 1000×680 sheet gives a scale of 1.6 and a 1600×1088 bitmap; coerceAtLeast(1) keeps a
        // degenerate size from reaching createBitmap as zero.
        val escala = lado / dw.coerceAtLeast(dh)
        val bmp = Bitmap.createBitmap(
            (dw * escala).toInt().coerceAtLeast(1), (dh * escala).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // The grid is drawn only when there is no background photo, even if "cuadricula" is set,
        // and it also switches the fill colour.
        val cuadro = fon == null && o.optBoolean("cuadricula")
        canvas.drawColor(if (cuadro) 0xFFFAFDFF.toInt() else 0xFFFFFFFF.toInt())
        fon?.let { canvas.drawBitmap(it, null, RectF(0f, 0f, dw * escala, dh * escala), Paint(Paint.FILTER_BITMAP_FLAG)) }
        // A grid spacing of 0 tells pintar to draw no grid; the sheet size in drawing units is
        // passed alongside the scale.
        Croquis.pintar(canvas, elementos, escala, if (cuadro) 40f else 0f, dw, dh)
        return bmp
    }

    /**
     * Compresses into memory and returns the bytes; the caller decides whether they go to a file
     * or to base64.
     */
    private fun jpeg(b: Bitmap, calidad: Int): ByteArray =
        ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, calidad, it) }.toByteArray()

    /** Miniatura de la vista previa, como JPEG en base64. */
    private fun mini(c: Context, o: JSONObject): String =
        Cripto.b64(jpeg(Croquis.miniatura(c, o, 420), 65))

    /**
     * Construye lo que viaja: si [editable], el JSON del croquis con sus FOTOS dentro
     * (en base64), para poder abrirlo y modificarlo en el otro lado; si no, el croquis
     * entero como JPEG. Devuelve la cabecera del mensaje y el archivo a subir.
     */
    @Throws(IOException::class, JSONException::class)
    fun paquete(c: Context, o: JSONObject, editable: Boolean): Pair<JSONObject, File> {
        // Both kinds of package are written into the social cache folder, which is created on
        // demand.
        val dir = Social.cache(c).apply { mkdirs() }
        if (!editable) {
            val g = imagen(c, o)
            // Names the file after nanoTime, so two sends prepared in a row do not overwrite each
            // other's file.
            val f = File(dir, "envio_${System.nanoTime()}.jpg")
            f.writeBytes(jpeg(g, 88))
            // miniatura de 360 px de ancho para el bocadillo
            val mini = Bitmap.createScaledBitmap(g, 360, (360f * g.height / g.width).toInt().coerceAtLeast(1), true)
            val m = ByteArrayOutputStream().also { mini.compress(Bitmap.CompressFormat.JPEG, 60, it) }.toByteArray()
            // The header is a "foto" message carrying a 360 px wide preview and the real size.
            // Example: 1600×1088 gives a preview of 360×244, since 360·1088/1600 = 244.8 is
            // truncated.
            return JSONObject().put("t", "foto").put("mini", Cripto.b64(m)).put("ancho", g.width).put("alto", g.height)
                .put("txt", "✏️ ${o.optString("titulo").ifEmpty { "Croquis" }}") to f
        }
        // Only the drawing fields are copied, with the same defaults imagen uses, so local-only
        // keys of the stored sketch do not travel.
        val solo = JSONObject()
            .put("titulo", o.optString("titulo"))
            .put("carpeta", o.optString("carpeta"))
            .put("w", o.optDouble("w", 1000.0)).put("h", o.optDouble("h", 1400.0))
            .put("el", o.optJSONArray("el") ?: JSONArray())
            .put("cuadricula", o.optBoolean("cuadricula"))
            .put("cuadro_cm", o.optInt("cuadro_cm", 10))
            .put("ajustar", o.optBoolean("ajustar"))
        // The background is sent as its JPEG bytes, not as a local id, because the id means
        // nothing on the other device; an unreadable photo is silently left out.
        o.optString("foto").takeIf { it.isNotEmpty() }?.let { id ->
            Fotos.jpeg(c, id)?.let { solo.put("foto", Cripto.b64(it)) }
        }
        // Element photos go into a map from the local id to base64, which guardar on the receiving
        // side uses to remap ids.
        val fotos = JSONObject()
        for (id in Croquis.fotosDe(o.optJSONArray("el") ?: JSONArray())) {
            Fotos.jpeg(c, id)?.let { fotos.put(id, Cripto.b64(it)) }
        }
        // The "fotos" key is omitted when no element photo could be read.
        if (fotos.length() > 0) solo.put("fotos", fotos)
        val f = File(dir, "envio_${System.nanoTime()}.json")
        f.writeText(solo.toString())
        // The editable header carries the title, dimension count, a background flag and a small
        // preview, so the bubble can be drawn without downloading the file.
        return JSONObject().put("t", "croquis")
            .put("tit", o.optString("titulo").ifEmpty { "Croquis" })
            .put("cotas", cotas(o)).put("foto", o.optString("foto").isNotEmpty())
            .put("mini", mini(c, o)) to f
    }

    /**
     * Manda un croquis a cada conversación de [destinos] en segundo plano. [listo] recibe
     * cuántos envíos salieron bien y el último error; un 401 expulsa la sesión.
     */
    fun enviar(a: Activity, destinos: List<Int>, o: JSONObject, editable: Boolean, listo: (Int, String?) -> Unit) {
        val app = a.applicationContext
        // Runs off the UI thread because it renders, compresses and does network calls; all
        // results go back through runOnUiThread.
        Thread {
            var listos = 0; var error: String? = null
            // A failure to build the package is not rethrown; it ends as the generic error below
            // and nothing is sent.
            val paquete = try { paquete(app, o, editable) } catch (e: Exception) { null }
            if (paquete != null) {
                for (cv in destinos) {
                    try {
                        // Each destination gets its own fresh 32-byte key and its own upload of
                        // the same file, so no key is shared between conversations.
                        val clave = Cripto.bytes(32)
                        val envelope = Social.subirArchivo(app, paquete.second, clave) {}
                        val r = Social.enviar(app, cv, emptyList(), paquete.first, clave, envelope)
                        // The key bytes are zeroed once the message has been sent with it.
                        clave.fill(0)
                        // Only 201 counts as delivered; 401 stops the loop at once, while other
                        // codes record the server's "error" text and move on to the next
                        // destination.
                        if (r.codigo == 201) listos++
                        else if (r.codigo == 401) { error = "401"; break }
                        else error = r.datos.optString("error", "Error ${r.codigo}")
                    } catch (e: Exception) { error = e.message ?: "Sin conexión." }
                }
                // The temporary package file is removed after the last destination, whatever the
                // outcomes.
                paquete.second.delete()
            } else error = "No se ha podido preparar el croquis."
            a.runOnUiThread {
                // A 401 expels the session instead of calling listo, so the callback never sees
                // that code.
                if (error == "401") Sync.expulsar(app) else listo(listos, error)
            }
        }.start()
    }

    /** El JSON recibido pintado a un JPEG en [destino], para que la burbuja muestre el
     *  croquis. Las fotos embebidas se dejan en la caché de [Croquis]. */
    @Throws(IOException::class, JSONException::class)
    fun imagenRecibida(c: Context, f: File, destino: File) {
        // Expects the editable JSON produced by paquete.
        val obj = JSONObject(f.readText())
        val foto = obj.optString("foto").takeIf { it.isNotEmpty() }
            ?.let { Cripto.deb64(it) }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Removing the base64 background keeps imagen from treating the raw string as a stored
        // photo id; the decoded bitmap, if any, is passed in directly.
        obj.remove("foto")
        // Embedded element photos are decoded into Croquis.fotosCache under the sender's ids
        // before rendering; undecodable entries are skipped.
        obj.optJSONObject("fotos")?.let { bag ->
            for (id in bag.keys()) {
                val b = Cripto.deb64(bag.optString(id))
                BitmapFactory.decodeByteArray(b, 0, b.size)?.let { Croquis.fotosCache[id] = it }
            }
        }
        // Rendered at 1800 px on the longer side and saved at quality 90 for the bubble.
        val g = imagen(c, obj, 1800, foto)
        destino.writeBytes(jpeg(g, 90))
    }

    /**
     * Guarda el croquis recibido en la caja como croquis APARTE, con sus fotos embebidas.
     * null si la caja está cerrada o el archivo no se puede leer.
     */
    fun guardar(c: Context, f: File): JSONObject? {
        // Nothing can be stored while the vault is closed; callers treat null as "cannot open".
        if (!Cofre.abierto) return null
        return try {
            val o = JSONObject(f.readText())
            // Builds a new item rather than reusing the received object, filling in default title
            // and folder when they are empty.
            val solo = JSONObject()
                .put("tipo", "croquis").put("agenda", "")
                .put("titulo", o.optString("titulo").ifEmpty { "Croquis recibido" })
                .put("carpeta", o.optString("carpeta").ifEmpty { "trabajos" })
                .put("w", o.optDouble("w", 1000.0)).put("h", o.optDouble("h", 1400.0))
                .put("el", o.optJSONArray("el") ?: JSONArray())
                .put("cuadricula", o.optBoolean("cuadricula"))
                .put("cuadro_cm", o.optInt("cuadro_cm", 10))
                .put("ajustar", o.optBoolean("ajustar"))
            // The background is stored as a new local photo, and only its new id is kept.
            o.optString("foto").takeIf { it.isNotEmpty() }
                ?.let { Fotos.desdeJpeg(c, Cripto.deb64(it))?.let { id -> solo.put("foto", id) } }
            // las fotos de los elementos, con los ids ajenos reasignados a los guardados aquí
            o.optJSONObject("fotos")?.let { bag ->
                val nuevos = HashMap<String, String>()
                // Each sender id maps to the id Fotos.desdeJpeg returns here; photos that fail to
                // store get no entry.
                for (viejo in bag.keys()) {
                    Fotos.desdeJpeg(c, Cripto.deb64(bag.optString(viejo)))?.let { nuevos[viejo] = it }
                }
                val el = solo.getJSONArray("el")
                for (i in 0 until el.length()) {
                    val e = el.optJSONObject(i) ?: continue
                    // The continue inside the put argument skips elements whose old id has no new
                    // mapping, so they keep the sender's id.
                    if (e.optString("k") == "foto") e.put("f", nuevos[e.optString("f")] ?: continue)
                }
            }
            // Stored under "items" and then returned to the caller; any exception on the way,
            // including malformed JSON, yields null.
            Cofre.poner(c, "items", solo)
            solo
        } catch (e: Exception) {
            null
        }
    }

    /** Guarda la copia editable y la abre en el lienzo. */
    fun abrirCopia(a: Activity, f: File, conv: Int) {
        val c: Context = a
        // On failure the user gets a notice and no activity is started.
        val guardado = guardar(c, f) ?: run { a.aviso("No se ha podido", "Este croquis no se puede abrir."); return }
        a.startActivity(Intent(c, LienzoActivity::class.java)
            .putExtra("id", guardado.optString("id")).putExtra("conv", conv))
    }

    // ── Selector: qué croquis se manda y en qué modo ───────────────────

    fun elegir(a: Segura, conv: Int, enviado: () -> Unit) {
        // The list is read once when the picker opens; later changes are not reflected while it
        // stays open.
        val croquis = Croquis.todos()
        val c: Context = a
        val dlg = Dialog(c)
        val panel = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = c.fondo(TARJETA, 18)
            setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 14))
        }
        panel.addView(View(c).apply { background = c.fondo(0x33000000, 3) },
            LinearLayout.LayoutParams(dp(c, 40), dp(c, 4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(c, 10) })
        panel.addView(c.texto("✏️  TUS CROQUIS", 12.5f, 0xFF00897B.toInt(), true), c.lp(bot = 8))

        // The first sketch is preselected so Enviar works without a tap; it is null only when the
        // list is empty.
        var sel: JSONObject? = croquis.firstOrNull()
        val botones = ArrayList<Pair<JSONObject, View>>()
        // marca con borde la tarjeta del croquis elegido
        fun pintarSel() = botones.forEach { (o, v) ->
            v.background = c.fondo(0, 12, if (o === sel) 0xFF2E7D32.toInt() else 0x22000000).apply {
                if (o === sel) setStroke(dp(c, 3), 0xFF2E7D32.toInt())
            }
        }

        if (croquis.isEmpty()) {
            panel.addView(c.texto("Aún no tienes croquis. Haz uno nuevo y, cuando lo tengas, mándalo desde aquí o desde el propio croquis (⋮ › Enviar por el chat).", 13.5f, MUTE),
                c.lp(bot = 8))
        } else {
            val fila = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL }
            val lado = dp(c, 150)
            // At most 30 cards are shown, each with a preview 150 dp wide and 60% as tall,
            // stretched by FIT_XY.
            croquis.take(30).forEach { o ->
                val tarjeta = LinearLayout(c).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(c, 3), dp(c, 3), dp(c, 3), dp(c, 5))
                    addView(ImageView(c).apply {
                        scaleType = ImageView.ScaleType.FIT_XY
                        setImageBitmap(Croquis.miniatura(c, o, lado))
                    }, LinearLayout.LayoutParams(lado, (lado * 0.6f).toInt()))
                    val icono = if (o.optString("foto").isNotEmpty()) "📷 " else ""
                    addView(c.texto(icono + o.optString("titulo").ifEmpty { "Sin nombre" }, 12.5f, TEXTO, true).apply {
                        maxLines = 1
                        maxWidth = lado
                        setPadding(dp(c, 2), dp(c, 4), 0, 0)
                    })
                    // A tap only changes sel and redraws the borders; sending waits for the Enviar
                    // button.
                    setOnClickListener { sel = o; pintarSel() }
                }
                botones.add(o to tarjeta)
                fila.addView(tarjeta, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(c, 8) })
            }
            panel.addView(HorizontalScrollView(c).apply {
                isHorizontalScrollBarEnabled = false
                addView(fila)
            }, c.lp(bot = 6))
            // Called after all cards exist so the preselected one shows its border from the start.
            pintarSel()
        }

        // The switch starts on, so the editable copy is the default mode.
        val editaCopia = Switch(c).apply {
            text = "Que puedan abrirlo y editar una copia"; textSize = 14f; isChecked = true
            setTextColor(TEXTO)
        }
        // The switch is shown only when there is something to send, and Enviar is added under the
        // same condition.
        if (croquis.isNotEmpty()) panel.addView(editaCopia, c.lp(bot = 8))

        panel.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(botonClaro(c, "＋  Hacer uno nuevo") {
                dlg.dismiss()
                a.startActivity(Intent(c, CroquisActivity::class.java)
                    .putExtra("nuevo", true).putExtra("conv", conv))
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(c, 8) })
            if (croquis.isNotEmpty())
                addView(crearBoton(c, "💬  Enviar", 0xFF2E7D32.toInt()) {
                    // Guards against a null selection even though one is always set when this
                    // button exists.
                    val o = sel ?: return@crearBoton
                    dlg.dismiss()
                    Toast.makeText(c, "Enviando el croquis…", Toast.LENGTH_SHORT).show()
                    // Sends to the current conversation only; enviado runs when at least one send
                    // succeeded, otherwise the error or "Sin conexión." is shown.
                    enviar(a, listOf(conv), o, editaCopia.isChecked) { n, err ->
                        if (n == 0) a.aviso("No se ha enviado", err ?: "Sin conexión.") else enviado()
                    }
                }, LinearLayout.LayoutParams(0, -2, 1f))
        })

        dlg.setContentView(panel)
        // A transparent window background lets the rounded panel show; the sheet is
        // bottom-aligned, full width and raised 8 dp.
        dlg.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.BOTTOM); setLayout(-1, -2); attributes = attributes.apply { y = dp(c, 8) }
        }
        dlg.show()
    }

}
