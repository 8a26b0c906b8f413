/*
 * The Partidas Públicas lobby: open tables and tournaments, opening and joining one, and the
 * pending invitations. While the screen is visible, cargar asks the server for the lobby every 4 s
 * and pintar rebuilds it only when the reply differs from the last one drawn.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import org.json.JSONObject

/** Salón de Partidas Públicas. */
class MesasActivity : Segura(), SiempreClaro {
    override val rehacerAlVolver = false

    /**
     * The container returned by pantalla in construir; pintar does nothing while it is still null.
     */
    private var caja: LinearLayout? = null
    private val hilo = Handler(Looper.getMainLooper())
    /**
     * Set in onResume and cleared in onPause; cargar schedules the next poll only while it is
     * true.
     */
    private var vivo = false
    /**
     * The last drawn reply as text, with any error text appended; pintar compares against it to
     * skip rebuilding when a poll brings the same lobby.
     */
    private var firma = ""

    override fun construir() {
        caja = pantalla("Partidas Públicas", "Mesas y torneos abiertos a todos", false, null, true)
        caja!!.addView(texto("Cargando…", 15f, MUTE).apply { gravity = Gravity.CENTER; setPadding(0, dp(40), 0, 0) })
    }

    /**
     * Emptying firma makes the first reply after returning redraw the screen even if it matches
     * what was drawn before leaving.
     */
    override fun onResume() { super.onResume(); vivo = true; firma = ""; cargar() }

    /**
     * A request already in flight still returns and draws, but because vivo is false it queues no
     * further poll.
     */
    override fun onPause() { super.onPause(); vivo = false; hilo.removeCallbacksAndMessages(null) }

    /**
     * Only one poll may be pending at a time. pedir also calls cargar after a successful action,
     * so clearing the queue first keeps two 4 s loops from running side by side.
     */
    private fun cargar() {
        hilo.removeCallbacksAndMessages(null)
        val app = applicationContext
        Thread {
            val (d, err) = Mesas.llamar(app, "social_mesas")
            runOnUiThread {
                // Replies that arrive while the activity is closing are dropped, neither drawn nor
                // rescheduled.
                if (isFinishing) return@runOnUiThread
                pintar(d, err)
                // The next poll is queued only after this reply is handled, so this loop never has
                // two requests outstanding.
                if (vivo) hilo.postDelayed({ cargar() }, 4000)
            }
        }.start()
    }

    /**
     * A missing or null key yields an empty list, so the sections below just show their empty
     * text.
     */
    private fun lista(d: JSONObject, clave: String): List<JSONObject> =
        d.optJSONArray(clave)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    private fun pintar(d: JSONObject?, err: String?) {
        val c = caja ?: return
        // For example, two polls returning the same JSON text with no error give equal strings,
        // and the second returns here without touching the views.
        val sig = (d?.toString() ?: "") + (err ?: "")
        if (sig == firma) return
        firma = sig
        c.removeAllViews()
        // On failure the error replaces the whole screen; because firma now holds that error,
        // repeats of the same failure are not redrawn.
        if (d == null) {
            c.addView(texto(err ?: "No se ha podido cargar.", 15f, 0xFFB3261E.toInt()))
            return
        }
        // Invitaciones pendientes: mesas con sitio a las que alguien te ha invitado.
        val invitaciones = lista(d, "invitaciones")
        // The heading appears only when at least one invitation exists.
        if (invitaciones.isNotEmpty()) c.addView(seccion("Te invitan"))
        for (i in invitaciones) {
            val juego = i.optString("juego")
            c.addView(fila(0xFF2F6FB0.toInt(), Juegos.ICONOS[juego] ?: "🎲", Juegos.nombre(juego),
                "@${i.optString("quien")} te invita · ${i.optInt("sentados")} de ${i.optInt("plazas")} sentados",
                "Unirme") { Mesas.unirme(this, i.optInt("mesa")) {} })
        }

        c.addView(seccion("Mesas abiertas"))
        val mesas = lista(d, "mesas")
        if (mesas.isEmpty()) c.addView(texto("No hay ninguna mesa abierta. Abre una y que se sienten los demás.",
            13.5f, MUTE), lp(abajo = 8))
        for (m in mesas) {
            val juego = m.optString("juego")
            // The seated list is in seat order, and its first entry is named as the table's owner
            // in the subtitle.
            val n = Mesas.jugadores(m).size
            val plazas = m.optInt("plazas")
            val meta = metaTexto(juego, m.optInt("meta", -1))
            // The label checks dentro before the seat count, so a full table the user sits at
            // reads "Tu mesa", not "Llena".
            c.addView(fila(colorDe(juego), Juegos.ICONOS[juego] ?: "🎲", Juegos.nombre(juego),
                "Mesa de @${Mesas.jugadores(m).firstOrNull()?.optString("alias").orEmpty()} · $n de $plazas sentados" +
                    (if (meta.isEmpty()) "" else " · $meta"),
                when { m.optBoolean("dentro") -> "Tu mesa"; n >= plazas -> "Llena"; else -> "Sentarme" }) {
                // The server decides whether there is still a chair: a full table refuses.
                if (m.optBoolean("dentro")) abrirMesa(m.optInt("id")) else Mesas.unirme(this, m.optInt("id")) {}
            })
        }
        c.addView(crearBoton("＋  Abrir una mesa", ACENTO) {
            elegirJuego("¿A qué se juega en tu mesa?") { nuevaMesa(it) }
        }, lp(arriba = 4, abajo = 14))

        c.addView(seccion("Torneos"))
        val torneos = lista(d, "torneos")
        if (torneos.isEmpty()) c.addView(texto("No hay torneos abiertos.", 13.5f, MUTE), lp(abajo = 8))
        for (t in torneos) {
            val id = t.optInt("id")
            val dentro = t.optBoolean("dentro")
            c.addView(fila(0xFF6A1B9A.toInt(), "🏆", "Torneo de " + Juegos.nombre(t.optString("juego")),
                if (t.optString("estado") == "abierto")
                    "${t.optJSONArray("apuntados")?.length() ?: 0} de ${t.optInt("plazas")} apuntados · abre @${t.optString("creador")}"
                else "En juego", if (dentro) "Dentro" else "Apuntarme") {
                // Joining goes through pedir, which reloads the lobby and opens the tournament
                // only after the server accepts.
                if (dentro) abrirTorneo(id)
                else pedir("social_torneo_unirme", JSONObject().put("id", id)) { abrirTorneo(id) }
            })
        }
        c.addView(botonClaro("🏆  Organizar un torneo") {
            elegirJuego("¿De qué es el torneo?") { juego -> organizar(juego) }
        }, lp(arriba = 4))
        c.addView(texto("Cada cruce del torneo es una partida de dos; quien gana pasa a la siguiente ronda.",
            12f, MUTE), lp(arriba = 10))
    }

    private fun abrirMesa(id: Int) = startActivity(Intent(this, MesaActivity::class.java).putExtra("mesa", id))

    private fun abrirTorneo(id: Int) = startActivity(Intent(this, TorneoActivity::class.java).putExtra("torneo", id))

    /** Una petición al servidor; si va bien, listo con sus datos; si no, el error. */
    private fun pedir(accion: String, cuerpo: JSONObject, listo: (JSONObject) -> Unit) {
        val app = applicationContext
        Thread {
            val (d, err) = Mesas.llamar(app, accion, cuerpo)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // Clearing firma forces the reload that follows to redraw, so the lobby reflects
                // the action even if the poll signature would match.
                if (d == null) aviso("No se ha podido", err) else { firma = ""; listo(d); cargar() }
            }
        }.start()
    }

    private fun elegirJuego(titulo: String, listo: (String) -> Unit) {
        // The dialog rows follow the key order, so the tapped index maps back to the same game
        // key.
        val juegos = Juegos.NOMBRES.keys.toList()
        AlertDialog.Builder(this).setTitle(titulo)
            .setItems(juegos.map { "${Juegos.ICONOS[it]}  ${Juegos.nombre(it)}" }.toTypedArray()) { _, i -> listo(juegos[i]) }
            .setNegativeButton("Cancelar", null).show()
    }

    /** La mesa: sillas (si el juego admite varias), meta y, hecha, a sentarse en ella. */
    private fun nuevaMesa(juego: String) {
        val sillas = Mesas.opcionesSillas(juego)
        val crear = { plazas: Int ->
            elegirMeta(juego) { meta ->
                pedir("social_mesa_nueva", JSONObject().put("juego", juego).put("plazas", plazas).put("meta", meta)) {
                    // The new table's id comes from the mesa object in the server's reply.
                    abrirMesa(it.getJSONObject("mesa").getInt("id"))
                }
            }
        }
        // A game with a single size skips the dialog; two-player games give [2] and go straight to
        // the meta, while billar offers 2 or 4.
        if (sillas.size == 1) { crear(sillas[0]); return }
        AlertDialog.Builder(this).setTitle("${Juegos.nombre(juego)}: ¿cuántas sillas?")
            .setItems(sillas.map { "🪑  $it sillas" + if (juego == "billar" && it == 4) " (por parejas)" else "" }
                .toTypedArray()) { _, i -> crear(sillas[i]) }
            .show()
    }

    private fun organizar(juego: String) {
        // Tournaments are offered only at 4 or 8 players.
        val tamanos = listOf(4, 8)
        AlertDialog.Builder(this).setTitle("Torneo de ${Juegos.nombre(juego)}: ¿de cuántos?")
            .setItems(tamanos.map { "🏆  $it jugadores" }.toTypedArray()) { _, i ->
                elegirMeta(juego) { meta ->
                    pedir("social_torneo_nuevo", JSONObject().put("juego", juego).put("plazas", tamanos[i]).put("meta", meta)) {
                        abrirTorneo(it.getJSONObject("torneo").getInt("id"))
                    }
                }
            }.show()
    }

    /** La meta de los juegos que la tienen, con las opciones de cada uno (las del reto en el chat); -1 si no la hay. */
    private fun elegirMeta(juego: String, listo: (Int) -> Unit) {
        // Burbujas has its own meta picker instead of the METAS_RETO options.
        if (juego == "burbujas") { Burbujas.elegirMeta(this, listo); return }
        // Games without an entry in METAS_RETO skip the dialog and continue at once with -1.
        val opciones = METAS_RETO[juego]?.second ?: return listo(-1)
        AlertDialog.Builder(this).setTitle("${Juegos.nombre(juego)}: ¿hasta dónde?")
            .setItems(opciones.map { metaTexto(juego, it).replaceFirstChar { c -> c.uppercase() } }.toTypedArray()) { _, i ->
                listo(opciones[i])
            }.show()
    }

    /**
     * Builds the text used in table rows and, capitalised, in the meta dialog. For example, fincas
     * 0 gives "sin límite de rondas", dibujo 1 gives "1 vuelta", dibujo 3 gives "3 vueltas", and
     * chinchon 100 gives "a 100 puntos".
     */
    private fun metaTexto(juego: String, meta: Int): String = when {
        // -1 is the value sent when a game has no meta, and also the fallback for a table whose
        // meta field is missing; it shows as nothing.
        meta < 0 -> ""
        juego == "fincas" -> if (meta == 0) "sin límite de rondas" else "$meta rondas"
        juego == "stop" -> "$meta rondas"
        juego == "dibujo" -> "$meta vuelta" + if (meta > 1) "s" else ""
        juego == "burbujas" -> Burbujas.resumen(meta)
        juego in setOf("chinchon", "escoba", "saber") -> "a $meta puntos"
        else -> ""
    }
}
