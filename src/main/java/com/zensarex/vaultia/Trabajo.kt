/*
 * Declared by issue 3 so the callers compile; issue 10 writes it.
 */
package com.zensarex.vaultia

import android.content.Context
import org.json.JSONObject

/** Trabajo: fichajes y trabajos hechos, guardados cifrados en la agenda. */
object Trabajo {

    /** ¿Está encendido el módulo Trabajo? */
    fun activo(c: Context): Boolean = TODO("issue 10: module switch, default on")

    // ── Fichajes ──

    /** Los fichajes, del más antiguo al más nuevo. */
    fun fichajes(): List<JSONObject> = TODO("issue 10: vault items tipo \"fichaje\" sorted by cuando ascending")
    /** El último fichaje hasta ahora, o null. */
    fun ultimo(): JSONObject? = TODO("issue 10: latest fichaje with cuando ≤ now")
    /** ¿Dentro? (el último fichaje es una entrada). */
    fun dentro(): Boolean = TODO("issue 10: ultimo() is an entrada")
    fun fichar(c: Context, cuando: Long = System.currentTimeMillis(), entrada: Boolean = !dentro()): Unit =
        TODO("issue 10: save a fichaje {tipo, agenda \"\", cuando, entrada} with Cofre.poner")

    // ── Días y horas (hora local, ms) ──

    fun hoy(): Long = TODO("issue 10: start of today")
    fun lunes(): Long = TODO("issue 10: start of this week's Monday")
    fun mes(): Long = TODO("issue 10: start of this month")
    /** La clave de un día (p. ej. aaaammdd). */
    fun dia(t: Long): Int = TODO("issue 10: local day key of t")
    /** El comienzo del día [dia]; inicioDe(dia(ahora)) == hoy(). */
    fun inicioDe(dia: Int): Long = TODO("issue 10: local midnight of a day key")
    fun laborablesMes(): Int = TODO("issue 10: Monday–Friday count of this month")
    /** Minutos dentro entre [desde] y [hasta] (como mucho, ahora). */
    fun minutos(desde: Long, hasta: Long): Long =
        TODO("issue 10: sum of each entrada→next salida (or now) span within desde..min(hasta, now), in minutes")
    /** «7 h 30 min», «45 min», «8 h». */
    fun horas(min: Long): String = TODO("issue 10: minutes as hours and minutes text")
    /** «7:30» para el anillo. */
    fun horasCorto(min: Long): String = TODO("issue 10: short h:mm text (\"152 h\" from 100 h)")
    /** Las horas del mes para enviar: día a día y el total. */
    fun textoMes(desde: Long): String = TODO("issue 10: month text, one line per worked day, total against the goal")

    // ── La frase del día ──

    fun frase(c: Context): String = TODO("issue 10: today's stored phrase or a built-in one for the day")
    /** Trae la frase de hoy si no está; [listo] en el hilo principal. */
    fun pedirFrase(c: Context, listo: (String) -> Unit): Unit =
        TODO("issue 10: fetch today's phrase on a thread, store it, post listo on the main looper")

    // ── Trabajos hechos ──

    /** Los trabajos, del más nuevo al más antiguo. */
    fun trabajos(): List<JSONObject> = TODO("issue 10: vault items tipo \"trabajo\" by cuando descending")

    // ── Lo de Picadas ──

    fun picadasTraidas(c: Context): Boolean = TODO("issue 10: whether a Picadas import was done")
    /** Trae fichajes, trabajos con fotos y notas de Picadas sin duplicar; devuelve el resumen. Corre en un hilo. */
    fun traerPicadas(c: Context, paso: (String) -> Unit): String =
        TODO("issue 10: import from the Picadas export (skip origen already there), report steps via paso, return a summary or the error")
}
