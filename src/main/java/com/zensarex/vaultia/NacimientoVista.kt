/*
 * The hatching animation of an egg of a species (crowned when adult), or only the egg when soloHuevo. Declared for
 * the build; the body comes with the incubator's issue.
 */
package com.zensarex.vaultia

import android.content.Context
import android.graphics.Canvas
import android.view.View

/**
 * Un huevo que se mueve, se agrieta y deja salir al animal.
 */
class NacimientoVista(c: Context, private val esp: String, private val adulto: Boolean,
                      private val soloHuevo: Boolean) : View(c) {
    override fun onDraw(cv: Canvas): Unit =
        TODO("issue 17: animate the egg of esp (gold when adulto) wobbling and cracking, then the animal coming out unless soloHuevo; the view sets its own height")
}
