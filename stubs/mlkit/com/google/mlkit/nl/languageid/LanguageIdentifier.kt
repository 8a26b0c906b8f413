/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the language
 * identifier that LanguageIdentification.getClient returns. Only the member Traductor calls; the
 * work is done by com.optimaize.languagedetector:language-detector (Maven Central) with its
 * built-in profiles, read once.
 */
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories

class LanguageIdentifier internal constructor() {
    private val detector by lazy {
        LanguageDetectorBuilder.create(NgramExtractors.standard())
            .withProfiles(LanguageProfileReader().readAllBuiltIn()).build()
    }
    private val textos by lazy { CommonTextObjectFactories.forDetectingShortCleanText() }

    /** La etiqueta del idioma del texto («en», «zh-CN»…), o «und» si no se sabe. */
    fun identifyLanguage(texto: String): Task<String> = Task {
        val l = detector.detect(textos.forText(texto))
        if (l.isPresent) l.get().toString() else "und"
    }
}
