/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the conditions for
 * downloading a language model. Only the members Traductor calls; issue 8 writes the bodies.
 */
package com.google.mlkit.common.model

class DownloadConditions internal constructor() {
    class Builder {
        fun requireWifi(): Builder = TODO("issue 8: ask for wifi before downloading")
        fun build(): DownloadConditions = TODO("issue 8: the conditions set on this builder")
    }
}
