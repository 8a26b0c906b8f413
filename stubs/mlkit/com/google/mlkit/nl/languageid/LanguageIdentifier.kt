/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the language
 * identifier that LanguageIdentification.getClient returns. Only the member Traductor calls; issue 8
 * writes the body.
 */
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task

class LanguageIdentifier internal constructor() {
    /** La etiqueta del idioma del texto, o «und» si no se sabe. */
    fun identifyLanguage(texto: String): Task<String> =
        TODO("issue 8: detect the language with language-detector (Maven Central), \"und\" when unknown")
}
