/*
 * Holds a fixed bank of line drawings keyed by lowercase Spanish words, each drawing being a list
 * of polylines on a 0–1000 canvas. The private helpers pts, rect, circ, elipse and reversedPairs
 * build flat IntArray point lists of alternating x and y, and stroke wraps one list with a color
 * index and thickness into a Trazo. The bank stores a lambda per word rather than a finished list,
 * so each lookup builds the drawing anew and callers never share arrays. dibujo is the single
 * entry point: it finds the word's lambda, runs it, and copies every stroke with all coordinates
 * clamped into 0..1000. PALABRAS exposes the same keys, so any word it yields is one dibujo can
 * draw.
 */
package com.zensarex.vaultia

import kotlin.math.cos
import kotlin.math.sin

/**
 * Banco de guías para dibujar. Cada palabra define una lista de
 * trazos que reconstruyen visualmente la imagen. Las coordenadas
 * van de 0 a 1000 en X e Y.
 *
 * Formato de cada trazo: (color, grosor, puntos)
 *   - puntos: lista aplanada de [x1, y1, x2, y2, ...]
 *
 * Si una palabra no está en el banco, [dibujo] devuelve null.
 */
object MaquinaDibujos {

    /** Un trazo: color [c], grosor [g] y puntos aplanados [p]. */
    class Trazo(
        val c: Int,
        val g: Int,
        val p: IntArray
    )

    /** Palabras disponibles para el modo IA. */
    val PALABRAS get() = drawingsByWord.keys

    /**
     * Lookup is an exact string match on the map key, so case and accents must match ("árbol"
     * finds a drawing, "arbol" or "Árbol" returns null). The safe calls also pass through a null
     * from the lambda itself, which the map's value type allows. Clamping applies the same 0..1000
     * bound to x and y because the list is flat and they share the range. For example, a point
     * (-5, 1200) comes out as (0, 1000). Each call runs the lambda again, so the returned arrays
     * are fresh and a caller may change them.
     */
    fun dibujo(palabra: String): List<Trazo>? =
        // Se ajustan las coordenadas de los trazos al lienzo de 0 a 1000.
        drawingsByWord[palabra]?.invoke()?.map { stroke ->
            val ptsActualizados = stroke.p.map { p -> p.coerceIn(0, 1000) }.toIntArray()
            // Only the point array is replaced. Color and thickness are carried over unchanged,
            // and the list keeps the stroke order the lambda produced, which is also the drawing
            // order.
            Trazo(stroke.c, stroke.g, ptsActualizados)
        }

    // ── Atajos de construcción (privados, solo se usan dentro de este objeto) ──

    private fun pts(vararg v: Int): IntArray = v

    /**
     * The arguments come in the order color, points, thickness, unlike the Trazo constructor.
     * Thickness defaults to 1, so strokes in the bank that pass no third argument are drawn with
     * thickness 1.
     */
    private fun stroke(color: Int, points: IntArray, thickness: Int = 1) = Trazo(color, thickness, points)

    /**
     * Reverses the order of the (x, y) pairs but keeps x before y inside each pair, so a polyline
     * is walked from its last point to its first. For example, [1,2, 3,4, 5,6] becomes [5,6, 3,4,
     * 1,2]. An empty array gives an empty result. With an odd length the trailing value is
     * dropped, because size / 2 rounds down.
     */
    private fun reversedPairs(points: IntArray): IntArray {
        val reversed = mutableListOf<Int>()
        // The index of the last whole pair; for 6 values it is 2, the pair at positions 4 and 5.
        var index = points.size / 2 - 1
        while (index >= 0) {
            val baseIndex = index * 2
            reversed.add(points[baseIndex])
            reversed.add(points[baseIndex + 1])
            index -= 1
        }
        return reversed.toIntArray()
    }

    /** Aproxima una elipse/arco con [n] segmentos rectos. */
    private fun elipse(
        cx: Int, cy: Int, rx: Int, ry: Int,
        a0: Double = 0.0, a1: Double = 360.0, n: Int = 32
    ): IntArray {
        // Sweeps from angle a0 to a1 in degrees and emits n + 1 points, because the loop bound is
        // inclusive. Both ends of the arc are therefore included, and a full 0..360 sweep ends on
        // its starting point, which closes the outline. a1 may be below a0, as in the moon's inner
        // arc, which then runs backwards. It may also pass 360, as in the cloud's right lobe,
        // which runs 270 to 450. n should be at least 1; every caller here passes 8 or more.
        val p = mutableListOf<Int>()
        for (i in 0..n) {
            // The arithmetic is in Double throughout, since (a1 - a0) is a Double, so i / n never
            // truncates. For the default n = 32 over 0..360, the steps are 11.25 degrees.
            val t = (a0 + (a1 - a0) * i / n) * Math.PI / 180
            // toInt truncates toward zero. For circ(500, 375, 120), i = 0 gives t = 0 and so the
            // point (620, 375). Larger angles move from +x toward +y, since y uses sin.
            p.add((cx + rx * cos(t)).toInt())
            p.add((cy + ry * sin(t)).toInt())
        }
        return p.toIntArray()
    }

    /** Aproxima un círculo con [n] segmentos. */
    private fun circ(cx: Int, cy: Int, r: Int, n: Int = 28): IntArray =
        elipse(cx, cy, r, r, 0.0, 360.0, n)

    /** Genera un rectángulo cerrado con 5 puntos (4 esquinas + repetición). */
    private fun rect(x: Int, y: Int, w: Int, h: Int): IntArray {
        // The first corner is repeated at the end so the outline closes. rect(300, 350, 400, 300)
        // traces (300,350) → (700,350) → (700,650) → (300,650) → back to (300,350).
        return pts(x, y, x + w, y, x + w, y + h, x, y + h, x, y)
    }

    // ── Banco de guías visuales ──
    // Clave = palabra. Valor = función que construye los trazos.
    private val drawingsByWord: Map<String, () -> List<Trazo>?> = mapOf(

        // ════════════════════════ Casa ════════════════════════
        // paredes, tejado, puerta y 2 ventanas.
        "casa" to {
            // The walls span x 300..700 and y 350..650. The roof is an open three-point line that
            // starts and ends 30 units outside the walls, with its apex at (500, 150).
            listOf(
                stroke(0, rect(300, 350, 400, 300)),                                      // paredes
                stroke(1, pts(270, 350, 500, 150, 730, 350)),                             // tejado
                stroke(7, rect(460, 500, 80, 150)),                                       // puerta
                stroke(2, rect(340, 400, 80, 70)),                                        // ventana izq
                stroke(2, rect(580, 400, 80, 70))                                         // ventana der
            )
        },

        // ════════════════════════ Sol ════════════════════════
        // Círculo central + 8 rayos alrededor.
        "sol" to {
            // The circle is added first, then the rays, so the list order puts the disc before the
            // rays.
            val detalles = mutableListOf<Trazo>()
            detalles.add(stroke(4, circ(500, 375, 120), 2))
            // This makes eight rays at 45-degree steps. Each runs from radius 155 to 230 around
            // (500, 375), leaving a 35-unit gap outside the radius-120 disc. For example, i = 0
            // gives (655,375)–(730,375), and i = 2 gives about (500,530)–(500,605).
            repeat(8) { i ->
                val ang = i * Math.PI / 4
                val x1 = (500 + cos(ang) * 155).toInt()
                val y1 = (375 + sin(ang) * 155).toInt()
                val x2 = (500 + cos(ang) * 230).toInt()
                val y2 = (375 + sin(ang) * 230).toInt()
                detalles.add(stroke(4, pts(x1, y1, x2, y2), 1))
            }
            detalles
        },

        // ════════════════════════ Luna ════════════════════════
        // Media luna (círculo - círculo desplazado).
        "luna" to {
            // The outer arc sweeps 240 degrees. It starts at 60° near (600, 548) and ends at 300°
            // near (600, 201).
            val borde = elipse(500, 375, 200, 200, 60.0, 300.0)       // arco exterior
            // The inner arc runs backwards from 250° to 110°. It therefore picks up near the outer
            // arc's end, at about (533, 210), and finishes near (533, 539), close to the outer
            // start. Joining the two arrays gives a single 66-point crescent stroke.
            val interior = elipse(590, 375, 165, 175, 250.0, 110.0)   // arco interior invertido
            listOf(stroke(4, borde + interior, 2))
        },

        // ════════════════════════ Árbol ════════════════════════
        // copa, tronco y raíz.
        "árbol" to {
            // The trunk is a closed polyline that repeats its first point. The crown is a full
            // 33-point ellipse centred above it.
            listOf(
                stroke(7, pts(470, 680, 470, 470, 530, 470, 530, 680, 470, 680), 1), // tronco
                stroke(3, elipse(500, 320, 190, 160), 2),  // copa
                stroke(7, pts(500, 560, 440, 500))         // raíz
            )
        },

        // ════════════════════════ Coche ════════════════════════
        // carrocería, ventanas y 2 ruedas.
        "coche" to {
            // The body outline starts and ends at (180, 460), so it closes. The wheels are centred
            // at y 570 with radius 55, so they reach down to 625, below the body's bottom edge at
            // 560.
            listOf(
                // Carrocería
                stroke(1, pts(180, 460, 300, 460, 380, 350, 620, 350, 700, 460, 820, 460, 820, 560, 180, 560, 180, 460), 1),
                // Ventanas
                stroke(2, pts(400, 450, 440, 375, 560, 375, 600, 450, 400, 450)),
                // Rueda izquierda
                stroke(0, circ(320, 570, 55), 2),
                // Rueda derecha
                stroke(0, circ(680, 570, 55), 2)
            )
        },

        // ════════════════════════ Pez ════════════════════════
        // cuerpo, cola, ojo y branquia.
        "pez" to {
            // The gill is a partial arc from -60° to 60° with 11 points. It bulges toward +x on
            // the right side of the body centre.
            listOf(
                stroke(5, elipse(460, 375, 210, 120), 1),                                 // cuerpo
                stroke(5, pts(660, 375, 790, 280, 790, 470, 660, 375), 1),                // cola
                stroke(0, circ(350, 345, 14)),                                            // ojo
                stroke(0, elipse(520, 375, 40, 70, -60.0, 60.0, 10))                      // branquia
            )
        },

        // ════════════════════════ Flor ════════════════════════
        // tallo, hoja, 6 pétalos y centro.
        "flor" to {
            // The stem and leaf are added first, then the petals, and the centre last, so the
            // centre comes after the petals in stroke order.
            val dibujo = mutableListOf<Trazo>()
            dibujo.add(stroke(3, pts(500, 400, 500, 700), 1)) // tallo
            dibujo.add(stroke(3, elipse(570, 560, 70, 30, n = 16))) // hoja
            // Six petal centres sit 95 units from (500, 300) at 60-degree steps. For example, i =
            // 0 gives (595, 300) and i = 1 gives about (547, 382). The petal radius of 58 is more
            // than half the 95-unit spacing between neighbours, so adjacent petals overlap.
            repeat(6) { i ->
                val ang = i * Math.PI / 3
                val cx = (500 + cos(ang) * 95).toInt()
                val cy = (300 + sin(ang) * 95).toInt()
                dibujo.add(stroke(1, circ(cx, cy, 58, 18), 1))  // pétalo
            }
            dibujo.add(stroke(4, circ(500, 300, 45), 2))           // centro
            dibujo
        },

        // ════════════════════════ Manzana ════════════════════════
        // fruto redondo con hoja y tallo.
        "manzana" to {
            // The stem starts at y 245, just above the fruit's top at 430 − 190 = 240.
            listOf(
                stroke(1, elipse(500, 430, 180, 190), 2),                                 // fruto
                stroke(7, pts(500, 245, 520, 170), 1),                                    // tallo
                stroke(3, elipse(570, 200, 55, 25, n = 14))                               // hoja
            )
        },

        // ════════════════════════ Estrella ════════════════════════
        // estrella de 5 puntas.
        "estrella" to {
            // Builds a single closed outline, alternating between outer and inner radii.
            val p = mutableListOf<Int>()
            // Eleven points are used with 36-degree steps, starting at −90°, which gives the
            // smallest y. Even indices use radius 280 (tips) and odd indices use 115 (notches). So
            // i = 0 gives (500, 110), i = 1 gives about (567, 297), and i = 10 lands again on
            // (500, 110), closing the star.
            repeat(11) { i ->
                val r = if (i % 2 == 0) 280 else 115
                val ang = i * Math.PI / 5 - Math.PI / 2
                p.add((500 + cos(ang) * r).toInt())
                p.add((390 + sin(ang) * r).toInt())
            }
            listOf(stroke(4, p.toIntArray(), 2))
        },

        // ════════════════════════ Nube ════════════════════════
        // 3 lóbulos sobre una base plana.
        "nube" to {
            // The left lobe runs from 90° to 270°, starting at (380, 510). The top lobe covers
            // 180° to 360°, and the right lobe covers 270° to 450°, ending at (660, 510). The base
            // then runs from (660, 510) back to (380, 510), the left lobe's first point, so the
            // outline closes.
            val borde = elipse(380, 420, 110, 90, 90.0, 270.0, n = 16) +   // lóbulos
                    elipse(520, 330, 130, 120, 180.0, 360.0, n = 18) +
                    elipse(660, 420, 110, 90, 270.0, 450.0, n = 16) +
                    pts(660, 510, 380, 510)                                 // base
            listOf(stroke(2, borde, 1))
        },

        // ════════════════════════ Montaña ════════════════════════
        // 2 picos y nieve en las cimas.
        "montaña" to {
            // The profile returns to (130, 660) to close the outline. The left snow cap's zigzag
            // starts and ends at (340, 330).
            listOf(
                stroke(7, pts(130, 660, 400, 230, 560, 450, 720, 180, 900, 660, 130, 660), 1), // perfil
                stroke(2, pts(340, 330, 400, 230, 460, 330, 430, 310, 400, 340, 370, 310, 340, 330)), // nieve izq
                stroke(2, pts(660, 280, 720, 180, 780, 280))                              // nieve der
            )
        },

        // ════════════════════════ Barco ════════════════════════
        // casco, mástil, vela y olas.
        "barco" to {
            // The hull repeats (230, 480) at the end, and the sail repeats (515, 170), so both
            // shapes close.
            listOf(
                stroke(7, pts(230, 480, 770, 480, 680, 600, 320, 600, 230, 480), 1),      // casco
                stroke(0, pts(500, 480, 500, 150), 1),                                    // mástil
                stroke(1, pts(515, 170, 720, 440, 515, 440, 515, 170), 1),                // vela
                stroke(
                    2,
                    elipse(300, 660, 70, 25, 180.0, 360.0, 10) +
                            elipse(440, 660, 70, 25, 180.0, 360.0, 10) +
                            elipse(580, 660, 70, 25, 180.0, 360.0, 10) +
                            elipse(720, 660, 70, 25, 180.0, 360.0, 10)
                )
            )
        },

        // ════════════════════════ Globo ════════════════════════
        // globo con nudo y cuerda.
        "globo" to {
            // The knot is a closed triangle starting and ending at (485, 480). The string starts
            // at (500, 500), the knot's lowest point.
            listOf(
                stroke(1, elipse(500, 290, 150, 190), 2),                                 // globo
                stroke(1, pts(485, 480, 515, 480, 500, 500, 485, 480)),                   // unión
                stroke(0, pts(500, 500, 470, 560, 520, 620, 480, 700))                    // cuerda
            )
        },

        // ════════════════════════ Corazón ════════════════════════
        "corazón" to {
            // Samples the classic parametric heart curve at 41 points, where t = 2π·i/40. Because
            // i = 40 gives t = 2π, the last point equals the first, so the curve closes.
            val p = mutableListOf<Int>()
            repeat(41) { i ->
                val t = 2 * Math.PI * i / 40
                val x = 16 * sin(t) * sin(t) * sin(t)
                val y = 13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t)
                p.add((500 + x * 17).toInt())
                // The curve is scaled by 17, and y is subtracted, so larger curve values move
                // toward smaller canvas y. At t = 0, x = 0 and y = 13 − 5 − 2 − 1 = 5, giving
                // (500, 275). At t = π, y = −17, giving (500, 649).
                p.add((360 - y * 17).toInt())
            }
            listOf(stroke(1, p.toIntArray(), 2))
        },

        // ════════════════════════ Reloj ════════════════════════
        // carátula redonda con 12 marcas y 2 manecillas.
        "reloj" to {
            // The face and hands are added before the tick marks, so the ticks follow them in
            // stroke order.
            val reloj = mutableListOf<Trazo>()
            reloj.add(stroke(0, circ(500, 375, 230, 36), 1))                          // esfera
            reloj.add(stroke(0, pts(500, 375, 500, 220), 1))                          // manecilla min
            reloj.add(stroke(1, pts(500, 375, 610, 430), 1))                          // manecilla hor
            // Twelve ticks sit at 30-degree steps. Each runs from radius 195 to 220, inside the
            // radius-230 face. For example, i = 0 gives (695,375)–(720,375), and i = 3 gives about
            // (500,570)–(500,595).
            repeat(12) { i ->
                val ang = i * Math.PI / 6
                val p1 = (500 + cos(ang) * 195).toInt()
                val p2 = (375 + sin(ang) * 195).toInt()
                val p3 = (500 + cos(ang) * 220).toInt()
                val p4 = (375 + sin(ang) * 220).toInt()
                reloj.add(stroke(0, pts(p1, p2, p3, p4)))
            }
            reloj
        },

        // ════════════════════════ Gafas ════════════════════════
        "gafas" to {
            // The bridge is a short arc from 200° to 340°, with 9 points, between the two lenses.
            // The temples start at the lenses' outer edges, 500 ± 255.
            listOf(
                stroke(0, circ(360, 390, 115), 1),                                        // lente izq
                stroke(0, circ(640, 390, 115), 1),                                        // lente der
                stroke(0, elipse(500, 395, 30, 25, 200.0, 340.0, 8), 1),                  // puente
                stroke(0, pts(245, 370, 130, 320), 1),                                    // patilla izq
                stroke(0, pts(755, 370, 870, 320), 1)                                     // patilla der
            )
        },

        // ════════════════════════ Llave ════════════════════════
        // cabeza con hueco + barra larga + 2 dientes.
        "llave" to {
            // The hole is drawn with its own color index, 0, on top of the ring, which uses the
            // same index 4 as the rest of the key.
            listOf(
                stroke(4, circ(300, 375, 100), 2),                                        // aro
                stroke(4, pts(400, 375, 800, 375), 2),                                    // mango
                stroke(4, pts(720, 375, 720, 450), 2),                                    // diente 1
                stroke(4, pts(780, 375, 780, 440), 2),                                    // diente 2
                stroke(0, circ(300, 375, 35))                                             // hueco
            )
        },

        // ════════════════════════ Mesa ════════════════════════
        // tapa superior + 4 patas.
        "mesa" to {
            // The front legs are given thickness 2 and the rear legs thickness 1, and the rear
            // legs are shorter, ending at 600 instead of 660.
            listOf(
                stroke(7, rect(180, 320, 640, 45), 2),                                    // tapa
                stroke(7, pts(230, 365, 230, 660), 2),                                    // pata izq frontal
                stroke(7, pts(770, 365, 770, 660), 2),                                    // pata der frontal
                stroke(7, pts(330, 365, 330, 600), 1),                                    // pata izq trasera
                stroke(7, pts(670, 365, 670, 600), 1)                                     // pata der trasera
            )
        },

        // ════════════════════════ Silla ════════════════════════
        // respaldo y asiento.
        "silla" to {
            // The rear post runs the full height. Seat, front leg, backrest and rail all hang off
            // it at x = 380.
            listOf(
                stroke(7, pts(380, 130, 380, 660), 2),                                    // pata trasera
                stroke(7, pts(380, 450, 650, 450, 650, 660), 2),                          // pata delantera + asiento
                stroke(7, pts(380, 200, 470, 200, 470, 450), 1),                          // respaldo
                stroke(7, pts(380, 300, 470, 300), 1)                                     // barrote
            )
        },

        // ════════════════════════ Lápiz ════════════════════════
        // cuerpo, punta y goma.
        "lápiz" to {
            // The tip and the lead both end at (820, 375), so the lead sits inside the tip's
            // triangle. The eraser rectangle touches the body at x = 230.
            listOf(
                stroke(4, rect(230, 330, 460, 90), 2),                                    // cuerpo
                stroke(5, pts(690, 330, 820, 375, 690, 420), 1),                          // punta
                stroke(0, pts(780, 360, 820, 375, 780, 390)),                             // mina
                stroke(1, rect(180, 330, 50, 90), 1)                                      // goma
            )
        },

        // ════════════════════════ Taza ════════════════════════
        // recipiente con hervor de vapor.
        "taza" to {
            // The handle is the half-ellipse from −90° to 90° centred on the body's right side, x
            // = 620. It runs from (620, 345) to (620, 515), bulging outward.
            listOf(
                stroke(2, pts(330, 280, 330, 580, 620, 580, 620, 280, 330, 280), 2),      // cuerpo cerrado
                stroke(2, elipse(620, 430, 90, 85, -90.0, 90.0, 14), 2),                  // asa
                stroke(0, pts(420, 240, 400, 190, 430, 140, 410, 90)),                    // vapor 1
                stroke(0, pts(530, 240, 510, 190, 540, 140, 520, 90))                     // vapor 2
            )
        },

        // ════════════════════════ Botella ════════════════════════
        // cuello y silueta cónica.
        "botella" to {
            // The bottle silhouette starts and ends at (455, 120), so it closes. The label is a
            // separate closed box spanning the full body width.
            listOf(
                stroke(3, pts(455, 120, 545, 120, 545, 250, 620, 330, 620, 680, 380, 680, 380, 330, 455, 250, 455, 120), 2),// silueta cerrada
                stroke(1, pts(380, 430, 620, 430, 620, 550, 380, 550, 380, 430), 1)       // etiqueta
            )
        },

        // ════════════════════════ Paraguas ════════════════════════
        "paraguas" to {
            // The dome runs from (190, 380) to (810, 380). Three scallops follow, centred at 706,
            // 500 and 294. reversedPairs makes each one start at its left end (centre − 103) and
            // finish at its right end. The joins between them, and between the dome and the first
            // scallop, are straight runs along y = 380. The whole thing forms one stroke.
            val borde = elipse(500, 380, 310, 230, 180.0, 360.0, n = 24) +   // domo
                    reversedPairs(elipse(706, 380, 103, 50, 0.0, 180.0, n = 8)) +  // pliegues
                    reversedPairs(elipse(500, 380, 103, 50, 0.0, 180.0, n = 8)) +
                    reversedPairs(elipse(294, 380, 103, 50, 0.0, 180.0, n = 8))
            // The handle's shaft ends at (500, 640), which is also the 0° start of the hook arc.
            // Shaft and hook therefore form one continuous stroke ending at (410, 640).
            listOf(
                stroke(1, borde, 1),
                stroke(
                    0,
                    pts(500, 380, 500, 640) + elipse(455, 640, 45, 45, 0.0, 180.0, n = 8),
                    2
                )
            )
        },

        // ════════════════════════ Seta ════════════════════════
        "seta" to {
            // The cap arc runs from (230, 390) to (770, 390). The two extra points draw the chord
            // along y = 390 between those same ends. The stalk is an open shape hanging from that
            // chord.
            listOf(
                stroke(
                    1,
                    elipse(500, 390, 270, 210, 180.0, 360.0, n = 24) + pts(230, 390, 770, 390),
                    2
                ),                                                          // sombrero
                stroke(0, pts(430, 390, 420, 650, 580, 650, 570, 390), 1),                // pie
                stroke(0, circ(400, 300, 30, 12)),                                        // motas
                stroke(0, circ(560, 260, 35, 12)),
                stroke(0, circ(650, 340, 25, 12))
            )
        },

        // ════════════════════════ Hoja ════════════════════════
        "hoja" to {
            // The lower-centred ellipse's 200° to 340° arc gives the top edge, from about (190,
            // 431) to (810, 431). The upper-centred ellipse's 20° to 160° arc gives the bottom
            // edge, from (810, 318) back to (190, 318). Together they form one lens-shaped
            // outline.
            listOf(
                stroke(3, elipse(500, 520, 330, 260, 200.0, 340.0, n = 16) +
                        elipse(500, 230, 330, 260, 20.0, 160.0, n = 16), 2),      // lóbulos
                stroke(3, pts(210, 430, 790, 330), 1),                                    // nervio
                stroke(3, pts(790, 330, 870, 300), 1)                                     // tallo
            )
        },

        // ════════════════════════ Cactus ════════════════════════
        "cactus" to {
            // The trunk is left open at the bottom, and the pot line at y 680 closes it visually.
            // Each arm starts on the trunk's side at x 440 or 560.
            listOf(
                stroke(3, pts(440, 680, 440, 180, 560, 180, 560, 680), 2),                // tronco
                stroke(3, pts(440, 450, 330, 450, 330, 300), 2),                          // brazo izq
                stroke(3, pts(560, 400, 670, 400, 670, 260), 2),                          // brazo der
                stroke(7, pts(330, 680, 670, 680), 1)                                     // maceta
            )
        },

        // ════════════════════════ Helado ════════════════════════
        // bola sobre cucurucho.
        "helado" to {
            // The scoop arc runs from 160° to 380°, which leaves a 140° opening on its +y side
            // where the cone meets it. The cherry sits on top at radius 40.
            listOf(
                stroke(7, pts(390, 370, 500, 700, 610, 370), 2),                          // cucurucho
                stroke(7, pts(430, 450, 570, 450)),                                       // crema
                stroke(7, pts(460, 540, 540, 540)),                                       // crema
                stroke(1, elipse(500, 290, 140, 120, 160.0, 380.0, n = 20), 2),           // bola
                stroke(6, circ(500, 170, 40, 12), 1)                                      // cereza
            )
        },

        // ════════════════════════ Pizza ════════════════════════
        // porción triangular con borde y 3 círculos.
        "pizza" to {
            // The slice outline repeats (260, 230) to close. The crust is drawn again along the
            // top edge as a separate, thicker stroke.
            listOf(
                stroke(5, pts(260, 230, 740, 230, 500, 680, 260, 230), 2),                // triángulo
                stroke(7, pts(260, 230, 740, 230), 2),                                    // borde
                stroke(1, circ(440, 320, 35, 12), 1),
                stroke(1, circ(560, 330, 35, 12), 1),
                stroke(1, circ(500, 460, 35, 12), 1)
            )
        },

        // ════════════════════════ Tarta ════════════════════════
        "tarta" to {
            // The three candles rise from the cake top at y 400 to 300. Their flames are small
            // circles centred 20 above, at y 280.
            listOf(
                stroke(7, rect(280, 400, 440, 240), 2),                                   // bizcocho
                stroke(1, pts(280, 470, 720, 470), 1),                                    // capa
                stroke(1, pts(400, 400, 400, 300), 1),
                stroke(1, pts(500, 400, 500, 300), 1),
                stroke(1, pts(600, 400, 600, 300), 1),
                stroke(5, circ(400, 280, 15, 8)),
                stroke(5, circ(500, 280, 15, 8)),
                stroke(5, circ(600, 280, 15, 8))
            )
        },

        // ════════════════════════ Huevo ════════════════════════
        "huevo" to {
            // This is a single taller-than-wide ellipse, with 36 segments for a smooth outline.
            listOf(stroke(7, elipse(500, 395, 160, 215, n = 36), 2))
        },

        // ════════════════════════ Pelota ════════════════════════
        "pelota" to {
            // The seam is the +x half of a narrow ellipse whose vertical radius matches the ball's
            // 210. It therefore runs from the ball's top point to its bottom point.
            listOf(
                stroke(2, circ(500, 375, 210, 36), 2),                                    // esfera
                stroke(1, elipse(500, 375, 90, 210, -90.0, 90.0, n = 18), 1),             // costuras
                stroke(1, pts(290, 375, 710, 375), 1)                                     // línea horizontal
            )
        },

        // ════════════════════════ Dado ════════════════════════
        "dado" to {
            // The five pips are arranged as on a five face: four corners plus the centre, which is
            // the square's centre (500, 375).
            listOf(
                stroke(0, rect(330, 205, 340, 340), 2),                                   // cubo
                stroke(0, circ(410, 285, 22, 10)),                                        // punto
                stroke(0, circ(590, 285, 22, 10)),                                        // punto
                stroke(0, circ(500, 375, 22, 10)),                                        // punto central
                stroke(0, circ(410, 465, 22, 10)),                                        // punto
                stroke(0, circ(590, 465, 22, 10))
            )
        },

        // ════════════════════════ Cometa ════════════════════════
        "cometa" to {
            // The diamond closes at (500, 100). The cross lines join its opposite corners, and the
            // tail hangs from the bottom corner.
            listOf(
                stroke(1, pts(500, 100, 660, 320, 500, 540, 340, 320, 500, 100), 2),      // rombo
                stroke(0, pts(500, 100, 500, 540)),                                       // cruz
                stroke(0, pts(340, 320, 660, 320)),
                stroke(0, pts(500, 540, 450, 600, 540, 650, 460, 710))                    // cola
            )
        },

        // ════════════════════════ Bandera ════════════════════════
        "bandera" to {
            // The two cloth rectangles share the edge at y 250 and both start at the pole, x 300.
            listOf(
                stroke(7, pts(300, 710, 300, 110), 2),                                    // mástil
                stroke(1, rect(300, 120, 390, 130), 2),                                   // paño superior
                stroke(4, rect(300, 250, 390, 110), 2)                                    // paño inferior
            )
        },

        // ════════════════════════ Corona ════════════════════════
        "corona" to {
            // The crown outline closes back at (290, 550). The jewels sit inside the band, below
            // the lowest notches at y 420.
            listOf(
                stroke(4, pts(290, 550, 290, 290, 395, 420, 500, 240, 605, 420, 710, 290, 710, 550, 290, 550), 2), // puntas cerradas
                stroke(1, circ(500, 480, 25, 10)),                                        // joyas
                stroke(2, circ(390, 490, 20, 10)),
                stroke(2, circ(610, 490, 20, 10))
            )
        },

        // ════════════════════════ Espada ════════════════════════
        "espada" to {
            // The blade outline closes at its tip, (500, 90). The guard is wider than the blade,
            // spanning 370..630, and sits just below the blade's base at 500.
            listOf(
                stroke(2, pts(500, 90, 540, 150, 540, 500, 460, 500, 460, 150, 500, 90), 1), // hoja con punta
                stroke(7, pts(370, 510, 630, 510), 2),                                    // guarda
                stroke(7, pts(500, 520, 500, 680), 2)                                     // empuñadura
            )
        },

        // ════════════════════════ Cohete ════════════════════════
        "cohete" to {
            // The fins attach at y 430 on both sides of the body, which spans x 400..600. The
            // flame zigzag hangs below the body's base at 540.
            listOf(
                stroke(0, pts(500, 90, 600, 240, 600, 540, 400, 540, 400, 240, 500, 90), 2),  // cuerpo cerrado
                stroke(1, pts(400, 430, 320, 560, 400, 540)),                             // aleta izq
                stroke(1, pts(600, 430, 680, 560, 600, 540)),                             // aleta der
                stroke(2, circ(500, 320, 45, 14), 1),                                     // ventanilla
                stroke(5, pts(430, 550, 470, 650, 500, 580, 530, 660, 570, 550), 1)       // llama
            )
        },

        // ════════════════════════ Planeta ════════════════════════
        "planeta" to {
            // The ring arc from 160° to 380° leaves a 140° opening on its −y side, which is where
            // the planet covers it.
            listOf(
                stroke(6, circ(500, 375, 150, 30), 2),
                stroke(5, elipse(500, 390, 290, 70, 160.0, 380.0, n = 24), 1)             // anillo
            )
        },

        // ════════════════════════ Arcoíris ════════════════════════
        "arcoíris" to {
            // The list order decides both each stripe's color index and its radius.
            val colores = listOf(1, 5, 4, 3, 2, 6)
            colores.mapIndexed { i, c ->
                val r = 380 - i * 45
                stroke(c, elipse(500, 620, r, r, 180.0, 360.0, n = 24), 2)
            }
        },

        // ════════════════════════ Lluvia ════════════════════════
        "lluvia" to {
            // This is the same lobe-and-base construction as the cloud drawing, shifted up by 120
            // and with fewer segments. The outline closes at (380, 390).
            val nube = elipse(380, 300, 110, 90, 90.0, 270.0, n = 14) +
                    elipse(520, 220, 130, 110, 180.0, 360.0, n = 16) +
                    elipse(660, 300, 110, 90, 270.0, 450.0, n = 14) +
                    pts(660, 390, 380, 390)
            val lineas = mutableListOf<Trazo>()
            lineas.add(stroke(2, nube, 1))
            // Each x gives two drops. Each drop slants 25 units toward smaller x as it falls, and
            // the second one is offset 30 to the right and 120 lower.
            listOf(380, 470, 560, 650).forEach { x ->
                lineas.add(stroke(2, pts(x, 450, x - 25, 520)))
                lineas.add(stroke(2, pts(x + 30, 570, x + 5, 640)))
            }
            lineas
        },

        // ════════════════════════ Rayo ════════════════════════
        "rayo" to {
            // A single closed zigzag bolt, ending on its starting point (570, 90).
            listOf(
                stroke(4, pts(570, 90, 380, 420, 520, 420, 420, 690, 690, 320, 540, 320, 640, 90, 570, 90), 2)
            )
        },

        // ════════════════════════ Caracol ════════════════════════
        "caracol" to {
            val espiral = mutableListOf<Int>()
            // Builds an outward spiral of 61 points. The angle grows by 0.32 radians and the
            // radius by 3.1 per step. For example, i = 0 gives (492, 380) at radius 12, and i = 60
            // reaches radius 198 after about three turns.
            for (i in 0..60) {
                val ang = 0.32 * i
                val r = 12 + 3.1 * i
                espiral.add((480 + cos(ang) * r).toInt())
                espiral.add((380 + sin(ang) * r).toInt())
            }
            listOf(
                stroke(7, espiral.toIntArray(), 1),
                stroke(3, pts(250, 580, 760, 580, 820, 520, 830, 430), 2),                // cuerpo
                stroke(0, pts(810, 440, 780, 360)),                                       // antena
                stroke(0, pts(830, 440, 850, 360))
            )
        },

        // ════════════════════════ Serpiente ════════════════════════
        "serpiente" to {
            val cuerpo = mutableListOf<Int>()
            // Builds 49 points with x from 150 to 822 in steps of 14. y follows a sine wave of
            // amplitude 110 around 400. One wave period takes about 19 points, since 2π / 0.33 ≈
            // 19.
            for (i in 0..48) {
                cuerpo.add(150 + i * 14)
                cuerpo.add((400 + 110 * sin(i * 0.33)).toInt())
            }
            listOf(
                stroke(3, cuerpo.toIntArray(), 2),
                stroke(3, circ(840, 380, 40, 14), 2),                                     // cabeza
                stroke(1, pts(880, 380, 930, 370, 950, 350))                              // lengua
            )
        },

        // ════════════════════════ Ojo ════════════════════════
        "ojo" to {
            // The upper lid is the 225° to 315° arc of an ellipse centred below the eye. The lower
            // lid is the 45° to 135° arc of one centred above it. Joining them gives an almond
            // shape around (500, 375).
            listOf(
                stroke(0, elipse(500, 520, 320, 240, 225.0, 315.0, n = 16) +
                        elipse(500, 230, 320, 240, 45.0, 135.0, n = 16), 1),      // contorno
                stroke(2, circ(500, 375, 90, 20), 2),                                     // iris
                stroke(0, circ(500, 375, 35, 12), 2)                                      // pupila
            )
        },

        // ════════════════════════ Robot ════════════════════════
        "robot" to {
            // Every limb attaches at an edge of the torso box, which spans x 340..660 and y
            // 320..580. The antenna ball sits at the antenna's top end, (500, 70).
            listOf(
                stroke(0, rect(380, 140, 240, 170), 1),                                   // cabeza cerrada
                stroke(1, circ(440, 210, 22, 10)),                                        // ojos
                stroke(1, circ(560, 210, 22, 10)),
                stroke(0, pts(450, 270, 550, 270)),                                       // boca
                stroke(0, pts(500, 140, 500, 80)),                                        // antena
                stroke(4, circ(500, 70, 15, 8)),                                          // bola antena
                stroke(2, rect(340, 320, 320, 260), 2),                                   // tronco
                stroke(0, pts(340, 380, 240, 480)),                                       // brazo izq
                stroke(0, pts(660, 380, 760, 480)),                                       // brazo der
                stroke(0, pts(420, 580, 420, 700)),                                       // pierna izq
                stroke(0, pts(580, 580, 580, 700))                                        // pierna der
            )
        },

        // ════════════════════════ Fantasma ════════════════════════
        "fantasma" to {
            // The outline starts at (300, 650) and rises to the head arc's start at (300, 330).
            // The head runs across to (700, 330), and the wavy hem walks from (700, 650) back to
            // (300, 650), closing the body.
            val cuerpo = pts(300, 650) +
                    elipse(500, 330, 200, 220, 180.0, 360.0, n = 20) +              // cabeza
                    pts(700, 650, 640, 610, 580, 650, 520, 610, 460, 650, 400, 610, 340, 650, 300, 650)
            listOf(
                stroke(0, cuerpo, 1),                                                     // cerrado
                stroke(0, elipse(430, 320, 25, 40, n = 12), 2),                           // ojo izq
                stroke(0, elipse(570, 320, 25, 40, n = 12), 2)                            // ojo der
            )
        },

        // ════════════════════════ Bombilla ════════════════════════
        "bombilla" to {
            // The glass arc runs from 140° to 400°, leaving a 100° gap centred on 90°, the +y
            // side. Its ends, near (370, 415) and (630, 415), sit above the screw base, whose top
            // is at y 450.
            listOf(
                stroke(4, elipse(500, 300, 170, 180, 140.0, 400.0, n = 26), 2),           // bombilla
                stroke(0, rect(430, 450, 140, 110), 1),                                   // rosca cerrada
                stroke(0, pts(430, 485, 570, 485)),
                stroke(0, pts(430, 520, 570, 520)),
                stroke(0, pts(480, 560, 500, 600, 520, 560))                              // filamento
            )
        },

        // ════════════════════════ Sandía ════════════════════════
        "sandía" to {
            // The rind arc runs from (830, 330) to (170, 330), and the extra point repeats that
            // end. The flesh arc goes from (790, 330) to (210, 330), and its chord returns to
            // (790, 330), closing it.
            listOf(
                stroke(3, elipse(500, 330, 330, 300, 0.0, 180.0, n = 24) + pts(170, 330), 2),// corteza
                stroke(1, elipse(500, 330, 290, 260, 0.0, 180.0, n = 22) + pts(210, 330, 790, 330), 1),// pulpa
                stroke(0, elipse(420, 420, 10, 18, n = 8)),                               // pipas
                stroke(0, elipse(500, 470, 10, 18, n = 8)),
                stroke(0, elipse(580, 420, 10, 18, n = 8))
            )
        },

        // ════════════════════════ Gato ════════════════════════
        "gato" to {
            // The ears are open lines that meet the head circle. The four whisker strokes fan out
            // from near the nose, two to each side.
            listOf(
                stroke(0, circ(500, 400, 190, 32), 1),                                    // cabeza
                stroke(0, pts(345, 300, 360, 150, 450, 230)),                             // oreja izq (triángulo abierto)
                stroke(0, pts(655, 300, 640, 150, 550, 230)),                             // oreja der
                stroke(3, elipse(430, 370, 25, 35, n = 12), 2),                           // ojo izq
                stroke(3, elipse(570, 370, 25, 35, n = 12), 2),                           // ojo der
                stroke(1, pts(480, 440, 520, 440, 500, 465, 480, 440), 1),
                stroke(0, pts(470, 470, 330, 450)),
                stroke(0, pts(470, 480, 330, 510)),
                stroke(0, pts(530, 470, 670, 450)),
                stroke(0, pts(530, 480, 670, 510))
            )
        },

        // ════════════════════════ Zanahoria ════════════════════════
        "zanahoria" to {
            // The cone closes at (380, 220). The three leaf strokes all start on its top edge.
            listOf(
                stroke(5, pts(380, 220, 620, 220, 500, 700, 380, 220), 2),                // cono cerrado
                stroke(3, pts(450, 220, 400, 90)),                                        // hojas
                stroke(3, pts(500, 220, 500, 70)),
                stroke(3, pts(550, 220, 600, 90)),
                stroke(7, pts(430, 330, 480, 340)),                                       // rayas
                stroke(7, pts(520, 430, 560, 440))
            )
        },

        // ════════════════════════ Cereza ════════════════════════
        "cereza" to {
            listOf(
                stroke(1, circ(390, 560, 85), 2),                                         // baya izq
                stroke(1, circ(620, 540, 85), 2),                                         // baya der
                stroke(3, pts(400, 480, 500, 180, 610, 460), 1),                          // tallo
                stroke(3, elipse(560, 200, 70, 30, n = 14))                               // hojita
            )
        },

        // ════════════════════════ Nieve ════════════════════════
        "nieve" to {
            // The three diameters come first, then the six V-shaped tips.
            val copos = mutableListOf<Trazo>()
            // Three lines through (500, 375) at 0°, 60° and 120°. Each spans 260 to both sides, so
            // together they form six arms.
            repeat(3) { i ->
                val ang = i * Math.PI / 3
                val x1 = (500 + cos(ang) * 260).toInt()
                val y1 = (375 + sin(ang) * 260).toInt()
                val x2 = (500 - cos(ang) * 260).toInt()
                val y2 = (375 - sin(ang) * 260).toInt()
                copos.add(stroke(2, pts(x1, y1, x2, y2)))
            }
            // Each V has its vertex 170 out along one arm. Its two branches of length 60 point at
            // ang ± 2.4 radians, which is back toward the centre. For i = 0 the vertex is (670,
            // 375).
            repeat(6) { i ->
                val ang = i * Math.PI / 3
                val x = (500 + cos(ang) * 170).toInt()
                val y = (375 + sin(ang) * 170).toInt()
                copos.add(
                    stroke(
                        2,
                        pts(
                            (x + cos(ang + 2.4) * 60).toInt(), (y + sin(ang + 2.4) * 60).toInt(),
                            x, y,
                            (x + cos(ang - 2.4) * 60).toInt(), (y + sin(ang - 2.4) * 60).toInt()
                        )
                    )
                )
            }
            copos
        },

        "ancla" to {
            // The shank starts at the ring's bottom, 150 + 45 = 195. The lower arc's ends sit at x
            // 280 and 720. The barbs are drawn beside them.
            listOf(
                stroke(0, circ(500, 150, 45, 14), 2),
                stroke(0, pts(500, 195, 500, 640), 2),
                stroke(0, pts(400, 280, 600, 280), 2),
                stroke(0, elipse(500, 450, 220, 190, 0.0, 180.0, n = 20), 2),
                stroke(0, pts(260, 420, 280, 470, 330, 450)),
                stroke(0, pts(740, 420, 720, 470, 670, 450))
            )
        },

        "puente" to {
            // The deck spans the width at y 400. The arch is the upper half of an ellipse with its
            // top at 640 − 220 = 420, just under the deck. The wavy water line runs below.
            listOf(
                stroke(7, pts(100, 400, 900, 400), 2),
                stroke(7, elipse(500, 640, 300, 220, 180.0, 360.0, n = 20), 2),
                stroke(7, pts(200, 400, 200, 640)),
                stroke(7, pts(800, 400, 800, 640)),
                stroke(2, pts(100, 680, 250, 660, 400, 690, 550, 660, 700, 690, 900, 670))
            )
        },

        "escalera" to {
            // The two rails span y 100..700.
            val dibujo = mutableListOf<Trazo>()
            dibujo.add(stroke(7, pts(380, 100, 380, 700), 2))
            dibujo.add(stroke(7, pts(620, 100, 620, 700), 2))
            // Six rungs are placed 100 apart, at y = 170, 270, up to 670, each spanning from one
            // rail to the other.
            repeat(6) { idx -> dibujo.add(stroke(7, pts(380, 170 + idx * 100, 620, 170 + idx * 100))) }
            dibujo
        },

        "ventana" to {
            // The mullions cross at the frame's centre, (500, 375). The sill line sits 40 below
            // the frame.
            listOf(
                stroke(7, rect(300, 150, 400, 450), 2),
                stroke(7, pts(500, 150, 500, 600)),
                stroke(7, pts(300, 375, 700, 375)),
                stroke(2, pts(260, 640, 740, 640))
            )
        },

        "puerta" to {
            // The knob sits between the two inset panels, on the side at x 600.
            listOf(
                stroke(7, rect(350, 100, 300, 580), 2),
                stroke(4, circ(600, 400, 18, 10), 2),
                stroke(7, rect(390, 150, 220, 180)),
                stroke(7, rect(390, 380, 220, 240))
            )
        },

        "cama" to {
            // The headboard is taller than the footboard. The pillow is an ellipse resting on the
            // mattress top at y 470.
            listOf(
                stroke(7, pts(160, 300, 160, 640), 2),
                stroke(7, pts(840, 450, 840, 640), 2),
                stroke(2, rect(160, 470, 680, 80)),
                stroke(0, elipse(260, 440, 80, 35, n = 14))
            )
        },

        "libro" to {
            // Each page outline runs through the spine points (500, 220) and (500, 620). Only the
            // left page returns to its start. The text lines slope slightly on each page.
            listOf(
                stroke(1, pts(500, 220, 330, 170, 150, 200, 150, 600, 330, 570, 500, 620, 500, 220)),
                stroke(1, pts(500, 220, 670, 170, 850, 200, 850, 600, 670, 570, 500, 620)),
                stroke(0, pts(220, 300, 430, 320)),
                stroke(0, pts(220, 380, 430, 400)),
                stroke(0, pts(570, 320, 780, 300)),
                stroke(0, pts(570, 400, 780, 380))
            )
        },

        "camiseta" to {
            // A single closed outline that starts and ends at (380, 150).
            listOf(
                stroke(2, pts(380, 150, 440, 190, 560, 190, 620, 150, 800, 260, 730, 360, 650, 320, 650, 660, 350, 660, 350, 320, 270, 360, 200, 260, 380, 150), 2)
            )
        },

        "sombrero" to {
            // The crown's open sides end at y 510, inside the brim ellipse, which spans y
            // 450..590. The band crosses the crown at y 440.
            listOf(
                stroke(0, elipse(500, 520, 330, 70, n = 30), 2),
                stroke(0, pts(330, 510, 360, 220, 640, 220, 670, 510), 2),
                stroke(1, pts(345, 440, 655, 440), 2)
            )
        },

        "vaso" to {
            // An open tapered outline with no top edge, plus one line inside it at y 330.
            listOf(
                stroke(2, pts(350, 160, 400, 650, 600, 650, 650, 160), 2),
                stroke(2, pts(370, 330, 630, 330))
            )
        },

        "limón" to {
            // The two tips stick out just past the ellipse ends, at x 260 and 740.
            listOf(
                stroke(4, elipse(500, 375, 240, 160, n = 30), 2),
                stroke(4, pts(250, 375, 210, 360)),
                stroke(4, pts(750, 375, 790, 360))
            )
        }
    )
}
