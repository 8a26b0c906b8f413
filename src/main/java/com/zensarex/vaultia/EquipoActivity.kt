/*
 * The creator's team manager: the members from social_admin_equipo with their status and permissions
 * (tap → FichaAyudanteActivity), adding someone (a template of Equipo.PLANTILLAS or a hand-picked set,
 * registered with social_admin_equipo_invitar and sent as an invitation through the chat), the links to
 * the team's summary, review and history, and what each permission allows.
 * Below it, the invitation's bubble in the chat, where the invited person accepts.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** El equipo de administración: quién es, qué puede y cómo va. */
class EquipoActivity : Segura() {
    /**
     * Paired with onRestart below, which drops the cached team and calls construir, so coming back
     * to this screen fetches the list again.
     */
    override val rehacerAlVolver = false
    /**
     * Null means not loaded. construir treats null as the cue to fetch, and the invite flow and
     * onRestart set it back to null to force a reload.
     */
    private var equipo: JSONArray? = null

    override fun construir() {
        val raiz = pantalla("Equipo", "Administración · solo lo ves tú")
        val e = equipo
        if (e == null) {
            raiz.addView(texto("Cargando…", 14f, MUTE))
            // The empty-array fallback matters: if a reply without "equipo" left this null, the
            // second construir would start another fetch, and so on.
            Empleo.llamar(this, "social_admin_equipo", null) { equipo = it.optJSONArray("equipo") ?: JSONArray(); construir() }
            return
        }
        for (i in 0 until e.length()) {
            val m = e.getJSONObject(i)
            val alias = m.optString("alias"); val estado = m.optString("estado")
            // A missing array gives a length of 0, so the map is empty and a!! is never reached.
            val permisos = m.optJSONArray("permisos").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getString(it) } }
            raiz.addView(tarjeta().apply {
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(with(Equipo) { conEscudo(bolaDe(alias, 40), 40, estado == "creador") })
                    addView(texto("@$alias", 15.5f, TEXTO, true), LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(12) })
                    // Only the three states in ESTADOS have their own label. Any other value,
                    // including an empty one, is shown as a green ACTIVO. For example, "pausado"
                    // gives an orange EN PAUSA.
                    val (et, color) = ESTADOS[estado] ?: ("ACTIVO" to 0xFF2E7D32.toInt())
                    addView(Empleo.etiqueta(this@EquipoActivity, et, color))
                })
                // The creator gets no permission chips, only the shield and label.
                if (estado != "creador") addView(with(Equipo) { chips(permisos) }, lp(arriba = 6))
                setOnClickListener {
                    // The member's account id goes to the detail screen as "cuenta"; optInt gives
                    // 0 if it is missing.
                    startActivity(Intent(this@EquipoActivity, FichaAyudanteActivity::class.java).putExtra("cuenta", m.optInt("cuenta")))
                }
            })
        }
        raiz.addView(crearBoton("＋  Añadir a alguien", Equipo.AZUL_E) { anadir() }, lp(arriba = 4, abajo = 6))

        raiz.addView(seccion("Lo que hace el equipo"))
        enlace(raiz, 0xFF2E7D32.toInt(), "📊", "Resumen de la semana", "Quién hace más y cuánto tarda", ResumenEquipoActivity::class.java)
        enlace(raiz, 0xFFB9531A.toInt(), "🔎", "Para revisar", "Lo que han hecho y espera tu visto bueno", RevisarEquipoActivity::class.java)
        enlace(raiz, 0xFF455A64.toInt(), "📜", "Historial", "Todo lo que ha hecho el equipo, con su motivo", HistorialEquipoActivity::class.java)

        raiz.addView(tarjeta().apply {
            addView(texto("Qué deja hacer cada permiso", 13f, TEXTO, true))
            addView(texto(Equipo.PERMISOS.joinToString("\n") { (k, ico, nom) -> "$ico $nom: ${Equipo.EXPLICA[k]}" }, 13.5f, TEXTO)
                .apply { setLineSpacing(0f, 1.3f); setPadding(0, dp(4), 0, 0) })
        }, lp(arriba = 10))
    }

    private fun enlace(raiz: LinearLayout, color: Int, ico: String, titulo: String, sub: String, cls: Class<out Activity>) =
        raiz.addView(fila(color, ico, titulo, sub) { startActivity(Intent(this, cls)) })

    /** Alias, permisos (una plantilla o a mano) e invitación por el chat. */
    private fun anadir() {
        val alias = campo("Su nombre de usuario (por ejemplo, ana.garcia)")
        // Always replaced whole by a template's list or by the manual picker's result. While
        // empty, Invitar refuses.
        var permisos = listOf<String>()
        val explica = texto("Elige qué podrá hacer.", 13f, MUTE)
        // Rewrites the help text as one line per chosen permission, with its name and its EXPLICA
        // text.
        fun pintar() { explica.text = permisos.joinToString("\n") { "${Equipo.nombre(it)}: ${Equipo.EXPLICA[it]}" } }
        // Filled by chips with the selected option; the callback reads its first element as the
        // chosen key.
        val plantilla = mutableSetOf<String>()
        // Template keys and names, plus "mano" for picking permissions one by one.
        val opciones = Equipo.PLANTILLAS.map { it.first to it.second } + ("mano" to "✋ Elegir a mano")
        val caja = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
            addView(alias)
            addView(chips(opciones, plantilla) {
                val k = plantilla.first()
                // The manual picker starts from the current permisos, so switching from a template
                // to "mano" lets the user edit that template's set.
                if (k == "mano") Equipo.elegirPermisos(this@EquipoActivity, "Qué podrá hacer", permisos) { permisos = it; pintar() }
                else { permisos = Equipo.PLANTILLAS.first { it.first == k }.third; pintar() }
            }, lp(arriba = 8))
            addView(explica, lp(arriba = 6))
        }
        AlertDialog.Builder(this).setTitle("＋ Añadir al equipo").setView(caja)
            .setPositiveButton("Invitar") { _, _ ->
                val a = alias.text.toString().trim().removePrefix("@").lowercase()
                if (a.isEmpty() || permisos.isEmpty()) aviso("Añadir al equipo", "Escribe su nombre de usuario y elige qué podrá hacer.")
                else Empleo.llamar(this, "social_admin_equipo_invitar", JSONObject().put("alias", a).put("permisos", JSONArray(permisos))) {
                    // The invitation goes through the chat only after the server has registered
                    // it. Then the cache is cleared and the screen rebuilt so the new member
                    // appears.
                    Equipo.invitarPorChat(this, a, permisos) { equipo = null; construir() }
                }
            }.setNegativeButton("Cancelar", null).show()
    }

    override fun onRestart() { super.onRestart(); equipo = null; construir() }

    companion object {
        /**
         * Labels and colours for non-active states; anything not listed falls back to ACTIVO in
         * construir.
         */
        val ESTADOS = mapOf("creador" to ("CREADOR" to 0xFFFFA000.toInt()), "invitado" to ("INVITADO" to 0xFF90A4AE.toInt()),
            "pausado" to ("EN PAUSA" to 0xFFB9531A.toInt()))
    }
}

/** La invitación al equipo en el chat: lo que podrá hacer y, para quien la recibe, «Aceptar». */
fun ChatActivity.invitacionEquipo(m: Social.Recibido, j: JSONObject): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // May be null, in which case no permission chips are shown.
    val a = j.optJSONArray("permisos")
    addView(texto("🛡️ Invitación al equipo de Vaultia", 15f, TEXTO, true))
    addView(with(Equipo) { chips((0 until (a?.length() ?: 0)).map { a!!.getString(it) }) }, lp(arriba = 4))
    // «Aceptar» only shows for the recipient; the sender sees just the permissions.
    if (m.emisor != Social.yo) addView(crearBoton("Aceptar", Equipo.AZUL_E) {
        // On success, the reply's "equipo" object (null if absent) is handed to Equipo.guardar
        // before the confirmation dialog.
        Empleo.llamar(this@invitacionEquipo, "social_equipo_responder", JSONObject().put("acepta", true)) { r ->
            Equipo.guardar(this@invitacionEquipo, r.optJSONObject("equipo"))
            aviso("🛡️ Ya estás en el equipo", "Lo tienes en el inicio, en Administración.")
        }
    }, lp(arriba = 6))
}
