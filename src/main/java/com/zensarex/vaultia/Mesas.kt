/*
 * Public tables (Partidas Públicas): server calls of the tables and tournaments, seats, joining
 * a table and remembering which conversations belong to one.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** Mesas públicas y torneos. */
object Mesas {
    /** Llama a [accion] (bloqueante): (datos, null) si va bien, (null, error) si no.
     *  [id] es un trozo de consulta ya hecho, como "&id=5". */
    fun llamar(c: Context, accion: String, cuerpo: JSONObject? = null, id: String = ""):
        Pair<JSONObject?, String?> = try {
        // The suffix goes as Servidor's extra, which is appended as it is (its id would encode it).
        val r = Servidor.llamar(c, accion, cuerpo, extra = id)
        if (r.codigo in 200..299) r.datos to null
        else null to r.datos.optString("error", "No se ha podido (código ${r.codigo}).")
    } catch (e: Exception) { null to "Sin conexión." }

    fun jugadores(m: JSONObject): List<JSONObject> =
        m.optJSONArray("sentados")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    /** Los tamaños de mesa de un juego: los de dos, 2; el billar, 2 o 4 (por parejas); el resto, de 2 a su máximo. */
    fun opcionesSillas(juego: String): List<Int> = when {
        juego == "billar" -> listOf(2, 4)
        juego in Juegos.VARIOS -> (2..Juegos.maxJugadores(juego)).toList()
        else -> listOf(2)
    }

    fun unirme(a: Activity, id: Int, despues: () -> Unit) {
        val ctx = a.applicationContext
        Thread {
            val (_, err) = llamar(ctx, "social_mesa_unirme", JSONObject().put("id", id))
            a.runOnUiThread {
                if (err != null) a.aviso("No te has podido sentar", err)
                else {
                    a.startActivity(Intent(a, MesaActivity::class.java).putExtra("mesa", id))
                    despues()
                }
            }
        }.start()
    }

    fun marcarPublica(c: Context, conv: Int) {
        val p = c.getSharedPreferences("mesas_publicas", Context.MODE_PRIVATE)
        p.edit().putStringSet("convs", p.getStringSet("convs", emptySet()).orEmpty() + conv.toString()).apply()
    }
}
