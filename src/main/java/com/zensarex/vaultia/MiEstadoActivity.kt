/*
 * Shows the user's own statuses as a horizontal strip of thumbnails, with the selected one
 * outlined, and below it a card listing who has viewed that status. construir builds the screen,
 * paints at once from whatever Estados.mios already holds, then reloads in a background thread and
 * repaints on the UI thread, expelling the session on a "401" answer. Every change of selection,
 * and every successful deletion, redraws the whole body through pintar, which clamps sel to the
 * current list. The viewer list is fetched again on each paint, and a reply that arrives after the
 * selection changed is dropped.
 */
package com.zensarex.vaultia

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

// "Mi estado": tus estados en una tira de miniaturas y, debajo, quien ha
// visto el seleccionado. Desde el boton "+" se publica uno nuevo.
class MiEstadoActivity : Segura() {

    /**
     * pintar returns without drawing while this is still null, so construir must assign it before
     * the first paint.
     */
    private var cuerpo: LinearLayout? = null
    /**
     * -1 marks that the intent's "sel" extra has not been read yet; once set, later calls to
     * construir keep the current selection instead of resetting it.
     */
    private var sel = -1

    override fun construir() {
        // El estado seleccionado al entrar puede venir en el intent.
        if (sel < 0) sel = intent.getIntExtra("sel", 0)
        cuerpo = pantalla("Mi estado", "Se borran a las 24 horas", espera = true,
            accion = crearBoton("＋  Nuevo estado", 0xFF2E7D32.toInt()) {
                startActivity(Intent(this, EstadoNuevoActivity::class.java))
            })
        // Painting before the load finishes fills the screen from the cached list, or shows
        // "Cargando…" if nothing has been loaded yet.
        pintar()
        val app = applicationContext
        Thread {
            // Any exception becomes a message string; only "401" is acted on, and every other
            // result just triggers a repaint from Estados.mios.
            val r = try { Estados.cargar(app) } catch (e: Exception) { "Sin conexión." }
            runOnUiThread {
                // The activity may be closing by the time the network call returns, so its views
                // are left alone.
                if (isFinishing) return@runOnUiThread
                if (r == "401") { Sync.expulsar(app); return@runOnUiThread }
                pintar()
            }
        }.start()
    }

    private fun pintar() {
        val root = cuerpo ?: return
        root.removeAllViews()
        val mios = Estados.mios
        if (mios.isEmpty()) {
            // cargadoEn of 0 means no load has finished yet, so an empty list reads as loading
            // rather than as having no statuses.
            root.addView(texto(
                if (Estados.cargadoEn == 0L) "Cargando…"
                else "Ahora mismo no tienes estados.\n\n" +
                    "Toca «＋ Nuevo estado» para publicar un texto, una foto, " +
                    "un vídeo o un GIF. Lo verán tus contactos durante 24 horas.",
                size = 15f, color = MUTE).apply {
                    gravity = Gravity.CENTER
                    setPadding(dp(10), dp(30), dp(10), 0)
                })
            return
        }
        // The intent value or an earlier selection may now be out of range: with sel = 5 and three
        // statuses it becomes 2, and a negative value becomes 0.
        sel = sel.coerceIn(0, mios.size - 1)

        // La tira: una miniatura por estado.
        val tira = LinearLayout(this).apply {
            setPadding(dp(2), dp(4), dp(2), dp(8))
        }
        mios.forEachIndexed { i, e ->
            val prev = previaEstado(e.j, 112, 150).apply {
                setOnClickListener {
                    // Pulsar el ya seleccionado lo abre; si no, lo selecciona.
                    if (sel == i) ver(i) else { sel = i; pintar() }
                }
                addView(texto("👁 ${e.vistos} · ${Estados.hace(e.creado)}",
                    size = 11.5f, color = Color.WHITE, bold = true).apply {
                    background = fondo(0x8C000000.toInt(), 6)
                    setPadding(dp(5), dp(1), dp(5), dp(1))
                }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START).apply {
                    setMargins(dp(6), 0, 0, dp(6))
                })
                // Only the selected thumbnail gets the green rounded outline, drawn as a
                // foreground so it sits over the preview.
                if (i == sel) foreground = GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    setStroke(dp(4), 0xFF2E7D32.toInt())
                }
            }
            tira.addView(prev, LinearLayout.LayoutParams(dp(112), dp(150)).apply {
                marginEnd = dp(10)
            })
        }
        // Crear otro desde la tira: el + como una miniatura mas.
        tira.addView(texto("+", 34f, 0xFF2E7D32.toInt(), true).apply {
            gravity = Gravity.CENTER
            background = fondo(0, 12, 0xFF2E7D32.toInt())
            setOnClickListener {
                startActivity(Intent(this@MiEstadoActivity, EstadoNuevoActivity::class.java))
            }
        }, LinearLayout.LayoutParams(dp(70), dp(150)))
        root.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(tira)
        })

        // Debajo, lo del activo: quien lo ha visto.
        val e = mios[sel]
        root.addView(tarjeta().apply {
            addView(LinearLayout(this@MiEstadoActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(texto("👁  Visto por ${e.vistos}", 16f, TEXTO, true),
                    LinearLayout.LayoutParams(0, -2, 1f))
                // Ver y Borrar, a la derecha de la cabecera.
                addView(texto("▶ Ver", 14f, 0xFF1B5E20.toInt(), true).apply {
                    setPadding(dp(10), dp(6), dp(10), dp(6))
                    setOnClickListener { ver(sel) }
                })
                addView(texto("🗑️ Borrar", 14f, 0xFFB3261E.toInt(), true).apply {
                    setPadding(dp(10), dp(6), 0, dp(6))
                    setOnClickListener { borrar(e) }
                })
            })
            addView(texto(Estados.resumen(e.j).ifEmpty { " " },
                size = 13f, color = MUTE).apply {
                    maxLines = 2; setPadding(0, dp(2), 0, dp(6))
                })
            val lista = LinearLayout(this@MiEstadoActivity).apply { orientation = LinearLayout.VERTICAL }
            lista.addView(texto("Cargando…", 13.5f, MUTE))
            addView(lista)
            val miId = e.id
            val app = applicationContext
            // The request is made for the id captured in miId, so the reply can later be matched
            // against the current selection.
            Thread {
                val r = try { Servidor.llamar(app, "social_estado_vistos",
                    extra = "&id=$miId") } catch (er: Exception) { null }
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    // The reply is kept only if the status still selected is the one it was
                    // requested for; otherwise a newer paint has already replaced this card.
                    if (Estados.mios.getOrNull(sel)?.id != miId) return@runOnUiThread
                    lista.removeAllViews()
                    val vs = r?.datos?.optJSONArray("vistos")
                    // A null r, which comes from an exception, a non-200 code or a missing
                    // "vistos" array all show the same failure line.
                    if (r?.codigo != 200 || vs == null) {
                        lista.addView(texto("No se ha podido ver quién lo ha visto.",
                            13.5f, MUTE)); return@runOnUiThread
                    }
                    if (vs.length() == 0)
                        lista.addView(texto("Aún no lo ha visto nadie.", 13.5f, MUTE))
                    // The count is stored on the status so the thumbnail badge reflects it on the
                    // next repaint; the header already drawn keeps the old number.
                    e.vistos = vs.length()   // al dia mientras se mira
                    for (j in 0 until vs.length()) {
                        val o = vs.getJSONObject(j)
                        val m = Social.Miembro.de(o)
                        lista.addView(LinearLayout(this@MiEstadoActivity).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(0, dp(7), 0, dp(7))
                            addView(avatarVista(Avatar.de(m), 38))
                            addView(LinearLayout(this@MiEstadoActivity).apply {
                                orientation = LinearLayout.VERTICAL
                                setPadding(dp(10), 0, 0, 0)
                                addView(texto("@${m.alias}", 15f, TEXTO, true))
                                addView(texto(Estados.hace(o.optLong("visto")), 12.5f, MUTE))
                            }, LinearLayout.LayoutParams(0, -2, 1f))
                            // La reaccion que haya dejado.
                            val react = o.optString("reaccion")
                            // If no reaction was left, the view is added with no text.
                            addView(texto(react, 22f, TEXTO))
                        })
                    }
                }
            }.start()
        })

        root.addView(seccion("Respuestas"))
        root.addView(texto("Las respuestas y reacciones a tus estados te llegan al chat " +
            "con esa persona, con la miniatura del estado.",
            13.5f, MUTE).apply { setPadding(dp(2), 0, dp(2), 0) })
    }

    /**
     * EstadoVerActivity is opened on the user's own statuses ("mios"), starting at index i.
     */
    private fun ver(i: Int) = startActivity(
        Intent(this, EstadoVerActivity::class.java).putExtra("mios", true).putExtra("desde", i))

    private fun borrar(e: Estados.E) = confirmar("Borrar estado", "Se borra para todos ahora mismo.",
        "Borrar") {
        val app = applicationContext
        Thread {
            // Estados.borrar returns null on success or an error text; a thrown exception is
            // reported as a lost connection.
            val err = try { Estados.borrar(app, e) } catch (ex: Exception) { "Sin conexión." }
            runOnUiThread {
                // On success, pintar redraws the list, and its clamp moves the selection if the
                // deleted status was the last one.
                if (err != null) aviso("No se ha podido", err) else pintar()
            }
        }.start()
    }
}
