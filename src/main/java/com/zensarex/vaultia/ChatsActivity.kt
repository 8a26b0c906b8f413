/*
 * The chat list screen (ChatsActivity, below) and its helpers: an uppercase initial ("?" when blank), a stable palette colour per key,
 * and a conversation title.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

fun inicial(t: String) = t.trim().firstOrNull()?.toString()?.uppercase() ?: "?"

/**
 * Masking the sign bit keeps the hash non-negative, so the index stays in range.
 */
fun colorDe(clave: String): Int =
    COLORES_AGENDA[(clave.hashCode() and Int.MAX_VALUE) % COLORES_AGENDA.size]

/** Título de una conversación: el nombre del grupo o el del otro miembro. */
fun tituloConv(conv: JSONObject, yo: Int): String {
    if (conv.optString("tipo") == "grupo") return conv.optString("titulo")
    val m = Social.Miembro.lista(conv.optJSONArray("miembros"))
    return m.firstOrNull { it.cuenta != yo }?.nombre ?: "Conversación"
}

/** Lista de conversaciones. Se actualiza sola cada 5 segundos mientras está visible.
 *  Si aún no hay usuario, se pide aquí. */
class ChatsActivity : Segura() {

    private var lista: LinearLayout? = null
    override val rehacerAlVolver = false      // no se rehace la pantalla al volver: la lista se refresca sola
    private var vivo = false
    private val hilo = Handler(Looper.getMainLooper())
    /**
     * Holds the whole convs JSON as text, so any change in any field makes it differ and the list
     * is redrawn. Setting it to "" forces the next load to redraw.
     */
    private var ultimaFirma = ""      // evita redibujar si las convs no han cambiado
    /** Con `pestana` = 1 (Novedades.abrir "estados"), la pestaña de los estados en vez de los chats. */
    private var estados: LinearLayout? = null

    override fun construir() {
        if (intent.getIntExtra("pestana", 0) == 1) { estados = pantalla("Estados", "Cifrados de punta a punta · duran 24 horas"); return }
        val arriba = crearBoton(this, "＋  Nuevo chat", fondo = 0xFF2E7D32.toInt()) { nuevo() }
        val c = pantalla("Mensajes", "Cifrados de punta a punta",
            onMenu = { menu() }, conMenu = true, arriba = arriba)
        c.addView(texto("Cargando…", 15f, 0xFF5F6368.toInt()).apply { gravity = Gravity.CENTER; setPadding(0, dp(40), 0, 0) })

        val ctx = applicationContext
        Thread {
            // Any exception is mapped to a null profile plus a message, so it is shown by the
            // error branch below.
            val (perfil, err) = try { Social.prepararPerfil(ctx) } catch (e: Exception) { null to "Sin conexión. Comprueba internet y vuelve a entrar." }
            runOnUiThread {
                // The thread can finish after the screen has closed, so it must not touch views
                // then.
                if (isFinishing) return@runOnUiThread
                when {
                    // prepararPerfil reports an expired session as the text "401", not as a
                    // number.
                    err == "401" -> Sync.expulsar(ctx)
                    // Sin perfil y sin error: aún no hay usuario.
                    perfil == null && err == null -> pedirUsuario(c)
                    perfil == null -> { c.removeAllViews(); c.addView(texto(err!!, 15f, 0xFFB3261E.toInt())) }
                    else -> {
                        // lista is set only once a profile exists. nuevo(), menu() and onResume
                        // test it to stay idle while the username form or an error is showing.
                        c.removeAllViews(); lista = c
                        if (err != null) c.addView(texto(err, 13f, 0xFFB3261E.toInt()))
                        cargar()
                    }
                }
            }
        }.start()
    }

    override fun onResume() { super.onResume(); vivo = true; Social.limpiarCache(this); if (lista != null) cargar(); estados?.let { pestanaEstados(it) } }
    /**
     * Removes the pending poll so nothing loads while the screen is hidden.
     */
    override fun onPause() { super.onPause(); vivo = false; hilo.removeCallbacksAndMessages(null) }

    // Pide el nombre de usuario y el nombre visible para crear el perfil de mensajes.
    private fun pedirUsuario(c: LinearLayout) {
        c.removeAllViews()
        val t = tarjeta(this)
        t.addView(texto("💬 Tus mensajes, solo para ti", 19f, 0xFF1C1C1C.toInt(), negrita = true))
        t.addView(texto("Habla con otras personas que usan Vaultia: textos, fotos, vídeos y notas de voz. Todo se cifra en tu móvil antes de salir: ni Estudio Ejemplo puede leerlo.\n\nElige un nombre de usuario: es con lo que te encuentran (por ejemplo, ana.garcia). Solo letras minúsculas, números, puntos y guiones bajos.",
            14f, 0xFF5F6368.toInt()).apply { setPadding(0, dp(6), 0, dp(10)) })
        // The suggestion keeps only a-z, 0-9, "_" and ".", the characters the hint allows. For
        // example, "Ana García" becomes "anagarca". The visible-password variation turns off
        // autocorrect and suggestions for the username.
        val uIn = campo("Nombre de usuario", false, sugerencia = Ajustes.usuario(this).lowercase().replace(Regex("[^a-z0-9_.]"), ""))
            .apply { inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD }
        val nIn = campo("Tu nombre (lo que ven los demás)", false, sugerencia = Ajustes.nombre(this))
        val msg = texto("", 14f, 0xFFB3261E.toInt())
        t.addView(uIn, lp(bottom = 8))
        t.addView(nIn, lp(bottom = 8))
        t.addView(msg)
        t.addView(crearBoton(this, "Crear mi usuario", fondo = 0xFF2E7D32.toInt()) {
            msg.text = "Un momento…"
            val alias = uIn.text.toString().trim().lowercase(); val nombre = nIn.text.toString().trim()
            Thread {
                val err = try { Social.crearPerfil(applicationContext, alias, nombre) } catch (e: Exception) { "Sin conexión." }
                // On success the whole screen is rebuilt, which runs prepararPerfil again and now
                // finds the profile.
                runOnUiThread { if (err != null) msg.text = err else construir() }
            }.start()
        }, lp(right = 8))
        c.addView(t)
    }

    private fun cargar() {
        // Drops any pending poll first. onResume, the profile check and the name change can all
        // call this, and without it each call would start its own 5-second loop.
        hilo.removeCallbacksAndMessages(null)
        val ctx = applicationContext
        Thread {
            val r = try { Servidor.llamar(ctx, "social_convs") } catch (e: Exception) { null }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (r?.codigo == 401) { Sync.expulsar(ctx); return@runOnUiThread }
                if (r != null && r.codigo == 200) pintar(r.datos.optJSONArray("convs") ?: JSONArray())
                // Reschedules even when the call failed or returned a non-200 code, so polling
                // keeps retrying. Only a 401 or a paused screen stops the loop.
                if (vivo) hilo.postDelayed({ cargar() }, 5000)
            }
        }.start()
    }

    private fun pintar(convs: JSONArray) {
        val c = lista ?: return
        val firma = convs.toString()
        // With no change, the trial banner and the unread total are not recomputed either.
        if (firma == ultimaFirma) return      // sin novedades: no tocar la pantalla
        ultimaFirma = firma
        c.removeAllViews()

        if (!Ajustes.licenciaVigente(this)) {
            c.addView(texto("Tu prueba ha terminado: puedes leer tus mensajes, pero para escribir activa la licencia de Vaultia.", 14f, 0xFFFFFFFF.toInt()).apply {
                background = fondo(0xFFB9531A.toInt(), 12); setPadding(dp(12), dp(10), dp(12), dp(10))
            }, lp(bottom = 8))
        }
        if (convs.length() == 0) {
            c.addView(texto("Aún no tienes conversaciones.\n\nToca «＋ Nuevo chat» y escribe el nombre de usuario de alguien que use Vaultia. Tu usuario es @${Social.miAlias}: dáselo a quien quieras que te escriba.", 15f, 0xFF5F6368.toInt()).apply {
                gravity = Gravity.CENTER; setPadding(dp(10), dp(30), dp(10), 0)
            })
        }
        var sinLeer = 0
        for (i in 0 until convs.length()) {
            val o = convs.getJSONObject(i)
            val titulo = tituloConv(o, Social.yo)
            val esGrupo = o.optString("tipo") == "grupo"
            val leidos = o.optInt("sin_leer"); sinLeer += leidos
            val miembros = o.optJSONArray("miembros")
            val n = miembros?.length() ?: 0
            val sub = (if (!esGrupo) {
                // In a one-to-one chat, the other person is the first member whose account is not
                // ours. If there is none, the subtitle is just "@".
                val otro = Social.Miembro.lista(o.optJSONArray("miembros")).firstOrNull { it.cuenta != Social.yo }
                "@${otro?.alias ?: ""}"
            } else "👥 $n personas") + (if (o.optLong("ultimo_fecha") > 0) " · " + fechaHora(o.optLong("ultimo_fecha") * 1000) else "")
            c.addView(fila(this, colorDe(titulo), if (esGrupo) "👥" else inicial(titulo), titulo,
                sub, if (leidos > 0) "🟢 $leidos" else "›") {
                startActivity(Intent(this, ChatActivity::class.java)
                    .putExtra("conv", o.optInt("id")).putExtra("titulo", titulo))
            })
        }
        // Runs only after a redraw, so the unread count is updated only when the list has changed.
        Social.anotarSinLeer(this, sinLeer, false)
    }

    // ── Crear chat: una persona (por usuario) o un grupo ──────────────────────

    private fun nuevo() {
        if (lista == null) return
        if (!Ajustes.licenciaVigente(this)) {
            aviso("Tu prueba ha terminado", "Para escribir mensajes, activa la licencia de Vaultia (pago único)."); return
        }
        AlertDialog.Builder(this).setTitle("Nuevo chat")
            .setItems(arrayOf("💬  Escribir a una persona", "👥  Crear un grupo")) { _, w ->
                if (w == 0) nuevaPersona() else nuevoGrupo()
            }.show()
    }

    private fun nuevaPersona() {
        val e = campo("Nombre de usuario (por ejemplo, ana.garcia)", false)
        dialogo("Escribir a una persona", e) {
            // "@Ana.Garcia " becomes "ana.garcia". The dialog title is built from this normalised
            // alias.
            val alias = e.text.toString().trim().removePrefix("@").lowercase()
            llamarYAbrir("social_abrir", JSONObject().put("alias", alias), "@$alias")
        }
    }

    private fun nuevoGrupo() {
        val v = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val nombre = campo("Nombre del grupo", false)
        val usuarios = campo("Usuarios separados por comas (ana.garcia, pepe)", false, lineas = 2)
        v.addView(nombre, lp(bottom = 8)); v.addView(usuarios)
        v.addView(texto("El nombre del grupo y quién está en él lo guarda la web para poder repartir los mensajes; los mensajes y los archivos van cifrados y no los puede leer.",
            12.5f, 0xFF5F6368.toInt()).apply { setPadding(0, dp(8), 0, 0) })
        dialogo("Crear un grupo", v) {
            val alias = JSONArray()
            // Commas, spaces and newlines all separate names. For example, "ana, @Pepe\nana" gives
            // ["ana", "pepe"]: blanks and repeats are dropped.
            usuarios.text.toString().split(',', ' ', '\n')
                .map { it.trim().removePrefix("@").lowercase() }.filter { it.isNotEmpty() }.distinct().forEach { alias.put(it) }
            llamarYAbrir("social_grupo", JSONObject().put("titulo", nombre.text.toString().trim()).put("alias", alias),
                nombre.text.toString().trim())
        }
    }

    /** Llama al servidor (abre un chat con «alias» o crea un grupo con «titulo»+«alias») y entra al chat. */
    private fun llamarYAbrir(accion: String, cuerpo: JSONObject, titulo: String) {
        val ctx = applicationContext
        Thread {
            val r = try { Servidor.llamar(ctx, accion, cuerpo) } catch (e: Exception) { null }
            runOnUiThread {
                when {
                    r == null -> aviso("Sin conexión", "Comprueba internet y vuelve a intentarlo.")
                    r.codigo == 401 -> Sync.expulsar(ctx)
                    // Both 200 and 201 are taken as success. The server returns the conversation
                    // id in "conv" either way.
                    r.codigo in 200..201 -> startActivity(Intent(this, ChatActivity::class.java)
                        .putExtra("conv", r.datos.optInt("conv")).putExtra("titulo", titulo))
                    else -> aviso("No se ha podido", r.datos.optString("error", "Error ${r.codigo}"))
                }
            }
        }.start()
    }

    private fun dialogo(titulo: String, vista: View, ok: () -> Unit) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field fills the dialog width.
        val caja = LinearLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(vista, LinearLayout.LayoutParams(-1, -2)) }
        AlertDialog.Builder(this).setTitle(titulo).setView(caja)
            .setPositiveButton("Seguir") { _, _ -> ok() }.setNegativeButton("Cancelar", null).show()
    }

    // ── Menú: mi usuario y código, cambiar el nombre visible y los bloqueados ──

    private fun menu() {
        if (lista == null) return
        AlertDialog.Builder(this).setItems(arrayOf("👤  Mi usuario", "✏️  Cambiar mi nombre visible", "🚫  Personas bloqueadas")) { _, which ->
            when (which) {
                0 -> aviso("@${Social.miAlias}", "Nombre visible: ${Social.miNombre}\n\nDa tu nombre de usuario a quien quieras que te escriba.\n\nTu código de seguridad:\n${Social.codigoSeguridad(Social.llave(this, false)?.second ?: "")}\n\nTus mensajes se cifran con una llave que está en tu agenda: si cambias de móvil y recuperas tus datos, la recuperas también.")
                1 -> {
                    val nom = campo("Tu nombre", false, sugerencia = Social.miNombre)
                    dialogo("Nombre visible", nom) {
                        val ctx = applicationContext
                        Thread {
                            // Without a local key the thread ends here, and nothing is sent or
                            // shown.
                            val pub = Social.llave(ctx, false)?.second ?: return@Thread
                            val r = try { Servidor.llamar(ctx, "social_perfil", JSONObject().put("alias", Social.miAlias).put("nombre", nom.text.toString().trim()).put("clave_pub", pub)) } catch (e: Exception) { null }
                            runOnUiThread {
                                // Clearing the signature makes the list redraw even though the
                                // conversations are unchanged.
                                if (r?.codigo == 200) { Social.miNombre = nom.text.toString().trim(); ultimaFirma = ""; cargar() }
                                else aviso("No se ha podido", r?.datos?.optString("error")?.ifEmpty { null } ?: "Sin conexión.")
                            }
                        }.start()
                    }
                }
                2 -> bloqueados()
            }
        }.show()
    }

    private fun bloqueados() {
        val ctx = applicationContext
        Thread {
            val r = try { Servidor.llamar(ctx, "social_bloqueados") } catch (e: Exception) { null }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (r == null) { aviso("Sin conexión", "Comprueba internet y vuelve a intentarlo."); return@runOnUiThread }
                if (r.codigo == 401) { Sync.expulsar(ctx); return@runOnUiThread }
                if (r.codigo != 200) { aviso("No se ha podido", r.datos.optString("error", "Error ${r.codigo}")); return@runOnUiThread }
                val lista = Social.Miembro.lista(r.datos.optJSONArray("bloqueados"))
                if (lista.isEmpty()) { aviso("Personas bloqueadas", "No has bloqueado a nadie."); return@runOnUiThread }
                AlertDialog.Builder(this).setTitle("Toca para desbloquear")
                    .setItems(lista.map { "${it.nombre} (@${it.alias})" }.toTypedArray()) { _, i ->
                        Empleo.llamar(this, "social_bloquear", JSONObject().put("cuenta", lista[i].cuenta).put("si", false)) {}
                    }.show()
            }
        }.start()
    }
}
