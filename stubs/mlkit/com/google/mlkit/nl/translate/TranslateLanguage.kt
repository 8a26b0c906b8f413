/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the codes of the
 * languages ML Kit translates. Only the members Traductor calls.
 */
package com.google.mlkit.nl.translate

object TranslateLanguage {
    private val CODIGOS = listOf("af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es",
        "et", "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn", "ko",
        "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq", "sv", "sw", "ta", "te",
        "th", "tl", "tr", "uk", "ur", "vi", "zh")

    fun getAllLanguages(): List<String> = CODIGOS
    /** El código de una etiqueta BCP-47 («pt-BR» → «pt»), o null si no se traduce. */
    fun fromLanguageTag(tag: String): String? = tag.substringBefore('-').lowercase().takeIf { it in CODIGOS }
}
