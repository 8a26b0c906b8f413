/*
 * Builds seeded spot-the-difference scenes on a 400×300 logical canvas and runs the game state as
 * JSON. composicion lays out elements for each theme from one draw counter. candidatas turns each
 * element into candidate hotspots in world coordinates, and generar shuffles them and keeps up to
 * N_DIF on-canvas, non-overlapping ones, at most one per element. escena caches each result by
 * seed and image. inicial writes the resolved image into the state, so acto can rebuild the same
 * scene to check a tap, and rendir removes a player. acto and rendir write only to the object
 * returned by Baraja.copia.
 */
package com.zensarex.vaultia

import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Juego de las 7 diferencias.
 *
 * Cada imagen es una ESCENA (tema + cielo + suelo + tono) construida de forma determinista
 * a partir de una lista de ELEMENTOS. Los huecos (difs) se eligen entre los detalles
 * candidatos de cada elemento; sus ids (indice:detalle) son estables para la misma
 * semilla e imagen, así que `acto` puede recalcular la escena y validar los toques.
 */
object Diferencias {

    // ---------- Constantes ----------
    // Lienzo lógico = 400×300 (ANCHO/ALTO).
    const val ANCHO = 400f
    const val ALTO = 300f
    const val MARGEN = 10f
    /**
     * Upper bound on hotspots per scene and the length of each player's found string; a scene can
     * end up with fewer if too few candidates pass the checks in generar.
     */
    const val N_DIF = 7
    const val SEGUNDOS = 180L
    const val BLOQUEO_MS = 3000L
    /** Número de imágenes distintas. */
    const val IMAGENES = 1000

    // ---------- Paleta + temas ----------
    val PALETA = intArrayOf(
        0xFFD84315.toInt(), 0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFF8E24AA.toInt(), 0xFFFB8C00.toInt(),
        0xFFFDD835.toInt(), 0xFFEC407A.toInt(), 0xFF00897B.toInt(), 0xFF6D4C41.toInt(), 0xFF546E7A.toInt(),
    )
    // El tema de una imagen es su número módulo la cantidad de temas.
    val TEMAS = listOf("Campo", "Playa", "Ciudad", "Espacio", "Fondo del mar",
        "Invierno", "Granja", "Cocina", "Parque", "Bosque")

    /**
     * floorMod keeps the index in 0..9 even for a negative img, e.g. -1 gives 9.
     */
    fun tema(img: Int) = Math.floorMod(img, TEMAS.size)

    // ---------- Elementos + escena ----------
    /** Un objeto de la escena. x/y = posición; s = escala; c = color (idx a PALETA); c2 = variante. */
    data class El(val tipo: String, val x: Float, val y: Float, val s: Float, val c: Int, val c2: Int)
    /** Un hueco marcable (en coordenadas lógicas de 400×300). id = indice:detalle. */
    data class Dif(val id: String, val cx: Float, val cy: Float, val r: Float)
    /** `difs` = los huecos, fijados al generar la escena (orden-estable). */
    class Escena(val img: Int, val tema: Int, val els: List<El>, val difs: List<Dif>,
                 val suelo: Float, val cielo: Int, val tono: Int) {
        // Ids are unique because each one is "index:detail" and generar keeps at most one hotspot
        // per element.
        val ids: Set<String> = difs.map { it.id }.toSet()
        // Sky 1 comes from draws 7 and 8 in composicion, unless a theme overrides the sky.
        val tarde: Boolean get() = cielo == 1
    }

    // ---------- Composición por tema ----------
    /**
     * Cada tema coloca sus elementos con un generador determinista sembrado por la imagen;
     * las filas sortean sus tipos de un pool.
     */

    private fun Ref.IntRef.entero(s: String, n: Int) = (Azar.numero(s, element++) % n).toInt()
    /**
     * Maps a draw in 0..999 linearly onto a..b, with 0 giving a and 999 giving b. For example,
     * rango(s, 196f, 222f) with draw 500 gives 196 + 26·500/999 ≈ 209.01.
     */
    private fun Ref.IntRef.rango(s: String, a: Float, b: Float) = a + (b - a) * entero(s, 1000) / 999f
    private fun Ref.IntRef.color(s: String) = entero(s, PALETA.size)

    /**
     * When the caller omits c and c2, their defaults each consume a draw after the caller's own
     * arguments are evaluated. Every added element therefore advances the counter, and reordering
     * calls changes everything drawn later.
     */
    private fun ArrayList<El>.el(s: String, u: Ref.IntRef, tipo: String, cx: Float, cy: Float,
                                 s2: Float = 1f, c: Int = u.color(s), c2: Int = u.entero(s, 1000)) {
        add(El(tipo, cx, cy, s2, c, c2))
    }

    /** Toma los `n` primeros tipos del pool barajado por la semilla. */
    private fun Ref.IntRef.elegir(s: String, pool: List<String>, n: Int) =
        Azar.barajar(pool.toMutableList(), s, "pool", element++).take(n)

    /** Reparte `n` tipos SORTEADOS del pool a lo largo de un eje (con jitter). */
    private fun ArrayList<El>.fila(
        s: String, u: Ref.IntRef, pool: List<String>, n: Int,
        x0: Float, x1: Float, y: Float, s0: Float, s1: Float, jit: Float = 10f,
    ) {
        var i = 0
        // x1 is the step between slots: the i-th type sits at x0 + i·x1 plus a jitter drawn from
        // -jit..jit. For example, x0 = 72 and x1 = 128 give nominal x values 72, 200 and 328. The
        // scale is drawn from s0..s1 after the jitter.
        for (tipo in u.elegir(s, pool, n)) {
            el(s, u, tipo, x0 + i * x1 + u.rango(s, -jit, jit), y, u.rango(s, s0, s1))
            i++
        }
    }

    private fun ArrayList<El>.cieloComun(
        cielo: Ref.IntRef, s: String, u: Ref.IntRef, astro: Boolean = true,
    ) {
        // izq puts the sun or moon in 40..80 on the left, or in 320..360 on the right. The cloud
        // slots below start further right when the astro is on the left.
        val izq = u.entero(s, 2) == 0
        // un astro (sol o luna) a un lado u otro
        if (astro) {
            // Sky 2 gives a moon and any other sky gives a sun. The rango calls inside the Triple
            // are drawn in argument order.
            val (tipo, x, y) = if (cielo.element == 2) Triple("luna", if (izq) u.rango(s, 40f, 80f) else u.rango(s, 320f, 360f), u.rango(s, 34f, 56f))
                               else Triple("sol", if (izq) u.rango(s, 40f, 80f) else u.rango(s, 320f, 360f), u.rango(s, 36f, 58f))
            el(s, u, tipo, x, y, 1.0f)
        }
        // Zero to two clouds. With izq, cloud 0 lands in 140..170 and cloud 1 in 250..270; without
        // izq they land in 30..70 and 140..170.
        repeat(u.entero(s, 3)) { i ->
            val a = if (izq) 110f * i + 140f else 110f * i + 30f
            val b = if (izq) i * 100f + 170f else i * 100f + 70f
            el(s, u, "nube", u.rango(s, a, b), u.rango(s, 28f, 66f), u.rango(s, 0.75f, 1.15f))
        }
        // A night sky gets 3 to 5 stars in the top band. Any other sky gets 0 to 2 birds, each in
        // its own 150-wide slot.
        if (cielo.element == 2) repeat(u.entero(s, 3) + 3) { el(s, u, "estrella", u.rango(s, 20f, 380f), u.rango(s, 12f, 80f), u.rango(s, 0.6f, 1.0f)) }
        else repeat(u.entero(s, 3)) { i -> el(s, u, "pajaro", u.rango(s, 40f + 150f * i, 170f + 150f * i), u.rango(s, 22f, 100f), u.rango(s, 0.9f, 1.2f)) }
    }

    /**
     * Returns the elements, the ground line y, and an array holding the sky index and the tono
     * draw. Every draw uses the key "img-$img" and one counter that starts at zero, so the output
     * depends only on img as far as Azar's draws depend on their arguments.
     */
    fun composicion(img: Int): Triple<List<El>, Float, IntArray> {
        val u = Ref.IntRef(); val s = "img-$img"
        val tema = this.tema(img)
        // Counts how many full passes through the themes precede img. For example, img 13 gives
        // theme 3 and orden 1, so that image is mirrored.
        val orden = img / TEMAS.size
        val els = ArrayList<El>()
        // Default ground line. Some themes redraw it, which consumes one more draw.
        var suelo = u.rango(s, 196f, 222f)
        val cielo = Ref.IntRef()
        // Draws 0 to 6 give sky 0, 7 and 8 give sky 1, and 9 gives sky 2.
        cielo.element = when (u.entero(s, 10)) { in 0..6 -> 0; 7, 8 -> 1; else -> 2 }

        when (tema) {
            0 -> { // campo
                els.cieloComun(cielo, s, u)
                // The front row sits 60 below the ground, capped at 292 so it stays inside the
                // 300-high canvas.
                els.fila(s, u, listOf("casa", "casa", "arbol", "arbol", "pino"), 3, 72f, 128f, suelo + u.rango(s, 2f, 10f), 0.82f, 1.0f, 12f)
                els.fila(s, u, listOf("coche", "gato", "perro", "flores", "flores", "valla"), 4, 55f, 97f, min(292f, suelo + 60f), 0.85f, 1.05f, 8f)
            }
            1 -> { // playa
                // The beach never keeps the night sky; sky 2 becomes sky 1.
                if (cielo.element == 2) cielo.element = 1
                suelo = u.rango(s, 200f, 215f)
                els.cieloComun(cielo, s, u)
                // One or two sailboats, each in its own 160-wide slot, drawn 12 to 30 above the
                // ground line.
                repeat(u.entero(s, 2) + 1) { i -> els.el(s, u, "velero", u.rango(s, 160f * i + 60f, 160f * i + 160f), suelo - u.rango(s, 12f, 30f), u.rango(s, 0.7f, 0.95f)) }
                els.fila(s, u, listOf("palmera", "sombrilla", "castillo", "sombrilla", "palmera"), 3, 70f, 130f, suelo + u.rango(s, 30f, 40f), 0.85f, 1.0f, 12f)
                // The shore row's y is drawn on its own, independent of the ground line.
                els.fila(s, u, listOf("cangrejo", "pelota", "estrellamar", "cangrejo", "cubo"), 3, 80f, 120f, u.rango(s, 280f, 290f), 1.25f, 1.45f, 12f)
            }
            2 -> { // ciudad
                suelo = u.rango(s, 222f, 232f)
                els.cieloComun(cielo, s, u)
                // The loop packs buildings from left to right and stops once x reaches 360, so the
                // last building can extend past that point. The number of buildings varies, which
                // shifts every later draw.
                var x = u.rango(s, 4f, 20f); var w = 0f
                // Each building is centred at x + w/2 with scale w/60. For example, x = 10 and w =
                // 60 give centre 40 and scale 1, and the next building starts at 70 plus a gap of
                // 4 to 14.
                while (x < 360f) { w = u.rango(s, 52f, 74f); els.el(s, u, "edificio", x + w / 2f, suelo, w / 60f); x += w + u.rango(s, 4f, 14f) }
                els.fila(s, u, listOf("farola", "semaforo", "senal", "farola", "arbol"), 3, 70f, 130f, suelo + 6f, 0.75f, 0.9f, 15f)
                els.fila(s, u, listOf("coche", "autobus", "coche", "moto"), 2, 95f, 200f, u.rango(s, 286f, 292f), 0.85f, 1.0f, 20f)
            }
            3 -> { // espacio
                // Space forces a night sky and skips cieloComun. Its own izq places the big planet
                // and the moon on opposite sides.
                cielo.element = 2
                suelo = u.rango(s, 244f, 258f)
                val izq = u.entero(s, 2) == 0
                els.el(s, u, "planeta", if (izq) u.rango(s, 60f, 95f) else u.rango(s, 300f, 340f), u.rango(s, 55f, 85f), u.rango(s, 0.8f, 1.2f))
                // The rocket or saucer goes on the side opposite the big planet.
                els.el(s, u, if (u.entero(s, 2) == 0) "cohete" else "ovni", if (izq) u.rango(s, 280f, 330f) else u.rango(s, 70f, 120f), u.rango(s, 80f, 120f), u.rango(s, 0.9f, 1.1f))
                els.el(s, u, "planeta", u.rango(s, 170f, 230f), u.rango(s, 40f, 60f), u.rango(s, 0.45f, 0.6f))
                els.el(s, u, if (u.entero(s, 2) == 0) "ovni" else "cohete", u.rango(s, 170f, 230f), u.rango(s, 150f, 185f), u.rango(s, 0.8f, 1.0f))
                els.el(s, u, "luna", if (izq) u.rango(s, 320f, 360f) else u.rango(s, 40f, 80f), u.rango(s, 170f, 200f), u.rango(s, 0.8f, 1.1f))
                // Seven to ten stars, kept at least 20 above the ground line.
                repeat(u.entero(s, 4) + 7) { els.el(s, u, "estrella", u.rango(s, 14f, 386f), u.rango(s, 10f, suelo - 20f), u.rango(s, 0.6f, 1.1f)) }
                els.fila(s, u, listOf("crater", "roca", "astronauta", "bandera", "crater"), 3, 70f, 130f, u.rango(s, 282f, 292f), 1.2f, 1.4f, 12f)
            }
            4 -> { // fondo del mar
                suelo = u.rango(s, 258f, 270f)
                // The seabed has no sky elements and always uses sky 0.
                cielo.element = 0
                els.fila(s, u, listOf("pez", "pez", "medusa", "pez", "tortuga"), 3, 70f, 130f, u.rango(s, 60f, 90f), 0.8f, 1.1f, 15f)
                els.fila(s, u, listOf("pez", "pez", "burbujas", "pulpo"), 3, 80f, 120f, u.rango(s, 140f, 170f), 0.8f, 1.0f, 15f)
                els.fila(s, u, listOf("alga", "cofre", "alga", "estrellamar", "concha", "alga"), 4, 50f, 100f, suelo + u.rango(s, 16f, 26f), 1.2f, 1.4f, 8f)
            }
            5 -> { // invierno
                // Winter keeps a night sky and turns sky 1 into sky 0.
                cielo.element = if (cielo.element == 2) 2 else 0
                els.cieloComun(cielo, s, u)
                // Four to six snowflakes, kept at least 40 above the ground line.
                repeat(u.entero(s, 3) + 4) { els.el(s, u, "copo", u.rango(s, 20f, 380f), u.rango(s, 14f, suelo - 40f), u.rango(s, 0.7f, 1.1f)) }
                els.fila(s, u, listOf("casa", "pino", "pino", "muneco", "pino"), 3, 72f, 128f, suelo + u.rango(s, 2f, 10f), 0.82f, 1.0f, 12f)
                els.fila(s, u, listOf("muneco", "pino", "conejo", "trineo", "regalo"), 3, 70f, 130f, min(292f, suelo + 62f), 0.7f, 0.9f, 12f)
            }
            6 -> { // granja
                els.cieloComun(cielo, s, u)
                els.fila(s, u, listOf("granero", "molino", "arbol", "granero"), 3, 72f, 128f, suelo + u.rango(s, 2f, 8f), 0.8f, 0.95f, 10f)
                els.fila(s, u, listOf("vaca", "cerdo", "gallina", "tractor", "girasol", "oveja"), 4, 55f, 97f, min(292f, suelo + 62f), 0.85f, 1.05f, 8f)
            }
            7 -> { // cocina
                // The kitchen uses sky 0 and a narrower ground range than the default.
                cielo.element = 0; suelo = u.rango(s, 196f, 210f)
                // The order of the three wall items comes from a shuffle keyed by "pared" rather
                // than by the counter. Each item then takes a 130-wide slot starting at 70.
                Azar.barajar(mutableListOf("ventanaint", "cuadro", "reloj"), s, "pared").forEachIndexed { i, t -> els.el(s, u, t, 70f + i * 130f + u.rango(s, -10f, 10f), u.rango(s, 70f, 100f), u.rango(s, 0.9f, 1.1f)) }
                // A lamp appears on half of the draws and keeps the default scale of 1.
                if (u.entero(s, 2) == 0) els.el(s, u, "lampara", u.rango(s, 130f, 270f), u.rango(s, 30f, 40f))
                els.fila(s, u, listOf("taza", "plato", "jarron", "tetera", "taza", "tarta"), 4, 55f, 97f, u.rango(s, 262f, 276f), 1.35f, 1.55f, 6f)
            }
            8 -> { // parque
                els.cieloComun(cielo, s, u)
                // The park adds a balloon or a kite, whichever the draw picks.
                els.el(s, u, if (u.entero(s, 2) == 0) "globo" else "cometa", u.rango(s, 150f, 250f), u.rango(s, 55f, 80f), 1.0f)
                els.fila(s, u, listOf("arbol", "columpio", "tobogan", "fuente", "arbol"), 3, 72f, 128f, suelo + u.rango(s, 2f, 8f), 0.85f, 1.0f, 10f)
                els.fila(s, u, listOf("banco", "perro", "flores", "gato", "pelota", "flores"), 4, 55f, 97f, min(292f, suelo + 62f), 0.9f, 1.05f, 8f)
            }
            else -> { // bosque
                // The forest never keeps the night sky; sky 2 becomes sky 1.
                if (cielo.element == 2) cielo.element = 1
                els.cieloComun(cielo, s, u)
                els.fila(s, u, listOf("pino", "pino", "arbol", "pino", "lago"), 4, 52f, 98f, suelo + u.rango(s, 2f, 8f), 0.8f, 1.05f, 8f)
                els.fila(s, u, listOf("tienda", "hoguera", "seta", "conejo", "seta", "zorro"), 4, 55f, 97f, min(292f, suelo + 62f), 1.05f, 1.25f, 8f)
            }
        }

        // Las imágenes de orden impar (img / nº de temas) se dibujan en espejo.
        val voltear = orden % 2 == 1
        // Mirroring replaces only each element's x with 400 − x, so 72 becomes 328. The tono value
        // (0..3) is drawn last, after all elements.
        return Triple(if (voltear) els.map { it.copy(x = ANCHO - it.x) } else els, suelo,
            intArrayOf(cielo.element, u.entero(s, 4)))
    }

    /** Alto de un edificio según su variante (c2). */
    fun altoEdificio(e: El): Float = (e.c2 % 5 * 22 + 80).toFloat()

    /**
     * Los "detalles" CANDIDATOS a hueco de cada objeto, ya en coordenadas del MUNDO.
     */
    fun candidatas(e: El, i: Int): List<Dif> {
        // Detail offsets and radii are given for scale 1 and multiplied by the element's scale s.
        val s = e.s; val cx = e.x; val cy = e.y
        // For example, a "coche" at (200, 260) with s = 0.9 gives "color" at (182, 245.6) with r =
        // 18. The radius never drops below 8.
        fun m(n: String, dx: Float, dy: Float, r: Float) = Dif("$i:$n", cx + dx * s, cy + dy * s, max(8f, r * s))
        // Types not listed here get no candidates and can never host a hotspot. cometa, pajaro and
        // sol use fixed, unscaled radii.
        return when (e.tipo) {
            "astronauta" -> listOf(m("visor", 0f, -40f, 8f), m("mochila", -10f, -24f, 8f))
            "autobus"    -> listOf(m("color", -30f, -24f, 20f), m("ventana", 22f, -34f, 10f), m("rueda", 34f, 0f, 11f))
            "banco"      -> listOf(m("color", 0f, -16f, 15f), m("pata", 18f, -4f, 7f))
            "bandera"    -> listOf(m("tela", 12f, -50f, 11f))
            "cometa"     -> listOf(Dif("$i:color", cx, cy, 20f), Dif("$i:cola", cx + 6, cy + 34, 16f))
            "castillo"   -> listOf(m("bandera", 22f, -64f, 9f), m("puerta", 0f, -9f, 9f), m("torre", -22f, -48f, 10f))
            "cohete"     -> listOf(m("color", 0f, 4f, 12f), m("ventana", 0f, -10f, 7f), m("llama", 0f, 36f, 10f))
            "columpio"   -> listOf(m("asiento", -18f, -24f, 10f), m("asientoD", 18f, -24f, 10f), m("color", 0f, -78f, 10f))
            "tobogan"    -> listOf(m("color", 16f, -30f, 13f), m("escalon", -22f, -40f, 8f))
            "tortuga"    -> listOf(m("color", 0f, 0f, 16f), m("cabeza", 24f, 0f, 8f))
            "medusa"     -> listOf(m("color", 0f, -4f, 14f), m("tentaculo", 10f, 18f, 7f))
            "molino"     -> listOf(m("aspa", 0f, -126f, 12f), m("puerta", 0f, -10f, 8f), m("color", 0f, -60f, 10f))
            "cerdo"      -> listOf(m("cola", -24f, -22f, 7f), m("color", 0f, -18f, 14f), m("oreja", 24f, -32f, 7f))
            "coche"      -> listOf(m("color", -20f, -16f, 20f), m("ventana", 2f, -34f, 12f), m("rueda", 25f, 0f, 11f))
            "copo"       -> listOf(m("falta", 0f, 0f, 11f))
            "edificio"   -> { val a = altoEdificio(e)
                // Offsets are measured from the top of the building. For example, c2 = 7 gives
                // height 2·22 + 80 = 124, so the antenna is at dy = −136 before scaling.
                listOf(m("color", 0f, -a * 0.5f, 18f), m("ventana", -11f, 18f - a, 9f), m("antena", 0f, -12f - a, 10f)) }
            "flores"     -> (0..2).map { k -> m("flor$k", -18f + k * 18f, -(28f + (k % 2) * 10f), 10f) }
            "fuente"     -> listOf(m("agua", 0f, -42f, 12f), m("color", 0f, -10f, 13f))
            "gato"       -> listOf(m("color", 0f, -12f, 17f), m("cola", -27f, -24f, 12f), m("oreja", 20f, -36f, 10f))
            "perro"      -> listOf(m("color", 0f, -12f, 17f), m("cola", -27f, -24f, 12f), m("oreja", 20f, -36f, 10f))
            "granero"    -> listOf(m("color", -25f, -35f, 16f), m("puerta", 0f, -18f, 14f), m("ventana", 0f, -62f, 9f))
            "hoguera"    -> listOf(m("fuego", 0f, -18f, 12f), m("lena", 0f, -4f, 10f))
            "moto"       -> listOf(m("color", 0f, -18f, 14f), m("faro", 22f, -20f, 8f), m("rueda", -18f, -8f, 10f))
            "conejo"     -> listOf(m("oreja", 8f, -44f, 7f), m("color", 0f, -14f, 12f), m("cola", -14f, -12f, 7f))
            "nube"       -> listOf(m("falta", 8f, -3f, 32f))
            "ovni"       -> listOf(m("cupula", 0f, -10f, 11f), m("luz", -18f, 4f, 7f))
            "oveja"      -> listOf(m("cara", 20f, -24f, 8f), m("lana", -6f, -20f, 13f))
            "pajaro"     -> listOf(Dif("$i:falta", cx, cy, 13f))
            "palmera"    -> listOf(m("coco0", 8f, -104f, 8f), m("coco1", 19f, -100f, 8f), m("tronco", 5f, -50f, 11f))
            "pelota"     -> listOf(m("color", 0f, -12f, 13f))
            "pino"       -> listOf(m("punta", 0f, -90f, 16f), m("tronco", 0f, -8f, 10f), m("bola", -12f, -40f, 9f))
            "planeta"    -> listOf(m("color", -8f, -4f, 20f), m("anillo", 34f, 6f, 10f))
            "regalo"     -> listOf(m("color", 0f, -12f, 12f), m("lazo", 0f, -26f, 7f))
            "reloj"      -> listOf(m("aguja", 0f, -8f, 8f), m("color", -14f, 10f, 8f))
            "roca"       -> listOf(m("color", 0f, -10f, 12f))
            "semaforo"   -> listOf(m("luz", 0f, -86f, 14f))
            "sombrilla"  -> listOf(m("color", -20f, -80f, 16f), m("raya", 20f, -80f, 14f), m("toalla", 0f, -3f, 14f))
            "sol"        -> listOf(Dif("$i:color", cx, cy, 26f), Dif("$i:rayos", cx, cy, 30f))
            "senal"      -> listOf(m("color", 0f, -66f, 15f))
            "tarta"      -> listOf(m("vela", 0f, -34f, 7f), m("color", 0f, -14f, 13f), m("fresa", -12f, -24f, 7f))
            "tetera"     -> listOf(m("color", 0f, -16f, 13f), m("tapa", 0f, -35f, 6f), m("pico", 20f, -22f, 7f))
            "tienda"     -> listOf(m("color", -15f, -25f, 15f), m("bandera", 4f, -60f, 8f), m("puerta", 0f, -12f, 10f))
            "trineo"     -> listOf(m("color", 0f, -12f, 15f), m("cuerda", 30f, -14f, 8f))
            "vaca"       -> listOf(m("mancha", -10f, -36f, 9f), m("cuerno", 38f, -56f, 7f), m("cola", -32f, -36f, 8f))
            "valla"      -> (0..4).map { k -> m("tabla$k", -32f + k * 16f, -16f, 8f) }
            "ventanaint" -> listOf(m("cortina", -40f, 0f, 13f), m("sol", 14f, -12f, 8f))
            "velero"     -> listOf(m("vela", 8f, -36f, 18f), m("bandera", 4f, -74f, 8f), m("casco", -10f, -6f, 13f))
            "zorro"      -> listOf(m("cola", -26f, -16f, 10f), m("color", 0f, -14f, 13f))
            "lago"       -> listOf(m("pato", 10f, -8f, 9f))
            "alga"       -> listOf(m("color", 0f, -30f, 12f))
            "arbol"      -> listOf(m("fruta0", -20f, -100f, 11f), m("fruta1", 20f, -78f, 11f), m("fruta2", 2f, -122f, 11f), m("tronco", 0f, -24f, 14f))
            "seta"       -> listOf(m("color", 0f, -18f, 14f), m("lunar", 6f, -22f, 7f))
            "taza"       -> listOf(m("color", 0f, -10f, 11f), m("asa", 14f, -10f, 7f), m("vapor", 0f, -30f, 8f))
            "tractor"    -> listOf(m("color", 5f, -28f, 14f), m("rueda", -15f, -16f, 10f), m("chimenea", 18f, -46f, 7f))
            "concha"     -> listOf(m("color", 0f, -9f, 11f))
            "luna"       -> listOf(m("color", 0f, 0f, 20f), m("crater", 6f, -5f, 9f))
            "lampara"    -> listOf(m("color", 0f, 10f, 14f), m("bombilla", 0f, 22f, 7f))
            "cubo"       -> listOf(m("color", 0f, -12f, 12f), m("pala", 16f, -18f, 9f))
            "estrella"   -> listOf(m("falta", 0f, 0f, 10f))
            "burbujas"   -> listOf(m("burbuja", 6f, -14f, 8f))
            "pulpo"      -> listOf(m("color", 0f, -6f, 14f), m("pata", 14f, 18f, 7f))
            "pez"        -> listOf(m("color", 4f, 0f, 14f), m("cola", -22f, 0f, 9f), m("aleta", 2f, -12f, 7f))
            "estrellamar"-> listOf(m("color", 0f, -10f, 13f))
            "plato"      -> listOf(m("fruta0", -12f, -10f, 8f), m("fruta1", 10f, -11f, 8f), m("color", 0f, -3f, 10f))
            "crater"     -> listOf(m("falta", 0f, -6f, 13f))
            "cuadro"     -> listOf(m("monte", 0f, 6f, 12f), m("sol", 14f, -8f, 7f))
            "farola"     -> listOf(m("luz", 0f, -92f, 11f), m("base", 0f, -6f, 8f))
            "jarron"     -> listOf(m("color", 0f, -14f, 10f), m("flor", 8f, -48f, 7f))
            "muneco"     -> listOf(m("sombrero", 0f, -110f, 10f), m("boton", 0f, -60f, 7f), m("bufanda", 0f, -76f, 10f), m("nariz", 7f, -90f, 7f))
            "gallina"    -> listOf(m("cresta", 10f, -33f, 7f), m("color", -2f, -14f, 10f))
            "cangrejo"   -> listOf(m("color", 0f, -10f, 15f), m("pinza", 20f, -18f, 9f), m("ojo", -5f, -24f, 7f))
            "casa"       -> listOf(m("techo", 0f, -112f, 26f), m("ventanaD", 30f, -62f, 15f), m("chimenea", 32f, -128f, 14f), m("puerta", 0f, -26f, 20f), m("ventanaI", -30f, -62f, 15f))
            "girasol"    -> listOf(m("centro", 0f, -60f, 8f), m("hoja", 6f, -28f, 7f))
            "cofre"      -> listOf(m("color", -10f, -12f, 12f), m("joya", 0f, -26f, 7f))
            "globo"      -> listOf(m("color", 0f, 0f, 14f))
            else -> emptyList()
        }
    }

    /**
     * Picks this image's hotspots for seed sem.
     */
    private fun generar(sem: String, img: Int): Escena {
        val (els, y0, extra) = composicion(img)
        // Los huecos salen de los candidatos de cada objeto, como mucho uno por objeto.
        val cand = ArrayList<Dif>()
        // The i in each id is the element's position in the final, possibly mirrored, list.
        els.forEachIndexed { i, e -> cand.addAll(candidatas(e, i)) }
        // The shuffle is keyed by sem and img, so one image can get a different set of hotspots
        // under another seed.
        val baraja = Azar.barajar(cand, sem, "dif-elegir", img)
        val difs = ArrayList<Dif>()
        outer@ for (c in baraja) {
            // Stops at N_DIF. If the candidates run out first, the scene keeps fewer hotspots.
            if (difs.size == N_DIF) break
            // se sale del lienzo (con 4 de tolerancia)
            if (c.cx - c.r < -4f || c.cx + c.r > ANCHO + 4f || c.cy - c.r < -4f ||
                c.cy + c.r > ALTO + 4f) continue
            for (o in difs) {
                val d2 = (o.cx - c.cx) * (o.cx - c.cx) + (o.cy - c.cy) * (o.cy - c.cy)
                // Circles must stay at least 4 apart at their edges; radii 10 and 12 need centres
                // at least 26 apart.
                if (sqrt(d2.toDouble()) < o.r + c.r + 4f) continue@outer        // se solapan huecos
            }
            // The element index before ':' allows one hotspot per element.
            for (o in difs) if (o.id.substringBefore(':') == c.id.substringBefore(':')) continue@outer // objeto repetido
            difs.add(c)
        }
        return Escena(img, tema(img), els, difs, y0, extra[0], extra[1])
    }

    /**
     * Shared by all callers; escena reads and writes it only inside synchronized(cache).
     */
    private val cache = HashMap<String, Escena>()

    /** La escena se cachea por (sem, img): misma clave → misma escena. */
    fun escena(sem: String, img: Int = -1): Escena {
        // An img outside 0..999 is derived from the seed with key "dif-img". floorMod keeps the
        // result in range even if the remainder is negative.
        val im = if (img in 0 until IMAGENES) img
                 else Math.floorMod((Azar.numero(sem, "dif-img") % IMAGENES).toInt(), IMAGENES)
        return synchronized(cache) {
            // When the map holds more than 40 scenes, it is emptied entirely instead of evicting
            // single entries.
            if (cache.size > 40) cache.clear()
            cache.getOrPut("$sem|$im") { generar(sem, im) }
        }
    }
    /**
     * A state without img passes −1, so the image is derived from sem, just as inicial does.
     */
    fun escenaDe(s: JSONObject) = escena(s.optString("sem"), s.optInt("img", -1))

    // ---------- Estado ----------
    fun inicial(sem: String, n: Int, img: Int = -1): JSONObject {
        // Fuera de rango → la imagen se deriva de la semilla.
        val im = if (img in 0 until IMAGENES) img else escena(sem).img
        // Storing the resolved img makes every later escenaDe call rebuild the same scene. fin −1
        // means the game is running, and c is the global tap counter.
        val s = JSONObject().put("sem", sem).put("img", im).put("jug", n).put("modo", "dif")
            .put("fin", -1).put("turno", -1).put("fuera", JSONArray()).put("c", 0)
        // e<j>: cadena de N_DIF × '.' ('.'=pendiente, 'o'=encontrada), por jugador.
        for (j in 0 until n) s.put("e$j", ".".repeat(N_DIF)).put("f$j", 0).put("t$j", 0)
        return s
    }

    /**
     * Defaults to 2 when jug is missing.
     */
    fun jugadores(s: JSONObject) = s.optInt("jug", 2)
    fun fuera(s: JSONObject) = Baraja.enteros(s.optJSONArray("fuera")).toSet()
    fun activos(s: JSONObject) = (0 until jugadores(s)).filter { it !in fuera(s) }

    /**
     * A missing entry counts as nothing found yet.
     */
    fun encontradas(s: JSONObject, j: Int) = s.optString("e$j", ".".repeat(N_DIF))
    fun cuantas(s: JSONObject, j: Int) = encontradas(s, j).count { it == 'o' }
    fun fallos(s: JSONObject, j: Int) = s.optInt("f$j")

    // ---------- Acto ----------
    /**
     * ¿Acierta el toque (px,py) sobre algún hueco aún sin encontrar? Devuelve el hueco
     * (índice) más cercano o -1. La tolerancia es r + 10.
     */
    fun acierta(esc: Escena, enc: String, px: Float, py: Float): Int {
        // Keeps the closest pending hotspot within reach, so overlapping reaches resolve to the
        // nearest centre.
        var mejor = -1; var mejorD = Float.MAX_VALUE
        esc.difs.forEachIndexed { i, d ->
            if ((enc.getOrNull(i) ?: 'o') != '.') return@forEachIndexed
            val dx = d.cx - px; val dy = d.cy - py
            val dist = sqrt(dx * dx + dy * dy)
            // Reach is r + 10. For example, a hotspot with r = 12 at (100, 100) and a tap at (115,
            // 110) are about 18.03 apart, which is within 22, so the tap hits.
            if (dist <= d.r + 10f && dist < mejorD) { mejor = i; mejorD = dist }
        }
        return mejor
    }

    /**
     * The leader has the most hotspots found, then the fewest misses, then the earliest last hit
     * (lowest t), then the lowest index. Returns −1 when no player is active.
     */
    fun ganador(s: JSONObject) = activos(s).maxWithOrNull(
        compareBy({ cuantas(s, it) }, { -fallos(s, it) }, { -s.optInt("t$it") }, { -it }),
    ) ?: -1

    /**
     * Returns null for rejected moves: game already over, missing coordinates, an out or unknown
     * player, or a player with nothing left to find. A move with "tiempo" ends the game with the
     * current leader, whoever j is.
     */
    fun acto(s0: JSONObject, j: Int, m: JSONObject): JSONObject? {
        if (s0.optInt("fin", -1) >= 0) return null
        val s = Baraja.copia(s0)
        if (m.optBoolean("tiempo")) { s.put("fin", ganador(s)); return s }

        if (!m.has("x") || !m.has("y")) return null
        if (j in fuera(s) || j !in 0 until jugadores(s)) return null
        val enc = StringBuilder(encontradas(s, j))
        if (enc.count { it == 'o' } >= N_DIF) return null
        // Contador global de toques; t<j> guarda el valor en el último acierto del jugador.
        s.put("c", s.optInt("c") + 1)
        val esc = escenaDe(s)
        // The −99 defaults never apply here because x and y were checked above.
        val hit = acierta(esc, enc.toString(), m.optDouble("x", -99.0).toFloat(), m.optDouble("y", -99.0).toFloat())
        if (hit >= 0) {
            // Marks the hotspot found and stamps t<j> with this tap's counter value, which ganador
            // uses to break ties.
            enc[hit] = 'o'; s.put("e$j", enc.toString()).put("t$j", s.optInt("c"))
            // The game ends when this player has found every hotspot the scene actually has, which
            // can be fewer than N_DIF.
            if (enc.count { it == 'o' } >= escenaDe(s).difs.size) s.put("fin", j)
        } else s.put("f$j", fallos(s, j) + 1)
        return s
    }

    fun rendir(s0: JSONObject, j: Int): JSONObject {
        val s = Baraja.copia(s0)
        // Withdrawing twice returns the copy unchanged.
        if (j in fuera(s)) return s
        // Expects the "fuera" array that inicial creates.
        s.getJSONArray("fuera").put(j)
        val act = activos(s)
        // With one or no players left, the game ends: the survivor wins, or fin is −1 if nobody is
        // left.
        if (act.size <= 1) s.put("fin", act.firstOrNull() ?: -1)
        // ult records who withdrew, with the event text.
        return s.put("ult", JSONObject().put("j", j).put("ev", "Se retira de la partida."))
    }
}
