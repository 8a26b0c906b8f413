/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the language pair of
 * a translator. Only the members Traductor calls; issue 8 writes the bodies.
 */
package com.google.mlkit.nl.translate

class TranslatorOptions internal constructor() {
    class Builder {
        fun setSourceLanguage(de: String): Builder = TODO("issue 8: the language translated from")
        fun setTargetLanguage(a: String): Builder = TODO("issue 8: the language translated into")
        fun build(): TranslatorOptions = TODO("issue 8: the options set on this builder")
    }
}
