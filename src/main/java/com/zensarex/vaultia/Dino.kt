/*
 * DinoValle's client core: the two calls to the park's server (llamar gives the raw reply, hacer runs an action and
 * hands back the new state "e"), the last state and catalogue they keep, and the formatters and rows that every
 * Dino screen shares. The server is reached through Servidor's action "dino", with the park action in the body's "a".
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * El núcleo de DinoValle: servidor, estado y catálogo en memoria, y los textos comunes.
 */
object Dino {
    /** Último estado "e" del parque que ha dado el servidor. */
    var estado: JSONObject? = null
    /** Catálogo: especies, terrenos, calles, tiendas, mejoras, vallas y precios. */
    var cat: JSONObject? = null

    /** Icono de cada valla, por nivel 0..2. */
    val VALLA_IC: List<String> = listOf("🪵", "⛓️", "⚡")
    /**
     * Fence names by level, read only through valla(), which clamps the index to 0..2.
     */
    private val VALLAS = listOf("Valla de madera", "Valla de hierro", "Valla eléctrica")

    /**
     * Runs Servidor.llamar on a new thread and always answers on the UI thread: listo gets the
     * reply body and a null error, or a null body and an error text.
     */
    fun llamar(a: Activity, cuerpo: JSONObject, listo: (JSONObject?, String?) -> Unit) {
        val app = a.applicationContext
        Thread {
            // Any exception from the call becomes a null reply, which is reported as "Sin
            // conexión."
            val r = try { Servidor.llamar(app, "dino", cuerpo) } catch (_: Exception) { null }
            // A 401 reply calls Sync.expulsar first; the reply then goes on through the same path
            // as any other.
            if (r?.codigo == 401) Sync.expulsar(app)
            // Success is judged only by the body: a missing or empty "error" counts as success,
            // whatever the status code.
            val err = if (r == null) "Sin conexión." else r.datos.optString("error").ifEmpty { null }
            a.runOnUiThread {
                if (err == null) {
                    // The shared state and catalogue are replaced on the UI thread before listo
                    // runs, so the callback already sees Dino.estado updated. A reply without "e"
                    // or "cat" leaves the old one.
                    r!!.datos.optJSONObject("e")?.let { estado = it }
                    r.datos.optJSONObject("cat")?.let { cat = it }
                }
                // When the activity is closing, the callback is skipped but the stored state is
                // still updated.
                if (!a.isFinishing && !a.isDestroyed) listo(if (err == null) r!!.datos else null, err)
            }
        }.start()
    }

    fun hacer(a: Activity, accion: String, datos: JSONObject? = null, espera: Boolean = false,
              cobrar: Boolean = false, listo: (JSONObject) -> Unit) {
        // The string round trip builds a new object, so adding "a" never touches the caller's
        // datos.
        val cuerpo = JSONObject((datos ?: JSONObject()).toString()).put("a", accion)
        // Mientras espera, un aviso sin botones que tampoco deja tocar dos veces.
        val dlg = if (espera || cobrar) AlertDialog.Builder(a).setMessage("Un momento…").setCancelable(false).show() else null
        llamar(a, cuerpo) { r, err ->
            dlg?.dismiss()
            // On error only the notice is shown; listo is never called.
            if (r == null) { aviso(a, "DinoValle", err); return@llamar }
            r.optString("msg").takeIf { it.isNotEmpty() }?.let { Toast.makeText(a, it, Toast.LENGTH_SHORT).show() }
            // Completed objectives are announced only when the array is present and not empty.
            r.optJSONArray("obj_hechos")?.takeIf { it.length() > 0 }?.let { DinoObjetivos.avisar(a, it) }
            // listo always gets an object: the reply's state, else the last stored one, else an
            // empty one.
            listo(r.optJSONObject("e") ?: estado ?: JSONObject())
        }
    }

    fun barra(a: Activity, e: JSONObject): View = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xFF1B5E20.toInt()); setPadding(a.dp(8), a.dp(6), a.dp(8), a.dp(6))
        // Four equal-weight cells; stars use a decimal comma, so 4.5 shows as "4,5".
        listOf("💶 ${euros(e.optInt("dinero"))}", "⛏️ ${e.optInt("picos")}",
            "⭐ ${e.optDouble("estrellas", 0.0).toString().replace('.', ',')}", "🚶 ${e.optInt("vis_h")}/h").forEach {
            addView(a.texto(it, 13.5f, Color.WHITE, true).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun filaDino(a: Activity, esp: String, titulo: String, sub: String, boton: String, alTocar: () -> Unit): View =
        LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = a.fondo(TARJETA, 14); setPadding(a.dp(8), a.dp(8), a.dp(10), a.dp(8))
            // The AND keeps the species colour's RGB and caps alpha at 0x33, e.g. 0xFF7CB342 →
            // 0x337CB342, a faint tint behind the drawing.
            addView(DinoDibujoVista(a, esp, color = color(esp) and 0x33FFFFFF), LinearLayout.LayoutParams(a.dp(64), a.dp(48)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(a.dp(10), 0, a.dp(6), 0)
                addView(a.texto(titulo, 15f, TEXTO, true))
                if (sub.isNotEmpty()) addView(a.texto(sub, 12.5f, MUTE))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (boton.isNotEmpty()) addView(a.texto(boton, 13f, Color.WHITE, true).apply {
                background = a.fondo(0xFF2E7D32.toInt(), 12); setPadding(a.dp(10), a.dp(5), a.dp(10), a.dp(5))
            })
            // The whole row takes the tap; the green button is only a label.
            setOnClickListener { alTocar() }
        }

    /**
     * Pairs each animal with its enclosure's index, e.g. recintos [[a,b],[c]] → (0,a),(0,b),(1,c).
     */
    fun todosLosDinos(e: JSONObject): List<Pair<Int, JSONObject>> {
        val rs = e.optJSONArray("recintos") ?: JSONArray()
        return (0 until rs.length()).flatMap { i ->
            val ds = rs.getJSONObject(i).optJSONArray("dinos") ?: JSONArray()
            (0 until ds.length()).map { i to ds.getJSONObject(it) }
        }
    }

    /**
     * Returns an empty object when the catalogue or species is missing, so every lookup below
     * falls to its default.
     */
    fun esp(esp: String): JSONObject = cat?.optJSONObject("especies")?.optJSONObject(esp) ?: JSONObject()
    fun nombreEsp(esp: String): String = esp(esp).optString("nombre", esp)
    fun emoji(esp: String): String = esp(esp).optString("ic").ifEmpty {
        when (esp(esp).optString("terreno")) { "pantano" -> "🐊"; "nieve" -> "🦣"; "templo" -> "🐌"; else -> "🦖" }
    }
    /**
     * parseColor throws on a missing or malformed colour, which falls back to the terrain's
     * colour.
     */
    fun color(esp: String): Int = try { Color.parseColor(esp(esp).optString("color")) } catch (_: Exception) {
        when (esp(esp).optString("terreno")) {
            "pantano" -> 0xFF2E7D32.toInt(); "nieve" -> 0xFF6D4C41.toInt(); "templo" -> 0xFF8E24AA.toInt()
            else -> 0xFF7CB342.toInt()
        }
    }
    /**
     * Any commas from the grouped format become dots: 12500 → "12.500 €".
     */
    fun euros(n: Int): String = String.format(Locale("es", "ES"), "%,d", n).replace(',', '.') + " €"
    fun tiempo(seg: Int): String {
        // Seconds round up to whole minutes: 61 → 2 min, 3660 → "1 h 1 min", 90000 → 1500 min → "1
        // día".
        val min = (seg + 59) / 60
        val h = min / 60; val d = h / 24
        return when {
            min < 60 -> "$min min"
            h < 24 -> if (min % 60 == 0) "$h h" else "$h h ${min % 60} min"
            else -> if (d == 1) "1 día" else "$d días"
        }
    }
    /**
     * Examples: 0.5 → "menos de 1 día", 2.5 → "2,5 días", 90 → "3 meses", 800 → "2 años".
     */
    fun edad(dias: Double): String = when {
        dias.isNaN() || dias < 1 -> "menos de 1 día"
        dias < 60 -> (if (dias % 1.0 == 0.0) "${dias.toInt()}" else "%.1f".format(Locale("es", "ES"), dias)) +
            (if (dias == 1.0) " día" else " días")
        dias < 730 -> "${(dias / 30).toInt()} meses"
        else -> "${(dias / 365).toInt()} años"
    }
    /**
     * Any stage other than cria or joven shows as Adulto.
     */
    fun etapa(etapa: String): String = when (etapa) { "cria" -> "Cría"; "joven" -> "Joven"; else -> "Adulto" }
    fun sexo(d: JSONObject): String = if (d.optString("sexo") == "f") "♀" else "♂"
    fun valla(i: Int): String = VALLAS[i.coerceIn(0, 2)]
    /**
     * Uses the catalogue price when present and not negative; optInt's -1 for a missing entry
     * falls to the fixed list, clamped to 0..2.
     */
    fun vallaPrecio(i: Int): Int = cat?.optJSONArray("vallas")?.optInt(i, -1)?.takeIf { it >= 0 }
        ?: listOf(500, 2000, 6000)[i.coerceIn(0, 2)]
}
