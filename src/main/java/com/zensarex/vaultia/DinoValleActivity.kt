/*
 * Shows the park screen: a top stack with the money bar, a level progress strip and an escape
 * warning, the park view filling the middle, and a row of shortcuts at the bottom. While the
 * activity is resumed, refresco calls cargar about every minute. cargar asks the server for the
 * "ver" state and passes it to pintar, which rebuilds the top stack, updates the subtitle and
 * hands the state to the view. Taps in the view either open other screens or run Dino.hacer
 * actions, and the state those callbacks return goes back through pintar. A summary dialog appears
 * at most once per activity instance, guarded by avisado, and "visto" is sent after it is shown.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.math.max

/** El parque: barra de caja, vista del parque y barra de accesos. */
class DinoValleActivity : Segura() {
    override val rehacerAlVolver = false

    /**
     * Container that pintar empties and refills on every state, so it holds nothing between
     * repaints.
     */
    private var barraCaja: LinearLayout? = null
    private var cabecera: TextView? = null
    private var vista: ParqueVista? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Once set to true, it stays true for the life of the activity, so later refreshes repaint but
     * never show the dialog again.
     */
    private var avisado = false

    /**
     * Reposts itself 60 000 ms after each load. onResume starts it at once and onPause removes the
     * pending run, so polling only happens while the screen is resumed.
     */
    private val refresco = object : Runnable {
        override fun run() { cargar(); handler.postDelayed(this, 60_000) }
    }

    override fun construir() {
        val raiz = pantalla("DinoValle", "Mi parque", false, { ayuda() }, true)
        // Clears the root padding so the bars and the park view reach the screen edges.
        raiz.setPadding(0, 0, 0, 0)

        barraCaja = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        raiz.addView(barraCaja!!, lp())

        // The enclosure type is read from the cached Dino.estado at index i. "mercado" and
        // "gimnasio" open their own screens. Any other value, or a missing one, opens
        // DinoRecintoActivity with the index under the extra "r".
        vista = ParqueVista(this, false).also { v ->
            v.alTocarRecinto = { i ->
                val tipo = Dino.estado?.optJSONArray("recintos")
                    ?.optJSONObject(i)?.optString("tipo")
                if (tipo == "mercado") DinoMercado.abrir(this)
                else if (tipo == "gimnasio") DinoGimnasio.abrir(this)
                else startActivity(Intent(this, DinoRecintoActivity::class.java)
                    .putExtra("r", i))
            }
            v.alNuevoRecinto = { startActivity(Intent(this, DinoConstruirActivity::class.java)) }
            v.alSoldar = { i -> startActivity(Intent(this, DinoSoldarActivity::class.java)
                .putExtra("r", i)) }
            // Sends the enclosure index and the index of the mess to clean, then repaints with the
            // state the callback receives.
            v.alLimpiar = { r, c -> Dino.hacer(this, "limpiar",
                JSONObject().put("recinto", r).put("caca", c)) { pintar(it) } }
            v.alPropina = { id -> Dino.hacer(this, "propina", JSONObject().put("id", id))
                { pintar(it) } }
            v.alPico = { r -> Dino.hacer(this, "recoger_pico",
                JSONObject().put("id", r)) { Sonidos.sonar(this,"comer"); pintar(it) } }
            v.alBuscar = { s -> Dino.hacer(this, "buscar", JSONObject().put("sitio", s),
                true) { pintar(it) } }
            v.alEdificio = { id -> DinoAvenida.ficha(this, id) { pintar(it) } }
            v.alBrasa = { r, p -> Dino.hacer(this, "brasa",
                JSONObject().put("recinto", r).put("id", p)) { pintar(it) } }
        }
        // Height 0 with weight 1 lets the park view take all the space left between the top stack
        // and the bottom bar.
        raiz.addView(vista!!, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Barra de acceso rápido
        val barra = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(Color.WHITE)
            elevation = dp(6).toFloat()
        }
        // Each entry is icon, label and action. The loop below gives each one an equal weight, so
        // they share the bar's width evenly.
        val accesos = listOf(
            Triple("🏗️", "Construir") { startActivity(Intent(this, DinoConstruirActivity::class.java)) },
            Triple("🏛️", "Avenida") { vista?.irAvenida() },
            Triple("👥", "Amigos") { startActivity(Intent(this, DinoAmigosActivity::class.java)) },
        )
        for ((ico, txt, accion) in accesos) {
            barra.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(0, dp(6), 0, dp(6))
                addView(texto(ico, 21f, TEXTO).apply { this.gravity = Gravity.CENTER })
                addView(texto(txt, 11f, MUTE, true)
                    .apply { this.gravity = Gravity.CENTER })
                setOnClickListener { accion() }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        raiz.addView(barra, lp())

        // Paints the cached state right away, if there is one, so the screen is not empty before
        // the first server reply.
        Dino.estado?.let { pintar(it) }
    }

    /**
     * Posting refresco here triggers an immediate load on every resume. The view is started here
     * and stopped in onPause.
     */
    override fun onResume() { super.onResume(); handler.post(refresco); vista?.arrancar() }
    override fun onPause() { super.onPause(); handler.removeCallbacks(refresco); vista?.parar() }

    private fun cargar() {
        Dino.llamar(this, JSONObject().put("a", "ver")) { r, err ->
            if (err != null) { if (Dino.estado == null) aviso("DinoValle", err) { finish() }; return@llamar }
            if (r == null) return@llamar
            // The state comes under "e". A reply without it changes nothing.
            val e = r.optJSONObject("e") ?: return@llamar
            pintar(e)
            val ganado = e.optInt("ganado")
            val aviso = e.optString("aviso")
            // Missing arrays become empty ones, so their texts come out empty and add nothing to
            // the dialog.
            val regalados = e.optJSONArray("picos_regalados") ?: JSONArray()
            val gym = e.optJSONObject("gimnasio")
            val hechos = gym?.optJSONArray("hechos") ?: JSONArray()
            val textoGim = (0 until hechos.length()).joinToString("\n") { "🏋️ ${hechos.optString(it)}" }
            val textoRegalo = if (regalados.length() > 0) {
                val n = if (regalados.length() == 1) "un pico" else "${regalados.length()} picos"
                // distinct lists each giver once while n counts every pick. For example,
                // ["a","a","b"] gives "3 picos: @a, @b".
                val quien = (0 until regalados.length()).map { "@" + regalados.optString(it) }
                    .distinct().joinToString(", ")
                "⛏️ Te han regalado $n: $quien."
            } else ""
            val textoEmp = DinoEmpleoActivity.resumen(e)
            // The repaint above has already run. Only the dialog is skipped after the first time.
            if (avisado) return@llamar
            if (ganado > 0 || aviso.isNotEmpty() || textoRegalo.isNotEmpty()
                    || textoGim.isNotEmpty() || textoEmp.isNotEmpty()) {
                avisado = true
                // Order is earnings, employee summary, alert, gifts, gym. Empty parts are dropped
                // and the rest are separated by a blank line.
                val texto = listOf(
                    if (ganado > 0) "Mientras no estabas, los visitantes han dejado ${Dino.euros(ganado)}." else "",
                    textoEmp, aviso, textoRegalo, textoGim
                ).filter { it.isNotEmpty() }.joinToString("\n\n")
                // The title switches to the alert wording whenever aviso is not empty, even if
                // there are also earnings.
                val b = AlertDialog.Builder(this)
                    .setTitle(if (aviso.isNotEmpty()) "🚨 ¡Atención!" else "💰 ¡Bienvenido!")
                    .setMessage(texto).setPositiveButton("Vale", null)
                val bolsa = e.optJSONObject("emp")?.optJSONObject("bolsa")
                // The collect button is added only when the bag holds a positive "d" or "p".
                if (bolsa != null && (bolsa.optInt("d") > 0 || bolsa.optInt("p") > 0))
                    b.setNeutralButton("💰 Recoger la bolsa") { _, _ ->
                        Dino.hacer(this, "emp_bolsa") { Sonidos.sonar(this,"ganar"); pintar(it) }
                    }
                b.show()
                // Sent right after showing the dialog. Its reply and any error are ignored.
                Dino.llamar(this, JSONObject().put("a", "visto")) { _, _ -> }
            }
        }
    }

    /** Re-pinta con un estado recién recibido. */
    fun pintarEstado(e: JSONObject) = pintar(e)

    /** Etiqueta de nivel con barra de progreso de puntos (XP). */
    private fun barraNivel(e: JSONObject): View {
        // Level defaults to 1. The xp fields default to 0.
        val nivel = e.optInt("nivel", 1)
        val xp = e.optInt("xp"); val desde = e.optInt("xp_desde")
        val hasta = e.optInt("xp_hasta")
        // Also treats an empty or inverted range as the top level, which keeps the division below
        // from using a zero span.
        val maxNivel = nivel >= 30 || hasta <= desde
        // Points still needed, clamped at 0 so overshooting xp never shows a negative amount.
        val lleva = max(0, hasta - xp)
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFFE8F5E9.toInt())
            setPadding(dp(10), 0, dp(10), dp(6))
            addView(texto("Nv $nivel", 13f, Color.WHITE, true).apply {
                background = fondo(0xFFF57F17.toInt(), 10)
                setPadding(dp(9), dp(2), dp(9), dp(2))
            })
            addView(FrameLayout(this@DinoValleActivity).apply {
                // Fraction of the current level done. For example, desde 100, hasta 300 and xp 150
                // give 50/200 = 0.25. It is clamped to 0..1.
                val prop = if (maxNivel) 1f
                    else ((xp - desde).toFloat() / max(1, hasta - desde)).coerceIn(0f, 1f)
                addView(LinearLayout(this@DinoValleActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    background = fondo(0xFFA5D6A7.toInt(), 8)
                    // Clips the dark fill to the rounded shape of the track.
                    clipToOutline = true
                    addView(View(this@DinoValleActivity).apply {
                        background = fondo(0xFF2E7D32.toInt(), 8)
                    }, LinearLayout.LayoutParams(0, MATCH_PARENT, prop.coerceAtLeast(0.001f)))
                    addView(View(this@DinoValleActivity), LinearLayout.LayoutParams(0, MATCH_PARENT,
                        (1f - prop).coerceAtLeast(0.001f)))
                }, FrameLayout.LayoutParams(MATCH_PARENT, dp(16), Gravity.CENTER_VERTICAL))
                // Drawn over the track at the same 16 dp height and centered. The shadow keeps
                // white text readable over both colors.
                addView(texto(
                    if (maxNivel) "¡Nivel máximo!" else "${puntos(xp)} / ${puntos(hasta)} ⭐",
                    10.5f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER
                    setShadowLayer(2f, 0f, 1f, 0x99000000.toInt())
                }, FrameLayout.LayoutParams(MATCH_PARENT, dp(16), Gravity.CENTER_VERTICAL))
            }, LinearLayout.LayoutParams(0, dp(18), 1f).apply {
                setMargins(dp(8), 0, dp(8), 0)
            })
            if (!maxNivel) addView(texto("faltan ${puntos(lleva)}",
                12f, 0xFF1B5E20.toInt(), true))
            // Tapping the strip explains the current progress and lists the point rewards.
            setOnClickListener {
                aviso("⭐ Nivel $nivel" +
                    (if (maxNivel) " (el máximo)" else ""),
                    (if (maxNivel) "Tu parque ya está en el nivel más alto."
                     else "Llevas ${puntos(xp)} puntos. Te faltan ${puntos(lleva)} para el " +
                          "nivel ${nivel + 1} (${puntos(hasta)}).") +
                    "\n\nCómo ganar puntos:\n" +
                    "🐣 Que nazca una cría: +20\n" +
                    "⬆️ Subir de nivel un animal: +10\n" +
                    "🏗️ Construir y mejorar: +10 a +30\n" +
                    "🔧 Reparar una valla: +5\n" +
                    "🧹 Limpiar una caca o 🍖 dar de comer: +1\n" +
                    "🎯 Los objetivos del día y el cofre\n" +
                    "👷 Tus trabajadores también suman con su trabajo.")
            }
        }
    }

    /**
     * Groups thousands with the Spanish locale, then turns any comma into a dot, so 12345 becomes
     * "12.345".
     */
    private fun puntos(n: Int): String =
        String.format(Locale("es", "ES"), "%,d", n).replace(',', '.')

    private fun pintar(e: JSONObject) {
        barraCaja?.let { c ->
            c.removeAllViews()
            // Order inside the stack is the money bar, then the level strip, then the escape
            // warning when present.
            c.addView(Dino.barra(this, e), lp())
            c.addView(barraNivel(e), lp())
            // Fila de acciones a la derecha; solo se añade si tiene algo
            val acciones = LinearLayout(this).apply {
                gravity = Gravity.END; setBackgroundColor(0xFFE8F5E9.toInt())
                setPadding(0, 0, dp(8), dp(5))
            }
            DinoObjetivos.boton(this, e)?.let { acciones.addView(it) }; DinoAdviento.boton(this, e)?.let { acciones.addView(it) }
            if (acciones.childCount > 0) c.addView(acciones, lp())
            val escondidos = e.optJSONArray("escondidos")
            // Joins the name of every hidden animal into a single red warning line. An empty or
            // missing array adds nothing.
            if (escondidos != null && escondidos.length() > 0) {
                val nombres = (0 until escondidos.length())
                    .joinToString(", ") { escondidos.getJSONObject(it).optString("nombre") }
                c.addView(texto("🚨 Se ha escapado $nombres. Toca los arbustos," +
                    " árboles y rocas del jardín para encontrarlo.", 13.5f, Color.WHITE, true)
                    .apply {
                        setBackgroundColor(0xFFB3261E.toInt())
                        setPadding(dp(12), dp(8), dp(12), dp(8))
                    }, lp())
            }
        }
        // The subtitle is found by its "subtitulo" tag under the content view. If no such view
        // exists, nothing is updated.
        findViewById<View>(android.R.id.content)?.findViewWithTag<TextView>("subtitulo")?.text =
            "Mi parque · nivel ${e.optInt("nivel")} · ${Dino.euros(e.optInt("ganancia_h"))}/h"
        // The park view gets the same state last, after the bars are rebuilt.
        vista?.ponerEstado(e)
    }

    /**
     * Fixed help text, opened from the screen header's help action.
     */
    private fun ayuda() = aviso("Cómo se juega",
        "🦴 Excava fósiles en la cantera (con picos que se recargan solos). Con las 5 piezas de una especie, incuba un huevo.\n\n" +
        "🏗️ Mete a cada dino en un recinto con la valla que necesita: una especie por recinto, hasta 3.\n\n" +
        "🚶 Los visitantes pagan la entrada y gastan en las tiendas, aunque no estés jugando (hasta 8 horas). Más estrellas, entrada más cara.\n\n" +
        "🍖 Dales de comer para que estén contentos. 💩 Limpia sus cacas (te pagan por ello). 💰 Recoge las propinas de los visitantes.\n\n" +
        "🚨 Las vallas se gastan y a veces alguno se escapa y se esconde por el jardín: suelda la valla y búscalo.")
}
