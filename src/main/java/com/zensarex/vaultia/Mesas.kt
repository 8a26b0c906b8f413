/*
 * Public tables (Partidas Públicas): server calls of the tables and tournaments, seats, joining
 * a table and remembering which conversations belong to one.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/** Mesas públicas y torneos. */
object Mesas {
    /** Llama a [accion] (bloqueante): (datos, null) si va bien, (null, error) si no.
     *  [id] es un trozo de consulta ya hecho, como "&id=5". */
    fun llamar(c: Context, accion: String, cuerpo: JSONObject? = null, id: String = ""):
        Pair<JSONObject?, String?> =
        TODO("issue 15: Servidor call with id as the query suffix; the data, or the error text")

    fun jugadores(m: JSONObject): List<JSONObject> =
        TODO("issue 15: the seated players of table m, its opener first")

    fun opcionesSillas(juego: String): List<Int> =
        TODO("issue 15: the table sizes juego allows, ascending")

    fun unirme(a: Activity, id: Int, despues: () -> Unit): Unit =
        TODO("issue 15: sit at table id and open it, then run despues; warn on error")

    fun marcarPublica(c: Context, conv: Int): Unit =
        TODO("issue 15: remember that conv is a public table's conversation")
}
