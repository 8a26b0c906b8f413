/*
 * Draws a ring of 25 lettered circles around a centre text. Each circle takes its fill from the
 * matching character of estados, and one index is highlighted. poner stores all inputs and
 * triggers the redraw, and onDraw sizes everything from the view's smaller side. The centre text
 * is word-wrapped by partir and shrunk until its lines fit.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// ── ROSCO DE CASILLAS ──────────────────────────────────────────────────
class RoscoVista(c: Context) : View(c) {
    var estados = ""; var actual = -1; var centro = ""; var subtitulo = ""
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Also copies the centre text into contentDescription, so accessibility services read it.
     */
    fun poner(e: String, a: Int, texto: String, sub: String) { estados=e; actual=a; centro=texto; subtitulo=sub; contentDescription=texto; invalidate() }
    override fun onDraw(cv: Canvas) {
        val w=width.toFloat(); val h=height.toFloat(); val s=minOf(w,h)
        // The ring leaves a margin of 8% of the smaller side; e.g. a 500×400 view gives s=400 and
        // r=200-32=168.
        val r=s/2f-s*0.08f; val cx=w/2f; val cy=h/2f
        // Tamaños adaptativos: el radio de las casillas se acota al hueco entre ellas
        val fontL=r*0.13f
        // Capping the circle radius at 42% of each slot's arc length keeps neighbours apart: r=100
        // gives 2π·100/25≈25.1, times 0.42≈10.6, which is below fontL=13, so radioC≈10.6.
        val hueco=(2.0*PI*r/25.0)*0.42
        val radioC=minOf(fontL, hueco.toFloat())
        paint.textAlign=Paint.Align.CENTER; paint.typeface = Typeface.DEFAULT_BOLD
        for(i in 0 until 25){
            val ang=-PI/2+2*PI*i/25.0
            val x=cx+r*cos(ang).toFloat(); val y=cy+r*sin(ang).toFloat()
            // Positions past the end of estados fall back to '.', which gets the default fill like
            // any unknown state.
            val est=if(i<estados.length) estados[i] else '.'
            paint.style=Paint.Style.FILL
            // halo suave tras la casilla actual
            if(i==actual){ paint.color=0x66FFEB3B; cv.drawCircle(x,y,radioC*1.45f,paint) }
            paint.color=if(i==actual) 0xFFFFFFFF.toInt() else when(est){'v'->0xFF43A047.toInt();'x'->0xFFE53935.toInt();'p'->0xFFFBC02D.toInt();else->0xFF1E88E5.toInt()}
            cv.drawCircle(x,y,radioC,paint)
            paint.color=if(i==actual) 0xFF0D47A1.toInt() else 0xFFFFFFFF.toInt()
            paint.textSize=radioC*1.05f
            cv.drawText("ABCDEFGHIJLMNÑOPQRSTUVXYZ"[i].toString(), x, y+paint.textSize*0.36f, paint)
        }
        // Centro: palabra en blanco, ajustada al ancho disponible y partida en varias líneas si hace falta
        paint.color=0xFFFFFFFF.toInt(); paint.typeface = Typeface.DEFAULT_BOLD
        val ancho=r*1.35f; var tam=fontL
        var lineas: List<String>
        while(true){
            paint.textSize=tam; lineas=partir(centro, ancho)
            // Shrinks the text by 8% per pass while the lines are taller than 1.2r, but stops once
            // tam is below 0.07r, so a very long text can still overflow.
            if(lineas.size*tam*1.25f>r*1.2f && tam>=r*0.07f) tam*=0.92f else break
        }
        var y=cy-(lineas.size*tam*1.25f)/2f+tam
        for(l in lineas){ cv.drawText(l, cx, y, paint); y+=tam*1.25f }
        if(subtitulo.isNotEmpty()){ paint.typeface=Typeface.DEFAULT; paint.textSize=tam*0.7f; paint.color=0xCCFFFFFF.toInt(); cv.drawText(subtitulo, cx, cy-(lineas.size*tam*1.25f)/2f-tam*0.5f, paint) }
    }
    private fun partir(t: String, ancho: Float): List<String> {
        val out=ArrayList<String>(); var act=""
        for(w in t.split(" ")){
            val prueba=if(act.isEmpty()) w else "$act $w"
            // Greedy wrap: a word joins the current line unless that makes it wider than ancho; a
            // single word wider than ancho still gets its own line.
            if(paint.measureText(prueba)>ancho && act.isNotEmpty()){ out.add(act); act=w } else act=prueba
        }
        // An empty centro yields no lines, so only the subtitle is drawn.
        if(act.isNotEmpty()) out.add(act); return out
    }
}
