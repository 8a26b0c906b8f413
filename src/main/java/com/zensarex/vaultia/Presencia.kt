/*
 * Keeps the server informed about which conversations the player still has games in, and warns the
 * player with a notification after leaving the app with a game open. Screens call entra when they
 * become visible and sale when they stop being visible, and a counter of visible screens starts or
 * stops a heartbeat on the main thread. Each beat calls avisar, which sends the presence list and
 * any pending game reports on a background thread and records the delivered reports in
 * SharedPreferences. When the counter stays at zero for a short grace period, the heartbeat stops
 * and salida posts the countdown notification. consultar is a separate synchronous query for when
 * each player of a conversation was last seen.
 */
package com.zensarex.vaultia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Mientras alguna pantalla de la app está a la vista, anuncia cada poco al
 * servidor en qué conversaciones sigues jugando e informa de los desenlaces
 * que aún no se le han entregado. Si sales de la app con una partida
 * abierta, salta una notificación con cuenta atrás para que vuelvas.
 */
object Presencia {
    /** Cada cuánto se anuncia (en milisegundos). */
    const val CADA = 20_000L

    const val AUSENTE_SEG = 45

    const val ESPERA_SEG = 180

    /**
     * Bound to the main looper, so latido and parar, and the reads of app and visibles inside
     * them, always run on the main thread.
     */
    private val hilo = Handler(Looper.getMainLooper())

    /** Conversaciones con partidas en las que sigues jugando. */
    private fun convsEnJuego(): List<Int> =
        if (!Cofre.abierto) emptyList()
        else Juegos.partidas()
            .filter { Juegos.sigoJugando(it) && it.optInt("conv") > 0 }
            .map { it.optInt("conv") }
            .distinct()

    /**
     * Holds the application context taken in entra, so the heartbeat never keeps a screen alive.
     */
    private var app: Context? = null
    /**
     * Count of screens currently visible. entra raises it, and sale lowers it without going below
     * zero.
     */
    private var visibles = 0

    // Si ya se le dijo al servidor que no hay partidas en juego: ese anuncio
    // vacío se manda una sola vez hasta que vuelva a haber alguna.
    @Volatile
    private var avisadoLibre = false

    /** Tiempo de gracia antes de dar por hecha la salida de la app. */
    private const val PARAR_MS = 2_000L

    /**
     * Calls avisar and then schedules itself again CADA ms later, so it runs every 20 s until
     * parar or entra removes it. It stops by itself if no context was ever stored.
     */
    private val latido = object : Runnable {
        override fun run() {
            val c = app ?: return
            avisar(c)
            hilo.postDelayed(this, CADA)
        }
    }

    /**
     * Runs PARAR_MS after the count reached zero. If a screen called entra in between, the count
     * is no longer zero and nothing happens. For example, sale at 0 s and entra at 1.5 s means no
     * notification.
     */
    private val parar = Runnable {
        if (visibles == 0) {
            hilo.removeCallbacks(latido)
            app?.let { salida(it) }
        }
    }

    // Id de la notificación, canal y preferencias de los informes entregados.
    private const val AVISO = 524
    private const val CANAL = "partidas"
    private const val PREFS = "informes_partidas"

    /** Una pantalla de la app se hace visible. */
    fun entra(c: Context) {
        app = c.applicationContext
        // Only the step from 0 to 1 visible screens acts. It cancels a pending exit and removes
        // any queued beat before posting a new one, so two beat chains never run at once. The
        // first beat is immediate.
        if (visibles++ == 0) {
            hilo.removeCallbacks(parar)
            hilo.removeCallbacks(latido)
            hilo.post(latido)
            // Has vuelto: el aviso pierde sentido, se quita lo que haya en
            // pantalla.
            c.getSystemService(NotificationManager::class.java)?.cancel(AVISO)
        }
    }

    fun sale() {
        visibles = maxOf(0, visibles - 1)
        // NO se manda nada todavía: se espera a ver si en segundos vuelves a
        // entrar en algún sitio. Si no vuelves, te has ido.
        if (visibles == 0) hilo.postDelayed(parar, PARAR_MS)
    }

    /** Te has ido de verdad: una notificación clara con cuenta atrás. */
    private fun salida(c: Context) {
        // A game counts here if its fase is "juego", it is not retirado and it belongs to a
        // conversation. If there is none, no notification is shown.
        val abiertas = if (!Cofre.abierto) emptyList() else
            Juegos.partidas().filter {
                it.optString("fase") == "juego" &&
                    !it.optBoolean("retirado") && it.optInt("conv") > 0
            }
        if (abiertas.isEmpty()) return
        val nm = c.getSystemService(NotificationManager::class.java) ?: return

        // The channel is created only the first time. Later calls reuse the existing channel.
        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CANAL, "Partidas", NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Aviso cuando sales de Vaultia con una partida abierta"
                    lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
                }
            )
        }

        // Only the first open game is described by name. The rest are only counted in de.
        val n = abiertas.first()
        // Keeps the name up to the first " (", so "Parchís (4)" becomes "Parchís". A name without
        // " (" is kept whole.
        val juego = Juegos.nombre(n.optString("juego")).substringBefore(" (")
        val rivales = Juegos.rivalesTexto(n)
        val pareja = Juegos.parejas(n)
        val multi = Juegos.jugadores(n).size > 2
        // Lo que pasa si no vuelves, según el tipo de partida.
        val amenaza = when {
            pareja -> "si no, gana la otra pareja"
            multi -> "si no, quedas fuera de la partida"
            else -> "si no, gana $rivales"
        }
        // Si tienes más de una abierta, se dice cuántas más.
        val de = if (abiertas.size > 1) " (Y ${abiertas.size - 1} partid${
            if (abiertas.size > 2) "as" else "a"} más.)" else ""

        val texto = "Has dejado abierta una partida de $juego con $rivales. " +
            "Tienes 3 minutos para volver; $amenaza.$de"

        // En la PANTALLA DE BLOQUEO no se muestra el nombre del juego ni el
        // rival: solo "tienes una partida abierta".
        val publica = Notification.Builder(c, CANAL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Vaultia")
            .setContentText("Tienes una partida abierta en Vaultia")
            .build()
        // La cuenta atrás la lleva el sistema con el cronómetro, hasta cero.
        val cuando = System.currentTimeMillis() + 180_000L
        // The remaining timeout of 225 s clears the notification 45 s after the 180 s countdown
        // reaches zero. Tapping it opens JuegoActivity with that game's conv and id. Because the
        // request code is fixed, FLAG_UPDATE_CURRENT replaces the extras of an earlier
        // notification.
        return try {
            nm.notify(
                AVISO,
                Notification.Builder(c, CANAL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("⏳ Vuelve a tu partida de $juego")
                    .setContentText(texto)
                    .setStyle(Notification.BigTextStyle().bigText(texto))
                    .setWhen(cuando)
                    .setShowWhen(true)
                    .setUsesChronometer(true)
                    .setChronometerCountDown(true)
                    .setTimeoutAfter(225_000L)
                    .setAutoCancel(true)
                    .setContentIntent(
                        android.app.PendingIntent.getActivity(
                            c, AVISO,
                            android.content.Intent(c, JuegoActivity::class.java)
                                .putExtra("conv", n.optInt("conv"))
                                .putExtra("partida", n.optString("id"))
                                .addFlags(
                                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                                        android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                                ),
                            android.app.PendingIntent.FLAG_IMMUTABLE or
                                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                    .setPublicVersion(publica)
                    .setVisibility(android.app.Notification.VISIBILITY_PRIVATE)
                    .setCategory(android.app.Notification.CATEGORY_REMINDER)
                    .build()
            )
            Unit
        } catch (_: SecurityException) {
            Unit
        } // sin permiso de notificaciones: mejor callado que caerse
    }

    /**
     * Anuncia al servidor las conversaciones en juego e informa de los
     * desenlaces pendientes, en otro hilo. Sin sesión en el servidor no se
     * hace nada.
     */
    fun avisar(c: Context) {
        // The game list is read on the caller's thread. Without a token the method returns before
        // touching avisadoLibre, so the single empty announcement is still owed.
        val convs = convsEnJuego()
        Servidor.token(c) ?: return
        val pendientes = pendientesDeInformar(c)
        // Con partidas en juego se anuncia siempre; sin ninguna, solo la
        // primera vez, para que el servidor sepa que ya no queda nada.
        val mandarAnuncio = if (convs.isNotEmpty()) {
            avisadoLibre = false
            true
        } else run {
            val siHabia = avisadoLibre
            avisadoLibre = true
            !siHabia   // la PRIMERA avisa; las de después, calladas
        }
        // With no announcement and no reports to send, no thread is started.
        if (!mandarAnuncio && pendientes.isEmpty()) return
        Thread {
            // 1) el anuncio de presencia.
            if (mandarAnuncio) {
                try {
                    Servidor.llamar(
                        c, "social_presente",
                        org.json.JSONObject().put(
                            "convs", org.json.JSONArray(convs)
                        )
                    )
                } catch (e: Exception) {
                    // A failed announcement is only logged and does not stop the reports below.
                    Fallos.anotar(e)
                }
            }
            // 2) Se recorre todo lo que queda por informar: si una no sale,
            //    las demás siguen y esa se reintentará en otro latido. Un
            //    fallo de conexión corta la ronda.
            for ((clave, datos) in pendientes) {
                // Any other status code leaves the key unmarked, so pendientesDeInformar offers it
                // again on a later beat.
                try {
                    val r = Servidor.llamar(c, "social_partida", datos)
                    // 200 → lo entendió; 400 → el servidor la rechaza. Las
                    // dos se dan por hechas para no reintentarlas siempre.
                    if (r.codigo == 200 || r.codigo == 400) informada(c, clave)
                } catch (e: Exception) {
                    break
                }
            }
        }.start()
    }

    /**
     * Hasta 10 informes de partidas que aún no se le han entregado al
     * servidor, cada uno con su clave (id de la partida y estado).
     */
    private fun pendientesDeInformar(c: Context): List<Pair<String, org.json.JSONObject>> {
        // While Cofre is not open, nothing is reported.
        if (!Cofre.abierto) return emptyList()
        val hechas = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet("hechas", emptySet()) ?: emptySet()
        val out = mutableListOf<Pair<String, org.json.JSONObject>>()
        for (n in Juegos.partidas().filter { it.optInt("conv") > 0 }) {
            // A game whose report throws an exception or comes back null is skipped.
            val datos = try { Juegos.informe(n) } catch (_: Exception) { null } ?: continue
            // The key includes estado, so the same game is reported again each time its estado
            // changes.
            val clave = n.optString("id") + ":" + datos.optString("estado")
            if (clave in hechas) continue
            out += clave to datos
            // At most 10 reports per round. Later games are reached on later beats, once earlier
            // ones are marked as delivered.
            if (out.size >= 10) break
        }
        return out
    }

    // Sincronizado para que dos hilos no se pisen al guardar el conjunto.
    @Synchronized private fun informada(c: Context, clave: String) {
        // The set is read again inside the lock and copied to a new list, so a key saved by
        // another thread is kept and the set returned by SharedPreferences is never changed in
        // place.
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val hechas = (prefs.getStringSet("hechas", emptySet()) ?: emptySet())
            .toMutableList().apply { add(clave) }
        // Se quedan las 400 últimas, para que NO crezca para siempre.
        prefs.edit().putStringSet("hechas", hechas.takeLast(400).toSet()).apply()
    }

    /**
     * Pregunta al servidor cuándo vio por última vez a cada jugador de la
     * conversación. Devuelve la hora del servidor y, por jugador, su última
     * vista; null si falla.
     */
    fun consultar(c: Context, conv: Int): Pair<Long, Map<Int, Long>>? {
        return try {
            // This is a blocking network call made on the caller's thread, with the conversation
            // passed as an extra query parameter.
            val r = Servidor.llamar(c, "social_presencia", null, null,
                "&conv=$conv")
            if (r.codigo != 200) return null
            // A reply without vistos gives an empty map, not null.
            val vistos = r.datos.optJSONObject("vistos") ?: org.json.JSONObject()
            val ahora = r.datos.optLong("ahora")
            // For example, {"ahora":1000,"vistos":{"5":990}} gives (1000, {5→990}). A key that is
            // not a number throws, and the catch then returns null for the whole query.
            vistos.keys().asSequence().associate { it.toInt() to vistos.optLong(it) }
                .let { ahora to it }
        } catch (_: Exception) { null }
    }
}
