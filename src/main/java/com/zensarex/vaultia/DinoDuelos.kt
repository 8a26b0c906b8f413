/*
 * Handles the Duels menu entry: it either opens the arena screen or explains the level lock, and
 * it lets the player pick the duel team. The global `Dino.estado` decides whether the arena is
 * open. `elegirEquipo` instead reads the `JSONObject` passed to it for the team size and the
 * previously saved team. Its dialog and its Save button share one boolean array of ticks. The
 * chosen ids go to `Dino.hacer`, and whatever that yields is handed to the caller's `listo`.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

// =====================================================================
//  DINO DUELOS · la lógica del menú de Duelos (aviso + equipo).
//  La arena se abre en DinoArenaActivity.
// =====================================================================
object DinoDuelos {

    // Resultado del último duelo.
    @JvmStatic
    var resultado: JSONObject? = null

    // Rival del reto.
    @JvmStatic
    var rival: JSONObject? = null

    fun abrir(a: Activity) {
        // The arena opens only when `duelos.abierto` is true. If `estado` or `duelos` is missing,
        // the lock message falls back to level 10 as the minimum and level 1 as the park level.
        val dl = Dino.estado?.optJSONObject("duelos")
        if (dl != null && dl.optBoolean("abierto")) {
            a.startActivity(Intent(a, DinoArenaActivity::class.java))
        } else {
            a.aviso("🔒 La Arena abre en el nivel " + (dl?.optInt("nivel_min") ?: 10),
                "Tu parque está en el nivel " + (Dino.estado?.optInt("nivel") ?: 1) +
                ". Desde el nivel " + (dl?.optInt("nivel_min") ?: 10) + " podrás retar a tus amigos " +
                "con un equipo de 5 animales.")
        }
    }

    // Formatea los tres valores de combate de un dino para listarlos: 💪 fuerza 🛡️ aguante ⚡ rapidez.
    fun stats(x: JSONObject): String =
        "💪" + x.optInt("fuerza") + " 🛡️" + x.optInt("aguante") + " ⚡" + x.optInt("rapidez")

    // Diálogo para elegir el equipo de duelo (tamaño = duelos.tam, 5 por defecto).
    fun elegirEquipo(a: Activity, e: JSONObject, listo: (JSONObject) -> Unit) {
        // Animals are listed strongest first by `poder`, so the item indexes, the tick array and
        // the ids saved later all follow this same order.
        val d = Dino.todosLosDinos(e).map { it.second }.sortedByDescending { it.optInt("poder") }
        if (d.isEmpty()) { a.aviso("Sin animales", "Necesitas animales en tu parque para formar un equipo."); return }
        // The team size falls back to 5 both when `duelos` is missing and when it has no `tam`.
        val tam = e.optJSONObject("duelos")?.optInt("tam", 5) ?: 5
        // Rehidrata la selección desde el equipo guardado
        val guardados = mutableSetOf<Int>()
        // Saved ids that match no current animal are simply never ticked.
        e.optJSONObject("duelos")?.optJSONArray("equipo")?.let { arr ->
            for (i in 0 until arr.length()) guardados.add(arr.getJSONObject(i).optInt("id"))
        }
        // This array is shared by the dialog's ticks and the Save handler, so it must stay in step
        // with the visible checkboxes.
        val marcado = BooleanArray(d.size) { guardados.contains(d[it].optInt("id")) }
        // Si se intenta marcar uno más de los permitidos, se avisa de cuántos caben y la casilla
        // queda desmarcada.
        AlertDialog.Builder(a)
            .setTitle("🛡️ Elige tu equipo ($tam)")
            .setMultiChoiceItems(
                d.map { x ->
                    Dino.emoji(x.optString("esp")) + " " + x.optString("nombre") +
                        " · ⚔️ " + x.optInt("poder") + " · " + stats(x)
                }.toTypedArray(),
                marcado
            ) { dlg, idx, marcar ->
                if (marcar && marcado.count { it } > tam) {
                    // The test is `> tam`, so `marcado` is treated as already holding the new
                    // tick. With `tam` 5, a sixth tick is undone both in the array and in the list
                    // view, so the two never disagree.
                    marcado[idx] = false
                    (dlg as AlertDialog).listView.setItemChecked(idx, false)
                    Toast.makeText(a, "Como mucho $tam.", Toast.LENGTH_SHORT).show()
                } else marcado[idx] = marcar
            }
            .setPositiveButton("Guardar") { _, _ ->
                val sel = JSONArray(); d.forEachIndexed { i, x -> if (marcado[i]) sel.put(x.optInt("id")) }
                // Saving with nothing ticked closes the dialog without sending anything; any count
                // from 1 to `tam` is accepted.
                if (sel.length() == 0) return@setPositiveButton
                // The ids go in the list's `poder` order, and `listo` gets the `JSONObject` that
                // `Dino.hacer` hands back.
                Dino.hacer(a, "duelo_equipo", JSONObject().put("ids", sel)) { listo(it) }
            }
            .setNegativeButton("Cancelar", null).show()
    }
}
