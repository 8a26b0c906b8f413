/*
 * Builds and posts the app's local system notifications for unread messages, contacts' statuses,
 * game table invitations and new-version notes, each on its own channel. Per-type switches and the
 * "show who" switch live in the "vaultia" shared preferences. mensajes and otros first call
 * canales so every channel exists, then read current data from Panel (and Novedades) and compare
 * it with what was already announced, kept in the same preferences as comma-separated lists or a
 * version string, so each item alerts only once. IDs are fixed per type, except invitations, which
 * get one per table, so re-posting replaces a notification instead of stacking another.
 */
package com.zensarex.vaultia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONException
import org.json.JSONObject

/**
 * Notificaciones locales del sistema. Cada tipo tiene canal propio, así que
 * los ajustes de Notificaciones de Android son POR TIPO:
 *
 *  - mensajes: UNA notificación actualizada con la suma de mensajes, dos
 *    canales ("mensajes", que suena, y "mensajes_silencio", que no) y
 *    RESUMEN POR CHAT (InboxStyle): qué chat trae mensajes y cuántos cada
 *    uno. Marca los chats silenciados.
 *  - estados: un aviso cuando algún contacto publica un estado nuevo.
 *  - invitaciones a partida: cada invitación nueva tiene su propia
 *    notificación (canal de importancia alta).
 *  - novedades: un aviso por cada versión nueva aún sin ver.
 *
 * PRIVACIDAD: la versión pública (pantalla bloqueada) de mensajes y estados
 * no lleva ni el contenido de los mensajes ni los nombres (setPublicVersion).
 * Ajustes guardados en vaultia/notif_[tipo].
 */
object Notificaciones {

    /**
     * Fixed ID: every nm.notify(ID_MSJ, …) replaces the single message notification, and
     * nm.cancel(ID_MSJ) removes it.
     */
    const val ID_MSJ = 522
    private const val ID_EST = 523
    private const val ID_NOV = 524
    // Invitaciones: ID_PART + (id de mesa % 1000)
    private const val ID_PART = 5300

    /**
     * All settings and the "already announced" lists share this private preferences file, under
     * keys prefixed "notif_".
     */
    private fun sharedPrefs(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)

    // ── Ajustes ───────────────────────────────────────────────────────────

    /** true = se muestra (por defecto todo activado). tipo: mensajes | estados | partidas | novedades */
    fun activa(c: Context, tipo: String): Boolean = sharedPrefs(c).getBoolean("notif_$tipo", true)

    /**
     * Turning a type off also removes its notification already on screen, so the switch takes
     * effect at once rather than on the next refresh.
     */
    fun poner(c: Context, tipo: String, si: Boolean) {
        sharedPrefs(c).edit().putBoolean("notif_$tipo", si).apply()
        if (!si) {
            val nm = notificationManager(c)
            nm.cancel(when (tipo) {
                "mensajes" -> ID_MSJ
                "estados" -> ID_EST
                "novedades" -> ID_NOV
                else -> 0
            })
        }
    }

    /**
     * "Mostrar quién" (por defecto ACTIVO). Cada notificación enseña el nombre
     * del chat/invitador/contacto. DESACTIVADO: las notificaciones no muestran
     * QUIÉN: nombres de chat → "Un chat" / "Un grupo", invitaciones →
     * "Te invitan", estados → "N contactos".
     */
    fun quien(c: Context): Boolean = sharedPrefs(c).getBoolean("notif_quien", true)
    /**
     * Only notifications built after this call use the new value; ones already shown keep their
     * text until refreshed.
     */
    fun ponerQuien(c: Context, si: Boolean) { sharedPrefs(c).edit().putBoolean("notif_quien", si).apply() }

    private fun notificationManager(c: Context): NotificationManager =
        c.getSystemService(NotificationManager::class.java)!!

    /**
     * Called at the start of mensajes and otros, so channels exist before any notify on them.
     */
    fun canales(c: Context) {
        val nm = notificationManager(c)
        canal(nm, "mensajes", "Mensajes", NotificationManager.IMPORTANCE_DEFAULT,
            "Mensajes nuevos (quién te escribe, nunca lo que dice)")
        canal(nm, "mensajes_silencio", "Mensajes silenciados", NotificationManager.IMPORTANCE_LOW,
            "Se pone al día sin sonar (chats silenciados)")
        canal(nm, "estados", "Estados nuevos", NotificationManager.IMPORTANCE_DEFAULT,
            "Cuando un contacto publica un estado")
        canal(nm, "partidas", "Partidas", NotificationManager.IMPORTANCE_HIGH,
            "Invitaciones a jugar")
        canal(nm, "novedades", "Novedades de Vaultia", NotificationManager.IMPORTANCE_LOW,
            "Lo nuevo de cada versión")
    }

    /**
     * An existing channel is left untouched, so the name, importance and description here apply
     * only on first creation; later changes the user makes in system settings are kept.
     */
    private fun canal(nm: NotificationManager, id: String, nombre: String, imp: Int, desc: String) {
        if (nm.getNotificationChannel(id) == null) {
            NotificationChannel(id, nombre, imp).apply {
                description = desc
                // VISIBILITY_PRIVATE on the channel lets the lock screen fall back to each
                // notification's public version.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }.also { nm.createNotificationChannel(it) }
        }
    }

    /** PendingIntent que abre un destino de la app. Compartido con Widgets. */
    private fun abrir(c: Context, ir: String, req: Int) = Widgets.abrir(c, ir, req)

    // ── Mensajes (UNA notificación) ───────────────────────────────────────

    /**
     * Refresca la notificación de mensajes. total = mensajes sin leer.
     * Suena (canal "mensajes") solo si avisar y suenan > antes; si no, se
     * actualiza sin sonar y solo si ya estaba visible. Sin nada sin leer (o
     * con el tipo desactivado) se retira la notificación. El desglose por chat
     * sale de Panel.convs().
     */
    fun mensajes(c: Context, total: Int, suenan: Int, antes: Int, avisar: Boolean) {
        // Ensures the "mensajes" and "mensajes_silencio" channels exist before building on them.
        canales(c)
        val nm = notificationManager(c)
        // No unread messages, or the type turned off, means removal regardless of the other
        // arguments.
        if (total == 0 || !activa(c, "mensajes")) {
            nm.cancel(ID_MSJ)
            return
        }
        // Suena solo si hay mensajes en chats NO silenciados y son nuevos.
        val debeSonar = avisar && suenan > antes
        // Si no hay que avisar y la notificación no está a la vista, no se publica.
        val activa = nm.activeNotifications.any { it.id == ID_MSJ }
        // A silent update never brings back a notification the user dismissed: it only refreshes
        // one still visible. Example: avisar true, suenan 3, antes 3, none on screen → nothing is
        // posted.
        if (!debeSonar && !activa) return

        // Each entry is read with optInt("conv"), optInt("n"), optString("titulo") and
        // optString("tipo").
        val convs = Panel.convs(c)
        val chats = convs.size.coerceAtLeast(1)
        // Worked example: total 5 over 3 chats gives "💬 5 mensajes nuevos en 3 chats"; a single
        // chat drops the " en … chats" suffix.
        val titulo = "💬 " + (if (total == 1) "1 mensaje nuevo" else "$total mensajes nuevos") +
            (if (convs.size > 1) " en $chats chats" else "")

        // Resumen por chat (qué chat y cuántos); sin "quién", nombres genéricos.
        val estilo = Notification.InboxStyle().setBigContentTitle(titulo)
        val privacidad = quien(c)  // nombres de chat solo si el ajuste lo autoriza
        // At most six chat lines; each one shows the chat name or a generic label, a mute mark and
        // its own message count.
        for (cv in convs.take(6)) {
            val silenciado = Silencio.silenciado(c, cv.optInt("conv"))
            val n = cv.optInt("n")
            val nombre = if (privacidad) cv.optString("titulo")
                         else if (cv.optString("tipo") == "grupo") "Un grupo" else "Un chat"
            val cantidad = if (n == 1) "1 mensaje" else "$n mensajes"
            estilo.addLine(nombre + (if (silenciado) " 🔕" else "") + "  ·  " + cantidad +
                (if (silenciado) " · silenciado" else ""))
        }
        // Example: 8 chats → six lines plus the summary "y 2 chats más".
        if (convs.size > 6) estilo.setSummaryText("y ${convs.size - 6} chats más")

        // Versión PÚBLICA (bloqueada): solo el conteo, sin nombres ni contenido.
        val publica = Notification.Builder(c, "mensajes")
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("Vaultia")
            .setContentText(if (total == 1) "Tienes 1 mensaje nuevo" else "Tienes $total mensajes nuevos")
            .build()

        // "Marcar todo como leído": lo atiende NotifAccionReceiver.
        val marcarLeidos = PendingIntent.getBroadcast(c, 7401,
            Intent(c, NotifAccionReceiver::class.java)
                .setAction("com.zensarex.vaultia.LEER_TODO"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // The channel chooses sound: "mensajes" when debeSonar, otherwise the low-importance
        // "mensajes_silencio", and setOnlyAlertOnce stops the re-post from alerting again.
        val n = Notification.Builder(c, if (debeSonar) "mensajes" else "mensajes_silencio")
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(titulo)
            .setContentText(when {
                // Without "show who", the collapsed text never lists chat titles; with it, up to
                // three titles joined by commas.
                !privacidad -> "Toca para verlos"
                convs.isEmpty() -> "Toca para verlos"
                else -> convs.take(3).joinToString(", ") { it.optString("titulo") }
            })
            .setStyle(estilo)
            .setNumber(total)
            .setAutoCancel(true)
            .setOnlyAlertOnce(!debeSonar)
            .setColor(0xFF2E7D32.toInt())
            .setPublicVersion(publica)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(abrir(c, "chats", 7400))
            .addAction(Notification.Action.Builder(null, "Abrir Mensajes",
                abrir(c, "chats", 7402)).build())
            .addAction(Notification.Action.Builder(null, "Marcar todo como leído",
                marcarLeidos).build())
            .build()
        // Same ID as before, so this replaces the earlier message notification in place.
        nm.notify(ID_MSJ, n)
    }

    // ── Estados + invitaciones a partida + novedades ──────────────────────

    /** Un aviso si hay estados de contactos NUEVOS (los ya vistos se recuerdan
        y no vuelven a avisar). Una notificación por invitación NUEVA (no
        repite el aviso de ninguna). Sin "quién", sin nombres. */
    @Throws(JSONException::class)
    fun otros(c: Context) {
        // Ensures the estados, partidas and novedades channels exist before any notify below.
        canales(c)
        val nm = notificationManager(c)
        val prefs = sharedPrefs(c)
        val privacidad = quien(c)

        // Estados: se guardan los alias ya vistos, y se re-avisa SOLO si entra
        // uno nuevo.
        val estados = Panel.estados(c)
        // With no statuses or the type off, the notification is removed and the seen list cleared,
        // so any statuses present once it comes back count as new.
        if (estados.isEmpty() || !activa(c, "estados")) {
            nm.cancel(ID_EST)
            prefs.edit().putString("notif_est_vistos", "").apply()
        } else {
            // An empty stored string splits into one empty element, which the filter drops, giving
            // an empty set.
            val vistos = (prefs.getString("notif_est_vistos", "") ?: "")
                .split(',').filter { it.isNotEmpty() }.toSet()
            val quienesHay = estados.map { it.optString("alias") }.toSet()
            // Worked example: seen {a, b}, present {b, c} → c is new, so the notice is posted;
            // present {a} alone would post nothing.
            if ((quienesHay - vistos).isNotEmpty()) {
                val txt = if (privacidad) {
                    // Example with names shown and five aliases: "@a y @b y @c y 2 más"; with
                    // names hidden it reads "5 contactos".
                    val lista = quienesHay.take(3).joinToString(" y ") { "@$it" }
                    if (quienesHay.size > 3) "$lista y ${quienesHay.size - 3} más" else lista
                } else {
                    "${quienesHay.size} ${if (quienesHay.size == 1) "contacto" else "contactos"}"
                }
                // Posting under ID_EST replaces any earlier status notice, so there is never more
                // than one.
                nm.notify(ID_EST, Notification.Builder(c, "estados")
                    .setSmallIcon(android.R.drawable.ic_menu_gallery)
                    .setContentTitle("🟢 Estados nuevos")
                    .setContentText("$txt · toca para verlos")
                    .setColor(0xFF2E7D32.toInt())
                    .setAutoCancel(true)
                    .setContentIntent(abrir(c, "estados", 7410))
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(Notification.Builder(c, "estados")
                        .setSmallIcon(android.R.drawable.ic_menu_gallery)
                        .setContentTitle("🟢 Hay estados nuevos").build())
                    .build())
            }
            // Saved even when nothing was posted, and the set is replaced rather than merged, so
            // an alias that drops out and later returns triggers a new notice.
            prefs.edit().putString("notif_est_vistos", quienesHay.joinToString(",")).apply()
        }

        // Invitaciones a partida: una notificación por MESA invitada nueva (no
        // repite el aviso de ninguna); las mesas ya avisadas se guardan en
        // notif_inv. Sin "quién", el título dice solo "Te invitan".
        val invitaciones: List<JSONObject> =
            Panel.datos(c).optJSONArray("invitaciones")
                ?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
                .orEmpty()
        // Tables already announced on an earlier run, stored as decimal strings.
        val vistas = (prefs.getString("notif_inv", "") ?: "")
            .split(',').filter { it.isNotEmpty() }.toSet()
        // A table missing its "mesa" field counts as 0. Seen tables no longer present have their
        // notification cancelled by the loop below.
        val presentes = invitaciones.map { it.optInt("mesa").toString() }.toSet()
        // Las que ya no están: se retira su notificación.
        for (id in vistas - presentes) nm.cancel(ID_PART + (id.toIntOrNull() ?: 0) % 1000)
        if (activa(c, "partidas")) {
            for (inv in invitaciones) {
                // The same table number sets both the notification ID (5300 + mesa % 1000) and the
                // content intent's request code (7420 + mesa % 1000).
                val mesa = inv.optInt("mesa")
                if (mesa.toString() in vistas) continue  // ya avisé de esta
                val juego = inv.optString("juego")
                val nombre = Juegos.nombre(juego)
                // Example: 4 seats with 3 seated gives "Mesa de 4 · falta 1"; 2 seated gives
                // "faltan 2".
                val faltan = inv.optInt("plazas") - inv.optInt("sentados")
                val pi = abrir(c, "mesas", 7420 + mesa % 1000)
                nm.notify(ID_PART + mesa % 1000,
                    Notification.Builder(c, "partidas")
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle("🎮 ${if (privacidad && inv.optString("quien").isNotEmpty()) "@" + inv.optString("quien") + " te invita" else "Te invitan"} a $nombre")
                        .setContentText("Mesa de ${inv.optInt("plazas")} · " +
                            (if (faltan == 1) "falta 1" else "faltan $faltan"))
                        .setColor(0xFF2E7D32.toInt())
                        .setAutoCancel(true)
                        .setContentIntent(pi)
                        .addAction(Notification.Action.Builder(null, "Unirme", pi).build())
                        .build())
            }
        }
        // Stored even when invitations are switched off, so tables present at that time are
        // treated as already announced when the type is turned back on.
        prefs.edit().putString("notif_inv", presentes.joinToString(",")).apply()

        // Novedades: un aviso cuando hay una VERSIÓN de Vaultia nueva que aún
        // no has visto (Novedades.sinVer). Canal de baja importancia, sin
        // sonido. Toca → abre Novedades.
        val nov = Novedades.ultima(c)
        // Posts at most once per version: notif_nov holds the last version announced, and the
        // notice also needs the type on and Novedades.sinVer true.
        if (nov != null && activa(c, "novedades") && Novedades.sinVer(c) &&
            prefs.getString("notif_nov", "") != nov.version) {
            // The builder is kept in b so the "Actualizar" action can be added conditionally
            // before build.
            val b = Notification.Builder(c, "novedades")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("📣 Novedad: Vaultia ${nov.version}")
                .setContentText("${nov.titulo} · ${nov.resumen}")
                // resumen expandido (entra entero en la notificación desplegada)
                .setStyle(Notification.BigTextStyle().bigText(nov.resumen))
                .setColor(0xFF2E7D32.toInt())
                .setAutoCancel(true)
                .setContentIntent(abrir(c, "novedades", 7430))
                .addAction(Notification.Action.Builder(null, "Ver novedades",
                    abrir(c, "novedades", 7431)).build())
            // Botón "Actualizar" solo si Actualizacion marca la app como bloqueada.
            if (Actualizacion.bloqueada(c)) {
                // Adds a third action that opens the "actualizar" destination, only while
                // Actualizacion.bloqueada is true.
                b.addAction(Notification.Action.Builder(null,
                    "Actualizar", abrir(c, "actualizar", 7432)).build())
            }
            nm.notify(ID_NOV, b.build())
            // Recorded only after posting, so a version skipped because the type was off or
            // already seen can still be announced later.
            prefs.edit().putString("notif_nov", nov.version).apply()
        }
    }
}
