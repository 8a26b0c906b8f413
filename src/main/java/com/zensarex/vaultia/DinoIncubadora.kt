/*
 * The incubator of DinoHuevosActivity: the room of incubators with their eggs, hatching an egg into an enclosure,
 * placing an animal that a friend sent, and taking an egg out. The room counts each egg down by itself, from the
 * seconds "quedan" of the state it is drawn with: a tic reposts itself every second while the room is on screen.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.sin

/**
 * La incubadora: la sala, nacer, ubicar una llegada y la bandeja de un huevo.
 */
object DinoIncubadora {
    /** Un huevo en su incubadora: se agrieta al acercarse la hora y, ya listo, brilla y se mueve. */
    private class Huevo(c: Context, val esp: String, val adulto: Boolean, val fin: Long, val total: Int) : View(c) {
        override fun onDraw(cv: Canvas) {
            val ahora = SystemClock.elapsedRealtime(); val listo = ahora >= fin
            val hecho = 1f - (fin - ahora) / 1000f / maxOf(1, total)
            val d = resources.displayMetrics.density
            HuevoPintor.huevo(cv, width / 2f, height - 6 * d, minOf(width * 0.5f, height / 1.45f),
                if (adulto) 0xFFFFC107.toInt() else Dino.color(esp), if (listo) 2 else if (hecho > 0.66f) 1 else 0,
                if (listo) sin(ahora / 90.0).toFloat() * 7 else 0f, if (listo) 1f else 0f, esp.hashCode(), d)
            if (listo) postInvalidateOnAnimation()
        }
    }

    /** "⏳ Nace en 2:05" (con horas desde una hora: "1:02:05") o, a cero, "¡Ya nace!". */
    private fun cuenta(seg: Int): String = if (seg <= 0) "🐣 ¡Ya nace!" else "⏳ Nace en " +
        if (seg >= 3600) "%d:%02d:%02d".format(seg / 3600, seg % 3600 / 60, seg % 60) else "%d:%02d".format(seg / 60, seg % 60)

    fun sala(a: Activity, e: JSONObject, onNacer: (Int) -> Unit, onSacarHuevo: (Int) -> Unit,
             onAmpliar: () -> Unit): View {
        val huevos = e.optJSONArray("huevos") ?: JSONArray()
        val pintada = SystemClock.elapsedRealtime()
        val caja = a.tarjeta()
        caja.addView(a.texto("🥚 Sala de incubadoras · ${huevos.length()} de ${e.optInt("incub")} ocupadas", 14.5f, TEXTO, true),
            a.lp(bottom = 6))
        // cada casilla: un huevo (con su cuenta atrás), una incubadora libre o, al final, la de comprar otra
        val casillas = ArrayList<View>()
        val cuentas = ArrayList<Triple<TextView, Long, View>>()
        for (i in 0 until e.optInt("incub")) {
            val t = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(a.dp(4), a.dp(6), a.dp(4), a.dp(6))
            }
            val h = huevos.optJSONObject(i)
            if (h == null) {
                t.background = a.fondo(Color.WHITE, 12, 0xFFB0BEC5.toInt())
                t.addView(a.texto("🥚", 30f, MUTE).apply { gravity = Gravity.CENTER; alpha = 0.35f }, LinearLayout.LayoutParams(-1, a.dp(72)))
                t.addView(a.texto("Libre", 12.5f, MUTE, true).apply { gravity = Gravity.CENTER })
            } else {
                val esp = h.optString("esp"); val fin = pintada + h.optInt("quedan") * 1000L
                t.background = a.fondo(0xFFFFF8E1.toInt(), 12, 0xFFFFB74D.toInt())
                val huevo = Huevo(a, esp, h.optInt("adulto") == 1, fin, h.optInt("total"))
                t.addView(huevo, LinearLayout.LayoutParams(-1, a.dp(72)))
                t.addView(a.texto((if (h.optInt("adulto") == 1) "👑 " else "") + Dino.nombreEsp(esp), 12.5f, TEXTO, true)
                    .apply { gravity = Gravity.CENTER; maxLines = 1 })
                val txt = a.texto("", 12f, 0xFFE65100.toInt(), true).apply { gravity = Gravity.CENTER }
                t.addView(txt); cuentas += Triple(txt, fin, huevo)
                t.addView(a.texto("⏏ Sacar", 11.5f, MUTE).apply {
                    gravity = Gravity.CENTER; setPadding(0, a.dp(4), 0, 0); setOnClickListener { onSacarHuevo(i) }
                })
                t.setOnClickListener { onNacer(i) }
                t.setOnLongClickListener { onSacarHuevo(i); true }
            }
            casillas += t
        }
        if (e.optInt("incub_precio") > 0) casillas += a.texto("＋\nOtra incubadora\n${Dino.euros(e.optInt("incub_precio"))}",
            12.5f, 0xFF2E7D32.toInt(), true).apply {
            gravity = Gravity.CENTER; background = a.fondo(0xFFE8F5E9.toInt(), 12, 0xFF81C784.toInt())
            setOnClickListener { onAmpliar() }
        }
        // de tres en tres
        for (fila in casillas.chunked(3)) caja.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            for (k in 0 until 3) addView(fila.getOrElse(k) { View(a) },
                LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(a.dp(3), a.dp(3), a.dp(3), a.dp(3)) })
        }, a.lp())
        caja.addView(a.texto("Toca un huevo: si ya está listo, nace; si no, lo puedes acelerar.", 12f, MUTE), a.lp(top = 4))
        // la cuenta atrás, viva mientras la sala esté en pantalla
        val tic = object : Runnable {
            override fun run() {
                for ((txt, fin, huevo) in cuentas) { txt.text = cuenta(((fin - SystemClock.elapsedRealtime()) / 1000).toInt()); huevo.invalidate() }
                if (caja.isAttachedToWindow) caja.postDelayed(this, 1000)
            }
        }
        tic.run(); caja.post(tic)
        return caja
    }

    /** Los recintos donde puede vivir la especie o, si no hay ninguno, el aviso de lo que necesita. */
    private fun sitios(a: Activity, e: JSONObject, esp: String, quien: String): List<Pair<Int, String>>? {
        val sitios = DinoMercado.recintosValidos(e, esp)
        if (sitios.isNotEmpty()) return sitios
        val b = Dino.esp(esp)
        a.aviso("No hay sitio", "$quien necesita un recinto de " +
            "${Dino.cat?.optJSONObject("terrenos")?.optJSONObject(b.optString("terreno", "hierba"))?.optString("nombre")?.lowercase() ?: "hierba"} " +
            "con ${Dino.valla(b.optInt("valla")).lowercase()} (o mejor), vacío o con los de su especie, y con sitio. " +
            "Hazle uno en 🏗️ Construir y vuelve: te espera.")
        return null
    }

    fun nacer(a: Activity, i: Int, h: JSONObject, e: JSONObject, listo: (JSONObject) -> Unit) {
        val esp = h.optString("esp")
        val sitios = sitios(a, e, esp, "Un ${Dino.nombreEsp(esp)}") ?: return
        AlertDialog.Builder(a).setTitle("¿Dónde vivirá?")
            .setItems(sitios.map { it.second }.toTypedArray()) { _, k ->
                Dino.hacer(a, "nacer", JSONObject().put("huevo", i).put("recinto", sitios[k].first), true) { p ->
                    Sonidos.sonar(a, "ganar"); listo(p)
                    AlertDialog.Builder(a).setTitle("🐣 ¡Ha nacido un ${Dino.nombreEsp(esp)}!")
                        .setView(NacimientoVista(a, esp, h.optInt("adulto") == 1, false)).setPositiveButton("¡Bienvenido!", null).show()
                }
            }.setNegativeButton("Ahora no", null).show()
    }

    fun ubicar(a: Activity, i: Int, ll: JSONObject, e: JSONObject, listo: (JSONObject) -> Unit) {
        val sitios = sitios(a, e, ll.optString("esp"), ll.optString("nombre")) ?: return
        AlertDialog.Builder(a).setTitle("¿Dónde vivirá ${ll.optString("nombre")}?")
            .setItems(sitios.map { it.second }.toTypedArray()) { _, k ->
                Dino.hacer(a, "ubicar", JSONObject().put("llegada", i).put("recinto", sitios[k].first)) { p ->
                    Sonidos.sonar(a, "ganar"); listo(p)
                }
            }.setNegativeButton("Ahora no", null).show()
    }

    fun bandeja(a: Activity, e: JSONObject, i: Int, listo: (JSONObject) -> Unit) {
        val h = e.optJSONArray("huevos")?.optJSONObject(i) ?: return
        a.confirmar("⏏ Sacar el huevo", "El huevo de ${Dino.nombreEsp(h.optString("esp"))} vuelve a tus regalos y deja la " +
            "incubadora libre. Si lo vuelves a incubar, empieza de cero.", "Sacar") {
            Dino.hacer(a, "sacar_huevo", JSONObject().put("huevo", i)) { listo(it) }
        }
    }
}
