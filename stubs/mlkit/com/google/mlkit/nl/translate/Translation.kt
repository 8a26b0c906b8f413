/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the entry point of
 * translation. Only the member Traductor calls.
 */
package com.google.mlkit.nl.translate

object Translation {
    fun getClient(opciones: TranslatorOptions): Translator = Translator(opciones.de, opciones.a)
}
