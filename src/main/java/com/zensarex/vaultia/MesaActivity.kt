/*
 * Shows one public game table, lets the user sit, leave, invite contacts or, as its opener, remove
 * players, resize or cancel it, and moves on to the game once the table is launched. While the
 * screen is visible, cargar asks the server for the table every 2.5 s and hands the result to
 * pintar, which rebuilds the whole view only when the response text differs from firma. Every
 * change goes through accion or invitar, which clear firma and poll at once so the result shows
 * without waiting. On launch the opener opens the game itself, while the other seated players run
 * empezarBuscar until the opener's challenge appears in the table's chat. The flag hecho marks
 * that jump and stops all further polling, and lanzando keeps a second launch request from
 * starting while one is in flight.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

// =====================================================================
//  MesaActivity: una mesa de Partidas Públicas.
//
//  Se ve quién está sentado, uno se sienta o se levanta, y quien está
//  dentro puede invitar por chat a sus contactos. Quien la abrió puede
//  además sacar a gente, cambiar el número de sillas, cancelarla o
//  empezar ya. Al lanzarse la mesa se salta a jugar en su conversación.
// =====================================================================
class MesaActivity : Segura(), SiempreClaro {

    override val rehacerAlVolver = false

    /**
     * Table number read from the "mesa" extra; it is 0 when the extra is missing, and it is sent
     * with every request this screen makes.
     */
    private var id = 0
    private var caja: LinearLayout? = null
    private val hilo = Handler(Looper.getMainLooper())
    private var mesa: JSONObject? = null
    /**
     * Text of the last state and error that was drawn; setting it to "" makes the next pintar call
     * redraw even when the data has not changed.
     */
    private var firma = ""
    /**
     * True only between onResume and onPause; cargar queues its next poll only while this holds.
     */
    private var vivo = false
    /**
     * Also checked by empezar and lanzar, so once set no second jump or launch can start.
     */
    private var hecho = false   // ya se saltó a jugar: parar el sondeo
    /**
     * pintar calls lanzar on every redraw of a full table, so this flag makes those calls return
     * while one launch request is still pending.
     */
    private var lanzando = false
    /** The guest's search for the opener's challenge, kept so that coming back to the screen starts it again. */
    private var buscar: (() -> Unit)? = null

    override fun construir() {
        id = intent.getIntExtra("mesa", 0)
        caja = pantalla("Mesa pública", "Partidas Públicas", false, null, true)
        // Placeholder that stays until the first poll answers and pintar replaces the contents of
        // caja.
        caja!!.addView(texto("Cargando…", 15f,
            MUTE).apply { gravity = Gravity.CENTER; setPadding(0, dp(40), 0, 0) })
    }

    override fun onResume() {
        super.onResume()
        vivo = true
        // Cleared so the first response after coming back is always drawn, even if it equals what
        // was shown before the pause.
        firma = ""
        cargar()
        if (hecho) buscar?.invoke()
    }

    override fun onPause() {
        super.onPause()
        vivo = false
        // Drops every callback queued on hilo, so no poll fires while the screen is hidden.
        hilo.removeCallbacksAndMessages(null)
    }

    // ---- Datos: se pide el estado de la mesa cada 2,5 s mientras la
    //      pantalla está a la vista. ----

    private fun cargar() {
        // Removes a poll that is already queued, so an immediate refresh from accion or invitar
        // does not leave two timers running side by side.
        hilo.removeCallbacksAndMessages(null)
        if (hecho) return
        val ctx = applicationContext
        Thread {
            val (d, err) = Mesas.llamar(ctx, "social_mesa",
                null, "&id=$id")
            runOnUiThread {
                // Checked again here because the screen may have closed, or hecho may have been
                // set, while the request was running.
                if (isFinishing || hecho) return@runOnUiThread
                pintar(d?.optJSONObject("mesa"), err)
                // The next poll is queued only after this response has been handled, so one poll
                // chain never overlaps its own requests.
                if (vivo && !hecho) hilo.postDelayed({ cargar() }, 2500)
            }
        }.start()
    }

    /**
     * Sends one change to the server: body names the request for Mesas.llamar, and the table id is
     * put into cuerpo before sending. On error it shows the message and refreshes nothing. On
     * success it clears firma, runs despues with the returned data, and then polls. When despues
     * calls finish, the poll still starts, but its result is dropped by the isFinishing check in
     * cargar.
     */
    private fun accion(body: String, cuerpo: JSONObject,
                       despues: (JSONObject?) -> Unit = {}) {
        val ctx = applicationContext
        Thread {
            val (d, err) = Mesas.llamar(ctx, body, cuerpo.put("id", id))
            runOnUiThread {
                if (err != null) {
                    aviso("No se ha podido", err)
                    return@runOnUiThread
                }
                firma = ""
                despues(d)
                cargar()
            }
        }.start()
    }

    // ---- Pintar: solo se redibuja todo cuando el estado de la mesa
    //      (o el error) ha cambiado desde la última vez. ----

    private fun pintar(m: JSONObject?, err: String?) {
        val caja = this.caja ?: return
        // Example: two polls that both return the same table JSON with no error give the same
        // signature, so the second returns here and the screen does not rebuild every 2.5 s.
        val sig = (m?.toString() ?: "") + (err ?: "")
        if (sig == firma) return
        firma = sig
        mesa = m
        caja.removeAllViews()
        // No table data: the server's error text is shown, or the "no longer exists" message when
        // there is no error either.
        if (m == null) {
            caja.addView(texto(err ?: "Esa mesa ya no existe.",
                15f, 0xFFB3261E.toInt()))
            return
        }
        val juego = m.optString("juego")
        val sentados = Mesas.jugadores(m)
        val plazas = m.optInt("plazas")
        val mia = m.optBoolean("mia")
        val dentro = m.optBoolean("dentro")
        val estado = m.optString("estado")
        // A missing torneo field reads as 0, so the table then counts as an ordinary one.
        val torneo = m.optInt("torneo") > 0

        title = Juegos.nombre(juego)
        caja.addView(texto(
            (Juegos.ICONOS[juego] ?: "🎲") + "  " + Juegos.nombre(juego),
            21f, TEXTO, true).apply { gravity = Gravity.CENTER })
        // On other people's tables, the first entry in the seated list is named as the table's
        // owner.
        caja.addView(texto(when {
            torneo -> "🏆 Partida del torneo"
            mia -> "Tu mesa en Partidas Públicas"
            else -> "Mesa de @" + (sentados.firstOrNull()?.optString("alias") ?: "")
        }, 13f, MUTE).apply { gravity = Gravity.CENTER }, lp(0, 0, 0, 6))

        // Checked before the state, so a removed player sees why they are out whatever state the
        // table is in.
        if (m.optBoolean("echado")) {
            caja.addView(texto("Quien abrió la mesa te ha sacado de ella.",
                15f, 0xFFB3261E.toInt(), true).apply { gravity = Gravity.CENTER })
            caja.addView(crearBoton(this, "Volver al salón",
                0xFF2E7D32.toInt()) { finish() }, lp(0, 0, 12, 0))
            return
        }
        // Any state besides abierta and lanzada ends here; states other than cancelada and
        // terminada get the idle-timeout message.
        if (estado != "abierta" && estado != "lanzada") {
            caja.addView(texto(when (estado) {
                "cancelada" -> "Quien abrió la mesa la ha cancelado."
                "terminada" -> "La partida de esta mesa ya terminó y la mesa está cerrada."
                else -> "La mesa se cerró: llevaba mucho rato sin moverse."
            }, 15f, MUTE, true).apply { gravity = Gravity.CENTER })
            caja.addView(crearBoton(this, "Volver al salón",
                0xFF2E7D32.toInt()) { finish() }, lp(0, 0, 12, 0))
            return
        }
        // A seated player on a launched table goes straight to empezar, which sets hecho and so
        // ends the polling.
        if (estado == "lanzada" && dentro) {
            empezar(m)
            return
        }
        if (estado == "lanzada") {
            caja.addView(texto("Esta mesa ya está jugando su partida.",
                15f, MUTE, true).apply { gravity = Gravity.CENTER })
            caja.addView(crearBoton(this, "Volver al salón",
                0xFF2E7D32.toInt()) { finish() }, lp(0, 0, 12, 0))
            return
        }

        if (!dentro) {
            // Aún sin silla: se ve la mesa y, si queda sitio en una mesa
            // abierta, se ofrece sentarse.
            val ocultas = MesaVista(this)
            ocultas.poner(juego, sentados, plazas, false)
            caja.addView(ocultas, LinearLayout.LayoutParams(-1, dp(280)))
            // Earlier returns leave abierta as the only possible state here, so in practice the
            // else branch is reached only when every chair is taken.
            if (sentados.size < plazas && estado == "abierta") {
                caja.addView(crearBoton(this, "🪑  Sentarme",
                    0xFFF4511E.toInt()) { Mesas.unirme(this, id) { finish() } },
                    lp(0, 0, 10, 0))
            } else {
                caja.addView(texto("La mesa está llena.", 14f,
                    MUTE).apply { gravity = Gravity.CENTER })
            }
            return
        }

        val vista = MesaVista(this)
        vista.poner(juego, sentados, plazas, mia)
        // asiento indexes the seated list, so a tap past its end is an empty chair and opens the
        // invite picker. Only the opener gets a menu when tapping another player; tapping
        // yourself, or any tap by a non-opener on an occupied chair, does nothing.
        vista.alTocar = alTocar@{ asiento ->
            val persona = sentados.getOrNull(asiento) ?: run {
                invitar(m)   // silla vacía = invitar a alguien
                return@alTocar
            }
            // Quien abrió la mesa puede sacar a cualquier otro sentado.
            if (mia && persona.optInt("cuenta") != Social.yo) {
                AlertDialog.Builder(this)
                    .setTitle("@${persona.optString("alias")}")
                    .setItems(arrayOf<CharSequence>(
                        "🚫  Sacarle de la mesa")) { _, _ ->
                        confirmar("Sacar de la mesa",
                            "@" + persona.optString("alias") +
                                " se levanta y ya no podrá volver a esta mesa.",
                            "Sacar") {
                            accion("social_mesa_expulsar",
                                JSONObject().put("cuenta",
                                    persona.optInt("cuenta")))
                        }
                    }.show()
            }
        }
        caja.addView(vista, LinearLayout.LayoutParams(-1, dp(290)))
        // Tournament tables show no chair or invite controls. The opener launches automatically
        // once two are seated, and lanzando and hecho stop the repeated calls on each redraw.
        if (torneo) {
            // Partida de torneo: uno contra uno, se empieza con el reto.
            caja.addView(texto(
                if (mia) "Empieza en cuanto tu rival entre aquí (o ya: le llega el reto)."
                else "Empieza cuando @" +
                    (sentados.firstOrNull()?.optString("alias") ?: "") +
                    " abra esta partida: el reto se acepta solo.",
                14f, MUTE).apply { gravity = Gravity.CENTER }, lp(0, 0, 10, 0))
            caja.addView(texto("Si no se juega en 24 horas, se decide a suertes.",
                12.5f, MUTE).apply { gravity = Gravity.CENTER }, lp(0, 0, 4, 0))
            if (mia && sentados.size >= 2) lanzar()
            return
        }
        caja.addView(texto(
            if (mia) "Toca a alguien para sacarle de la mesa · toca una silla libre para invitar"
            else "Toca una silla libre para invitar a alguien",
            12f, MUTE).apply { gravity = Gravity.CENTER }, lp(0, 0, 0, 8))
        if (mia) {
            // Quitar o añadir silla, según los tamaños de mesa que admite
            // el juego. No se quitan sillas ocupadas.
            val abanico = Mesas.opcionesSillas(juego)
            val fila = LinearLayout(this)
            fila.orientation = LinearLayout.HORIZONTAL
            // Neighbouring sizes from the game's allowed list. Example: with sizes [2, 3, 4] and
            // plazas 3, bajar is 2 and subir is 4. With 3 seated, the remove button then warns
            // instead of sending 2.
            val bajar = abanico.lastOrNull { it < plazas }
            val subir = abanico.firstOrNull { it > plazas }
            val menos = crearBoton(this, "−  Quitar silla",
                0xFFEDE7F6.toInt()) {
                if (bajar == null) aviso("Quitar silla", "Ya está en el mínimo.")
                else if (bajar < sentados.size) aviso("Quitar silla",
                    "Hay " + sentados.size + " sentados: saca antes a alguien.")
                else accion("social_mesa_plazas",
                    JSONObject().put("plazas", bajar))
            }
            menos.setTextColor(0xFF4527A0.toInt())
            fila.addView(menos, LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
            val mas = crearBoton(this, "+  Añadir silla",
                0xFFEDE7F6.toInt()) {
                if (subir == null) aviso("Añadir silla",
                    Juegos.nombre(juego) + " se juega como mucho de " +
                        abanico.last() + ".")
                else accion("social_mesa_plazas",
                    JSONObject().put("plazas", subir))
            }
            mas.setTextColor(0xFF4527A0.toInt())
            fila.addView(mas, LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
            caja.addView(fila)
        }
        // The invite button appears only while a chair is free; tapping an empty chair in the view
        // opens the same picker.
        if (sentados.size < plazas) {
            caja.addView(crearBoton(this, "📨  Invitar a un contacto",
                0xFF2F6FB0.toInt()) { invitar(m) }, lp(0, 0, 8, 0))
        }
        caja.addView(texto(sentados.size.toString() + " de " + plazas +
            " sentados · empieza sola al llenarse", 13.5f, MUTE)
            .apply { gravity = Gravity.CENTER }, lp(0, 0, 10, 4))
        // invitados is read only for its length here; invitar reads it again to label people
        // already invited.
        val nInv = m.optJSONArray("invitados")?.length() ?: 0
        if (nInv > 0) caja.addView(texto(
            "📨 " + nInv + " invitado" + (if (nInv > 1) "s" else "") +
                " pendiente" + (if (nInv > 1) "s" else ""), 12.5f, MUTE)
            .apply { gravity = Gravity.CENTER })

        if (mia) {
            // Empezar ya con quien haya (el billar no empieza con tres);
            // si la mesa ya está llena, se lanza sola.
            val nSent = sentados.size
            // Start-now needs at least two seated and a table that is not yet full, and billar
            // never starts with three. Example: billar with plazas 4 and 3 seated shows no button,
            // but with 2 seated it does.
            if (nSent >= 2 && nSent < plazas
                    && !(juego == "billar" && nSent == 3)) {
                caja.addView(crearBoton(this,
                    "▶  Empezar ya con $nSent",
                    0xFF2E7D32.toInt()) { lanzar() }, lp(0, 0, 8, 0))
            }
            caja.addView(crearBoton(this, "✖️  Cancelar la mesa",
                TARJETA) {
                confirmar("Cancelar la mesa",
                    "Se levantan todos y la mesa desaparece del salón.",
                    "Cancelar") {
                    // Cancelling as opener and leaving as a guest send the same request; the
                    // screen closes only if it succeeds.
                    accion("social_mesa_salir", JSONObject()) { finish() }
                }
            }.apply { setTextColor(0xFFB3261E.toInt()) }, lp(0, 0, 8, 0))
            // A full table with at least two seated is launched on every redraw that sees it full;
            // lanzar ignores the calls while a launch is pending.
            if (sentados.size >= plazas && sentados.size >= 2)
                lanzar()
        } else {
            caja.addView(botonClaro(this, "Levantarme de la mesa") {
                accion("social_mesa_salir", JSONObject()) { finish() }
            }, lp(0, 0, 8, 0))
        }
        caja.addView(texto("Se ve solo el @usuario de cada uno. La partida va cifrada de punta a punta, en un grupo nuevo con los de la mesa.",
            12f, MUTE), lp(0, 0, 14, 0))
    }

    // ---- Lanzar la mesa: el servidor devuelve la mesa ya con su
    //      conversación nueva, y desde ahí se salta a jugar. ----

    private fun lanzar() {
        if (lanzando || hecho) return
        lanzando = true
        val ctx = applicationContext
        Thread {
            val (d, err) = Mesas.llamar(ctx, "social_mesa_lanzar",
                JSONObject().put("id", id))
            runOnUiThread {
                // Cleared before the error check, so a failed launch can be tried again by the
                // button or by the next redraw.
                lanzando = false
                if (err != null) {
                    aviso("No se ha podido empezar", err)
                    return@runOnUiThread
                }
                // A success without a table object does nothing here; the next poll that sees the
                // table as lanzada calls empezar instead.
                d?.optJSONObject("mesa")?.let { empezar(it) }
            }
        }.start()
    }

    private fun empezar(m: JSONObject) {
        if (hecho) return
        val conv = m.optInt("conv")
        // Returns without setting hecho, so a later poll can try again once the table has its
        // conversation number.
        if (conv <= 0) return
        // La conversación se marca como mesa pública antes de abrir la
        // partida.
        Mesas.marcarPublica(applicationContext, conv)
        val juego = m.optString("juego")
        val mia = m.optBoolean("mia")
        val mesa = Mesas.jugadores(m)
        val cuentas = ArrayList<Int>()
        // Accounts in seating order, with the opener first, matching how pintar and empezarBuscar
        // treat the first seated player.
        for (j in mesa) { cuentas.add(j.optInt("cuenta")) }

        if (mia) {
            // Quien abrió la mesa abre la partida en la conversación de
            // la mesa, retando a todos los demás.
            hecho = true
            // The opponents are every seated account except your own, and the flag passed after
            // them is true only for billar with exactly four accounts.
            JuegoActivity.abrir(this, conv, juego, null,
                cuentas.filter { it != Social.yo }.toIntArray(),
                juego == "billar" && cuentas.size == 4,
                m.optInt("meta", -1))
            finish()
            return
        }

        // Los demás esperan el reto de quien abrió la mesa (creador) y,
        // en cuanto aparece, se abre aceptándolo solo.
        val caja = this.caja
        if (caja != null) {
            caja.removeAllViews()
            caja.addView(texto((Juegos.ICONOS[juego] ?: "🎲") +
                "  Empieza la partida…", 19f, TEXTO,
                true).apply { gravity = Gravity.CENTER
                setPadding(0, dp(40), 0, dp(8)) })
            caja.addView(texto("Esperando el reto de @" +
                (Mesas.jugadores(m).firstOrNull()?.optString("alias") ?: "") +
                ": se acepta solo.",
                14f, MUTE).apply { gravity = Gravity.CENTER })
        }
        // Set before the search starts, so cargar and pintar stop while the guest waits for the
        // challenge.
        hecho = true
        buscar = { empezarBuscar(applicationContext, conv, juego, m.optInt("creador"), intento = 0) }
        buscar!!()
    }

    // Localiza la partida de esta mesa entre las del chat y abre la
    // pantalla de juego con ella. Reintenta cada 2 s hasta 60 veces.
    private fun empezarBuscar(ctx: Context, conv: Int,
                              juego: String, creador: Int, intento: Int) {
        Thread {
            // A failed download counts as no messages, so the attempt still checks the games
            // already stored for this chat.
            val (b, nuevos) = try {
                Social.bajarMensajes(ctx, conv, 0L)
            } catch (e: Exception) { null to emptyList() }
            val miembros = Social.Miembro.lista(b?.datos?.optJSONArray("miembros"))
            try {
                Juegos.procesarLista(ctx, conv, nuevos, miembros)
            } catch (e: Exception) { Fallos.anotar(e) }
            // The challenge matches when it is the same game, in fase reto or juego, and its first
            // player is the creator's account.
            val partida = Juegos.partidas(conv).firstOrNull {
                it.optString("juego") == juego &&
                it.optString("fase") in setOf("reto", "juego") &&
                Juegos.jugadores(it).firstOrNull() == creador
            }
            runOnUiThread {
                // A paused screen stops searching; onResume starts the search again.
                if (isFinishing || !vivo) return@runOnUiThread
                if (partida != null) {
                    val p = partida
                    // aceptarSolo is passed so the game screen accepts the challenge itself.
                    startActivity(Intent(this, JuegoActivity::class.java)
                        .putExtra("conv", conv)
                        .putExtra("partida", p.optString("id"))
                        .putExtra("aceptarSolo", true))
                    finish()
                    return@runOnUiThread
                }
                // intento runs from 0 to 60, so there are 61 attempts spaced 2 s apart, about two
                // minutes, before giving up and pointing the user to the chat.
                if (intento < 60) {
                    hilo.postDelayed({ empezarBuscar(ctx, conv, juego,
                        creador, intento + 1) }, 2000)
                } else {
                    aviso("No llega el reto",
                        "Mira el chat «" + Juegos.nombre(juego) +
                            " · mesa pública» en Mensajes.")
                    finish()
                }
            }
        }.start()
    }

    // ---- Invitar por chat: se elige a alguien con el que ya hay
    //      conversación, el servidor apunta la invitación y se le
    //      manda un mensaje por ese chat. ----

    private fun invitar(m: JSONObject) {
        val ctx = applicationContext
        // Seated accounts are left out of the picker, and accounts already invited stay selectable
        // but are labelled.
        val dentro = Mesas.jugadores(m).map { it.optInt("cuenta") }.toSet()
        val yaInv = (m.optJSONArray("invitados")?.let { a ->
            (0 until a.length()).map { a.optInt(it) }.toSet()
        } ?: emptySet<Int>())
        Thread {
            val lista = try {
                Servidor.llamar(ctx, "social_convs")
            } catch (e: Exception) { null }
            val convs = lista?.datos?.optJSONArray("convs") ?: JSONArray()
            // Una entrada por persona: se prefiere el chat 1:1 al de grupo.
            // Se conserva el chat elegido para mandarle la invitación.
            val gente = LinkedHashMap<Int, Pair<Social.Miembro, JSONObject>>()
            // One entry per person, keeping the first chat found, except that a group chat is
            // replaced by a later one-to-one chat. Example: a person seen first in a group and
            // then in a one-to-one keeps the one-to-one; in the reverse order the one-to-one also
            // stays.
            for (i in 0 until convs.length()) {
                val c = convs.getJSONObject(i)
                for (mi in Social.Miembro.lista(c.optJSONArray("miembros"))) {
                    if (mi.cuenta == Social.yo || mi.cuenta in dentro) continue
                    val ya = gente[mi.cuenta]
                    if (ya != null && (c.optString("tipo") == "grupo" ||
                            ya.second.optString("tipo") != "grupo")) continue
                    gente[mi.cuenta] = mi to c
                }
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Also reached when the conversation list request fails, because the failure
                // leaves an empty list.
                if (gente.isEmpty()) {
                    aviso("Invitar",
                        "Aún no tienes conversaciones con nadie más. Puedes invitar a gente con la que ya hablas en Mensajes.")
                    return@runOnUiThread
                }
                val elegibles = gente.values.toList()
                AlertDialog.Builder(this)
                    .setTitle("¿A quién invitas?")
                    .setItems(elegibles.map { (mi, _) ->
                        mi.nombre + (if (mi.cuenta in yaInv)
                            "  · ya invitado" else
                            "")
                    }.toTypedArray()) { _, quien ->
                        val (mi, chat) = elegibles[quien]
                        Thread {
                            // El servidor apunta la invitación en la mesa;
                            // el aviso se manda aparte por el chat elegido.
                            val (_, err) = Mesas.llamar(ctx, "social_mesa_invitar",
                                JSONObject().put("id", id)
                                    .put("cuenta", mi.cuenta))
                            // A server error stops here and no chat message is sent; otherwise the
                            // message counts as delivered only when its result code is 201.
                            val error = err ?: run {
                                val juego = m.optString("juego")
                                val texto = "📨 Te invito a una mesa de " +
                                    (Juegos.ICONOS[juego] ?: "") + " " +
                                    Juegos.nombre(juego) +
                                    " en Partidas Públicas. Entra en Mensajes › 🌍 Partidas Públicas y siéntate (quedan " +
                                    (m.optInt("plazas") - dentro.size) + " sillas)."
                                val r = try {
                                    Social.enviar(ctx, chat.optInt("id"),
                                        Social.Miembro.lista(
                                            chat.optJSONArray("miembros")),
                                        JSONObject().put("t", "texto")
                                            .put("txt", texto))
                                } catch (e: Exception) { null }
                                if (r != null && r.codigo == 201) null else
                                    "Queda invitado, pero no se ha podido mandar el mensaje al chat."
                            }
                            runOnUiThread {
                                if (error != null) aviso("Invitar", error)
                                else {
                                    Toast.makeText(ctx,
                                        "Invitación enviada a " + mi.nombre,
                                        Toast.LENGTH_SHORT).show()
                                    // Refreshes at once so the pending-invite count includes the
                                    // new invitation.
                                    firma = ""
                                    cargar()
                                }
                            }
                        }.start()
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
        }.start()
    }
}
