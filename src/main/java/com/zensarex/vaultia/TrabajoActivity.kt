/*
 * Builds the work screen and rebuilds it from scratch through `construir()` after every change:
 * clocking in or out, deleting or adding an entry by hand, or importing. `construir()` creates the
 * rings and the short-ring list `pequenos`, then calls `refrescar`, which reads minutes from
 * `Trabajo` and paints every ring. While the activity is resumed, the `tic` runnable repeats that
 * painting every 30 s without rebuilding views. The day phrase is requested only once per
 * instance. Long-running imports run on a worker thread and report back on the UI thread.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Trabajo.kt, en pantalla: el anillo grande con las horas de hoy, la frase del día,
 *  fichar (grande), los fichajes de hoy como burbujas, los tres anillos pequeños
 *  (hoy/semana/mes) y la lista de trabajos. Un tic de 30 s refresca los anillos. */
class TrabajoActivity : Segura() {

    /**
     * The big ring for today's hours. It is replaced on each `construir()` and painted only by
     * `refrescar`.
     */
    private var anillo: AnilloHoras? = null
    /**
     * Each small ring paired with its start timestamp, its goal in minutes and its label. The list
     * is emptied and refilled on every rebuild, so `refrescar` only paints rings that are on
     * screen.
     */
    private val pequenos = mutableListOf<Pair<AnilloHoras, Triple<Long, Long, String>>>()
    private var frase: TextView? = null
    /**
     * Keeps `pedirFrase` to one call per activity instance even though `construir()` runs again
     * after every change.
     */
    private var fraseCargada = false
    private val reloj = Handler(Looper.getMainLooper())
    private val tic = object : Runnable {
        // Repaints with the latest entry, then posts itself again 30 s later. It only runs between
        // `onResume` and `onPause`.
        override fun run() { refrescar(Trabajo.ultimo()); reloj.postDelayed(this, 30000) }
    }

    override fun construir() {
        val raiz = pantalla(
            "Trabajo", "Fichajes y trabajos hechos",
            conMas = true,
            fab = crearBoton("＋  Apuntar un trabajo hecho", 0xFF00695C.toInt()) {
                if (puedeEscribirAqui()) startActivity(Intent(this, TrabajoEditarActivity::class.java))
            },
        )

        // `dentro` decides the clock button's label and colour. `ultimo` feeds the first painting
        // of the rings.
        val dentro = Trabajo.dentro()
        val ultimo = Trabajo.ultimo()

        // ── RELOJ grande y protagonista, al borde superior ──
        anillo = AnilloHoras(this)
        raiz.addView(centrado(anillo!!), lp(top = 4))
        // Set after `addView` so the ring ends up as a centred 220 dp square.
        anillo!!.layoutParams = FrameLayout.LayoutParams(
            dp(220), dp(220), Gravity.CENTER)
        // ── frase del día con las comillas de adorno ──
        val fraseCaja = FrameLayout(this).apply {
            background = fondo(
                (if (Tema.oscuro) 0xFF15302D else 0xFFE0F2F1).toInt(), 16)
        }
        fraseCaja.addView(texto("\u201C", 44f, 0xFF00695C.toInt(), true).apply {
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
            setPadding(dp(10), 0, 0, 0)
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        fraseCaja.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(46), dp(12),
                dp(16), dp(12))
            frase = texto(Trabajo.frase(this@TrabajoActivity),
                14.5f, (if (Tema.oscuro) 0xFFB2DFDB else 0xFF00463F).toInt())
            frase!!.setLineSpacing(0f, 1.12f)
            addView(frase)
            addView(texto("FRASE DEL DÍA", 11.5f, 0xFF00695C.toInt(), true)
                .apply { setPadding(0, dp(4), 0, 0) })
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        raiz.addView(fraseCaja, lp(top = 10))
        if (!fraseCargada) {
            fraseCargada = true
            // The callback writes to whatever `frase` currently points to. A rebuild before the
            // reply arrives therefore still gets the fetched text, and nothing is written once the
            // activity is finishing.
            Trabajo.pedirFrase(applicationContext) { t -> if (!isFinishing) frase?.text = t }
        }

        // ── FICHAR, grande y protagonista ──
        raiz.addView(crearBoton(if (dentro) "⏹  Fichar la salida" else "▶  Fichar la entrada",
            if (dentro) 0xFFB9531A.toInt() else 0xFF2E7D32.toInt()) {
            // Rebuilding flips the button between entry and exit and adds the new bubble.
            if (puedeEscribirAqui()) { Trabajo.fichar(this); construir() }
        }, lp(top = 12, bottom = 4))

        // ── fichajes de hoy: burbujas con hora; mantén pulsado para borrar ──
        raiz.addView(seccion("Fichajes de hoy"))
        // Keeps entries from `Trabajo.hoy()` onward in the order `fichajes()` returns them.
        // `pausa` relies on that order.
        val hoyF = Trabajo.fichajes()
            .filter { it.optLong("cuando") >= Trabajo.hoy() }
        val burbujas = FlowLayout(this)
        // Una salida con otra entrada más tarde es una pausa; la que no la tiene cierra la jornada.
        fun pausa(f: JSONObject, i: Int): Boolean =
            !f.optBoolean("entrada") && hoyF.drop(i + 1).any { it.optBoolean("entrada") }
        hoyF.forEachIndexed { i, f ->
            val esEntrada = f.optBoolean("entrada")
            val b = burbuja(
                (if (esEntrada) "▶ " else if (pausa(f, i)) "⏸ " else "⏹ ") +
                    hora(f.optLong("cuando")),
                if (esEntrada) 0xFF2E7D32.toInt() else 0xFF607D8B.toInt())
            b.setOnLongClickListener {
                if (puedeEscribirAqui()) confirmar("Borrar el fichaje",
                    "¿Borro la ${if (esEntrada) "entrada" else "salida"} de las ${hora(f.optLong("cuando"))}?",
                    "Borrar") {
                    // Removes the entry by its id from the `items` store, then rebuilds so bubbles
                    // and rings reflect it.
                    Cofre.quitar(this, "items", f.optString("id")); construir()
                }
                // Returning true consumes the long press.
                true
            }
            burbujas.addView(b)
        }
        // Opens the date → time → type chain in `aMano`.
        burbujas.addView(burbuja("＋ a mano", MUTE).apply { setOnClickListener { if (puedeEscribirAqui()) aMano() } })
        raiz.addView(burbujas, lp(bottom = 2))
        raiz.addView(texto(
            if (hoyF.isEmpty()) "Aún no has fichado hoy." else "Mantén pulsado un fichaje para borrarlo.",
            11.5f, MUTE).apply { setPadding(dp(4), 0, 0, dp(8)) })

        // ── anillos pequeños de horas: hoy, semana y mes ──
        val filaAnillos = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = fondo(TARJETA, 16)
            elevation = dp(1).toFloat()
            setPadding(dp(4), dp(10),
                dp(4), dp(10))
        }
        val laborables = Trabajo.laborablesMes()
        // The month goal is in minutes. For example, 21 working days gives 21 × 8 × 60 = 10080
        // minutes, labelled "de 168 h".
        val metaMes = (laborables * 8 * 60).toLong()
        val magnitudes = listOf(
            Triple(Trabajo.hoy(), 480L, "hoy · de 8 h") to 0xFF2E7D32.toInt(),
            Triple(Trabajo.lunes(), 40L * 60, "semana · de 40 h") to 0xFF00695C.toInt(),
            Triple(Trabajo.mes(), metaMes, "mes · de ${metaMes / 60} h") to 0xFF3949AB.toInt(),
        )
        // Without clearing, rings from earlier rebuilds would stay in the list and be painted
        // uselessly.
        pequenos.clear()
        for ((mag, color) in magnitudes) {
            val celda = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            }
            val a = AnilloHoras(this, color, 0.09f, true)
            pequenos += a to mag
            celda.addView(a, LinearLayout.LayoutParams(dp(88), dp(88)))
            celda.addView(texto(mag.third, 12f, MUTE).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(4), 0, 0)
            })
            // Weight 1 with zero width splits the row into three equal cells.
            filaAnillos.addView(celda, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        raiz.addView(filaAnillos, lp(bottom = 8))

        // Must come after `pequenos` is filled, or the small rings would stay empty until the
        // first tick.
        refrescar(ultimo) // pone todos los anillos (grande y pequeños) a sus cifras

        // ── el tiempo para trabajar fuera (si está activo) ──
        if (Tiempo.activo(this)) {
            val cal = Tiempo.guardada(this)
            // Advice is asked for one hour (3,600,000 ms) after `Trabajo.hoy()`. Without a saved
            // forecast or a chosen municipality, a prompt text is shown instead.
            val par = if (cal != null && Tiempo.municipio(this).isNotEmpty()) Tiempo.consejo(this, cal, Trabajo.hoy() + 3600000L)
                else "🌤️ El tiempo para trabajar fuera" to "Elige tu pueblo y verás, hora a hora, si conviene trabajar en la calle."
            raiz.addView(fila(0xFF26A69A.toInt(), "🌤️", par.first, par.second) {
                startActivity(Intent(this, TiempoActivity::class.java))
            })
        }

        // ── trabajos hechos ──
        val trabajos = Trabajo.trabajos()
        raiz.addView(seccion("Trabajos hechos · ${trabajos.size}"))
        if (trabajos.isEmpty()) raiz.addView(texto(
            "Apunta lo que haces con una descripción y fotos: quedan cifrados en tu agenda.",
            13.5f, MUTE).apply { setPadding(dp(4), 0, dp(4), dp(8)) })
        // At most 40 jobs, two cards per row. For example, 5 jobs give rows of 2, 2 and 1.
        for (fila2 in trabajos.take(40).chunked(2)) {
            val linea = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            fila2.forEachIndexed { i, t ->
                val tarj = filaTrabajo(t)
                linea.addView(tarj, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also {
                    // 4 dp on each side of the pair leaves an 8 dp gap between the two cards.
                    if (i == 0) it.marginEnd = dp(4) else it.marginStart = dp(4)
                    it.bottomMargin = dp(8)
                })
            }
            // An empty weighted view keeps a lone last card at half width instead of stretching.
            if (fila2.size == 1) linea.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            raiz.addView(linea)
        }

        // ── acciones de menú: enviar el mes y traer de Picadas ──
        raiz.addView(seccion("Más"))
        raiz.addView(fila(0xFF00695C.toInt(), "📤", "Enviar las horas del mes",
            "Por WhatsApp, correo… (día a día y el total)") {
            // Shares the month summary as plain text through the system chooser.
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, Trabajo.textoMes(Trabajo.mes())),
                "Enviar las horas"))
        })
        // The label changes once an import has been recorded. Repeating it is allowed.
        raiz.addView(fila(0xFF6D4C41.toInt(), "📥",
            if (Trabajo.picadasTraidas(this)) "Volver a traer lo de Picadas" else "Traer mis datos de Picadas",
            "Fichajes, trabajos con fotos y notas (no duplica nada)") { traer() })
    }

    override fun onResume() {
        super.onResume()
        // Removing first prevents a second copy of `tic` when resume happens without a pause in
        // between. The first repaint comes 30 s later.
        reloj.removeCallbacks(tic)
        reloj.postDelayed(tic, 30000)
    }

    override fun onPause() {
        super.onPause()
        // Stops the ticking so no repaints happen while the screen is not visible.
        reloj.removeCallbacks(tic)
    }

    /** Pinta las horas en todos los anillos: el grande con las de hoy y los tres pequeños. */
    private fun refrescar(ultimo: JSONObject?) {
        // Inside only when the latest entry is an entry. A null `ultimo` counts as outside.
        val dentro = ultimo?.optBoolean("entrada") == true

        // Grande → el día.
        val min = Trabajo.minutos(Trabajo.hoy(), Long.MAX_VALUE)
        // `Locale.US` keeps the two-digit minutes in Latin digits whatever the device language.
        anillo?.poner(min / 480f, "${min / 60}:" + "%02d".format(Locale.US, min % 60),
            when {
                dentro -> "Dentro desde las " + hora(ultimo!!.optLong("cuando"))
                min <= 0L -> "Sin fichar hoy"
                else -> "Fuera · hoy " + Trabajo.horas(min)
            },
            if (min > 480) Trabajo.horas(min - 480) + " de más" else "")
        // Las pequeñas → día/semana/mes de horas.
        for ((a, mag) in pequenos) {
            val m = Trabajo.minutos(mag.first, Long.MAX_VALUE)
            // A zero goal, such as a month with no working days, would divide by zero, so progress
            // is drawn as 0.
            a.poner(if (mag.second > 0) m / mag.second.toFloat() else 0f, Trabajo.horasCorto(m), "", "")
        }
    }

    private fun burbuja(t: String, col: Int) = texto(t, 14f, col, true).apply {
        background = fondo(TARJETA, 16, col)
        setPadding(dp(12), dp(7),
            dp(12), dp(7))
    }

    /**
     * Builds one job card with its date and time, up to three lines of text, photo thumbnails and
     * a sketch count. Tapping the card opens the editor with the job's id.
     */
    private fun filaTrabajo(t: JSONObject): View {
        val tarj = tarjeta()
        tarj.addView(texto("${fechaCorta(t.optLong("cuando"))} · ${hora(t.optLong("cuando"))}", 11.5f, MUTE, true))
        tarj.addView(texto(t.optString("texto"), 14f, TEXTO).apply {
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END
        })
        // A job without a `fotos` array is treated as having no photos.
        val fotos = t.optJSONArray("fotos") ?: JSONArray()
        if (fotos.length() > 0) {
            val fila = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(6), 0, 0) }
            // Shows at most three thumbnails. For example, 5 photos give three thumbnails and
            // "+2".
            for (i in 0 until minOf(3, fotos.length())) {
                val iv = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(LINEA) }
                // If no thumbnail comes back, the square keeps the `LINEA` background colour.
                Fotos.mini(this, fotos.getString(i))?.let { iv.setImageBitmap(it) }
                fila.addView(iv, LinearLayout.LayoutParams(dp(40), dp(40)).also { it.marginEnd = dp(4) })
            }
            if (fotos.length() > 3) fila.addView(texto("+${fotos.length() - 3}", 13f, MUTE, true).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(dp(30), dp(40)))
            tarj.addView(fila)
        }
        // Si lleva croquis: cuántos y, si lo hay, el cliente.
        val croquis = t.optJSONArray("croquis")
        if (croquis != null && croquis.length() > 0) {
            val n = croquis.length()
            // An empty client name is dropped, so only the sketch count appears.
            val quien = t.optString("cliente").takeIf { it.isNotEmpty() }
            tarj.addView(texto(
                "✏️ $n croquis" + (quien?.let { " · $it" } ?: ""),
                12f, 0xFF00897B.toInt(), true).apply {
                setPadding(0, dp(4), 0, 0)
            })
        }
        tarj.setOnClickListener {
            startActivity(Intent(this, TrabajoEditarActivity::class.java).putExtra("id", t.optString("id")))
        }
        return tarj
    }

    /**
     * Chains a date picker, then a 24-hour time picker, then an entry/exit choice. The calendar
     * starts at now, takes the chosen date and time with seconds and milliseconds set to zero, and
     * the first item (w == 0) records an entry.
     */
    private fun aMano() {
        val cal = Calendar.getInstance()
        DatePickerDialog(this, { _, a, m, d ->
            cal.set(a, m, d)
            TimePickerDialog(this, { _, h, min ->
                cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, min)
                cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
                AlertDialog.Builder(this)
                    .setTitle("Fichaje del ${fechaHora(cal.timeInMillis)}")
                    .setItems(arrayOf("▶  Entrada", "⏹  Salida")) { _, w ->
                        Trabajo.fichar(this, cal.timeInMillis, w == 0); construir()
                    }.show()
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Asks for confirmation, then shows a progress dialog that cannot be dismissed and runs the
     * import on a separate thread.
     */
    private fun traer(){
        if (!puedeEscribirAqui()) return
        confirmar("Traer mis datos de Picadas",
            "Se bajan de la web tus fichajes, jornadas, trabajos con sus fotos y notas de Picadas, y se guardan cifrados en Vaultia. Lo que ya estaba no se duplica. Picadas no se toca.",
            "Traer") {
            val dlg = AlertDialog.Builder(this)
                .setTitle("📥 Picadas → Vaultia").setMessage("Empezando…")
                .setCancelable(false).show()
            Thread {
                // Each progress step is posted to the UI thread, because the dialog cannot be
                // touched from the worker thread.
                val msg = Trabajo.traerPicadas(this) { paso -> runOnUiThread { dlg.setMessage(paso) } }
                runOnUiThread {
                    // The dialog is closed while the activity still exists. The result notice and
                    // the rebuild only happen if the activity is neither finishing nor destroyed.
                    if (!isDestroyed) dlg.dismiss()
                    if (!isFinishing && !isDestroyed) { aviso("Picadas", msg); construir() }
                }
            }.start()
        }
    }

}
