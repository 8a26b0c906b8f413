/*
 * Provides a bordered white view where the user signs with a finger. The stroke builds up in one
 * Path that onDraw paints over a grey baseline, and png re-renders that same path onto a white
 * bitmap for export. borrar resets the path and the hay flag, after which png returns null until a
 * new stroke is drawn.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

/** Superficie para firmar con el dedo; exporta el trazo como PNG (fondo blanco). */
class FirmaVista(c: Context) : View(c) {

    private val trazo = Path()
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF0D1B4C.toInt(); style = Paint.Style.STROKE
        strokeWidth = 3f * c.resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val linea = Paint().apply { color = 0xFFB0BEC5.toInt(); strokeWidth = c.resources.displayMetrics.density }
    /**
     * Set only on ACTION_MOVE, so a tap without any movement still counts as empty.
     */
    private var hay = false

    init {
        background = GradientDrawable().apply {
            setColor(Color.WHITE); setStroke((1.5f * c.resources.displayMetrics.density).toInt(), 0xFF90A4AE.toInt()); cornerRadius = 10f * c.resources.displayMetrics.density
        }
    }

    fun borrar() { trazo.reset(); hay = false; invalidate() }

    override fun onDraw(cv: Canvas) {
        // Línea base de la firma.
        cv.drawLine(width * 0.08f, height * 0.78f, width * 0.92f, height * 0.78f, linea)
        cv.drawPath(trazo, strokePaint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Stops a scrolling parent from taking over the gesture partway through a stroke.
        parent?.requestDisallowInterceptTouchEvent(true)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> trazo.moveTo(e.x, e.y)
            // Adds the batched historical points as well, so fast strokes follow the finger
            // instead of cutting corners.
            MotionEvent.ACTION_MOVE -> { for (i in 0 until e.historySize) trazo.lineTo(e.getHistoricalX(i), e.getHistoricalY(i)); trazo.lineTo(e.x, e.y); hay = true }
        }
        // Returning true, including for ACTION_DOWN, is what makes the view keep receiving the
        // MOVE events of the gesture.
        invalidate(); return true
    }

    /** La firma como PNG (escalada) o null si está vacía. */
    fun png(): ByteArray? {
        // A width of 0 means the view has not been laid out, so there is nothing to draw into.
        if (!hay || width == 0) return null
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.WHITE); drawPath(trazo, strokePaint) }
        // The output is always 600 pixels wide with the view's aspect ratio kept, and its height
        // is at least 1. For example, a 300×100 view exports as 600×200.
        val out = Bitmap.createScaledBitmap(bmp, 600, (height * 600f / width).toInt().coerceAtLeast(1), true)
        val os = ByteArrayOutputStream(); out.compress(Bitmap.CompressFormat.PNG, 100, os)
        return os.toByteArray()
    }
}
