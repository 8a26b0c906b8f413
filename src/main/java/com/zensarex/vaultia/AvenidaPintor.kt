/*
 * Paints the avenue page of ParqueVista: the buildings on the six lots and the plaza below the streets, and keeps
 * their tap zones. Declared for the build; the bodies come with the park's issue.
 */
package com.zensarex.vaultia

import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import org.json.JSONObject

/**
 * La avenida del valle: sus edificios y la plaza, con la zona que abre cada uno.
 */
class AvenidaPintor(private val v: View, private val pin: RecintoPintor) {
    /** Zonas tocables de la última pintura: rectángulo e id del edificio (los de DinoAvenida.ficha). */
    val zonas = ArrayList<Pair<RectF, String>>()

    fun parcelas(cv: Canvas, e: JSONObject, recibido: Long, celdas: List<RectF>): Unit =
        TODO("issue 16: clear zonas and paint a building of e on each lot of celdas, adding its zone")

    fun plaza(cv: Canvas, yJardin: Float, decorado: Boolean, e: JSONObject): Unit =
        TODO("issue 16: paint the plaza's buildings of e below yJardin (snowy when decorado), adding their zones")
}
