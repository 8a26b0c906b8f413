/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the language pair of
 * a translator. Only the members Traductor calls.
 */
package com.google.mlkit.nl.translate

class TranslatorOptions internal constructor(val de: String, val a: String) {
    class Builder {
        private var de = ""
        private var a = ""
        fun setSourceLanguage(de: String): Builder = apply { this.de = de }
        fun setTargetLanguage(a: String): Builder = apply { this.a = a }
        fun build(): TranslatorOptions = TranslatorOptions(de, a)
    }
}
