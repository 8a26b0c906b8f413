/*
 * Represents the 40-card Spanish deck as strings of a suit letter followed by the value, such as
 * "c11". It builds the ordered deck, splits a card back into suit and value, and names it in
 * Spanish. It also holds JSON helpers that copy objects and read arrays into lists.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Baraja española de 40 cartas: oros (o), copas (c), espadas (e), bastos (b).
 * Valor: 1,2,3,4,5,6,7,10,11,12 (11 = caballo).
 */
object Baraja {

    /**
     * The letter order fixes the canonical deck: all oros, then copas, espadas, bastos.
     */
    val PALOS = "oceb"
    val NOMBRE_PALO = mapOf('o' to "oros", 'c' to "copas", 'e' to "espadas", 'b' to "bastos")
    val VALORES = listOf(1, 2, 3, 4, 5, 6, 7, 10, 11, 12)

    /** Baraja española de 40 cartas, en orden canónico. */
    fun mazo40(): MutableList<String> =
        PALOS.flatMap { p -> VALORES.map { v -> "$p$v" } }.toMutableList()

    fun palo(c: String): Char = c[0]
    /**
     * Everything after the first character is the value, so "o10" gives 10.
     */
    fun valor(c: String): Int = c.substring(1).toInt()

    fun nombreValor(v: Int): String = when (v) { 1 -> "as"; 10 -> "sota"; 11 -> "caballo"; 12 -> "rey"; else -> v.toString() }

    /** Nombre de una carta: "el caballo de copas", "el 5 de oros". */
    fun nombre(c: String): String {
        // Only 1, 10, 11 and 12 get a word, so "c11" becomes "el caballo de copas" and "o5" keeps
        // its digit.
        val n = if (valor(c) in listOf(1, 10, 11, 12)) "el ${nombreValor(valor(c))}"
        else "el ${valor(c)}"
        return "$n de ${NOMBRE_PALO[palo(c)]}"
    }

    /** Copia independiente de un JSONObject. */
    internal fun copia(s: JSONObject): JSONObject = JSONObject(s.toString())
    internal fun org.json.JSONArray.textos(): List<String> = (0 until length()).map { getString(it) }.toMutableList()
    /**
     * A null array gives an empty list.
     */
    internal fun org.json.JSONArray?.enteros(): List<Int> =
        if (this == null) mutableListOf() else (0 until length()).map { getInt(it) }.toMutableList()
    @JvmName("enterosDe") fun enteros(a: JSONArray?): MutableList<Int> = a.enteros().toMutableList()
    @JvmName("textosDe") fun textos(a: JSONArray): MutableList<String> = a.textos().toMutableList()
}
