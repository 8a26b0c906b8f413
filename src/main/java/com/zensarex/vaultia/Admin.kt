/*
 * The administration helpers: the figure pieces of the admin screens, the actions on reports and
 * accounts, the notices of the creator's panel and the background check (Panel.refrescar).
 * The view helpers come in the two forms the screens use: as Context extensions inside
 * `with(Admin) { … }` and as `Admin.x(ctx, …)`; the second form hands on to the first, and its
 * @JvmName keeps the two apart on the JVM. Server times are epoch seconds.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Administración: cifras y avisos del panel, y las acciones sobre denuncias y cuentas. */
object Admin {

    /** Números con punto de millar, a la española («12.345»). */
    val nf: NumberFormat get() = NumberFormat.getIntegerInstance(Locale("es", "ES"))

    /** Bytes en texto: «850 MB», «12,3 GB». */
    fun tam(bytes: Double): String {
        if (bytes.isNaN() || bytes <= 0) return "0 B"
        var v = bytes; var i = 0
        while (v >= 1024 && i < 4) { v /= 1024; i++ }
        return String.format(Locale("es", "ES"), if (i > 0 && v < 100) "%.1f %s" else "%.0f %s",
            v, listOf("B", "KB", "MB", "GB", "TB")[i])
    }

    /** Verde, ámbar o rojo según lo lleno que está (rojo desde el 85 %). */
    fun colorPct(pct: Int): Int = when {
        pct < 70 -> 0xFF2E7D32.toInt()
        pct < 85 -> 0xFFF5A623.toInt()
        else -> 0xFFB3261E.toInt()
    }

    /** «ahora», «hace 5 min», «hace 3 h», «ayer», «hace 6 días» desde [seg] (segundos). */
    fun hace(seg: Long): String {
        val d = System.currentTimeMillis() / 1000 - seg
        return when {
            d < 60 -> "ahora"
            d < 3600 -> "hace ${d / 60} min"
            d < 86400 -> "hace ${d / 3600} h"
            d < 2 * 86400 -> "ayer"
            else -> "hace ${d / 86400} días"
        }
    }

    // ── Piezas del panel ──

    /** Tarjeta con una cifra grande y su etiqueta. */
    fun Context.cifra(valor: String, etiqueta: String, color: Int): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = fondo(TARJETA, 14); elevation = dp(1).toFloat()
        setPadding(dp(10), dp(8), dp(10), dp(8))
        addView(texto(etiqueta, 11.5f, MUTE))
        addView(texto(valor, 19f, color, bold = true))
    }
    @JvmName("cifraDe")
    fun cifra(c: Context, valor: String, etiqueta: String, color: Int): View = c.cifra(valor, etiqueta, color)

    /** Tres piezas en fila, del mismo ancho. */
    fun Context.fila3(a: View, b: View, d: View): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        listOf(a, b, d).forEachIndexed { i, v ->
            addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (i < 2) marginEnd = dp(8)
            })
        }
    }
    @JvmName("fila3De")
    fun fila3(c: Context, a: View, b: View, d: View): View = c.fila3(a, b, d)

    /** Etiqueta y valor sobre una barra llena al [pct] %. */
    fun Context.medidor(etiqueta: String, valor: String, pct: Int, color: Int): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(6), 0, dp(2))
        addView(LinearLayout(context).apply {
            addView(texto(etiqueta, 13f, TEXTO), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(texto(valor, 13f, TEXTO, bold = true))
        })
        // The track holds the filled part with a weight of pct out of 100.
        addView(LinearLayout(context).apply {
            background = fondo(LINEA, 4); clipToOutline = true
            val p = pct.coerceIn(0, 100)
            addView(View(context).apply { background = fondo(color, 4) },
                LinearLayout.LayoutParams(0, dp(8), p.toFloat()))
            addView(View(context), LinearLayout.LayoutParams(0, dp(8), (100 - p).toFloat()))
        }, lp(arriba = 4))
    }
    @JvmName("medidorDe")
    fun medidor(c: Context, etiqueta: String, valor: String, pct: Int, color: Int): View =
        c.medidor(etiqueta, valor, pct, color)

    /** Barras verticales repartidas a lo ancho; la [resaltar] (hoy, la última hora) en color pleno. */
    fun Context.barras(valores: List<Int>, color: Int, altoDp: Int, resaltar: Int = -1): View = object : View(this) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val r = RectF()
        // Callers may give wrap_content: the height stays altoDp.
        override fun onMeasure(w: Int, h: Int) =
            setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, w), resolveSize(dp(altoDp), h))
        override fun onDraw(c: Canvas) {
            if (valores.isEmpty()) return
            val max = maxOf(1, valores.max())
            // Each bar owns an equal slot of the width, so labels laid out with weight 1 sit under it.
            val hueco = width.toFloat() / valores.size
            valores.forEachIndexed { i, v ->
                p.color = if (i == resaltar) color else (color and 0x00FFFFFF) or 0x73000000
                val alto = (height - dp(2)) * v.coerceAtLeast(0) / max.toFloat() + dp(2)
                r.set(i * hueco + hueco * 0.15f, height - alto, (i + 1) * hueco - hueco * 0.15f, height.toFloat())
                c.drawRoundRect(r, dp(2).toFloat(), dp(2).toFloat(), p)
            }
        }
    }.apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(altoDp)) }
    @JvmName("barrasDe")
    fun barras(c: Context, valores: List<Int>, color: Int, altoDp: Int, resaltar: Int = -1): View =
        c.barras(valores, color, altoDp, resaltar)

    // ── Acciones ──

    /** Pide la huella (o el PIN) antes de algo serio; solo si va bien llama a [hecho]. */
    fun conHuella(a: Activity, motivo: String, hecho: () -> Unit) {
        Bio.problema(a)?.let { a.aviso("Hace falta el bloqueo del móvil", it); return }
        Bio.pedir(a, "Confirma que eres tú", motivo, null, ok = { hecho() },
            fallo = { m, cancelado -> if (!cancelado) a.aviso("No se ha podido", m) })
    }

    fun archivar(a: Activity, id: Int, listo: () -> Unit) =
        Empleo.llamar(a, "social_admin_archivar", JSONObject().put("id", id)) { listo() }

    fun suspender(a: Activity, cuenta: Int, alias: String, denuncia: Int, listo: () -> Unit) {
        val motivo = a.campo("Por qué (lo verá el creador)", lineas = 2)
        AlertDialog.Builder(a).setTitle("⛔ Suspender a @$alias")
            .setMessage("No podrá escribir y nadie le encontrará hasta que se reactive.")
            .setView(FrameLayout(a).apply {
                setPadding(a.dp(20), a.dp(8), a.dp(20), 0); addView(motivo)
            })
            .setPositiveButton("Suspender") { _, _ ->
                val m = motivo.text.toString().trim()
                if (m.isEmpty()) a.aviso("Suspender", "Escribe por qué: sin motivo no se suspende a nadie.")
                else Empleo.llamar(a, "social_admin_suspender", JSONObject().put("cuenta", cuenta)
                    .put("denuncia", denuncia).put("motivo", m)) { listo() }
            }.setNegativeButton("Cancelar", null).show()
    }

    fun reactivar(a: Activity, cuenta: Int, alias: String, listo: () -> Unit) =
        a.confirmar("▶️ Reactivar @$alias", "Vuelve a poder escribir y a salir en las búsquedas.", "Reactivar") {
            Empleo.llamar(a, "social_admin_reactivar", JSONObject().put("cuenta", cuenta)) { listo() }
        }

    /** El último resumen guardado (prefs "admin_resumen"), o null. */
    fun resumenGuardado(c: Context): JSONObject? = try {
        c.getSharedPreferences("vaultia", Context.MODE_PRIVATE).getString("admin_resumen", null)?.let { JSONObject(it) }
    } catch (_: Exception) { null }

    /**
     * Añade a [caja] una fila por aviso de [resumen]. The screens a notice opens send the panel through
     * its onRestart, which is what [refrescar] does, so a notice never calls it itself.
     */
    fun pintarEnPanel(a: Activity, caja: LinearLayout, resumen: JSONObject, refrescar: () -> Unit) {
        val avisos = resumen.optJSONArray("avisos") ?: return
        for (i in 0 until avisos.length()) {
            val v = avisos.getJSONObject(i); val ir = v.optString("ir")
            val color = try { Color.parseColor(v.optString("color")) } catch (_: Exception) { 0xFFB3261E.toInt() }
            caja.addView(a.fila(color, v.optString("ico"), v.optString("titulo"), v.optString("texto")) {
                if (ir.startsWith("equipo_")) Equipo.desdeAviso(a, ir) else Novedades.abrir(a, ir)
            })
        }
    }

    /** Revisión en segundo plano (Panel): guarda el resumen y avisa de lo nuevo. */
    fun revisar(c: Context) {
        if (!Creador.es(c) && !Equipo.es(c)) return
        val r = Servidor.llamar(c, "social_admin_resumen")
        // Ya no es del equipo (ni el creador): se olvida.
        if (r.codigo == 403) { Equipo.guardar(c, null); return }
        if (r.codigo != 200) return
        val prefs = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
        prefs.edit().putString("admin_resumen", r.datos.toString()).apply()
        val avisados = try { JSONArray(prefs.getString("admin_avisados", "[]")) } catch (_: Exception) { JSONArray() }
        val vistos = (0 until avisados.length()).map { avisados.optString(it) }.toMutableList()
        val avisos = r.datos.optJSONArray("avisos") ?: JSONArray()
        val nm = c.getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel("admin") == null)
            nm.createNotificationChannel(NotificationChannel("admin", "Administración de Vaultia",
                NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Denuncias, fallos, servidor y equipo" })
        for (n in 0 until avisos.length()) {
            val v = avisos.getJSONObject(n)
            if (v.optString("id") in vistos) continue
            vistos += v.optString("id")
            // The team's notices are answered from the creator's panel, where they are listed.
            val ir = v.optString("ir").let { if (it.startsWith("equipo_")) "creador" else it }
            // One notification per kind ("ir"): a newer summary of the same kind replaces the older one.
            val tipo = v.optString("ir")
            nm.notify(tipo, 7500, Notification.Builder(c, "admin")
                .setSmallIcon(android.R.drawable.ic_menu_agenda)
                .setContentTitle("${v.optString("ico")} ${v.optString("titulo")}").setContentText(v.optString("texto"))
                .setAutoCancel(true).setContentIntent(Widgets.abrir(c, ir, 7500 + tipo.hashCode())).build())
        }
        prefs.edit().putString("admin_avisados", JSONArray(vistos.takeLast(50)).toString()).apply()
    }
}
