/*
 * Builds the community admin panel from one server response: construir shows a loading text,
 * cargar fetches "social_comunidad" on a background thread, and pintar rebuilds the shared
 * container caja on the UI thread. Every change goes through llamar: group settings, new groups,
 * proposal decisions and community settings. llamar sends the action off the main thread and on
 * success calls cargar again, so the panel is always redrawn from fresh server data rather than
 * patched locally. The companion formulario builds the group dialog and hands the collected JSON
 * to a callback.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * Panel de administración de la comunidad: grupos, propuestas pendientes y ajustes.
 *
 * No muestra nada hasta que el servidor confirma que eres administrador.
 */
class ComunidadAdminActivity : Segura() {

    /**
     * Container returned by pantalla; every load empties and refills it, so construir must assign
     * it before cargar can draw anything.
     */
    private lateinit var caja: LinearLayout

    override fun construir() {
        caja = pantalla("Administrar comunidad", subtitulo = "Vaultia ✔️", scroll = true)
        caja.addView(texto("Cargando…", 15f, MUTE))
        cargar()
    }

    private fun cargar() {
        val app = applicationContext
        Thread {
            // Any exception becomes null, which the UI branch treats as a failure: it shows the
            // server's "error" field if present, otherwise "Sin conexión.".
            val r = try { Servidor.llamar(app, "social_comunidad") } catch (e: Exception) { null }
            runOnUiThread {
                // Skips drawing when the activity is already closing while the request was
                // running.
                if (isFinishing) return@runOnUiThread
                // Only 200 counts as a successful load here, while llamar also accepts 201.
                if (r != null && r.codigo == 200) pintar(r.datos)
                else {
                    caja.removeAllViews()
                    caja.addView(texto(
                        r?.datos?.optString("error").orEmpty().ifEmpty { "Sin conexión." },
                        15f, 0xFFB3261E.toInt()))
                }
            }
        }.start()
    }

    /** Llama a una acción del servidor y, si sale bien, vuelve a cargar el panel. */
    private fun llamar(accion: String, j: JSONObject, hecho: String) {
        val app = applicationContext
        Thread {
            val r = try { Servidor.llamar(app, accion, j) } catch (e: Exception) { null }
            runOnUiThread {
                // Success is 200 or 201; after the toast, cargar re-fetches the whole panel so the
                // change shows up as the server stored it.
                if (r != null && r.codigo in 200..201) {
                    Toast.makeText(this, hecho, Toast.LENGTH_SHORT).show(); cargar()
                } else aviso("No se ha podido",
                    r?.datos?.optString("error").orEmpty().ifEmpty { "Sin conexión." })
            }
        }.start()
    }

    private fun pintar(d: JSONObject) {
        caja.removeAllViews()
        // Without a "comunidad" object the panel stays empty, because removeAllViews already ran.
        val com = d.optJSONObject("comunidad") ?: return

        // Solo un administrador la administra: lo confirma el servidor.
        if (!com.optBoolean("admin")) {
            caja.addView(texto("Solo los administradores de la comunidad " +
                "pueden entrar aquí.", 15f, MUTE)); return
        }

        val grupos = d.optJSONArray("grupos") ?: JSONArray()
        // Turns the JSONArray into a list so the Avisos lookup and the group filter can use
        // collection functions; getJSONObject throws if an element is not an object.
        val lista = (0 until grupos.length()).map { grupos.getJSONObject(it) }

        // --- Publicación ---
        val pub = tarjeta()
        // Takes the first group whose rol is "avisos"; if there is none, the Avisos row is left
        // out.
        val avisos = lista.firstOrNull { it.optString("rol") == "avisos" }
        if (avisos != null)
            pub.addView(fila(0xFF2E7D32.toInt(), "📣", "Avisos",
                "Solo escriben los administradores · noticias RSS al momento") {
                Comunidad.abrirChat(this, avisos)
            })
        pub.addView(fila(0xFF2E7D32.toInt(), "🔒", "Nadie puede salir de la comunidad",
            "Se puede silenciar cualquier grupo", "✔️"))
        pub.addView(fila(0xFF2E7D32.toInt(), "🆕", "Todos los usuarios entran solos",
            "En Avisos y en los grupos «todos dentro»", "✔️"))
        caja.addView(pub)

        // --- Grupos de la comunidad ---
        caja.addView(seccion("Grupos de la comunidad"))
        val tar = tarjeta()
        // Avisos is skipped here because it already has its own row under Publicación.
        lista.filter { it.optString("rol") != "avisos" }.forEach { g ->
            val detalle = buildList {
                add(when {
                    g.optBoolean("todos_dentro") -> "Todos dentro"
                    g.optBoolean("abierto") -> "Abierto"
                    else -> "Cerrado"
                })
                add(if (g.optBoolean("solo_texto")) "solo texto" else "texto y fotos")
                add("${g.optInt("miembros")} miembros")
            }.joinToString(" · ")
            val f = fila(0xFF2E7D32.toInt(), "", g.optString("titulo"),
                detalle, "Ajustes ›") {
                // Passing g pre-fills the form; adding "conv" to the result is what makes the
                // server edit this group, whereas the create button below sends no conv.
                formulario(this, "Ajustes de «${g.optString("titulo")}»",
                    g, true) { j ->
                    llamar("social_comunidad_grupo", j.put("conv", g.optInt("conv")),
                        "Guardado")
                }
            }
            // El icono de la fila se sustituye por la imagen del grupo.
            f.removeViewAt(0)
            // The row's first child was removed just above, and the 40-size group image is
            // inserted at index 0 in its place.
            f.addView(Comunidad.imagen(this, g, 40), 0)
            tar.addView(f)
        }
        // Clickable text that opens an empty admin form; its result is sent without conv, so it
        // creates a group.
        tar.addView(texto("＋ Crear un grupo en la comunidad", 14.5f, 0xFF1B5E20.toInt(), true)
            .apply { setPadding(dp(4), dp(12), 0, dp(8)) }.also {
                it.setOnClickListener {
                    formulario(this, "＋ Grupo nuevo en la comunidad", null, true) { j ->
                        llamar("social_comunidad_grupo", j, "Grupo creado")
                    }
                }
            })
        caja.addView(tar)

        // --- Propuestas pendientes ---
        val propuestas = d.optJSONArray("propuestas") ?: JSONArray()
        // The section and its card are added only when there is at least one pending proposal.
        if (propuestas.length() > 0) {
            caja.addView(seccion("Propuestas pendientes"))
            val tarP = tarjeta()
            for (i in 0 until propuestas.length()) {
                val p = propuestas.getJSONObject(i)
                // An empty icono falls back to 💡, and the description is appended after " · " only
                // when non-empty, e.g. "Propone @alias · texto".
                tarP.addView(fila(0xFF2E7D32.toInt(), p.optString("icono").ifEmpty { "💡" },
                    p.optString("titulo"),
                    "Propone @${p.optString("alias")}" +
                        p.optString("descripcion").let { if (it.isEmpty()) "" else " · $it" },
                    "›") {
                    // Aprobar and Rechazar call the same action and differ only in the "aprobar"
                    // flag; Cerrar dismisses without contacting the server.
                    AlertDialog.Builder(this)
                        .setTitle(p.optString("titulo"))
                        .setMessage("Si lo apruebas, se crea abierto en la comunidad " +
                            "y lo administra @${p.optString("alias")}.")
                        .setPositiveButton("Aprobar") { _, _ ->
                            llamar("social_comunidad_propuesta", JSONObject()
                                .put("id", p.optInt("id")).put("aprobar", true), "Grupo aprobado")
                        }
                        .setNegativeButton("Rechazar") { _, _ ->
                            llamar("social_comunidad_propuesta", JSONObject()
                                .put("id", p.optInt("id")).put("aprobar", false), "Propuesta rechazada")
                        }
                        .setNeutralButton("Cerrar", null).show()
                })
            }
            caja.addView(tarP)
        }

        // --- Ajustes ---
        caja.addView(seccion("Ajustes"))
        val tarA = tarjeta()
        tarA.addView(fila(0xFF2E7D32.toInt(), "🙋", "Quién puede proponer grupos",
            if (com.optString("proponer") == "todos") "Todos (los administradores los aprueban)"
            else "Solo los administradores", "▾") {
            AlertDialog.Builder(this)
                .setTitle("Quién puede proponer grupos")
                .setItems(arrayOf("Todos (los apruebas tú)", "Solo los administradores")) { _, w ->
                    llamar("social_comunidad_ajustes",
                        JSONObject().put("proponer", if (w == 0) "todos" else "admins"), "Guardado")
                }.show()
        })
        tarA.addView(fila(0xFF2E7D32.toInt(), "📝", "Descripción de la comunidad",
            com.optString("descripcion").ifEmpty { "Sin descripción" }, "›") {
            // Inside this lambda, d is the current description text and shadows pintar's response
            // parameter.
            val d = com.optString("descripcion")
            val campo = campo("Descripción", false, d, 3)
            AlertDialog.Builder(this).setTitle("Descripción de la comunidad")
                .setView(LinearLayout(this).apply {
                    setPadding(dp(20), dp(8), dp(20), 0)
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                    addView(campo, LinearLayout.LayoutParams(-1, -2))
                })
                .setPositiveButton("Guardar") { _, _ ->
                    llamar("social_comunidad_ajustes",
                        JSONObject().put("descripcion", campo.text.toString().trim()), "Guardado")
                }.setNegativeButton("Cancelar", null).show()
        })
        // Same lookup as for the Avisos row; administrators are managed from inside that chat, so
        // the row only appears when the group exists.
        val adminAvisos = lista.firstOrNull { it.optString("rol") == "avisos" }
        if (adminAvisos != null)
            tarA.addView(fila(0xFF2E7D32.toInt(), "⭐", "Administradores",
                "Son los de «Avisos»: ábrelo › ⋮ › Administradores", "›") {
                Comunidad.abrirChat(this, adminAvisos)   // ⋮ › Administradores
            })
        caja.addView(tarA)
    }

    /**
     * formulario takes any Activity so it can be opened from outside this screen, as a proposal
     * form with admin false.
     */
    companion object {
        /** Formulario de grupo: propuesta desde fuera, alta/edición desde dentro. */
        fun formulario(a: Activity, titulo: String, g: JSONObject?, admin: Boolean,
                       listo: (JSONObject) -> Unit) {
            // Vertical container holding the three text fields and, for admins, the three
            // switches.
            val v = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(a.dp(20), a.dp(4), a.dp(20), 0)
            }
            val tit = a.campo("Nombre del grupo", false, g?.optString("titulo").orEmpty())
            val ico = a.campo("Emoji (por ejemplo, 🎲)", false,
                g?.optString("icono").orEmpty())
            val desc = a.campo("Descripción (opcional)", false,
                g?.optString("descripcion").orEmpty(), 2)
            v.addView(tit, a.lp(vu = 6)); v.addView(ico, a.lp(vu = 6)); v.addView(desc, a.lp(vu = 6))
            // Los interruptores solo los ve un administrador, no quien propone un grupo.
            val abierto = Switch(a).apply {
                text = "Abierto: se une quien quiera"
                // With no group, a new form starts open; with a group lacking the key, optBoolean
                // yields false, so the switch starts off.
                isChecked = g?.optBoolean("abierto") ?: true
                setTextColor(TEXTO)
            }
            val todos = Switch(a).apply {
                text = "Todos dentro (no se puede salir)"
                isChecked = g?.optBoolean("todos_dentro") ?: false
                setTextColor(TEXTO)
            }
            val texto = Switch(a).apply {
                text = "Solo texto"
                isChecked = g?.optBoolean("solo_texto") ?: false
                setTextColor(TEXTO)
            }
            // The switches are always created but only shown to admins, and their values are read
            // only under the same flag, so non-admin results never carry them.
            if (admin) { v.addView(abierto); v.addView(todos); v.addView(texto) }

            // The form is wrapped in a ScrollView so all fields and switches can still be reached
            // when they do not fit on screen.
            AlertDialog.Builder(a).setTitle(titulo)
                .setView(ScrollView(a).apply { addView(v) })
                .setPositiveButton(if (admin) "Guardar" else "Proponer") { _, _ ->
                    val j = JSONObject()
                        .put("titulo", tit.text.toString().trim())
                        .put("icono", ico.text.toString().trim())
                        .put("descripcion", desc.text.toString().trim())
                    // La propuesta se manda pelada: título, emoji y descripción.
                    if (admin) j.put("abierto", abierto.isChecked)
                        .put("todos_dentro", todos.isChecked)
                        .put("solo_texto", texto.isChecked)
                    // Hands over the trimmed fields as they are, with no check for an empty title;
                    // the caller chooses the server action and may add fields such as conv.
                    listo(j)
                }
                .setNegativeButton("Cancelar", null).show()
        }
    }
}
