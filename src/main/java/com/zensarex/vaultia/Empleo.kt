/*
 * Declared by issue 3 so the callers compile; issue 9 writes it.
 * llamar, chip and etiqueta are the app-wide helpers for a server call from a screen, a filter
 * chip and a small label.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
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
    fun llamar(a: Activity, accion: String, cuerpo: JSONObject?, extra: String = "", listo: (JSONObject) -> Unit): Unit =
        TODO("issue 9: Servidor.llamar on a thread; 200/201 → listo(datos) on the UI thread unless finishing; 401 → Sync.expulsar; else notice with the error")

    /** Un chip de filtro, marcado si [activo]. */
    fun chip(c: Context, texto: String, activo: Boolean, onClick: () -> Unit): View =
        TODO("issue 9: pill TextView (CHIP_* colours, filled when activo), click → onClick")

    /** Etiqueta pequeña en mayúsculas, texto blanco sobre [color]. */
    fun etiqueta(c: Context, texto: String, color: Int): View =
        TODO("issue 9: small bold label, white on color, rounded")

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
