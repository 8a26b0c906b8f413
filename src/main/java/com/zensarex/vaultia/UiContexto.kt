/*
 * The UI kit of Ui.kt in its other call form, with the Context (or Activity) as first argument:
 * dp(c, 8), texto(a, "x", 14f, MUTE), crearBoton(this, "Guardar", color) { }. Each one hands on
 * to the extension of the same name; they live in their own file so the JVM names don't clash.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context

fun dp(c: Context, v: Int) = c.dp(v)

fun texto(c: Context, t: String, size: Float = 15f, color: Int = TEXTO, bold: Boolean = false,
          negrita: Boolean = false) = c.texto(t, size, color, bold, negrita)

fun fondo(c: Context, color: Int, radioDp: Int, borde: Int? = null) = c.fondo(color, radioDp, borde)

fun lp(c: Context, izq: Int = 0, der: Int = 0, arriba: Int = 0, abajo: Int = 0, top: Int = 0, bottom: Int = 0,
       t: Int = 0, b: Int = 0, mt: Int = 0, mb: Int = 0, topDp: Int = 0, bottomDp: Int = 0,
       bot: Int = 0, botDp: Int = 0, vu: Int = 0, marVer: Int = 0, right: Int = 0) =
    c.lp(izq, der, arriba, abajo, top, bottom, t, b, mt, mb, topDp, bottomDp, bot, botDp, vu, marVer, right)

fun tarjeta(c: Context) = c.tarjeta()

fun seccion(c: Context, t: String) = c.seccion(t)

fun crearBoton(c: Context, texto: String, fondo: Int, alPulsar: () -> Unit = {}) = c.crearBoton(texto, fondo, alPulsar)

fun botonClaro(c: Context, texto: String, alPulsar: () -> Unit = {}) = c.botonClaro(texto, alPulsar)

fun campo(c: Context, pista: String, secreto: Boolean = false, valor: String = "", lineas: Int = 1,
          buscar: Boolean = false, multi: Boolean = false, numerico: Boolean = false, sugerencia: String? = null) =
    c.campo(pista, secreto, valor, lineas, buscar, multi, numerico, sugerencia)

fun bola(c: Context, color: Int, texto: String, tamDp: Int = 40) = c.bola(color, texto, tamDp)

fun fila(c: Context, color: Int, inicial: String, titulo: String, subtitulo: String = "", etiqueta: String = "›",
         sub: String? = null, onClick: (() -> Unit)? = null) = c.fila(color, inicial, titulo, subtitulo, etiqueta, sub, onClick)

fun chips(c: Context, opciones: List<Pair<String, String>>, elegidos: MutableSet<String>, multiple: Boolean = false,
          alCambiar: () -> Unit = {}) = c.chips(opciones, elegidos, multiple, alCambiar)

fun logo(c: Context, tamDp: Int) = c.logo(tamDp)

fun aviso(a: Activity, titulo: String, mensaje: String?, alCerrar: (() -> Unit)? = null) = a.aviso(titulo, mensaje, alCerrar)

fun confirmar(a: Activity, titulo: String, mensaje: String, si: String, no: String = "Cancelar", onYes: () -> Unit) =
    a.confirmar(titulo, mensaje, si, no, onYes)

fun seguro(a: Activity) = a.seguro()

fun puedeEscribirAqui(a: Activity) = a.puedeEscribirAqui()
