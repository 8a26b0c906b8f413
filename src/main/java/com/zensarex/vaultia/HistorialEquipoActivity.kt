/*
 * Shows the team's action log with filters for member, action type and a 7, 30 or 90 day range,
 * and lets the user approve, comment on or undo each action. construir rebuilds the whole screen
 * on every call and loads data in two stages: first the team, then the filtered list. Each server
 * callback stores its result and calls construir again. Changing a filter, saving a comment or
 * reviewing sets lista back to null, so the next build fetches the list again with the current
 * filters. The detail dialogs start the server calls that change an action.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro del equipo: una fila por acción, filtrable por persona, tipo y
 * rango de días. Cada acción muestra su motivo; desde el detalle se puede
 * dar visto bueno, comentar o, si se permite, deshacer.
 */
class HistorialEquipoActivity : Segura() {

    override val rehacerAlVolver: Boolean = false

    private var equipo: JSONArray? = null
    private var quien = -1       // -1 = todavía no leído de la intent, 0 = todos
    private var tipo = ""        // "" = todo
    private var dias = 7
    private var lista: JSONArray? = null

    override fun construir() {
        // The member is read from the intent only on the first build, while quien is still -1;
        // later builds keep whatever a chip selected.
        if (quien < 0) quien = intent.getIntExtra("cuenta", 0)
        val root = pantalla("Historial del equipo", "$dias días · solo lo ves tú", volver = true)

        // Until the team arrives the screen holds only the title and a loading text. The callback
        // stores an empty array when the key is missing, so the next construir skips this branch
        // instead of requesting again.
        if (equipo == null) {
            root.addView(texto("Cargando…", 14f, MUTE))
            Empleo.llamar(this, "social_admin_equipo", null) {
                equipo = it.optJSONArray("equipo") ?: JSONArray()
                construir()
            }
            return
        }

        // Filtro por persona: "Todos" + una píldora por miembro.
        val personas = FlowLayout(this)
        // Every filter chip clears lista before rebuilding, which forces a fresh request with the
        // new filter instead of showing the old results.
        personas.addView(Empleo.chip(this, "Todos", quien == 0) { quien = 0; lista = null; construir() })
        for (k in 0 until equipo!!.length()) {
            val m = equipo!!.getJSONObject(k)
            personas.addView(
                Empleo.chip(this, "@${m.optString("alias")}", quien == m.optInt("cuenta")) {
                    quien = m.optInt("cuenta"); lista = null; construir()
                },
            )
        }
        root.addView(personas)

        // Filtro por tipo + rango de fechas.
        val filtros = FlowLayout(this)
        for ((k, etiqueta) in listOf(
            "" to "Todo", "suspensiones" to "⛔ Suspensiones", "denuncias" to "🚩 Denuncias",
            "comunidad" to "💬 Comunidad", "fallos" to "💥 Fallos", "equipo" to "👥 Equipo",
        )) {
            filtros.addView(Empleo.chip(this, etiqueta, tipo == k) { tipo = k; lista = null; construir() })
        }
        filtros.addView(
            Empleo.chip(this, "📅 $dias días ▾", false) {
                // The range cycles 7 → 30 → 90 → 7, and any other value also goes back to 7.
                dias = when (dias) { 7 -> 30; 30 -> 90; else -> 7 }
                lista = null; construir()
            },
        )
        root.addView(filtros, lp(abajo = 6))

        if (lista == null) {
            root.addView(texto("Cargando…", 14f, MUTE))
            // The current member, type and range go into the query string, so every filter
            // combination gets its own request.
            val filtro = "&cuenta=$quien&tipo=$tipo&dias=$dias"
            Empleo.llamar(
                this, "social_admin_equipo_historial", null, filtro,
            ) {
                if (filtro == "&cuenta=$quien&tipo=$tipo&dias=$dias") {
                    lista = it.optJSONArray("lista") ?: JSONArray(); construir()
                }
            }
            // Returning here leaves the filters visible while the list loads, so they stay usable.
            return
        }
        val l = lista!!
        if (l.length() == 0) {
            root.addView(texto("Nada en estos días.", 14f, MUTE).apply { setPadding(dp(4), dp(10), dp(4), 0) })
            return
        }
        var card = tarjeta()
        // A day header is added whenever a row's date differs from the previous row's. Rows dated
        // Monday, Monday, Tuesday give two headers, and a day that comes back later in the order
        // gets a second header.
        var ultimoDia = ""
        for (k in 0 until l.length()) {
            val r = l.getJSONObject(k)
            // The creado value is multiplied by 1000 before formatting, which treats it as seconds
            // and turns it into milliseconds.
            val dia = fechaCorta(r.optLong("creado") * 1000)
            if (dia != ultimoDia) {
                ultimoDia = dia
                card.addView(
                    texto(dia.uppercase(), 11.5f, MUTE, true).apply {
                        setPadding(0, dp(8), 0, dp(2))
                    },
                )
            }
            card.addView(accion(r))
        }
        root.addView(card)
        root.addView(
            texto(
                "Toca una acción para ver el motivo y decidir. Al suspender, " +
                    "tienen que escribir por qué.", 11.5f, MUTE,
            ).apply { setPadding(dp(4), dp(6), dp(4), 0) },
        )
    }

    private fun accion(r: JSONObject): View {
        val fila = LinearLayout(this)
        fila.orientation = LinearLayout.HORIZONTAL
        fila.setPadding(0, dp(7), 0, dp(7))
        fila.addView(
            Equipo.bolaDe(this, r.optString("alias"), 32),
            LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(10) },
        )
        val col = LinearLayout(this)
        col.orientation = LinearLayout.VERTICAL
        col.addView(texto("@${r.optString("alias")} ${r.optString("texto")}", 13.5f, TEXTO))
        // estado 1 or 2 takes priority over the revisar flag, which is shown only while estado has
        // any other value.
        val estado = when (r.optInt("estado")) {
            1 -> " · ✔️ visto bueno"
            2 -> " · ↩️ deshecho"
            else -> if (r.optBoolean("revisar")) " · 🔎 para revisar" else ""
        }
        // Only a marker appears in the row; the comment text itself is shown in the detail dialog.
        val com = if (r.optString("comentario").isNotEmpty()) " · 💬" else ""
        col.addView(texto(hora(r.optLong("creado") * 1000) + estado + com, 11.5f, MUTE))
        if (r.optString("motivo").isNotEmpty()) {
            col.addView(
                texto("Motivo: «${r.optString("motivo")}»", 12.5f, 0xFF37474F.toInt())
                    .apply { setPadding(0, dp(2), 0, 0) },
            )
        }
        fila.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        // The click hands the same JSONObject to detalle, so the dialog shows exactly what this
        // row was built from.
        fila.setOnClickListener { detalle(r) }
        return fila
    }

    // ---- Detalle de una acción --------------------

    private fun detalle(r: JSONObject) {
        // The message includes only the non-empty parts: the report, the reason and the comment.
        val sb = StringBuilder()
        sb.append("@${r.optString("alias")} ${r.optString("texto")}\n")
            .append(fechaHora(r.optLong("creado") * 1000))
        if (r.optString("denuncia").isNotEmpty()) {
            sb.append("\n\nLa denuncia: «${r.optString("denuncia")}»")
        }
        if (r.optString("motivo").isNotEmpty()) {
            sb.append("\nSu motivo: «${r.optString("motivo")}»")
        }
        if (r.optString("comentario").isNotEmpty()) {
            sb.append("\n\nTu comentario: «${r.optString("comentario")}»")
        }
        if (r.optString("accion") == "aviso") {
            sb.append("\n\nEl aviso va cifrado como todo: léelo en el canal 📣 Avisos de la Comunidad.")
        }

        val dialogo = AlertDialog.Builder(this)
            .setTitle("Acción del equipo")
            .setMessage(sb.toString())
            .setNegativeButton("Cerrar", null)
        // Visto bueno solo para las acciones aún sin revisar.
        if (r.optInt("estado") == 0) {
            dialogo.setPositiveButton("👍 Bien hecho") { _, _ -> revisar(r, "bien") }
        }
        // The neutral button opens a second list dialog. Commenting is always offered, but undo is
        // offered only when the row's deshacer flag is true, and it needs a confirmation first.
        dialogo.setNeutralButton("Más…") { _, _ ->
            val opciones = mutableListOf<Pair<String, () -> Unit>>(
                "💬  Comentar (lo verá en su panel)" to { comentar(r) },
            )
            if (r.optBoolean("deshacer")) {
                opciones.add(
                    "↩️  Deshacer" to {
                        confirmar(
                            "Deshacer",
                            "Se vuelve atrás lo que hizo (por ejemplo, la cuenta " +
                                "suspendida vuelve a estar activa).",
                            "Deshacer",
                        ) { revisar(r, "deshacer") }
                    },
                )
            }
            // The tapped index selects the action from opciones, so the labels and actions stay
            // paired by their order in the list.
            AlertDialog.Builder(this)
                .setItems(opciones.map { it.first }.toTypedArray()) { _, i ->
                    opciones[i].second()
                }
                .show()
        }
        dialogo.show()
    }

    private fun comentar(r: JSONObject) {
        // The field is prefilled with the current comment, so saving replaces it with the edited
        // text.
        val campo = campo("Tu comentario", false, r.optString("comentario"), 3)
        AlertDialog.Builder(this)
            .setTitle("💬 Comentar a @${r.optString("alias")}")
            .setView(LinearLayout(this).also { fl ->
                fl.setPadding(dp(20), dp(8), dp(20), 0)
                fl.addView(campo, LinearLayout.LayoutParams(-1, -2))
            })
            .setPositiveButton("Guardar") { _, _ ->
                Empleo.llamar(
                    this, "social_admin_equipo_accion",
                    JSONObject().put("id", r.optInt("id"))
                        .put("que", "comentar")
                        .put("comentario", campo.text.toString()),
                ) { lista = null; construir() }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * que is either "bien" or "deshacer". The server's texto is shown as a toast, and the list is
     * then refetched so the new state appears.
     */
    private fun revisar(r: JSONObject, que: String) {
        Empleo.llamar(
            this, "social_admin_equipo_accion",
            JSONObject().put("id", r.optInt("id")).put("que", que),
        ) {
            Toast.makeText(this, it.optString("texto"), Toast.LENGTH_SHORT).show()
            lista = null; construir()
        }
    }
}
