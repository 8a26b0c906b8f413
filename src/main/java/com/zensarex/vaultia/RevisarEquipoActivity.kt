/*
 * The team's actions that wait for the creator's review (the history's "revisar" type, 90 days), one
 * card each with the report and the member's reason, and the three decisions of
 * social_admin_equipo_accion: 👍 well done, ↩️ undo (when the action can be undone) and 💬 comment.
 * Each decision reloads the list.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/** Lo que hizo el equipo y espera tu revisión. */
class RevisarEquipoActivity : Segura() {
    override val rehacerAlVolver = false
    private var lista: JSONArray? = null

    /**
     * Each load takes two passes through here: with lista still null, this pass starts the request
     * and returns, and the callback stores the array and calls construir again to paint the cards.
     */
    override fun construir() {
        val raiz = pantalla("Para revisar", "Lo que ha hecho el equipo")
        val l = lista
        if (l == null) {
            raiz.addView(texto("Cargando…", 14f, MUTE))
            // Asks the team history for tipo=revisar over the last 90 days, with cuenta=0 and no
            // body.
            Empleo.llamar(this, "social_admin_equipo_historial", null, "&cuenta=0&tipo=revisar&dias=90") {
                // A reply without "lista" becomes an empty array, so the second pass shows the
                // "nothing left" line instead of requesting again.
                lista = it.optJSONArray("lista") ?: JSONArray(); construir()
            }
            return
        }
        if (l.length() == 0) raiz.addView(texto("No queda nada por revisar. 👌", 14f, MUTE).apply { setPadding(dp(4), dp(10), dp(4), 0) })
        for (i in 0 until l.length()) {
            val r = l.getJSONObject(i)
            raiz.addView(tarjeta().apply {
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(Equipo.bolaDe(this@RevisarEquipoActivity, r.optString("alias"), 32),
                        LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(10) })
                    addView(texto("@${r.optString("alias")} ${r.optString("texto")}", 14.5f, TEXTO, true),
                        LinearLayout.LayoutParams(0, -2, 1f))
                })
                // "creado" comes in seconds and fechaHora gets milliseconds: for example,
                // 1700000000 becomes 1700000000000.
                addView(texto(fechaHora(r.optLong("creado") * 1000), 12f, MUTE), lp(arriba = 4))
                // optString gives "" for a missing key, so each of these three lines appears only
                // when its field has text.
                if (r.optString("denuncia").isNotEmpty()) addView(texto("La denuncia: «${r.optString("denuncia")}»", 13.5f, TEXTO))
                if (r.optString("motivo").isNotEmpty()) addView(texto("Su motivo: «${r.optString("motivo")}»", 13.5f, 0xFF37474F.toInt()))
                if (r.optString("comentario").isNotEmpty()) addView(texto("Tu comentario: «${r.optString("comentario")}»", 13f, MUTE))
                addView(LinearLayout(context).apply {
                    addView(botonClaro("👍  Bien") { decidir(r, "bien") }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) })
                    // Undo is offered only when the row's "deshacer" flag is true, and it goes
                    // through a confirm dialog, while 👍 decides at once.
                    if (r.optBoolean("deshacer")) addView(botonClaro("↩️  Deshacer") {
                        confirmar("Deshacer", "Se vuelve atrás lo que hizo (por ejemplo, la cuenta suspendida vuelve a estar activa).",
                            "Deshacer") { decidir(r, "deshacer") }
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) })
                    addView(botonClaro("💬") { comentar(r) })
                }, lp(arriba = 8))
            })
        }
    }

    /**
     * Sends the row id and the decision, shows the server's "texto" as a toast, then clears lista
     * so construir fetches the list again.
     */
    private fun decidir(r: JSONObject, que: String) =
        Empleo.llamar(this, "social_admin_equipo_accion", JSONObject().put("id", r.optInt("id")).put("que", que)) {
            Toast.makeText(this, it.optString("texto"), Toast.LENGTH_SHORT).show()
            lista = null; construir()
        }

    private fun comentar(r: JSONObject) {
        // The field starts with the current comment, so saving sends the whole edited text and a
        // blank field is sent as it is; Cancel sends nothing.
        val campo = campo("Tu comentario", false, r.optString("comentario"), 3)
        AlertDialog.Builder(this).setTitle("💬 Comentar a @${r.optString("alias")}")
            .setView(LinearLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(campo, LinearLayout.LayoutParams(-1, -2)) })
            .setPositiveButton("Guardar") { _, _ ->
                Empleo.llamar(this, "social_admin_equipo_accion", JSONObject().put("id", r.optInt("id"))
                    .put("que", "comentar").put("comentario", campo.text.toString())) { lista = null; construir() }
            }.setNegativeButton("Cancelar", null).show()
    }
}
