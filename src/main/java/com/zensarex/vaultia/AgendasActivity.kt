/*
 * Lists the user's agendas and edits them in a dialog. editar works on a copy of the agenda's
 * JSON, so the chips, colour balls and switches change nothing stored until Guardar writes it with
 * Cofre.poner. A closed reserved agenda needs a biometric check first, which adds its id to
 * Cofre.reservadasAbiertas. Deleting goes through borrar, which keeps at least one agenda and
 * drops the id from the unlocked set. Each save or delete rebuilds the list through construir.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import org.json.JSONObject

/** Tus agendas: crear, renombrar, colores y reservadas. */
class AgendasActivity : Segura() {

    private val iconos = listOf("📅", "💼", "🏠", "❤️", "🎓", "⚽", "✈️", "🛒", "💰", "🔒", "📒", "⭐")

    override fun construir() {
        val L = pantalla("Tus agendas", "Crear, renombrar, colores y reservadas")
        for (a in Cofre.agendas()) {
            val reservada = a.optBoolean("reservada")
            val sub = (if (reservada) "🔒 Reservada · " else "") +
                (if (a.optBoolean("titulo_aviso")) "El aviso enseña el título" else "El aviso no enseña el título")
            L.addView(fila(a.optInt("color"), a.optString("icono"), a.optString("nombre"), sub) {
                // Una reservada cerrada solo se toca tras confirmar que eres tú.
                val id = a.optString("id")
                // A failed check does nothing and leaves the agenda closed.
                if (!reservada || id in Cofre.reservadasAbiertas) editar(a)
                else Bio.pedir(this, "Agenda reservada", "Confirma que eres tú", null,
                    ok = { Cofre.reservadasAbiertas.add(id); editar(a) }, fallo = { _, _ -> })
            })
        }
        L.addView(crearBoton("＋ Nueva agenda", ACENTO) { editar(null) }, lp(arriba = 10))
    }

    /** El diálogo de una agenda ([a] null = nueva): nombre, icono, color, reservada y título en el aviso. */
    private fun editar(a: JSONObject?) {
        if (!puedeEscribirAqui()) return
        // A new agenda takes its colour in turn by the current count, wrapping round. With as many
        // agendas as colours, it gets the first colour again.
        val o = a?.let { JSONObject(it.toString()) }
            ?: Cofre.agendaNueva("", COLORES_AGENDA[Cofre.agendas().size % COLORES_AGENDA.size], "📒")
        val caja = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        val nombre = campo("Nombre de la agenda", valor = o.optString("nombre"))
        caja.addView(nombre, lp(abajo = 8))

        caja.addView(seccion("Icono"))
        val icono = mutableSetOf(o.optString("icono"))
        caja.addView(chips(iconos.map { it to it }, icono) { o.put("icono", icono.first()) })

        caja.addView(seccion("Color"))
        val paleta = FlowLayout(this)
        // The palette is redrawn after each tap so the check mark moves to the colour just put in
        // o.
        fun pintarPaleta() {
            paleta.removeAllViews()
            COLORES_AGENDA.forEachIndexed { i, col ->
                paleta.addView(bola(col, if (col == o.optInt("color")) "✓" else "", 34).apply {
                    contentDescription = "Color ${i + 1}"
                    setOnClickListener { o.put("color", col); pintarPaleta() }
                })
            }
        }
        pintarPaleta()
        caja.addView(paleta)

        fun interruptor(texto: String, clave: String) = caja.addView(Switch(this).apply {
            text = texto; textSize = 15f; setTextColor(TEXTO); isChecked = o.optBoolean(clave)
            setOnCheckedChangeListener { _, si -> o.put(clave, si) }
        }, lp(arriba = 8))
        interruptor("Reservada: solo se ve tras confirmar con la huella", "reservada")
        interruptor("El aviso enseña el título", "titulo_aviso")

        AlertDialog.Builder(this).setTitle(if (a == null) "Nueva agenda" else "Editar agenda")
            .setView(ScrollView(this).apply { addView(caja) })
            .setPositiveButton("Guardar") { _, _ ->
                val n = nombre.text.toString().trim()
                // An empty name closes the dialog with nothing saved, so the choices made in it
                // are lost.
                if (n.isEmpty()) aviso("Falta el nombre", "Escribe el nombre de la agenda.")
                else { Cofre.poner(this, "agendas", o.put("nombre", n)); construir() }
            }
            .setNegativeButton("Cancelar", null)
            .apply { if (a != null) setNeutralButton("Borrar") { _, _ -> borrar(a) } }
            .show()
    }

    /** Borra la agenda con todo lo suyo; siempre queda al menos una (las nuevas van a la primera). */
    private fun borrar(a: JSONObject) {
        if (Cofre.agendas().size <= 1) { aviso("No se puede borrar", "Tiene que quedar al menos una agenda."); return }
        val id = a.optString("id")
        // n counts the agenda's items only to warn about them in the confirmation text.
        val n = Cofre.items(agenda = id).size
        confirmar("Borrar la agenda", "¿Borrar «${a.optString("nombre")}»" +
            (if (n > 0) " y lo que tiene dentro ($n)" else "") + "? No se puede deshacer.", "Borrar") {
            Cofre.quitar(this, "agendas", id)
            // Forgetting the id keeps the unlocked set limited to agendas that still exist.
            Cofre.reservadasAbiertas.remove(id)
            construir()
        }
    }
}
