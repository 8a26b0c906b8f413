/*
 * The extra questions of Sabelotodo's buzzer mode, read after Preguntas.LISTA.
 */
package com.zensarex.vaultia

/** Banco de preguntas del pulsador. */
object PreguntasBanco {
    val TODAS: List<Preguntas.P> get() = TODO("issue 13: the shipped question bank, by category")
}
