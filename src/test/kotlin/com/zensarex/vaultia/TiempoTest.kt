package com.zensarex.vaultia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** El tiempo para trabajar fuera. */
class TiempoTest : PruebaObra() {
    @Test fun elegirElPuebloVerElConsejoYLosAvisos() {
        abierta()
        pulsar(lanzar(InicioActivity::class.java), "Tiempo")
        val a = siguiente()
        assertTrue(a is TiempoActivity)
        assertTrue("Elige tu pueblo y verás, hora a hora, si conviene trabajar en la calle." in textos(a))
        pulsar(a, "📍  Elegir mi pueblo")
        escribir(a, "Escribe tu pueblo (por ejemplo, Morón)", "moron")
        // The town search answers asynchronously, so the suggestion row only appears in the dialog
        // after some waiting.
        esperar { "📍 Morón de la Frontera  ·  Sevilla" in textosDialogo() }
        tocarEnDialogo("📍 Morón de la Frontera  ·  Sevilla")
        assertEquals("Morón de la Frontera", Tiempo.nombre(app))
        // La previsión llega en un hilo y la pantalla se repinta con ella.
        esperar { Tiempo.guardada(app) != null && "Hoy · " + Tiempo.consejo(app, Tiempo.guardada(app)!!, Trabajo.hoy() + 3_600_000L).first in textos(a) }
        assertTrue("📍 Morón de la Frontera" in textos(a))
        assertTrue("Mañana · " + Tiempo.consejo(app, Tiempo.guardada(app)!!, Trabajo.hoy() + 25 * 3_600_000L).first in textos(a))
        // Exactly seven lines must carry both a temperature range ("° / ") and a wind speed ending
        // in " km/h".
        assertEquals(7, textos(a).count { it.endsWith(" km/h") && it.contains("° / ") })

        pulsar(a, "Cuándo avisar")
        escribir(a, "Lluvia: ojo desde (%)", "10")
        escribir(a, "Viento: mejor no desde (km/h)", "40")
        pulsar(a, "Guardar")
        assertEquals(10, Tiempo.lluviaOjo(app))
        assertEquals(40, Tiempo.vientoNo(app))
        assertTrue(textos(a).any { it.startsWith("Ojo desde 10 % de lluvia") })
    }
}
