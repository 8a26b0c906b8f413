/*
 * Draws a cartoon park worker straight onto a Canvas. The job code picks the body colour, skin,
 * hair, headwear and the emoji the worker holds, and unknown codes fall to a shared default.
 * pintar maps every point from a fixed 60 by 81 unit design box through coordX and coordY, which
 * scale it, rest the box's bottom on the ground line and can mirror it horizontally. The three
 * Paint objects are shared by every call and changed step by step, so each drawing step sets its
 * own colour and width first. Parts are painted back to front, so later shapes such as the head
 * and headwear cover earlier ones.
 */
package com.zensarex.vaultia

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Dibuja los trabajadores del parque.
 * bar = naranja con gorra. mec = azul con casco. cui = verde con gorro de cocinero.
 * Todas las coords van en una caja de 60x81 unidades escalada a la altura pedida.
 */
object TrabajadorPintor {

    /**
     * Fill paint reused for every solid shape; its colour is reassigned before each one.
     */
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stroke paint for the legs, arms and smile; round caps give the limbs rounded ends.
     */
    private val linea = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    /**
     * Paint for the tool emoji, centred horizontally on the x passed to drawText; its size is set
     * on each call from the scale.
     */
    private val emo = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Bold white paint for the chest text; its size is also set on each call from the scale.
     */
    private val marca = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = 0xFFFFFFFF.toInt(); isFakeBoldText = true }

    /**
     * Body colour per job; any code other than the three listed gets the last value.
     */
    fun color(of: String): Int = when (of) {
        "bar" -> 0xFFFF7043.toInt()
        "mec" -> 0xFF1E88E5.toInt()
        "cui" -> 0xFF43A047.toInt()
        else -> 0xFF8E24AA.toInt()
    }

    /**
     * Emoji the worker holds, with the same fallback rule as color.
     */
    fun herramienta(of: String): String = when (of) {
        "bar" -> "🧹"
        "mec" -> "🔧"
        "cui" -> "🍖"
        else -> "💰"
    }

    /** Escala la coordenada a la caja del trabajador; espejo si va a la izquierda. */
    private fun coordX(base: Float, izq: Boolean, escala: Float, v: Float): Float =
        if (izq) base + (60f - v) * escala else base + v * escala

    /**
     * Vertical counterpart of coordX with no mirroring: y grows downward from the box top, so base
     * 138, escala 2 and v 20 give 178. With izq set, coordX maps v 14 to the spot where v 46 lands
     * unmirrored.
     */
    private fun coordY(base: Float, escala: Float, v: Float): Float =
        base + v * escala

    /**
     * @param cx centro horizontal del trabajador
     * @param suelo nivel del suelo
     * @param alto altura en píxeles del trabajador, de pies a cabeza
     * @param fase fase de la animación
     * @param accion si está trabajando, agita la herramienta
     * @param izq si mira a la izquierda, se dibuja en espejo
     */
    fun pintar(cv: Canvas, of: String, cx: Float, suelo: Float, alto: Float,
               fase: Float = 0f, accion: Boolean = false, izq: Boolean = false) {
        // Converts design units to pixels: a requested height of 162 px gives 2 px per unit.
        val escala = alto / 81f          // factor de las coords originales
        // 22 + 8 is half the 60-unit width, so the box is centred on cx; with cx 100 and escala 2
        // it spans x 40 to 160.
        val base = cx - (22 + 8) * escala // centrar en el hueco
        // Top of the box, placed so that unit 81 lands on suelo; suelo 300 and escala 2 give y0
        // 138.
        val y0 = suelo - 81f * escala    // la caja de 81 unidades tocando el suelo
        val c = color(of); val piel = piel(of)

        // sombra en el suelo
        pincel.color = 0x2E000000
        // Mirroring swaps which end lies on the left, so the coerce calls keep left below right
        // and the rectangle stays sorted whichever way the figure faces. The same min/max pattern
        // recurs for every rectangle below.
        cv.drawOval(RectF(coordX(base,izq,escala,14f).coerceAtMost(coordX(base,izq,escala,46f)), coordY(y0,escala,76f),
            coordX(base,izq,escala,46f).coerceAtLeast(coordX(base,izq,escala,14f)), coordY(y0,escala,82f)), pincel)

        // las piernas: balancean
        val sw = sin(fase) * 6f
        // sw = sin(fase) * 6 moves each foot up to 6 units; one leg adds it and the other
        // subtracts it, so the legs swing in opposite directions.
        linea.strokeWidth = 7f * escala
        linea.color = 0xFF37474F.toInt()   // gris azulado
        cv.drawLine(coordX(base,izq,escala,25f), coordY(y0,escala,58f), coordX(base,izq,escala,25f + sw), coordY(y0,escala,75f), linea)
        linea.color = 0xFF455A64.toInt()
        cv.drawLine(coordX(base,izq,escala,35f), coordY(y0,escala,58f), coordX(base,izq,escala,35f - sw), coordY(y0,escala,75f), linea)
        // zapatos oscuros marcados
        pincel.color = 0xFF212121.toInt()
        // Each shoe is 12 units wide and shifts by the same sw as its leg, so it stays under the
        // foot.
        cv.drawOval(RectF(min(coordX(base,izq,escala,19f + sw), coordX(base,izq,escala,31f + sw)), coordY(y0,escala,73f), max(coordX(base,izq,escala,19f + sw), coordX(base,izq,escala,31f + sw)), coordY(y0,escala,79f)), pincel)
        cv.drawOval(RectF(min(coordX(base,izq,escala,29f - sw), coordX(base,izq,escala,41f - sw)), coordY(y0,escala,73f), max(coordX(base,izq,escala,29f - sw), coordX(base,izq,escala,41f - sw)), coordY(y0,escala,79f)), pincel)

        // cuerpo
        pincel.color = c
        // The corner radius scales with the figure like every other size.
        val rCuerpo = 7f * escala
        cv.drawRoundRect(RectF(min(coordX(base,izq,escala,16f), coordX(base,izq,escala,44f)), coordY(y0,escala,33f), max(coordX(base,izq,escala,16f), coordX(base,izq,escala,44f)), coordY(y0,escala,60f)), rCuerpo, rCuerpo, pincel)
        // banda clara de contraste
        pincel.color = 0x40FFFFFF
        // Translucent white over the body colour lightens a strip from unit 44 to 52, behind the
        // chest text.
        cv.drawRoundRect(RectF(min(coordX(base,izq,escala,17.5f), coordX(base,izq,escala,42.5f)), coordY(y0,escala,44f),
            max(coordX(base,izq,escala,17.5f), coordX(base,izq,escala,42.5f)), coordY(y0,escala,52f)), 2f * escala, 2f * escala, pincel)
        // ◆ logo en el pecho
        marca.textSize = 5.2f * escala
        // Narrows the glyphs to 92% width so the text fits across the chest.
        marca.textScaleX = 0.92f
        // A baseline at 50.2 puts the text inside the lighter band, and centred alignment makes x
        // 30 its middle.
        cv.drawText("DinoValle", coordX(base,izq,escala,30f), coordY(y0,escala,50.2f), marca)
        pincel.color = 0xFFFFF59D.toInt()
        cv.drawCircle(coordX(base,izq,escala,30f), coordY(y0,escala,55.5f), 1.6f * escala, pincel)

        // brazos
        linea.color = c; linea.strokeWidth = 7f * escala
        // izquierdo: cuelga abajo
        cv.drawLine(coordX(base,izq,escala,17f), coordY(y0,escala,37f), coordX(base,izq,escala,12f), coordY(y0,escala,51f), linea)
        pincel.color = piel
        // The hand sits two units past the arm's lower end.
        cv.drawCircle(coordX(base,izq,escala,12f), coordY(y0,escala,53f), 3.5f * escala, pincel)
        // derecho: levantado trabajando
        val bR = if (accion) 30f + sin(fase * 1.5f) * 3f else 47f
        linea.color = c
        cv.drawLine(coordX(base,izq,escala,43f), coordY(y0,escala,37f), coordX(base,izq,escala,50f), coordY(y0,escala,bR), linea)
        pincel.color = piel
        // The hand sits two units below the wrist end.
        cv.drawCircle(coordX(base,izq,escala,50f), coordY(y0,escala,2f + bR), 3.5f * escala, pincel)

        // herramienta levantada agitándose si trabaja
        emo.textSize = 17f * escala
        // Tilt in degrees. While working it swings between -37 and -13 at the same 1.5 rate as bR,
        // so the arm and tool move together; when idle the tool stays upright.
        val ang = if (accion) -25f + sin(fase * 1.5f) * 12f else 0f
        // save/restore confine the rotation to the tool, so the head and hat drawn afterwards are
        // not tilted.
        cv.save()
        // The pivot is at the raised hand, so the tool turns around the grip.
        cv.rotate(if (izq) -ang else ang, coordX(base,izq,escala,52f), coordY(y0,escala,bR))
        cv.drawText(herramienta(of), coordX(base,izq,escala,54f), coordY(y0,escala,bR + 9f), emo)
        cv.restore()

        // cabeza
        pincel.color = piel
        // The head is drawn after the arms and tool, so it covers them where they overlap.
        cv.drawCircle(coordX(base,izq,escala,30f), coordY(y0,escala,20f), 15f * escala, pincel)

        // cabello
        pincel.color = when (of) { "cui" -> 0xFF6D4C41.toInt(); "mec" -> 0xFF3E2723.toInt(); else -> 0xFF1B1B1B.toInt() }
        // The hair is a closed band: an outer arc over the head from unit 15 to 45, then an inner
        // arc back through y 12. This leaves the face below uncovered.
        val pel = Path()
        pel.moveTo(coordX(base,izq,escala,15f), coordY(y0,escala,19f)); pel.quadTo(coordX(base,izq,escala,16f), coordY(y0,escala,5f), coordX(base,izq,escala,30f), coordY(y0,escala,5f)); pel.quadTo(coordX(base,izq,escala,44f), coordY(y0,escala,5f), coordX(base,izq,escala,45f), coordY(y0,escala,19f))
        pel.quadTo(coordX(base,izq,escala,40f), coordY(y0,escala,12f), coordX(base,izq,escala,30f), coordY(y0,escala,12f))
        pel.quadTo(coordX(base,izq,escala,20f), coordY(y0,escala,12f), coordX(base,izq,escala,15f), coordY(y0,escala,19f))
        pel.close(); cv.drawPath(pel, pincel)

        // ojos y sonrisa
        pincel.color = 0xFF212121.toInt()
        cv.drawCircle(coordX(base,izq,escala,24.5f), coordY(y0,escala,21f), 2.2f * escala, pincel)
        cv.drawCircle(coordX(base,izq,escala,35.5f), coordY(y0,escala,21f), 2.2f * escala, pincel)
        // mejillas
        pincel.color = 0x8CFF8A80.toInt()
        // Translucent pink cheeks; the 0x8C alpha lets the skin show through.
        cv.drawOval(RectF(min(coordX(base,izq,escala,18f), coordX(base,izq,escala,23f)), coordY(y0,escala,24.5f), max(coordX(base,izq,escala,18f), coordX(base,izq,escala,23f)), coordY(y0,escala,27.5f)), pincel)
        cv.drawOval(RectF(min(coordX(base,izq,escala,37f), coordX(base,izq,escala,42f)), coordY(y0,escala,24.5f), max(coordX(base,izq,escala,37f), coordX(base,izq,escala,42f)), coordY(y0,escala,27.5f)), pincel)
        linea.color = 0xFF5D4037.toInt(); linea.strokeWidth = 1.6f * escala
        // The smile is a downward curve from 26 to 34; the control point at y 31 sets its depth.
        val sm = Path(); sm.moveTo(coordX(base,izq,escala,26f), coordY(y0,escala,27f)); sm.quadTo(coordX(base,izq,escala,30f), coordY(y0,escala,31f), coordX(base,izq,escala,34f), coordY(y0,escala,27f))
        cv.drawPath(sm, linea)

        // lo que lleva en la cabeza según el oficio
        if (of == "mec") {
            // casco con ala
            pincel.color = 0xFFFDD835.toInt()
            // A dome from 13 to 47, wider than the hair, followed by a brim strip from 11 to 49
            // drawn over its lower edge.
            val gorro = Path()
            gorro.moveTo(coordX(base,izq,escala,13f), coordY(y0,escala,15f)); gorro.quadTo(coordX(base,izq,escala,14f), coordY(y0,escala,1f), coordX(base,izq,escala,30f), coordY(y0,escala,1f))
            gorro.quadTo(coordX(base,izq,escala,46f), coordY(y0,escala,1f), coordX(base,izq,escala,47f), coordY(y0,escala,15f)); gorro.close()
            cv.drawPath(gorro, pincel)
            pincel.color = 0xFFF9A825.toInt()
            cv.drawRoundRect(RectF(min(coordX(base,izq,escala,11f), coordX(base,izq,escala,49f)), coordY(y0,escala,13.5f), max(coordX(base,izq,escala,11f), coordX(base,izq,escala,49f)), coordY(y0,escala,17f)), 1.7f * escala, 1.7f * escala, pincel)
        } else if (of == "cui") {
            // gorro de cocinero: base, copa y cinta
            pincel.color = 0xFFD7B98E.toInt()
            // A wide oval base spanning 8 to 52 units, broader than the head; copa and its band
            // are drawn over it.
            cv.drawOval(RectF(min(coordX(base,izq,escala,8f), coordX(base,izq,escala,52f)), coordY(y0,escala,6.5f), max(coordX(base,izq,escala,8f), coordX(base,izq,escala,52f)), coordY(y0,escala,15.5f)), pincel)
            pincel.color = 0xFFE6CFA3.toInt()
            val copa = Path()
            copa.moveTo(coordX(base,izq,escala,19f), coordY(y0,escala,11f)); copa.quadTo(coordX(base,izq,escala,20f), coordY(y0,escala,0f), coordX(base,izq,escala,30f), coordY(y0,escala,0f))
            copa.quadTo(coordX(base,izq,escala,40f), coordY(y0,escala,0f), coordX(base,izq,escala,41f), coordY(y0,escala,11f)); copa.close()
            cv.drawPath(copa, pincel)
            pincel.color = 0xFFE53935.toInt()
            cv.drawRect(min(coordX(base,izq,escala,19f), coordX(base,izq,escala,41f)), coordY(y0,escala,8f), max(coordX(base,izq,escala,19f), coordX(base,izq,escala,41f)), coordY(y0,escala,11f), pincel)
        } else if (of == "bar") {
            // gorra con la visera al lado
            pincel.color = c
            // The crown is in the body colour. A visor then juts from unit 40 to 54 on the facing
            // side and mirrors with the rest of the figure.
            val cap = Path()
            cap.moveTo(coordX(base,izq,escala,15f), coordY(y0,escala,14f)); cap.quadTo(coordX(base,izq,escala,16f), coordY(y0,escala,3f), coordX(base,izq,escala,30f), coordY(y0,escala,3f))
            cap.quadTo(coordX(base,izq,escala,44f), coordY(y0,escala,3f), coordX(base,izq,escala,45f), coordY(y0,escala,14f)); cap.close(); cv.drawPath(cap, pincel)
            val viz = Path(); viz.moveTo(coordX(base,izq,escala,40f), coordY(y0,escala,13f)); viz.quadTo(coordX(base,izq,escala,52f), coordY(y0,escala,12f), coordX(base,izq,escala,54f), coordY(y0,escala,15f))
            viz.lineTo(coordX(base,izq,escala,42f), coordY(y0,escala,16f)); viz.close(); cv.drawPath(viz, pincel)
        } else {
            // sombrero: ala + copa + cinta
            pincel.color = 0xFF311B92.toInt()
            // Fallback hat for any other code: the brim first, then a crown rising to -6 above the
            // top of the design box, then a band across it.
            cv.drawRoundRect(RectF(min(coordX(base,izq,escala,17f), coordX(base,izq,escala,43f)), coordY(y0,escala,10f), max(coordX(base,izq,escala,17f), coordX(base,izq,escala,43f)), coordY(y0,escala,14f)), 2f * escala, 2f * escala, pincel)
            pincel.color = 0xFF4527A0.toInt()
            cv.drawRoundRect(RectF(min(coordX(base,izq,escala,21f), coordX(base,izq,escala,39f)), coordY(y0,escala,-6f), max(coordX(base,izq,escala,21f), coordX(base,izq,escala,39f)), coordY(y0,escala,11f)), 2f * escala, 2f * escala, pincel)
            pincel.color = 0xFFFFD54F.toInt()
            cv.drawRect(min(coordX(base,izq,escala,21f), coordX(base,izq,escala,39f)), coordY(y0,escala,5f), max(coordX(base,izq,escala,21f), coordX(base,izq,escala,39f)), coordY(y0,escala,8f), pincel)
        }
    }

    /**
     * Skin tone per job, with the same fallback rule as color.
     */
    private fun piel(of: String) = when (of) {
        "mec" -> 0xFFE0AC69.toInt(); "cui" -> 0xFFF1C27D.toInt(); "bar" -> 0xFF8D5524.toInt(); else -> 0xFFC68642.toInt()
    }
}
