/*
 * Tests the job section: posting, editing and closing offers, job alerts and their notifications,
 * the offer filter, sending CVs, the professional card with its schedule and photos, and
 * contacting a poster. Phone "1" is Ana and phone "2" is Bea, and en() switches between them. Most
 * offers are posted straight to the fake server through publicar. Checks read the screens' texts
 * and ServidorFalso's Ofertas store, always under its lock. The last test checks Ficha's schedule
 * helpers with no server at all.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.servidor.Ofertas
import stubs.servidor.ServidorFalso
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Calendar

/** Empleo: ofertas, alertas, el currículum, la tarjeta profesional y hablar con quien publica. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EmpleoTest : PruebaMensajes() {
    /** Ana (móvil 1) y Bea (móvil 2), con el reloj del servidor en hora (las ofertas se fechan en sus segundos). */
    private fun anaYBea() {
        // Bea's profile is created before Ana's, so Ana, phone "1", is the one active when the
        // test starts.
        conPerfil("2", "bea"); conPerfil("1", "ana")
        // Setting the offset to 0 starts the server clock in line with the phone. The alert test
        // then moves it to date offers before or after the alert is set.
        ServidorFalso.desfase = 0
    }

    /**
     * Posts a 14-day offer as whichever account is active, and fails unless the server answers
     * 201.
     */
    private fun publicar(puesto: String, provincia: String, jornada: String = "completa", vararg requisitos: String) =
        assertEquals(201, Servidor.llamar(app, "social_oferta", JSONObject().put("puesto", puesto).put("jornada", jornada)
            .put("provincia", provincia).put("requisitos", JSONArray(requisitos.toList())).put("dias", 14)).codigo)

    /**
     * Opens the job screen and waits for its loading text to go away, so that what the caller
     * reads is the loaded list.
     */
    private fun empleo(): Activity = lanzar(EmpleoActivity::class.java).also { a -> esperar { "Cargando…" !in textos(a) } }

    /**
     * Reads the server's stored offer under the ServidorFalso lock. first() throws if no offer has
     * that position.
     */
    private fun oferta(puesto: String) = synchronized(ServidorFalso) { Ofertas.ofertas.first { it.optString("puesto") == puesto } }

    @Test fun unaOfertaSePublicaSeCambiaSeVeConLaAlertaYSeCierra() {
        anaYBea()
        var a = empleo()
        pulsar(a, "📢  Publicar «Busco empleado»")
        val nueva = siguiente()
        // The fields are found by their hint text, so each field's hint is passed as the first
        // argument.
        escribir(nueva, "Ayudante de soldador", "Ayudante de soldador")
        pulsar(nueva, "Media jornada")
        escribir(nueva, "Sevilla", "Sevilla")
        escribir(nueva, "Carné B, experiencia en taller", "Carné B, PRL")
        pulsar(nueva, "📢  Publicar «Busco empleado»")
        esperar { nueva.isFinishing }
        assertEquals("media", oferta("Ayudante de soldador").optString("jornada"))

        // Se cambia desde su tarjeta de alerta: la jornada elegida se queda aunque sea «completa».
        a = empleo()
        assertTrue("📢 Busco: Ayudante de soldador" in textos(a))
        pulsar(a, "✏️ Cambiar")
        val cambiar = siguiente()
        assertTrue("Cambiar la oferta" in textos(cambiar))
        // Choosing "completa" when editing is kept as well, even though it is the default working
        // day.
        pulsar(cambiar, "Jornada completa")
        pulsar(cambiar, "Guardar los cambios")
        esperar { cambiar.isFinishing }
        assertEquals("completa", oferta("Ayudante de soldador").optString("jornada"))

        // Bea pone su alerta y la ve.
        en("2")
        a = empleo()
        pulsar(a, "Cambiar")
        escribir(a, "soldador, montador, peón…", "soldador, montador")
        escribir(a, "Sevilla", "Sevilla")
        pulsar(a, "Guardar")
        esperar { "Cargando…" !in textos(a) }
        // The alert summary joins the keywords with ", " and adds the province.
        assertTrue("Te avisamos cuando alguien busque soldador, montador en Sevilla" in textos(a))
        assertTrue("Jornada completa · Carné B, PRL" in textos(a))

        // Ana la cierra: deja de salir.
        en("1")
        a = empleo()
        pulsar(a, "🔒 Cerrar")
        pulsar(a, "Cerrar")
        // A closed offer drops off Ana's own screen, and it no longer reaches Bea's either.
        esperar { "Cargando…" !in textos(a) && "📢 Busco: Ayudante de soldador" !in textos(a) }
        en("2")
        assertFalse("Ayudante de soldador" in textos(empleo()))
    }

    @Test fun lasOfertasNuevasSeMarcanHastaLaSiguienteVisitaYLaAlertaAvisaUnaVez() {
        anaYBea()
        // The first offer is dated 5.000 of the server's seconds in the past, before Bea's alert
        // is set.
        ServidorFalso.desfase = -5_000
        publicar("Soldador de estructuras", "Sevilla")
        en("2")
        Empleo.ponerAlerta(app, listOf("soldador"), "", true)
        val a = empleo()
        // An offer stays marked NUEVA until the screen is visited again. Tapping a filter chip in
        // the same visit does not clear the mark.
        assertTrue("NUEVA" in textos(a))
        // Un chip no quita la marca; la siguiente visita, sí.
        pulsar(a, "soldador")
        assertTrue("NUEVA" in textos(a))
        assertFalse("NUEVA" in textos(empleo()))

        // La alerta cuenta desde que se puso: avisa solo de lo nuevo que encaja, y una vez.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The offer from before the alert produces no notification.
        Empleo.revisar(app)
        assertTrue(nm.allNotifications.isEmpty())
        en("1")
        // Both new offers are dated after the alert. Only "Ayudante de soldador" contains
        // "soldador", so exactly one notification is raised.
        ServidorFalso.desfase = 5_000
        publicar("Ayudante de soldador", "Sevilla")
        publicar("Camarero", "Sevilla")
        en("2")
        Empleo.revisar(app)
        val aviso = nm.allNotifications.single()
        assertEquals("💼 Una oferta nueva", shadowOf(aviso).contentTitle)
        assertEquals("Ayudante de soldador", shadowOf(aviso).contentText)
        // Checking a second time does not notify again about the same offer.
        Empleo.revisar(app)
        assertEquals(1, nm.allNotifications.size)
    }

    @Test fun elFiltroDeOfertasMiraLaProvinciaLasPalabrasYEnseñaLaJornada() {
        anaYBea()
        publicar("Camarero de barra", "Cádiz", "fines", "Experiencia")
        publicar("Peón de obra", "Sevilla", "completa", "Carné B")
        publicar("Ayudante de cocina", "Cádiz", "media", "Ganas de aprender")
        publicar("Encargado de almacén", "Cádiz", "horas", "Llevar a un peón")
        en("2")
        // Bea's alert is for Cádiz with "camareros" or "peón". "Peón de obra" is in Sevilla, and
        // "Ayudante de cocina" matches neither word, so both are left out.
        Empleo.ponerAlerta(app, listOf("camareros", "peón"), "Cádiz", true)
        val a = empleo()
        // En Cádiz y con alguna palabra en el puesto o en lo que pide.
        assertEquals(listOf("Encargado de almacén", "Camarero de barra"),
            textos(a).filter { it in listOf("Camarero de barra", "Peón de obra", "Ayudante de cocina", "Encargado de almacén") })
        // The working-day codes "fines" and "horas" are shown as readable labels, followed by the
        // requirements.
        assertTrue("Fines de semana · Experiencia" in textos(a))
        assertTrue("Por horas · Llevar a un peón" in textos(a))
        // El chip «camareros» encuentra «Camarero» (sin la s); «peón», lo que lo pide.
        pulsar(a, "camareros")
        assertTrue("Camarero de barra" in textos(a)); assertFalse("Encargado de almacén" in textos(a))
        pulsar(a, "peón")
        assertTrue("Encargado de almacén" in textos(a)); assertFalse("Camarero de barra" in textos(a))
        pulsar(a, "Todas")
        assertTrue("OFERTAS · 2" in textos(a))
    }

    @Test fun elCurriculumSeEscribeUnaVezYLlegaPorElChat() {
        anaYBea()
        publicar("Ayudante de soldador", "Sevilla")
        en("2")
        var a = empleo()
        // Sin currículum, enviarlo lleva a escribirlo.
        pulsar(a, "📄 Enviar currículum")
        val cv = siguiente()
        escribir(cv, "Nombre y apellidos", "Bea Ruiz")
        escribir(cv, "Soldador, albañil, camarera…", "Soldadora")
        escribir(cv, "Sevilla", "Sevilla")
        escribir(cv, "Carné B, carretillero…", "Carné B")
        escribir(cv, "Dónde has trabajado y qué hacías", "Cinco años en un taller de cerrajería")
        pulsar(cv, "💾  Guardar")
        // Saving finishes the form straight away, with no wait, and the CV is stored on the phone,
        // where Empleo.cv() returns it.
        assertTrue(cv.isFinishing)
        assertEquals("Bea Ruiz", Empleo.cv()!!.optString("nombre"))

        a = empleo()
        assertTrue("Soldadora · Sevilla · Carné B" in textos(a))
        pulsar(a, "📄 Enviar currículum")
        // A CV that is already saved is sent after one confirmation, and the offer is then marked
        // ENVIADO.
        pulsar(a, "Enviar")
        esperar { "✔️ Currículum enviado" in textos(a) }
        assertTrue("ENVIADO" in textos(a))

        // Ana lo lee en el chat con Bea, que lo ve «visto».
        en("1")
        a = empleo()
        pulsar(a, "📄 1 currículums")
        elegir("@bea · ENVIADO")
        elegir("💬 Leer su currículum")
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        // Reading the CV opens the existing conversation with Bea, in the same chat that
        // chatCon("bea") returns.
        assertEquals(chatCon("bea"), i.getIntExtra("conv", 0))
        val chat = abrirChat(i.getIntExtra("conv", 0), "@bea")
        val globo = textos(chat).first { it.startsWith("📄 Currículum para «Ayudante de soldador»") }
        // The CV arrives as one chat bubble that names the offer and lists the saved fields.
        assertTrue(globo, globo.contains("Nombre: Bea Ruiz") && globo.contains("Experiencia: Cinco años en un taller de cerrajería"))
        chat.finish()
        en("2")
        // Once Ana has opened it, Bea's mark changes from ENVIADO to VISTO.
        assertTrue("VISTO" in textos(empleo()))
    }

    /** Una foto JPEG grande con la posición del GPS escondida, como la de la cámara. */
    private fun fotoConGps(): Uri {
        val f = File(app.cacheDir, "gps.jpg")
        // A 2400x1800 JPEG is written at quality 90. Its size is above the 1600 px limit checked
        // later.
        f.outputStream().use { Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF8D6E63.toInt()) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A GPS latitude is written into the EXIF data, and the next line checks that it was
        // actually saved, so the later check that it is missing means something.
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_GPS_LATITUDE, "37/1,7/1,0/1"); setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N"); saveAttributes() }
        assertNotNull(ExifInterface(f.path).getAttribute(ExifInterface.TAG_GPS_LATITUDE))
        return Uri.fromFile(f)
    }

    @Test fun miTarjetaConSuHorarioYUnTrabajoConLaFotoLimpia() {
        anaYBea()
        var a = empleo()
        pulsar(a, "Mi tarjeta profesional")
        var t = siguiente()
        esperar { "Cargando…" !in textos(t) }
        assertTrue("Aún no tienes tarjeta: cuenta qué haces, cuándo trabajas y cómo te encuentran." in textos(t))
        pulsar(t, "✏️  Editar mi tarjeta")
        escribir(t, "Cerrajero, herrero…", "Herrero")
        escribir(t, "Rejas, cancelas, barandillas", "Rejas, cancelas")
        // The days Monday to Friday are toggled on, and the hours "8-14" are displayed as "L–V
        // 8:00–14:00".
        for (d in listOf("L", "M", "X", "J", "V")) pulsar(t, d)
        escribir(t, "9:00-14:00, 17:00-20:00", "8-14")
        escribir(t, "+34 600 000 000", "+34 611 222 333")
        escribir(t, "tu@correo.com", "ana@correo.es")
        // Teléfono: de «Contactos» a «Solo yo» y a «Todos».
        t.window.decorView.let { v -> vistas(v).filterIsInstance<android.widget.TextView>().first { it.text == "Lo ve: 👥 Contactos" } }.apply { performClick(); performClick() }
        pulsar(t, "💾  Guardar mi tarjeta")
        esperar { "L–V 8:00–14:00" in textos(t) }
        assertTrue("📱  +34 611 222 333   🌍 Todos" in textos(t))
        // The services text is split at the comma and trimmed, which gives the two chips "Rejas"
        // and "cancelas".
        assertEquals(listOf("Rejas", "cancelas"), Ficha.misServicios)

        // Un trabajo nuevo: la foto se vuelve a guardar sin el GPS y a 1600 px como mucho.
        pulsar(t, "📸  Nuevo trabajo")
        val obra = siguiente()
        pulsar(obra, "Galería")
        // The gallery request is answered with a made-up RESULT_OK that carries the GPS photo's
        // Uri, in place of the real picker.
        val pedido = shadowOf(obra).nextStartedActivityForResult
        shadowOf(obra).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(fotoConGps()))
        esperar { "Preparando las fotos…" !in textos(obra) }
        escribir(obra, "Reja de ventana con forja", "Reja de ventana")
        pulsar(obra, "Rejas")
        pulsar(obra, "📸  Publicar en mi tarjeta")
        esperar { obra.isFinishing }
        // The uploaded image bytes are found through the single stored job and its first photo id.
        val subida = synchronized(ServidorFalso) { Ofertas.obras.single().also { assertEquals("Rejas", it.optString("servicio")) }
            .getJSONArray("fotos").getString(0).let { Ofertas.fotos[it]!!.second } }
        assertNull(ExifInterface(ByteArrayInputStream(subida)).getAttribute(ExifInterface.TAG_GPS_LATITUDE))
        val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(subida, 0, subida.size, it) }
        // The longest side is scaled down to 1600 px, so 2400x1800 becomes 1600x1200.
        assertEquals(1600, maxOf(medidas.outWidth, medidas.outHeight))

        // Bea ve su tarjeta: el teléfono sí (todos), el correo no (solo contactos) y el trabajo.
        en("2")
        t = lanzar(Intent(app, PerfilActivity::class.java).putExtra("alias", "ana"))
        esperar { "Cargando…" !in textos(t) }
        assertTrue("📱  +34 611 222 333" in textos(t))
        // The email stays hidden from Bea because its visibility was left at contacts only.
        assertFalse(textos(t).any { "ana@correo.es" in it })
        assertTrue("Reja de ventana" in textos(t))
    }

    @Test fun desdeLaOfertaSeHablaConQuienLaPublica() {
        anaYBea()
        publicar("Ayudante de soldador", "Sevilla")
        en("2")
        val a = empleo()
        pulsar(a, "Ver perfil ›")
        val t = siguiente()
        esperar { "Cargando…" !in textos(t) }
        assertTrue("📢 Busco: Ayudante de soldador" in textos(t))
        pulsar(t, "💬  Escribir a @ana")
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, i.component!!.className)
        // Writing from the profile opens the conversation with Ana, with "@ana" as its title.
        assertEquals(chatCon("ana"), i.getIntExtra("conv", 0))
        assertEquals("@ana", i.getStringExtra("titulo"))
    }

    @Test fun abiertoAhoraSoloElDiaDeHoyYAntesDelFinDelTramo() {
        val c = Calendar.getInstance()
        // Calendar counts Sunday as 1 and Saturday as 7. (d + 5) % 7 + 1 turns that into Monday =
        // 1 up to Sunday = 7, so Monday, which is 2, gives 1, and Sunday, which is 1, gives 7.
        val hoy = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        // The current time is counted in minutes since midnight, which is how the range bounds are
        // given.
        val min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        fun ficha(dias: List<Int>, vararg tramos: Pair<Int, Int>) = JSONObject().put("dias", JSONArray(dias))
            .put("tramos", JSONArray(tramos.map { JSONArray().put(it.first).put(it.second) }))
        assertEquals(true, Ficha.abierto(ficha(listOf(hoy), min - 60 to min + 60)))
        // El final del tramo ya es cerrado.
        assertEquals(false, Ficha.abierto(ficha(listOf(hoy), min - 60 to min)))
        // Every other day open all day is still closed today.
        assertEquals(false, Ficha.abierto(ficha((1..7).filter { it != hoy }, 0 to 24 * 60)))
        // With no time ranges at all, the answer is null, meaning unknown rather than closed.
        assertNull(Ficha.abierto(ficha(listOf(hoy))))
        // Hours become minutes since midnight: 9 gives 540, 14 gives 840, 17:30 gives 1050 and 21
        // gives 1260. A range written backwards, or with 75 minutes, makes the whole text invalid.
        assertEquals(listOf(540 to 840, 1050 to 1260), Ficha.leerTramos("9-14 y 17:30-21"))
        assertNull(Ficha.leerTramos("14-9"))
        assertNull(Ficha.leerTramos("9:75-14"))
    }
}
