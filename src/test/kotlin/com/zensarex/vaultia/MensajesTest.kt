/*
 * Drives messaging end to end under Robolectric. Each test registers profiles with conPerfil,
 * opens ChatsActivity, ChatActivity or LoginActivity, acts through the labels a user would tap,
 * and then checks both the text on screen and what the fake server holds in Mensajeria. Server
 * collections are read only inside synchronized(ServidorFalso), the same lock the fake server is
 * guarded by. Results that depend on background work are passed to esperar as lambdas instead of
 * being asserted at once. Several tests reuse one conversation number across phases separated by
 * en calls, so later phases read what earlier ones wrote.
 */
package com.zensarex.vaultia

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.Mensajeria
import stubs.servidor.ServidorFalso
import java.io.File
import java.time.Duration
import java.util.Calendar

/** Mensajes: el usuario, la lista de chats, la conversación, dos móviles que se escriben, los avisos y las imágenes. */
class MensajesTest : PruebaMensajes() {
    /**
     * Three invalid aliases are tried in turn, each of which must show its own error before the
     * next one is tried: an empty one, one with a space and an accent, and "bea", which is already
     * taken by the profile registered just before.
     */
    @Test fun sinUsuarioSePideUnoValido() {
        conPerfil("2", "bea")
        movil("1"); abierta("ana")
        val a = lanzar(ChatsActivity::class.java)
        esperar { "Crear mi usuario" in textos(a) }
        for ((alias, error) in listOf("" to "Escribe un nombre de usuario.",
            "ana garcía" to "El nombre de usuario lleva de 3 a 30 letras minúsculas, números, puntos o guiones bajos (sin espacios ni acentos).",
            "bea" to "Ese nombre de usuario ya existe.")) {
            escribir(a, "Nombre de usuario", alias); pulsar(a, "Crear mi usuario")
            esperar { error in textos(a) }
        }
        // A valid alias made of lowercase letters and a dot, plus a display name that may contain
        // an accent and a space, must be accepted.
        escribir(a, "Nombre de usuario", "ana.garcia"); escribir(a, "Tu nombre (lo que ven los demás)", "Ana García")
        pulsar(a, "Crear mi usuario")
        esperar { textos(a).any { it.contains("Tu usuario es @ana.garcia") } }
        assertEquals("Ana García", Social.miNombre)
        // La llave privada va en la agenda (sincronizada con ella); el servidor tiene solo la pública.
        val llave = Cofre.items("llave_social").single()
        // single() also proves that exactly one llave_social item exists; its pub must equal the
        // public key the server stores for the account, which is read under the server lock.
        assertEquals(llave.getString("pub"), synchronized(ServidorFalso) { Mensajeria.perfiles[id("ana")]!!.pub })
    }

    @Test fun laListaDeChatsCuentaLoSinLeerYAbreChatsNuevos() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val a = lanzar(ChatsActivity::class.java)
        esperar { textos(a).any { it.startsWith("Aún no tienes conversaciones") } }
        pulsar(a, "⋮"); elegir("👤  Mi usuario")
        // The dialog must contain the code derived from the second element of the pair returned by
        // Social.llave(app, false).
        assertTrue(mensaje().contains("Tu código de seguridad:\n" + Social.codigoSeguridad(Social.llave(app, false)!!.second)))
        pulsar(a, "Vale")

        pulsar(a, "＋  Nuevo chat"); elegir("💬  Escribir a una persona")
        // The typed "@Bea ", with a capital letter and a trailing space, must still open a chat
        // titled "@bea".
        escribir(a, "Nombre de usuario (por ejemplo, ana.garcia)", "@Bea "); pulsar(a, "Seguir")
        // The chat activity is started only after the lookup finishes, so the test waits for it
        // before siguiente takes it.
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val uno = siguiente() as ChatActivity
        assertEquals("@bea", uno.titulo)
        pulsar(a, "＋  Nuevo chat"); elegir("👥  Crear un grupo")
        escribir(a, "Nombre del grupo", "Obra"); escribir(a, "Usuarios separados por comas (ana.garcia, pepe)", "bea")
        pulsar(a, "Seguir")
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val grupo = siguiente() as ChatActivity
        assertEquals("Obra", grupo.titulo)
        uno.finish(); grupo.finish()

        // Bea escribe dos veces mientras Ana tiene la lista a la vista: se pone al día sola.
        en("2")
        val conv = chatCon("ana"); texto(conv, "uno"); texto(conv, "dos")
        en("1")
        esperar { "🟢 2" in textos(a) }
        assertTrue(textos(a).containsAll(listOf("Bea", "Obra")))
        assertEquals(2, app.getSharedPreferences("vaultia", 0).getInt("sin_leer", 0))
        a.finish()
    }

    @Test fun dosPersonasSeEscribenYElServidorSoloGuardaCifrado() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = chatCon("bea")
        val a = abrirChat(conv, "@bea")
        assertTrue(textos(a).any { it.startsWith("Aún no hay mensajes") })
        escribir(a, "Mensaje", "Hola, Bea"); pulsar(a, "➤")
        esperar { "Hola, Bea" in textos(a) }
        // The server keeps a single message whose body does not contain the plain text, and one
        // envelope for each member, the sender included.
        synchronized(ServidorFalso) {
            val m = Mensajeria.mensajes.single()
            assertFalse(m.cuerpo.contains("Hola"))
            assertEquals(setOf(id("ana"), id("bea")), m.sobres.keys)
        }
        a.finish()

        en("2")
        val b = abrirChat(conv, "@ana")
        assertTrue("Hola, Bea" in textos(b))
        escribir(b, "Mensaje", "¡Hola, Ana!"); pulsar(b, "➤")
        esperar { "¡Hola, Ana!" in textos(b) }
        b.finish()

        en("1")
        val a2 = abrirChat(conv, "@bea")
        // Reopening the same conversation must show both messages, one from each side.
        assertTrue(textos(a2).containsAll(listOf("Hola, Bea", "¡Hola, Ana!")))
    }

    /**
     * Native graphics mode makes bitmaps real, so the decoded photo reports its actual 800 × 600
     * size.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun fotosYNotasDeVozVanCifradasYSeAbren() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = chatCon("bea")
        val a = abrirChat(conv, "@bea")
        pulsar(a, "📎"); elegir("🖼️  Foto de la galería")
        // Returns an 800 × 600 image as the activity result for request code ChatActivity.FOTO.
        devolver(a, foto(800, 600), ChatActivity.FOTO)
        esperar { "📷  Foto" in textos(a) }

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pulsar(a, "🎤")
        // 3000 bytes with the pattern it × 7, so the voice note has known content to compare
        // against later.
        val voz = ByteArray(3000) { (it * 7).toByte() }
        File(Social.cache(app), "voz.m4a").writeBytes(voz)      // lo que graba el micrófono
        // Advancing the main looper by four seconds makes the recording length shown read 0:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        pulsar(a, "⏹")
        esperar { "▶  🎤  0:04" in textos(a) }
        synchronized(ServidorFalso) {
            // Two stored files, the photo and the voice note. Each part must start with "VLA1",
            // and no 16-byte window may equal the first 16 raw voice bytes, so the audio is not
            // kept in plain form.
            val partes = Mensajeria.archivos.values.flatMap { it.partes.toList() }
            assertEquals(2, partes.size)
            assertTrue(partes.all { String(it!!, 0, 4) == "VLA1" && !it.toList().windowed(16).contains(voz.take(16)) })
        }
        a.finish()

        en("2")
        val b = abrirChat(conv, "@ana")
        // Clears earlier starts, so the peek only sees the activity started by tapping the photo.
        shadowOf(app).clearNextStartedActivities()
        pulsar(b, "📷  Foto")
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val ver = shadowOf(app).nextStartedActivity
        assertEquals(VerActivity::class.java.name, ver.component!!.className)
        // The file handed to VerActivity must decode to the same 800 × 600 size that was sent.
        val foto = File(ver.getStringExtra("ruta")!!).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(800 to 600, foto.width to foto.height)
        pulsar(b, "▶  🎤  0:04")
        esperar { Social.cache(app).listFiles().orEmpty().any { it.name.endsWith(".m4a") } }
        // Playback must write exactly one .m4a to the cache, byte-for-byte equal to the 3000 bytes
        // recorded.
        assertArrayEquals(voz, Social.cache(app).listFiles()!!.single { it.name.endsWith(".m4a") }.readBytes())
    }

    @Test fun elMenuDeUnChatEntreDos() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = chatCon("bea")
        val a = abrirChat(conv, "@bea")
        pulsar(a, "⋮"); elegir("🔐  Código de seguridad")
        val suya = synchronized(ServidorFalso) { Mensajeria.perfiles[id("bea")]!!.pub }
        // The security-code dialog shows both codes: the one from the other member's public key on
        // the server, and the one from the local key pair.
        assertTrue(mensaje().contains(Social.codigoSeguridad(suya)))
        assertTrue(mensaje().contains(Social.codigoSeguridad(Social.llave(app, false)!!.second)))
        pulsar(a, "Vale")

        pulsar(a, "⋮"); elegir("📇  Guardar en contactos")
        val ficha = siguiente() as EditarActivity
        pulsar(ficha, "Guardar")
        // Saving the prefilled form must store a contact under "bea" titled "Bea".
        assertEquals("Bea", Contactos.de("bea")!!.getString("titulo"))

        pulsar(a, "⋮"); elegir("🔕  Silenciar")
        elegir("🔕  8 horas")
        // After choosing eight hours, Silencio.silenciado must report the conversation as muted.
        assertTrue(Silencio.silenciado(app, conv))
    }

    @Test fun unGrupoSeAdministraDesdeSuMenu() {
        conPerfil("3", "carla"); conPerfil("2", "bea"); conPerfil("1", "ana")
        val g = grupo("Obra", "bea")
        val a = abrirChat(g, "Obra")
        // The member count moves from 2 to 3 after adding carla, and back to 2 after removing her
        // from the Miembros dialog.
        assertTrue("👥 2 personas" in textos(a))
        pulsar(a, "⋮"); elegir("➕  Añadir personas")
        escribir(a, "Usuarios separados por comas (ana.garcia, pepe)", "@carla"); pulsar(a, "Seguir")
        esperar { "👥 3 personas" in textos(a) }
        pulsar(a, "⋮"); elegir("✏️  Cambiar el nombre")
        escribir(a, "Nombre del grupo", "Obra nueva"); pulsar(a, "Seguir")
        esperar { a.titulo == "Obra nueva" }
        pulsar(a, "⋮"); elegir("👥  Miembros")
        tocarEnDialogo("Carla\n@carla"); elegir("➖  Quitar del grupo"); pulsar(a, "Quitar")
        esperar { "👥 2 personas" in textos(a) }
        a.finish()

        en("2")
        val b = abrirChat(g, "Obra")
        assertEquals("Obra nueva", b.titulo)
        pulsar(b, "⋮")
        // In this phase the chat menu must not offer "➕  Añadir personas".
        assertFalse("➕  Añadir personas" in shadowOf(dialogo()).items.map { it.toString() })
        elegir("🚪  Salir del grupo"); pulsar(b, "Salir")
        esperar { b.isFinishing }
        // Carla was removed and this side left, so the server keeps only ana's id as a member.
        assertEquals(setOf(id("ana")), synchronized(ServidorFalso) { Mensajeria.convs[g]!!.miembros.toSet() })
    }

    @Test fun aQuienTeBloqueaNoLeLleganTusMensajes() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = chatCon("bea")
        en("2")
        val b = abrirChat(conv, "@ana")
        pulsar(b, "⋮"); elegir("🚫  Bloquear"); pulsar(b, "Bloquear")
        // The block is confirmed once the server's block set for bea contains ana's id.
        esperar { synchronized(ServidorFalso) { id("ana") in Mensajeria.bloqueos[id("bea")].orEmpty() } }
        pulsar(b, "⋮"); elegir("⚠️  Denunciar")
        escribir(b, "¿Qué ha pasado?", "Me insulta"); pulsar(b, "Seguir")
        esperar { shadowOf(dialogo()).title == "Denuncia enviada" }
        synchronized(ServidorFalso) {
            val d = Mensajeria.denuncias.single()
            // The report is stored with de, contra and motivo set to bea's id, ana's id and the
            // typed reason, in that order.
            assertEquals(listOf(id("bea"), id("ana"), "Me insulta"), listOf(d.getInt("de"), d.getInt("contra"), d.getString("motivo")))
        }
        b.finish()

        en("1")
        val a = abrirChat(conv, "@bea")
        escribir(a, "Mensaje", "¿Estás?"); pulsar(a, "➤")
        // The refusal dialog appears after the send attempt, so the wait checks that it is showing
        // and that its title matches.
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true && shadowOf(dialogo()).title == "No se ha enviado" }
        assertEquals("No puedes escribir a esta persona.", mensaje())
        // A rejected send leaves no message stored on the server.
        assertTrue(synchronized(ServidorFalso) { Mensajeria.mensajes.isEmpty() })
        a.finish()

        // Bea la desbloquea desde la lista de bloqueados y vuelve a llegar.
        en("2")
        val l = lanzar(ChatsActivity::class.java)
        esperar { "Ana" in textos(l) }
        pulsar(l, "⋮"); elegir("🚫  Personas bloqueadas")
        esperar { shadowOf(dialogo()).title == "Toca para desbloquear" }
        elegir("Ana (@ana)")
        // Tapping "Ana (@ana)" in the blocked list must empty bea's block set on the server; the
        // test then ends by sending the same text again.
        esperar { synchronized(ServidorFalso) { Mensajeria.bloqueos[id("bea")].isNullOrEmpty() } }
        l.finish()
        en("1"); texto(conv, "¿Estás?")
    }

    @Test fun unSobreParaUnoNoLoAbreOtro() {
        conPerfil("3", "carla"); conPerfil("2", "bea"); conPerfil("1", "ana")
        val conv = chatCon("bea")
        texto(conv, "solo para Bea")
        // Un servidor que mete a Carla en el chat y le da el sobre de Bea no consigue que lo lea.
        synchronized(ServidorFalso) {
            val m = Mensajeria.mensajes.single()
            // Changes the server by hand: carla becomes a member and gets a copy of bea's
            // envelope.
            Mensajeria.convs[conv]!!.miembros += id("carla"); m.sobres[id("carla")] = m.sobres[id("bea")]!!
        }
        en("3")
        // The copied envelope does not open for carla: the message comes back with j null, and the
        // chat shows the locked notice.
        assertNull(Social.bajarMensajes(app, conv, 0L).second.single().j)
        val c = abrirChat(conv, "Ana")
        assertTrue("🔒 Este mensaje no se puede abrir en este móvil." in textos(c))
        c.finish()
        en("2")
        // The original recipient can still open the same message and read its text.
        assertEquals("solo para Bea", Social.bajarMensajes(app, conv, 0L).second.single().j!!.getString("txt"))
    }

    @Test fun acabadaLaPruebaSeLeePeroNoSeEscribe() {
        // Sets the server account field vista for ana to four months before now, which is how this
        // test sets up an ended trial.
        ServidorFalso.cuenta("ana").vista = Calendar.getInstance().apply { add(Calendar.MONTH, -4) }.timeInMillis
        conPerfil("1", "ana"); conPerfil("2", "bea")
        val conv = chatCon("ana")
        texto(conv, "¿Nos vemos mañana?")
        en("1")
        val a = abrirChat(conv, "@bea")
        assertTrue("¿Nos vemos mañana?" in textos(a))
        val aviso = "Tu prueba ha terminado: puedes leer tus mensajes, pero para escribir activa la licencia de Vaultia."
        assertTrue(aviso in textos(a))
        // The ended trial hides the send button, yet received messages stay readable; tapping the
        // notice opens the licence dialog.
        assertFalse("➤" in textos(a))
        pulsar(a, aviso)
        assertEquals("Tu prueba ha terminado", shadowOf(dialogo()).title)
    }

    @Test fun losMensajesNuevosSeRevisanSolosYSeMarcanLeidos() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val entrada = lanzar(LoginActivity::class.java)
        escribir(entrada, "Usuario", "ana"); escribir(entrada, "Contraseña", "clave de ana"); pulsar(entrada, "Entrar")
        esperar { entrada.isFinishing }
        val alarmas = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Logging in schedules an alarm whose saved intent has action Social.REVISAR; single()
        // requires exactly one.
        val revisar = alarmas.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == Social.REVISAR }

        en("2"); val conv = chatCon("ana"); texto(conv, "uno"); texto(conv, "dos")
        en("1")
        val prefs = app.getSharedPreferences("vaultia", 0)
        // Firing the alarm by hand runs the check without waiting for its scheduled time.
        alarmas.fireAlarm(revisar)
        // Suena una notificación que lleva a Mensajes.
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
        esperar { avisos.getNotification(Notificaciones.ID_MSJ) != null }
        assertEquals(2, prefs.getInt("sin_leer", 0))
        // Panel.convs holds one entry for the conversation with n equal to 2, matching the two
        // messages sent.
        assertEquals(conv to 2, Panel.convs(app).single().let { it.getInt("conv") to it.getInt("n") })
        val n = avisos.getNotification(Notificaciones.ID_MSJ)
        assertEquals("💬 2 mensajes nuevos", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("mensajes", n.channelId)
        // The notification uses the "mensajes" channel, and its content intent carries ir =
        // "chats".
        assertEquals("chats", shadowOf(n.contentIntent).savedIntent.getStringExtra("ir"))

        app.sendBroadcast(Intent(app, NotifAccionReceiver::class.java).setAction("com.zensarex.vaultia.LEER_TODO"))
        // El contador se guarda antes de quitar la notificación, en el mismo hilo: se esperan las dos cosas.
        esperar { prefs.getInt("sin_leer", -1) == 0 && avisos.getNotification(Notificaciones.ID_MSJ) == null }
        // Marking all as read must also bring the server's sin_leer to 0 and empty Panel.convs.
        assertEquals(0, Servidor.llamar(app, "social_novedades").datos.getInt("sin_leer"))
        assertTrue(Panel.convs(app).isEmpty())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun miFotoYLaDelGrupoSeVenEnLosMovilesDeLosDemas() {
        conPerfil("2", "bea"); conPerfil("1", "ana")
        val g = grupo("Obra", "bea")
        val a = abrirChat(g, "Obra")
        pulsar(a, "⋮"); elegir("🙂  Mi imagen"); tocarEnDialogo("📷  Elegir una foto")
        devolver(a, foto(800, 600), ChatActivity.MI_FOTO)
        esperar { Social.miAvatar == "foto" }
        pulsar(a, "⋮"); elegir("🖼️  Imagen del grupo"); tocarEnDialogo("📷  Elegir una foto")
        devolver(a, foto(800, 600), ChatActivity.IMAGEN_GRUPO)
        esperar { synchronized(ServidorFalso) { Mensajeria.convs[g]!!.foto != null } }
        texto(g, "¿Me veis?")
        a.finish()

        en("2")
        val b = abrirChat(g, "Obra")
        assertTrue("¿Me veis?" in textos(b))
        val avatares = vistas(b.window.decorView).filterIsInstance<AvatarVista>()
        val deAna = avatares.first { it.info.cuenta == id("ana") }
        val delGrupo = avatares.first { it.info.grupo == g }
        assertEquals("foto" to "foto", deAna.info.avatar to delGrupo.info.avatar)
        // Drawing each avatar into a 60 × 60 bitmap makes it ask for its photo; the wait below
        // checks that both photos have loaded.
        for (v in listOf(deAna, delGrupo)) v.draw(Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)))
        esperar { Avatar.foto(app, deAna.info) {} != null && Avatar.foto(app, delGrupo.info) {} != null }

        // Bea, cuya cuenta lleva el mismo número que el grupo, pone su foto: cada uno ve la suya.
        assertEquals(id("bea"), g)
        pulsar(b, "⋮"); elegir("🙂  Mi imagen"); tocarEnDialogo("📷  Elegir una foto")
        // Sends a blue photo (0xFF1565C0) as bea's own image.
        devolver(b, foto(800, 600, 0xFF1565C0.toInt()), ChatActivity.MI_FOTO)
        esperar { Social.miAvatar == "foto" }
        esperar { Avatar.foto(app, Avatar.mio()) {} != null }
        // Bea's own avatar must be blue-dominant while the group's stays green-dominant, so the
        // group and the account with the same number do not share an image.
        assertTrue(Avatar.foto(app, Avatar.mio()) {}!!.getPixel(5, 5).let { Color.blue(it) > Color.green(it) })
        assertTrue(Avatar.foto(app, delGrupo.info) {}!!.getPixel(5, 5).let { Color.green(it) > Color.blue(it) })
    }
}
