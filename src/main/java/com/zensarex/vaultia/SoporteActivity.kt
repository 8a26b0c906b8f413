/*
 * Builds a support screen in code where the user submits a query, sees their query list and opens
 * a conversation to read or reply. Each server call runs through Servidor.llamar on a new
 * background thread, and its result is posted back through the main-thread handler before any view
 * is touched. The list reloads on every onResume and after each successful send or reply. A row
 * tap runs ver, which opens mostrarConversacion, whose reply button calls responder, which then
 * reloads the list and reopens the same conversation. A 401 from any call goes to volverAEntrar.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * Soporte: el cliente escribe sus consultas y ve aquí las respuestas del equipo.
 */
class SoporteActivity : Activity() {

    /**
     * Background threads post here because views may only be changed on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * These lateinit views are assigned in onCreate; reading any of them before that throws.
     */
    private lateinit var asunto: EditText
    private lateinit var mensaje: EditText
    private lateinit var aviso: TextView
    private lateinit var lista: LinearLayout
    private lateinit var enviar: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and shows the window blank in the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        val ctx = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(16), ctx.dp(16), ctx.dp(16), ctx.dp(24))
            setBackgroundColor(Color.rgb(0xF1, 0xF3, 0xF4))
        }
        root.addView(ctx.texto("Soporte de Vaultia", 20f, Color.rgb(0x1C, 0x1C, 0x1C)))
        root.addView(ctx.texto("Escribe tu consulta. La respuesta aparece aquí en «Mis consultas».",
            14f, Color.rgb(0x5F, 0x63, 0x68)), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(4) })

        asunto = ctx.campo("Asunto", false)
        mensaje = ctx.campo("Tu consulta", false).apply { minLines = 4; gravity = Gravity.TOP }
        root.addView(asunto, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) })
        root.addView(mensaje, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })
        enviar = ctx.crearBoton("Enviar consulta", Color.rgb(0x2E, 0x7D, 0x32)) { enviarConsulta() }
        root.addView(enviar, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(10) })
        aviso = ctx.texto("", 14f, Color.rgb(0x5F, 0x63, 0x68))
        root.addView(aviso, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })

        root.addView(ctx.texto("Mis consultas", 18f, Color.rgb(0x1C, 0x1C, 0x1C)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(20) })
        lista = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(lista)

        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(Color.rgb(0xF1, 0xF3, 0xF4)); addView(root)
        }
        setContentView(scroll)
    }

    /**
     * This also runs right after onCreate, so the first load happens here, and any later return to
     * the screen refreshes the list.
     */
    override fun onResume() { super.onResume(); cargarLista() }

    private fun enviarConsulta() {
        val a = asunto.text.toString().trim()
        val t = mensaje.text.toString().trim()
        // Fields are trimmed first, so whitespace-only input counts as empty and sends nothing.
        if (a.isEmpty() || t.isEmpty()) { aviso.text = "Escribe el asunto y tu consulta."; return }
        // The button stays disabled while the request is in flight, which blocks double sends;
        // every outcome re-enables it below.
        enviar.isEnabled = false
        aviso.text = "Enviando…"
        Thread {
            // Any exception becomes null, which is reported the same way as having no connection.
            val r = try { Servidor.llamar(this, "soporte_nuevo", JSONObject().put("asunto", a).put("texto", t)) } catch (e: Exception) { null }
            ui.post {
                enviar.isEnabled = true
                when {
                    r == null -> aviso.text = "Sin conexión con el servidor. Inténtalo más tarde."
                    // The 401 case is checked before the success range, so an expired session
                    // never clears the form.
                    r.codigo == 401 -> volverAEntrar(this)
                    // Any 2xx counts, so a 201 also clears both fields and refreshes the list;
                    // other codes show the server's "error" text, or for example "No se ha podido
                    // enviar (500)." when it has none.
                    r.codigo in 200..299 -> { asunto.setText(""); mensaje.setText(""); aviso.text = "Consulta enviada. Te responderemos aquí."; cargarLista() }
                    else -> aviso.text = r.datos.optString("error", "No se ha podido enviar (${r.codigo}).")
                }
            }
        }.start()
    }

    private fun cargarLista() {
        Thread {
            val r = try { Servidor.llamar(this, "soporte_listar") } catch (e: Exception) { null }
            // On a 401 the list is left untouched and the thread returns before parsing.
            if (r != null && r.codigo == 401) { ui.post { volverAEntrar(this) }; return@Thread }
            // Only exactly 200 is parsed; any other code or a null result leaves tickets null.
            val tickets = if (r != null && r.codigo == 200) {
                val arr = r.datos.getJSONArray("consultas")
                (0 until arr.length()).map { arr.getJSONObject(it) }
            } else null
            ui.post {
                // Clearing first keeps repeated loads from stacking duplicate rows.
                lista.removeAllViews()
                if (tickets == null) { lista.addView(this.texto("No se pueden cargar las consultas ahora.", 14f, Color.rgb(0x5F, 0x63, 0x68))); return@post }
                // An empty list shows this placeholder, and the forEach below then adds nothing.
                if (tickets.isEmpty()) lista.addView(this.texto("Todavía no has enviado ninguna consulta.", 14f, Color.rgb(0x5F, 0x63, 0x68)))
                tickets.forEach { f ->
                    lista.addView(fila(f), LinearLayout.LayoutParams(-1, -2).apply { topMargin = this@SoporteActivity.dp(10) })
                }
            }
        }.start()
    }

    private fun fila(f: JSONObject): View {
        val ctx = this
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ctx.fondo(Color.WHITE, 14)
            setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
            // The row's id and subject are read when it is tapped and passed to ver.
            setOnClickListener { ver(f.getString("id"), f.getString("asunto")) }
        }
        // With nuevo true and estado "cerrado" the label starts "NUEVA · cerrada · " followed by
        // the raw actualizado value; any other estado, including a missing one, reads "abierta".
        val etiqueta = buildString {
            if (f.optBoolean("nuevo")) append("NUEVA · ")
            append(if (f.optString("estado") == "cerrado") "cerrada" else "abierta")
            append(" · ").append(f.optString("actualizado"))
        }
        card.addView(ctx.texto(etiqueta, 12f, Color.rgb(0x5F, 0x63, 0x68)))
        card.addView(ctx.texto(f.optString("asunto"), 15f, Color.rgb(0x1C, 0x1C, 0x1C))
            .apply { setPadding(0, ctx.dp(4), 0, 0) })
        return card
    }

    private fun ver(id: String, titulo: String) {
        Thread {
            // No body is sent; the ticket id goes as the fourth argument.
            val r = try { Servidor.llamar(this, "soporte_ver", null, id) } catch (e: Exception) { null }
            ui.post {
                // The activity may have closed while the request ran, so no dialog or text is
                // shown then.
                if (isFinishing || isDestroyed) return@post
                when {
                    r == null -> aviso.text = "Sin conexión con el servidor."
                    r.codigo == 401 -> volverAEntrar(this)
                    r.codigo == 200 -> mostrarConversacion(id, titulo, r.datos)
                    else -> aviso.text = r.datos.optString("error", "No se puede abrir la consulta.")
                }
            }
        }.start()
    }

    private fun mostrarConversacion(id: String, titulo: String, datos: JSONObject) {
        val hilo = datos.getJSONArray("mensajes")
        val cuerpo = buildString {
            // Messages are joined with a blank line between them, so two messages render as
            // "Tú:\nhola\n\nSoporte:\nok".
            for (i in 0 until hilo.length()) {
                val m = hilo.getJSONObject(i)
                if (i > 0) append("\n\n")
                append(if (m.getString("autor") == "soporte") "Soporte" else "Tú")
                append(":\n").append(m.getString("texto"))
            }
        }
        // A closed ticket gets no reply field and no "Responder" button, so it can only be read.
        val cerrado = datos.getJSONObject("ticket").optString("estado") == "cerrado"
        val ctx = this
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(20), ctx.dp(8), ctx.dp(20), 0)
            addView(ctx.texto(cuerpo, 14f, Color.rgb(0x1C, 0x1C, 0x1C)))
        }
        val respuesta = if (!cerrado) {
            ctx.campo("Tu respuesta", false).apply { minLines = 3; gravity = Gravity.TOP }
                .also { body.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(12) }) }
        } else null
        val dialogo = AlertDialog.Builder(ctx).setTitle(titulo)
            .setView(ScrollView(ctx).apply { addView(body) })
            .setNegativeButton("Cerrar", null)
        // The reply text is read when the button is pressed, after the dialog has already closed.
        if (respuesta != null) dialogo.setPositiveButton("Responder") { _, _ ->
            responder(id, titulo, respuesta.text.toString().trim())
        }
        dialogo.show()
    }

    private fun responder(id: String, titulo: String, texto: String) {
        // The dialog is gone by now, so an empty reply only shows this notice on the main screen.
        if (texto.isEmpty()) { aviso.text = "Escribe tu respuesta."; return }
        Thread {
            val r = try { Servidor.llamar(this, "soporte_responder", JSONObject().put("id", id).put("texto", texto)) } catch (e: Exception) { null }
            ui.post {
                when {
                    r == null -> aviso.text = "Sin conexión con el servidor. Inténtalo más tarde."
                    r.codigo == 401 -> volverAEntrar(this)
                    // On success the list is refreshed and ver reopens the conversation, so the
                    // new reply appears in a fresh dialog.
                    r.codigo in 200..299 -> { cargarLista(); ver(id, titulo) }
                    else -> aviso.text = r.datos.optString("error", "No se ha podido enviar la respuesta.")
                }
            }
        }.start()
    }
}
