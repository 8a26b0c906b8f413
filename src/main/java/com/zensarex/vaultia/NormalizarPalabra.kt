/*
 * Reduces text to lowercase a–z, ñ, digits and single spaces, so " ¡Canción! " becomes "cancion".
 */
package com.zensarex.vaultia

fun normalizarPalabra(t: String): String {
    var s = t.trim().lowercase(java.util.Locale.ROOT)
        .replace("\u00F1", "\u0001")
    s = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .replace("\u0001", "\u00F1")
    s = s.replace(Regex("[^a-z\u00F10-9 ]"), "").replace(Regex("\\s+"), " ")
    return s.trim()
}
