/*
 * Shows the player's gym from the server state object "e" and lets them start, watch, stop early
 * or upgrade training sessions. cargar fetches the state and pintar rebuilds the whole screen from
 * its "gimnasio" part. pintar registers one Cuenta per busy slot. While the activity is resumed,
 * tic calls contar every second to refresh those countdowns. When any countdown reaches zero,
 * contar fetches the state once more, and the pidiendo flag keeps these requests from piling up.
 * caja and cuentas are shared by all these steps and are only touched on the main thread.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** Gimnasio: ejercicios para subir fuerza, aguante o rapidez. Mientras
 *  entrenan, el animal está fuera de su recinto. */
class DinoGimnasioActivity : Segura() {
    override val rehacerAlVolver = false
    /**
     * Bound to the main looper so tic runs on the UI thread and may update views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var caja: LinearLayout? = null
    /**
     * Rebuilt by every pintar call, one entry per occupied slot; contar only reads it.
     */
    private val cuentas = ArrayList<Cuenta>()
    /**
     * True while a reload started by contar is pending; without it a finished countdown would send
     * a new request every second.
     */
    private var pidiendo = false

    /**
     * fin is a SystemClock.elapsedRealtime deadline in milliseconds; total is the session length
     * in seconds, and pintar clamps it to at least 1.
     */
    private class Cuenta(val txt: TextView, val barra: ProgressBar, val fin: Long, val total: Int)

    override fun construir() {
        caja = pantalla("Gimnasio", "Entrena a tus animales", scroll = true)
    }

    /**
     * removeCallbacks before post guarantees a single tic chain even if onResume runs again before
     * onPause.
     */
    override fun onResume() { super.onResume(); cargar()
        handler.removeCallbacks(tic); handler.post(tic) }

    /**
     * Stops the countdown loop while the screen is not visible; onResume restarts it.
     */
    override fun onPause() { super.onPause(); handler.removeCallbacks(tic) }

    private val tic = object : Runnable {
        // Reposts itself every 1000 ms, so the chain lasts until removeCallbacks is called.
        override fun run() { contar(); handler.postDelayed(this, 1000) }
    }

    /**
     * On error, shows a notice and closes the activity when it is dismissed; the screen repaints
     * only if the reply carries "e".
     */
    private fun cargar() {
        Dino.llamar(this, JSONObject().put("a", "ver")) { r, error ->
            if (error != null) { aviso("DinoValle", error) { finish() }; return@llamar }
            r?.optJSONObject("e")?.let { pintar(it) }
        }
    }

    private fun contar() {
        val ahora = SystemClock.elapsedRealtime()
        var acabo = false
        for (c in cuentas) {
            // Integer division truncates, so 1999 ms left shows as 1 s and 999 ms counts as 0,
            // which means finished.
            val s = ((c.fin - ahora) / 1000).toInt()
            // A finished entry keeps its last text and bar until the reload below repaints the
            // screen.
            if (s <= 0) { acabo = true; continue }
            // Times of an hour or more get three fields, so 3725 s gives "1:02:05", while 125 s
            // gives "2:05".
            c.txt.text = "⏳ Termina en " + if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
            else String.format("%d:%02d", s / 60, s % 60)
            // Progress is in thousandths to match the bar's max of 1000; with total 600 and s 150,
            // (450*1000)/600 = 750. The Long keeps the product from overflowing.
            c.barra.progress = (((c.total - s) * 1000L) / c.total).toInt()
        }
        // Errors from this reload are ignored. pidiendo is cleared in the callback either way, and
        // the sound plays only when new state arrives.
        if (acabo && !pidiendo) {
            pidiendo = true
            Dino.llamar(this, JSONObject().put("a", "ver")) { r, _ ->
                pidiendo = false
                r?.optJSONObject("e")?.let { Sonidos.sonar(this, "ganar"); pintar(it) }
            }
        }
    }

    private fun pintar(e: JSONObject) {
        val caja = caja ?: return
        val g = e.optJSONObject("gimnasio") ?: return
        // Views and countdowns are cleared before the "abierto" check, so a closed gym leaves
        // nothing ticking as the activity finishes.
        caja.removeAllViews(); cuentas.clear()
        if (!g.optBoolean("abierto")) { finish(); return }

        // Cabecera con el nivel del gimnasio
        val cabecera = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val degradado = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF37474F.toInt(), 0xFF263238.toInt()))
            degradado.setCornerRadius(dp(16).toFloat())
            background = degradado
            setPadding(dp(14), dp(12), dp(14), dp(12))
            addView(texto("💪 Gimnasio · nivel ${g.optInt("nivel")}", 19f, Color.WHITE, true))
            addView(texto("${g.optInt("puestos")} puestos de entrenamiento", 12.5f, 0xDDFFFFFF.toInt()))
            g.optJSONObject("mejor")?.let {
                addView(texto("🏆 Tu animal más fuerte: ${it.optString("nombre")} · ⚔️ ${it.optInt("poder")}",
                    12.5f, Color.WHITE), lp(arriba = 6))
            }
        }
        caja.addView(cabecera, lp(abajo = 10))

        // Resultado de las últimas sesiones
        val hechos = g.optJSONArray("hechos") ?: JSONArray()
        // Each string in "hechos" becomes one green line, above the slots.
        for (i in 0 until hechos.length()) {
            caja.addView(texto("✅ ${hechos.optString(i)}", 13f, 0xFF1B5E20.toInt(), true).also {
                it.background = fondo(0xFFE8F5E9.toInt(), 10); it.setPadding(dp(10), dp(6), dp(10), dp(6))
            }, lp(abajo = 6))
        }

        // Los puestos de entrenamiento
        val entrenando = g.optJSONArray("entrenando") ?: JSONArray()
        // Slot i shows entry i of "entrenando". A missing entry becomes a free-slot tile that
        // opens elegirAnimal.
        for (i in 0 until g.optInt("puestos")) {
            val d = entrenando.optJSONObject(i)
            if (d == null) {
                texto("＋\nPuesto libre · elige un animal para entrenar",
                    13.5f, 0xFF546E7A.toInt(), true).apply {
                    gravity = Gravity.CENTER
                    background = fondo(Color.WHITE, 16, 0xFFB0BEC5.toInt())
                    setPadding(dp(10), dp(16), dp(10), dp(16))
                    setOnClickListener { elegirAnimal(e) }
                }.let { caja.addView(it, lp(abajo = 8)) }
                continue
            }
            // Dibujo del animal entrenando + su progreso
            val fila = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = fondo(Color.WHITE, 16)
                setPadding(dp(8), dp(10), dp(12), dp(10))
                elevation = dp(1).toFloat()
            }
            fila.addView(DinoDibujoVista(this, d.optString("esp"), quieto = true).apply {
                layoutParams = LinearLayout.LayoutParams(dp(120), dp(90))
            })
            val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
                setPadding(dp(8), 0, 0, 0) }
            col.addView(texto("${d.optString("ic")} ${d.optString("ej")}", 12f, 0xFFE65100.toInt(), true))
            col.addView(texto("${d.optString("nombre")} ${if (d.optString("sexo") == "f") "♀" else "♂"} · ${Dino.nombreEsp(d.optString("esp"))}",
                14.5f, TEXTO, true))
            val g2 = d.optJSONArray("gana") ?: JSONArray()
            // The "gana" array is read in the order fuerza, aguante, rapidez, and only positive
            // gains are listed; fuerza 40 with gana[0] = 5 shows "💪 40 → 45".
            val dif = listOf("💪" to "fuerza", "🛡️" to "aguante", "⚡" to "rapidez").mapIndexedNotNull { n, (ic, k) ->
                g2.optInt(n).takeIf { it > 0 }
                    ?.let { "$ic ${d.optInt(k)} → ${d.optInt(k) + it}" }
            }.joinToString("  ")
            col.addView(texto(dif, 12.5f, MUTE))
            // Left empty here; contar fills this text and the bar below, starting with its call at
            // the end of pintar.
            val txt = texto("", 14f, 0xFFE65100.toInt(), true)
            col.addView(txt)
            val barra = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 1000; progressTintList = ColorStateList.valueOf(0xFFE65100.toInt())
            }
            col.addView(barra)
            col.addView(texto("Mientras entrena no está en su recinto", 11f, MUTE))
            fila.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
            // Each repaint sets the deadline afresh from the server's "quedan" seconds, measured
            // from this moment.
            val fin = SystemClock.elapsedRealtime() + d.optInt("quedan") * 1000L

            // Bloque del ejercicio en marcha: la fila con el progreso y el botón de terminar ya.
            val tarjetaEjercicio = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = fondo(Color.WHITE, 16)
                elevation = dp(1).toFloat()
            }
            // The outer card now supplies the background and shadow, so the row drops its own.
            fila.background = null; fila.elevation = 0f
            tarjetaEjercicio.addView(fila)
            tarjetaEjercicio.addView(texto("⏹️  Terminar ya", 13.5f, 0xFFD84315.toInt(), true).apply {
                gravity = Gravity.CENTER
                background = fondo(0xFFFFF3E0.toInt(), 10, 0xFFFF7043.toInt())
                setPadding(dp(8), dp(8), dp(8), dp(8))
                // Passing fin lets the dialog work out the remaining time at the moment of the
                // tap.
                setOnClickListener { terminarYa(d, fin) }
            }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(10), 0, dp(10), dp(10)) })
            caja.addView(tarjetaEjercicio, lp(abajo = 8))
            // Clamping total to 1 keeps the divisions in contar and terminarYa away from zero.
            cuentas.add(Cuenta(txt, barra, fin, maxOf(1, d.optInt("total"))))
        }

        // Mejoras
        g.optJSONObject("siguiente")?.let { s ->
            caja.addView(crearBoton("⬆️ Mejorar a nivel ${s.optInt("nivel")} · ${s.optInt("puestos")} puestos y un ${s.optInt("rapido")} % más rápido · ${Dino.euros(s.optInt("precio"))}",
                0xFF6A1B9A.toInt()) {
                confirmar("💪 Mejorar el gimnasio",
                    "Tendrá ${s.optInt("puestos")} puestos y se entrenará un ${s.optInt("rapido")} % más rápido. ¿Por ${Dino.euros(s.optInt("precio"))}?",
                    "Mejorar") { Dino.hacer(this, "gimnasio_subir", espera = true) { pintar(it) } }
            }, lp(abajo = 10))
        }

        caja.addView(seccion("📊 Los ejercicios"))
        val tabla = g.optJSONArray("ejercicios") ?: JSONArray()
        for (i in 0 until tabla.length()) {
            val x = tabla.getJSONObject(i)
            // "sube" uses the same fuerza, aguante, rapidez order as "gana".
            val g2 = x.optJSONArray("sube") ?: JSONArray()
            val suma = listOf("💪", "🛡️", "⚡").mapIndexedNotNull { n, ic ->
                g2.optInt(n).takeIf { it > 0 }?.let { "+$it $ic" }
            }.joinToString(" ")
            caja.addView(texto("${x.optString("ic")} ${x.optString("nombre")}: $suma · ${Dino.tiempo(x.optInt("min") * 60)} · ${Dino.euros(x.optInt("precio"))}",
                13f, TEXTO), lp(abajo = 3))
        }
        caja.addView(texto("💪 Fuerza: pesas y lucha · 🛡️ Aguante: resistencia · ⚡ Rapidez: carrera. Cada especie parte de unos valores: los carnívoros grandes, más fuerza; los acorazados, más aguante; los pequeños, más rapidez. Ver entrenar atrae visitantes.",
            12f, MUTE), lp(arriba = 6, abajo = 10))

        caja.addView(texto("⚔️ Duelos en la Arena\nCon lo que ganen aquí luchan contra los equipos de 5 de tus amigos. Cuenta el poder de combate: sale de la fuerza, el aguante, la rapidez, el nivel y la edad. Toca para ir a la Arena.",
            13f, TEXTO).apply {
            background = fondo(0xFFFFF3E0.toInt(), 14)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setOnClickListener { DinoDuelos.abrir(this@DinoGimnasioActivity) }
        }, lp(abajo = 10))
        // Fills the countdowns at once instead of a second later; if one is already at zero, this
        // also starts the reload.
        contar()
    }

    /** Terminar ya: se queda con lo entrenado hasta ahora. Lo pagado por el
     *  ejercicio no se devuelve. */
    private fun terminarYa(d: JSONObject, fin: Long) {
        // Example: total 600 and quedan 450 give hecho 150 and f 0.25, so a gain of 10 becomes
        // floor(2.5) = 2 points if stopped now.
        val total = maxOf(1, d.optInt("total"))
        val quedan = maxOf(0, ((fin - SystemClock.elapsedRealtime()) / 1000).toInt())
        val hecho = total - quedan
        val f = (hecho.toFloat() / total).coerceIn(0f, 1f)
        val gana = d.optJSONArray("gana") ?: JSONArray()
        val ic = listOf("💪", "🛡️", "⚡")
        fun resumen(fac: Float): String =
            (0..2).mapNotNull { i -> val puntos = Math.floor(gana.optInt(i) * fac + 1e-6).toInt()
                // Stats whose scaled gain floors to 0 are dropped, and "nada" is shown when none
                // remain.
                if (puntos > 0) "+$puntos ${ic[i]}" else null }.joinToString(" ").ifEmpty { "nada" }

        val bloque = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            val p = dp(20); setPadding(p, dp(4), p, 0) }
        bloque.addView(texto("Lleva ${Dino.tiempo(hecho)} de ${Dino.tiempo(total)} " +
            "(${(f * 100).toInt()} %). Solo gana lo que ha entrenado hasta ahora.", 13.5f, TEXTO),
            lp(abajo = 10))
        val fila = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        fila.addView(texto("Si terminas ahora\n${resumen(f)}", 14f, 0xFFD84315.toInt(), true).apply {
            gravity = Gravity.CENTER; background = fondo(0xFFFFF3E0.toInt(), 12)
            setPadding(dp(6), dp(8), dp(6), dp(8)) }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) })
        fila.addView(texto("Si esperas ${Dino.tiempo(quedan)}\n${resumen(1f)}", 14f, 0xFF2E7D32.toInt(), true).apply {
            gravity = Gravity.CENTER; background = fondo(0xFFE8F5E9.toInt(), 12)
            setPadding(dp(6), dp(8), dp(6), dp(8)) }, LinearLayout.LayoutParams(0, -2, 1f))
        bloque.addView(fila)
        bloque.addView(texto("💶 Lo que pagaste por el ejercicio no se devuelve.", 12f, MUTE),
            lp(arriba = 8))
        AlertDialog.Builder(this).setTitle("⏹️ ¿Terminar ya el entrenamiento de ${d.optString("nombre")}?")
            .setView(bloque).setNegativeButton("Que siga", null).setPositiveButton("⏹️ Terminar") { _, _ ->
                Dino.llamar(this, JSONObject().put("a", "gim_parar").put("dino", d.optInt("id"))) { r, error ->
                    if (error != null) { aviso("Gimnasio", error); return@llamar }
                    // The new state is stored in Dino.estado as well as painted. The sound and the
                    // message follow any reply without an error, even one without "e".
                    r?.optJSONObject("e")?.let { Dino.estado = it; pintar(it) }
                    Sonidos.sonar(this, "ganar")
                    aviso("💪 ${d.optString("nombre")} ha salido del gimnasio", r?.optString("msg") ?: "")
                }
            }.show()
    }

    private fun elegirAnimal(e: JSONObject) {
        // Only animals that are past the "cria" stage and have "entrena" and "inc" both at 0
        // qualify, sorted strongest first by "poder".
        val listos = Dino.todosLosDinos(e).map { it.second }
            .filter { it.optString("etapa") != "cria" && it.optInt("entrena") == 0 && it.optInt("inc") == 0 }
            .sortedByDescending { it.optInt("poder") }
        // With no candidates, a notice explains why and no picker opens.
        if (listos.isEmpty()) { aviso("Nadie para entrenar", "Necesitas animales que ya no sean crías y que no estén entrenando."); return }
        // The tapped index i points into listos because the labels are built from that same list
        // in the same order.
        AlertDialog.Builder(this).setTitle("¿Quién entrena?")
            .setItems(listos.map { "${Dino.emoji(it.optString("esp"))} ${it.optString("nombre")} · ${Dino.nombreEsp(it.optString("esp"))} · ⚔️ ${it.optInt("poder")}" }.toTypedArray()) { _, i ->
                DinoGimnasio.ejercicio(this, listos[i]) { pintar(it) }
            }.setNegativeButton("Cancelar", null).show()
    }
}
