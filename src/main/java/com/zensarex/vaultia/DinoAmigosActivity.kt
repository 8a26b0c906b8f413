package com.zensarex.vaultia

import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/** Parques de los contactos (chats) y regalar huevos al día. */
class DinoAmigosActivity : Segura() {
    /**
     * Holds the container returned by pantalla, so that every later redraw, including those after
     * a gift, can clear and refill it. It stays null until construir runs.
     */
    private var caja: LinearLayout? = null

    override fun construir() {
        // The container is built before data is requested, so when the reply arrives pintar finds
        // caja already set.
        caja = pantalla("Amigos", "Parques de tus contactos", false, null, true)
        cargar()
    }

    private fun cargar() {
        // Sends a request whose "a" field is "amigos". On error it shows a notice and draws
        // nothing. Otherwise a reply without an "amigos" array is drawn as an empty list.
        Dino.llamar(this, JSONObject().put("a", "amigos")) { j, e ->
            if (e != null) { aviso("DinoValle", e); return@llamar }
            pintar(j?.optJSONArray("amigos") ?: JSONArray())
        }
    }

    private fun pintar(amigos: JSONArray) {
        // Does nothing if caja is still null. Clearing the views is needed because pintar runs
        // again after each gift with the fresh list, and without it the rows would pile up twice.
        val c = caja ?: return
        c.removeAllViews()
        c.addView(texto("🏆 Clasificación de parques entre tú y tus contactos (con quien tienes chat). Puntos: nivel, dinos y estrellas.", 13f, MUTE),
            lp(abajo = 8))

        // The order in the reply is taken as the ranking, and the shown position is i + 1, so the
        // third entry reads "3".
        for (i in 0 until amigos.length()) {
            val a = amigos.getJSONObject(i)
            val yo = a.optBoolean("yo")
            val fila = tarjeta()
            // The entry flagged "yo" is the user's own row. It gets a green tint and, further
            // down, no action buttons.
            if (yo) fila.background = fondo(0xffe8f5e9.toInt(), 14)
            val top = LinearLayout(this); top.orientation = LinearLayout.HORIZONTAL; top.gravity = Gravity.CENTER_VERTICAL
            top.addView(texto("${i + 1}", 18f, TEXTO, true), LinearLayout.LayoutParams(dp(28), ViewGroup.LayoutParams.WRAP_CONTENT))
            top.addView(
                avatarVista(
                    Avatar.Info(
                        a.optInt("cuenta"),
                        a.optString("alias"),
                        a.optString("avatar"),
                        a.optLong("avatar_ver")
                    ),
                    44
                )
            )
            val info = LinearLayout(this); info.orientation = LinearLayout.VERTICAL
            info.setPadding(dp(10), 0, 0, 0)
            info.addView(texto(if (yo) "tú" else "@${a.optString("alias")}", 15f, TEXTO, true))
            val esp = a.optJSONArray("especies") ?: JSONArray()
            // Shows at most the first eight species emojis, so 11 species show 8, and an empty or
            // missing array shows the placeholder text instead.
            info.addView(texto((0 until minOf(8, esp.length())).joinToString("") { Dino.emoji(esp.optString(it)) }.ifEmpty { "sin dinos todavía" }, 15f, TEXTO))
            top.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Stars are printed with a comma as the decimal separator, so 4.5 becomes "4,5".
            top.addView(texto("Nivel ${a.optInt("nivel")}\n⭐ ${a.optDouble("estrellas").toString().replace('.', ',')}\n${a.optInt("puntos")} pts", 12.5f, MUTE).apply { gravity = Gravity.END })
            fila.addView(top)
            if (!yo) {
                val acciones = LinearLayout(this); acciones.orientation = LinearLayout.HORIZONTAL
                acciones.addView(crearBoton("👀 Visitar", 0xff2f6fb0.toInt()) {
                    startActivity(
                        Intent(this, DinoVisitaActivity::class.java)
                            .putExtra("cuenta", a.optInt("cuenta"))
                            .putExtra("alias", a.optString("alias"))
                    )
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = this@DinoAmigosActivity.dp(6) })
                // The "regalado" flag picks both the label and the colour. When it is set, the
                // click returns early, so this button offers at most one egg per friend per day.
                acciones.addView(crearBoton(if (a.optBoolean("regalado")) "🎁 Hoy ya" else "🎁 Regalar huevo",
                    if (a.optBoolean("regalado")) TARJETA else 0xff8e24aa.toInt()) {
                    if (a.optBoolean("regalado")) return@crearBoton
                    val catPrecio = Dino.cat
                    // The price comes from the "regalo" field of Dino.cat and falls back to 1500
                    // when the catalogue or the field is absent. It is then formatted by
                    // Dino.euros.
                    confirmar("¿Regalar un huevo?", "Le llega a su incubadora un huevo de una especie al azar. Cuesta ${Dino.euros(catPrecio?.optInt("regalo", 1500) ?: 1500)}. Uno al día a cada amigo.", "Regalar") {
                        // Runs only after confirmation. On success the reply's message is toasted
                        // and the reply's own "amigos" array redraws the list, so flags such as
                        // "regalado" update without a new "amigos" request.
                        Dino.llamar(this, JSONObject().put("a", "regalar").put("cuenta", a.optInt("cuenta"))) { jj, e2 ->
                            if (e2 != null) aviso("No se ha podido", e2)
                            else { Toast.makeText(this, jj?.optString("msg"), Toast.LENGTH_LONG).show(); pintar(jj?.optJSONArray("amigos") ?: JSONArray()) }
                        }
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                fila.addView(acciones, lp(arriba = 8))
                fila.addView(botonClaro(if (a.optBoolean("pico_dado")) "⛏️ Hoy ya le has regalado un pico" else "⛏️ Regalar un pico (gratis, uno al día)") {
                    if (a.optBoolean("pico_dado")) return@botonClaro
                    // Follows the same flow as the egg gift, but it is keyed by "pico_dado", asks
                    // for no confirmation and shows a shorter toast.
                    Dino.llamar(this, JSONObject().put("a", "regalar_pico").put("cuenta", a.optInt("cuenta"))) { jj, e2 ->
                        if (e2 != null) aviso("No se ha podido", e2)
                        else { Toast.makeText(this, jj?.optString("msg"), Toast.LENGTH_SHORT).show(); pintar(jj?.optJSONArray("amigos") ?: JSONArray()) }
                    }
                }, lp(arriba = 6))
            }
            c.addView(fila, lp(abajo = 8))
        }

        // The list includes the user's own entry, so a length of one or less means no contact has
        // a park. The hint is then added below any rows already drawn.
        if (amigos.length() <= 1)
            c.addView(texto("Ninguno de tus contactos tiene parque todavía. ¡Díselo por el chat!", 14f, MUTE),
                lp(arriba = 6))
    }
}
