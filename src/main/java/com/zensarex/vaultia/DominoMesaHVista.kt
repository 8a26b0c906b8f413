/*
 * Draws a domino table from the JSON game state `s`. The layers go in order: a felt background,
 * then each rival placed by seat relative to `yo` (portrait, name, tile count and a row or column
 * of tile backs), then the tile chain in the space left over. `onDraw` runs everything and picks
 * the chain's margins from which seats are filled. `cadena` asks `filas` for the largest tile side
 * that fits and snakes the rows, ending with a marker and free number at each end. Every helper
 * shares one `Paint` and sets the fields it needs before drawing.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import org.json.JSONObject

/**
 * Mesa horizontal: la cadena de fichas es la pieza central (envuelve en
 * serpentina si la partida es larga); alrededor, cada rival en su sitio
 * (enfrente, izquierda, derecha) con su retrato, contador de fichas
 * (dorso) y marca de turno; abajo, espacio para tu mano.
 */
class DominoMesaHVista(
    c: Context,
    private val s: JSONObject,
    private val yo: Int,
    private val nombres: List<String>,
    private val avatares: List<Avatar.Info>,
    private val pareja: Int,
    private val abajoDp: Int,
) : View(c) {

    /**
     * Shared by every helper, so each one sets its own style, color and text fields; shadow, path
     * effect and fake bold are reset after use so the next drawing does not inherit them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    /**
     * All sizes are written in dp and multiplied by this to get pixels.
     */
    private val density = resources.displayMetrics.density
    private val COLORES = FincasVista.COLORES

    init {
        // Without software rendering, the shadow layer set in `dorsos` on round rects is not drawn
        // by hardware acceleration on older API levels.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // Each tile string is read as two characters, so "35" becomes "3 5"; an empty table gives
        // the "vacía" description.
        val n = Domino.mesa(s).joinToString(", ") { "${it[0]} ${it[1]}" }
        contentDescription = "Mesa de dominó: ${n.ifEmpty { "vacía" }}"
    }

    /** Sitio relativo del jugador j desde mi vista: 2 = enfrente, 1 y 3 = laterales. */
    private fun sitio(j: Int): Int {
        val P = Domino.jugadores(s)
        // Adding P keeps the offset non-negative: with P=4, yo=3 and j=1, (1-3+4)%4=2, so that
        // player sits opposite. With two players the rival is always opposite; with three, offset
        // 1 maps to seat 1 and offset 2 to seat 3.
        val rel = (j - yo + P) % P
        return when (P) {
            2 -> 2
            3 -> if (rel == 1) 1 else 3
            else -> rel
        }
    }

    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()

        // Tapete.
        paint.style = Paint.Style.FILL
        paint.color = 0xFF5D4037.toInt()
        cv.drawRect(0f, 0f, w, h, paint)
        // The gradient fills only the inset rounded rect, leaving a border of the base fill around
        // it; the shader must be cleared afterwards or later fills would use it.
        paint.shader = RadialGradient(w / 2f, h / 2f, maxOf(w, h) * 0.7f,
            0xFF2E7D32.toInt(), 0xFF1B5E20.toInt(), Shader.TileMode.CLAMP)
        val insTap = 9f * density                    // borde de madera
        cv.drawRoundRect(
            RectF(insTap, insTap, w - insTap, h - insTap),
            20f * density, 20f * density, paint
        )
        paint.shader = null

        val P = Domino.jugadores(s)
        val fuera = Domino.fuera(s)
        val turno = s.optInt("turno", -1)
        // These two flags decide how much room the chain gives up at the top and sides.
        val hayFrente = (0 until P).any { it != yo && sitio(it) == 2 }
        val hayLado = (0 until P).any { it != yo && sitio(it) != 2 }

        // Rivales en sus sitios.
        for (j in 0 until P) {
            if (j == yo) continue
            val n = Domino.mano(s, j).size
            when (sitio(j)) {
                1 -> {                                              // derecha
                    val x = w - 46f * density
                    val y = h * 0.24f
                    jugador(cv, j, x, y, turno == j, j in fuera, n)
                    dorsos(cv, x - 13f * density, y + 52f * density, n, true, COLORES[j % 4])
                }
                2 -> {                                              // enfrente
                    val x = w / 2f - 70f * density
                    val y = 30f * density
                    jugador(cv, j, x, y, turno == j, j in fuera, n)
                    dorsos(cv, w / 2f - 20f * density, 18f * density, n, false, COLORES[j % 4])
                }
                else -> {                                           // izquierda
                    val x = 46f * density
                    val y = h * 0.24f
                    jugador(cv, j, x, y, turno == j, j in fuera, n)
                    dorsos(cv, x - 13f * density, y + 52f * density, n, true, COLORES[j % 4])
                }
            }
        }

        // Cadena central, dejando sitio a los rivales.
        val cMargenX = (if (hayLado) 92f else 24f) * density
        cadena(
            cv, cMargenX,
            (if (hayFrente) 70f else 22f) * density,
            w - cMargenX,
            h - abajoDp * density - 8f * density
        )
    }

    /** Retrato + nombre + nº de fichas de un rival. */
    private fun jugador(
        cv: Canvas,
        j: Int,
        cx: Float,
        cy: Float,
        toca: Boolean,
        fuera: Boolean,
        cuantas: Int
    ) {
        val r = 15f * density
        // With no avatar at index j, no portrait is drawn but the name and count still are;
        // `invalidate` is passed as a callback so the view can redraw when it is called.
        avatares.getOrNull(j)?.let { a ->
            Avatar.pintar(
                cv, paint, cx, cy, r, a,
                Avatar.foto(context, a) { invalidate() }, COLORES[j % 4]
            )
        }
        // A ring 4dp outside the portrait marks whose turn it is.
        if (toca) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f * density
            paint.color = 0xFFFFEB3B.toInt()
            cv.drawCircle(cx, cy, r + 4f * density, paint)
            paint.style = Paint.Style.FILL
        }
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true
        paint.textSize = 12f * density
        paint.color = if (toca) 0xFFFFEB3B.toInt() else 0xFFFFFFFF.toInt()
        // A missing name becomes empty text; the partner gets the handshake mark appended.
        val nombre = (nombres.getOrElse(j) { "" }) + if (j == pareja) " 🤝" else ""
        cv.drawText(nombre, cx, cy + r + 14f * density, paint)
        paint.isFakeBoldText = false
        paint.textSize = 11f * density
        paint.color = 0xD9FFFFFF.toInt()
        // A player who is out shows "fuera" instead of a count.
        cv.drawText(
            if (fuera) "fuera" else if (cuantas == 1) "1 ficha" else "$cuantas fichas",
            cx, cy + r + 27f * density, paint
        )
    }

    /** Dorsos de las fichas (hasta 7 dibujados, "+N" si hay más). */
    private fun dorsos(
        cv: Canvas, x: Float, y: Float, n: Int, vertical: Boolean, color: Int
    ) {
        // At most 7 backs are drawn, each step being the short side plus 3dp; at density 2 that is
        // 18px + 6px = 24px per tile.
        val want = minOf(n, 7)
        val lado = 9f * density
        for (i in 0 until want) {
            val fx = if (vertical) x else x + i * (3f * density + lado)
            val fy = if (vertical) y + i * (3f * density + lado) else y
            // In a vertical column each back lies flat (twice as wide as tall); in a horizontal
            // row it stands upright.
            val w = if (vertical) lado * 2f else lado
            val hh = if (vertical) lado else lado * 2f
            paint.color = color
            // The shadow is set and cleared around each back so the small dot on top casts none.
            paint.setShadowLayer(2f * density, 0f, density, 0x55000000.toInt())
            cv.drawRoundRect(RectF(fx, fy, fx + w, fy + hh), 2.5f * density, 2.5f * density, paint)
            paint.clearShadowLayer()
            paint.color = 0x59FFFFFF.toInt()
            cv.drawCircle(fx + w / 2f, fy + hh / 2f, lado * 0.18f, paint)
        }
        if (n > 7) {
            paint.color = 0xFFFFFFFF.toInt()
            paint.textSize = 10f * density
            paint.textAlign = Paint.Align.LEFT
            // The "+N" label takes the eighth slot's position; with n=10 it reads "+3".
            val tx = if (vertical) x else x + 7f * (3f * density + lado)
            val ty = if (vertical) y + 7f * (lado + 3f * density) + 9f * density
            else y + lado + 4f * density
            cv.drawText("+${n - 7}", tx, ty, paint)
        }
    }

    /**
     * Doubles take one side of width and the rest take two, matching how the chain lays them out.
     */
    private fun anchoF(ficha: String, lado: Float) =
        if (ficha[0] == ficha[1]) lado else lado * 2f

    /** Calcula las filas (índices) de la cadena para un lado [l] dado, o null si no cabe. */
    private fun filas(mesa: List<String>, l: Float, ancho: Float, alto: Float): List<List<Int>>? {
        val sep = 2f * density                      // espacio entre fichas
        val filas = mutableListOf(mutableListOf<Int>())
        var ancumula = 0f
        for (i in mesa.indices) {
            val aF = anchoF(mesa[i], l) + sep
            if (ancumula + aF > ancho && filas.last().isNotEmpty()) {
                filas.add(mutableListOf())
                ancumula = 0f
            }
            filas.last().add(i)
            ancumula += aF
        }
        return if (filas.size * 2.4f * l <= alto) filas else null
    }

    /**
     * Cadena de fichas en serpentina: las filas pares van de izquierda a
     * derecha y las impares al revés; cada extremo lleva una punta con su
     * número libre.
     */
    private fun cadena(cv: Canvas, x0: Float, y0: Float, x1: Float, y1: Float) {
        val mesa = Domino.mesa(s)
        if (mesa.isEmpty()) {
            paint.textAlign = Paint.Align.CENTER
            paint.color = 0xFFC8E6C9.toInt()
            paint.textSize = 14f * density
            paint.isFakeBoldText = true
            cv.drawText("La mesa está vacía: sale el primero", (x0 + x1) / 2f, (y0 + y1) / 2f, paint)
            paint.isFakeBoldText = false
            return
        }

        // Lado mayor que quepa: baja de 24 a 9dp de 0,5 en 0,5; a tamaño
        // mínimo, tantas filas como hagan falta.
        val margenLado = 26f * density
        val ancho = (x1 - x0) - 2f * margenLado
        val alto = y1 - y0
        var l = 24f * density
        var filasSel: List<List<Int>>? = null
        // This tries sides from 24dp down to 9dp in 0.5dp steps, up to 31 attempts, and keeps the
        // first one that fits.
        while (l >= 9f * density) {
            filasSel = filas(mesa, l, ancho, alto)
            if (filasSel != null) break
            l -= 0.5f * density
        }
        // With unlimited height `filas` never returns null, so the fallback always yields rows at
        // the minimum side, even if they run past the bottom.
        val listaFilas = filasSel ?: filas(mesa, 9f * density, ancho, Float.MAX_VALUE)!!
        if (filasSel == null) l = 9f * density
        val avance = l
        val sep = 2f * density
        val altoFila = l * 2.4f

        // Index of the highlighted tile; −1 means none is highlighted.
        val izq0 = if (s.has("izq")) s.optInt("izq") else -1

        var centroNumIzq = 0f; var mIzq = 0f
        var centroNumDer = 0f; var mDer = 0f
        var izqDerFin = true

        // Starts the first row so the block of rows is centered vertically; 3 rows with a 48px row
        // height start 48px above the middle.
        var fin = (y0 + y1) / 2f - (listaFilas.size - 1) * altoFila / 2f
        for ((fi, fila) in listaFilas.withIndex()) {
            val izqDer = fi % 2 == 0
            // Ancho de la fila completa para centrarla.
            val anchoFila = fila.sumOf { (anchoF(mesa[it], avance) + sep).toDouble() }.toFloat() - sep
            // A single row is centered; otherwise even rows start at the left margin and odd rows
            // end at the right margin, so the chain snakes.
            var x = if (listaFilas.size == 1) (x0 + x1) / 2f - anchoFila / 2f
                    else if (izqDer) x0 + margenLado else x1 - margenLado - anchoFila

            // Odd rows are walked in reverse because they run right to left.
            val order = if (izqDer) fila else fila.reversed()
            for (k in order) {
                val f = mesa[k]
                val doble = f[0] == f[1]
                // Doubles are offset a full side above `fin` and other tiles half a side, the same
                // double/non-double split that `anchoF` uses for width.
                val cy = if (doble) fin - avance else fin - avance / 2f
                // On reversed rows a non-double swaps its halves, so the value that touches its
                // neighbor sits on the touching side.
                val d = if (izqDer || doble) f[0].digitToInt() else f[1].digitToInt()
                val h = if (izqDer || doble) f[1].digitToInt() else f[0].digitToInt()
                val turno = if (k == izq0) 2 else 0          // la ficha marcada en "izq" destaca
                pintarFichaDomino(cv, paint, rect, x, cy, avance, d, h, doble, turno)
                // Tile 0 is always in row 0, which runs left to right, so its outer edge is its
                // left x; the row's y is kept for the marker.
                if (k == 0) {
                    centroNumIzq = if (izqDer) x else x + anchoF(f, avance)
                    mIzq = fin
                }
                // The last tile's outer edge depends on which way its row runs, so the direction
                // is stored for placing the right marker.
                if (k == mesa.size - 1) {
                    centroNumDer = if (izqDer) x + anchoF(f, avance) else x
                    izqDerFin = izqDer
                    mDer = fin
                }
                x += anchoF(f, avance) + sep
            }
            fin += altoFila
        }

        // Puntitas de sentido del juego.
        punta(this, cv, centroNumIzq - 13f * density, mIzq, mesa.first()[0].digitToInt())
        val fDer = mesa.last()[1].digitToInt()
        // The right marker goes 13dp past the last tile toward the way its row runs, and shows
        // that tile's second value.
        punta(this, cv, if (izqDerFin) centroNumDer + 13f * density else centroNumDer - 13f * density,
            mDer, fDer)
    }

    /** Punta de sentido: aro discontinuo + su número. */
    private fun punta(vista: DominoMesaHVista, canvas: Canvas, x: Float, y: Float, n: Int) {
        vista.paint.style = Paint.Style.FILL
        vista.paint.color = 0x33000000
        canvas.drawCircle(x, y, 10f * vista.density, vista.paint)
        vista.paint.style = Paint.Style.STROKE
        vista.paint.strokeWidth = 2f * vista.density
        vista.paint.color = 0xFFFFEB3B.toInt()
        vista.paint.pathEffect = DashPathEffect(floatArrayOf(4f * vista.density, 3f * vista.density), 0f)
        canvas.drawCircle(x, y, 10f * vista.density, vista.paint)
        vista.paint.pathEffect = null
        vista.paint.style = Paint.Style.FILL
        vista.paint.textAlign = Paint.Align.CENTER
        vista.paint.isFakeBoldText = true
        vista.paint.textSize = 12f * vista.density
        // The 4dp baseline shift roughly centers the 12dp text inside the ring.
        canvas.drawText("$n", x, y + 4f * vista.density, vista.paint)
        vista.paint.isFakeBoldText = false
    }
}
