/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the entry point of
 * language identification. Only the member Traductor calls.
 */
package com.google.mlkit.nl.languageid

object LanguageIdentification {
    private val uno by lazy { LanguageIdentifier() }
    fun getClient(): LanguageIdentifier = uno
}
