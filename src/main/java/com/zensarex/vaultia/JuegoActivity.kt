/*
 * Draws a figure with Canvas primitives, scaled to t and centred on (cx, cy); a single Paint is
 * restyled between layers, so the drawing order decides what covers what.
 *
 * Below it, the game screen. This file is the shell every game shares: it creates or loads the
 * partida, polls the chat for the other players' messages, sends ours (mandar), shows the header,
 * the challenge, the retire button, the result and the revenge, runs the turn clock (the 60 s skip)
 * and the absence check, and plays the sounds. Each game's board lives in its own file
 * (JuegoParchis.kt, JuegoOca.kt, JuegoFincas.kt, JuegoRosco.kt, JuegoDomino.kt, JuegoBillar.kt,
 * JuegoRaya.kt for tres and cuatro with the shared grid, JuegoFlota.kt) as an extension
 * `fun JuegoActivity.juego(p, s, nueva)` that adds its views to `caja`; a new game is one line in
 * tablero(). Its moves go out with mandar(Juegos.jugar(p, m)) (null = illegal, refused here).
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

fun dibujarOca(cv: Canvas, cx: Float, cy: Float, t: Float) {
    // Shapes use a 10 × 10 grid of units u starting at the corner x0, y0, so t = 100 gives u = 10
    // and a box from cx - 50 to cx + 50.
    val u = t / 10f
    val x0 = cx - 5 * u; val y0 = cy - 5 * u
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    p.color = 0xFFFF8F00.toInt(); p.style = Paint.Style.STROKE
    p.strokeWidth = 0.7f * u; p.strokeCap = Paint.Cap.ROUND
    cv.drawLine(x0 + 4.6f * u, y0 + 7.6f * u, x0 + 4.3f * u, y0 + u * 9.3f, p)
    cv.drawLine(x0 + 6.2f * u, y0 + 7.6f * u, x0 + 6.3f * u, y0 + u * 9.3f, p)
    cv.drawLine(x0 + 3.6f * u, y0 + 9.3f * u, x0 + 4.9f * u, y0 + u * 9.3f, p)
    cv.drawLine(x0 + 5.7f * u, y0 + 9.3f * u, x0 + 7.0f * u, y0 + u * 9.3f, p)
    val cuerpo = RectF(x0 + 2.6f * u, y0 + 4.6f * u, x0 + 8.6f * u, y0 + 8.2f * u)
    // Builds a closed polygon from x, y pairs given in grid units, so pts needs an even count of
    // at least two.
    fun ruta(vararg pts: Float): Path {
        val r = Path(); r.moveTo(x0 + pts[0] * u, y0 + pts[1] * u)
        var i = 2; while (i < pts.size) { r.lineTo(x0 + pts[i] * u, y0 + pts[i + 1] * u); i += 2 }
        r.close(); return r
    }
    val aleta = ruta(7.8f, 5.2f, 9.8f, 4.4f, 8.8f, 6.6f)
    val ala = ruta(2.3f, 1.8f, 3.6f, 1.8f, 4.4f, 5.4f, 3.0f, 5.6f)
    p.style = Paint.Style.STROKE; p.strokeWidth = 0.9f * u; p.color = 0xFF37474F.toInt()
    p.strokeJoin = Paint.Join.ROUND
    // The shapes are stroked first and then filled with the same geometry, which leaves only the
    // outer half of the stroke visible as an outline.
    cv.drawOval(cuerpo, p); cv.drawPath(aleta, p); cv.drawPath(ala, p)
    cv.drawCircle(x0 + 2.9f * u, y0 + 1.9f * u, 1.3f * u, p)
    p.style = Paint.Style.FILL; p.color = 0xFFFFFFFF.toInt()
    cv.drawOval(cuerpo, p); cv.drawPath(aleta, p); cv.drawPath(ala, p)
    cv.drawCircle(x0 + 2.9f * u, y0 + 1.9f * u, 1.3f * u, p)
    p.color = 0xFFCFD8DC.toInt()
    cv.drawOval(RectF(x0 + 4.6f * u, y0 + 5.3f * u, x0 + 7.9f * u, y0 + 7.1f * u), p)
    p.color = 0xFFFF8F00.toInt()
    cv.drawPath(ruta(1.8f, 1.5f, 0.1f, 2.2f, 1.8f, 2.7f), p)
    p.color = 0xFF000000.toInt(); cv.drawCircle(x0 + 2.6f * u, y0 + 1.6f * u, 0.32f * u, p)
}

/**
 * Pantalla de una partida de cualquier juego: reto, jugadas, turnos, ausencias y resultado.
 * Extras: "conv" (Int, -1 contra la máquina), "partida" (id), "aceptarSolo" (Boolean); para una
 * partida nueva, los de abrir: "juego", "cuentas", "par", "meta".
 */
class JuegoActivity : Segura() {
    override val rehacerAlVolver = false

    /** Id de la partida que se muestra. */
    var id: String? = null
    var conv = 0
    /** Reloj de las tiradas animadas (los Runnable de Parchís, Oca y Fincas). */
    val relojDado = Handler(Looper.getMainLooper())
    var tirando = false
    var tirado = false
    /** Movimientos [clave, ficha] ya elegidos en la tirada de Parchís. */
    var elegidos = JSONArray()
    var dadoSel: Int? = null
    var fichaSel = -1
    /** Lo que la parte de cada juego recuerda entre un repintado y otro (un texto a medio escribir, una elección…). */
    val apuntes = HashMap<String, Any>()
    /** Lo que el tablero hace cada segundo con la partida al día (los relojes de ronda); lo pone su parte al pintar. */
    var cadaSegundo: ((JSONObject) -> Unit)? = null
    /** Los de la conversación, con sus llaves (de la última bajada). */
    var miembros: List<Social.Miembro> = emptyList()
    /** El cuerpo de la pantalla: cabecera, tablero y botones. */
    lateinit var caja: LinearLayout
    /** Bajando del chat o mandando algo, en otro hilo. */
    val ocupada get() = cargando || enviando.isNotEmpty()
    private var cargando = false
    private var reloj: TextView? = null
    private var pintado = ""
    private var nPintado = Int.MIN_VALUE
    private var faseAntes = ""
    private var tocaba = false
    private var ultimo = 0L
    private var vivo = false
    private var segundos = 0
    private var saltado = -1
    private var sonado = -1
    private var aceptarSolo = false
    private val ausentes = HashSet<Int>()
    private val abandonados = HashSet<Int>()
    private val enviando = HashSet<String>()
    private val hilo = Handler(Looper.getMainLooper())

    /** De lado: los tableros anchos (la oca en caracol, Fincas 12 × 6, el dominó con los rivales alrededor). */
    val horizontal get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    override fun construir() {
        conv = intent.getIntExtra("conv", 0)
        id = intent.getStringExtra("partida")
        aceptarSolo = intent.getBooleanExtra("aceptarSolo", false)
        val juego = Juegos.partida(id)?.optString("juego") ?: intent.getStringExtra("juego")
        if (juego == null || conv == 0) { finish(); return }
        if (conv < 0) miembros = Maquina.miembros()
        caja = pantalla((Juegos.ICONOS[juego] ?: "🎮") + "  " + Juegos.nombre(juego).substringBefore(" ("),
            onMenu = { menu() })
        if (id == null) crear(juego) else pintar(true)
    }

    override fun onResume() {
        super.onResume(); vivo = true
        if (::caja.isInitialized) { hilo.removeCallbacksAndMessages(null); hilo.post(latido) }
        if (conv < 0) { Maquina.alCambiar = { pintar() }; Maquina.despertar(applicationContext) }
    }

    override fun onPause() {
        super.onPause(); vivo = false; tirando = false
        if (conv < 0) Maquina.alCambiar = null
        hilo.removeCallbacksAndMessages(null); relojDado.removeCallbacksAndMessages(null)
    }

    // ── Una partida nueva ───────────────────────────────────────────────────

    /** Reta a las cuentas del intent (o sigue con el reto que ya hay de ese juego en el chat). */
    private fun crear(juego: String) {
        caja.addView(texto("Preparando la partida…", 15f, MUTE))
        val cuentas = intent.getIntArrayExtra("cuentas") ?: intArrayOf()
        val par = intent.getBooleanExtra("par", false); val meta = intent.getIntExtra("meta", -1)
        Thread {
            val (p, error) = try { nueva(juego, cuentas, par, meta) } catch (e: Exception) { null to "Sin conexión. Vuelve a intentarlo." }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (p == null) return@runOnUiThread aviso("No se puede jugar ahora", error) { finish() }
                id = p.optString("id")
                pintar(true)
                if (error == "" && p.optString("fase") == "reto") mandar(Juegos.mensajeReto(p))
            }
        }.start()
    }

    /** (la partida, null) si sigue una que ya estaba, (la partida, "") si es nueva y falta su reto, o (null, el motivo). */
    private fun nueva(juego: String, cuentas: IntArray, par: Boolean, meta: Int): Pair<JSONObject?, String?> {
        // Quien abrió una mesa pública la vuelve a abrir: sigue su reto, no manda otro.
        Juegos.partidas(conv).firstOrNull { it.optString("juego") == juego && it.optInt("yo") == 0 &&
            it.optString("fase") in setOf("reto", "juego", "colocando") }?.let { return it to null }
        if (conv > 0) Juegos.enPartida()?.let {
            return null to "Estás jugando a ${Juegos.dondeTexto(it)}. Acábala o retírate antes de empezar otra."
        }
        val gente = if (conv < 0) Maquina.miembros()
        else {
            val r = Servidor.llamar(applicationContext, "social_miembros", extra = "&conv=$conv")
            if (r.codigo != 200) return null to r.datos.optString("error", "Sin conexión. Vuelve a intentarlo.")
            Social.Miembro.lista(r.datos.optJSONArray("miembros"))
        }
        val rivales = cuentas.map { c -> gente.firstOrNull { it.cuenta == c } ?: return null to "Alguien ya no está en esta conversación." }
        if (rivales.isEmpty()) return null to "Elige con quién jugar."
        if (conv > 0) miembros = gente
        return Juegos.nueva(applicationContext, conv, juego, rivales, par, meta) to ""
    }

    // ── Pintar ──────────────────────────────────────────────────────────────

    /** Vuelve a montar la pantalla con la partida guardada; sin forzar, solo si ha cambiado y no se está tirando. */
    fun pintar(forzar: Boolean = false) {
        if (isFinishing || !::caja.isInitialized || id == null || (tirando && !forzar)) return
        val p = Juegos.partida(id)
        if (p == null) {
            caja.removeAllViews()
            caja.addView(texto(if (conv > 0) "Cargando la partida…" else "Esta partida ya no está en este móvil.", 15f, MUTE))
            return
        }
        val txt = p.toString()
        if (!forzar && txt == pintado) return
        val fase = p.optString("fase")
        val nueva = nPintado != Int.MIN_VALUE && p.optInt("n") > nPintado
        val toca = Juegos.meToca(p)
        if (toca && !tocaba && faseAntes.isNotEmpty()) sonar("turno")
        if (fase == "fin" && faseAntes == "juego") sonar(if (Juegos.heGanado(p)) "ganar" else "perder")
        pintado = txt; nPintado = p.optInt("n"); faseAntes = fase; tocaba = toca
        if (!toca) tirado = false
        caja.removeAllViews(); cadaSegundo = null
        cabecera(p)
        val s = Juegos.estado(p)
        val listo = p.optString("juego") !in Juegos.AZAR || s.has("sem")
        when (fase) {
            "colocando" -> colocarFlota(p)
            "reto" -> reto(p)
            "juego" -> {
                if (listo) tablero(p, s, nueva)
                else caja.addView(texto("Esperando el número secreto de ${Juegos.nombreJugador(p, 0)} para repartir la suerte…", 15f, MUTE))
                if (Juegos.sigoJugando(p)) retirarse(p)
            }
            else -> { if (fase == "fin" && listo) tablero(p, s, false); resultado(p) }
        }
        relojes()
    }

    /** El tablero de cada juego: su parte vive en JuegoXxx.kt; un juego nuevo es una línea aquí. */
    private fun tablero(p: JSONObject, s: JSONObject, nueva: Boolean) = when (p.optString("juego")) {
        "burbujas" -> if (p.optString("fase") == "juego") { Burbujas.abrir(this, p); finish() } else Burbujas.clasificacion(p)?.let { caja.addView(texto(it, 15f, TEXTO)) }
        "parchis" -> parchis(p, s, nueva)
        "oca" -> oca(p, s, nueva)
        "fincas" -> fincas(p, s, nueva)
        "rosco" -> rosco(p, s)
        "domino" -> domino(p, s, nueva)
        "billar" -> billar(p, s, nueva)
        "tres", "cuatro" -> enRaya(p, s)
        "flota" -> flota(p, s)
        "brisca", "tute" -> brisca(p, s, nueva)
        "chinchon" -> chinchon(p, s, nueva)
        "escoba" -> escoba(p, s, nueva)
        "colores" -> colores(p, s, nueva)
        "dados" -> dados(p, s, nueva)
        "ajedrez" -> ajedrez(p, s)
        "damas" -> damas(p, s)
        "ahorcado" -> ahorcado(p, s)
        "minas" -> minas(p, s)
        "solitario" -> solitario(p, s)
        "dif" -> diferencias(p, s)
        "stop" -> stop(p, s)
        "saber" -> saber(p, s)
        "dibujo" -> dibujo(p, s)
        else -> caja.addView(texto("Esta versión de Vaultia aún no sabe mostrar este juego.", 15f, MUTE))
    }

    private fun cabecera(p: JSONObject) {
        caja.addView(texto(Juegos.estadoTexto(p), 17f, TEXTO, true), lp(abajo = 2))
        caja.addView(texto("Con " + Juegos.rivalesTexto(p), 13.5f, MUTE), lp(abajo = 4))
        for (i in ausentes) caja.addView(texto("💤 ${Juegos.nombreJugador(p, i)} no está en Vaultia ahora mismo", 13.5f, MUTE))
        val rojo = 0xFFB3261E.toInt()
        p.optString("aviso").takeIf { it.isNotEmpty() }?.let { caja.addView(texto(it, 14f, rojo, true), lp(abajo = 4)) }
        p.optString("avisoVersion").takeIf { it.isNotEmpty() }?.let {
            caja.addView(texto("⚠️ $it usa otra versión de los juegos: puede que no veáis lo mismo.", 13.5f, rojo), lp(abajo = 4))
        }
        Juegos.estado(p).optJSONObject("ult")?.takeIf { it.optString("ev").isNotEmpty() }?.let { u ->
            caja.addView(texto(Juegos.nombreJugador(p, u.optInt("j")) + ": " +
                Fincas.conNombres(u.optString("ev")) { Juegos.nombreJugador(p, it) }, 14f, TEXTO), lp(abajo = 4))
        }
        reloj = texto("", 14f, ACENTO, true).apply { visibility = View.GONE }.also { caja.addView(it, lp(abajo = 4)) }
    }

    private fun reto(p: JSONObject) {
        if (p.optInt("yo") == 0) {
            caja.addView(botonClaro("Retirar el reto") {
                confirmar("Retirar el reto", "Nadie podrá aceptarlo ya.", "Retirar") { mandar(Juegos.mensajeRechaza(p)) }
            }, lp(arriba = 12))
            return
        }
        if (p.optBoolean("acepte")) return
        if (p.optString("juego") == "flota") flotaPropia(p)
        caja.addView(crearBoton("✅  Aceptar", 0xFF2E7D32.toInt()) { aceptar(p) }, lp(arriba = 12))
        caja.addView(botonClaro("No, ahora no") { mandar(Juegos.mensajeRechaza(p)) }, lp(arriba = 8))
        if (aceptarSolo) { aceptarSolo = false; relojDado.post { aceptar(p) } }
    }

    private fun aceptar(p: JSONObject) {
        Juegos.enPartida(p.optString("id"))?.let {
            return aviso("Ya estás en una partida", "Estás jugando a ${Juegos.dondeTexto(it)}. Acábala o retírate antes de empezar otra.")
        }
        mandar(Juegos.mensajeAcepta(p))
    }

    private fun retirarse(p: JSONObject) {
        val varios = Juegos.jugadores(p).size > 2 && p.optString("juego") in Juegos.VARIOS
        caja.addView(botonClaro(if (varios) "🏳️  Retirarme" else "🏳️  Rendirme") {
            confirmar(if (varios) "Retirarte" else "Rendirte",
                if (varios) "Los demás seguirán jugando sin ti." else "${Juegos.rivalesTexto(p)} ganará la partida.", "Sí") {
                mandar(Juegos.mensajeRinde(p))
            }
        }, lp(arriba = 16))
    }

    private fun resultado(p: JSONObject) {
        val jug = Juegos.jugadores(p)
        if (p.optString("fase") == "fin" && jug.size == 2) {
            val m = Juegos.caraACara(p.optString("juego"), p.optInt("rival"))
            caja.addView(texto("Entre ${p.optString("rivalNombre")} y tú: ${m.mias} ganadas y ${m.suyas} perdidas de ${m.total}", 14f, MUTE), lp(arriba = 8))
        }
        caja.addView(crearBoton("🔁  Revancha", 0xFF2E7D32.toInt()) {
            abrir(this, conv, p.optString("juego"), null, jug.filter { it != Social.yo }.toIntArray(),
                p.optBoolean("parejas"), if (p.has("rondas")) p.optInt("rondas") else p.optInt("meta", -1))
            finish()
        }, lp(arriba = 12))
        caja.addView(botonClaro("Cerrar") { finish() }, lp(arriba = 8))
    }

    private fun menu() {
        val si = Sonidos.activos(this)
        AlertDialog.Builder(this).setItems(arrayOf(if (si) "🔇  Quitar los sonidos" else "🔊  Poner los sonidos")) { _, _ ->
            Sonidos.poner(this, !si)
        }.show()
    }

    // ── Mandar ──────────────────────────────────────────────────────────────

    /**
     * Manda un mensaje de la partida (null = la jugada no vale y no sale) y, cuando el servidor
     * lo recibe, lo aplica a la copia de este móvil (contra la máquina, Maquina.recibir lo lleva a
     * la copia de cada una y ellas contestan). Uno a la vez por jugada (o por acto).
     */
    fun mandar(m: JSONObject?) {
        if (m == null) {
            tirando = false
            Toast.makeText(this, "Esa jugada no vale", Toast.LENGTH_SHORT).show()
            return pintar(true)
        }
        if (!puedeEscribirAqui()) { tirando = false; return pintar(true) }
        val clave = if (m.optString("a") == "acto") m.toString() else m.optString("p") + ":" + m.optString("a") + ":" + m.optInt("n")
        if (!enviando.add(clave)) return
        val ctx = applicationContext; val gente = miembros
        if (conv < 0) {
            Maquina.recibir(ctx, Social.yo, m)
            enviando.remove(clave); tirando = false
            return pintar(true)
        }
        Thread {
            val r = try { Social.enviar(ctx, conv, gente, m) } catch (e: Exception) { null }
            if (r?.codigo == 201) try { synchronized(Juegos) { Juegos.procesar(ctx, Social.yo, conv, m, gente) } } catch (e: Exception) { Fallos.anotar(e) }
            runOnUiThread {
                enviando.remove(clave); tirando = false
                if (r?.codigo == 401) return@runOnUiThread Sync.expulsar(ctx)
                if (r?.codigo != 201) aviso("No se ha podido enviar", r?.datos?.optString("error")?.ifEmpty { null } ?: "Sin conexión. Vuelve a intentarlo.")
                pintar(true)
            }
        }.start()
    }

    // ── Cada segundo: lo que llega, los relojes y quién sigue ahí ───────────

    private val latido = object : Runnable {
        override fun run() {
            if (isFinishing || !vivo) return
            if (conv > 0 && segundos % 3 == 0) bajar()
            if (conv > 0 && segundos % 20 == 0) presencia()
            segundos++
            relojes()
            hilo.postDelayed(this, 1000)
        }
    }

    /** Baja lo nuevo del chat, lo aplica a las partidas y manda lo que toque solo (el número secreto, un rechazo…). */
    private fun bajar() {
        if (cargando) return
        cargando = true
        val ctx = applicationContext; val desde = ultimo
        Thread {
            val (r, nuevos) = try { Social.bajarMensajes(ctx, conv, desde) } catch (e: Exception) { null to emptyList() }
            if (r?.codigo == 200) try {
                miembros = Social.Miembro.lista(r.datos.optJSONArray("miembros"))
                synchronized(Juegos) {
                    Juegos.procesarLista(ctx, conv, nuevos, miembros)
                    if (Ajustes.licenciaVigente(ctx)) Juegos.enviarPendientes(ctx, conv, miembros)
                }
            } catch (e: Exception) { Fallos.anotar(e) }
            runOnUiThread {
                cargando = false
                if (r?.codigo == 401) return@runOnUiThread Sync.expulsar(ctx)
                nuevos.lastOrNull()?.let { ultimo = it.id }
                pintar()
            }
        }.start()
    }

    /** El reloj del turno: a los 60 s sin jugar, cualquiera de la mesa pasa el turno de quien tarda. */
    private fun relojes() {
        val r = reloj ?: return
        val p = Juegos.partida(id) ?: return
        if (p.optString("fase") != "juego" || tirando) return
        cadaSegundo?.invoke(p)
        val s = Juegos.estado(p)
        val juego = p.optString("juego")
        val turno = s.optInt("turno", -1)
        if (juego !in Juegos.SALTO || conv < 0 || turno < 0 || (juego in Juegos.AZAR && !s.has("sem"))) return
        val n = p.optInt("n")
        val quedan = Juegos.SALTO_SEG - (System.currentTimeMillis() - p.optLong("desde")) / 1000
        val mio = turno == p.optInt("yo")
        r.visibility = View.VISIBLE
        r.text = "⏱ " + (if (mio) "Te quedan" else "A ${Juegos.nombreJugador(p, turno)} le quedan") + " ${quedan.coerceAtLeast(0)} s"
        val marca = n * 2 + (if (quedan <= 0) 1 else 0)
        if (mio && quedan <= 10 && sonado != marca) { sonado = marca; sonar(if (quedan <= 0) "alarma" else "reloj") }
        if (!mio && quedan <= 0 && saltado != n) { saltado = n; mandar(Juegos.mensajeSalto(p, turno)) }
    }

    /** Quien lleva 45 s sin estar en Vaultia sale marcado; a los 3 minutos se le da por ido. */
    private fun presencia() {
        val p = Juegos.partida(id)?.takeIf { it.optString("fase") == "juego" } ?: return
        val ctx = applicationContext
        Thread {
            val (ahora, vistos) = Presencia.consultar(ctx, conv) ?: return@Thread
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                val jug = Juegos.jugadores(p)
                val antes = ausentes.toSet(); ausentes.clear()
                for (i in jug.indices) {
                    if (i == p.optInt("yo")) continue
                    val visto = vistos[jug[i]] ?: continue
                    if (ahora - visto > Presencia.AUSENTE_SEG) ausentes += i
                    if (ahora - visto > Presencia.ESPERA_SEG && abandonados.add(i)) mandar(Juegos.mensajeAbandono(p, i))
                }
                if (ausentes != antes) pintar(true)
            }
        }.start()
    }

    // ── Para las partes de cada juego ───────────────────────────────────────

    fun sonar(nombre: String) = Sonidos.sonar(this, nombre)

    /** El ancho útil de la pantalla, en px. */
    fun ancho() = resources.displayMetrics.widthPixels - dp(32)

    /** Pone un tablero a lo ancho, con su alto en proporción al ancho. */
    fun aLoAncho(v: View, alto: Float = 1f) = caja.addView(v, LinearLayout.LayoutParams(-1, (ancho() * alto).toInt()).apply { bottomMargin = dp(8) })

    /** Los nombres por sitio ("Tú" el mío). */
    fun nombres(p: JSONObject) = Juegos.jugadores(p).indices.map { Juegos.nombreJugador(p, it) }

    /** Las imágenes por sitio, para los tableros que pintan a cada uno. */
    fun avatares(p: JSONObject) = Juegos.jugadores(p).map { c ->
        if (c == Social.yo) Avatar.mio() else miembros.firstOrNull { it.cuenta == c }?.let { Avatar.de(it) } ?: Avatar.Info(c, "", "", 0)
    }

    /** Un botón debajo del tablero. */
    fun boton(texto: String, alPulsar: (View) -> Unit): Button = crearBoton(texto, 0xFF2E7D32.toInt()).apply {
        setOnClickListener { alPulsar(it) }; caja.addView(this, lp(arriba = 6))
    }

    /** Un botón que manda esa jugada. */
    fun jugada(texto: String, m: () -> JSONObject?) = boton(texto) { mandar(m()) }

    companion object {
        /** Abre la partida id o, sin id, reta a [cuentas] a una partida nueva de [juego] en el chat conv (-1 = la máquina). */
        fun abrir(a: Activity, conv: Int, juego: String? = null, id: String? = null,
                  cuentas: IntArray? = null, par: Boolean = false, meta: Int = -1) {
            val i = Intent(a, JuegoActivity::class.java).putExtra("conv", conv)
            if (id != null) i.putExtra("partida", id)
            else i.putExtra("juego", juego).putExtra("cuentas", cuentas).putExtra("par", par).putExtra("meta", meta)
            a.startActivity(i)
        }
    }
}
