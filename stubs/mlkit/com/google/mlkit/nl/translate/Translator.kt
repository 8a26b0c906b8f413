/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: a translator for one
 * language pair. Only the members Traductor calls; issue 8 writes the bodies (no translation engine
 * can be had here: the stand-in says so in its failures).
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions

class Translator internal constructor() {
    fun downloadModelIfNeeded(condiciones: DownloadConditions): Task<Unit> =
        TODO("issue 8: make sure both models are there, or fail saying why")
    fun translate(texto: String): Task<String> = TODO("issue 8: the text in the target language, or a failure")
    fun close(): Unit = TODO("issue 8: release the translator")
}
