/*
 * Translates text on the device with ML Kit: it detects a message's language, reuses one cached
 * translator per language pair, and downloads language models on demand under the Wi-Fi rule held
 * in shared preferences. Entry points such as traducirAuto chain detection, model download and
 * translation. Results come back through callbacks on ML Kit tasks, so callers that touch views go
 * through enPrincipal. Cached translators live until cerrar closes and clears them.
 */
package com.zensarex.vaultia

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale

// Traducción en el propio teléfono con ML Kit: detecta el idioma de un mensaje
// y lo traduce. El modelo de cada idioma se baja al pedirse y, por defecto,
// solo con wifi (el ajuste «trad_wifi» en prefs).
object Traductor {
    // código ML Kit, nombre en castellano (tildes, que los lleva), emoji.
    val IDIOMAS = listOf(
        Triple("es", "Español", "🇪🇸"),
        Triple("en", "Inglés", "🇬🇧"),
        Triple("fr", "Francés", "🇫🇷"),
        Triple("de", "Alemán", "🇩🇪"),
        Triple("pt", "Portugués", "🇵🇹"),
        Triple("it", "Italiano", "🇮🇹"),
        Triple("ca", "Catalán", "🏴"),
        Triple("gl", "Gallego", "🏴"),
        Triple("ro", "Rumano", "🇷🇴"),
        Triple("nl", "Neerlandés", "🇳🇱"),
        Triple("pl", "Polaco", "🇵🇱"),
        Triple("uk", "Ucraniano", "🇺🇦"),
        Triple("ru", "Ruso", "🇷🇺"),
        Triple("ar", "Árabe", "🇲🇦"),
        Triple("zh", "Chino", "🇨🇳"),
        Triple("ja", "Japonés", "🇯🇵"),
        Triple("tr", "Turco", "🇹🇷"),
        Triple("hi", "Hindi", "🇮🇳")
    )
    /**
     * Falls back first to the ML Kit code in upper case and then to the raw code: "en" gives
     * "Inglés", "ko" gives "KO", and an unknown "xx" stays "xx".
     */
    fun nombre(cod: String): String =
        IDIOMAS.firstOrNull { it.first == cod }?.second
            ?: TranslateLanguage.getAllLanguages().firstOrNull { it == cod }?.uppercase() ?: cod
    /**
     * Builds phrases such as "del inglés"; al("fr") gives "al francés".
     */
    fun del(cod: String) = "del " + nombre(cod).lowercase()
    fun al(cod: String) = "al " + nombre(cod).lowercase()

    private val principal = Handler(Looper.getMainLooper())
    /**
     * Cache of translators keyed "source>target", for example "en>es"; the same pair always gets
     * the same instance until cerrar.
     */
    private val clientes = LinkedHashMap<String, Translator>()
    private val idId by lazy { LanguageIdentification.getClient() }
    private val modelos by lazy { RemoteModelManager.getInstance() }

    // Ajustes. «mio» = en qué idioma quiero leer por defecto (de serie el del
    // móvil, o español). «trad_chat_X» y «trad_envio_X» = idiomas de cada
    // conversación, vacío = nada. «trad_wifi» = bajar modelos solo con wifi.
    private fun preferencias(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
    /**
     * With no saved choice, the phone's locale language is used if ML Kit can translate it,
     * otherwise "es"; a French phone gives "fr".
     */
    fun mio(c: Context): String = preferencias(c).getString("trad_mio", null)
        ?: Locale.getDefault().language.let { if (TranslateLanguage.fromLanguageTag(it) != null) it else "es" }
    fun ponerMio(c: Context, cod: String) { preferencias(c).edit().putString("trad_mio", cod).apply() }
    fun soloWifi(c: Context) = preferencias(c).getBoolean("trad_wifi", true)
    fun ponerSoloWifi(c: Context, si: Boolean) { preferencias(c).edit().putBoolean("trad_wifi", si).apply() }
    /**
     * An empty string means translation is off for that conversation.
     */
    fun chat(c: Context, conv: Int) = preferencias(c).getString("trad_chat_$conv", "") ?: ""
    fun ponerChat(c: Context, conv: Int, cod: String) { preferencias(c).edit().putString("trad_chat_$conv", cod).apply() }
    fun envio(c: Context, conv: Int) = preferencias(c).getString("trad_envio_$conv", "") ?: ""
    fun ponerEnvio(c: Context, conv: Int, cod: String) { preferencias(c).edit().putString("trad_envio_$conv", cod).apply() }

    /**
     * Re-reads the Wi-Fi setting on every call, so a change applies to the next download.
     */
    private fun condiciones(c: Context) = DownloadConditions.Builder().apply { if (soloWifi(c)) requireWifi() }.build()

    /**
     * The lock lets concurrent callers share one client per pair instead of creating duplicates.
     */
    private fun cliente(de: String, a: String) =
        synchronized(clientes) {
            "$de>$a".let { clientes[it] ?: Translation.getClient(
                TranslatorOptions.Builder().setSourceLanguage(de).setTargetLanguage(a).build()
            ).also { tr -> clientes[it] = tr } }
        }

    // Suelta los traductores; si alguno falla al soltarse se anota y se sigue.
    fun cerrar() = synchronized(clientes) {
        // Runs under the same lock as cliente, so no client is handed out while the cache is
        // emptied.
        for (t in clientes.values) {
            try {
                t.close()
            } catch (e: Exception) {
                Fallos.anotar(e)
            }
        }
        // After clearing, the next cliente call builds a fresh translator.
        clientes.clear()
    }

    // «und» si no se sabe o no es un idioma que ML Kit pueda traducir.
    fun detectar(texto: String, listo: (String) -> Unit) {
        // Blank text is answered at once without calling the identifier.
        if (texto.isBlank()) {
            listo("und"); return
        }
        // The identifier's tag is mapped to a translatable code; an unsupported tag or a failed
        // task both end as "und".
        idId.identifyLanguage(texto)
            .addOnSuccessListener { listo(TranslateLanguage.fromLanguageTag(it) ?: "und") }
            .addOnFailureListener { listo("und") }
    }

    // De «de» a «a», con «listo(texto, error)». Si el modelo no se puede bajar
    // da el motivo.
    fun traducir(c: Context, texto: String, de: String, a: String, listo: (String?, String?) -> Unit) {
        // Same source and target returns the text unchanged and downloads nothing.
        if (de == a) { listo(texto, null); return }
        val t = cliente(de, a)
        // Translation only starts once the model download task succeeds.
        t.downloadModelIfNeeded(condiciones(c))
            .addOnSuccessListener {
                t.translate(texto)
                    .addOnSuccessListener { listo(it, null) }
                    .addOnFailureListener { listo(null, "No se ha podido traducir: ${it.message ?: it}") }
            }
            .addOnFailureListener {
                // The message depends on the Wi-Fi setting at failure time: with it on, the user
                // is told to use Wi-Fi or turn the option off.
                val msg = if (soloWifi(c)) "Hace falta bajar el ${nombre(de).lowercase()} y el " +
                    "${nombre(a).lowercase()} (unos 30 MB cada uno). Conéctate a una wifi o quita «Solo con wifi» en Opciones › Traducir."
                else "No se ha podido bajar el idioma. Comprueba la conexión."
                listo(null, msg)
            }
    }

    // Detecta el idioma del mensaje y se traduce a «a». Devuelve (idiomaOrigen,
    // traduccion, error); si ya está en «a» (o no hay forma de saberlo) devuelve
    // todo a null.
    fun traducirAuto(c: Context, texto: String, a: String,
                     listo: (String?, String?, String?) -> Unit) {
        // Only a detected language that differs from the target leads to a translation; "und" or
        // "es" to "es" give three nulls.
        detectar(texto) { de ->
            if (de == "und" || de == a) listo(null, null, null)
            else traducir(c, texto, de, a) { t, err -> listo(de, t, err) }
        }
    }

    // Idiomas con el modelo ML Kit ya bajado al móvil.
    fun bajados(listo: (Set<String>) -> Unit) {
        // A failed query is reported as an empty set, the same as having no models.
        modelos.getDownloadedModels(TranslateRemoteModel::class.java)
            .addOnSuccessListener { s -> listo(s.map { it.language }.toSet()) }
            .addOnFailureListener { listo(emptySet()) }
    }

    // Baja (o actualiza) el modelo de un idioma y llama a «listo(error)», con
    // null si ha ido bien.
    fun bajar(c: Context, cod: String, listo: (String?) -> Unit) {
        // Uses the same download conditions as traducir.
        modelos.download(TranslateRemoteModel.Builder(cod).build(), condiciones(c))
            .addOnSuccessListener { listo(null) }
            .addOnFailureListener {
                listo(if (soloWifi(c)) "No hay wifi (o ha fallado la descarga). Conéctate a una wifi o quita «Solo con wifi»."
                else "No se ha podido bajar: ${it.message ?: it}")
            }
    }

    /**
     * The callback runs whether or not the deletion succeeded.
     */
    fun borrar(cod: String, listo: () -> Unit) {
        modelos.deleteDownloadedModel(TranslateRemoteModel.Builder(cod).build())
            .addOnCompleteListener { listo() }
    }

    // Vuelta al hilo principal.
    fun enPrincipal(f: () -> Unit): Boolean = principal.post { f() }
}
