/*
 * The shared UI kit: theme-aware colours, the builders every screen uses (called on a Context or
 * Activity; UiContexto.kt has the same builders with the Context as first argument), the screen
 * frame pantalla, dialogs, the per-screen security and licence gate, and es-ES date texts from
 * epoch milliseconds. Several parameters are synonyms kept for callers of older helper versions.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// --- Colores (se leen al usarlos: cambian con Tema.oscuro) ----------------------------------
private fun tono(claro: Long, oscuro: Long) = (if (Tema.oscuro) oscuro else claro).toInt()
/**
 * Each colour is a getter, so every read calls tono and follows Tema.oscuro as it is at that
 * moment; a view already painted keeps its old colour until it is built again.
 */
private val FONDO: Int get() = tono(0xFFF1F3F4, 0xFF121412)
val TEXTO: Int get() = tono(0xFF1C1C1C, 0xFFE8EAED)
val MUTE: Int get() = tono(0xFF5F6368, 0xFF9AA0A6)
val TARJETA: Int get() = tono(0xFFFFFFFF, 0xFF1E2320)
val LINEA: Int get() = tono(0xFFDDE3E0, 0xFF3A413D)
val ACENTO: Int get() = tono(0xFF2E7D32, 0xFF81C784)
val VERDE_SUAVE: Int get() = tono(0xFFE8F5E9, 0xFF1B3A20)
val ROJO_SUAVE: Int get() = tono(0xFFFDECEC, 0xFF3D1F1F)
val CHIP_FONDO: Int get() = tono(0xFFE0F2F1, 0xFF15302D)
val CHIP_BORDE: Int get() = tono(0xFF80CBC4, 0xFF26A69A)
val CHIP_TEXTO: Int get() = tono(0xFF00695C, 0xFFB2DFDB)

/** Colores fuertes (se leen con texto blanco encima) para agendas y personas. */
val COLORES_AGENDA = intArrayOf(0xFF2E7D32.toInt(), 0xFF2F6FB0.toInt(), 0xFF7A4FB5.toInt(), 0xFFB9531A.toInt(),
    0xFFAD1457.toInt(), 0xFF00838F.toInt(), 0xFF6D4C41.toInt(), 0xFF455A64.toInt(), 0xFFC62828.toInt(), 0xFF1565C0.toInt())

// --- Piezas ----------------------------------------------------------------------------------
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

/**
 * bold and negrita are synonyms: either one being true makes the text bold.
 */
fun Context.texto(t: String, size: Float = 15f, color: Int = TEXTO, bold: Boolean = false,
                  negrita: Boolean = false): TextView = TextView(this).apply {
    text = t; textSize = size; setTextColor(color)
    if (bold || negrita) typeface = Typeface.DEFAULT_BOLD
}

/** Forma redondeada de un color (radio en dp), con borde fino si se da. */
fun Context.fondo(color: Int, radioDp: Int, borde: Int? = null): GradientDrawable = GradientDrawable().apply {
    // The radius is given in dp and turned into pixels here; the 1 dp stroke is drawn only when a
    // border colour is passed.
    setColor(color); cornerRadius = dp(radioDp).toFloat()
    borde?.let { setStroke(dp(1), it) }
}

/** Ancho completo con márgenes en dp; arriba/abajo llevan varios nombres según la pantalla. */
fun Context.lp(izq: Int = 0, der: Int = 0, arriba: Int = 0, abajo: Int = 0, top: Int = 0, bottom: Int = 0,
               t: Int = 0, b: Int = 0, mt: Int = 0, mb: Int = 0, topDp: Int = 0, bottomDp: Int = 0,
               bot: Int = 0, botDp: Int = 0, vu: Int = 0, marVer: Int = 0, right: Int = 0) =
    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        // All top aliases are added together, and so are all bottom aliases, with vu and marVer
        // counted on both sides; for example arriba = 8 and vu = 4 give a 12 dp top and a 4 dp
        // bottom margin, and right is added to der.
        setMargins(dp(izq), dp(arriba + top + t + mt + topDp + vu + marVer), dp(der + right),
            dp(abajo + bottom + b + mb + bottomDp + bot + botDp + vu + marVer))
    }

fun Context.tarjeta(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = fondo(TARJETA, 16, LINEA); elevation = dp(1).toFloat()
    setPadding(dp(16), dp(14), dp(16), dp(14))
    // The card sets its own params with a 10 dp bottom gap; adding it with other params replaces
    // them.
    layoutParams = lp(abajo = 10)
}

fun Context.seccion(t: String): TextView = texto(t.uppercase(), 12.5f, MUTE, true).apply {
    letterSpacing = 0.04f; setPadding(dp(2), dp(18), dp(2), dp(6))
}

fun Context.crearBoton(texto: String, fondo: Int, alPulsar: () -> Unit = {}): Button = Button(this).apply {
    text = texto; isAllCaps = false; textSize = 15.5f; typeface = Typeface.DEFAULT_BOLD
    // Inside Button.apply the receiver is the Button, which is not a Context, so the Context
    // extension fondo has to be called on the outer receiver.
    background = this@crearBoton.fondo(fondo, 14); stateListAnimator = null
    // Un fondo claro lleva texto oscuro para que se lea.
    setTextColor(if (Color.alpha(fondo) > 0 && Color.luminance(fondo) > 0.5f) 0xFF1C1C1C.toInt() else Color.WHITE)
    // The 48 dp minimum height keeps the button a comfortable touch target however short its text
    // is.
    setPadding(dp(16), dp(12), dp(16), dp(12)); minHeight = dp(48)
    setOnClickListener { alPulsar() }
}

fun Context.botonClaro(texto: String, alPulsar: () -> Unit = {}): Button = Button(this).apply {
    text = texto; isAllCaps = false; textSize = 14.5f; setTextColor(TEXTO)
    background = fondo(TARJETA, 14, LINEA); stateListAnimator = null
    setPadding(dp(14), dp(10), dp(14), dp(10))
    setOnClickListener { alPulsar() }
}

/** Campo de texto: secreto (contraseña), valor inicial (o sugerencia) y líneas (>1 = varias). */
fun Context.campo(pista: String, secreto: Boolean = false, valor: String = "", lineas: Int = 1,
                  buscar: Boolean = false, multi: Boolean = false, numerico: Boolean = false,
                  sugerencia: String? = null): EditText = EditText(this).apply {
    // When both are given, sugerencia becomes the initial text and valor is ignored; the hint
    // always shows pista.
    hint = pista; setText(sugerencia ?: valor); textSize = 15.5f
    setTextColor(TEXTO); setHintTextColor(MUTE)
    background = fondo(TARJETA, 12, LINEA); setPadding(dp(12), dp(10), dp(12), dp(10))
    // The order matters: secreto wins over numerico, and numerico wins over lineas, so a secret
    // field with lineas = 3 is still a single password field.
    inputType = when {
        secreto -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        numerico -> InputType.TYPE_CLASS_NUMBER
        lineas > 1 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }
    // Secret fields are not set to single line here; their password input type is the only thing
    // applied to them.
    if (lineas > 1) { minLines = lineas; gravity = Gravity.TOP or Gravity.START } else if (!secreto) isSingleLine = true
}

/** Bola de color con una letra o un emoji. */
fun Context.bola(color: Int, texto: String, tamDp: Int = 40): TextView = texto(texto, tamDp * 0.42f, Color.WHITE, true).apply {
    // The letter is sized as 0.42 of the diameter in sp, so the default 40 dp ball gets 16.8 sp
    // text.
    gravity = Gravity.CENTER
    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
    layoutParams = LinearLayout.LayoutParams(dp(tamDp), dp(tamDp))
}

/** Fila de lista: bola, título y subtítulo, etiqueta a la derecha; pulsable si hay onClick. */
fun Context.fila(color: Int, inicial: String, titulo: String, subtitulo: String = "", etiqueta: String = "›",
                 sub: String? = null, onClick: (() -> Unit)? = null): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(12), dp(10), dp(12), dp(10)); background = fondo(TARJETA, 14)
    layoutParams = lp(abajo = 6)
    // The ball is added with new params and a 12 dp end margin, which replace the params bola set
    // on it.
    addView(bola(color, inicial, 40), LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(12) })
    val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    col.addView(texto(titulo, 15.5f, TEXTO, true).apply { maxLines = 2 })
    // sub wins over subtitulo when it is not null; an empty result adds no subtitle line.
    val s = sub ?: subtitulo
    if (s.isNotEmpty()) col.addView(texto(s, 13f, MUTE).apply { maxLines = 3 })
    // Weight 1 with zero width makes the text column take all the width left between the ball and
    // the label.
    addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    // The label uses the same colour as the ball; an empty etiqueta leaves it out.
    if (etiqueta.isNotEmpty()) addView(texto(etiqueta, 13.5f, color, true).apply { setPadding(dp(8), 0, 0, 0) })
    if (onClick != null) setOnClickListener { onClick() }
}

/** Chips de una opción (o varias si multiple) sobre el conjunto de claves elegidas. */
fun Context.chips(opciones: List<Pair<String, String>>, elegidos: MutableSet<String>, multiple: Boolean = false,
                  alCambiar: () -> Unit = {}): FlowLayout {
    val caja = FlowLayout(this)
    val vistas = opciones.map { (clave, nombre) -> clave to texto(nombre, 12.5f, TEXTO, true) }
    // Each repaint reads the selection from elegidos, so the caller's set is the only state and
    // every chip always matches it.
    fun pintar() = vistas.forEach { (clave, v) ->
        val si = clave in elegidos
        v.setTextColor(if (si) Color.WHITE else TEXTO)
        v.background = if (si) fondo(0xFF2E7D32.toInt(), 14) else fondo(TARJETA, 14, LINEA)
    }
    vistas.forEach { (clave, v) ->
        v.setPadding(dp(10), dp(5), dp(10), dp(5))
        v.setOnClickListener {
            // In multiple mode a tap toggles the key: remove returns false when the key was
            // absent, so it is then added. In single mode the set is cleared and refilled, so
            // tapping the chosen chip keeps it chosen.
            if (multiple) { if (!elegidos.remove(clave)) elegidos.add(clave) }
            else { elegidos.clear(); elegidos.add(clave) }
            // The chips are repainted before alCambiar runs, so the callback sees both the updated
            // set and the updated chips.
            pintar(); alCambiar()
        }
        caja.addView(v)
    }
    // The first paint shows any keys that the caller placed in elegidos beforehand.
    pintar()
    return caja
}

fun Context.logo(tamDp: Int): ImageView = ImageView(this).apply {
    setImageResource(R.drawable.ic_launcher); scaleType = ImageView.ScaleType.FIT_CENTER
    layoutParams = LinearLayout.LayoutParams(dp(tamDp), dp(tamDp))
}

fun Context.centrado(v: View): FrameLayout = FrameLayout(this).apply {
    // -2 is WRAP_CONTENT, so the view keeps its own size and is centred horizontally.
    addView(v, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL))
}

// --- La pantalla -----------------------------------------------------------------------------
/**
 * Monta la pantalla: cabecera (atrás, título, subtítulo con tag "subtitulo", icono de acción),
 * una vista fija arriba si se da, el cuerpo (con scroll salvo scroll=false) y una vista fija
 * abajo (pie y sus sinónimos). Hace setContentView y devuelve el cuerpo para llenarlo.
 */
fun Activity.pantalla(
    titulo: String, subtitulo: String = "",
    inicio: Boolean = false, onMenu: (() -> Unit)? = null, scroll: Boolean = true,
    pie: View? = null, arriba: View? = null, conMenu: Boolean = false,
    atras: Boolean = true, volver: Boolean = true, conAtras: Boolean = true, editarAtras: Boolean = true,
    iconoVuelta: Boolean = true, goHome: Boolean = false, nav: Boolean = false, conNav: Boolean = false,
    ataja: Boolean = false, menu: Boolean = false, admin: Boolean = false, conCabecera: Boolean = true,
    conMas: Boolean = false, espera: Boolean = false, nuevo: Boolean = false, constrain: Boolean = false,
    desplazable: Boolean? = null, conScroll: Boolean? = null,
    botonAbajo: View? = null, bottomContent: View? = null, footer: View? = null, accionFija: View? = null,
    fab: View? = null, accion: View? = null, boton: View? = null, barra: View? = null,
    trasScroll: (() -> Unit)? = null, accionIcono: (() -> Unit)? = null,
): LinearLayout {
    // This is set first, before any colour below is read, from whether this activity implements
    // SiempreClaro.
    Tema.claroForzado = this is SiempreClaro
    window.statusBarColor = FONDO
    // With ADJUST_RESIZE the keyboard shrinks the window, so the bottom view stays visible above
    // it instead of being covered.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    val raiz = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(FONDO) }
    val cab = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(4), dp(6), dp(8), dp(6))
    }
    fun icono(t: String, f: () -> Unit) = cab.addView(texto(t, 22f, TEXTO).apply {
        gravity = Gravity.CENTER; setOnClickListener { f() }
    }, LinearLayout.LayoutParams(dp(48), dp(48)))
    // The back arrow always finishes the activity.
    icono("←") { finish() }
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    col.addView(texto(titulo, 20f, TEXTO, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    col.addView(texto(subtitulo, 13f, MUTE).apply {
        // The tag lets a screen find this view later and fill in the subtitle; it starts hidden
        // when empty.
        tag = "subtitulo"; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        if (subtitulo.isEmpty()) visibility = View.GONE
    })
    cab.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    (onMenu ?: trasScroll ?: accionIcono)?.let { icono(if (accionIcono != null) "⟳" else "⋮", it) }
    raiz.addView(cab)
    // The top view is added outside the body, so it stays fixed while the body scrolls.
    arriba?.let { raiz.addView(it, lp(izq = 16, der = 16, abajo = 8)) }
    val caja = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(24))
    }
    // Zero height with weight 1 makes the body fill all the space between the header and the
    // bottom view.
    val llenar = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
    // desplazable is checked first, then conScroll, then scroll; isFillViewport lets a short body
    // still stretch to the full height.
    if (desplazable ?: conScroll ?: scroll) raiz.addView(ScrollView(this).apply { isFillViewport = true; addView(caja) }, llenar)
    else raiz.addView(caja, llenar)
    (pie ?: botonAbajo ?: bottomContent ?: footer ?: accionFija ?: fab ?: accion ?: boton ?: barra)?.let { v ->
        if (v is Button) raiz.addView(LinearLayout(this).apply {
            // A Button at the bottom is wrapped with a 1 dp line above it and side margins; any
            // other view is added full width as it is.
            orientation = LinearLayout.VERTICAL; setBackgroundColor(FONDO)
            addView(View(context).apply { setBackgroundColor(LINEA) }, LinearLayout.LayoutParams(-1, dp(1)))
            addView(v, lp(izq = 16, der = 16, arriba = 8, abajo = 12))
        })
        else raiz.addView(v, LinearLayout.LayoutParams(-1, -2))
    }
    // The whole tree is set as the content here, and the returned body is what the caller fills.
    setContentView(raiz)
    return caja
}

// --- Diálogos --------------------------------------------------------------------------------
fun Activity.aviso(titulo: String, mensaje: String?, alCerrar: (() -> Unit)? = null) {
    // No dialog is shown on an activity that is finishing or destroyed, because its window can no
    // longer host one.
    if (isFinishing || isDestroyed) return
    // A null message shows as empty text; alCerrar runs on every dismissal, whether by Vale, Back
    // or a tap outside.
    AlertDialog.Builder(this).setTitle(titulo).setMessage(mensaje ?: "")
        .setPositiveButton("Vale", null).setOnDismissListener { alCerrar?.invoke() }.show()
}

fun Activity.confirmar(titulo: String, mensaje: String, si: String, no: String = "Cancelar", onYes: () -> Unit) {
    if (isFinishing || isDestroyed) return
    // Only the positive button runs onYes; cancelling does nothing.
    AlertDialog.Builder(this).setTitle(titulo).setMessage(mensaje)
        .setPositiveButton(si) { _, _ -> onYes() }.setNegativeButton(no, null).show()
}

// --- Seguridad y licencia --------------------------------------------------------------------
/** Fuera de capturas y de la miniatura de recientes, con el tema (claro/oscuro) aplicado. */
fun Activity.seguro() {
    // FLAG_SECURE keeps the window out of screenshots and the recents thumbnail.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    Tema.aplicar(this)
}

/** Deja escribir solo con la licencia vigente; si no, lo dice y ofrece activarla. */
fun Activity.puedeEscribirAqui(): Boolean {
    // With a valid licence this returns true and shows nothing.
    if (Ajustes.licenciaVigente(this)) return true
    // When the licence is not valid, the dialog is shown only while the activity is alive, but
    // false is returned either way.
    if (!isFinishing && !isDestroyed) AlertDialog.Builder(this).setTitle("Tu prueba ha terminado")
        .setMessage("Puedes ver tus datos, pero para añadir o cambiar algo activa la licencia de Vaultia (pago único).")
        .setPositiveButton("Activar la licencia") { _, _ ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Ajustes.urlComprar(this))))
        }.setNegativeButton("Ahora no", null).show()
    return false
}

// --- Fechas (ms desde 1970, en español) ------------------------------------------------------
private val ES = Locale("es", "ES")
private fun formato(ms: Long, patron: String, anio: String): String {
    // The year is added only when the date's year differs from the current one; both are read in
    // the default time zone.
    val otroAnio = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.YEAR) !=
        Calendar.getInstance().get(Calendar.YEAR)
    // For a day in another year, fechaCorta uses the pattern "EEE d MMM yyyy"; the Spanish locale
    // gives the day and month names.
    return SimpleDateFormat(if (otroAnio) patron + anio else patron, ES).format(Date(ms))
}

/** "17:30" */
fun hora(ms: Long): String = SimpleDateFormat("HH:mm", ES).format(Date(ms))
/** "lun 12 ago" (con el año si no es el actual) */
fun fechaCorta(ms: Long): String = formato(ms, "EEE d MMM", " yyyy")
/** "miércoles, 12 de agosto" (con el año si no es el actual) */
fun fechaLarga(ms: Long): String = formato(ms, "EEEE, d 'de' MMMM", " 'de' yyyy")
/** "lun 12 ago, 17:30" */
fun fechaHora(ms: Long): String = fechaCorta(ms) + ", " + hora(ms)
