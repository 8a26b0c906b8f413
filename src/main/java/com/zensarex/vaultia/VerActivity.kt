/*
 * Shows one vault photo or video full screen, using the path and video flag taken from the intent,
 * and finishes at once if no path arrives. Photos are measured first and then decoded downscaled;
 * videos play in a VideoView with media controls. A close button in the top end corner finishes
 * the activity.
 */
package com.zensarex.vaultia

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import kotlin.math.max

/** Visor a pantalla completa de una foto o un vídeo del cofre. */
class VerActivity : Segura() {

    override val rehacerAlVolver = false

    override fun construir() {
        seguro(this)
        window.statusBarColor = Color.BLACK

        val ruta = intent.getStringExtra("ruta") ?: run { finish(); return }
        val esVideo = intent.getBooleanExtra("video", false)

        val raiz = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        if (!esVideo) {
            // Decodificador escalado para no agotar la memoria con imágenes grandes
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight, without
            // allocating any pixels.
            BitmapFactory.decodeFile(ruta, opts)
            var escala = 1
            // Doubles the sample size while halving again would still leave 2400 px or more. For
            // example, a 6000 px side gives 3000 at scale 2, then 1500 at scale 4, so the loop
            // stops at 2.
            while (max(opts.outWidth, opts.outHeight) / (escala * 2) >= 2400) escala *= 2
            val iv = ImageView(this).apply {
                setImageBitmap(BitmapFactory.decodeFile(ruta, BitmapFactory.Options().apply {
                    inSampleSize = escala
                }))
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            raiz.addView(iv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } else {
            val vv = VideoView(this)
            // WRAP_CONTENT height with CENTER gravity keeps the video vertically centred.
            raiz.addView(vv, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            val mc = MediaController(this)
            mc.setAnchorView(vv)
            vv.setMediaController(mc)
            vv.setVideoPath(ruta)
            vv.start()
        }

        // Botón de cerrar
        val cerrar = texto(this, "✕", 28f, Color.WHITE, bold = false).apply {
            setPadding(dp(this@VerActivity, 18), dp(this@VerActivity, 14), dp(this@VerActivity, 18), dp(this@VerActivity, 14))
            setOnClickListener { finish() }
        }
        // The button is added last, so the FrameLayout draws it above the photo or video.
        raiz.addView(cerrar, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END))

        setContentView(raiz)
    }
}
