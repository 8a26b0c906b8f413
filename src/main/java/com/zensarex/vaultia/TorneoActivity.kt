/*
 * Shows one tournament as the server sends it and keeps it refreshed while the screen is visible.
 * construir reads the tournament id from the intent and leaves a loading label. onResume switches
 * polling on and calls cargar, which fetches on a background thread and hands the result to pintar
 * on the UI thread. cargar then schedules itself again while vivo is true, and onPause stops that
 * loop. pintar rebuilds the whole container from scratch, but only when the response differs from
 * the last one painted.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * El cuadro de un torneo en eliminatoria: quién falta por apuntarse, los cruces
 * de cada ronda y un botón para la partida que a ti te toca.
 *
 * El servidor lleva las rondas solo (a suertes si están empatados o sin tocarse
 * en 24 h). Esta pantalla no calcula nada: pinta lo que el servidor manda y,
 * mientras siga abierta, vuelve a preguntar cada pocos segundos para que el
 * cuadro se mueva en directo.
 */
class TorneoActivity : Segura(), SiempreClaro {

    override val rehacerAlVolver: Boolean = false

    /**
     * Stays 0 when the intent carries no "torneo" extra, and is then sent as is in every request.
     */
    private var id = 0
    private var caja: LinearLayout? = null
    /**
     * True only between onResume and onPause; a response that arrives after onPause still paints
     * but does not schedule another fetch.
     */
    private var vivo = false
    private val hilo = Handler(Looper.getMainLooper())
    /**
     * Holds the tournament JSON text joined with the error text from the last paint; pintar
     * compares against it.
     */
    private var firma = ""   // para repintar solo si lo que viene cambió

    override fun construir() {
        id = intent.getIntExtra("torneo", 0)
        caja = pantalla("Torneo", "Partidas Públicas", false, null, true)
        caja!!.addView(texto("Cargando…", 15f, MUTE).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(40), 0, 0)
        })
    }

    /**
     * Clearing firma makes the first response after resuming repaint, even if it matches what was
     * shown before pausing.
     */
    override fun onResume() { super.onResume(); vivo = true; firma = ""; cargar() }
    /**
     * Drops the queued delayed cargar; a request already running still finishes, but vivo is false
     * by then, so the loop ends.
     */
    override fun onPause() { super.onPause(); vivo = false; hilo.removeCallbacksAndMessages(null) }

    private fun cargar() {
        // Removing pending posts first keeps a single refresh loop when onResume calls cargar
        // while a delayed call is still queued.
        hilo.removeCallbacksAndMessages(null)
        val app = applicationContext
        Thread {
            val (r, err) = Mesas.llamar(app, "social_torneo", id = "&id=$id")
            runOnUiThread {
                // A finishing activity neither paints nor reschedules, which also ends polling.
                if (isFinishing) return@runOnUiThread
                pintar(r?.optJSONObject("torneo"), err)
                // Polls every 4000 ms; each new fetch is queued only after the previous one has
                // answered, so requests never overlap.
                if (vivo) hilo.postDelayed({ cargar() }, 4000)
            }
        }.start()
    }

    private fun pintar(t: JSONObject?, err: String?) {
        val c = caja ?: return
        // Example: two responses with the same tournament text and a null error give the same
        // foto, so the second call returns without touching any view.
        val foto = (t?.toString() ?: "") + (err ?: "")
        if (foto == firma) return
        firma = foto
        c.removeAllViews()

        // A missing response or one with no "torneo" object shows the error, or the default text
        // when there is no error.
        if (t == null) {
            c.addView(texto(err ?: "Ese torneo ya no existe.", 15f, 0xFFB3261E.toInt()))
            return
        }

        val estado = t.optString("estado")
        val plazas = t.optInt("plazas")
        val apuntados = t.optJSONArray("apuntados") ?: JSONArray()

        // Cabecera: juego, plazas y quién lo abrió.
        c.addView(texto(
            "🏆 ${Juegos.ICONOS[t.optString("juego")] ?: ""} ${t.optString("nombre_juego")}",
            21f, TEXTO, true).apply { gravity = Gravity.CENTER })
        c.addView(texto("Torneo de $plazas · abre @${t.optString("creador")}", 13f, MUTE)
            .apply { gravity = Gravity.CENTER }, lp(bottom = 10))

        // The states "jugando" and "terminado" add nothing here; the blocks below handle them.
        when (estado) {
            "cancelado", "caducado" -> c.addView(texto(
                if (estado == "cancelado") "Quien abrió el torneo lo canceló."
                else "El torneo no se llenó a tiempo y se cerró.",
                15f, MUTE, true).apply { gravity = Gravity.CENTER })

            "abierto" -> {
                c.addView(seccion("Apuntados: ${apuntados.length()} de $plazas"))
                val caja = tarjeta()
                // One row per place. Example: with plazas 8 and 3 entries in apuntados, the first
                // 3 rows show names and the other 5 show "libre".
                for (i in 0 until plazas) {
                    caja.addView(texto(
                        if (i < apuntados.length()) "🪑  @${apuntados.getString(i)}" else "⬜  libre",
                        15f, if (i < apuntados.length()) TEXTO else MUTE).apply {
                        setPadding(0, dp(3), 0, dp(3))
                    })
                }
                c.addView(caja)
                c.addView(texto(
                    "Cuando se apunten todos, se sortean los cruces. Cada cruce es una " +
                    "partida de 2; quien gana pasa a la siguiente ronda. Empate o partida " +
                    "sin jugar en 24 h: a suertes.", 12.5f, MUTE), lp(top = 6, bottom = 8))

                // Only players inside the tournament get a button. The creator ("mio") gets cancel
                // and the others get leave, and both use the same social_torneo_salir call.
                if (t.optBoolean("dentro")) {
                    val mio = t.optBoolean("mio")
                    c.addView(crearBoton(
                        if (mio) "✖️  Cancelar el torneo" else "Salir del torneo",
                        TARJETA, {
                            confirmar(
                                if (mio) "Cancelar el torneo" else "Salir del torneo",
                                if (mio) "El torneo desaparece para todos." else "Dejas tu sitio libre.",
                                "Sí",
                            ) {
                                val app = applicationContext
                                Thread {
                                    val e = Mesas.llamar(app, "social_torneo_salir",
                                        JSONObject().put("id", id)).second
                                    runOnUiThread {
                                        // On success the screen closes; on error the message is
                                        // shown and the screen stays open.
                                        if (e != null) aviso("No se ha podido", e)
                                        else finish()
                                    }
                                }.start()
                            }
                        }).apply { setTextColor(0xFFB3261E.toInt()) })
                }
            }
        }

        // Tu partida de ahora mismo.
        val mio = t.optInt("mi_mesa")
        // A positive mi_mesa is the table to open in MesaActivity; 0 or a missing value adds no
        // button.
        if (mio > 0) {
            c.addView(crearBoton("▶  Jugar tu partida contra @${t.optString("mi_rival")}",
                0xFF2E7D32.toInt(), {
                    startActivity(Intent(this, MesaActivity::class.java).putExtra("mesa", mio))
                }), lp(top = 4, bottom = 8))
        } else if (estado == "jugando" && t.optBoolean("dentro")) {
            c.addView(texto(
                if (t.optBoolean("eliminado")) "Te han eliminado. ¡A por el próximo!"
                else "Esperando a que acaben los demás cruces…",
                14f, MUTE, true).apply { gravity = Gravity.CENTER },
                lp(bottom = 8))
        }

        if (estado == "terminado") {
            c.addView(texto("🏆 Campeón: @${t.optString("ganador")}", 20f,
                0xFF6A1B9A.toInt(), true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(6), 0, dp(10))
            })
        }

        // El cuadro completo, ronda a ronda.
        val rondas = t.optJSONArray("rondas") ?: JSONArray()
        // Rounds and their matches are drawn in the order the server lists them.
        for (r in 0 until rondas.length()) {
            val ronda = rondas.getJSONObject(r)
            c.addView(seccion(ronda.optString("nombre")))
            val cruces = ronda.optJSONArray("cruces") ?: JSONArray()
            for (i in 0 until cruces.length()) {
                val x = cruces.getJSONObject(i)
                val gana = x.optString("gana")
                val fila = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    background = fondo(
                        if (x.optBoolean("mio")) 0xFFF3E5F5.toInt() else TARJETA,
                        12, if (x.optBoolean("mio")) 0xFFCE93D8.toInt() else LINEA)
                    setPadding(dp(12), dp(9), dp(12), dp(9))
                }
                // Al que ha caído se le pinta apagado; el ganador lleva medalla.
                fun nombre(usr: String): String = when {
                    // An empty gana means the match is undecided, so neither name gets the medal.
                    gana.isNotEmpty() && gana == usr -> "🏅 @$usr"
                    else -> "@$usr"
                }
                val a = x.optString("a")
                // A name is greyed only when a winner exists and it is someone else, and it is
                // bold when it matches gana.
                fila.addView(texto(nombre(a), 15f,
                    if (gana.isNotEmpty() && gana != a) MUTE else TEXTO, gana == a),
                    LinearLayout.LayoutParams(0, -2, 1f))
                fila.addView(texto("vs", 12f, MUTE)
                    .apply { setPadding(dp(8), 0, dp(8), 0) })
                val b = x.optString("b")
                fila.addView(texto(nombre(b), 15f,
                    if (gana.isNotEmpty() && gana != b) MUTE else TEXTO, gana == b)
                    .apply { gravity = Gravity.END }, LinearLayout.LayoutParams(0, -2, 1f))
                c.addView(fila, lp(bottom = 6))
            }
        }
    }
}
