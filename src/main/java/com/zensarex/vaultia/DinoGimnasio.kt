/*
 * Drives the gym building from the map. `abrir` chooses between opening the gym screen, offering
 * to build it, or showing the level lock, using flags in `Dino.estado.gimnasio`. `ejercicio`
 * builds a radio list of the exercises in that same object for one animal and sends the chosen
 * exercise to `Dino.hacer`. `ejercicioSube` supplies each option's stat-gain summary. If the gym
 * is not open, `ejercicio` falls back to `abrir`, so the two share one gate.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import org.json.JSONObject

// =====================================================================
//  GIMNASIO · edificio de la Avenida del Valle que entrena a tus animales
//  para los duelos. Construirlo cuesta dinero (no gasta ningún recinto);
//  entrenar a cada animal cuesta euros y tiempo y sube su
//  fuerza/aguante/rapidez.
// =====================================================================
object DinoGimnasio {

    // Punto de entrada desde el mapa: abre el gimnasio si está en pie;
    // invita a construirlo si es construible; si no, explica cuándo abre.
    fun abrir(a: Activity) {
        val gim = Dino.estado?.optJSONObject("gimnasio")
        // `abierto` is checked before `construible`, so an open gym never shows the build offer.
        if (gim?.optBoolean("abierto") == true) {
            a.startActivity(Intent(a, DinoGimnasioActivity::class.java))
        } else if (gim?.optBoolean("construible") == true) {
            // The price shown falls back to 8000 when `precio` is missing. Confirming runs
            // `gimnasio_construir` with no payload, and the gym screen opens only from that call's
            // callback.
            a.confirmar("💪 Construir el gimnasio",
                "Un edificio en la Avenida del Valle (no gasta ningún recinto) para entrenar la " +
                "fuerza, el aguante y la rapidez de tus animales, que servirán para los duelos " +
                "entre jugadores.\n\nCuesta " + Dino.euros(gim.optInt("precio", 8000)) + ".",
                "Construir") {
                Dino.hacer(a, "gimnasio_construir", null, true) {
                    a.startActivity(Intent(a, DinoGimnasioActivity::class.java))
                }
            }
        } else {
            // With no state or no gym data, the lock message falls back to level 1 for the park
            // and level 8 as the minimum.
            val nv = Dino.estado?.optInt("nivel") ?: 1
            a.aviso("🔒 El gimnasio abre en el nivel " + (gim?.optInt("nivel_min") ?: 8),
                "Tu parque está en el nivel " + nv + ". Al llegar al nivel " +
                (gim?.optInt("nivel_min") ?: 8) + " podrás construir el gimnasio en la Avenida del Valle.")
        }
    }

    // Diálogo de elección de ejercicio para entrenar el animal `d`.
    fun ejercicio(a: Activity, d: JSONObject, listo: (JSONObject) -> Unit) {
        // Without gym data in the state, the dialog silently does nothing.
        val gimObj = Dino.estado?.optJSONObject("gimnasio") ?: return
        // A closed gym reroutes to `abrir`, which shows either the build offer or the lock.
        if (!gimObj.optBoolean("abierto")) { abrir(a); return }
        // Animals whose `etapa` is `cria` are refused before any exercise list is built.
        if (d.optString("etapa") == "cria") {
            a.aviso("Todavía es una cría", "Las crías no pueden entrenar: espera a que crezca.")
            return
        }
        // A missing exercise array also ends silently.
        val ejs = gimObj.optJSONArray("ejercicios") ?: return
        val lista = (0 until ejs.length()).map { ejs.getJSONObject(it) }
        val ly = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 20), dp(a, 4), dp(a, 20), 0)
        }
        ly.addView(a.texto(Dino.nombreEsp(d.optString("esp")) + " · nivel " + d.optInt("nivel") +
            " · 💪 " + d.optInt("fuerza") + " · 🛡️ " + d.optInt("aguante") + " · ⚡ " +
            d.optInt("rapidez"), 12.5f, MUTE), a.lp(0, 0, 0, 8))
        // Los ids de los botones (2000 + índice) sirven para recuperar el ejercicio elegido.
        val rg = RadioGroup(a)
        lista.forEachIndexed { i, ej ->
            rg.addView(RadioButton(a).apply {
                // Each button's id encodes its position; for example, the third exercise gets
                // 2002. The first one starts checked, so a choice normally exists when the player
                // confirms.
                id = 2000 + i; isChecked = i == 0; textSize = 14f
                // The exercise's `min` is multiplied by 60 before `Dino.tiempo` formats it; for
                // example, 30 becomes 1800.
                text = ej.optString("ic") + " " + ej.optString("nombre") + " · " +
                    ejercicioSube(ej) +
                    "\n      ⏳ " + Dino.tiempo(ej.optInt("min") * 60) + " · " +
                    Dino.euros(ej.optInt("precio"))
            })
        }
        ly.addView(rg)
        ly.addView(a.texto("Cuanto más alto está un valor, menos le sube cada entrenamiento (hasta 100).",
            11.5f, MUTE), a.lp(0, 0, 6, 0))
        AlertDialog.Builder(a)
            .setTitle("🏋️ ¿Qué entrena " + d.optString("nombre") + "?")
            .setView(ScrollView(a).apply { addView(ly) })
            .setPositiveButton("Entrenar") { _, _ ->
                val ej = lista[(rg.checkedRadioButtonId - 2000).coerceIn(0, lista.size - 1)]
                // The exercise comes from the checked id minus 2000, so 2002 gives index 2. If
                // nothing is checked, the id is -1 and the index -2001 is clamped to 0, the first
                // exercise.
                Dino.hacer(a, "entrenar", JSONObject().put("dino", d.optInt("id"))
                    .put("ejercicio", ej.optString("id")), true) {
                    // The sound plays before `listo` receives the result.
                    Sonidos.sonar(a, "carta")
                    listo(it)
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    // Resumen "+12 💪 +6 🛡️" de lo que suma un ejercicio (para el menú de elección).
    private fun ejercicioSube(ejercicio: JSONObject): String {
        // An exercise without a `sube` array shows no gain text.
        val sube = ejercicio.optJSONArray("sube") ?: return ""
        val ic = listOf("💪", "🛡️", "⚡")
        // Positions 0 to 2 map to strength, endurance and speed icons, and values of zero or less
        // are skipped. For example, `[12, 6, 0]` yields "+12 💪 +6 🛡️".
        return (0..2).mapNotNull { i ->
            val v = sube.optInt(i)
            if (v > 0) "+" + v + " " + ic[i] else null
        }.joinToString(" ")
    }
}
