/*
 * Extension builders for the release-note visuals: a round logo badge and a fixed-size coloured
 * feature card with a button along its bottom edge. Both return views that already carry
 * LinearLayout.LayoutParams sized in dp, so callers can add them straight into a LinearLayout and
 * adjust margins by casting.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

/** El LOGO de Vaultia con su anillo (verde si [nuevo], gris si no).
 *  [tamDp] es el lado del círculo en dp. */
fun Context.anilloLogo(tamDp: Int, nuevo: Boolean): FrameLayout {
    val f = FrameLayout(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(tamDp), dp(tamDp))
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // The ring is green when nuevo is true and grey otherwise, over a white fill.
            setStroke(dp(3), if (nuevo) 0xFF2E7D32.toInt() else 0xFFB0BEC5.toInt())
            setColor(Color.WHITE)
        }
    }
    f.addView(ImageView(f.context).apply {
        setImageResource(R.drawable.ic_launcher)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }, FrameLayout.LayoutParams(-1, -1).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) })
    return f
}

/** La tarjeta de una NOVEDAD a lo grande: fondo del color de la tarjeta, título, texto
 *  y un botón que TE LLEVA a probarlo (o a las novedades).
 *  Devuelve la tarjeta ya con su tamaño, para meterla en un carrusel. */
fun Activity.tarjetaNovedad(v: Novedades.Version, t: Novedades.Tarjeta,
                            anchoDp: Int, altoDp: Int): FrameLayout {
    val page = FrameLayout(this).apply {
        background = Novedades.fondo(t.color, dp(18).toFloat())
        elevation = dp(3).toFloat()
        // Children are clipped to the background's outline, so content follows the card's shape.
        clipToOutline = true
    }
    val contenido = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(14), dp(14), dp(14))
    }
    contenido.addView(texto("NUEVO EN LA ${v.version}", 11.5f, 0xE6FFFFFF.toInt(), true))
    contenido.addView(texto(t.icono, 34f, Color.WHITE).apply { setPadding(0, dp(6), 0, 0) })
    contenido.addView(texto(t.titulo, 17.5f, Color.WHITE, true).apply {
        setPadding(0, dp(4), 0, 0); maxLines = 2
    })
    contenido.addView(texto(t.texto, 13f, Color.WHITE).apply {
        setPadding(0, dp(6), 0, 0); maxLines = 4
    })
    page.addView(contenido, FrameLayout.LayoutParams(-1, -1))

    // El BOTÓN dentro de la propia tarjeta (abajo)
    val btn = texto(if (t.accion == "novedades") "Ver novedades ›" else "Probarlo ›",
        13f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        background = fondo(0x38FFFFFF, 10)
        setPadding(0, dp(8), 0, dp(8))
        // A "novedades" action is labelled as viewing the notes and anything else as trying the
        // feature, but both labels pass the action unchanged to Novedades.abrir.
        setOnClickListener { Novedades.abrir(this@tarjetaNovedad, t.accion) }
    }
    // The button overlays the bottom of the frame rather than following the text column; the
    // maxLines limits above help keep long text from reaching it.
    page.addView(btn, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
        setMargins(dp(14), 0, dp(14), dp(12))
    })

    // The carousel passes 210 by 250, producing a card of that many dp in each direction.
    page.layoutParams = LinearLayout.LayoutParams(dp(anchoDp), dp(altoDp))
    return page
}
