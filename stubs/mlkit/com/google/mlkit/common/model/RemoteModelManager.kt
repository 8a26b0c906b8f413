/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the downloaded
 * translation models. Only the members Traductor calls; issue 8 writes the bodies.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.mlkit.nl.translate.TranslateRemoteModel

class RemoteModelManager internal constructor() {
    fun getDownloadedModels(tipo: Class<TranslateRemoteModel>): Task<Set<TranslateRemoteModel>> =
        TODO("issue 8: the models on this phone")
    fun download(modelo: TranslateRemoteModel, condiciones: DownloadConditions): Task<Unit> =
        TODO("issue 8: fetch a model under the conditions, or fail saying why")
    fun deleteDownloadedModel(modelo: TranslateRemoteModel): Task<Unit> = TODO("issue 8: remove a downloaded model")

    companion object {
        fun getInstance(): RemoteModelManager = TODO("issue 8: the one manager")
    }
}
