package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast
import org.json.JSONObject

/**
 * Enlaces de invitación de un grupo: de un solo uso (caduca al entrar) o permanentes
 * (para muchas personas).
 */
class EnlacesActivity : Segura() {
    /**
     * Group id read from the "conv" extra; it is 0 when the extra is missing, and it is sent as-is
     * with both the list request and the create request.
     */
    private val conv by lazy { intent.getIntExtra("conv", 0) }
    private val titulo by lazy { intent.getStringExtra("titulo") ?: "Grupo" }
    /**
     * Last list reply, holding the "enlaces" array and the group's "con_clave" flag. Null means
     * not loaded yet, which makes construir fetch it again.
     */
    private var datos: JSONObject? = null
    override val rehacerAlVolver = false

    /**
     * Builds the screen in two passes. When datos is null it shows a loading text, asks
     * "social_enlaces" for this conv, stores the reply and calls itself again. When datos is set
     * it draws the lists. Annulling or creating a link replaces or clears datos and comes back
     * here.
     */
    override fun construir() {
        val c = this
        val root = pantalla(
            "Enlaces del grupo", titulo, conNav = true,
            boton = crearBoton(c, "🔗  Nuevo enlace de invitación", 0xFF6A1B9A.toInt()) { nuevo() },
        )
        val d = datos
        if (d == null) {
            root.addView(c.texto("Cargando…", 14f, MUTE))
            // The conv is passed as a "&conv=" query suffix and the JSON body is null.
            Empleo.llamar(this, "social_enlaces", null, "&conv=$conv") { r ->
                datos = r; construir()
            }
            // Stops here so nothing is drawn from missing data; the call from the callback does
            // the drawing.
            return
        }
        // A missing "enlaces" array gives a range of 0, so the list is empty and only the hint
        // below shows.
        val lista = (0 until (d.optJSONArray("enlaces")?.length() ?: 0))
            .map { d.getJSONArray("enlaces").getJSONObject(it) }
        // Only "activo" and "sin_usar" count as usable. Any other estado, including an unknown
        // one, ends up under used and annulled.
        val activos = lista.filter { it.optString("estado") in setOf("activo", "sin_usar") }
        // JSONObject does not override equals, so this removes exactly the instances chosen above.
        // For example, the estados activo, usado and anulado give one active link and two in
        // usados.
        val usados = lista - activos.toSet()

        // The explanatory hint appears only when there are no links at all, not when every link is
        // used.
        if (lista.isEmpty()) {
            root.addView(
                c.texto(
                    "Aún no hay enlaces. Crea uno de un solo uso para invitar a una " +
                            "persona, o uno permanente para muchas.", 14f, MUTE,
                ).apply { setPadding(dp(4), dp(8), dp(4), 0) })
        }
        if (activos.isNotEmpty()) {
            root.addView(c.texto("ACTIVOS", 12f, 0xFF6A1B9A.toInt(), true).apply {
                setPadding(dp(4), dp(6), 0, dp(6))
            })
            val tarjeta = tarjeta(this)
            activos.forEach { tarjeta.addView(fila(it)) }
            root.addView(tarjeta)
        }
        // Used and annulled links share one card, placed below the active card.
        if (usados.isNotEmpty()) {
            root.addView(seccion(this, "Usados y anulados"))
            val tarjeta = tarjeta(this)
            usados.forEach { tarjeta.addView(fila(it)) }
            root.addView(tarjeta)
        }
    }

    /** Una fila: tipo, token, estado y los botones de copiar / compartir / anular. */
    private fun fila(e: JSONObject): View {
        val c = this
        val bloque = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(8))
        }
        // Only tipo "uno" counts as single-use; every other tipo is shown as permanent.
        val esUnUso = e.optString("tipo") == "uno"
        val estado = e.optString("estado")
        // Any estado not listed falls to else and shows as a grey ANULADO badge. This matches how
        // construir groups it.
        val (etiqueta, color) = when (estado) {
            "activo" -> "ACTIVO" to 0xFF2E7D32.toInt()
            "sin_usar" -> "SIN USAR" to 0xFF1565C0.toInt()
            "usado" -> "USADO" to 0xFF90A4AE.toInt()
            else -> "ANULADO" to 0xFFB0BEC5.toInt()
        }
        bloque.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(c.texto(
                if (esUnUso) "1️⃣" else "♾️", 20f, TEXTO,
            ).apply { setPadding(0, 0, dp(10), 0) })
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                // The token is shown as a "/g/" path, with a lock appended when the link also asks
                // for the group password.
                addView(c.texto(
                    "/g/" + e.optString("token") +
                            if (e.optBoolean("con_clave")) " 🔒" else "",
                    14.5f, TEXTO, true,
                ).apply { typeface = Typeface.MONOSPACE })
                // The first matching case wins: usado, then anulado, then active links split by
                // type. The "usado" and "creado" times are stored in seconds and are multiplied by
                // 1000 into milliseconds before fechaHora.
                val info = when {
                    estado == "usado" -> "Un solo uso · @" + e.optString("usado_por") +
                        " entró el " + fechaHora(e.optLong("usado") * 1000)
                    // An annulled single-use link shows no count. An annulled permanent link still
                    // reports how many people joined through it.
                    estado == "anulado" ->
                        (if (esUnUso) "Un solo uso"
                         else "Permanente · " + e.optInt("usos") + " personas entraron") +
                        " · anulado"
                    esUnUso -> {
                        val para = e.optString("para")
                        "Un solo uso" + (if (para.isNotEmpty()) " · para $para" else "") +
                            " · creado el " + fechaHora(e.optLong("creado") * 1000)
                    }
                    else -> "Permanente · @" + e.optString("creador") + " · " +
                        (if (e.optInt("usos") == 1) "1 persona ha entrado"
                         else e.optInt("usos").toString() + " personas han entrado")
                }
                addView(c.texto(info, 12f, MUTE))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(Empleo.etiqueta(c, etiqueta, color))
        })
        // The copy, share and annul actions exist only for usable links, so used and annulled rows
        // are read-only.
        if (estado in setOf("activo", "sin_usar")) {
            bloque.addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(30), dp(6), 0, 0)
                addView(c.texto("📋 Copiar", 13f, 0xFF6A1B9A.toInt(), true).apply {
                    setPadding(0, 0, dp(16), 0)
                    setOnClickListener { copiar(e.optString("url")) }
                })
                addView(c.texto("📤 Compartir", 13f, 0xFF1B5E20.toInt(), true).apply {
                    setPadding(0, 0, dp(16), 0)
                    setOnClickListener { compartir(e) }
                })
                addView(c.texto("Anular", 13f, 0xFFB3261E.toInt(), true).apply {
                    setOnClickListener {
                        // Annulling asks for confirmation first and then sends only the link id.
                        // The reply is stored directly as datos and redrawn, so it is read with
                        // the same "enlaces" shape as the list reply.
                        this@EnlacesActivity.confirmar(
                            "Anular el enlace",
                            "Dejará de valer para entrar. Los que ya entraron siguen dentro.",
                            "Anular",
                        ) {
                            Empleo.llamar(
                                this@EnlacesActivity, "social_enlace_anular",
                                JSONObject().put("id", e.optInt("id")),
                            ) { r -> datos = r; construir() }
                        }
                    }
                })
            })
        }
        return bloque
    }

    /**
     * Builds the share message from the group title and the url. Single-use links add a line
     * saying the link is meant for one person.
     */
    private fun texto(e: JSONObject) =
        "Te invito al grupo «$titulo» de Vaultia 👉 " + e.optString("url") +
            (if (e.optString("tipo") == "uno")
                "\n(Este enlace es solo para ti: vale para una persona.)" else "")

    /**
     * Puts the url on the clipboard as plain text labelled "enlace", then confirms with a short
     * toast.
     */
    private fun copiar(url: String) {
        val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("enlace", url))
        Toast.makeText(this, "Enlace copiado", Toast.LENGTH_SHORT).show()
    }

    /**
     * Wraps a text/plain ACTION_SEND in a chooser, so the user picks the app and the message comes
     * from texto.
     */
    private fun compartir(e: JSONObject) {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, texto(e)),
                "Enviar la invitación",
            ),
        )
    }

    /**
     * Opens the creation dialog. The locals tipo and conClave are captured by the listeners,
     * change while the dialog is open, and are read only when "Crear el enlace" is pressed.
     */
    private fun nuevo() {
        var tipo = "uno"
        var conClave = false
        val c = this
        val cont = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(8), dp(18), 0)
        }
        // Elección de tipo por tarjetas claras.
        val pintar = object {
            val box = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
            val para = c.campo("¿Para quién? (opcional, solo lo ves tú)", false)
            init {
                // Adding the box before the field keeps the type cards above the recipient input.
                box.let { cont.addView(it) }
                cont.addView(para)
            }
            fun render() {
                // Every redraw empties the box and rebuilds both cards, marking the one whose id
                // equals the current tipo.
                box.removeAllViews()
                listOf(
                    Triple("uno", "1️⃣", "De un solo uso" to "Para 1 persona: caduca en cuanto entra"),
                    Triple("siempre", "♾️", "Permanente" to "Para muchas personas; no caduca hasta que lo anules"),
                ).forEach { (id, emoji, info) ->
                    val (titulo, sub) = info
                    val activa = id == tipo
                    box.addView(LinearLayout(c).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        background = fondo(c, if (activa) 0xFFEDE7F6.toInt() else TARJETA, 14,
                            if (activa) 0xFF6A1B9A.toInt() else 0xFFCFD8DC.toInt())
                        setPadding(dp(12), dp(10), dp(12), dp(10))
                        addView(c.texto(emoji, 22f, TEXTO).apply { setPadding(0, 0, dp(10), 0) })
                        addView(LinearLayout(c).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(c.texto(titulo, 15f, if (Tema.oscuro) TEXTO else 0xFF000000.toInt(),
                                true))
                            addView(c.texto(sub, 12.5f, MUTE))
                        }, LinearLayout.LayoutParams(0, -2, 1f))
                        addView(c.texto(if (activa) "◉" else "○", 20f, 0xFF6A1B9A.toInt(), true))
                        // Picking a card stores its id, shows the recipient field only for "uno",
                        // and redraws so the highlight moves.
                        setOnClickListener { tipo = id; para.visibility = if (id == "uno") View.VISIBLE else View.GONE; render() }
                    }, c.lp(0, 0, 0, 8))
                }
            }
        }
        pintar.render()
        // The password switch appears only when the loaded data says the group has a password.
        // Otherwise conClave stays false.
        if (datos?.optBoolean("con_clave") == true) {
            cont.addView(Switch(c).apply {
                text = "Pedir también la contraseña del grupo"
                setTextColor(TEXTO)
                setOnCheckedChangeListener { _, v -> conClave = v }
            }, c.lp(0, 0, 8))
        }
        cont.addView(c.texto("Si alguien lo abre sin Vaultia, la web le lleva a descargarla.", 11.5f, MUTE).apply {
            setPadding(0, dp(8), 0, 0)
        })
        AlertDialog.Builder(c)
            .setTitle("🔗 Invitar a «$titulo»")
            .setView(ScrollView(c).apply { addView(cont) })
            .setPositiveButton("Crear el enlace") { _, _ ->
                if (!puedeEscribirAqui()) return@setPositiveButton
                // "para" is sent only for single-use links. A permanent link sends an empty string
                // even if text was typed before switching, because hiding the field keeps its
                // text.
                Empleo.llamar(
                    this, "social_enlace_nuevo",
                    JSONObject().put("conv", conv).put("tipo", tipo)
                        .put("con_clave", conClave)
                        .put("para", if (tipo == "uno") pintar.para.text.toString().trim() else ""),
                ) { r ->
                    val e = r.optJSONObject("enlace") ?: return@llamar
                    // Clearing datos makes construir show the loading text and fetch the full list
                    // again, which then includes the new link.
                    datos = null; construir()
                    // Muestra el enlace copiable + compartir.
                    val g = LinearLayout(c).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(20), dp(10), dp(20), 0)
                    }
                    g.addView(c.texto(
                        "TU ENLACE" + (if (e.optString("tipo") == "uno") " · DE UN SOLO USO" else " · PERMANENTE"),
                        11.5f, 0xFF6A1B9A.toInt(), true))
                    g.addView(c.texto(e.optString("url"), 15f, TEXTO).apply {
                        typeface = Typeface.MONOSPACE
                        setTextIsSelectable(true)
                        setPadding(0, dp(6), 0, dp(4))
                    })
                    AlertDialog.Builder(c)
                        .setView(g)
                        .setPositiveButton("📤 Compartir") { _, _ -> compartir(e) }
                        .setNeutralButton("📋 Copiar") { _, _ -> copiar(e.optString("url")) }
                        .setNegativeButton("Cerrar", null)
                        .show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
