/*
 * Paints Spanish-deck playing cards onto an Android Canvas from vector primitives alone. pintar is
 * the entry point: it maps the caller's rectangle onto a fixed 60x92 design space, then draws the
 * shadow, either the back or the face (frame, suit cuts, pips or a court figure, corner values)
 * and an optional bottom bar. palo draws one suit symbol around its own origin and is reused by
 * pintar for pips and by figura for the emblem each court figure holds. All methods share the
 * caller's Paint and change its style, color and stroke as they go, so each drawing step sets what
 * it needs first.
 */
package com.zensarex.vaultia

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface

/**
 * Dibujo procedimental en Canvas de las cartas de la baraja española
 * (oros, copas, espadas y bastos), sin imágenes.
 */
object DibujoCarta {

    private const val ORO = 0xFFF4C430.toInt()
    /**
     * Suit colour keyed by the suit character; pintar uses it for the inner frame and the corner
     * numbers, with dark grey for any key not listed here.
     */
    val COLOR = mapOf(
        'o' to 0xFFC99A06.toInt(), // oros
        'c' to 0xFFC62828.toInt(), // copas
        'e' to 0xFF1565C0.toInt(), // espadas
        'b' to 0xFF2E7D32.toInt(), // bastos
    )
    /**
     * Cape and clothing colour of the court figures per suit, deliberately different from COLOR;
     * figura falls back to purple for an unlisted suit.
     */
    private val CAPA = mapOf(
        'o' to 0xFFC62828.toInt(),
        'c' to 0xFF1565C0.toInt(),
        'e' to 0xFF2E7D32.toInt(),
        'b' to 0xFF6A1B9A.toInt(),
    )

    // Puntos por valor (1-7): (x desde borde izq, y desde arriba, escala) en coords de diseño.
    private val PIPS: Map<Int, List<FloatArray>> = mapOf(
        1 to listOf(floatArrayOf(30f, 46f, 2.2f)),
        2 to listOf(floatArrayOf(30f, 24f, 1f), floatArrayOf(30f, 68f, 1f)),
        3 to listOf(floatArrayOf(30f, 20f, 1f), floatArrayOf(30f, 46f, 1f), floatArrayOf(30f, 72f, 1f)),
        4 to listOf(floatArrayOf(19f, 24f, 1f), floatArrayOf(41f, 24f, 1f), floatArrayOf(19f, 68f, 1f), floatArrayOf(41f, 68f, 1f)),
        5 to listOf(floatArrayOf(19f, 22f, 1f), floatArrayOf(41f, 22f, 1f), floatArrayOf(30f, 46f, 1f), floatArrayOf(19f, 70f, 1f), floatArrayOf(41f, 70f, 1f)),
        6 to listOf(floatArrayOf(19f, 20f, 1f), floatArrayOf(41f, 20f, 1f), floatArrayOf(19f, 46f, 1f), floatArrayOf(41f, 46f, 1f), floatArrayOf(19f, 72f, 1f), floatArrayOf(41f, 72f, 1f)),
        7 to listOf(floatArrayOf(19f, 18f, 0.92f), floatArrayOf(41f, 18f, 0.92f), floatArrayOf(30f, 32f, 0.92f), floatArrayOf(19f, 48f, 0.92f), floatArrayOf(41f, 48f, 0.92f), floatArrayOf(19f, 74f, 0.92f), floatArrayOf(41f, 74f, 0.92f)),
    )

    /**
     * Pinta la carta en [l,t,w,h] coordenadas totales. Diseño en coords 60x92.
     * Con [marca]=true pinta una orla verde gruesa.
     * Con [subrayado] ≠ 0 pinta una barra de ese color (ARGB Int) en el borde inferior.
     * Con [sombra]=true pinta una sombra desplazada bajo la carta.
     */
    fun pintar(
        cv: Canvas, p: Paint, carta: String?, dorso: Boolean,
        l: Float, t: Float, w: Float, h: Float,
        marca: Boolean = false, subrayado: Int = 0, sombra: Boolean = true,
    ) {
        // The save here is paired with a restore on both exits (the back branch returns early), so
        // the translate and scale never leak to the caller. For example, w=120 and h=184 give a
        // scale of 2 on both axes.
        cv.save()
        cv.translate(l, t)
        cv.scale(w / 60f, h / 92f)
        p.style = Paint.Style.FILL
        // The shared Paint may carry a path effect or shader from earlier use; clearing them keeps
        // every fill and stroke below plain.
        p.pathEffect = null
        p.shader = null

        // Sombra desplazada bajo la carta
        if (sombra) {
            // The shadow extends to 61x93, slightly beyond the 60x92 design box, so the caller's
            // rectangle needs a little spare room to the right and below.
            p.color = 0x38000000
            cv.drawRoundRect(2.5f, 3f, 61f, 93f, 6f, 6f, p)
        }

        // A null card always shows its back, and in that branch marca and subrayado are ignored.
        if (dorso || carta == null) {
            // Reverso: fondo azul, marco blanco y rombo dorado
            p.color = 0xFF1A3E8C.toInt()
            cv.drawRoundRect(1f, 1f, 59f, 91f, 6f, 6f, p)
            p.style = Paint.Style.STROKE
            p.color = 0xFFFFFFFF.toInt(); p.strokeWidth = 2f
            cv.drawRoundRect(1f, 1f, 59f, 91f, 6f, 6f, p)
            p.color = ORO; p.strokeWidth = 1f
            cv.drawRoundRect(6f, 6f, 54f, 86f, 3f, 3f, p)
            val path = android.graphics.Path().apply {
                moveTo(30f, 18f); lineTo(44f, 46f); lineTo(30f, 74f); lineTo(16f, 46f); close()
            }
            cv.drawPath(path, p)
            cv.drawCircle(30f, 46f, 6f, p)
            cv.restore()
            return
        }

        // Everything after this point depends on the suit character and the numeric value taken
        // from the card string.
        val palo = Baraja.palo(carta)
        val valor = Baraja.valor(carta)
        val col = COLOR[palo] ?: 0xFF333333.toInt()
        val ink = col

        // Cuerpo blanco
        p.color = 0xFFFFFDF6.toInt()
        cv.drawRoundRect(1f, 1f, 59f, 91f, 6f, 6f, p)

        // Orla exterior (verde y gruesa si [marca]) y recuadro interior del color del palo.
        p.style = Paint.Style.STROKE
        p.color = if (marca) 0xFF76FF03.toInt() else 0xFFBDBDBD.toInt()
        p.strokeWidth = if (marca) 4f else 1f
        cv.drawRoundRect(1f, 1f, 59f, 91f, 6f, 6f, p)
        p.color = ink
        p.strokeWidth = 1.6f
        cv.drawRoundRect(5f, 5f, 55f, 87f, 4f, 4f, p)

        // 1) Cortes en los laterales del recuadro: su número identifica el palo
        val n = when (palo) { 'o' -> 0; 'c' -> 1; 'e' -> 2; else -> 3 }
        p.style = Paint.Style.FILL
        p.color = 0xFFFFFDF6.toInt()
        for (i in 1..n) {
            // Cuts are spaced evenly over the 82-unit frame height. For n=2 that gives
            // y=5+41/1.5·1≈32.3 and ≈59.7; for n=3 it gives 25.5, 46 and 66.5.
            val y = 5f + 82f / (n + 1) * i
            // Each 6-unit strip in the body colour covers the 1.6-wide frame stroke at x=5 and
            // x=55, which makes the gap in the frame.
            cv.drawRect(3.6f, y - 3f, 6.4f, y + 3f, p)
            cv.drawRect(53.6f, y - 3f, 56.4f, y + 3f, p)
        }

        // 2) Centro: palos para 1-7, figura para el resto
        if (valor <= 7) {
            // PIPS only has keys 1 to 7, so for values up to 7 the value must lie in that range,
            // or the !! throws. Each entry supplies the centre and scale of one suit symbol.
            for (f in PIPS[valor]!!) palo(cv, p, palo, f[0], f[1], f[2])
        } else {
            // Values above 7 go to figura, which draws the jack for 10, the knight for 11 and the
            // king for anything else.
            figura(cv, p, valor, palo)
        }

        // 3) Valor en esquinas opuestas
        p.color = ink
        // The text Paint settings set here are not reset, so the typeface, size and alignment stay
        // on the caller's Paint after the call.
        p.typeface = android.graphics.Typeface.create(android.graphics.Typeface.SERIF, android.graphics.Typeface.BOLD)
        p.textSize = 10f
        p.textAlign = Paint.Align.CENTER
        // With CENTER alignment, x is the horizontal centre of the number and y is its baseline.
        // The second copy is drawn upright, not rotated.
        cv.drawText(valor.toString(), 9.5f, 15f, p)
        cv.drawText(valor.toString(), 50.5f, 85f, p)

        // 4) Barra inferior opcional
        if (subrayado != 0) {
            p.color = subrayado
            // The bar sits between y=88 and 91, so it overlaps the bottom of the outer frame.
            cv.drawRoundRect(10f, 88f, 50f, 91f, 1.5f, 1.5f, p)
        }
        cv.restore()
    }

    /** Símbolo del palo centrado en (x,y), escalado por k. */
    fun palo(cv: Canvas, p: Paint, palo: Char, x: Float, y: Float, k: Float) {
        cv.save()
        cv.translate(x, y)
        cv.scale(k, k)
        p.style = Paint.Style.FILL
        when (palo) {
            // Copa dorada con banda roja en el borde
            'c' -> {
                val path = android.graphics.Path().apply {
                    // The cup outline is traced clockwise from the upper left rim: a curved bowl,
                    // then the stem and foot, and back up the other side. The same path is reused
                    // for the dark outline.
                    moveTo(-8f, -10f); lineTo(8f, -10f); quadTo(8f, -1f, 2f, 2f)
                    lineTo(2f, 7f); lineTo(5f, 7f); lineTo(5f, 10f); lineTo(-5f, 10f)
                    lineTo(-5f, 7f); lineTo(-2f, 7f); lineTo(-2f, 2f)
                    quadTo(-8f, -1f, -8f, -10f); close()
                }
                p.color = ORO; cv.drawPath(path, p)
                p.color = 0xFFC62828.toInt()
                // The red band covers only the top of the bowl (y from -10 to -5). It is drawn
                // over the gold fill and under the outline.
                val s = android.graphics.Path().apply { moveTo(-8f,-10f); lineTo(8f,-10f); quadTo(7.5f,-6f,6f,-5f); lineTo(-6f,-5f); quadTo(-7.5f,-6f,-8f,-10f); close() }
                cv.drawPath(s, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 1.3f
                p.color = 0xFF8E1B1B.toInt()
                cv.drawPath(path, p)
            }
            // Espada estilizada: hoja + guarda dorada + puño
            'e' -> {
                val path = android.graphics.Path().apply {
                    moveTo(0f, -13f); lineTo(2f, -9f); lineTo(2f, 5f); lineTo(-2f, 5f); lineTo(-2f, -9f); close()
                }
                p.color = 0xFFB0BEC5.toInt(); cv.drawPath(path, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 1f
                p.color = 0xFF37474F.toInt(); cv.drawPath(path, p)
                p.style = Paint.Style.FILL
                p.color = ORO
                // The guard is a thin curved crescent placed where the blade ends at y=5. The grip
                // and pommel follow below it down to y≈14.8.
                val gu = android.graphics.Path().apply { moveTo(-7f,5f); quadTo(0f,2f,7f,5f); lineTo(7f,7f); quadTo(0f,4.5f,-7f,7f); close() }
                cv.drawPath(gu, p)
                p.color = 0xFF1565C0.toInt()
                cv.drawRect(-1.6f, 7f, 1.6f, 12f, p)
                p.color = ORO
                cv.drawCircle(0f, 13f, 1.8f, p)
            }
            // Moneda con anillo y centro rojo
            'o' -> {
                // Drawing order matters: the gold disc first, then the outer and inner rings as
                // strokes, and finally the red centre on top.
                p.color = ORO; cv.drawCircle(0f, 0f, 10f, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 1.6f
                p.color = 0xFF9A6B00.toInt(); cv.drawCircle(0f, 0f, 10f, p)
                p.strokeWidth = 1f; cv.drawCircle(0f, 0f, 6.5f, p)
                p.style = Paint.Style.FILL
                p.color = 0xFFC62828.toInt(); cv.drawCircle(0f, 0f, 2.5f, p)
            }
            // Basto: garrote verde con nudos rojos
            else -> {
                val big = android.graphics.Path().apply { moveTo(-2.5f,12f); lineTo(2.5f,12f); lineTo(4.5f,-9f); quadTo(0f,-14f,-4.5f,-9f); close() }
                p.color = 0xFF8BC34A.toInt()
                cv.drawPath(big, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f
                p.color = 0xFF33691E.toInt(); cv.drawPath(big, p)
                p.style = Paint.Style.FILL
                p.color = 0xFFC62828.toInt()
                cv.drawCircle(-3.5f, -1f, 1.8f, p)
                cv.drawCircle(3.5f, 5f, 1.8f, p)
            }
        }
        // The style is reset to FILL because callers such as figura go on filling right after this
        // call.
        p.style = Paint.Style.FILL
        cv.restore()
    }

    /**
     * Each figure is drawn back to front, so later pieces cover earlier ones. The suit emblem is
     * placed last, through palo, at a small scale.
     */
    private fun figura(cv: Canvas, p: Paint, v: Int, palo: Char) {
        val cara = 0xFFFFE0B2.toInt()
        val borde = 0xFF3E2723.toInt()
        val tela = CAPA[palo] ?: 0xFF6A1B9A.toInt()
        when (v) {
            10 -> { // Sota
                // The jack's face is drawn first and the dark hair band over its top; its clothing
                // and collar are then drawn below it.
                figuraCara(p, cara, cv, 30f, 22f, 7f)
                p.color = 0xFF5D4037.toInt()
                val velo = android.graphics.Path().apply { moveTo(23f,18f); quadTo(30f,10f,37f,18f); lineTo(36f,16f); quadTo(30f,13f,24f,16f); close() }
                cv.drawPath(velo, p)
                val ves = android.graphics.Path().apply { moveTo(21f,30f); lineTo(39f,30f); lineTo(42f,70f); lineTo(18f,70f); close() }
                figuraRelleno(p, cv, tela, ves, borde)
                p.color = ORO
                val cuel = android.graphics.Path().apply { moveTo(26f,30f); lineTo(30f,44f); lineTo(34f,30f); close() }
                cv.drawPath(cuel, p)
                cv.drawRect(22f, 70f, 28f, 82f, p); cv.drawRect(32f, 70f, 38f, 82f, p)
                palo(cv, p, palo, 44f, 50f, 0.7f)
            }
            11 -> { // Caballo
                // The knight's mount is drawn before the rider, so the face and the chest piece in
                // the suit's cape colour sit on top of it.
                val blus = android.graphics.Path().apply { moveTo(12f,56f); quadTo(14f,44f,26f,46f); lineTo(40f,44f); quadTo(48f,40f,50f,32f); lineTo(54f,34f); lineTo(52f,44f); quadTo(50f,52f,44f,56f); lineTo(44f,76f); lineTo(40f,76f); lineTo(39f,60f); lineTo(22f,60f); lineTo(20f,76f); lineTo(16f,76f); close() }
                figuraRelleno(p, cv, 0xFF8D6E63.toInt(), blus, borde)
                figuraCara(p, cara, cv, 28f, 20f, 6f)
                val pecho = android.graphics.Path().apply { moveTo(22f,27f); lineTo(34f,27f); lineTo(36f,46f); lineTo(20f,46f); close() }
                figuraRelleno(p, cv, tela, pecho, borde)
                p.color = ORO
                val mel = android.graphics.Path().apply { moveTo(22f,15f); lineTo(34f,15f); lineTo(33f,12f); lineTo(23f,12f); close() }
                cv.drawPath(mel, p)
                palo(cv, p, palo, 12f, 30f, 0.6f)
            }
            else -> { // Rey
                p.color = ORO
                // The king's crown is drawn before the face so the circle hides the crown's lower
                // edge.
                val pelo = android.graphics.Path().apply { moveTo(22f,14f); lineTo(25f,8f); lineTo(28f,13f); lineTo(30f,7f); lineTo(32f,13f); lineTo(35f,8f); lineTo(38f,14f); close() }
                cv.drawPath(pelo, p)
                figuraCara(p, cara, cv, 30f, 21f, 7f)
                p.color = 0xFFECEFF1.toInt()
                val pecho = android.graphics.Path().apply { moveTo(24f,25f); quadTo(30f,34f,36f,25f); lineTo(35f,30f); quadTo(30f,36f,25f,30f); close() }
                cv.drawPath(pecho, p)
                val capa = android.graphics.Path().apply { moveTo(18f,32f); lineTo(42f,32f); lineTo(45f,78f); lineTo(15f,78f); close() }
                figuraRelleno(p, cv, tela, capa, borde)
                // capa: ribetes dorados
                p.style = Paint.Style.STROKE; p.strokeWidth = 2f
                p.color = ORO
                cv.drawLine(18f, 32f, 22f, 78f, p); cv.drawLine(42f, 32f, 38f, 78f, p)
                p.style = Paint.Style.FILL
                // A cream strip with alpha 0x8C goes down the middle of the cape, letting the cape
                // colour show through.
                p.color = 0x8CFFF8E1.toInt(); val pl = android.graphics.Path().apply { moveTo(26f,32f); lineTo(34f,32f); lineTo(33f,78f); lineTo(27f,78f); close() }; cv.drawPath(pl, p)
                palo(cv, p, palo, 30f, 54f, 0.75f)
            }
        }
    }

    /** Relleno con borde fino de una pieza de la figura. */
    private fun figuraRelleno(p: Paint, cv: Canvas, relleno: Int, path: android.graphics.Path, borde: Int) {
        p.style = Paint.Style.FILL
        p.color = relleno
        cv.drawPath(path, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 0.8f
        p.color = borde
        cv.drawPath(path, p)
        p.style = Paint.Style.FILL
    }

    /**
     * Draws the head as a skin-coloured disc with a thin brown outline, centred at (cx,cy) with
     * radius r in design units, and leaves the Paint in FILL.
     */
    private fun figuraCara(p: Paint, piel: Int, cv: Canvas, cx: Float, cy: Float, r: Float) {
        p.style = Paint.Style.FILL; p.color = piel; cv.drawCircle(cx, cy, r, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = 0.8f; p.color = 0xFF5D4037.toInt(); cv.drawCircle(cx, cy, r, p)
        p.style = Paint.Style.FILL
    }
}
