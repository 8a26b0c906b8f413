package com.zensarex.vaultia

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.dispositivo.CarpetaFalsa
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** La copia en una carpeta del móvil: se hace al abrir la app, va cifrada con su contraseña y quedan las tres últimas. */
class CopiaTest : Prueba() {
    /** Abre una copia: "VLC1" + sal(16) + vueltas(4) + IV(12) + AES-GCM(gzip(json)), con la cabecera como AAD. */
    private fun abrirCopia(b: ByteArray, clave: String): JSONObject {
        assertEquals("VLC1", String(b, 0, 4))
        val vueltas = ByteBuffer.wrap(b, 20, 4).int
        val llave = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(clave.toCharArray(), b.copyOfRange(4, 20), vueltas, 256)).encoded
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(llave, "AES"), GCMParameterSpec(128, b, 24, 12))
        c.updateAAD(b, 0, 24)
        return JSONObject(String(GZIPInputStream(c.doFinal(b, 36, b.size - 36).inputStream()).readBytes()))
    }

    @Test fun laCopiaSeHaceAlAbrirCifradaConSuContrasenaYQuedanTres() {
        abierta()
        Cofre.poner(app, "items", JSONObject().put("tipo", "nota").put("titulo", "Comprar pan").put("agenda", Cofre.agendas()[0].optString("id")))
        val arbol = CarpetaFalsa.instalar()
        Almacen.poner(app, true); Almacen.carpetaElegida(app, arbol); Almacen.ponerClave(app, "clave de la copia")
        assertEquals("Vaultia", Almacen.nombreCarpeta(app))
        // La contraseña de la copia se queda en el cofre de este móvil.
        val llave = Cofre.llaveActual()!!
        Cofre.cerrar(); Cofre.abrir(app, llave)
        assertTrue(Almacen.hayClave())

        Panel.guardar(app, JSONObject())   // el panel, recién traído: el inicio no lo vuelve a pedir
        lanzar(InicioActivity::class.java)
        esperar { Almacen.ultima(app) > 0 }
        val copia = CarpetaFalsa.carpeta.listFiles()!!.single()
        assertTrue(copia.name.startsWith("Vaultia-copia-auto-") && copia.name.endsWith(".vaultia"))
        val bytes = copia.readBytes()
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("Comprar pan"))
        val datos = abrirCopia(bytes, "clave de la copia")
        assertEquals("Comprar pan", datos.getJSONArray("items").getJSONObject(0).getString("titulo"))
        assertFalse(datos.has("local") || datos.has("pendientes") || datos.has("borrados"))
        assertTrue(runCatching { abrirCopia(bytes, "otra clave") }.exceptionOrNull() is AEADBadTagException)

        // Se guardan las tres más recientes de su rollo; lo demás de la carpeta no se toca.
        for (d in 1..3) File(CarpetaFalsa.carpeta, "Vaultia-copia-auto-2020-01-0${d}_1200.vaultia").writeText("vieja")
        File(CarpetaFalsa.carpeta, "fotos.zip").writeText("otra cosa")
        assertNull(Almacen.hacer(app))
        val quedan = CarpetaFalsa.carpeta.list()!!.toList()
        assertEquals(3, quedan.count { it.startsWith("Vaultia-copia-auto-") })
        assertTrue("fotos.zip" in quedan && "Vaultia-copia-auto-2020-01-01_1200.vaultia" !in quedan)
    }
}
