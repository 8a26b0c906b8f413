/*
 * Builds the avatar picker and reads user images for it. elegirImagen shows a dialog with a live
 * AvatarVista preview. Drawing and colour taps rewrite a pending code string and repaint the
 * preview, and the code reaches alGuardar only on "Guardar". The photo option closes the dialog
 * and hands control to alFoto. leerImagen decodes an image from a Uri near a size limit, first
 * with ImageDecoder and then with BitmapFactory, and passes the EXIF orientation to enderezar.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Construye un AvatarVista ya con su tamaño (en dp) puesto.
fun Context.avatarVista(info: Avatar.Info, tamDp: Int, aro: Int? = null): AvatarVista =
    AvatarVista(this, info, aro).apply {
        // Both sides get the same size so the view is square. AvatarVista draws with a radius of
        // half the shorter side, so a non-square view would leave empty margins.
        layoutParams = LinearLayout.LayoutParams(dp(context, tamDp), dp(context, tamDp))
    }
@JvmName("avatarVistaDe")
fun avatarVista(c: Context, info: Avatar.Info, tamDp: Int, aro: Int? = null): AvatarVista = c.avatarVista(info, tamDp, aro)

// Abre la galería para elegir una imagen. En Android 13 o más usa el selector
// de fotos del sistema; en versiones anteriores cae al selector clásico.
// El resultado llega a onActivityResult con el código `codigo`.
@Suppress("DEPRECATION")
fun Activity.abrirGaleriaImagen(codigo: Int) {
    val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
    else Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
    // If no app handles the intent, the exception is caught and the user sees a notice instead of
    // a crash.
    try { startActivityForResult(i, codigo) }
    catch (e: Exception) { aviso(this, "No se puede", "No hay ninguna aplicación para elegir fotos.") }
}

// Diálogo para elegir la imagen: una foto (alFoto), un dibujo del catálogo con
// su color, o las iniciales. Al guardar, alGuardar recibe "d:dibujo:color", o
// "" para las iniciales; si no se eligió nada no se llama.
fun Activity.elegirImagen(
    titulo: String, actual: Avatar.Info,
    alFoto: () -> Unit,
    alGuardar: (String) -> Unit
) {
    // Declared before the views so the photo button's listener can dismiss it. It is assigned only
    // when show() returns at the end, before any click can happen.
    var dialogo: AlertDialog? = null

    val cont = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(this@elegirImagen, 18), dp(this@elegirImagen, 8),
            dp(this@elegirImagen, 18), dp(this@elegirImagen, 4))
    }

    // Vista previa grande para ver el efecto al elegir
    val preview = avatarVista(actual, 86)
    cont.addView(LinearLayout(this@elegirImagen).apply {
        gravity = Gravity.CENTER; addView(preview)
    }, lp(this@elegirImagen, bottom = 10))

    // Preselects the drawing and colour of the current avatar. When Avatar.dibujo gives null, it
    // falls back to drawing 0 and colour 1.
    var dibujoSel = Avatar.dibujo(actual.avatar)?.first ?: 0
    var colorSel = Avatar.dibujo(actual.avatar)?.second ?: 1
    // null mientras no se elija nada
    var sel: String? = null

    val botonesDibujo = ArrayList<TextView>()
    val colorViews = ArrayList<TextView>()

    // Copies every field of actual except the avatar, so the preview shows the pending choice and
    // actual stays unchanged.
    fun ver() {
        preview.info = Avatar.Info(actual.cuenta, actual.alias, sel ?: actual.avatar, actual.ver, actual.grupo)
    }
    fun marcar() {
        // Drawings are highlighted only while the pending code is a drawing. Choosing initials
        // ("") dims them all, but the colour swatches still enlarge colorSel.
        for ((i, b) in botonesDibujo.withIndex()) b.alpha = if (sel?.startsWith("d:") == true && i == dibujoSel) 1f else 0.55f
        for ((i, c) in colorViews.withIndex()) {
            c.scaleX = (if (i == colorSel) 1.15f else 0.85f)
            c.scaleY = c.scaleX
        }
    }

    // This path never calls alGuardar; what happens with the photo is left to alFoto.
    cont.addView(crearBoton(this, "📷  Elegir una foto", 0xFF2E7D32.toInt()) {
        dialogo?.dismiss()
        alFoto()
    }, lp(this@elegirImagen, bottom = 6))

    cont.addView(seccion(this, "Dibujo"))

    // Catálogo de dibujos (Avatar.DIBUJOS)
    val gridD = GridLayout(this@elegirImagen).apply { columnCount = 6 }
    for ((i, dib) in Avatar.DIBUJOS.withIndex()) {
        val b = bola(this@elegirImagen, 0xFFEFF3EF.toInt(), dib, 40).apply {
            setTextColor(0xFF000000.toInt())
            setOnClickListener {
                // Keeps the current colour. For example, with colour 3 chosen, tapping drawing 5
                // makes sel "d:5:3".
                dibujoSel = i; sel = "d:$dibujoSel:$colorSel"; ver(); marcar()
            }
        }
        gridD.addView(b, GridLayout.LayoutParams().apply {
            width = dp(this@elegirImagen, 40); height = dp(this@elegirImagen, 40)
            setMargins(dp(this@elegirImagen, 3), dp(this@elegirImagen, 3),
                dp(this@elegirImagen, 3), dp(this@elegirImagen, 3))
        })
        // The list index equals the index in Avatar.DIBUJOS, which marcar compares with dibujoSel.
        botonesDibujo.add(b)
    }
    cont.addView(gridD)
    cont.addView(seccion(this, "Color del dibujo"))
    val gridC = GridLayout(this@elegirImagen).apply { columnCount = 8 }
    for ((i, col) in Avatar.COLORES.withIndex()) {
        val c = bola(this@elegirImagen, col, "", 28).apply {
            // Tapping a colour also commits a drawing code with the current dibujoSel, so it
            // switches away from initials.
            setOnClickListener { colorSel = i; sel = "d:$dibujoSel:$colorSel"; ver(); marcar() }
        }
        gridC.addView(c, GridLayout.LayoutParams().apply {
            width = dp(this@elegirImagen, 28); height = dp(this@elegirImagen, 28)
            setMargins(dp(this@elegirImagen, 4), dp(this@elegirImagen, 4),
                dp(this@elegirImagen, 4), dp(this@elegirImagen, 4))
        })
        colorViews.add(c)
    }
    cont.addView(gridC)

    // grupo only changes the label. Both labels set the empty code.
    cont.addView(botonClaro(this, if (actual.grupo > 0) "Sin imagen" else "🔤  Usar mis iniciales") {
        sel = ""
        ver()
        marcar()
    }, lp(this@elegirImagen, right = 8))

    // sel is still null here, so every drawing starts dimmed and only the preselected colour is
    // enlarged.
    marcar()

    val lista = ScrollView(this).apply { addView(cont) }
    // "Cancelar", or closing the dialog any other way, never calls alGuardar. "Guardar" calls it
    // only if sel was set.
    dialogo = AlertDialog.Builder(this).setTitle(titulo)
        .setView(lista)
        .setPositiveButton("Guardar") { _, _ -> sel?.let { alGuardar(it) } }
        .setNegativeButton("Cancelar", null).show()
}

// ── Lectura segura de imágenes ────────────────────────────────────────────
// decodeStream/decodeFile cargan la imagen entera: una foto muy grande
// revienta la memoria y un archivo irreconocible devuelve null en silencio.
// Aquí se decodifica cerca del tamaño máximo y se capturan también los
// fallos típicos (OutOfMemoryError, null).

// Lee una imagen desde un Uri decodificando ya reducida hasta cerca de "max".
// Si falla la vía moderna (o el formato no la soporta) cae a la vía de toda
// la vida con BitmapFactory, que lee las cabeceras antes de decodificar.
// Lanza un mensaje comprensible si no se puede leer.
@Suppress("DEPRECATION")
@Throws(Exception::class)
fun leerImagen(c: Context, u: Uri, max: Int, porLadoCorto: Boolean = false): Bitmap {
    // The return inside the try leaves leerImagen on success, so motivoModerno only ever holds a
    // failure reason. OutOfMemoryError is not an Exception, so it needs its own catch.
    val motivoModerno = try {
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(c.contentResolver, u)) { d, info, _ ->
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE // bitmap en memoria normal, no de hardware
            val w = info.size.width; val h = info.size.height
            // For a 4000x3000 image with max 1000: by the long side the factor is 0.25, giving
            // 1000x750. By the short side it is 1000/3000, giving 1333x1000.
            val lado = if (porLadoCorto) minOf(w, h) else maxOf(w, h)
            if (lado > max) {
                val f = max.toFloat() / lado
                d.setTargetSize((w * f).toInt().coerceAtLeast(1), (h * f).toInt().coerceAtLeast(1))
            }
        }
    } catch (e: OutOfMemoryError) {
        Exception("la imagen es demasiado grande")
    } catch (e: Exception) {
        e
    }
    // Vía de toda la vida (BitmapFactory): submuestra mientras decodifica (no
    // carga el archivo a tamaño completo) y corrige la orientación EXIF. Se
    // queda en silencio con los formatos que no soporta, así que si no sale
    // nada se convierte en un fallo "de verdad" para poder avisar.
    try {
        // This pass reads only the dimensions into outWidth and outHeight; it builds no bitmap. If
        // the format is not recognized, outWidth is not positive and this path is skipped.
        val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        c.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, opciones) }
        if (opciones.outWidth > 0) {
            var muestra = 1
            while (true) {
                val lado = if (porLadoCorto) minOf(opciones.outWidth, opciones.outHeight)
                    else maxOf(opciones.outWidth, opciones.outHeight)
                // Doubles the sample size while halving again still keeps the side at or above
                // max. For side 4000 and max 1000: 4000/2 = 2000 and 4000/4 = 1000 continue, then
                // 4000/8 = 500 stops, so muestra is 4 and the result is about 1000. Below 2*max it
                // stays at 1.
                if (lado / (muestra * 2) < max) break
                muestra *= 2
            }
            // A new stream is opened because the bounds pass already consumed the previous one.
            val bmp = c.contentResolver.openInputStream(u)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = muestra })
            }
            if (bmp != null) {
                // EXIF is read from a third stream. A missing stream or any error counts as normal
                // orientation, so orientation never blocks the image.
                val giro = try {
                    c.contentResolver.openInputStream(u)?.use {
                        android.media.ExifInterface(it)
                            .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                                android.media.ExifInterface.ORIENTATION_NORMAL)
                    } ?: android.media.ExifInterface.ORIENTATION_NORMAL
                } catch (e: Exception) { android.media.ExifInterface.ORIENTATION_NORMAL }
                return enderezar(bmp, giro)
            }
        }
    } catch (e: Exception) {
        // Se avisa con el motivo de la vía moderna
    }
    // Reached when both paths fail or BitmapFactory produces nothing. The ImageDecoder reason is
    // added in brackets when it has a message.
    throw Exception("Esa imagen no se puede abrir" +
        (motivoModerno.message?.let { " ($it)" } ?: "") +
        ". Prueba con otra o hazle una captura.")
}

// Gira el bitmap según su EXIF para que salga en pie, como se vio al tomarlo.
// Sin metadato de orientación (o normal) devuelve el mismo sin tocar nada.
fun enderezar(bmp: Bitmap, giro: Int): Bitmap {
    // Orientations not listed below, including normal, return the same bitmap without building a
    // new one.
    val m = android.graphics.Matrix()
    when (giro) {
        android.media.ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
        android.media.ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
        android.media.ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
        android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
        android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
        // Transpose is a 90° turn plus a horizontal mirror. Transverse is a 270° turn plus a
        // mirror.
        android.media.ExifInterface.ORIENTATION_TRANSPOSE ->
            { m.postRotate(90f); m.postScale(-1f, 1f) }
        android.media.ExifInterface.ORIENTATION_TRANSVERSE ->
            { m.postRotate(270f); m.postScale(-1f, 1f) }
        else -> return bmp
    }
    // createBitmap applies the matrix to the whole image. For 90° and 270° turns, width and height
    // swap, and filtering smooths the result.
    return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
}
