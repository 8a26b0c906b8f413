/*
 * Builds the creator's panel in two passes. On the first call there is no data yet, so it shows a
 * loading label and requests "social_creador" through Empleo.llamar. The callback stores the
 * reply, records its version and novelty in the "vaultia" preferences, and calls construir again
 * to render the full panel. Admin notices are painted from an in-memory or stored summary, and a
 * background thread refreshes them once per opening, repainting only their box. The rest of the
 * screen lays out figure cards, a development cost card with a stacked module bar, rows that open
 * InformeActivity, and the saved reports.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject

/** Panel del creador.
 *  Centraliza los informes PDF (uno del Vaultia entero + uno por cada app)
 *  y la genealogía de versiones: cada informe abierto queda guardado cifrado
 *  con su versión, para comparar cómo crece la app. */
class CreadorActivity : Segura() {

    /**
     * Holds the panel payload. While it is null, construir fetches it. Once it is set, every later
     * rebuild reuses it without another request.
     */
    private var datos: JSONObject? = null
    /**
     * Holds the admin summary fetched during this opening. While it is null, construir starts a
     * refresh thread, so setting it to null and rebuilding forces a new fetch.
     */
    private var admin: JSONObject? = null
    override val rehacerAlVolver = false

    override fun construir() {
        val caja = pantalla("Panel del creador", "@${Social.miAlias} · solo lo ves tú", goHome = true)

        val d = datos
        // On the first pass this shows a placeholder and returns early. The callback re-enters
        // construir with datos set, so the second pass takes the rendering path below.
        if (d == null) {
            caja.addView(texto("Cargando…", 14f, MUTE))
            Empleo.llamar(this, "social_creador", null) { r ->
                datos = r
                // Recuerda la versión y la novedad del panel.
                getSharedPreferences("vaultia", MODE_PRIVATE).edit()
                    .putString("creador_ultima", r.optString("version"))
                    .putString("creador_novedad", r.optString("novedad"))
                    .apply()
                construir()
            }
            return
        }

        // ── Insignia ───────────────────────────────────────────────────
        caja.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(logo(this@CreadorActivity, 44).also {
                (it.layoutParams as LinearLayout.LayoutParams).marginEnd = dp(this@CreadorActivity, 10)
            })
            addView(LinearLayout(this@CreadorActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(texto("Panel del creador", 17f, TEXTO, bold = true))
                addView(texto("👑 CREADOR DE VAULTIA", 11.5f, 0xFF4E342E.toInt(), bold = true).apply {
                    background = fondo(this@CreadorActivity, 0xFFFFC107.toInt(), 10)
                    setPadding(dp(this@CreadorActivity, 9), dp(this@CreadorActivity, 3),
                               dp(this@CreadorActivity, 9), dp(this@CreadorActivity, 3))
                }, LinearLayout.LayoutParams(-2, -2))
            })
        }, lp(abajo = 10))

        // ── Avisos del Admin ───────────────────────────────────────────
        val badgesBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        caja.addView(badgesBox)
        // Prefers the summary fetched in this opening, and otherwise uses the copy that
        // Admin.resumenGuardado returns, so notices can appear before the network answers. If
        // neither exists, the box stays empty until the thread finishes.
        val resumenGuardado = admin ?: Admin.resumenGuardado(this)
        resumenGuardado?.let { ad ->
            Admin.pintarEnPanel(this, badgesBox, ad) {
                // Dropping admin before rebuilding makes the new pass fetch a fresh summary
                // instead of repainting the old one.
                admin = null; construir()   // refresca el panel
            }
        }
        // Refresca en segundo plano (una vez por apertura) contra social_admin_resumen.
        if (admin == null) {
            // Captures the application context for the worker thread, so the request does not hold
            // this activity.
            val app = applicationContext
            Thread {
                // Any exception becomes null, so the UI block below simply skips the update.
                val r = try { Servidor.llamar(app, "social_admin_resumen") } catch (e: Exception) { null }
                runOnUiThread {
                    // The box is updated only on a 200 reply and only while the activity is not
                    // finishing, so views of a closing screen are never touched.
                    if (r != null && r.codigo == 200 && !isFinishing) {
                        admin = r.datos
                        // Persists the summary as JSON text under "admin_resumen" in the same
                        // preferences file used for the panel's version and novelty.
                        getSharedPreferences("vaultia", MODE_PRIVATE).edit()
                            .putString("admin_resumen", r.datos.toString()).apply()
                        // Clears the notices already painted from the stored copy, otherwise the
                        // refreshed ones would be appended beside them.
                        badgesBox.removeAllViews()
                        Admin.pintarEnPanel(this, badgesBox, r.datos) { admin = null; construir() }
                    }
                }
            }.start()
        }

        // ── Cifras del momento ─────────────────────────────────────────
        caja.addView(seccion("Cifras y documentos"))
        // Uses Spanish grouping for whole numbers, so 12345 is shown as "12.345".
        val nf = java.text.NumberFormat.getIntegerInstance(java.util.Locale("es", "ES"))
        listOf(
            Triple(d.optString("version"), "Versión", 0xFF1B5E20.toInt()),
            Triple(d.optInt("versiones").toString(), "Versiones", 0xFF2F6FB0.toInt()),
            Triple("${d.optDouble("peso").toString().replace('.', ',')} %", "Del proyecto",
                0xFFB9531A.toInt())
        ).let { cifras ->
            caja.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Each card has zero width and weight 1, so the three cards split the row evenly.
                // The end margin goes only between cards, never after the last one.
                cifras.forEachIndexed { i, (v, et, col) ->
                    addView(LinearLayout(this@CreadorActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        background = fondo(this@CreadorActivity, TARJETA, 14)
                        elevation = dp(this@CreadorActivity, 1).toFloat()
                        setPadding(dp(this@CreadorActivity, 10), dp(this@CreadorActivity, 8),
                                   dp(this@CreadorActivity, 10), dp(this@CreadorActivity, 8))
                        addView(texto(et, 11.5f, MUTE))
                        addView(texto(v, 19f, col, bold = true))
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        if (i < cifras.size - 1) marginEnd = dp(this@CreadorActivity, 8)
                    })
                }
            }, lp(abajo = 8))
        }
        // The second row uses the same card layout, showing line count, API actions and games.
        listOf(
            Triple(nf.format(d.optInt("kotlin")), "Líneas de la app", 0xFF00838F.toInt()),
            Triple(d.optInt("api").toString(), "Acciones API", 0xFF7A4FB5.toInt()),
            Triple(d.optInt("juegos").toString(), "Juegos", 0xFFAD1457.toInt())
        ).let { m2 ->
            caja.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                m2.forEachIndexed { i, (v, et, col) ->
                    addView(LinearLayout(this@CreadorActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        background = fondo(this@CreadorActivity, TARJETA, 14)
                        elevation = dp(this@CreadorActivity, 1).toFloat()
                        setPadding(dp(this@CreadorActivity, 10), dp(this@CreadorActivity, 8),
                                   dp(this@CreadorActivity, 10), dp(this@CreadorActivity, 8))
                        addView(texto(et, 11.5f, MUTE))
                        addView(texto(v, 19f, col, bold = true))
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        if (i < m2.size - 1) marginEnd = dp(this@CreadorActivity, 8)
                    })
                }
            }, lp(abajo = 8))
        }

        // ── Qué cuesta el desarrollo ───────────────────────────────────
        val horas = d.optJSONArray("horas"); val coste = d.optJSONArray("coste")
        // horas, coste and tarifa are read as two-element ranges, with index 0 as the low end and
        // index 1 as the high end. A missing horas or coste array shows 0 on both sides.
        val tarifa = d.optJSONArray("tarifa")
        caja.addView(tarjeta().apply {
            addView(texto("Valor del desarrollo (${tarifa?.optInt(0)}–${tarifa?.optInt(1)} €/h)",
                12f, MUTE))
            addView(texto("${Creador.tasEuros(coste?.optLong(0) ?: 0L)} – ${Creador.tasEuros(coste?.optLong(1) ?: 0L)}",
                21f, 0xFF1B5E20.toInt(), bold = true))
            addView(texto("${nf.format(horas?.optInt(0) ?: 0)} – ${nf.format(horas?.optInt(1) ?: 0)} horas",
                12.5f, MUTE))
            // A missing modulos array becomes empty, which leaves both the bar and its legend
            // without entries.
            val modulos = d.optJSONArray("modulos") ?: org.json.JSONArray()
            // Barra 100% apilada (un segmento por módulo)
            addView(LinearLayout(this@CreadorActivity).apply {
                // clipToOutline makes the segments follow the rounded background, so the bar's
                // ends stay rounded.
                orientation = LinearLayout.HORIZONTAL; clipToOutline = true
                background = fondo(this@CreadorActivity, LINEA, 5)
                // Each segment's weight is its peso, with a floor of 0.5. For example, pesos of
                // 60, 30 and 0 give weights 60, 30 and 0.5, so a zero module still shows a thin
                // slice.
                for (i in 0 until modulos.length()) {
                    val m2 = modulos.getJSONObject(i)
                    addView(View(this@CreadorActivity).apply {
                        // Falls back to grey when a module has no colour. The legend below uses
                        // the same colour, so each bar segment matches its label.
                        setBackgroundColor(android.graphics.Color.parseColor(m2.optString("color", "#888888")))
                    }, LinearLayout.LayoutParams(0, dp(this@CreadorActivity, 10),
                        m2.optInt("peso").toFloat().coerceAtLeast(0.5f)))
                }
            }, lp(arriba = 8))
            // The legend uses FlowLayout so entries wrap onto new lines instead of overflowing one
            // row.
            addView(FlowLayout(this@CreadorActivity).apply {
                for (i in 0 until modulos.length()) {
                    val m2 = modulos.getJSONObject(i)
                    addView(texto("● ${m2.optString("nombre")} ${m2.optInt("peso")} %", 11f, MUTE)
                        .also { it.setTextColor(android.graphics.Color.parseColor(m2.optString("color", "#888888"))) })
                }
            }, lp(arriba = 6))
        })

        // ── Informes PDF ───────────────────────────────────────────────
        caja.addView(seccion("Documentos"))
        // Maps each document key to its icon, colour and description. getValue throws for a
        // missing key, so every key in Creador.DOCS must appear here.
        val estilo = mapOf(
            "vaultia" to Triple("📊", 0xFF2E7D32.toInt(), "PDF siempre al día con la última versión"),
            "apps" to Triple("🗂️", 0xFF00838F.toInt(), "Una página por cada app del proyecto"),
            "estudio" to Triple("📑", 0xFFB9531A.toInt(), "Cifras, reparto y propuesta del proyecto")
        )
        Creador.DOCS.forEach { (key, titulo) ->
            val (ic, col, des) = estilo.getValue(key)
            caja.addView(fila(col, ic, titulo, des, "📥") {
                // Passes the document key, the current version and the panel's novelty as the
                // report's title.
                startActivity(Intent(this, InformeActivity::class.java)
                    .putExtra("doc", key).putExtra("version", d.optString("version"))
                    .putExtra("titulo", d.optString("novedad")))
            })
        }

        // ── Genealogía: tus informes guardados ─────────────────────────
        val guardados = Creador.historial(this).filter { Creador.guardado(this, it.optString("v")) }
        caja.addView(texto("👑 TUS INFORMES GUARDADOS", 12f, 0xFFB8860B.toInt(), bold = true).apply {
            setPadding(dp(this@CreadorActivity, 4), dp(this@CreadorActivity, 14),
                       0, dp(this@CreadorActivity, 6))
        })
        if (guardados.isEmpty()) {
            caja.addView(texto("Cuando abras el informe detallado, se guarda aquí (cifrado) con su versión." +
                " Con cada versión nueva te avisamos y lo guardas para comparar cómo crece Vaultia.",
                13f, MUTE).apply { setPadding(dp(this@CreadorActivity, 4), 0, dp(this@CreadorActivity, 4), 0) })
        } else {
            caja.addView(tarjeta().apply {
                guardados.forEach { g2 ->
                    addView(LinearLayout(this@CreadorActivity).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, dp(this@CreadorActivity, 8), 0, dp(this@CreadorActivity, 8))
                        addView(texto("📄", 20f, TEXTO).apply { setPadding(0, 0, dp(this@CreadorActivity, 10), 0) })
                        addView(LinearLayout(this@CreadorActivity).apply {
                            orientation = LinearLayout.VERTICAL
                            // Appends "ACTUAL" when a saved entry's version equals the version in
                            // the current payload.
                            addView(texto("Informe Vaultia ${g2.optString("v")}" +
                                (if (g2.optString("v") == d.optString("version")) " · ACTUAL" else ""),
                                14.5f, TEXTO, bold = true))
                            // Shows the entry's timestamp "t", and appends its title only when the
                            // title is not empty.
                            addView(texto("${fechaHora(g2.optLong("t"))}" +
                                (if (g2.optString("titulo").isNotEmpty()) " · ${g2.optString("titulo")}" else ""),
                                12f, MUTE))
                        }, LinearLayout.LayoutParams(0, -2, 1f))
                        addView(texto("Abrir", 13f, 0xFF1B5E20.toInt(), bold = true))
                        // Always opens the "vaultia" document for that entry's version, with
                        // guardado set so InformeActivity is told it is a saved copy.
                        setOnClickListener {
                            startActivity(Intent(this@CreadorActivity, InformeActivity::class.java)
                                .putExtra("doc", "vaultia").putExtra("version", g2.optString("v"))
                                .putExtra("guardado", true))
                        }
                    })
                }
            })
        }
    }

    /**
     * Returning to the screen clears admin and rebuilds. This repaints the panel and starts a
     * fresh admin refresh, while datos is kept, so "social_creador" is not requested again.
     */
    override fun onRestart() { super.onRestart(); admin = null; construir() }
}
