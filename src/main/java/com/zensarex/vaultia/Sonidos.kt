/*
 * Plays short game sounds through one lazily built SoundPool. iniciar loads every entry of
 * RECURSOS once and records each sample id by name, and the load listener marks the ids that
 * loaded successfully. sonar plays a name only if its id is in that set. Every play first checks
 * the "sonidos" flag in the "vaultia" SharedPreferences (default true) and that the ringer is in
 * normal mode. secuencia schedules plays on a main-thread Handler, and callar clears that Handler.
 */
package com.zensarex.vaultia

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Handler
import android.os.Looper

/**
 * Efectos de sonido de los juegos (dado, fichas, cartas…), servidos por un
 * SoundPool único.
 *
 * Solo suena si los sonidos del juego están activos (on por defecto) y el
 * teléfono está en modo de timbre normal.
 */
object Sonidos {

    /**
     * Null until iniciar runs. Until then ids is empty, so sonar returns without playing.
     */
    private var pool: SoundPool? = null
    private val ids = HashMap<String, Int>()
    /**
     * Accessed only inside synchronized blocks on itself, because both the load listener and sonar
     * touch it.
     */
    private val listos = HashSet<Int>()   // ids cargados (evita play() sobre los aún no cargados)
    /**
     * Uses the main looper, so sounds queued by secuencia run on the UI thread.
     */
    private val hilo = Handler(Looper.getMainLooper())

    /** nombre → R.raw. */
    private val RECURSOS = mapOf(
        "dado" to R.raw.dado, "paso" to R.raw.paso, "comer" to R.raw.comer,
        "meta" to R.raw.meta, "graznido" to R.raw.graznido, "puente" to R.raw.puente,
        "posada" to R.raw.posada, "pozo" to R.raw.pozo, "laberinto" to R.raw.laberinto,
        "carcel" to R.raw.carcel, "calavera" to R.raw.calavera,
        "carta" to R.raw.carta, "acierto" to R.raw.acierto, "fallo" to R.raw.fallo,
        "ganar" to R.raw.ganar, "perder" to R.raw.perder, "turno" to R.raw.turno,
        "salto" to R.raw.salto, "reloj" to R.raw.reloj, "alarma" to R.raw.alarma)

    /** Sonidos del juego ON/OFF. */
    fun activos(c: Context): Boolean =
            c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
                    .getBoolean("sonidos", true)

    /**
     * Stores the flag that activos reads; apply() writes it asynchronously.
     */
    fun poner(c: Context, si: Boolean) {
        c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
                .edit().putBoolean("sonidos", si).apply()
    }

    /** Carga todos los sonidos una vez (idempotente). */
    fun iniciar(c: Context) {
        // A second call returns at once, so the samples load only once for the lifetime of this
        // object.
        if (pool != null) return
        // At most six streams play at the same time.
        val p = SoundPool.Builder()
                .setMaxStreams(6)
                .setAudioAttributes(
                        AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                .build()
        // Status 0 means the sample loaded. Failed loads never enter listos, so their names stay
        // silent.
        p.setOnLoadCompleteListener { _, sid, status ->
            if (status == 0) synchronized(listos) { listos.add(sid) }
        }
        // load() returns the id immediately while loading continues in the background, which is
        // why readiness is tracked separately.
        for ((nombre, res) in RECURSOS) ids[nombre] = p.load(c.applicationContext, res, 1)
        pool = p
    }

    /** Se puede sonar: sonidos activos y modo de timbre normal. */
    private fun puedeSonar(c: Context): Boolean {
        if (!activos(c)) return false
        val am = c.getSystemService(AudioManager::class.java) ?: return false
        // Silent and vibrate modes both suppress sounds.
        return am.ringerMode == AudioManager.RINGER_MODE_NORMAL
    }

    fun sonar(c: Context, nombre: String, volumen: Float = 1f, tono: Float = 1f) {
        if (!puedeSonar(c)) return
        val id = ids[nombre] ?: return
        // Samples that are still loading are skipped, not played later.
        if (!synchronized(listos) { id in listos }) return
        // Plays at the same volume on both channels, priority 1, no loop, with tono as the
        // playback rate.
        pool?.play(id, volumen, volumen, 1, 0, tono)
    }

    /** Varios sonidos, cada uno tras su retardo. */
    fun secuencia(c: Context, lista: List<Pair<String, Long>>) {
        // Checked once here and again in each sonar call, so a mode change before a queued sound
        // fires still silences it.
        if (!puedeSonar(c)) return
        val app = c.applicationContext
        // Each delay counts from this call, not from the previous sound. For example, [("carta",
        // 0), ("acierto", 300)] plays the second sound 300 ms after the call. The application
        // context is posted so that queued tasks do not hold the caller's context.
        for ((nombre, ms) in lista) hilo.postDelayed({ sonar(app, nombre) }, ms)
    }

    /** Cancela sonidos encolados. */
    fun callar() { hilo.removeCallbacksAndMessages(null) }
}
