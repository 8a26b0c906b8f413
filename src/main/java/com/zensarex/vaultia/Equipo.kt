/*
 * Keeps the client's team membership in shared preferences and builds the views and dialogs that
 * the team screens share. guardar writes the status and permission list from a server object, and
 * estado, es and permisos read them back. The permission keys in PERMISOS drive the chip grid, the
 * display names and the multi-choice dialog, so they all follow its order. invitarPorChat and
 * desdeAviso start remote calls and screens, and only call back into the UI from the UI thread.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estado del equipo en el cliente y los helpers visuales compartidos entre pantallas:
 * el escudo, el sello ADMINISTRADOR DE VAULTIA y la grilla de permisos.
 */
object Equipo {
    /**
     * Shared by the shield background and the seal, so both render in the same color.
     */
    const val AZUL_E = 0xFF1565C0.toInt()

    /** Los permisos (clave, dibujo, texto humano). */
    val PERMISOS = listOf(
        Triple("denuncias", "🚩", "Denuncias"),
        Triple("comunidad", "💬", "Comunidad Vaultia"),
        Triple("usuarios", "👥", "Usuarios y uso"),
        Triple("servidor", "🖥️", "Servidor"),
        Triple("fallos", "💥", "Fallos de la app")
    )

    /** Qué deja hacer cada permiso. */
    val EXPLICA = mapOf(
        "denuncias" to "Ver, archivar y suspender cuentas",
        "comunidad" to "Escribir en Avisos y moderar la Charla",
        "usuarios" to "Ver las cifras (sin datos personales)",
        "servidor" to "Ver disco, memoria y peticiones",
        "fallos" to "Ver y marcar como arreglados"
    )

    /** Conjuntos de permisos ya hechos (clave, título, permisos). */
    val PLANTILLAS = listOf(
        Triple("moderador", "🛡️ Moderador", listOf("denuncias", "comunidad")),
        Triple("tecnico", "🔧 Técnico", listOf("servidor", "fallos", "usuarios")),
        Triple("completo", "⭐ Completo", listOf("denuncias", "comunidad", "usuarios", "servidor", "fallos"))
    )

    /**
     * A null object clears membership: the status becomes "" and the permissions become "[]", so
     * es then returns false and permisos returns an empty list.
     */
    fun guardar(c: Context, e: JSONObject?) {
        c.getSharedPreferences("vaultia", Context.MODE_PRIVATE).edit()
            .putString("equipo_estado", e?.optString("estado") ?: "")
            .putString("equipo_permisos", e?.optJSONArray("permisos")?.toString() ?: "[]")
            .apply()
    }
    /**
     * Returns "" if guardar has never run.
     */
    fun estado(c: Context): String =
        c.getSharedPreferences("vaultia", Context.MODE_PRIVATE).getString("equipo_estado", "") ?: ""
    /**
     * Any other stored status counts as not on the team, including "".
     */
    fun es(c: Context): Boolean = estado(c) == "activo" || estado(c) == "pausado"
    /**
     * Any failure to parse the stored text as a JSON array of strings gives an empty list instead
     * of an exception.
     */
    fun permisos(c: Context): List<String> = try {
        val a = org.json.JSONArray(
            c.getSharedPreferences("vaultia", Context.MODE_PRIVATE).getString("equipo_permisos", "[]"))
        (0 until a.length()).map { a.getString(it) }
    } catch (_: Exception) { emptyList() }

    /** El escudo azul de la foto (borde blanco). El creador lleva corona en vez. */
    fun Context.escudo(tam: Int, creador: Boolean = false): TextView =
        texto(if (creador) "👑" else "🛡️", tam * 0.5f, Color.WHITE).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (creador) 0xFFFFA000.toInt() else AZUL_E)
                setStroke(this@escudo.dp(2), Color.WHITE)
            }
            layoutParams = FrameLayout.LayoutParams(this@escudo.dp(tam), this@escudo.dp(tam),
                Gravity.BOTTOM or Gravity.END)
        }

    /** La foto con su escudo en la esquina, lista para poner donde quepa. */
    fun Context.conEscudo(foto: View, tamFoto: Int, creador: Boolean): View = FrameLayout(this).apply {
        // The photo fills a square of tamFoto, and the shield overlaps its bottom-end corner.
        addView(foto, FrameLayout.LayoutParams(this@conEscudo.dp(tamFoto),
            this@conEscudo.dp(tamFoto)))
        // The shield is a third of the photo but never smaller than 16. A photo of 90 gives 30,
        // and a photo of 30 gives 10, which is raised to 16.
        val e = maxOf(16, tamFoto / 3)
        addView(escudo(e, creador), FrameLayout.LayoutParams(this@conEscudo.dp(e),
            this@conEscudo.dp(e), Gravity.BOTTOM or Gravity.END).apply {
            // The negative margins push the shield 3dp past the frame's edge.
            setMargins(0, 0, -this@conEscudo.dp(3), -this@conEscudo.dp(3))
        })
        // Without this, the frame would clip the part of the shield that the negative margins push
        // outside it.
        clipChildren = false; clipToPadding = false
    }

    /** El sello ADMINISTRADOR DE VAULTIA (azul). */
    fun Context.sello(t: String = "ADMINISTRADOR DE VAULTIA"): TextView =
        texto("🛡️ $t", 11.5f, Color.WHITE, true).apply {
            background = this@sello.fondo(AZUL_E, 10)
            setPadding(this@sello.dp(9), this@sello.dp(3), this@sello.dp(9),
                this@sello.dp(3))
        }

    /** El nombre de un permiso con su dibujo, sin el "Vaultia"/"de la app"/"y uso". */
    fun nombre(k: String): String = PERMISOS.firstOrNull { it.first == k }
        ?.let { "${it.second} ${it.third.substringBefore(" Vaultia").substringBefore(" de la app").substringBefore(" y uso")}" } ?: k

    /**
     * La grilla que pinta los permisos: los que tiene en verde, los demás tachados
     * (o no se ven).
     */
    fun Context.chips(permisos: List<String>, todos: Boolean = false): View =
        FlowLayout(this).apply {
            // Chips follow PERMISOS order, not the order of the given list. Unknown keys and
            // duplicates in permisos add nothing.
            PERMISOS.forEach { (k, ico, nom) ->
                val tiene = permisos.contains(k)
                if (!tiene && !todos) return@forEach
                addView(this@chips.texto("$ico $nom".substringBefore(" Vaultia")
                    .substringBefore(" de la app").substringBefore(" y uso"),
                    12f, if (tiene) 0xFF1B5E20.toInt() else 0xFF90A4AE.toInt(), true).apply {
                    background = this@chips.fondo(if (tiene) 0xFFE8F5E9.toInt() else 0xFFECEFF1.toInt(), 12)
                    setPadding(this@chips.dp(9), this@chips.dp(3),
                        this@chips.dp(9), this@chips.dp(3))
                    if (!tiene) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                })
            }
        }

    /** El círculo de letras de cualquier persona, con su color de siempre. */
    fun Context.bolaDe(alias: String, tam: Int = 40): TextView =
        bola(colorDe(alias), inicial(alias), tam)
    @JvmName("bolaDeCon") fun bolaDe(c: Context, alias: String, tam: Int = 40): TextView = c.bolaDe(alias, tam)
    @JvmName("selloCon") fun sello(c: Context, t: String = "ADMINISTRADOR DE VAULTIA"): TextView = c.sello(t)

    /** Elegir qué puede hacer. */
    fun elegirPermisos(a: Activity, titulo: String, antes: List<String>, listo: (List<String>) -> Unit) {
        // The dialog toggles this array in place, and Guardar later reads it by the same index as
        // PERMISOS.
        val marcados = BooleanArray(PERMISOS.size) { PERMISOS[it].first in antes }
        AlertDialog.Builder(a).setTitle(titulo)
            .setMultiChoiceItems(PERMISOS.map { "${it.second}  ${it.third}" }.toTypedArray(), marcados) { _, i, ok -> marcados[i] = ok }
            .setPositiveButton("Guardar") { _, _ ->
                val sel = PERMISOS.filterIndexed { i, _ -> marcados[i] }.map { it.first }
                // With nothing checked, the dialog still closes, but listo is not called.
                if (sel.isEmpty()) a.aviso("Permisos", "Elige al menos una cosa (o quítale del equipo).")
                else listo(sel)
            }.setNegativeButton("Cancelar", null).show()
    }

    /**
     * Invitar por el chat: abre la conversación con esa persona y le manda la invitación
     * con sus permisos. Si no se puede mandar, se avisa.
     */
    fun invitarPorChat(a: Activity, alias: String, permisos: List<String>, listo: () -> Unit) {
        // The background thread keeps the application context for its calls.
        val app = a.applicationContext
        Thread {
            var enviado = false
            try {
                val abrir = Servidor.llamar(app, "social_abrir", JSONObject().put("alias", alias))
                // The message is only sent if the conversation opened with 200 or 201. The
                // conversation id falls back to 0 if "conv" is missing.
                if (abrir.codigo in 200..201) {
                    val conv = abrir.datos.optInt("conv")
                    val r = Social.enviar(app, conv, emptyList(),
                        JSONObject().put("t", "equipo_inv").put("permisos", JSONArray(permisos)))
                    enviado = r.codigo == 201
                }
            } catch (_: Exception) {}
            // listo runs in both cases. On failure, it runs only after the notice closes.
            a.runOnUiThread {
                if (enviado) listo()
                else a.aviso("Invitación",
                    "Queda apuntada, pero no se ha podido mandar el mensaje por el chat. " +
                    "Escríbele tú para que acepte desde su panel.") { listo() }
            }
        }.start()
    }

    /** Los clicks de los avisos del equipo: deshacer, reanudar, ficha o historial. */
    fun desdeAviso(a: Activity, d: String) {
        // d has the form "type:account[:since]", for example "equipo_deshacer:42:5000".
        val p = d.split(':')
        // A missing or non-numeric account becomes 0, so "equipo_ficha" on its own opens the
        // profile with account 0.
        val c = p.getOrNull(1)?.toIntOrNull() ?: 0
        // split always returns at least one element, so p[0] exists. A type not listed here does
        // nothing.
        when (p[0]) {
            "equipo_historial" ->
                a.startActivity(Intent(a, HistorialEquipoActivity::class.java).putExtra("cuenta", c))
            "equipo_reanudar" -> Empleo.llamar(a, "social_admin_equipo_accion",
                JSONObject().put("id", c).put("que", "deshacer")) { r ->
                a.aviso("▶️ Pausa quitada", r.optString("texto"))
            }
            "equipo_deshacer" -> a.confirmar("Deshacer todo",
                "Se deshace todo lo que hizo en esos minutos (las cuentas que suspendió " +
                "vuelven a estar activas).", "Deshacer todo") {
                // The undo call only runs after both the confirmation and this wrapper allow it.
                Admin.conHuella(a, "Para deshacer lo que hizo") {
                    // A missing or unreadable third field sends 0. For "equipo_deshacer:42:5000",
                    // it sends account 42 and since 5000.
                    val desde = p.getOrNull(2)?.toLongOrNull() ?: 0L
                    Empleo.llamar(a, "social_admin_equipo_deshacer_desde",
                        JSONObject().put("cuenta", c).put("desde", desde)) { r ->
                        a.aviso("↩️ Deshecho",
                            "${r.optInt("deshechas")} acciones deshechas. Sigue en pausa hasta que se la quites.") {
                            // The history opens only after the result notice is closed.
                            a.startActivity(Intent(a, HistorialEquipoActivity::class.java).putExtra("cuenta", c))
                        }
                    }
                }
            }
            "equipo_ficha" ->
                a.startActivity(Intent(a, FichaAyudanteActivity::class.java).putExtra("cuenta", c))
        }
    }
}
