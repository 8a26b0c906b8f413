/*
 * Helpers for chat lists: an uppercase initial ("?" when blank), a stable palette colour per key,
 * and a conversation title.
 */
package com.zensarex.vaultia

import org.json.JSONObject

fun inicial(t: String) = t.trim().firstOrNull()?.toString()?.uppercase() ?: "?"

/**
 * Masking the sign bit keeps the hash non-negative, so the index stays in range.
 */
fun colorDe(clave: String): Int =
    COLORES_AGENDA[(clave.hashCode() and Int.MAX_VALUE) % COLORES_AGENDA.size]

/** Título de una conversación: el nombre del grupo o el del otro miembro. */
fun tituloConv(conv: JSONObject, yo: Int): String {
    if (conv.optString("tipo") == "grupo") return conv.optString("titulo")
    val m = Social.Miembro.lista(conv.optJSONArray("miembros"))
    return m.firstOrNull { it.cuenta != yo }?.nombre ?: "Conversación"
}
