/*
 * Rules of La oca (2-4 players or two pairs) over a JSONObject state; a roll is the shared-seed
 * die of the move's number. aplicar and rendir return a new state, aplicar null when refused.
 */
package com.zensarex.vaultia

import org.json.JSONObject

/** La oca: 63 casillas, de oca a oca y tiro porque me toca. */
object Oca {
    /** Casillas con oca. */
    val OCAS: Set<Int> get() = TODO("issue 12: the goose squares")
    /** Casillas especiales (puente, posada, dados, pozo, laberinto, cárcel, muerte) → rótulo. */
    val ESPECIALES: Map<Int, String> get() = TODO("issue 12: the special squares and their labels")

    fun inicial(sem: String, n: Int, par: Boolean): JSONObject =
        TODO("issue 12: starting state for n players (pairs when par and n == 4)")

    fun aplicar(s0: JSONObject, j: Int, m: JSONObject, n: Int): JSONObject? =
        TODO("issue 12: j rolls the die of move n and moves; null if not j's turn or finished")

    fun siguiente(s: JSONObject, j: Int): Int =
        TODO("issue 12: next seat after j that plays, skipping lost turns, the well and the retired")

    fun rendir(s0: JSONObject, j: Int): JSONObject =
        TODO("issue 12: j retires; the last one left (or the other pair) wins")

    fun fuera(s: JSONObject): Set<Int> = TODO("issue 12: the seats that have retired")
}
