/*
 * Draws the player's face-up hand as a fanned arc and turns a press-and-release on a card into a
 * throw. colocar derives the card size and each card's centre and tilt from the view size and hand
 * count, storing them in sitios. onTouchEvent hit-tests against sitios through cartaEn, tracks the
 * magnified card in lupa, and calls alEchar on release. onDraw paints the arc, then the magnified
 * card and its name on top. Both touch and drawing rebuild the layout when sitios no longer
 * matches the size of mano.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * El abanico de tu mano BOCA ARRIBA: cada carta rotada sobre un arco. Al
 * tocar una carta se asoma ampliada, con su nombre, ARRIBA DE TODO,
 * despejada de las vecinas.
 */
class AbanicoVista(c: Context) : View(c) {

    /** La mano a enseñar, en orden. */
    var mano: List<String> = emptyList()
        set(v) { field = v; lupa = -1; invalidate() }
    /** Tu turno y cuáles (por índice) se pueden echar ahora mismo. */
    var activa: Boolean = false
    /**
     * Indices are positions in mano; activa has no setter of its own, so only a change to mano or
     * validas triggers a redraw here.
     */
    var validas: Set<Int> = emptySet()
        set(v) { field = v; invalidate() }
    /** Soltar sobre una carta echable: arroja esa. */
    var alEchar: ((Int) -> Unit)? = null

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var sitios: List<Sitio> = emptyList()
    /**
     * Reset whenever mano is replaced, so an old index never points into a new hand.
     */
    private var lupa = -1            // índice asomado, o -1 (nada)
    /**
     * Written only by colocar; ch keeps the 92:60 card ratio to cw.
     */
    private var cw = 0f; private var ch = 0f  // tamaño de carta

    private class Sitio(val cx: Float, val cy: Float, val ang: Float)

    init { contentDescription = "Tus cartas" }

    /** Acomoda la mano en un arco: a más cartas, más se montan. */
    private fun colocar() {
        val n = mano.size
        if (n == 0) { sitios = emptyList(); return }
        val anc = width.toFloat(); val alt = height.toFloat()
        // Example: width 1000, height 400, density 2 gives min(120, min(110, 132)) = 110, so ch ≈
        // 168.7.
        cw = min(alt * 0.30f, min(anc * 0.11f, 66f * resources.displayMetrics.density))
        ch = 92f * cw / 60f
        val margen = anc * 0.86f
        // Paso según cuántas: la mano entera cabe en el 86 % del ancho.
        val paso = if (n > 1) min(cw * 0.66f, (margen - cw) / (n - 1)) else 0f
        val ancho = cw + paso * (n - 1)
        // Centre of the first card, so the whole span sits centred in the width.
        val x0 = (anc - ancho) / 2f + cw / 2f
        val mid = (n - 1) / 2f
        // Five cards hit the 5.5° cap; ten give 4.6°, so the total spread stays near 46°.
        val ang = min(5.5f, 46f / n)               // abanico: giro por carta
        val curva = cw * 0.006f
        // Altura base: las cartas de los extremos quedan cerca del borde de abajo.
        val base = alt - ch * 0.5f - mid * mid * curva - ch * 0.08f
        sitios = List(n) { i ->
            val off = i - mid
            // Tilt is proportional to the offset, so cards left of the middle lean the other way.
            Sitio(x0 + i * paso, base + curva * off * off, off * ang)
        }
    }

    /** Índice de la carta bajo (x,y) en pantalla, intersectando contra cada
     *  carta ROTADA (gira al punto a su marco y prueba el rectángulo). Gana la
     *  de ARRIBA: el abanico la pinta última, encima de las de abajo. */
    private fun cartaEn(x: Float, y: Float): Int {
        // Scanned from last to first because later cards are painted over earlier ones.
        for (i in sitios.indices.reversed()) {
            val s = sitios[i]
            // Rotating the touch by −ang undoes the canvas.rotate(ang) used when drawing, leaving
            // an upright rectangle test.
            val a = Math.toRadians(-s.ang.toDouble())
            val dx = x - s.cx; val dy = y - s.cy
            val lx = (dx * cos(a) - dy * sin(a)).toFloat()
            val ly = (dx * sin(a) + dy * cos(a)).toFloat()
            if (abs(lx) <= cw / 2f && abs(ly) <= ch / 2f) return i
        }
        return -1
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (sitios.size != mano.size) colocar()
        val i = cartaEn(e.x, e.y)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false on the press lets the gesture go elsewhere, and this view gets
                // no further events for it.
                if (i < 0) return false            // fuera de la mano: paso
                // Stops a scrolling parent from taking the slide over the cards.
                parent?.requestDisallowInterceptTouchEvent(true)
                lupa = i; invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // Sliding over empty space keeps the last magnified card.
                if (i >= 0 && i != lupa) { lupa = i; invalidate() }
            }
            MotionEvent.ACTION_UP -> {
                val arrastrado = lupa
                lupa = -1; invalidate()
                // Echada por gesto: soltó dentro de la MISMA carta, es tu
                // turno y esa carta se puede echar.
                if (activa && arrastrado >= 0 && i == arrastrado && arrastrado in validas) {
                    alEchar?.invoke(arrastrado)
                }
            }
            MotionEvent.ACTION_CANCEL -> { lupa = -1; invalidate() }
        }
        // Claiming every event that reaches here keeps the move and release events coming.
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = colocar()

    override fun onDraw(cv: Canvas) {
        if (sitios.size != mano.size) colocar()
        // 1º las cartas del arco, de izquierda a derecha.
        for (i in sitios.indices) {
            val echable = activa && i in validas
            val s = sitios[i]
            cv.save()
            cv.rotate(s.ang, s.cx, s.cy)
            // La asomada se levanta un poco sobre el arco.
            val lev = if (i == lupa) ch * 0.12f else 0f
            DibujoCarta.pintar(cv, p, mano[i], false,
                s.cx - cw / 2f, s.cy - ch / 2f - lev, cw, ch, echable)
            // En tu turno, las que no se pueden echar se oscurecen.
            if (activa && i !in validas) {
                // The dark overlay uses the same rectangle, lift included, as the card beneath it.
                p.style = Paint.Style.FILL; p.color = 0x55000000
                cv.drawRoundRect(s.cx - cw / 2f, s.cy - ch / 2f - lev,
                    s.cx + cw / 2f, s.cy + ch / 2f - lev, cw * 0.1f, cw * 0.1f, p)
            }
            cv.restore()
        }
        // 2º la asomada, ENCIMA de todo, despejada: tamaño generoso arriba,
        // su nombre al pie.
        val n = mano.size
        if (lupa in 0 until n) {
            val s = sitios[lupa]
            // With cw 110 and height 400: min(198, 135.7) = 135.7, so the magnified card takes
            // about half the height.
            val tam = min(cw * 1.8f, height * 0.52f * 60f / 92f)
            val th = 92f * tam / 60f
            // Kept 4 px inside both sides and drawn unrotated, above the card's place in the arc.
            val lx = (s.cx - tam / 2f).coerceIn(4f, width - tam - 4f)
            var ly = (s.cy - ch / 2f - th - ch * 0.05f).coerceAtLeast(2f)
            DibujoCarta.pintar(cv, p, mano[lupa], false, lx, ly, tam, th,
                activa && lupa in validas)
            // Drops a leading "el " and capitalises, so the label starts with the card's own name.
            var nom = Baraja.nombre(mano[lupa]).removePrefix("el ")
            nom = nom.replaceFirstChar { it.uppercase() }
            val aviso =
                if (activa && lupa !in validas) " · no se puede echar" else ""
            val txt = nom + aviso
            p.textSize = tam * 0.13f
            p.typeface = Typeface.DEFAULT_BOLD
            p.textAlign = Paint.Align.CENTER
            val anchoTxt = p.measureText(txt) + tam * 0.2f
            val cx = lx + tam / 2f
            // The baseline sits below the magnified card, and the pill around it is sized from the
            // measured text plus padding.
            var y = ly + th + p.textSize * 1.2f
            p.color = 0xEEFFFFFF.toInt()
            cv.drawRoundRect(cx - anchoTxt / 2f, y - p.textSize * 1.05f,
                cx + anchoTxt / 2f, y + p.textSize * 0.35f,
                p.textSize * 0.5f, p.textSize * 0.5f, p)
            p.color = 0xFF1B1B1B.toInt()
            cv.drawText(txt, cx, y, p)
        }
    }
}
