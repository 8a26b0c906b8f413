/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the model of one
 * language. Only the members Traductor calls.
 */
package com.google.mlkit.nl.translate

class TranslateRemoteModel internal constructor(val language: String) {
    class Builder(private val idioma: String) {
        fun build(): TranslateRemoteModel = TranslateRemoteModel(idioma)
    }
}
