/*
 * JSON helpers that copy objects and read arrays into Kotlin collections.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reparsing the text gives a separate copy, so later edits to the copy never touch s.
 */
internal fun copia(s: JSONObject): JSONObject = JSONObject(s.toString())

internal fun enteros(a: JSONArray?): IntArray {
    if (a == null) return IntArray(0)
    return IntArray(a.length()) { a.getInt(it) }
}

@Throws(JSONException::class)
internal fun JSONArray.textos(): MutableList<String> =
    (0 until length()).map { getString(it) }.toMutableList()
@JvmName("textosDe") internal fun textos(a: JSONArray) = a.textos()
@JvmName("enterosLista") internal fun JSONArray?.enteros(): List<Int> = enteros(this).toList()
