/*
 * Declared by issue 3 so the callers compile; issue 9 writes it (llamar, chip and etiqueta came first,
 * because the whole app uses them).
 * llamar, chip and etiqueta are the app-wide helpers for a server call from a screen, a filter
 * chip and a small label.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import org.json.JSONObject

/** Empleo: ofertas de trabajo, el currículum y los avisos de ofertas nuevas. */
object Empleo {

    /** Estado de una candidatura → etiqueta y color. */
    val ESTADOS: Map<String, Pair<String, Int>>
        get() = TODO("issue 9: application states (nuevo, visto, interesa, descartado…) → label and colour")

    /** Jornadas de una oferta: código → nombre («completa» → «Jornada completa»…). */
    val JORNADAS: List<Pair<String, String>>
        get() = TODO("issue 9: working-day codes and names, \"completa\" first")

    /** Llama al servidor desde una pantalla; [listo] solo con 200/201 y en el hilo principal. */
    fun llamar(a: Activity, accion: String, cuerpo: JSONObject?, extra: String = "", listo: (JSONObject) -> Unit) {
        val app = a.applicationContext
        Thread {
            val r = try { Servidor.llamar(app, accion, cuerpo, null, extra) } catch (e: Exception) { null }
            a.runOnUiThread {
                when {
                    a.isFinishing -> {}
                    r == null -> a.aviso("Sin conexión", "Comprueba internet y vuelve a intentarlo.")
                    r.codigo == 401 -> Sync.expulsar(app)
                    r.codigo in 200..201 -> listo(r.datos)
                    else -> a.aviso("No se ha podido", r.datos.optString("error", "Error ${r.codigo}"))
                }
            }
        }.start()
    }

    /** Un chip de filtro, marcado si [activo]. */
    fun chip(c: Context, texto: String, activo: Boolean, onClick: () -> Unit): View =
        c.texto(texto, 13.5f, if (activo) Color.WHITE else CHIP_TEXTO, activo).apply {
            background = if (activo) c.fondo(CHIP_TEXTO, 16) else c.fondo(CHIP_FONDO, 16, CHIP_BORDE)
            setPadding(c.dp(12), c.dp(6), c.dp(12), c.dp(6))
            setOnClickListener { onClick() }
        }

    /** Etiqueta pequeña en mayúsculas, texto blanco sobre [color]. */
    fun etiqueta(c: Context, texto: String, color: Int): View =
        c.texto(texto.uppercase(), 10.5f, Color.WHITE, true).apply {
            background = c.fondo(color, 8)
            setPadding(c.dp(7), c.dp(2), c.dp(7), c.dp(2))
        }

    // ── La alerta de ofertas ──

    fun palabras(c: Context): List<String> = TODO("issue 9: saved alert keywords")
    fun provincia(c: Context): String = TODO("issue 9: saved alert province, \"\" = all Spain")
    fun avisos(c: Context): Boolean = TODO("issue 9: notify new offers? default true")
    fun ponerAlerta(c: Context, palabras: List<String>, provincia: String, avisos: Boolean): Unit =
        TODO("issue 9: store keywords, province and the notify switch; new offers are counted from now")

    /** Revisión en segundo plano (Panel): avisa de ofertas nuevas que encajan. */
    fun revisar(c: Context): Unit =
        TODO("issue 9: if avisos and keywords, fetch social_ofertas and notify offers newer than the last seen")

    // ── El currículum ──

    /** El currículum guardado en la agenda, o null. */
    fun cv(): JSONObject? = TODO("issue 9: the vault item tipo \"cv\", null if none or locked")

    /** Una línea con oficio, provincia y carnés. */
    fun resumen(cv: JSONObject): String = TODO("issue 9: non-empty oficio · provincia · carnes")

    // ── Ofertas ──

    /** La oferta como tarjeta de alerta; si es [mia], con cambiar, cerrar y los currículums recibidos. */
    fun alerta(a: Activity, o: JSONObject, mia: Boolean, cambiado: () -> Unit): View =
        TODO("issue 9: offer card; mia → edit (OfertaNuevaActivity \"oferta\"), close, received CVs; else send CV")

    /** Manda el currículum al autor de la oferta (por el chat). */
    fun enviarCv(a: Activity, o: JSONObject, listo: () -> Unit): Unit =
        TODO("issue 9: no CV → CurriculumActivity; else confirm, apply on the server and send the CV in the chat, then listo()")

    /** Ver perfil, compartir o denunciar la oferta. */
    fun opcionesOferta(a: Activity, o: JSONObject, listo: () -> Unit): Unit =
        TODO("issue 9: options dialog: PerfilActivity(alias), share text, report with a reason, then listo()")
}
