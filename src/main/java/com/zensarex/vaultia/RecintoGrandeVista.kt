/*
 * Draws one enclosure through RecintoPintor and turns a lifted finger into the alBrasa, alLimpiar
 * or alDino callback. Nothing is drawn until ponerRecinto supplies the JSON. arrancar starts a
 * loop that repaints every animation frame, and parar ends it after the current frame. Each draw
 * clears and refills the painter's tap zones, so onTouchEvent always checks against what was drawn
 * last.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import org.json.JSONObject

/** Vista grande del recinto: al tocar una brasa, una caca o un dino avisa por alBrasa, alLimpiar o alDino. Pinta con RecintoPintor. */
class RecintoGrandeVista(c: Context, var idx: Int) : View(c) {
    private var r: JSONObject? = null
    private val pin = RecintoPintor(this)
    private val den = resources.displayMetrics.density
    private var corriendo = false
    private var ultMarca = 0L

    var alDino: (serpiente: Int) -> Unit = {}
    var alLimpiar: (ensu: Int, enx: Int) -> Unit = { _, _ -> }
    var alBrasa: (ensu: Int, enx: Int) -> Unit = { _, _ -> }

    fun ponerRecinto(n: JSONObject) { r = n; invalidate() }
    /**
     * ultMarca is reset here so the first frame's step is not measured from an earlier stop.
     */
    fun arrancar() { if (!corriendo) { corriendo = true; ultMarca = SystemClock.elapsedRealtime(); postInvalidateOnAnimation() } }
    fun parar() { corriendo = false }

    override fun onMeasure(wm: Int, hm: Int) {
        // The measure mode is ignored and the height is 66% of the width, so a width of 1000 px
        // gives a height of 660 px.
        val w = MeasureSpec.getSize(wm); setMeasuredDimension(w, (w * 0.66f).toInt())
    }

    override fun onDraw(cv: Canvas) {
        // dt is in seconds and clamped to 0–100 ms, so after a 2 s pause dt is 0.1 and the
        // animation does not jump.
        val ahora = SystemClock.elapsedRealtime(); val dt = ((ahora - ultMarca).coerceIn(0, 100)) / 1000f; ultMarca = ahora
        // Without a recinto the method returns before reposting, so the loop waits until
        // ponerRecinto invalidates the view again.
        val recinto = r ?: return
        pin.limpiarZonas()
        val margen = 6f * den
        pin.pintar(cv, RectF(margen, 12 * den, width - margen, height - margen), idx, recinto, dt, true, true)
        if (corriendo) postInvalidateOnAnimation()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Down and move events return true so the gesture keeps arriving, and only the up event
        // acts. Embers are checked first, then droppings, then dinos.
        if (ev.action != MotionEvent.ACTION_UP) return true
        (pin.brasas.firstOrNull { it.first.contains(ev.x, ev.y) })?.let { alBrasa(it.second, it.third); return true }
        (pin.cacas.firstOrNull { it.first.contains(ev.x, ev.y) })?.let { alLimpiar(it.second, it.third); return true }
        // se busca desde el final de la lista: gana el último dino que contenga el toque
        (pin.dinos.lastOrNull { it.first.contains(ev.x, ev.y) })?.let { alDino(it.second); return true }
        return true
    }
}
