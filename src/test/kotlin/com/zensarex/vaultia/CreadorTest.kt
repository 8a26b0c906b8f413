package com.zensarex.vaultia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.dispositivo.VisorPdfFalso
import stubs.servidor.ServidorFalso
import java.io.File

/** El panel del creador: lo sabe por el servidor, ve sus cifras y guarda cifrado el informe de cada versión. */
@Config(shadows = [VisorPdfFalso::class, VisorPdfFalso.Pagina::class])
class CreadorTest : PruebaAdmin() {
    @Test fun elCreadorVeSusCifrasYGuardaElInformeCifrado() {
        creador()
        assertTrue(Creador.es(app))
        pulsar(lanzar(InicioActivity::class.java), "Panel del creador")
        val a = siguiente()
        esperar { "Versión" in textos(a) }
        assertTrue("1.0" in textos(a))
        pulsar(a, "Informe detallado de Vaultia")
        val informe = siguiente()
        esperar { Creador.guardado(app, "1.0") }
        esperar { textos(informe).any { it.startsWith("Página 1 de 1") } }
        // En el móvil, cifrado; abierto con la llave de la agenda, el PDF.
        assertFalse(String(File(app.filesDir, "informes/vaultia_1.0.vf").readBytes(), Charsets.ISO_8859_1).contains("%PDF"))
        assertTrue(String(Creador.leer(app, "1.0")!!, Charsets.ISO_8859_1).startsWith("%PDF"))
        val otra = lanzar(CreadorActivity::class.java)
        esperar { "Informe Vaultia 1.0 · ACTUAL" in textos(otra) }

        // Deja de serlo: el servidor se lo niega y la app lo olvida.
        ServidorFalso.cuenta("ana").creador = false
        Creador.revisar(app)
        assertFalse(Creador.es(app))
        assertFalse("Panel del creador" in textos(lanzar(InicioActivity::class.java)))
    }
}
