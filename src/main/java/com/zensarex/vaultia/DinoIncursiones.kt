/*
 * Builds the raid ("incursiones") dialogs for the park map, along with small helpers for colour,
 * duration and countdown text. detalle first checks that the zone is open and that a team is free.
 * It then lays out the zone's species, duration, cost and picks, the possible loot and an optional
 * companion picker. A local refrescar function recomputes duration and loot range each time the
 * companion changes, and Enviar posts "inc_enviar" through Dino.hacer before handing the reply to
 * the caller. botin takes a returned reply and shows its items two per row, plus banners for
 * completed fossils and eggs.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import org.json.JSONArray
import org.json.JSONObject

/** Incursiones de los equipos por las zonas del mapa.
 *  También los sitios (x,y) de cada zona en el mapa. */
object DinoIncursiones {

    // Lugares del mapa, en proporción de la imagen.
    val SITIO = mapOf(
        "desierto"  to (0.13f to 0.24f),
        "templo"    to (0.50f to 0.16f),
        "volcan"    to (0.87f to 0.22f),
        "glaciar"   to (0.87f to 0.76f),
        "pantano"   to (0.50f to 0.86f),
        "selva"     to (0.13f to 0.76f),
    )

    /**
     * The default "#FFB74D" covers a missing key, and the catch returns the same opaque orange
     * when the stored string cannot be parsed, so a bad colour never breaks the sheet.
     */
    fun color(zona: JSONObject): Int =
        try { Color.parseColor(zona.optString("color", "#FFB74D")) }
        catch (e: Exception) { 0xFFFFB74D.toInt() }

    /**
     * Any missing link (no estado, no incursiones object, or abierto absent) yields false.
     */
    fun abiertas(): Boolean = Dino.estado?.optJSONObject("incursiones")?.optBoolean("abierto") == true

    // "1 h 20 min", "2 h" o "5 min" (nunca menos de 1 min)
    fun duracion(seg: Int): String = when {
        // For example, 4800 s has a remainder of 1200 ≥ 60, giving "1 h 20 min". 7230 s has a
        // remainder of only 30, so the leftover seconds are dropped and it shows "2 h". Below an
        // hour, 30 s is raised to "1 min".
        seg >= 3600 && seg % 3600 >= 60 -> "${seg / 3600} h ${seg % 3600 / 60} min"
        seg >= 3600 -> "${seg / 3600} h"
        else -> "${maxOf(1, seg / 60)} min"
    }

    // Cuenta atrás: h:mm:ss si pasa de una hora, si no m:ss
    fun reloj(q: Int): String =
        if (q >= 3600) "%d:%02d:%02d".format(q / 3600, q % 3600 / 60, q % 60)
        else "%d:%02d".format(q / 60, q % 60)

    // Ficha de la zona: elige un animal de compañía y manda el equipo.
    fun detalle(act: Activity, parque: JSONObject, zona: JSONObject, listo: (JSONObject) -> Unit) {
        // Without an incursiones object the method returns silently and no dialog appears.
        val inc = parque.optJSONObject("incursiones") ?: return
        if (!zona.optBoolean("abierto")) {
            act.aviso("🔒 ${zona.optString("nombre")}",
                "Se abre en el nivel ${zona.optInt("nivel")}. Tu parque está en el nivel ${parque.optInt("nivel")}.")
            return
        }
        // Counts teams currently out and compares them with the park's team total, which defaults
        // to 3 when absent.
        val fuera = inc.optJSONArray("fuera")?.length() ?: 0
        if (fuera >= inc.optInt("equipos", 3)) {
            act.aviso("🚙 Los 3 equipos están fuera",
                "Espera a que vuelva uno para mandar otra incursión.")
            return
        }
        // A missing species list becomes empty, so no drawings appear and the loot line lists no
        // names.
        val esps = zona.optJSONArray("esps") ?: JSONArray()
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(act.dp(18), act.dp(6), act.dp(18), 0)
        }
        // Las especies de la zona
        val mapa = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // The mask keeps the zone colour's RGB and limits alpha to 0x55, giving an opaque
            // colour a translucent tint behind the drawings.
            background = act.fondo(color(zona) and 0x55FFFFFF, 14)
            setPadding(act.dp(4), act.dp(4), act.dp(4), act.dp(4))
        }
        // At most three species are drawn, each taking an equal share of the width.
        for (i in 0 until esps.length().coerceAtMost(3))
            mapa.addView(DinoDibujoVista(act, esps.optString(i), true),
                LinearLayout.LayoutParams(0, act.dp(80), 1f))
        box.addView(mapa, act.lp(bottom = 8))

        // Duración, coste y picos, en fila
        val fila = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        // Left blank here because refrescar fills it; the cost and picks cells never change after
        // creation.
        val tDur = act.texto("", 15f, TEXTO, true)
        for ((tv, rotulo) in listOf(tDur to "duración",
                act.texto("💶 ${Dino.euros(zona.optInt("precio"))}", 15f, TEXTO, true) to "coste",
                act.texto("⛏️ ${zona.optInt("picos")}", 15f, TEXTO, true) to "picos")) {
            val cel = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                background = act.fondo(0xFFF5F5F5.toInt(), 10)
                setPadding(act.dp(4), act.dp(6), act.dp(4), act.dp(6))
            }
            cel.addView(tv.apply { gravity = Gravity.CENTER })
            cel.addView(act.texto(rotulo, 11f, MUTE).apply { gravity = Gravity.CENTER })
            fila.addView(cel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = act.dp(4) })
        }
        box.addView(fila)

        box.addView(act.texto("🎒 Lo que puede traer", 14f, TEXTO, true), act.lp(top = 10))
        val piezas = zona.optJSONArray("piezas") ?: JSONArray()
        val dino = zona.optJSONArray("dinero") ?: JSONArray()
        val nombres = (0 until esps.length()).map { Dino.nombreEsp(esps.optString(it)) }
        // Only the first species decides the wording: type "m" turns the loot line into shells
        // instead of fossil pieces.
        val concha = esps.length() > 0 && Dino.esp(esps.optString(0)).optString("tipo") == "m"
        // Also filled by refrescar, since the range depends on the companion's strength.
        val lTrae = act.texto("", 13f, TEXTO).also { box.addView(it) }
        // The dinero array holds the minimum and maximum; missing entries read as 0.
        box.addView(act.texto(
            "💰 Entre ${Dino.euros(dino.optInt(0))} y ${Dino.euros(dino.optInt(1))}" +
            (if (zona.optInt("huevo") > 0) "\n🥚 A veces, un huevo (${zona.optInt("huevo")} %)" else "") +
            (if (zona.optInt("concha") > 0) "\n🐚 Muy raro: una concha mítica (${zona.optInt("concha")} %)" else ""),
            13f, TEXTO))

        // El compañero. Ni crías, ni los que están entrenando o en otra.
        val disponibles = Dino.todosLosDinos(parque).map { it.second }
            .filter { it.optString("etapa") != "cria" && it.optInt("entrena") == 0 && it.optInt("inc") == 0 }
            .sortedByDescending { it.optInt("rapidez") + it.optInt("fuerza") }
        // Shared by refrescar, the picker and the Enviar button; null means the team goes alone.
        var elegido: JSONObject? = null
        // The click handler is a placeholder, replaced below once the picker is built; refrescar
        // sets the text.
        val botonDino = botonClaro(act, "") { }.also { box.addView(it, act.lp(top = 10)) }
        box.addView(act.texto("⚡ Con rapidez vuelve antes (hasta un 40 %); 💪 con fuerza trae más piezas. " +
            "Mientras está fuera no está en su recinto.", 11.5f, MUTE), act.lp(top = 4))

        fun refrescar() {
            val r = elegido?.optInt("rapidez") ?: 0
            val f = elegido?.optInt("fuerza") ?: 0
            // Speed shortens the trip by speed/250, capped at 40 %. Example: 3600 s with speed 50
            // gives 3600 × 0.8 = 2880 s, and speed 100 or more gives 2160 s. The result is
            // truncated to whole seconds.
            val seg = (zona.optInt("seg") * (1 - minOf(0.40, r / 250.0))).toInt()
            // Integer division, so strength below 35 adds nothing and strength 70 adds 2 to both
            // ends of the range.
            val bono = f / 35
            tDur.text = "⏳ ${duracion(seg)}"
            // Names read "A, B o C"; a single name stands alone, and an empty list leaves nothing
            // after the colon.
            lTrae.text = "🦴 De ${piezas.optInt(0) + bono} a ${piezas.optInt(1) + bono} " +
                (if (concha) "conchas" else "piezas de fósil") + ": " +
                (if (nombres.size > 1) nombres.dropLast(1).joinToString(", ") + " o " + nombres.last()
                 else nombres.joinToString())
            botonDino.text = elegido?.let {
                "${Dino.emoji(it.optString("esp"))} Va con el equipo: ${it.optString("nombre")} " +
                "· ⚡ ${it.optInt("rapidez")} · 💪 ${it.optInt("fuerza")}"
            } ?: "🦖 Mandar un animal con el equipo (opcional)"
        }
        botonDino.setOnClickListener {
            if (disponibles.isEmpty()) {
                act.aviso("Nadie disponible",
                    "Hacen falta animales que ya no sean crías y que no estén entrenando ni en otra incursión.")
                return@setOnClickListener
            }
            // Entry 0 is "Nadie", so list index i maps to disponibles[i - 1].
            AlertDialog.Builder(act).setTitle("¿Quién va con el equipo?")
                .setItems(arrayOf("Nadie: el equipo va solo") + disponibles.map {
                    val s = it.optString("esp")
                    "${Dino.emoji(s)} ${it.optString("nombre")} · ⚡ ${it.optInt("rapidez")} · 💪 ${it.optInt("fuerza")}"
                }) { _, i ->
                    elegido = if (i == 0) null else disponibles[i - 1]
                    refrescar()
                }.show()
        }
        // Fills the duration, loot and button text before the dialog first shows.
        refrescar()

        // The request carries the zone id and adds the animal's id only if one was chosen; on
        // reply a sound plays and listo receives the response.
        AlertDialog.Builder(act)
            .setTitle("${zona.optString("ic")} ${zona.optString("nombre")}")
            .setView(ScrollView(act).apply { addView(box) })
            .setPositiveButton("🚙 Enviar") { _, _ ->
                Dino.hacer(act, "inc_enviar",
                    JSONObject().put("dest", zona.optString("id"))
                        .apply { elegido?.let { put("dino", it.optInt("id")) } },
                    true) { r -> Sonidos.sonar(act, "carta"); listo(r) }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    // El botín que vuelve del sitio
    fun botin(act: Activity, r: JSONObject) {
        // A reply without botin shows nothing and plays no sound.
        val lista = r.optJSONArray("botin") ?: return
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(act.dp(16), act.dp(6), act.dp(16), 0)
        }
        box.addView(act.texto("🚙", 56f, TEXTO).apply { gravity = Gravity.CENTER })
        var fila: LinearLayout? = null
        val completos = ArrayList<String>()
        for (i in 0 until lista.length()) {
            val item = lista.getJSONObject(i)
            // Each even index starts a new row, so items pair up two per row; with an odd count
            // the last item fills its row alone through its weight.
            if (i % 2 == 0) {
                fila = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
                box.addView(fila, act.lp(bottom = 6))
            }
            val esp = item.optString("esp"); val n = item.optInt("n")
            // Any type other than huevo, dinero or concha falls through to fossil pieces; plurals
            // switch on n > 1.
            val (ic, texto, color) = when (item.optString("tipo")) {
                "huevo"  -> Triple("🥚", "¡Un huevo de ${Dino.nombreEsp(esp)}!", 0xFFFFF3E0.toInt())
                "dinero" -> Triple("💰", Dino.euros(n), 0xFFE8F5E9.toInt())
                "concha" -> Triple("🐚", "$n ${if (n > 1) "conchas" else "concha"} del ${Dino.nombreEsp(esp)}", 0xFFF3E5F5.toInt())
                else     -> Triple("🦴", "$n ${if (n > 1) "piezas" else "pieza"} de ${Dino.nombreEsp(esp)}", 0xFFEFEBE9.toInt())
            }
            // Completed fossils are only collected here and announced after the grid.
            if (item.optBoolean("completo")) completos.add(Dino.nombreEsp(esp))
            fila?.addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                background = act.fondo(color, 12)
                setPadding(act.dp(6), act.dp(8), act.dp(6), act.dp(8))
                // Pieces and eggs show the species drawing; every other type shows its emoji
                // instead.
                if (item.optString("tipo") == "pieza" || item.optString("tipo") == "huevo")
                    addView(DinoDibujoVista(act, esp), LinearLayout.LayoutParams(act.dp(70), act.dp(46)))
                else addView(act.texto(ic, 28f, TEXTO).apply { gravity = Gravity.CENTER })
                addView(act.texto(texto, 12.5f, TEXTO, true).apply { gravity = Gravity.CENTER })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = act.dp(6) })
        }
        val top = r.optString("ic") + " ¡Ha vuelto la incursión!"
        for (n in completos)
            box.addView(act.texto("🦴 ¡Fósil de $n completo! Ya puedes incubarlo", 13f, 0xFF1B5E20.toInt(), true)
                .apply { gravity = Gravity.CENTER; background = act.fondo(0xFFE8F5E9.toInt(), 10); setPadding(act.dp(8), act.dp(6), act.dp(8), act.dp(6)) }, act.lp(top = 4))
        // The egg hint appears once, however many eggs came back.
        if ((0 until lista.length()).any { lista.getJSONObject(it).optString("tipo") == "huevo" })
            box.addView(act.texto("El huevo te espera en 🥚 Huevos.", 12f, MUTE).apply { gravity = Gravity.CENTER }, act.lp(top = 4))
        // The sound plays just before the dialog is shown.
        Sonidos.sonar(act, "ganar")
        AlertDialog.Builder(act).setTitle(top)
            .setView(ScrollView(act).apply { addView(box) })
            .setPositiveButton("¡Genial!", null).show()
    }
}
