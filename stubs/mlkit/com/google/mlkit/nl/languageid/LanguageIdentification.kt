/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the entry point of
 * language identification. Only the members Traductor calls; issue 8 writes the body.
 */
package com.google.mlkit.nl.languageid

object LanguageIdentification {
    fun getClient(): LanguageIdentifier = TODO("issue 8: the language identifier")
}
