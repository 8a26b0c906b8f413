/*
 * The machine opponents of games with conv -1: their level, seats and accounts, and the
 * player's machine games, kept apart from the Cofre.
 */
package com.zensarex.vaultia

import android.content.Context
import org.json.JSONObject

/** Jugar contra la máquina: niveles, máquinas y partidas guardadas. */
object Maquina {
    /** Nombres de los tres niveles, del más fácil al más difícil. */
    val NIVELES: List<String> get() = TODO("issue 14: the three level names")
    /** Índice en NIVELES del nivel de la partida actual. */
    var nivel = 0
    /** Partidas contra la máquina, por id. */
    val mias: MutableMap<String, JSONObject> = HashMap()

    fun cambiado(): Unit = TODO("issue 14: save the machine games and tell the open game screen")

    fun preparar(c: Context, maquinas: Int, nivel: Int): Unit =
        TODO("issue 14: drop the unfinished game, set the level and seat that many machines")

    fun cuentas(): IntArray = TODO("issue 14: the machines' accounts, in seat order")

    fun aMedias(): JSONObject? = TODO("issue 14: the newest unfinished machine game, if any")

    fun olvidar(c: Context): Unit = TODO("issue 14: forget the unfinished machine game")
}
