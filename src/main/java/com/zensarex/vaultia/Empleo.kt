/*
 * The jobs board's logic. llamar, chip and etiqueta are the app-wide helpers for a server call from
 * a screen, a filter chip and a small label. The rest: the keyword alert (prefs empleo_palabras,
 * empleo_provincia, empleo_avisos; empleo_avisado = newest offer already notified, in server
 * seconds), the background check that notifies new offers, the CV (vault item tipo "cv"), the
 * offer card, sending the CV through the chat (message t = "cv") and an offer's options.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/** Empleo: ofertas de trabajo, el currículum y los avisos de ofertas nuevas. */
object Empleo {

    /** Estado de una candidatura → etiqueta y color. */
    val ESTADOS: Map<String, Pair<String, Int>> = mapOf(
        "nuevo" to ("ENVIADO" to 0xFF90A4AE.toInt()), "visto" to ("VISTO" to 0xFF1565C0.toInt()),
        "interesa" to ("LE INTERESA" to 0xFF2E7D32.toInt()), "descartado" to ("NO SIGUE" to 0xFFB3261E.toInt()))

    /** Jornadas de una oferta: código → nombre («completa» → «Jornada completa»…). */
    val JORNADAS: List<Pair<String, String>> = listOf("completa" to "Jornada completa", "media" to "Media jornada",
        "horas" to "Por horas", "fines" to "Fines de semana", "temporal" to "Por obra / temporal")

    /** Llama al servidor desde una pantalla; [listo] solo con 200/201 y en el hilo principal. */
    fun llamar(a: Activity, accion: String, cuerpo: JSONObject?, extra: String = "", listo: (JSONObject) -> Unit) {
        val app = a.applicationContext
        Thread {
            val r = try { Servidor.llamar(app, accion, cuerpo, null, extra) } catch (e: Exception) { null }
            a.runOnUiThread {
                when {
                    a.isFinishing -> {}
                    r == null -> a.aviso("Sin conexión", "Comprueba internet y vuelve a intentarlo.")
                    r.codigo == 401 -> Sync.expulsar(app)
                    r.codigo in 200..201 -> listo(r.datos)
                    else -> a.aviso("No se ha podido", r.datos.optString("error", "Error ${r.codigo}"))
                }
            }
        }.start()
    }

    /** Un chip de filtro, marcado si [activo]. */
    fun chip(c: Context, texto: String, activo: Boolean, onClick: () -> Unit): View =
        c.texto(texto, 13.5f, if (activo) Color.WHITE else CHIP_TEXTO, activo).apply {
            background = if (activo) c.fondo(CHIP_TEXTO, 16) else c.fondo(CHIP_FONDO, 16, CHIP_BORDE)
            setPadding(c.dp(12), c.dp(6), c.dp(12), c.dp(6))
            setOnClickListener { onClick() }
        }

    /** Etiqueta pequeña en mayúsculas, texto blanco sobre [color]. */
    fun etiqueta(c: Context, texto: String, color: Int): View =
        c.texto(texto.uppercase(), 10.5f, Color.WHITE, true).apply {
            background = c.fondo(color, 8)
            setPadding(c.dp(7), c.dp(2), c.dp(7), c.dp(2))
        }

    // ── La alerta de ofertas ──

    private fun prefs(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)
    private fun ahora() = System.currentTimeMillis() / 1000L

    fun palabras(c: Context): List<String> = try {
        JSONArray(prefs(c).getString("empleo_palabras", "[]")).let { a -> (0 until a.length()).map { a.getString(it) } }
    } catch (_: Exception) { emptyList() }
    fun provincia(c: Context): String = prefs(c).getString("empleo_provincia", "") ?: ""
    fun avisos(c: Context): Boolean = prefs(c).getBoolean("empleo_avisos", true)

    /** Guarda la alerta; las ofertas nuevas se cuentan desde ahora. */
    fun ponerAlerta(c: Context, palabras: List<String>, provincia: String, avisos: Boolean) {
        prefs(c).edit().putString("empleo_palabras", JSONArray(palabras).toString()).putString("empleo_provincia", provincia)
            .putBoolean("empleo_avisos", avisos).putLong("empleo_avisado", ahora()).apply()
    }

    /** Revisión en segundo plano (Panel): avisa de ofertas nuevas que encajan. */
    fun revisar(c: Context) {
        val pal = palabras(c)
        if (!avisos(c) || pal.isEmpty()) return
        val r = Servidor.llamar(c, "social_ofertas", null, null,
            "&palabras=${Uri.encode(pal.joinToString(","))}&provincia=${Uri.encode(provincia(c))}")
        if (r.codigo != 200) return
        val desde = prefs(c).getLong("empleo_avisado", 0L)
        val a = r.datos.optJSONArray("ofertas") ?: return
        val nuevas = (0 until a.length()).map { a.getJSONObject(it) }
            .filter { it.optLong("creado") > desde && !it.optBoolean("enviada") }
        if (nuevas.isEmpty()) return
        prefs(c).edit().putLong("empleo_avisado", nuevas.maxOf { it.optLong("creado") }).apply()
        val nm = c.getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel("empleo") == null)
            nm.createNotificationChannel(NotificationChannel("empleo", "💼 Ofertas de trabajo", NotificationManager.IMPORTANCE_DEFAULT))
        nm.notify(AVISO, Notification.Builder(c, "empleo").setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setContentTitle(if (nuevas.size == 1) "💼 Una oferta nueva" else "💼 ${nuevas.size} ofertas nuevas")
            .setContentText(nuevas.joinToString(", ") { it.optString("puesto") })
            .setAutoCancel(true).setContentIntent(Widgets.abrir(c, "empleo", AVISO)).build())
    }

    private const val AVISO = 7460

    // ── El currículum ──

    /** El currículum guardado en la agenda, o null. */
    fun cv(): JSONObject? = Cofre.items("cv").firstOrNull()

    /** Una línea con oficio, provincia y carnés. */
    fun resumen(cv: JSONObject): String =
        listOf("oficio", "provincia", "carnes").map { cv.optString(it).trim() }.filter { it.isNotEmpty() }.joinToString(" · ")

    /** El currículum de un mensaje del chat (t = "cv"), en texto. */
    fun textoCv(j: JSONObject): String {
        val cv = j.optJSONObject("cv") ?: JSONObject()
        return "📄 Currículum para «${j.optString("puesto")}»\n\n" + CurriculumActivity.CAMPOS
            .filter { cv.optString(it.first).isNotBlank() }.joinToString("\n") { "${it.second}: ${cv.optString(it.first).trim()}" }
    }

    // ── Ofertas ──

    /** Lugar, provincia, jornada y sueldo; luego lo que pide. */
    private fun detalle(o: JSONObject): String {
        val req = o.optJSONArray("requisitos") ?: JSONArray()
        return listOf("lugar", "provincia", "jornada_txt", "sueldo").map { o.optString(it) }.filter { it.isNotEmpty() }
            .joinToString(" · ") + (if (req.length() > 0) "\nPide: " + (0 until req.length()).joinToString(", ") { req.optString(it) } else "")
    }

    /** La oferta como tarjeta de alerta; si es [mia], con cambiar, cerrar y los currículums recibidos. */
    fun alerta(a: Activity, o: JSONObject, mia: Boolean, cambiado: () -> Unit): View {
        val marron = 0xFF6D4C00.toInt()
        val caja = a.tarjeta().apply { background = a.fondo(Ficha.NARANJA_CLARO, 16, Ficha.NARANJA_BORDE) }
        caja.addView(a.texto("📢 Busco: ${o.optString("puesto")}", 15.5f, marron, true))
        caja.addView(a.texto(detalle(o), 13f, marron).apply { setPadding(0, a.dp(4), 0, a.dp(4)) })
        val caduca = o.optLong("caduca")
        caja.addView(a.texto(if (caduca > 0) "Hasta el ${fechaCorta(caduca * 1000L)}" else "Hasta que la quites", 12f, marron))
        val pie = FlowLayout(a)
        fun boton(t: String, f: () -> Unit) = pie.addView(a.texto(t, 13.5f, 0xFF1565C0.toInt(), true).apply {
            setPadding(0, a.dp(8), a.dp(16), a.dp(2)); setOnClickListener { f() }
        })
        if (mia) {
            boton("✏️ Cambiar") { a.startActivity(Intent(a, OfertaNuevaActivity::class.java).putExtra("oferta", o.toString())) }
            boton("🔒 Cerrar") {
                a.confirmar("🔒 Cerrar la oferta", "Ya no saldrá en Empleo ni en tu tarjeta. Los currículums recibidos siguen en tus chats.", "Cerrar") {
                    llamar(a, "social_oferta_cerrar", JSONObject().put("id", o.optInt("id"))) { cambiado() }
                }
            }
            val cand = o.optJSONArray("candidatos") ?: JSONArray()
            if (cand.length() > 0) boton("📄 ${cand.length()} currículums") { candidatos(a, cand, cambiado) }
        } else if (o.optBoolean("enviada")) pie.addView(a.texto("✔️ Currículum enviado", 13.5f, 0xFF1B5E20.toInt(), true)
            .apply { setPadding(0, a.dp(8), 0, a.dp(2)) })
        else boton("📄 Enviar currículum") { enviarCv(a, o, cambiado) }
        caja.addView(pie)
        return caja
    }

    /** Quien ha mandado su currículum a una oferta mía: su chat, o cómo va. */
    private fun candidatos(a: Activity, cand: JSONArray, cambiado: () -> Unit) {
        val lista = (0 until cand.length()).map { cand.getJSONObject(it) }
        AlertDialog.Builder(a).setTitle("📄 Currículums recibidos")
            .setItems(lista.map { "@${it.optString("alias")} · ${(ESTADOS[it.optString("estado")] ?: ESTADOS["nuevo"]!!).first}" }
                .toTypedArray()) { _, i ->
                val c = lista[i]
                fun estado(e: String, listo: () -> Unit) =
                    llamar(a, "social_candidatura_estado", JSONObject().put("id", c.optInt("id")).put("estado", e)) { listo() }
                AlertDialog.Builder(a).setTitle("@${c.optString("alias")}")
                    .setItems(arrayOf("💬 Leer su currículum", "👍 Me interesa", "👎 No sigue")) { _, k ->
                        when (k) {
                            0 -> estado(if (c.optString("estado") == "nuevo") "visto" else c.optString("estado")) {
                                a.startActivity(Intent(a, ChatActivity::class.java).putExtra("conv", c.optInt("conv"))
                                    .putExtra("titulo", "@${c.optString("alias")}"))
                            }
                            1 -> estado("interesa", cambiado)
                            else -> estado("descartado", cambiado)
                        }
                    }.show()
            }.show()
    }

    /** Manda el currículum al autor de la oferta (por el chat). */
    fun enviarCv(a: Activity, o: JSONObject, listo: () -> Unit) {
        if (!a.puedeEscribirAqui()) return
        val cv = cv() ?: return a.startActivity(Intent(a, CurriculumActivity::class.java))
        val alias = o.optString("alias")
        a.confirmar("📄 Enviar currículum", "¿Mandas tu currículum a @$alias para «${o.optString("puesto")}»? " +
                "Le llega por el chat, cifrado.", "Enviar") {
            llamar(a, "social_candidatura", JSONObject().put("oferta", o.optInt("id"))) { r ->
                val app = a.applicationContext
                val j = JSONObject().put("t", "cv").put("oferta", o.optInt("id")).put("puesto", o.optString("puesto"))
                    .put("cv", JSONObject(cv.toString()))
                Thread {
                    val e = try { Social.enviar(app, r.optInt("conv"), emptyList(), j) } catch (x: Exception) { null }
                    a.runOnUiThread {
                        if (a.isFinishing) return@runOnUiThread
                        if (e?.codigo == 201) { Toast.makeText(app, "📄 Currículum enviado a @$alias", Toast.LENGTH_LONG).show(); listo() }
                        else a.aviso("No se ha podido enviar", e?.datos?.optString("error")?.ifEmpty { null } ?: "Sin conexión.")
                    }
                }.start()
            }
        }
    }

    /** Ver perfil, compartir o denunciar la oferta. */
    fun opcionesOferta(a: Activity, o: JSONObject, listo: () -> Unit) {
        AlertDialog.Builder(a).setTitle(o.optString("puesto"))
            .setItems(arrayOf("👤 Ver perfil", "📤 Compartir", "🚩 Denunciar la oferta")) { _, i ->
                when (i) {
                    0 -> a.startActivity(Intent(a, PerfilActivity::class.java).putExtra("alias", o.optString("alias")))
                    1 -> a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "📢 Busco: ${o.optString("puesto")}\n${detalle(o)}\n@${o.optString("alias")} en Vaultia"),
                        "Compartir la oferta"))
                    else -> {
                        val motivo = a.campo("¿Qué tiene de malo?", lineas = 3)
                        AlertDialog.Builder(a).setTitle("🚩 Denunciar la oferta").setView(motivo)
                            .setPositiveButton("Denunciar") { _, _ ->
                                llamar(a, "social_denunciar", JSONObject().put("tipo", "oferta").put("id", o.optInt("id"))
                                    .put("cuenta", o.optInt("cuenta")).put("motivo", motivo.text.toString().trim())) {
                                    Toast.makeText(a, "🚩 Gracias: la administración la revisa", Toast.LENGTH_LONG).show(); listo()
                                }
                            }.setNegativeButton("Cancelar", null).show()
                    }
                }
            }.show()
    }
}
