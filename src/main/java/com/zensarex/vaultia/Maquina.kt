/*
 * The machine opponents of games with conv -1: their level, seats and accounts, and the
 * player's machine games, kept apart from the Cofre (in the private preferences "vaultia_maquina",
 * loaded by iniciar when the app starts).
 *
 * Each machine is a real peer: it keeps its own copy of the game in its own store (Juegos.comoOtro
 * with its account), with its own seat and secret, exactly as another phone would. recibir is the
 * local hub that stands for the chat: every message (the player's or a machine's) is processed in
 * the player's copy and in every machine's. Right after each one, what the player's phone sends by
 * itself (Juegos.pendiente: the challenger's secret, the fleet's last answer) goes out at once, before
 * anything else the player sends, as in the chat. A short pause later (the machine "thinks"), paso
 * sends one reaction: a machine accepting the challenge, or the move of
 * the machine whose turn it is (MaquinaJugadas: one picker per game). Games where everybody plays
 * at once, and Sabelotodo's buzzer, keep ticking while they last.
 */
package com.zensarex.vaultia

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** Jugar contra la máquina: niveles, máquinas y partidas guardadas. */
object Maquina {
    /** Nombres de los tres niveles, del más fácil al más difícil. */
    val NIVELES: List<String> = listOf("Fácil", "Normal", "Difícil")
    /** Índice en NIVELES del nivel de la partida actual. */
    var nivel = 0
    /** Partidas contra la máquina, por id. */
    val mias: MutableMap<String, JSONObject> = ConcurrentHashMap()
    /** Lo que hace la pantalla de la partida cuando algo cambia (repintar). */
    var alCambiar: (() -> Unit)? = null

    /** Milisegundos que la máquina "piensa" antes de cada mensaje. */
    private const val PIENSA = 1200L
    private val EN_MARCHA = setOf("reto", "colocando", "juego")
    /** La copia de las partidas de cada máquina, por su cuenta (en el orden de sus sitios). */
    private val almacenes = LinkedHashMap<Int, MutableMap<String, JSONObject>>()
    private var app: Context? = null
    private val reloj = Handler(Looper.getMainLooper())
    private var vuelta = 0

    private fun prefs(c: Context) = c.getSharedPreferences("vaultia_maquina", Context.MODE_PRIVATE)

    /** Al arrancar la app: lo guardado de la última vez. */
    fun iniciar(c: Context) {
        app = c.applicationContext
        reloj.removeCallbacksAndMessages(null)
        mias.clear(); almacenes.clear()
        val d = try { JSONObject(prefs(c).getString("datos", null) ?: "{}") } catch (e: Exception) { JSONObject() }
        nivel = d.optInt("nivel")
        fun mapa(o: JSONObject?) = HashMap<String, JSONObject>().also { m -> o?.keys()?.forEach { m[it] = o.getJSONObject(it) } }
        mias.putAll(mapa(d.optJSONObject("mias")))
        val a = d.optJSONObject("almacenes")
        a?.keys()?.forEach { almacenes[it.toInt()] = mapa(a.optJSONObject(it)) }
    }

    fun cambiado() {
        val c = app ?: return
        val a = JSONObject()
        for ((k, m) in almacenes) a.put(k.toString(), JSONObject(m))
        prefs(c).edit().putString("datos", JSONObject().put("nivel", nivel)
            .put("mias", JSONObject(mias)).put("almacenes", a).toString()).apply()
        reloj.post { alCambiar?.invoke() }
    }

    fun preparar(c: Context, maquinas: Int, nivel: Int) {
        olvidar(c)
        mias.clear(); almacenes.clear()
        this.nivel = nivel
        for (i in 0 until maquinas) almacenes[-1 - i] = HashMap()
        cambiado()
    }

    fun cuentas(): IntArray = almacenes.keys.toIntArray()

    /** Las máquinas como miembros de la partida: "🤖 Máquina 1"… */
    fun miembros(): List<Social.Miembro> =
        cuentas().mapIndexed { i, c -> Social.Miembro(c, "", "🤖 Máquina ${i + 1}", "", 0, "") }

    fun aMedias(): JSONObject? = mias.values.filter { it.optString("fase") in EN_MARCHA }.maxByOrNull { it.optLong("creada") }

    fun olvidar(c: Context) {
        reloj.removeCallbacksAndMessages(null)
        val ids = mias.values.filter { it.optString("fase") in EN_MARCHA }.map { it.optString("id") }
        for (id in ids) { mias.remove(id); almacenes.values.forEach { it.remove(id) } }
        app = app ?: c.applicationContext
        cambiado()
    }

    /** Un mensaje de la partida, del jugador (emisor = Social.yo) o de una máquina: llega a todas las copias. */
    fun recibir(c: Context, emisor: Int, m: JSONObject) {
        synchronized(Juegos) {
            val gente = miembros()
            Juegos.procesar(c, emisor, -1, m, gente)
            for ((k, a) in almacenes) Juegos.comoOtro(a, k) { Juegos.procesar(c, emisor, -1, m, gente) }
        }
        cambiado()
        // Lo que el móvil del jugador manda solo (su número secreto…) sale ya, antes que nada suyo, como en el chat.
        Juegos.partida(m.optString("p"))?.let { Juegos.pendiente(it) }?.let { return recibir(c, Social.yo, it) }
        despertar(c)
    }

    /** Que las máquinas miren la partida dentro de un momento (también al volver a ella). */
    fun despertar(c: Context) {
        reloj.removeCallbacksAndMessages(this)
        reloj.postDelayed({ paso(c.applicationContext) }, this, PIENSA)
    }

    /** Manda lo siguiente que toque en la partida actual, si hay algo. */
    private fun paso(c: Context) {
        val p = mias.values.maxByOrNull { it.optLong("creada") } ?: return
        val id = p.optString("id")
        Juegos.pendiente(p)?.let { return recibir(c, Social.yo, it) }
        // Por turnos, en el orden de los sitios; a la vez, cada vez empieza otra máquina.
        val orden = almacenes.entries.toList().let { l -> if (l.isEmpty()) l else (vuelta++ % l.size).let { l.drop(it) + l.take(it) } }
        for ((k, a) in orden) {
            val m = Juegos.comoOtro(a, k) { Juegos.partida(id)?.let { jugada(it) } } ?: continue
            return recibir(c, k, m)
        }
        if ((Juegos.simultaneo(p) || Juegos.pulsador(p)) && p.optString("fase") == "juego") despertar(c)
    }

    /** Lo que manda quien tiene esta copia: lo pendiente, aceptar el reto o su jugada (null si nada). */
    fun jugada(p: JSONObject): JSONObject? {
        Juegos.pendiente(p)?.let { return it }
        if (p.optString("fase") == "reto" && p.optInt("yo") > 0 && !p.optBoolean("acepte")) return Juegos.mensajeAcepta(p)
        if (p.optString("fase") != "juego" || p.optBoolean("retirado")) return null
        val s = Juegos.estado(p)
        if ((p.optString("juego") in Juegos.AZAR && !s.has("sem")) ||
            (!Juegos.meToca(p) && !Juegos.simultaneo(p) && !Juegos.pulsador(p))) return null
        return MaquinaJugadas.elegir(p, s, nivel)
    }
}
