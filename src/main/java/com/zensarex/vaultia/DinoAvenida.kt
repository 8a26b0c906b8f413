/*
 * Routes a tap on a street-scene zone to the screen or dialog behind it, using the cached state in
 * Dino.estado to decide whether the gym and the raids are open. Nothing happens when that state is
 * null or the id matches no zone, and only the codes zone passes the listo callback on, to
 * DinoCodigos.pedir.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Intent
import org.json.JSONObject

/**
 * La maqueta de calle de DinoValle: cada zona de la avenida abre su pantalla.
 */
object DinoAvenida {

    /** Toca una zona de la maqueta. Las incursiones cerradas dan un aviso, no error. */
    fun ficha(a: Activity, id: String, listo: (JSONObject) -> Unit) {
        // With no loaded state, the tap is ignored and listo is never called.
        val s = Dino.estado ?: return
        when (id) {
            "incubadora" -> a.startActivity(Intent(a, DinoHuevosActivity::class.java))
            "ruleta" -> a.startActivity(Intent(a, DinoRuletaActivity::class.java))
            "arena" -> DinoDuelos.abrir(a)
            "mercado" -> DinoMercado.abrir(a)
            "gimnasio" -> {
                val g = s.optJSONObject("gimnasio")
                // A missing gimnasio object, or a false or absent abierto flag, counts as closed.
                if (g != null && g.optBoolean("abierto"))
                    a.startActivity(Intent(a, DinoGimnasioActivity::class.java))
                else DinoGimnasio.abrir(a)   // gimnasio cerrado: se muestra su cartel
            }
            "cantera" -> a.startActivity(Intent(a, DinoExcavarActivity::class.java))
            "incursiones" -> {
                val i = s.optJSONObject("incursiones")
                // The minimum level in the notice falls back to 5 only when the incursiones object
                // itself is missing.
                if (i != null && i.optBoolean("abierto"))
                    a.startActivity(Intent(a, DinoIncursionesActivity::class.java))
                else a.aviso("\uD83D\uDD12 Las incursiones se abren en el nivel " +
                        (i?.optInt("nivel_min") ?: 5),
                    "Tu parque está en el nivel ${s.optInt("nivel")}. Mientras tanto, pica " +
                            "en la ⛏️ Cantera para sacar piezas de fósil.")
            }
            "codigos" -> {
                Sonidos.sonar(a, "carta")
                DinoCodigos.pedir(a, listo)
            }
            "objetivos" -> a.startActivity(Intent(a, DinoObjetivosActivity::class.java))
            "empleo" -> a.startActivity(Intent(a, DinoEmpleoActivity::class.java))
            "adviento" -> a.startActivity(Intent(a, DinoAdvientoActivity::class.java))
        }
    }
}
