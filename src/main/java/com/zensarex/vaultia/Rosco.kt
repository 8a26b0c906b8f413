/*
 * Rules of the Rosco de palabras: everybody plays the same 25 letters of RoscoBanco at the same
 * time ("acto" messages); acto and rendir return a new state, acto null when refused.
 */
package com.zensarex.vaultia

import org.json.JSONObject

/** El rosco de palabras, simultáneo para todos los jugadores. */
object Rosco {
    fun inicial(sem: String, n: Int): JSONObject =
        TODO("issue 12: the same 25 definitions for n players, all letters pending")

    fun jugadores(s: JSONObject): Int = TODO("issue 12: number of seats")

    fun aciertos(s: JSONObject, j: Int): Int = TODO("issue 12: letters j got right")

    fun fallos(s: JSONObject, j: Int): Int = TODO("issue 12: letters j got wrong")

    fun hecho(s: JSONObject, j: Int): Boolean =
        TODO("issue 12: j has no letter left, is out, or the time is over")

    fun acto(s0: JSONObject, j: Int, m: JSONObject): JSONObject? =
        TODO("issue 12: apply j's answer, pass or time-out; the winner when all are done")

    fun rendir(s0: JSONObject, j: Int): JSONObject =
        TODO("issue 12: j retires; end the game if the rest are done")
}
