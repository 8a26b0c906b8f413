/*
 * A square-friendly View that draws a user's avatar as a circle centred in the view, with a radius
 * of half its shorter side, through Avatar.pintar. Assigning info invalidates the view.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// Imagen de un usuario, pintada con Avatar.pintar a partir de un Avatar.Info
// asignado en "info".
class AvatarVista(c: Context, info: Avatar.Info, private val aro: Int? = null) : View(c) {
    /** Qué pintar: con cambiarlo basta, repinta solo. */
    var info: Avatar.Info = info
        set(v) { field = v; contentDescription = "Imagen de @${v.alias}"; invalidate() }

    // Descripción para accesibilidad
    init {
        contentDescription = "Imagen de @${info.alias}"
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(cv: Canvas) {
        // Avatar.foto receives a lambda that calls invalidate, so it can ask this view to repaint
        // later.
        Avatar.pintar(cv, paint, width / 2f, height / 2f,
            Math.min(width, height) / 2f, info, Avatar.foto(context, info) { invalidate() }, aro)
    }
}
