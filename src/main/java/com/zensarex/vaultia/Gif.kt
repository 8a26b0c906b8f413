/*
 * GIFs for statuses and chats: a search panel over the server's GIFs, the download of the chosen
 * one and an animated drawable of its bytes. Declared here; issue 7 writes the bodies.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable

object Gif {
    /** Un resultado de la búsqueda: `gif` es la dirección del GIF entero. */
    class Res(val gif: String, val ancho: Int, val alto: Int)

    /** Panel con buscador y cuadrícula; al tocar uno se cierra y llama a `elegido`. */
    fun panel(a: Activity, elegido: (Res) -> Unit): Unit =
        TODO("issue 7: search dialog over the server's GIFs, calling elegido with the chosen one")
    /** Bloqueante: los bytes del GIF, o null si no se ha podido bajar. */
    fun bajar(c: Context, url: String): ByteArray? = TODO("issue 7: download the GIF with a size cap, null on failure")
    /** El GIF ya animado, o null si no se puede leer. */
    fun animado(b: ByteArray): Drawable? = TODO("issue 7: decode the bytes into a started animated drawable")
}
