package com.zensarex.vaultia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.HashSet

// Avatar de cada cuenta: una foto, un dibujo sobre un color de fondo o,
// sin ninguno de los dos, las iniciales sobre un color estable.
object Avatar {

    val DIBUJOS = listOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "")

    // Fondos de los dibujos y colores de las iniciales
    val COLORES = intArrayOf(0xFF2E7D32.toInt(), 0xFF2F6FB0.toInt(), 0xFF7A4FB5.toInt(), 0xFFB9531A.toInt(),
        0xFFAD1457.toInt(), 0xFF00838F.toInt(), 0xFF6D4C41.toInt(), 0xFF455A64.toInt())

    // Índices (dibujo, color) del avatar, o null si no es un dibujo válido
    fun dibujo(avatar: String): Pair<Int, Int>? {
        val p = avatar.split(*charArrayOf())
        if (p.size != 3 || p[0] != "") return null
        val a = p[1].toIntOrNull() ?: return null
        val b = p[2].toIntOrNull() ?: return null
        if (a !in DIBUJOS.indices || b !in COLORES.indices) return null
        return Pair(a, b)
    }

    fun iniciales(alias: String): String {
        val partes = alias.trim().removePrefix("@")
            .split(*charArrayOf())
            .filter { it.isNotEmpty() && Character.isLetterOrDigit(it[0]) }
        val t = when {
            partes.size >= 2 -> "${partes[0][0]}${partes[1][0]}"
            partes.size == 1 -> partes[0].take(2)
            else -> "?"
        }
        return t.uppercase()
    }

    fun colorIniciales(cuenta: Int) =
        COLORES[Math.floorMod(cuenta * 7 + 3, COLORES.size)]

    // ---- Foto propia ("foto" en el avatar) ----
    // Se baja una vez por versión y se guarda en caché (memoria y disco).
    // Anclada a la cuenta o, en un grupo, a la conversación (grupo > 0
    // en el Info).
    class Info(val cuenta: Int, val alias: String, val avatar: String,
               val ver: Long, val grupo: Int = 0)

    fun deGrupo(conv: Int, titulo: String, j: JSONObject?): Info =
        Info(-conv, titulo, j?.optString("imagen") ?: "",
            j?.optLong("imagen_ver") ?: 0L, grupo = conv)

    fun de(m: Social.Miembro) =
        Info(m.cuenta, m.alias, m.avatar, m.avatarVer)

    fun mio() =
        Info(Social.yo, Social.miAlias, Social.miAvatar, Social.miAvatarVer)

    private val memoria = LruCache<String, Bitmap>(60)
    private val pidiendo =
        Collections.synchronizedSet(HashSet<String>())
    private val principal = Handler(Looper.getMainLooper())
    private val camino = Path()
    private val caja = RectF()

    private fun carpeta(c: Context) = File(c.cacheDir, "avatares").apply { mkdirs() }

    // Mapa de bits listo para pintar, o null si la foto aún no está en
    // caché (en ese caso se baja en segundo plano y se llama a `alLlegar`
    // en el hilo principal). Nunca bloquea el hilo de la UI.
    fun foto(c: Context, i: Info, alLlegar: () -> Unit): Bitmap? {
        if (i.avatar != "foto" || (i.cuenta <= 0 && i.grupo <= 0)) return null
        val prefijo = if (i.grupo > 0) "g${i.grupo}_" else "${i.cuenta}_"
        val clave = prefijo + "${i.ver}"
        memoria.get(clave)?.let { return it }
        val archivo = File(carpeta(c), "$clave.jpg")
        if (archivo.isFile) {
            BitmapFactory.decodeFile(archivo.path)?.let {
                memoria.put(clave, it)
                return it
            }
        }
        if (pidiendo.add(clave)) {
            val ctx = c.applicationContext
            Thread {
                try {
                    val bytes = if (i.grupo > 0)
                        Servidor.bajarBinario(ctx, "social_grupo_foto_ver",
                            "&conv=${i.grupo}")
                    else Servidor.bajarBinario(ctx, "social_avatar_ver",
                        "&cuenta=${i.cuenta}")
                    if (bytes != null) {
                        // Limpieza: borra versiones viejas de esta foto
                        carpeta(ctx).listFiles()
                            ?.filter { it.name.startsWith(prefijo) }
                            ?.forEach { it.delete() }
                        archivo.writeBytes(bytes)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            ?.let {
                                memoria.put(clave, it)
                                principal.post { alLlegar() }
                            }
                    }
                } catch (e: Exception) {
                    Fallos.anotar(e)
                } finally {
                    pidiendo.remove(clave)
                }
            }.start()
        }
        return null
    }

    // Prepara la foto elegida como JPEG listo para subir.
    @Throws(Exception::class)
    fun prepararFoto(c: Context, u: Uri): ByteArray {
        // Centro cuadrado, 256 px, JPEG que se encoge hasta ~140 KB
        val bmp = leerImagen(c, u, 512, true)
        val lado = minOf(bmp.width, bmp.height)
        val cuadrado = Bitmap.createBitmap(bmp,
            (bmp.width - lado) / 2, (bmp.height - lado) / 2, lado, lado)
        val final = Bitmap.createScaledBitmap(cuadrado, 256, 256, true)
        var calidad = 85
        while (true) {
            val out = ByteArrayOutputStream()
            final.compress(Bitmap.CompressFormat.JPEG, calidad, out)
            if (out.size() <= 140_000 || calidad <= 40) return out.toByteArray()
            calidad -= 15
        }
    }

    // Pinta la foto, el dibujo, el icono de grupo o las iniciales en un
    // círculo de centro (cx, cy) y radio r. Con `aro`, un anillo de ese
    // color rodea la imagen, que se encoge para dejarle sitio.
    fun pintar(cv: Canvas, p: Paint, cx: Float, cy: Float, r: Float,
               i: Info, foto: Bitmap?, aro: Int? = null) {
        val viejoStyle = p.style
        val viejoAlign = p.textAlign
        val viejoBold = p.isFakeBoldText
        val viejoTam = p.textSize
        val viejoColor = p.color
        // La foto se pinta dentro del aro
        val rf = if (aro != null) r * 0.84f else r
        if (aro != null) {
            p.style = Paint.Style.FILL
            p.color = aro
            cv.drawCircle(cx, cy, r, p)
        }
        val dib = dibujo(i.avatar)
        when {
            foto != null -> {
                cv.save()
                camino.reset()
                camino.addCircle(cx, cy, rf, Path.Direction.CW)
                cv.clipPath(camino)
                caja.set(cx - rf, cy - rf, cx + rf, cy + rf)
                cv.drawBitmap(foto, null, caja, p)
                cv.restore()
            }
            dib != null -> {
                p.style = Paint.Style.FILL
                p.color = COLORES[dib.second]
                cv.drawCircle(cx, cy, rf, p)
                p.color = Color.BLACK
                p.textAlign = Paint.Align.CENTER
                p.textSize = rf * 1.05f
                p.isFakeBoldText = false
                cv.drawText(DIBUJOS[dib.first], cx, cy + rf * 0.36f, p)
            }
            i.grupo > 0 -> {
                p.style = Paint.Style.FILL
                p.color = 0xFF2E7D32.toInt()
                cv.drawCircle(cx, cy, rf, p)
                p.color = Color.BLACK
                p.textAlign = Paint.Align.CENTER
                p.textSize = rf * 0.95f
                p.isFakeBoldText = false
                cv.drawText("", cx, cy + rf * 0.33f, p)
            }
            else -> {
                p.style = Paint.Style.FILL
                p.color = colorIniciales(i.cuenta)
                cv.drawCircle(cx, cy, rf, p)
                p.color = Color.WHITE
                p.textAlign = Paint.Align.CENTER
                p.textSize = rf * 0.82f
                p.isFakeBoldText = true
                cv.drawText(iniciales(i.alias), cx, cy + rf * 0.30f, p)
            }
        }
        p.style = viejoStyle
        p.textAlign = viejoAlign
        p.isFakeBoldText = viejoBold
        p.textSize = viejoTam
        p.color = viejoColor
    }
}
