/*
 * Packs a Burbujas game setup (map, bot count and time limit) into one integer "meta" and decodes
 * it again. The setup can come from a chooser dialog, whose result goes to BurbujasActivity for a
 * solo game; a shared game from Juegos is opened with its stored meta. When a shared game ends,
 * the winner and final ranking are written into its Juegos state. The player's best size and
 * joystick side are kept in private shared preferences. Any meta below 100 is treated as
 * META_NORMAL by every decoder.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** Configuración y marcador del juego de las burbujas 🫧 (la partida se juega en BurbujasActivity) */
object Burbujas {
    const val JUEGO = "burbujas"

    // Meta por defecto: Clásico, 2 bots y 5 minutos; también vale para las metas por debajo de 100.
    const val META_NORMAL = 122

    const val REGLAS = "Burbujas, de 1 a 6 personas (cada una con su imagen en su burbuja) y hasta 6 bots, en tiempo real. Mueve tu burbuja con el joystick (pulgar izquierdo) y cómete los puntos para crecer; cuanto más grande, más lento. Para comerte a otro tienes que ser al menos un 25 % más grande. ✂️ Dividir: te partes en dos y la mitad sale disparada (a los 12 s se vuelven a juntar solos, o al momento con 🧲 Juntar, que sale mientras estás partido). 💧 Soltar: echas un poco de ti, para dar de comer a otro o hacer de cebo. 🌵 Los erizos revientan en trozos a las burbujas grandes. Si te comen, vuelves a salir a los 3 s. Gana quien sea más grande al acabar el tiempo; sin límite, se juega hasta que solo quede uno (o nadie juegue en 10 minutos). Mapas: Clásico, El taller (con una banda de obra donde vas más lento) y Arena (el último minuto y medio el círculo se cierra y fuera de él pierdes tamaño). La partida la lleva la web de Vaultia: solo pasan las posiciones y los tamaños; el chat sigue cifrado."

    /**
     * Index order must match MAPAS_TXT and the 0-2 value that mapa() returns.
     */
    val MAPAS = listOf("🟩  Clásico", "🔩  El taller", "⭕  Arena")
    val MAPAS_TXT = listOf(
        "Rejilla con puntos y erizos",
        "Chapa, tuercas, discos de radial y una banda de obra",
        "El último minuto y medio el círculo se cierra"
    )
    // Tiempo por partida, en minutos (0 = sin límite).
    val TIEMPOS = listOf(3, 5, 8, 0)

    /**
     * Opaque ARGB literals; toInt() is needed because values above 0x7FFFFFFF do not fit an Int
     * literal.
     */
    val COLORES = intArrayOf(
        0xFF1E88E5.toInt(), 0xFFE53935.toInt(), 0xFF00897B.toInt(), 0xFF8E24AA.toInt(),
        0xFFF4511E.toInt(), 0xFFC0CA33.toInt(), 0xFF5E35B1.toInt(), 0xFFFFB300.toInt()
    )

    // La meta guarda el mapa en las centenas (1-3), los bots en las decenas (0-6)
    // y la posición del tiempo en TIEMPOS en las unidades (1-4).

    /** Mapa, bots y tiempo (en minutos) de una meta; por debajo de 100 vale la meta por defecto. */
    fun mapa(meta: Int): Int = ((if (meta < 100) META_NORMAL else meta) / 100 - 1).coerceIn(0, 2)
    /**
     * The tens digit, clamped to 0-6, so a 7, 8 or 9 there still gives 6 bots.
     */
    fun bots(meta: Int): Int = ((if (meta < 100) META_NORMAL else meta) % 100 / 10).coerceIn(0, 6)
    /**
     * The units digit is a 1-based TIEMPOS position: 0 clamps to 3 min, and 5 to 9 clamp to
     * unlimited.
     */
    fun minutos(meta: Int): Int = TIEMPOS[((if (meta < 100) META_NORMAL else meta) % 10 - 1).coerceIn(0, 3)]
    /**
     * Example: meta(2, 3, 8) = 300 + 30 + 3 = 333, which decodes back to Arena, 3 bots, 8 min. A
     * minutes value not in TIEMPOS is encoded as position 1, so it decodes to 3 min. The result is
     * always at least 101 for non-negative inputs.
     */
    fun meta(mapa: Int, bots: Int, minutos: Int): Int =
        (mapa + 1) * 100 + bots * 10 + (TIEMPOS.indexOf(minutos).coerceAtLeast(0) + 1)

    fun tiempoTexto(min: Int) = if (min == 0) "sin límite" else "$min min"

    /** Resumen legible de una meta, p. ej. "Arena · 5 min · 2 bots". */
    fun resumen(meta: Int): String {
        val bots = bots(meta)
        // substring(3) drops the first three UTF-16 chars of the map label before showing it.
        return "${MAPAS[mapa(meta)].substring(3)} · ${tiempoTexto(minutos(meta))} · ${if (bots == 0) "sin bots" else "$bots bots"}"
    }

    /** Diálogo para elegir mapa, tiempo y bots por grupos; al pulsar Seguir llama a listo(meta). */
    fun elegirMeta(a: Activity, listo: (meta: Int) -> Unit) {
        // These starting values match the preselected positions given to grupo below (0, 1 and 2),
        // so pressing Seguir without touching anything yields meta(0, 2, 5) = 122.
        var mapa = 0; var minutos = 5; var bots = 2
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(4)) }
        // El comentario del mapa elegido, vivo bajo su grupo; abajo se avisa de lo del reloj.
        val comMapa = a.texto(MAPAS_TXT[0], 12.5f, MUTE)
        // The lambda updates the captured local and rewrites the map description under the group.
        grupo(col, a, "🗺️ MAPA", MAPAS, 0) { i -> mapa = i; comMapa.text = MAPAS_TXT[i] }
        col.addView(comMapa, a.lp(arriba = 2))
        // En Arena el círculo se cierra con el reloj: una partida sin límite jamás se cierra, y eso hay que decirlo.
        val comTiempo = a.texto("", 12.5f, MUTE)
        grupo(col, a, "⏱️ TIEMPO", TIEMPOS.map { if (it == 0) "♾️ Sin límite" else "$it min" }, 1) { i ->
            minutos = TIEMPOS[i]
            comTiempo.text =
                if (minutos == 0) "Se juega hasta que solo quede uno o nadie juegue en 10 minutos. En Arena, el círculo no se cierra." else ""
        }
        col.addView(comTiempo, a.lp(arriba = 2))
        grupo(col, a, "🤖 BOTS (para que haya más vida)", (0..6).map { if (it == 0) "Ninguno" else "$it" }, 2) { i -> bots = i }
        // Cancelar passes a null listener, so the dialog only closes and listo is never called.
        AlertDialog.Builder(a).setTitle("🫧  Burbujas: ¿cómo la quieres?").setView(col)
            .setPositiveButton("Seguir") { _, _ -> listo(meta(mapa, bots, minutos)) }
            .setNegativeButton("Cancelar", null).show()
    }

    /** Un grupo de etiquetas de las que se elige una; alElegir recibe su posición. */
    private fun grupo(col: LinearLayout, a: Activity, titulo: String, opciones: List<String>, elegida: Int, alElegir: (Int) -> Unit) {
        col.addView(a.texto(titulo, 13f, MUTE, true), a.lp(arriba = 10, abajo = 4))
        // FlowLayout lets the option labels wrap onto several rows.
        val flow = FlowLayout(a)
        val etiquetas = ArrayList<TextView>()
        // Repaints every label on each choice: the selected one gets a filled green background
        // with white text, and the rest get the card style.
        fun marcar(sel: Int) = etiquetas.forEachIndexed { j, e ->
            e.setBackground(a.fondo(if (j == sel) 0xFF2E7D32.toInt() else TARJETA, 16, if (j == sel) 0xFF2E7D32.toInt() else LINEA))
            e.setTextColor(if (j == sel) 0xFFFFFFFF.toInt() else TEXTO)
        }
        opciones.forEachIndexed { i, o ->
            val e = a.texto(o, 14f, TEXTO, true).apply {
                setPadding(a.dp(12), a.dp(7), a.dp(12), a.dp(7))
                // The highlight and the caller's callback both run on each tap, keeping the look
                // and the chosen value in step.
                setOnClickListener { marcar(i); alElegir(i) }
            }
            etiquetas.add(e); flow.addView(e)
        }
        // Paints the initial selection before any tap, since labels are created unstyled.
        marcar(elegida)
        col.addView(flow)
    }

    /** Partida en solitario: sin meta válida (por debajo de 100) primero se elige; luego abre la pantalla de juego. */
    fun solo(a: Activity, meta: Int) {
        // The callback re-enters solo with the chosen meta. meta() returns at least 101, so the
        // second call always goes on to start the activity.
        if (meta < 100) { elegirMeta(a) { solo(a, it) }; return }
        a.startActivity(Intent(a, BurbujasActivity::class.java).putExtra("solo", true).putExtra("meta", meta))
    }

    /** Abre la pantalla de juego con una partida de Juegos. */
    fun abrir(a: Activity, p: JSONObject) {
        // A game without a stored meta falls back to META_NORMAL.
        a.startActivity(
            Intent(a, BurbujasActivity::class.java)
                .putExtra("pid", p.optString("id"))
                .putExtra("conv", p.optInt("conv"))
                .putExtra("jug", Juegos.jugadores(p).toIntArray())
                .putExtra("meta", p.optInt("meta", META_NORMAL))
        )
    }

    /** Cierra una partida que está en juego: guarda el ganador (si no es válido, el jugador siguiente a "yo")
     *  y, si llega, la clasificación final. */
    fun acabar(c: Context, pid: String, gana: Int, rank: JSONArray?) {
        val p = Juegos.partida(pid) ?: return
        // Only a game still in the "juego" phase can be closed, so repeated calls after the end do
        // nothing.
        if (p.optString("fase") != "juego") return
        val n = Juegos.jugadores(p).size
        // An out-of-range winner falls back to the player after "yo": with yo = 1 and 3 players,
        // it is player 2.
        val ganador = if (gana in 0 until n) gana else (p.optInt("yo") + 1) % n
        // Re-parsing the state from its string gives a separate JSONObject, so the edits reach the
        // game only through the put("s", …) below.
        val estado = JSONObject(Juegos.estado(p).toString()).put("fin", ganador).put("turno", -1)
        if (rank != null) estado.put("rank", rank)
        p.put("s", estado).put("fase", "fin")
        Juegos.guardarPartida(c, p)
    }

    /** La clasificación guardada como "nombre tamaño · …", o null si no la hay. */
    fun clasificacion(p: JSONObject): String? {
        val r = Juegos.estado(p).optJSONArray("rank") ?: return null
        val n = Juegos.jugadores(p).size
        // Each rank entry is an [id, size] pair. Entries that are not arrays, or whose id is not a
        // current player, are dropped. Example: [[0,40],[5,10]] with 3 players gives only player
        // 0's name followed by 40.
        return (0 until r.length()).mapNotNull { k ->
            val par = r.optJSONArray(k)
            val id = par?.optInt(0) ?: return@mapNotNull null
            if (id >= n) null else "${Juegos.nombreJugador(p, id)} ${par.optInt(1)}"
        }.joinToString(" · ")
    }

    // ── Preferencias del móvil: récord y de qué lado va el joystick.

    private fun prefs(c: Context) = c.getSharedPreferences("vaultia_burbujas", Context.MODE_PRIVATE)
    fun record(c: Context): Int = prefs(c).getInt("record", 0)
    fun apuntar(c: Context, masa: Int): Boolean {
        // Only a strictly larger size is saved; the return value tells whether a new record was
        // set.
        if (masa <= record(c)) return false
        prefs(c).edit().putInt("record", masa).apply(); return true
    }
    fun zurdo(c: Context): Boolean = prefs(c).getBoolean("zurdo", false)
    /**
     * Flips the stored flag each call, starting from right-handed (false) when nothing is stored.
     */
    fun cambiarLado(c: Context) { prefs(c).edit().putBoolean("zurdo", !zurdo(c)).apply() }
}
