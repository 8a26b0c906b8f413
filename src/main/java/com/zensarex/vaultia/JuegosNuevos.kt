/*
 * copiaJ reparses s into a separate object, and enterosJ returns an empty IntArray for null and
 * throws on non-numeric elements.
 */
package com.zensarex.vaultia

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
internal fun copiaJ(s: JSONObject): JSONObject = JSONObject(s.toString())

internal fun enterosJ(a: JSONArray?): IntArray {
    if (a == null) return IntArray(0)
    return IntArray(a.length()) { a.getInt(it) }
}
