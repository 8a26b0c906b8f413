/*
 * Builds the options screen once in construir by adding sections in a fixed order to the root
 * returned by pantalla. Each row or button only wires a tap to another activity, a dialog or a
 * background thread. Network and sync work runs on plain threads and posts results back through
 * runOnUiThread. The sync card shares one status text between the switch and the sync-now button.
 * Locking, signing out and deleting all close Cofre, then restart at BloqueoActivity or
 * MainActivity and call finishAffinity.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.InputType
import android.widget.LinearLayout
import android.widget.Switch
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Pantalla de opciones: licencia, agendas, sincronización, seguridad, bloqueo
 *  automático, avisos, ayuda y sesión. */
class OpcionesActivity : Segura() {

    /**
     * Licence, exact-alarm state and version are read while the views are built and are not
     * refreshed afterwards; only the sync status text is updated again, by the sync-now button.
     */
    override fun construir() {
        val root = pantalla("Opciones", ataja = true)

        // --- Licencia --------------------------------------------------------
        root.addView(seccion("Cuenta y licencia"))
        val tipo = Ajustes.licenciaTipo(this)
        // Branch order matters because a paid licence is checked first. A valid licence with
        // licenciaFin above 0 shows its end date, and a valid one with 0 falls through to the
        // generic three-month text. For example, type "prueba", vigente and fin 0 gives "Prueba
        // gratuita de 3 meses.", and anything not valid gets the expired message.
        val texto = when {
            tipo == "pago"                        -> "Licencia de pago activa. No caduca."
            Ajustes.licenciaVigente(this) && Ajustes.licenciaFin(this) > 0 ->
                "Prueba gratuita hasta el ${fechaCorta(Ajustes.licenciaFin(this))}."
            Ajustes.licenciaVigente(this)        -> "Prueba gratuita de 3 meses."
            else                                 -> "La prueba ha terminado: puedes ver tus datos, pero no añadir nada."
        }
        val nombre = Ajustes.nombre(this)
        // When nombre is empty the title falls back to the user identifier, which then also
        // appears at the start of the subtitle.
        root.addView(fila(0xFF2E7D32.toInt(), "👤",
            titulo = if (nombre.isEmpty()) Ajustes.usuario(this) else nombre,
            sub    = "${Ajustes.usuario(this)} · $texto",
            etiqueta = ""))
        // The purchase button appears for every type except "pago", matching the first branch of
        // the licence text.
        if (tipo != "pago")
            root.addView(crearBoton("Activar la licencia (pago único)", 0xFFB9531A.toInt()) {
                web(Ajustes.urlComprar(this))
            }, lp(abajo = 8))

        // --- Agenda ----------------------------------------------------------
        root.addView(seccion("Agenda"))
        root.addView(fila(0xFF2F6FB0.toInt(), "📚", "Tus agendas",
            "Crear, renombrar, colores, reservadas") {
            startActivity(Intent(this, AgendasActivity::class.java))
        })

        // --- Copia y sincronización -----------------------------------------
        root.addView(seccion("Sincronización y copia"))
        val tarjeta = tarjeta().also { root.addView(it) }
        // The switch stores the new value immediately. Switching on also calls Sync.programar with
        // 300L on the application context, while switching off only stores false.
        val sync = Switch(this).apply {
            text = "Sincronizar con estudioejemplo.example"
            textSize = 15f; isChecked = Ajustes.copiaActiva(this@OpcionesActivity)
            setTextColor(0xFF1C1C1C.toInt())
            setOnCheckedChangeListener { _, on ->
                Ajustes.ponerCopia(this@OpcionesActivity, on)
                if (on) Sync.programar(this@OpcionesActivity.applicationContext, 300L)
            }
        }
        tarjeta.addView(sync)
        // estado is captured by the sync-now lambda below, so both the progress text and the final
        // refresh go to this same view.
        val estado = texto(textoEstado(), 13f, 0xFF5F6368.toInt()).apply {
            setPadding(0, dp(6), 0, dp(6))
        }
        tarjeta.addView(estado)
        tarjeta.addView(texto("Cada cita, nota, tarea, contacto y clave se guarda cifrada en la base " +
            "de datos de la web: ni Estudio Ejemplo puede leerla. Si se te rompe el móvil o lo " +
            "cambias, instala Vaultia en el nuevo, entra con tu cuenta y elige «Recuperar mis datos». " +
            "Vaultia solo puede estar abierta en un móvil a la vez: al entrar en otro, se cierra en este.",
            12.5f, 0xFF5F6368.toInt()))
        tarjeta.addView(botonClaro("🔄  Sincronizar ahora") {
            estado.text = "Sincronizando…"
            // Sync.ejecutar runs off the main thread, and the status is rebuilt from textoEstado
            // only after it returns, so the text reflects that run.
            Thread {
                Sync.ejecutar(applicationContext)
                runOnUiThread { estado.text = textoEstado() }
            }.start()
        }, lp(arriba = 8))

        // --- Seguridad -------------------------------------------------------
        root.addView(seccion("Seguridad"))
        root.addView(fila(0xFF7A4FB5.toInt(), "🔑", "Contraseña de recuperación",
            "Cambiarla (pide el código de Google Authenticator)") {
            startActivity(Intent(this, CambiarRecuperacionActivity::class.java))
        })
        root.addView(fila(0xFF7A4FB5.toInt(), "🧾", "Códigos de emergencia",
            "Crear 10 nuevos (los de antes dejan de valer)") { codigosNuevos() })
        root.addView(fila(0xFF7A4FB5.toInt(), "📱", "Google Authenticator en otro móvil",
            "Volver a añadir Vaultia al Authenticator") {
            startActivity(Intent(this, ConfigurarActivity::class.java).putExtra("solo_totp", true))
        })

        // --- Bloqueo automático ---------------------------------------------
        root.addView(seccion("Bloqueo automático al salir"))
        // segs starts as a one-element set holding the current seconds and is shared with chips.
        // The callback reads segs.first(), so it needs the set to be non-empty; choosing "300"
        // stores 300.
        val segs = mutableSetOf(Ajustes.bloqueoSeg(this).toString())
        root.addView(chips(listOf("0" to "En cuanto salgo", "30" to "30 segundos",
            "60" to "1 minuto", "300" to "5 minutos"), segs, multiple = false) {
            Ajustes.ponerBloqueo(this, segs.first().toInt())
        })
        root.addView(botonClaro("🔒  Bloquear ahora") {
            // Cofre is closed before BloqueoActivity starts, and finishAffinity then removes this
            // activity and those below it in the task.
            Cofre.cerrar()
            startActivity(Intent(this, BloqueoActivity::class.java))
            finishAffinity()
        }, lp(arriba = 10))

        // --- Avisos ----------------------------------------------------------
        root.addView(seccion("Avisos"))
        // Read once here, this value only chooses which subtitle the exact-alarm row shows.
        val exactas = Avisos.puedeExactas(this)
        root.addView(fila(0xFFAD1457.toInt(), "🔔", "Notificaciones",
            "Permitir los avisos de Vaultia") {
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        })
        root.addView(fila(0xFFAD1457.toInt(), "⏰", "Alarmas exactas",
            if (exactas) "Activadas: los avisos llegan al minuto"
            else "Desactivadas: pueden llegar unos minutos tarde") {
            // Starting the exact-alarm settings screen can throw when no activity handles that
            // action. The exception is swallowed, so the tap then does nothing.
            try {
                startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:$packageName")))
            } catch (_: Exception) {}
        })

        // --- Ayuda -----------------------------------------------------------
        root.addView(seccion("Ayuda"))
        root.addView(fila(0xFF00838F.toInt(), "💬", "Soporte",
            "Escríbenos una consulta") {
            startActivity(Intent(this, SoporteActivity::class.java))
        })
        root.addView(fila(0xFF00838F.toInt(), "⬆️", "Buscar actualizaciones",
            "Tienes la ${Actualizacion.versionActual(this)}") {
            // The update check runs on its own thread. Afterwards Actualizacion.bloqueada picks
            // between Actualizar.mostrar and the up-to-date notice.
            Thread {
                Actualizacion.comprobar(applicationContext)
                runOnUiThread {
                    if (Actualizacion.bloqueada(this)) Actualizar.mostrar(this)
                    else aviso("Al día", "Tienes la última versión de Vaultia.")
                }
            }.start()
        })
        root.addView(fila(0xFF2E7D32.toInt(), "ℹ️", "Vaultia ${Actualizacion.versionActual(this)}",
            "Desarrollada por Estudio Ejemplo, de Villaejemplo (Ejemplia).", "") {
            web("https://estudioejemplo.example/vaultia.php")
        })

        // --- Sesión ----------------------------------------------------------
        root.addView(seccion("Sesión"))
        root.addView(botonClaro("Cerrar sesión") {
            confirmar("Cerrar sesión",
                "Tu agenda se queda cifrada en este móvil. Para volver a abrirla " +
                "tendrás que entrar con tu cuenta.", "Cerrar sesión") {
                val sesion = Servidor.token(this)   // se lee antes de borrarlo: «salir» lo lleva
                Thread {
                    // The call is fire and forget: errors are ignored, and the local sign-out
                    // below continues without waiting for the server.
                    try { Servidor.llamar(applicationContext, "salir", JSONObject(), sesion = sesion) } catch (_: Exception) {}
                }.start()
                // Order here is clear the stored token, close Cofre, then open MainActivity and
                // finish the task.
                Servidor.guardarToken(this, null)
                Cofre.cerrar()
                startActivity(Intent(this, MainActivity::class.java))
                finishAffinity()
            }
        }, lp(abajo = 8))
        root.addView(crearBoton("Borrar Vaultia de este móvil", 0xFFFDECEC.toInt()) {
            borrarTodo()
        }.apply { setTextColor(0xFFB3261E.toInt()) })
    }

    // -------------------------------------------------------------------------

    private fun textoEstado(): String {
        val ult = Sync.ultima(this)
        val pend = Cofre.numPendientes()
        val err = Sync.error(this)
        var s = if (ult > 0) "Última sincronización: ${fechaHora(ult)}"
            else "Todavía no se ha sincronizado."
        s += if (pend > 0) "\n$pend cambio(s) de este móvil por subir." else "\nTodo está subido."
        if (err.isNotEmpty()) s += "\n⚠️ $err"
        return s
    }

    private fun web(url: String) {
        // Any failure to open the URL, such as no activity able to handle it, is swallowed and
        // nothing is shown.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    /**
     * The numeric code typed in the dialog is sent to "codigos_nuevos" on a background thread. Any
     * exception turns into r = null, which is reported as "Sin conexión.".
     */
    private fun codigosNuevos() {
        val pide = campo("Código de Google Authenticator", false).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        AlertDialog.Builder(this)
            .setTitle("Códigos de emergencia nuevos")
            .setMessage("Escribe el código de Vaultia que sale ahora en Google Authenticator.")
            .setView(LinearLayout(this).apply {
                setPadding(dp(20), 0, dp(20), 0); addView(pide, lp())
            })
            .setPositiveButton("Crear") { _, _ ->
                Thread {
                    val r = try { Servidor.llamar(this, "codigos_nuevos",
                        JSONObject().put("codigo", pide.text.toString())) } catch (_: Exception) { null }
                    runOnUiThread {
                        // The thread can finish after the activity has closed, so no dialog is
                        // built on a finishing or destroyed activity.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        if (r != null && r.codigo == 200) {
                            // A missing "codigos" array becomes an empty one, so the dialog opens
                            // with no codes instead of failing. The codes are joined one per line.
                            val codigos = r.datos.optJSONArray("codigos") ?: JSONArray()
                            val txt = (0 until codigos.length()).joinToString("\n") { codigos.getString(it) }
                            AlertDialog.Builder(this)
                                .setTitle("Apunta tus códigos")
                                .setMessage("Cada uno vale una vez. No se volverán a enseñar.\n\n$txt")
                                .setPositiveButton("Ya los he apuntado", null)
                                .setNeutralButton("Copiar") { _, _ ->
                                    getSystemService(ClipboardManager::class.java)!!
                                        .setPrimaryClip(ClipData.newPlainText("Códigos de Vaultia", txt))
                                }.show()
                        } else aviso("No se han creado",
                            r?.datos?.optString("error")?.ifEmpty { null } ?: "Sin conexión.")
                    }
                }.start()
            }.setNegativeButton("Cancelar", null).show()
    }

    private fun borrarTodo() {
        // The deletion needs biometric confirmation and then a dialog. fallo does nothing, so a
        // failed or cancelled check deletes nothing.
        Bio.pedir(this, "Borrar Vaultia", "Confirma que eres tú", null, ok = {
            confirmar("Borrar Vaultia de este móvil",
                "Se borrarán la agenda y la llave de este móvil. Si tienes la copia cifrada " +
                "en estudioejemplo.example, podrás recuperarla con tu contraseña y el código " +
                "de Google Authenticator.", "Borrar") {
                // The notification list is emptied first, then Cofre is closed and the chip key
                // removed. The three files are then deleted, and the delete results are ignored,
                // so a missing file does not stop the rest. Settings are wiped last, right before
                // MainActivity is started.
                Avisos.cambiarLista(this, JSONArray())
                Cofre.cerrar()
                Cripto.borrarLlaveChip()
                listOf("vaultia.dat", "llave.bin", "avisos.json").forEach {
                    File(filesDir, it).delete()
                }
                Ajustes.borrarTodo(this)
                startActivity(Intent(this, MainActivity::class.java))
                finishAffinity()
            }
        }, fallo = { _, _ -> })
    }
}
