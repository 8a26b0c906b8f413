/*
 * Shows the app's error reports from the server as cards, with two chips that switch between open
 * and fixed reports. Each call to construir rebuilds the whole screen. When datos is missing or
 * was loaded for the other filter, it shows a loading text, requests social_admin_fallos and runs
 * construir again with the answer. marcar posts a new state to social_admin_fallo and, by default,
 * clears datos so the next rebuild fetches fresh data. informe builds the report text that both
 * the detail dialog and copiar use.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

// Panel de administración con los fallos que ha tenido la app, abiertos o ya arreglados.
class FallosActivity : Segura() {

    /**
     * Holds the last server answer, and null means it must be fetched again. Its "que" field is
     * compared with the selected filter to decide whether the data still applies.
     */
    private var datos: JSONObject? = null
    override val rehacerAlVolver = false
    /**
     * Holds the selected filter, which is sent as the que query parameter. Only the chips change
     * it, to "abiertos" or "arreglados".
     */
    private var que = "abiertos"

    /**
     * The lambda passed to pantalla drops the cached answer before rebuilding, so the rebuild
     * always starts a new request.
     */
    override fun construir() {
        val layout = pantalla("Fallos de la app", "Administración · sin datos personales",
            false, { datos = null; construir() }, true)
        val actual = this
        val flujo = FlowLayout(this)
        fun chip(id: String, txt: String) {
            flujo.addView(Empleo.chip(this, txt, que == id) {
                que = id
                actual.datos = null
                actual.construir()
            })
        }
        // The count suffix appears only after data has loaded. For example, nuevos=3 gives "Sin
        // arreglar (3 nuevos)", while 0 or a missing value adds nothing.
        chip("abiertos", "Sin arreglar" + (datos?.let { d ->
            val n = d.optInt("nuevos"); if (n > 0) " ($n nuevos)" else "" } ?: ""))
        chip("arreglados", "Arreglados")
        layout.addView(flujo)

        val d = datos
        // Data is also fetched again when the cached answer was for the other filter, since the
        // server echoes back the que it was asked for.
        if (d == null || d.optString("que") != que) {
            layout.addView(texto("Cargando…", 14f, MUTE))
            Empleo.llamar(actual, "social_admin_fallos", null, "&que=$que") {
                datos = it
                construir()
            }
            // Building stops here. The request callback stores the answer and calls construir
            // again, which then gets past this check.
            return
        }
        layout.addView(texto(
            "${d.optInt("semana")} errores en los últimos 7 días, en todos los móviles.",
            12.5f, MUTE).apply { setPadding(dp(4), 0, dp(4), dp(6)) })

        val lista = d.optJSONArray("lista") ?: JSONArray()
        if (lista.length() == 0) {
            layout.addView(texto(
                if (que == "abiertos") "No hay fallos sin arreglar. 👌" else "Aún no has marcado ningún fallo como arreglado.",
                14f, MUTE).apply { setPadding(dp(4), dp(10), dp(4), 0) })
        }
        for (i in 0 until lista.length()) {
            val x = lista.getJSONObject(i)
            val tar = tarjeta()
            val rojo = 0xFFB3261E.toInt()
            val amarillo = 0xFFB9531A.toInt()
            val cab = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Fatal reports get the red header and all others the amber one. Any estado other than
            // nuevo or visto, including an empty one, is shown as fixed.
            cab.addView(texto(
                (if (x.optBoolean("fatal")) "💥 CIERRE" else "⚠️ ERROR") +
                (when (x.optString("estado")) { "nuevo" -> " · NUEVO"; "visto" -> " · visto"; else -> " · arreglado" }),
                11.5f, if (x.optBoolean("fatal")) rojo else amarillo, true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            cab.addView(texto(Admin.hace(x.optLong("ultimo")), 12f, MUTE))
            tar.addView(cab)
            // Only the simple class name is kept, so "java.lang.IllegalStateException" becomes
            // "IllegalStateException". A name without a dot stays whole.
            tar.addView(texto(x.optString("clase").substringAfterLast('.'), 15.5f, TEXTO, true)
                .apply { setPadding(0, dp(3), 0, 0) })
            val donde = x.optString("donde")
            if (donde.isNotEmpty())
                tar.addView(texto("📍 ${x.optString("donde")}", 13.5f, ACENTO, true))
            // The singular word is used only for a count of exactly 1. Commas in versiones get a
            // space, so "12,13" becomes "12, 13".
            tar.addView(texto("${x.optInt("veces")} ${if (x.optInt("veces") == 1) "vez" else "veces"} · " +
                "${x.optInt("personas")} ${if (x.optInt("personas") == 1) "persona" else "personas"} · " +
                "versión ${x.optString("versiones").replace(",", ", ")}",
                12.5f, MUTE).apply { setPadding(0, dp(2), 0, 0) })
            val modelos = x.optString("modelos")
            if (modelos.isNotEmpty())
                // The API level is appended only when it is positive.
                tar.addView(texto(
                    "📱 $modelos${if (x.optInt("android") > 0) " · Android API ${x.optInt("android")}" else ""}",
                    12f, MUTE))

            val fila = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            fila.addView(botonClaro("📋  Copiar") { copiar(x) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
            // Cards that are not fixed offer marking them fixed. Fixed cards offer reopening,
            // which sets estado back to "nuevo".
            if (x.optString("estado") != "arreglado")
                fila.addView(crearBoton("✅  Arreglado", 0xFF2E7D32.toInt()) { marcar(x.optInt("id"), "arreglado") },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            else
                fila.addView(botonClaro("↩️  Reabrir") { marcar(x.optInt("id"), "nuevo") },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            tar.addView(fila, lp(top = 8))
            tar.setOnClickListener {
                // Opening a new report marks it visto without a rebuild, so the card keeps showing
                // NUEVO until the list reloads.
                if (x.optString("estado") == "nuevo") marcar(x.optInt("id"), "visto", false)
                AlertDialog.Builder(this)
                    .setTitle(x.optString("clase").substringAfterLast('.'))
                    .setMessage(informe(x))
                    .setPositiveButton("Cerrar", null)
                    .setNeutralButton("📋 Copiar") { _, _ -> copiar(x) }
                    .show()
            }
            layout.addView(tar, lp(bottom = 8))
        }
        layout.addView(texto(
            "Toca un fallo para ver dónde pasó, línea a línea. «Copiar» lo deja listo para pegármelo " +
            "y arreglarlo. Si un fallo arreglado vuelve a pasar en una versión nueva, vuelve aquí solo. " +
            "No se guarda nada de lo que escribe nadie: solo el tipo de error y el sitio del código.",
            11.5f, MUTE).apply { setPadding(dp(4), dp(6), dp(4), 0) })
    }

    private fun informe(x: JSONObject): String {
        // The timestamps are multiplied by 1000, so primero and ultimo are read as seconds while
        // fechaHora receives milliseconds.
        return "${x.optString("clase")}\n${x.optString("donde")}\n" +
            "Veces: ${x.optInt("veces")} · personas: ${x.optInt("personas")}\n" +
            "Versiones: ${x.optString("versiones")}\n" +
            "Móviles: ${x.optString("modelos")} (Android API ${x.optInt("android")})\n" +
            "Primera vez: ${fechaHora(x.optLong("primero") * 1000)} · última: ${fechaHora(x.optLong("ultimo") * 1000)}\n\n" +
            x.optString("pila")
    }

    private fun copiar(x: JSONObject) {
        val cb = getSystemService(ClipboardManager::class.java)!!
        // The copied text starts with "cierre" or "error" depending on the fatal flag, followed by
        // the same text the dialog shows.
        cb.setPrimaryClip(ClipData.newPlainText("Fallo de Vaultia",
            "Fallo de Vaultia (${if (x.optBoolean("fatal")) "cierre" else "error"})\n${informe(x)}"))
        Toast.makeText(this, "📋 Copiado: pégamelo y lo miro", Toast.LENGTH_SHORT).show()
    }

    /**
     * With rehacer false, datos is kept and the screen is not rebuilt. Otherwise, once the call
     * finishes, datos is cleared and construir reloads the current filter.
     */
    private fun marcar(id: Int, estado: String, rehacer: Boolean = true) {
        val actual = this
        Empleo.llamar(this, "social_admin_fallo", JSONObject().put("id", id).put("estado", estado), listo = {
            if (rehacer) { actual.datos = null; actual.construir() }
        })
    }
}
