/*
 * Declared by issue 3 so the callers compile; issue 11 writes it.
 * The view helpers come in the two forms the screens use: as Context extensions inside
 * `with(Admin) { … }` and as `Admin.x(ctx, …)`; the second form hands on to the first, and its
 * @JvmName keeps the two apart on the JVM.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import java.text.NumberFormat
import org.json.JSONObject

/** Administración: cifras y avisos del panel, y las acciones sobre denuncias y cuentas. */
object Admin {

    /** Números con punto de millar, a la española («12.345»). */
    val nf: NumberFormat get() = TODO("issue 11: integer NumberFormat of es-ES with grouping")

    /** Bytes en texto: «850 MB», «12,3 GB». */
    fun tam(bytes: Double): String = TODO("issue 11: bytes → B/KB/MB/GB text in es-ES (NaN or ≤0 → \"0 B\")")

    /** Verde, ámbar o rojo según lo lleno que está (rojo desde el 85 %). */
    fun colorPct(pct: Int): Int = TODO("issue 11: green below 70, amber below 85, red from 85")

    /** «ahora», «hace 5 min», «hace 3 h», «ayer», «hace 6 días» desde [seg] (segundos). */
    fun hace(seg: Long): String = TODO("issue 11: relative time in Spanish from epoch seconds")

    // ── Piezas del panel ──

    /** Tarjeta con una cifra grande y su etiqueta. */
    fun Context.cifra(valor: String, etiqueta: String, color: Int): View =
        TODO("issue 11: figure card (TARJETA, radius 14): label 11.5f MUTE, value 19f bold in color")
    @JvmName("cifraDe")
    fun cifra(c: Context, valor: String, etiqueta: String, color: Int): View = c.cifra(valor, etiqueta, color)

    /** Tres piezas en fila, del mismo ancho. */
    fun Context.fila3(a: View, b: View, d: View): View =
        TODO("issue 11: horizontal row, three cells of weight 1 with an 8 dp gap")
    @JvmName("fila3De")
    fun fila3(c: Context, a: View, b: View, d: View): View = c.fila3(a, b, d)

    /** Etiqueta y valor sobre una barra llena al [pct] %. */
    fun Context.medidor(etiqueta: String, valor: String, pct: Int, color: Int): View =
        TODO("issue 11: label left, value right, below a rounded LINEA track filled pct.coerceIn(0, 100) % in color")
    @JvmName("medidorDe")
    fun medidor(c: Context, etiqueta: String, valor: String, pct: Int, color: Int): View =
        c.medidor(etiqueta, valor, pct, color)

    /** Barras verticales repartidas a lo ancho; la [resaltar] (hoy, la última hora) en color pleno. */
    fun Context.barras(valores: List<Int>, color: Int, altoDp: Int, resaltar: Int = -1): View =
        TODO("issue 11: view altoDp high, one evenly spaced bar per value scaled to the max, bar resaltar full colour, others lighter")
    @JvmName("barrasDe")
    fun barras(c: Context, valores: List<Int>, color: Int, altoDp: Int, resaltar: Int = -1): View =
        c.barras(valores, color, altoDp, resaltar)

    // ── Acciones ──

    /** Pide la huella (o el PIN) antes de algo serio; solo si va bien llama a [hecho]. */
    fun conHuella(a: Activity, motivo: String, hecho: () -> Unit): Unit =
        TODO("issue 11: Bio.problema → notice; else Bio.pedir with motivo, ok → hecho()")

    fun archivar(a: Activity, id: Int, listo: () -> Unit): Unit =
        TODO("issue 11: archive report id on the server, then listo()")

    fun suspender(a: Activity, cuenta: Int, alias: String, denuncia: Int, listo: () -> Unit): Unit =
        TODO("issue 11: dialog «Suspender a @alias» with a required reason, server suspends cuenta for report denuncia, then listo()")

    fun reactivar(a: Activity, cuenta: Int, alias: String, listo: () -> Unit): Unit =
        TODO("issue 11: confirm «Reactivar @alias», server reactivates cuenta, then listo()")

    /** El último resumen guardado (prefs "admin_resumen"), o null. */
    fun resumenGuardado(c: Context): JSONObject? = TODO("issue 11: parse prefs \"admin_resumen\"; null if absent or bad")

    /** Añade a [caja] una fila por aviso de [resumen]; [refrescar] tras una acción que cambia algo. */
    fun pintarEnPanel(a: Activity, caja: LinearLayout, resumen: JSONObject, refrescar: () -> Unit): Unit =
        TODO("issue 11: one row per resumen.avisos, tap → Equipo.desdeAviso (equipo_…) or Novedades.abrir(ir)")

    /** Revisión en segundo plano (Panel): guarda el resumen y avisa de lo nuevo. */
    fun revisar(c: Context): Unit =
        TODO("issue 11: for the creator or a team member fetch social_admin_resumen, store it, notify notices not yet shown")
}
