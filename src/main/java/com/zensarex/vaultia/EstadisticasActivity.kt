/*
 * Builds a statistics screen from finished-match records stored in Cofre, then adds a contacts
 * leaderboard fetched from the server. construir turns every "resultado" item that involves the
 * current account into a Res and sorts them by time. It then splits them into matches against
 * people (maquina below 0) and against the machine (maquina 0 to 2). resumen, rachas, linea and
 * pct build the cards for those lists. A background thread calls "social_ranking", and
 * pintarClasificacion replaces the "Cargando…" placeholder in caja on the UI thread, reusing the
 * people matches to show your head-to-head score against each contact.
 */
package com.zensarex.vaultia

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONArray

class EstadisticasActivity : Segura() {

    override val rehacerAlVolver: Boolean = false

    /** Una partida acabada leída del cofre, ya traducida a lo que necesita la pantalla. */
    class Res(val juego: String, val gane: Boolean, val empate: Boolean,
              val cuando: Long, val maquina: Int, val rivales: List<Int>)

    override fun construir() {
        val lay = pantalla("Estadísticas", "Tus partidas y la clasificación", false, null, true)
        val yo = Social.yo

        val todas = ArrayList<Res>()
        /**
         * Items without a "jug" array are skipped. When yo is 0, no participant filter applies and
         * every record is kept.
         */
        for (d in Cofre.items(Juegos.RESULTADO)) {
            val jugs = d.optJSONArray("jug") ?: continue
            val ids = (0 until jugs.length()).map { jugs.optInt(it) }
            if (yo != 0 && yo !in ids) continue
            val ganan = d.optJSONArray("ganan")
            // A missing or empty "ganan" list is treated as a draw. Since yo cannot be in an empty
            // list, gane and empate are never both true.
            val gn = if (ganan != null) (0 until ganan.length()).map { ganan.optInt(it) } else emptyList()
            // maquina defaults to -1 when absent, so such a record counts as a match against
            // people. rivales holds every player id except yo.
            todas.add(Res(d.optString("juego"), yo in gn, gn.isEmpty(),
                    d.optLong("cuando"), d.optInt("maquina", -1), ids.filter { it != yo }))
        }
        /**
         * Ascending order is required: rachas walks this order so its current streak ends at the
         * latest match, and resumen reads last() as the most recent date.
         */
        todas.sortBy { it.cuando }

        val personas = todas.filter { it.maquina < 0 }

        lay.addView(seccion(this, "Contra personas"))
        lay.addView(resumen(personas))

        if (personas.isNotEmpty()) {
            lay.addView(seccion(this, "Por juego"))
            val t = tarjeta(this)
            // Games are listed from most played to least; groupBy keeps first-seen order among
            // equal sizes.
            personas.groupBy { it.juego }.entries
                    .sortedByDescending { it.value.size }
                    .forEach { (juego, lista) -> t.addView(lineaJuego(juego, lista)) }
            lay.addView(t)
        }

        // --- Contra la máquina: por nivel, ganadas/perdidas ---
        val maquina = todas.filter { it.maquina >= 0 }
        lay.addView(seccion(this, "Contra la máquina"))
        if (maquina.isEmpty()) {
            lay.addView(texto("Aún no has acabado ninguna partida contra la máquina. Desde 🎮 Juegos eliges juego, número de máquinas y nivel.", 13.5f, MUTE).apply {
                setPadding(dp(this@EstadisticasActivity, 4), 0, dp(this@EstadisticasActivity, 4), dp(this@EstadisticasActivity, 8))
            })
        } else {
            val t = tarjeta(this)
            // Only levels 0 to 2 get a row, and nv indexes both the emoji list and
            // Maquina.NIVELES. Levels with no matches are skipped.
            for (nv in 0..2) {
                val g = maquina.filter { it.maquina == nv }
                if (g.isEmpty()) continue
                val icono = listOf("🙂", "😐", "😈")[nv]
                t.addView(linea("$icono  ${Maquina.NIVELES[nv]}", g))
            }
            // Juego más ganado contra la máquina.
            val fuerte = maquina.filter { it.gane }.groupBy { it.juego }
                    .maxByOrNull { it.value.size }
            val nombre = fuerte?.let {
                "${Juegos.ICONOS[it.key] ?: "🎮"} ${Juegos.nombre(it.key).substringBefore(" (")}"
            } ?: "todavía ninguno"
            t.addView(texto("Tu juego más ganado: " + nombre, 13f, MUTE).apply {
                setPadding(0, dp(this@EstadisticasActivity, 6), 0, 0)
            })
            lay.addView(t)
        }

        // --- Clasificación del grupo (entre contactos, desde el servidor) ---
        lay.addView(seccion(this, "Clasificación con tus contactos"))
        /**
         * caja only holds the placeholder until the server reply arrives; the callback empties it
         * before filling it.
         */
        val caja = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        caja.addView(texto("Cargando…", 14f, MUTE).apply {
            setPadding(dp(this@EstadisticasActivity, 4), 0, 0, dp(this@EstadisticasActivity, 8))
        })
        lay.addView(caja)
        val aviso = texto("Cuentan las partidas acabadas en las que todos los jugadores sois tú y tus contactos (las personas con las que tienes un chat). Las de la máquina no cuentan aquí.", 12f, MUTE)
        aviso.setPadding(dp(this, 4), dp(this, 4), dp(this, 4), 0)
        lay.addView(aviso)

        // Fuera del hilo de UI: la llamada al servidor bloquearía la interfaz.
        val app = applicationContext
        Thread {
            // Any exception from the call becomes null and is shown as the no-connection message.
            val r = try { Servidor.llamar(app, "social_ranking") } catch (e: Exception) { null }
            runOnUiThread {
                // If the activity is closing when the reply arrives, the views are left untouched.
                if (isFinishing) return@runOnUiThread
                caja.removeAllViews()
                if (r != null && r.codigo == 200) {
                    // A missing "lista" becomes an empty array, which pintarClasificacion shows as
                    // the "no matches yet" text.
                    pintarClasificacion(caja, r.datos.optJSONArray("lista") ?: JSONArray(), personas)
                } else {
                    // A non-200 reply shows the server's "error" string or a generic text; only a
                    // null reply shows the offline message.
                    caja.addView(texto(r?.datos?.optString("error", "No se ha podido cargar.")
                            ?: "Sin conexión: la clasificación sale cuando haya internet.", 13.5f, MUTE))
                }
            }
        }.start()
    }

    /** Porcentaje redondeado de g sobre j, o una raya si no hay partidas. */
    private fun pct(g: Int, j: Int): String = if (j == 0) "—" else "${(g * 100 + j / 2) / j} %"

    /** Racha actual de victorias y mejor racha histórica. */
    private fun rachas(todas: List<Res>): Pair<Int, Int> {
        // Any match not won, draws included, resets the current streak. For W W L W the result is
        // actual 1, mejor 2.
        var actual = 0; var mejor = 0
        for (r in todas) if (r.gane) { actual++; mejor = maxOf(mejor, actual) } else actual = 0
        return actual to mejor
    }

    private fun resumen(todas: List<Res>): LinearLayout {
        val t = tarjeta(this)
        // Returns early, so todas.last() below always has an element.
        if (todas.isEmpty()) {
            t.addView(texto("Aún no hay partidas acabadas. Cuando juegues con tus contactos, aquí verás cuántas ganas, tus rachas y tu juego fuerte.", 13.5f, MUTE))
            return t
        }
        val ganadas = todas.count { it.gane }
        val empates = todas.count { it.empate }
        val (racha, mejor) = rachas(todas)
        val fila = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Width 0 with weight 1 makes the four figures share the row equally.
        fila.addView(resumenDato(todas.size.toString(), "jugadas", TEXTO), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        fila.addView(resumenDato(ganadas.toString(), "ganadas", 0xFF2E7D32.toInt()), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        fila.addView(resumenDato(pct(ganadas, todas.size), "aciertas", 0xFF2F6FB0.toInt()), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        fila.addView(resumenDato("🔥 $racha", "racha", 0xFFB9531A.toInt()), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        t.addView(fila)
        t.addView(texto("Mejor racha: " + mejor + " seguidas" + (if (empates > 0) " · $empates empates" else "")
                + " · la última, " + fechaCorta(todas.last().cuando), 12.5f, MUTE).apply {
            setPadding(0, dp(this@EstadisticasActivity, 8), 0, 0)
            gravity = android.view.Gravity.CENTER
        })
        return t
    }

    private fun resumenDato(valor: String, etiqueta: String, color: Int): LinearLayout =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                addView(this@EstadisticasActivity.texto(valor, 22f, color, true).apply {
                    gravity = android.view.Gravity.CENTER
                })
                addView(this@EstadisticasActivity.texto(etiqueta, 11.5f, MUTE).apply {
                    gravity = android.view.Gravity.CENTER
                })
            }

    private fun lineaJuego(juegoId: String, partidas: List<Res>): LinearLayout {
        val nombre = "${Juegos.ICONOS[juegoId] ?: "🎮"}  ${Juegos.nombre(juegoId).substringBefore(" (")}"
        return linea(nombre, partidas)
    }

    /** Fila con nombre, desglose y barra de porcentaje de victorias. */
    private fun linea(titulo: String, partidas: List<Res>): LinearLayout {
        // Draws count in j but not in g, so they lower the percentage.
        val g = partidas.count { it.gane }
        val j = partidas.size

        val contenedor = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(this@EstadisticasActivity, 5), 0, dp(this@EstadisticasActivity, 5))
        }
        val fila = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        fila.addView(texto(titulo, 15f, TEXTO), LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        fila.addView(texto("$g de $j · ${pct(g, j)}", 13.5f, MUTE, true))
        contenedor.addView(fila)

        // Barra: verde = ganadas, el fondo = el resto. Pesos por cantidad para que
        // represente el reparto con independencia de que sumen 100 %.
        contenedor.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = this@EstadisticasActivity.fondo(LINEA, 4)
            addView(View(context).apply { background = this@EstadisticasActivity.fondo(0xFF2E7D32.toInt(), 4) },
                LinearLayout.LayoutParams(0, dp(this@EstadisticasActivity, 6), g.toFloat().coerceAtLeast(0.0001f)))
            addView(View(context), LinearLayout.LayoutParams(0, dp(this@EstadisticasActivity, 6),
                (j - g).toFloat().coerceAtLeast(0.0001f)))
        }, LinearLayout.LayoutParams(-1, dp(this, 6)).apply { topMargin = dp(this@EstadisticasActivity, 4) })
        return contenedor
    }

    /** Podio + lista de la clasificación del grupo, con el desglose contigo. */
    private fun pintarClasificacion(caja: LinearLayout, lista: JSONArray, mias: List<Res>) {
        val yo = Social.yo
        val filas = (0 until lista.length()).map { lista.getJSONObject(it) }
        // Solo se pinta si aparece alguien además de ti.
        if (filas.all { it.optInt("cuenta") == yo }) {
            caja.addView(texto("Todavía no hay partidas acabadas entre tus contactos y tú. ¡Reta a alguien desde su chat!", 13.5f, MUTE).apply {
                setPadding(dp(this@EstadisticasActivity, 4), 0, 0, dp(this@EstadisticasActivity, 8))
            })
            return
        }
        for ((i, o) in filas.withIndex()) {
            val cuenta = o.optInt("cuenta")
            val esYo = cuenta == yo
            // A contact with an empty nombre is shown as "@" plus the alias.
            val nombre = if (esYo) "Tú" else o.optString("nombre").ifEmpty { "@" + o.optString("alias") }
            val j = o.optInt("jugadas")
            val g = o.optInt("ganadas")
            // Medals follow the server's order for the first three rows; later rows show their
            // position number.
            val medalla = when (i) { 0 -> "🥇"; 1 -> "🥈"; 2 -> "🥉"; else -> "${i + 1}" }
            val mejor = o.optString("mejor").takeIf { it.isNotEmpty() }?.let {
                " · fuerte en ${Juegos.ICONOS[it] ?: ""} ${Juegos.nombre(it).substringBefore(" (")}"
            } ?: ""
            // Tu marcador directo contra esta persona, si ya os habéis enfrentado.
            val contigo = if (esYo) "" else mias.filter { cuenta in it.rivales }
                    .let { if (it.isEmpty()) "" else " · contigo " +
                            "${it.count { r -> r.gane }}-${it.count { r -> !r.gane && !r.empate }}" }
            caja.addView(fila(if (esYo) 0xFF2E7D32.toInt() else colorDe(nombre),
                    medalla, nombre,
                    "$g ganadas de $j (${pct(g, j)})$mejor$contigo", "").apply {
                // Your own row gets a soft green background with a green border on top of the
                // green colour.
                if (esYo) background = this@EstadisticasActivity.fondo(VERDE_SUAVE, 16, 0xFF2E7D32.toInt())
            })
        }
    }
}
