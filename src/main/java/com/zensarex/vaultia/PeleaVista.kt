/*
 * Draws a two-fighter battle scene on every frame: a background, two health bars, two animated
 * creatures painted by DinoDibujo.pintar, a floating hit label and a winner banner. Outside code
 * sets the public fields, and every animation phase comes from the time elapsed since golpeT.
 * Setting golpeT to SystemClock.elapsedRealtime() together with golpe therefore restarts the hit
 * animation.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import org.json.JSONObject
import kotlin.math.sin

/** Vista de Vaultics Battle: mini arena + dinos animados + eventos + resultado. */
class PeleaVista(c: Context) : View(c) {
    var yo: JSONObject? = null
    var el: JSONObject? = null
    /**
     * Index 0 belongs to yo and index 1 to el, in both vida and max.
     */
    var vida = intArrayOf(1, 1)
    var max = intArrayOf(1, 1)
    var golpe = -1   // índice del que ataca
    var texto = ""; var critico = false; var esquiva = false
    var ganador = -1 // 0=yo, 1=el
    /**
     * Holds an elapsedRealtime timestamp in milliseconds, and dt in onDraw is measured from it.
     */
    var golpeT = 0L
    private val d = resources.displayMetrics.density
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val cx = w / 2
        // Fondo
        p.shader = RadialGradient(cx, h * 0.95f, w, intArrayOf(0xFFD7CCC8.toInt(), 0xFF6D4C41.toInt()), null, Shader.TileMode.CLAMP)
        cv.drawRoundRect(RectF(0f, 0f, w, h), 16 * d, 16 * d, p); p.shader = null
        val now = SystemClock.elapsedRealtime(); val dt = now - golpeT
        // Barras de vida (cada una contenida en su mitad, sin solaparse)
        for (i in 0..1) {
            // Each bar keeps an 8dp gap from the centre line, so the two halves never touch.
            val x0 = if (i == 0) 12 * d else cx + 8 * d
            val x1 = if (i == 0) cx - 8 * d else w - 12 * d
            val o = if (i == 0) yo else el
            tp.textSize = 14 * d; tp.color = 0xFFFFFFFF.toInt()
            tp.textAlign = if (i == 0) Paint.Align.LEFT else Paint.Align.RIGHT
            cv.drawText(o?.optString("nombre") ?: "", if (i == 0) x0 else x1, 22 * d, tp)
            p.color = 0x55000000
            cv.drawRoundRect(RectF(x0, 30 * d, x1, 42 * d), 6 * d, 6 * d, p)
            // For example, vida 30 with max 100 gives r = 0.3, which falls between .25 and .5 and
            // draws an orange bar.
            val r = (vida[i].toFloat() / max[i]).coerceIn(0f, 1f)
            p.color = if (r > .5f) 0xFF43A047.toInt() else if (r > .25f) 0xFFFFA000.toInt() else 0xFFE53935.toInt()
            // The left bar is anchored at x0 and the right bar at x1, so both drain toward the
            // centre.
            val rr = if (i == 0) RectF(x0, 30 * d, x0 + (x1 - x0) * r, 42 * d)
                     else RectF(x1 - (x1 - x0) * r, 30 * d, x1, 42 * d)
            cv.drawRoundRect(rr, 6 * d, 6 * d, p)
            tp.textSize = 11 * d
            cv.drawText("${vida[i]} / ${max[i]}", if (i == 0) x0 else x1, 56 * d, tp)
        }
        // Dinos animados: el atacante se proyecta, el golpeado tiembla
        // y un ataque esquivado desplaza al rival hacia un lado.
        tp.textAlign = Paint.Align.CENTER
        val piesY = h - 16 * d; val escala = w * 0.46f
        for (i in 0..1) {
            val o = if (i == 0) yo else el; if (o == null) continue
            var jx = if (i == 0) w * 0.27f else w * 0.73f
            if (golpe == i && dt < 350)   // se proyecta hacia el bando contrario
                // The sine over 0..350 ms rises from 0 to 1 and falls back, so at dt = 175 the
                // attacker is a full 12% of the width toward the rival.
                jx += (if (i == 0) 1 else -1) * sin(dt / 350.0 * Math.PI).toFloat() * w * 0.12f
            if (golpe == 1 - i && dt in 150..600 && !esquiva)   // recibe el impacto
                // sin(dt/25) shakes by ±4dp with a period of about 157 ms, starting at the same
                // 150 ms delay as the impact icon.
                jx += sin(dt / 25.0).toFloat() * 4 * d
            // Ataque esquivado: el rival desplaza el cuerpo hacia un lado para evitarlo
            if (golpe == 1 - i && esquiva && dt < 500)
                // The dodger moves away from the attacker, reaching 6% of the width at dt = 250.
                jx += (if (i == 0) -1 else 1) * sin(dt / 500.0 * Math.PI).toFloat() * w * 0.06f
            // Al acabar el duelo, el derrotado se atenúa
            val vivo = if (ganador < 0 || ganador == i) 1f else 0.35f
            // The layer is drawn at 35% opacity for the loser, and it must be paired with the
            // restore below.
            cv.saveLayerAlpha(0f, 0f, w, h, (vivo * 255).toInt())
            // The frame counter advances every 120 ms and wraps at 1000, and the last argument is
            // true only for the right-hand fighter.
            DinoDibujo.pintar(context, cv, o.optString("esp"), jx, piesY, escala, ((now / 120) % 1000).toFloat(), false, i == 1)
            cv.restore()
        }
        // Texto de golpe / evento
        if (golpe >= 0 && dt < 900 && texto.isNotEmpty()) {
            // The label appears over the side being hit, not over the attacker.
            val tx = if (golpe == 0) w * 0.73f else w * 0.27f
            tp.textSize = (if (critico) 34 else 26) * d
            tp.color = if (esquiva) 0xFFFFFFFF.toInt() else if (critico) 0xFFFFEA00.toInt() else 0xFFFF1744.toInt()
            tp.setShadowLayer(4 * d, 0f, 0f, 0xFF000000.toInt())
            // The label rises 30dp over its 900 ms lifetime.
            cv.drawText(texto, tx, h * 0.35f - dt / 900f * 30 * d, tp)
            tp.clearShadowLayer()
            // Impacto con 150 ms de retraso
            if (!esquiva && dt in 150..500) {
                tp.textSize = 40 * d; cv.drawText("💥", tx, h * 0.62f, tp)
            }
        }
        if (ganador >= 0) {
            tp.textSize = 22 * d; tp.color = 0xFFFFE082.toInt()
            tp.setShadowLayer(4 * d, 0f, 0f, 0xFF000000.toInt())
            val o = if (ganador == 0) yo else el
            cv.drawText("🏆 ¡Gana ${o?.optString("nombre")}!", cx, h * 0.30f, tp)
            tp.clearShadowLayer()
        }
        // Another frame is always requested, so the view keeps redrawing even when nothing is
        // animating.
        postInvalidateOnAnimation()
    }
}
