/*
 * Shows a dialog that asks for a sketch name and a destination folder, then passes both to listo
 * when accepted. Folder chips from Croquis.CARPETAS are rebuilt on every tap, so only the chip
 * matching destino is marked. An empty folder defaults to "trabajos", and an empty name gets a
 * title built from today's date.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.widget.LinearLayout

/** Pide los datos del croquis: nombre libre y a qué carpeta va. */
internal fun datosCroquis(segura: Segura, titulo: String, nombre: String, carpeta: String,
                          listo: (nombre: String, carpeta: String) -> Unit) {
    var destino = carpeta.ifEmpty { "trabajos" }
    val caja = LinearLayout(segura).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(segura.dp(20), segura.dp(8), segura.dp(20), 0)
    }
    val txt = segura.campo("Nombre (Ventana cocina · Sra. Carmen)", false, nombre)
    caja.addView(txt)
    val fila = FlowLayout(segura); caja.addView(fila, segura.lp(top = 8))
    // Redrawing every chip after a tap is what moves the selected mark, since each chip only
    // compares its key with destino when it is built.
    fun pinta() {
        fila.removeAllViews()
        for ((c, n) in Croquis.CARPETAS)
            fila.addView(Empleo.chip(segura, n, c == destino) { destino = c; pinta() })
    }; pinta()
    AlertDialog.Builder(segura).setTitle(titulo).setView(caja)
        .setPositiveButton("Aceptar") { _, _ ->
            listo(txt.text.toString().trim().ifEmpty { "Croquis del ${fechaCorta(System.currentTimeMillis())}" }, destino)
        }
        .setNegativeButton("Cancelar", null).show()
}
