/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the downloaded
 * translation models. Only the members Traductor calls. No model can be had here: a "downloaded"
 * model is only a mark kept in memory for this run (nothing is fetched, so the download conditions
 * have nothing to wait for), and Translator says that it cannot translate.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.mlkit.nl.translate.TranslateRemoteModel

class RemoteModelManager internal constructor() {
    private val bajados = linkedSetOf<String>()

    fun getDownloadedModels(tipo: Class<TranslateRemoteModel>): Task<Set<TranslateRemoteModel>> =
        Task { synchronized(bajados) { bajados.map { TranslateRemoteModel(it) }.toSet() } }
    fun download(modelo: TranslateRemoteModel, condiciones: DownloadConditions): Task<Unit> =
        Task { marcar(modelo.language) }
    fun deleteDownloadedModel(modelo: TranslateRemoteModel): Task<Unit> =
        Task { synchronized(bajados) { bajados -= modelo.language } }
    internal fun marcar(idioma: String) = synchronized(bajados) { bajados += idioma }

    companion object {
        private val uno = RemoteModelManager()
        fun getInstance(): RemoteModelManager = uno
    }
}
