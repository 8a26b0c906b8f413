/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: a translator for one
 * language pair. Only the members Traductor calls. No translation engine can be had here: the models
 * are only marks (RemoteModelManager) and a translation between two languages fails saying so; the
 * same language in and out gives the text back.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager

class Translator internal constructor(private val de: String, private val a: String) {
    fun downloadModelIfNeeded(condiciones: DownloadConditions): Task<Unit> = Task {
        RemoteModelManager.getInstance().run { marcar(de); marcar(a) }
    }
    fun translate(texto: String): Task<String> = Task {
        if (de != a) throw UnsupportedOperationException("esta versión de Vaultia no trae el motor de traducción.")
        texto
    }
    fun close() {}
}
