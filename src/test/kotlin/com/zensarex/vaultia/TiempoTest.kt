package com.zensarex.vaultia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** El tiempo para trabajar fuera. */
class TiempoTest : PruebaObra() {
    @Test fun elegirElPuebloVerElConsejoYLosAvisos() {
        abierta()
        val a = lanzar(TiempoActivity::class.java)
        assertTrue("Elige tu pueblo y verás, hora a hora, si conviene trabajar en la calle." in textos(a))
        pulsar(a, "📍  Elegir mi pueblo")
        escribir(a, "Escribe tu pueblo (por ejemplo, Morón)", "moron")
        esperar { "📍 Morón de la Frontera  ·  Sevilla" in textosDialogo() }
        pulsarEnDialogo("📍 Morón de la Frontera  ·  Sevilla")
        assertEquals("Morón de la Frontera", Tiempo.nombre(app))
        // La previsión llega en un hilo. (Al guardarla, Tiempo.actualizar repinta los cuadros del
        // escritorio, Widgets.actualizar del issue 5: la pantalla se mira otra vez ya con ella.)
        esperar { Tiempo.guardada(app) != null }
        val b = lanzar(TiempoActivity::class.java)
        esperar { "Hoy · " + Tiempo.consejo(app, Tiempo.guardada(app)!!, Trabajo.hoy() + 3_600_000L).first in textos(b) }
        assertTrue("📍 Morón de la Frontera" in textos(b))
        assertTrue("Mañana · " + Tiempo.consejo(app, Tiempo.guardada(app)!!, Trabajo.hoy() + 25 * 3_600_000L).first in textos(b))
        assertEquals(7, textos(b).count { it.endsWith(" km/h") && it.contains("° / ") })

        pulsar(b, "Cuándo avisar")
        escribir(b, "Lluvia: ojo desde (%)", "10")
        escribir(b, "Viento: mejor no desde (km/h)", "40")
        pulsar(b, "Guardar")
        assertEquals(10, Tiempo.lluviaOjo(app))
        assertEquals(40, Tiempo.vientoNo(app))
        assertTrue(textos(b).any { it.startsWith("Ojo desde 10 % de lluvia") })

        pulsar(b, "El tiempo, encendido")
        assertFalse(Tiempo.activo(app))
    }
}
