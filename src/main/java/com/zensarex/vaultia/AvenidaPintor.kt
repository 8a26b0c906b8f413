/*
 * Paints the avenue page of ParqueVista: the buildings on the six lots and the plaza below the streets, and keeps
 * their tap zones (ids as DinoAvenida.ficha routes them). The market and the gym, once built, are painted by
 * RecintoPintor's own painters; every other building is a coloured lot with its icon, its name and a status chip
 * read from the state (locks, counts, what is ready).
 */
package com.zensarex.vaultia

import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import org.json.JSONObject

/**
 * La avenida del valle: sus edificios y la plaza, con la zona que abre cada uno.
 */
class AvenidaPintor(private val v: View, private val pin: RecintoPintor) {
    /** Zonas tocables de la última pintura: rectángulo e id del edificio (los de DinoAvenida.ficha). */
    val zonas = ArrayList<Pair<RectF, String>>()
    private val den = v.resources.displayMetrics.density

    fun parcelas(cv: Canvas, e: JSONObject, recibido: Long, celdas: List<RectF>) {
        zonas.clear()
        val huevos = e.optJSONArray("huevos")
        // huevos listos: su cuenta atrás descontando lo que ha pasado desde que llegó el estado
        val pasado = (SystemClock.elapsedRealtime() - recibido) / 1000
        val listos = (0 until (huevos?.length() ?: 0)).count { huevos!!.getJSONObject(it).optInt("quedan") - pasado <= 0 }
        val m = e.optJSONObject("mercado"); val g = e.optJSONObject("gimnasio"); val d = e.optJSONObject("duelos")
        val lotes = listOf(
            Triple("incubadora", "🥚 Incubadora", if (listos > 0) "🐣 $listos listos" else "${huevos?.length() ?: 0}/${e.optInt("incub", 1)} incubando"),
            Triple("ruleta", "🎡 Ruleta", "🎁 ${e.optJSONObject("ruleta")?.optInt("gratis") ?: 0} gratis"),
            Triple("mercado", "🏪 Mercado", cerrado(m, "nivel", 10)),
            Triple("gimnasio", "💪 Gimnasio", cerrado(g, "nivel_min", 8)),
            Triple("cantera", "⛏️ Cantera", "⛏️ ${e.optInt("picos")} picos"),
            Triple("arena", "🏟️ Arena", if (d?.optBoolean("abierto") == true) "🏆 ${d.optInt("trofeos")}"
                else "🔒 Nivel ${d?.optInt("nivel_min") ?: 10}"),
        )
        val colores = listOf(0xFFFFE0B2, 0xFFF8BBD0, 0xFFE1BEE7, 0xFFCFD8DC, 0xFFD7CCC8, 0xFFFFCDD2)
        for ((k, rc) in celdas.withIndex().take(lotes.size)) {
            val (id, nombre, estado) = lotes[k]
            when {
                id == "mercado" && m?.optBoolean("abierto") == true ->
                    pin.mercado(cv, rc, JSONObject().put("nivel_m", m.optInt("edificio", 1)), m)
                id == "gimnasio" && g?.optBoolean("abierto") == true ->
                    pin.gimnasio(cv, rc, JSONObject().put("nivel_m", g.optInt("nivel", 1)))
                else -> edificio(cv, rc, colores[k].toInt(), nombre, estado,
                    estado.startsWith("🔒"))
            }
            zonas.add(rc to id)
        }
    }

    /** Lo que dice un edificio mientras no está abierto: construible o con candado. */
    private fun cerrado(o: JSONObject?, clave: String, nivelMin: Int): String = when {
        o?.optBoolean("abierto") == true -> ""
        o?.optBoolean("construible") == true -> "🏗️ ${Dino.euros(o.optInt("precio"))}"
        else -> "🔒 Nivel ${o?.optInt(clave, nivelMin) ?: nivelMin}"
    }

    /** Un solar con su edificio: color, icono grande, nombre arriba y estado abajo (apagado si está cerrado). */
    private fun edificio(cv: Canvas, rc: RectF, color: Int, nombre: String, estado: String, apagado: Boolean) {
        pin.p.color = if (apagado) 0xFFBDBDBD.toInt() else color
        cv.drawRoundRect(rc, 10 * den, 10 * den, pin.p)
        pin.linea.pathEffect = null; pin.linea.color = 0x55000000; pin.linea.strokeWidth = 2 * den
        cv.drawRoundRect(rc, 10 * den, 10 * den, pin.linea)
        pin.t.textSize = minOf(rc.width(), rc.height()) * 0.34f
        cv.drawText(nombre.substringBefore(' '), rc.centerX(), rc.centerY() + pin.t.textSize * 0.35f, pin.t)
        pin.chip(cv, nombre.substringAfter(' '), rc.left + 5 * den, rc.top + 5 * den, 0xEEFFFFFF.toInt(), 0xFF3E2723.toInt(), 9.5f)
        if (estado.isNotEmpty()) pin.chip(cv, estado, rc.centerX(), rc.bottom - 22 * den,
            if (apagado) 0xFF616161.toInt() else 0xFF6A1B9A.toInt(), 0xFFFFFFFF.toInt(), 9.5f, true)
    }

    fun plaza(cv: Canvas, yJardin: Float, decorado: Boolean, e: JSONObject) {
        val arriba = yJardin + 8 * den; val abajo = v.height - 26 * den
        pin.p.color = if (decorado) 0xFFF5F5F5.toInt() else 0xFFFFECB3.toInt()
        cv.drawRect(0f, yJardin, v.width.toFloat(), v.height.toFloat(), pin.p)
        if (abajo - arriba < 24 * den) return
        val inc = e.optJSONObject("incursiones"); val bolsa = e.optJSONObject("emp")?.optJSONObject("bolsa")
        val puestos = mutableListOf(
            Triple("incursiones", "🗺️ Incursiones", if (inc?.optBoolean("abierto") == true)
                "${inc.optJSONArray("fuera")?.length() ?: 0} fuera" else "🔒 Nivel ${inc?.optInt("nivel_min") ?: 5}"),
            Triple("empleo", "🏢 Empleo", if ((bolsa?.optInt("d") ?: 0) > 0 || (bolsa?.optInt("p") ?: 0) > 0) "💰 bolsa" else ""),
            Triple("objetivos", "📋 Objetivos", e.optJSONObject("objetivos")?.let { "${it.optInt("hechos")}/3" } ?: ""),
            Triple("codigos", "🎟️ Códigos", ""),
        )
        if (e.optJSONObject("adviento")?.optBoolean("activo") == true) puestos += Triple("adviento", "🎄 Adviento", "")
        val ancho = v.width / puestos.size.toFloat()
        for ((k, pu) in puestos.withIndex()) {
            val rc = RectF(k * ancho + 4 * den, arriba, (k + 1) * ancho - 4 * den, abajo)
            edificio(cv, rc, if (decorado) 0xFFE3F2FD.toInt() else 0xFFFFF8E1.toInt(), pu.second, pu.third,
                pu.third.startsWith("🔒"))
            zonas.add(rc to pu.first)
        }
    }
}
