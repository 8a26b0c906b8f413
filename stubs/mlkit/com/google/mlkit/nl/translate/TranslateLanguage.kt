/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the codes of the
 * languages it can translate. Only the members Traductor calls; issue 8 writes the bodies.
 */
package com.google.mlkit.nl.translate

object TranslateLanguage {
    fun getAllLanguages(): List<String> = TODO("issue 8: the supported language codes")
    /** El código de una etiqueta BCP-47 («pt-BR» → «pt»), o null si no se traduce. */
    fun fromLanguageTag(tag: String): String? = TODO("issue 8: the supported base code of a tag, null otherwise")
}
