/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the conditions for
 * downloading a language model. Only the members Traductor calls; the stand-in fetches nothing
 * (RemoteModelManager), so they change nothing.
 */
package com.google.mlkit.common.model

class DownloadConditions internal constructor() {
    class Builder {
        fun requireWifi(): Builder = this
        fun build(): DownloadConditions = DownloadConditions()
    }
}
