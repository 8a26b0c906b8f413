/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the entry point of
 * translation. Only the member Traductor calls; issue 8 writes the body.
 */
package com.google.mlkit.nl.translate

object Translation {
    fun getClient(opciones: TranslatorOptions): Translator = TODO("issue 8: a translator for the options' language pair")
}
