/*
 * The time clock and the jobs done, both kept as vault items: a "fichaje" is one clock-in or
 * clock-out ({cuando, entrada}), a "trabajo" one job done. Hours are read from the clock-ins as
 * spans (an entry up to the next exit, or up to now while inside) cut to the asked window. Days are
 * local-time keys aaaammdd. The phrase of the day and the Picadas import ask the server.
 */
package com.zensarex.vaultia

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Trabajo: fichajes y trabajos hechos, guardados cifrados en la agenda. */
object Trabajo {

    private fun prefs(c: Context) = c.getSharedPreferences("vaultia", Context.MODE_PRIVATE)

    /** ¿Está encendido el módulo Trabajo? */
    fun activo(c: Context): Boolean = prefs(c).getBoolean("modulo_trabajo", true)

    // ── Fichajes ──

    /** Los fichajes, del más antiguo al más nuevo. */
    fun fichajes(): List<JSONObject> = Cofre.items("fichaje").sortedBy { it.optLong("cuando") }
    /** El último fichaje hasta ahora, o null. */
    fun ultimo(): JSONObject? = System.currentTimeMillis().let { t -> fichajes().lastOrNull { it.optLong("cuando") <= t } }
    /** ¿Dentro? (el último fichaje es una entrada). */
    fun dentro(): Boolean = ultimo()?.optBoolean("entrada") == true
    fun fichar(c: Context, cuando: Long = System.currentTimeMillis(), entrada: Boolean = !dentro()) {
        Cofre.poner(c, "items", JSONObject().put("tipo", "fichaje").put("agenda", "")
            .put("cuando", cuando).put("entrada", entrada))
    }

    // ── Días y horas (hora local, ms) ──

    private fun cal(t: Long = System.currentTimeMillis()) = Calendar.getInstance().apply { timeInMillis = t }
    private fun inicio(c: Calendar) = c.apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun hoy(): Long = inicio(cal())
    fun lunes(): Long = inicio(cal().apply {
        // Calendar.DAY_OF_WEEK counts from Sunday (1): Monday is 2, so Sunday goes back 6 days.
        add(Calendar.DAY_OF_MONTH, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
    })
    fun mes(): Long = inicio(cal().apply { set(Calendar.DAY_OF_MONTH, 1) })
    /** La clave de un día (p. ej. aaaammdd). */
    fun dia(t: Long): Int = cal(t).let { it.get(Calendar.YEAR) * 10000 + (it.get(Calendar.MONTH) + 1) * 100 + it.get(Calendar.DAY_OF_MONTH) }
    /** El comienzo del día [dia]; inicioDe(dia(ahora)) == hoy(). */
    fun inicioDe(dia: Int): Long = inicio(cal().apply { set(dia / 10000, dia / 100 % 100 - 1, dia % 100) })
    fun laborablesMes(): Int = laborables(mes())
    /** Lunes a viernes del mes que empieza en [desde]. */
    private fun laborables(desde: Long): Int {
        val c = cal(desde); val m = c.get(Calendar.MONTH); var n = 0
        while (c.get(Calendar.MONTH) == m) {
            if (c.get(Calendar.DAY_OF_WEEK) !in listOf(Calendar.SATURDAY, Calendar.SUNDAY)) n++
            c.add(Calendar.DAY_OF_MONTH, 1)
        }
        return n
    }
    /** Cada entrada hasta la salida siguiente (o hasta ahora, si sigue dentro). */
    private fun tramos(): List<Pair<Long, Long>> {
        val ahora = System.currentTimeMillis()
        val l = ArrayList<Pair<Long, Long>>()
        var desde: Long? = null
        for (f in fichajes()) {
            val t = f.optLong("cuando")
            // A second entry while inside keeps the first one; an exit while outside closes nothing.
            if (f.optBoolean("entrada")) { if (desde == null) desde = t }
            else desde?.let { l += it to t; desde = null }
        }
        desde?.let { if (it < ahora) l += it to ahora }
        return l
    }
    /** Minutos dentro entre [desde] y [hasta] (como mucho, ahora). */
    fun minutos(desde: Long, hasta: Long): Long {
        val fin = minOf(hasta, System.currentTimeMillis())
        return tramos().sumOf { (a, b) -> (minOf(b, fin) - maxOf(a, desde)).coerceAtLeast(0L) } / 60_000L
    }
    /** «7 h 30 min», «45 min», «8 h». */
    fun horas(min: Long): String = when {
        min < 60 -> "$min min"
        min % 60 == 0L -> "${min / 60} h"
        else -> "${min / 60} h ${min % 60} min"
    }
    /** «7:30» para el anillo. */
    fun horasCorto(min: Long): String =
        if (min >= 100 * 60) "${min / 60} h" else "${min / 60}:" + "%02d".format(Locale.US, min % 60)
    /** Las horas del mes para enviar: día a día y el total. */
    fun textoMes(desde: Long): String {
        val es = Locale("es", "ES")
        val fin = cal(desde).apply { add(Calendar.MONTH, 1) }.timeInMillis
        val tramos = tramos()
        val meta = laborables(desde) * 8 * 60L
        return buildString {
            append("⏱️ Horas de ${SimpleDateFormat("MMMM 'de' yyyy", es).format(Date(desde))}\n\n")
            val dia = cal(desde)
            while (dia.timeInMillis < fin) {
                val a = dia.timeInMillis
                dia.add(Calendar.DAY_OF_MONTH, 1)
                val b = dia.timeInMillis
                val min = minutos(a, b)
                if (min <= 0) continue
                val pares = tramos.filter { it.first < b && it.second > a }
                    .joinToString(", ") { hora(maxOf(it.first, a)) + "–" + hora(minOf(it.second, b)) }
                append("${SimpleDateFormat("EEE d", es).format(Date(a))}: ${horas(min)} ($pares)\n")
            }
            append("\nTotal: ${horas(minutos(desde, fin))} de ${meta / 60} h (${meta / 480} días laborables)")
        }
    }

    // ── La frase del día ──

    private val FRASES = listOf(
        "El trabajo bien hecho no necesita firma: se nota.",
        "Mide dos veces y corta una.",
        "Poco a poco se anda lejos.",
        "Quien madruga encuentra el taller abierto.",
        "Lo que se empieza, se acaba.",
        "Cada día, una cosa bien hecha.",
        "Las herramientas limpias trabajan mejor.",
    )

    fun frase(c: Context): String {
        val p = prefs(c)
        return p.getString("trabajo_frase", null)?.takeIf { p.getInt("trabajo_frase_dia", 0) == dia(System.currentTimeMillis()) }
            ?: FRASES[cal().get(Calendar.DAY_OF_YEAR) % FRASES.size]
    }
    /** Trae la frase de hoy si no está; [listo] en el hilo principal. */
    fun pedirFrase(c: Context, listo: (String) -> Unit) {
        val hoy = dia(System.currentTimeMillis())
        if (prefs(c).getInt("trabajo_frase_dia", 0) == hoy) return
        Thread {
            val r = try { Servidor.llamar(c, "trabajo_frase") } catch (_: Exception) { return@Thread }
            val f = r.datos.optString("frase")
            if (r.codigo != 200 || f.isEmpty()) return@Thread
            val t = f + r.datos.optString("autor").takeIf { it.isNotEmpty() }?.let { " — $it" }.orEmpty()
            prefs(c).edit().putString("trabajo_frase", t).putInt("trabajo_frase_dia", hoy).apply()
            Handler(Looper.getMainLooper()).post { listo(t) }
        }.start()
    }

    // ── Trabajos hechos ──

    /** Los trabajos, del más nuevo al más antiguo. */
    fun trabajos(): List<JSONObject> = Cofre.items("trabajo").sortedByDescending { it.optLong("cuando") }

    // ── Lo de Picadas ──

    fun picadasTraidas(c: Context): Boolean = prefs(c).getBoolean("picadas_traidas", false)
    /** Trae fichajes, trabajos con fotos y notas de Picadas sin duplicar; devuelve el resumen. Corre en un hilo. */
    fun traerPicadas(c: Context, paso: (String) -> Unit): String {
        paso("Pidiendo tus datos a Picadas…")
        val r = try { Servidor.llamar(c, "picadas_exportar") } catch (_: Exception) { return "Sin conexión: no se ha traído nada." }
        if (r.codigo != 200) return r.datos.optString("error", "No se ha podido (${r.codigo}).")
        val d = r.datos
        // Each imported item keeps where it came from, so a second import skips it.
        val hay = Cofre.items().map { it.optString("origen") }.toHashSet()
        fun lista(k: String) = d.optJSONArray(k)?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()
        fun meter(origen: String, o: JSONObject): Boolean {
            if (origen in hay) return false
            hay += origen
            Cofre.poner(c, "items", o.put("origen", origen).put("agenda", o.optString("agenda")))
            return true
        }
        fun fichaje(origen: String, cuando: Long, entrada: Boolean) = cuando > 0 && meter(origen,
            JSONObject().put("tipo", "fichaje").put("cuando", cuando).put("entrada", entrada))
        var fichajes = 0
        paso("Guardando los fichajes…")
        for (f in lista("fichajes"))
            if (fichaje("picadas:fichaje:${f.optString("id")}", f.optLong("cuando"), f.optBoolean("entrada"))) fichajes++
        for (j in lista("jornadas")) {
            val id = "picadas:jornada:${j.optString("id")}"
            if (fichaje("$id:entrada", j.optLong("entrada"), true)) fichajes++
            if (fichaje("$id:salida", j.optLong("salida"), false)) fichajes++
        }
        var trabajos = 0; var fotos = 0; var pendientes = 0
        val ts = lista("trabajos")
        ts.forEachIndexed { i, t ->
            val origen = "picadas:trabajo:${t.optString("id")}"
            if (origen in hay) return@forEachIndexed
            paso("Trabajo ${i + 1} de ${ts.size}: bajando sus fotos…")
            val ids = JSONArray()
            val fs = t.optJSONArray("fotos") ?: JSONArray()
            var falla = false
            val jpgs = (0 until fs.length()).mapNotNull { k ->
                try { Servidor.bajarBinario(c, "picadas_foto", "&id=" + URLEncoder.encode(fs.optString(k), "UTF-8")) }
                    catch (_: Exception) { null } ?: run { falla = true; null }
            }
            // A job with a photo that could not be fetched is left for the next import.
            if (falla) { pendientes++; return@forEachIndexed }
            for (jpg in jpgs) {
                Fotos.desdeJpeg(c, jpg)?.let { ids.put(it); fotos++ }
            }
            meter(origen, JSONObject().put("tipo", "trabajo").put("cuando", t.optLong("cuando"))
                .put("texto", t.optString("texto")).put("fotos", ids).put("croquis", JSONArray())
                .put("cliente", "").put("horas", 0.0))
            trabajos++
        }
        var notas = 0
        paso("Guardando las notas…")
        val agenda = Cofre.agendas().firstOrNull { it.optString("nombre") == "Trabajo" }?.optString("id").orEmpty()
        for (n in lista("notas"))
            if (meter("picadas:nota:${n.optString("id")}", JSONObject().put("tipo", "nota").put("agenda", agenda)
                    .put("titulo", n.optString("titulo")).put("texto", n.optString("texto"))
                    .put("creado", n.optLong("cuando")))) notas++
        if (pendientes == 0) prefs(c).edit().putBoolean("picadas_traidas", true).apply()
        if (fichajes + trabajos + notas == 0 && pendientes == 0) return "Ya lo tenías todo: no había nada nuevo en Picadas."
        return "Traídos $fichajes fichajes, $trabajos trabajos ($fotos fotos) y $notas notas." +
            (if (pendientes > 0) " Faltan $pendientes trabajos por fotos que no se han podido bajar: vuelve a intentarlo." else "")
    }
}
