/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): administration. The creator's panel
 * (social_creador with the project's figures, worked out from the release notes of Publicado and the app's
 * source files when the stand-in runs from the project's folder, and its PDF reports), the admin summary with
 * its notices, the reports that Mensajeria keeps (archive, suspend, reactivate; a suspended account can't
 * write and nobody finds it), users and usage from the accounts (the week's most played games from the game
 * reports that Partidas keeps), this machine's own figures and the stand-in's requests, the error reports
 * that Soporte keeps, grouped; and the team: members with their permissions, the log of what each one does
 * (with undo), pause and removal. Whoever suspends 3 accounts in 10 minutes pauses on their own, and the
 * creator gets a notice to undo it.
 * Access: social_admin_* for the creator (Cuenta.creador) or an active member with the matching permission;
 * the team (social_admin_equipo*) for the creator only; otherwise 403.
 * Action names the app's code doesn't give, chosen here once: social_admin_archivar {id},
 * social_admin_suspender {cuenta, denuncia, motivo}, social_admin_reactivar {cuenta},
 * social_admin_equipo_invitar {alias, permisos} → 201 {cuenta}, and for the invited person
 * social_equipo_responder {acepta} → {equipo}. The panel (social_novedades) gives equipo(cuenta).
 */
package stubs.servidor

import com.zensarex.vaultia.Juegos
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Administracion : Modulo {
    class Miembro(val cuenta: Int, var permisos: List<String>) {
        var estado = "invitado"
        var motivo = ""
        val desde = ahora()
    }

    /** Una acción apuntada: quién ([cuenta]), qué, sobre qué denuncia y cómo se deshace (si se puede). */
    class Accion(val id: Int, val cuenta: Int, val accion: String, val texto: String, val motivo: String,
                 val informe: JSONObject?, val desde: Long, val deshacer: (() -> Unit)?) {
        val creado = ahora()
        var estado = 0
        var comentario = ""
        val revisar get() = estado == 0 && ServidorFalso.cuenta(cuenta)?.creador != true
    }

    val PERMISOS = listOf("denuncias", "comunidad", "usuarios", "servidor", "fallos")
    private val TIPOS = mapOf("suspensiones" to setOf("suspender", "reactivar"), "denuncias" to setOf("archivar"),
        "comunidad" to setOf("aviso", "silenciar", "expulsar", "banear", "borrar_todo"), "fallos" to setOf("fallo"),
        "equipo" to setOf("pausa_auto", "pausa", "invitar", "cambiar", "quitar"))

    val miembros = linkedMapOf<Int, Miembro>()
    val registro = mutableListOf<Accion>()
    val suspendidas = mutableSetOf<Int>()
    /** Lo que se ha dicho de cada fallo (por clase y sitio) y las versiones que tenía al arreglarlo. */
    private val estadoFallo = mutableMapOf<String, String>()
    private val arregladoEn = mutableMapOf<String, Set<String>>()
    private var seq = 0

    override fun vaciar() {
        miembros.clear(); registro.clear(); suspendidas.clear(); estadoFallo.clear(); arregladoEn.clear(); seq = 0
    }

    private fun ahora() = ServidorFalso.ahora() / 1000
    private val zona = ZoneId.systemDefault()
    private fun dia(seg: Long) = Instant.ofEpochSecond(seg).atZone(zona).toLocalDate()
    private fun cuentas() = generateSequence(1) { it + 1 }.map { ServidorFalso.cuenta(it) }.takeWhile { it != null }.filterNotNull().toList()
    private fun alias(cuenta: Int) = Mensajeria.perfiles[cuenta]?.alias ?: ServidorFalso.cuenta(cuenta)?.usuario ?: "?"
    private fun activo(p: Peticion) = miembros[p.yo.id]?.takeIf { it.estado == "activo" }
    private fun puede(p: Peticion, permiso: String) = p.yo.creador || activo(p)?.permisos?.contains(permiso) == true
    private fun con(permiso: String, f: (Peticion) -> Respuesta): (Peticion) -> Respuesta =
        { p -> if (puede(p, permiso)) f(p) else error(403, "No tienes permiso para esto.") }
    private fun delCreador(f: (Peticion) -> Respuesta): (Peticion) -> Respuesta =
        { p -> if (p.yo.creador) f(p) else error(403, "Solo el creador de Vaultia lleva el equipo.") }
    private fun permisos(p: Peticion) = p.cuerpo.optJSONArray("permisos").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getString(it) } }
        .filter { it in PERMISOS }.distinct()
    private fun texto(t: String) = json(JSONObject().put("texto", t))

    private fun apuntar(p: Peticion, accion: String, texto: String, motivo: String = "", informe: JSONObject? = null,
                        desde: Long = 0, deshacer: (() -> Unit)? = null) =
        Accion(++seq, p.yo.id, accion, texto, motivo, informe, desde, deshacer).also { registro += it }

    /** Lo que dice el panel de esta cuenta: "creador", su estado en el equipo o "". */
    fun equipo(c: Cuenta): JSONObject = when {
        c.creador -> JSONObject().put("estado", "creador").put("permisos", JSONArray(PERMISOS))
        else -> JSONObject().put("estado", miembros[c.id]?.estado ?: "").put("permisos", JSONArray(miembros[c.id]?.permisos.orEmpty()))
    }

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf(
        "social_creador" to delCreador { json(proyecto()) },
        "social_creador_informe" to delCreador { p -> Respuesta(200, informe(p.query["doc"] ?: "vaultia"), "application/pdf") },
        "social_admin_resumen" to ::resumen,
        "social_admin_usuarios" to con("usuarios", ::usuarios),
        "social_admin_servidor" to con("servidor") { servidor() },
        "social_admin_denuncias" to con("denuncias", ::denuncias),
        "social_admin_archivar" to con("denuncias") { p ->
            Mensajeria.denuncias.firstOrNull { it.optInt("id") == p.cuerpo.optInt("id") }?.let { d ->
                d.put("archivada", true)
                apuntar(p, "archivar", "archivó la denuncia contra @${alias(d.optInt("contra"))}", informe = d) { d.put("archivada", false) }
                texto("📁 Archivada")
            } ?: error(404, "No existe esa denuncia.")
        },
        "social_admin_suspender" to con("denuncias", ::suspender),
        "social_admin_reactivar" to con("denuncias") { p ->
            val c = p.cuerpo.optInt("cuenta")
            if (!suspendidas.remove(c)) error(409, "Esa cuenta no está suspendida.")
            else { apuntar(p, "reactivar", "reactivó a @${alias(c)}") { suspendidas += c }; texto("▶️ @${alias(c)} vuelve a estar activa") }
        },
        "social_admin_fallos" to con("fallos") { p ->
            val que = p.query["que"] ?: "abiertos"
            val todos = fallos()
            val semana = Soporte.fallos.filter { it.optLong("cuando") >= ahora() - 7 * 86400 }.sumOf { it.optInt("veces", 1) }
            json(JSONObject().put("que", que).put("nuevos", todos.count { it.optString("estado") == "nuevo" }).put("semana", semana)
                .put("lista", JSONArray(todos.filter { (it.optString("estado") == "arreglado") == (que == "arreglados") }.reversed())))
        },
        "social_admin_fallo" to con("fallos") { p ->
            val f = fallos().firstOrNull { it.optInt("id") == p.cuerpo.optInt("id") }
            val nuevo = p.cuerpo.optString("estado")
            if (f == null) error(404, "No existe ese fallo.")
            else if (nuevo !in setOf("nuevo", "visto", "arreglado")) error(400, "Ese estado no existe.")
            else {
                val k = f.getString("clave"); val antes = estadoFallo[k]; val versiones = arregladoEn[k]
                estadoFallo[k] = nuevo
                if (nuevo == "arreglado") arregladoEn[k] = f.optString("versiones").split(",").toSet()
                if (nuevo != "visto") apuntar(p, "fallo", "marcó como $nuevo ${f.optString("clase").substringAfterLast('.')}") {
                    antes?.let { estadoFallo[k] = it } ?: estadoFallo.remove(k)
                    versiones?.let { arregladoEn[k] = it } ?: arregladoEn.remove(k)
                }
                json(JSONObject())
            }
        },
        // ── El equipo (solo el creador) ──
        "social_admin_equipo" to delCreador { json(JSONObject().put("equipo", equipoLista())) },
        "social_admin_equipo_historial" to delCreador { p ->
            val cuenta = p.query["cuenta"]?.toIntOrNull() ?: 0; val tipo = p.query["tipo"] ?: ""
            val desde = ahora() - 86400L * (p.query["dias"]?.toLongOrNull() ?: 7)
            json(JSONObject().put("lista", JSONArray(registro.filter { a ->
                (cuenta == 0 || a.cuenta == cuenta) && a.creado >= desde &&
                    (tipo == "" || (tipo == "revisar" && a.revisar) || a.accion in TIPOS[tipo].orEmpty())
            }.reversed().map { fila(it) })))
        },
        "social_admin_equipo_accion" to delCreador { p ->
            val a = registro.firstOrNull { it.id == p.cuerpo.optInt("id") }
            when {
                a == null -> error(404, "No existe esa acción.")
                p.cuerpo.optString("que") == "bien" -> { a.estado = 1; texto("👍 Apuntado: bien hecho") }
                p.cuerpo.optString("que") == "comentar" -> { a.comentario = p.cuerpo.optString("comentario").trim(); texto("💬 Comentario guardado") }
                p.cuerpo.optString("que") != "deshacer" -> error(400, "No sé hacer eso.")
                a.deshacer == null || a.estado == 2 -> error(409, "Eso ya no se puede deshacer.")
                else -> { deshacer(a); texto("↩️ Deshecho") }
            }
        },
        "social_admin_equipo_ficha" to delCreador { p ->
            val cuenta = p.query["cuenta"]?.toIntOrNull() ?: 0
            val c = ServidorFalso.cuenta(cuenta); val m = miembros[cuenta]
            if (c == null || (m == null && !c.creador)) error(404, "No está en el equipo.")
            else {
                val semana = registro.filter { it.cuenta == cuenta && it.creado >= ahora() - 7 * 86400 }
                val hoy = dia(ahora())
                json(datos(cuenta).put("motivo", m?.motivo ?: "")
                    .put("dias", JSONArray((6 downTo 0).map { k ->
                        val d = hoy.minusDays(k.toLong())
                        JSONObject().put("dia", "LMXJVSD"[d.dayOfWeek.value - 1].toString()).put("n", semana.count { dia(it.creado) == d })
                    }))
                    .put("por", JSONObject(semana.groupingBy { it.accion }.eachCount())))
            }
        },
        "social_admin_equipo_cambiar" to delCreador { p ->
            val m = miembros[p.cuerpo.optInt("cuenta")]; val nuevos = permisos(p)
            if (m == null) error(404, "No está en el equipo.")
            else if (nuevos.isEmpty()) error(400, "Elige al menos un permiso.")
            else { m.permisos = nuevos; apuntar(p, "cambiar", "cambió los permisos de @${alias(m.cuenta)}"); json(JSONObject()) }
        },
        "social_admin_equipo_pausar" to delCreador { p ->
            val m = miembros[p.cuerpo.optInt("cuenta")]; val pausa = p.cuerpo.optBoolean("pausa")
            if (m == null) error(404, "No está en el equipo.")
            else if (m.estado == "invitado") error(409, "Aún no ha aceptado la invitación.")
            else {
                m.estado = if (pausa) "pausado" else "activo"; m.motivo = if (pausa) "En pausa por el creador" else ""
                apuntar(p, "pausa", (if (pausa) "pausó a @" else "quitó la pausa a @") + alias(m.cuenta)); json(JSONObject())
            }
        },
        "social_admin_equipo_quitar" to delCreador { p ->
            miembros.remove(p.cuerpo.optInt("cuenta"))?.let { apuntar(p, "quitar", "quitó del equipo a @${alias(it.cuenta)}"); json(JSONObject()) }
                ?: error(404, "No está en el equipo.")
        },
        "social_admin_equipo_resumen" to delCreador {
            val semana = ahora() - 7 * 86400
            val denuncias = Mensajeria.denuncias.filter { it.optLong("creado") >= semana }
            json(JSONObject().put("acciones", registro.count { it.creado >= semana && ServidorFalso.cuenta(it.cuenta)?.creador != true })
                .put("denuncias", denuncias.size)
                .put("a_tiempo", denuncias.count { d -> registro.any { it.informe === d && it.creado - d.optLong("creado") < 7200 } })
                .put("equipo", equipoLista()))
        },
        "social_admin_equipo_deshacer_desde" to delCreador { p ->
            val hechas = registro.filter {
                it.cuenta == p.cuerpo.optInt("cuenta") && it.creado >= p.cuerpo.optLong("desde") && it.accion != "pausa_auto" &&
                    it.deshacer != null && it.estado != 2
            }
            hechas.reversed().forEach { deshacer(it) }
            json(JSONObject().put("deshechas", hechas.size))
        },
        "social_admin_equipo_invitar" to delCreador { p ->
            val f = Mensajeria.perfiles.values.firstOrNull { it.alias == p.cuerpo.optString("alias").trim().removePrefix("@").lowercase() }
            val nuevos = permisos(p)
            when {
                f == null -> error(404, "No hay nadie con ese nombre de usuario.")
                ServidorFalso.cuenta(f.cuenta)?.creador == true -> error(400, "Esa cuenta ya lo puede todo.")
                nuevos.isEmpty() -> error(400, "Elige al menos un permiso.")
                else -> {
                    miembros.getOrPut(f.cuenta) { Miembro(f.cuenta, nuevos) }.permisos = nuevos
                    apuntar(p, "invitar", "invitó a @${f.alias}")
                    json(JSONObject().put("cuenta", f.cuenta), 201)
                }
            }
        },
        "social_equipo_responder" to { p ->
            val m = miembros[p.yo.id]?.takeIf { it.estado == "invitado" }
            if (m == null) error(404, "No tienes ninguna invitación al equipo.")
            else {
                if (p.cuerpo.optBoolean("acepta")) m.estado = "activo" else miembros.remove(p.yo.id)
                json(JSONObject().put("equipo", equipo(p.yo)))
            }
        },
    )

    private fun deshacer(a: Accion) { a.deshacer!!(); a.estado = 2 }

    private fun fila(a: Accion) = JSONObject().put("id", a.id).put("cuenta", a.cuenta).put("alias", alias(a.cuenta))
        .put("texto", a.texto).put("accion", a.accion).put("creado", a.creado).put("estado", a.estado).put("revisar", a.revisar)
        .put("comentario", a.comentario).put("motivo", a.motivo).put("denuncia", a.informe?.optString("motivo") ?: "")
        .put("deshacer", a.deshacer != null && a.estado != 2)

    /** Lo que comparten la lista del equipo, su resumen y la ficha: quién es y cómo trabaja (7 días). */
    private fun datos(cuenta: Int): JSONObject {
        val m = miembros[cuenta]
        val suyas = registro.filter { it.cuenta == cuenta }
        // Cuánto tarda en atender una denuncia: de que llega a que la archiva o suspende (media, en minutos).
        val tiempos = suyas.mapNotNull { a -> a.informe?.let { a.creado - it.optLong("creado") } }
        return JSONObject().put("cuenta", cuenta).put("alias", alias(cuenta)).put("estado", m?.estado ?: "creador")
            .put("permisos", JSONArray(m?.permisos ?: PERMISOS)).put("desde", m?.desde ?: 0)
            .put("ultima", suyas.lastOrNull()?.creado ?: 0).put("acciones", suyas.count { it.creado >= ahora() - 7 * 86400 })
            .put("respuesta", if (tiempos.isEmpty()) JSONObject.NULL else tiempos.average().toInt() / 60)
            .put("deshechas", suyas.count { it.estado == 2 && it.accion != "pausa_auto" })
    }

    private fun equipoLista() = JSONArray((cuentas().filter { it.creador }.map { it.id } + miembros.keys).map { datos(it) })

    private fun suspender(p: Peticion): Respuesta {
        val c = p.cuerpo.optInt("cuenta"); val motivo = p.cuerpo.optString("motivo").trim()
        val d = Mensajeria.denuncias.firstOrNull { it.optInt("id") == p.cuerpo.optInt("denuncia") }
        if (ServidorFalso.cuenta(c) == null) return error(404, "No existe esa cuenta.")
        if (motivo.isEmpty()) return error(400, "Escribe por qué.")
        val archivada = d?.optBoolean("archivada") ?: false
        suspendidas += c; d?.put("archivada", true)
        apuntar(p, "suspender", "suspendió a @${alias(c)}", motivo, d) { suspendidas -= c; d?.put("archivada", archivada) }
        // Quien suspende 3 cuentas en 10 minutos se queda en pausa hasta que el creador lo mire.
        val m = activo(p)
        val tanda = registro.filter { it.cuenta == p.yo.id && it.accion == "suspender" && it.estado != 2 && it.creado > ahora() - 600 }
        if (m != null && tanda.size >= 3) {
            m.estado = "pausado"; m.motivo = "Suspendió ${tanda.size} cuentas en 10 minutos"
            apuntar(p, "pausa_auto", "se ha pausado solo", m.motivo, desde = tanda.first().creado) { m.estado = "activo"; m.motivo = "" }
        }
        return texto("⛔ @${alias(c)} suspendida")
    }

    private fun denuncias(p: Peticion): Respuesta {
        val que = p.query["que"] ?: "nuevas"
        val contra = { c: Int -> Mensajeria.denuncias.count { it.optInt("contra") == c } }
        val lista = if (que == "suspendidas") suspendidas.map { c ->
            JSONObject().put("cuenta", c).put("alias", alias(c)).put("denuncias", contra(c))
        } else Mensajeria.denuncias.filter { it.optBoolean("archivada") == (que == "archivadas") }.reversed().map { d ->
            val c = d.optInt("contra")
            JSONObject().put("id", d.optInt("id")).put("creado", d.optLong("creado")).put("de", alias(d.optInt("de")))
                .put("contra", alias(c)).put("cuenta", c).put("motivo", d.optString("motivo"))
                .put("suspendida", c in suspendidas).put("contra_total", contra(c))
        }
        return json(JSONObject().put("que", que).put("nuevas", Mensajeria.denuncias.count { !it.optBoolean("archivada") })
            .put("suspendidas", suspendidas.size).put("lista", JSONArray(lista)))
    }

    /** Los informes de fallos agrupados por clase y sitio; un fallo arreglado que vuelve en otra versión es nuevo. */
    private fun fallos() = Soporte.fallos.groupBy { it.optString("clase") + "|" + it.optString("donde") }.entries.mapIndexed { i, (k, l) ->
        val versiones = l.map { it.optString("version") }.distinct()
        val estado = estadoFallo[k]?.takeUnless { it == "arreglado" && !arregladoEn[k].orEmpty().containsAll(versiones) } ?: "nuevo"
        JSONObject().put("id", i + 1).put("clave", k).put("clase", l[0].optString("clase")).put("donde", l[0].optString("donde"))
            .put("pila", l[0].optString("pila")).put("fatal", l.any { it.optBoolean("fatal") }).put("estado", estado)
            .put("veces", l.sumOf { it.optInt("veces", 1) }).put("personas", l.map { it.optInt("cuenta") }.distinct().size)
            .put("versiones", versiones.joinToString(",")).put("modelos", l.map { it.optString("modelo") }.distinct().joinToString(", "))
            .put("android", l.maxOf { it.optInt("android") }).put("primero", l.minOf { it.optLong("cuando") })
            .put("ultimo", l.maxOf { it.optLong("cuando") })
    }

    private fun resumen(p: Peticion): Respuesta {
        val m = miembros[p.yo.id]
        if (!p.yo.creador && m?.estado != "activo" && m?.estado != "pausado") return error(403, "No estás en el equipo.")
        val avisos = JSONArray()
        fun aviso(id: String, ico: String, titulo: String, texto: String, ir: String, color: String) = avisos.put(JSONObject()
            .put("id", id).put("ico", ico).put("titulo", titulo).put("texto", texto).put("ir", ir).put("color", color))
        val nuevas = Mensajeria.denuncias.filter { !it.optBoolean("archivada") }
        if (puede(p, "denuncias") && nuevas.isNotEmpty()) aviso("den-${nuevas.last().optInt("id")}", "🚩",
            if (nuevas.size == 1) "1 denuncia nueva" else "${nuevas.size} denuncias nuevas",
            "La última, contra @${alias(nuevas.last().optInt("contra"))}", "admin_denuncias", "#B3261E")
        val fallos = fallos().filter { it.optString("estado") == "nuevo" }
        if (puede(p, "fallos") && fallos.isNotEmpty()) aviso("fal-${fallos.size}-${fallos.last().optLong("ultimo")}", "💥",
            if (fallos.size == 1) "1 fallo sin mirar" else "${fallos.size} fallos sin mirar",
            fallos.last().optString("clase").substringAfterLast('.'), "admin_fallos", "#AD1457")
        val disco = disco().let { (total, usado) -> if (total > 0) (usado * 100 / total).toInt() else 0 }
        if (puede(p, "servidor") && disco >= 85) aviso("disco-$disco", "💽", "El disco está al $disco %", "Mira qué ocupa más",
            "admin_servidor", "#B3261E")
        if (p.yo.creador) {
            val pendientes = registro.filter { it.revisar }
            if (pendientes.isNotEmpty()) aviso("rev-${pendientes.last().id}", "🔎", "${pendientes.size} del equipo para revisar",
                "Lo último: @${alias(pendientes.last().cuenta)} ${pendientes.last().texto}", "admin_revisar", "#B9531A")
            for (a in registro.filter { it.accion == "pausa_auto" && miembros[it.cuenta]?.estado == "pausado" }) {
                // Mientras quede algo suyo que deshacer desde entonces.
                if (registro.none { it.cuenta == a.cuenta && it.creado >= a.desde && it.accion != "pausa_auto" && it.deshacer != null && it.estado != 2 }) continue
                aviso("pausa-${a.id}", "🚨", "@${alias(a.cuenta)} se ha pausado solo", "${a.motivo}: toca para deshacerlo",
                    "equipo_deshacer:${a.cuenta}:${a.desde}", "#B3261E")
            }
        }
        return json(JSONObject().put("denuncias", nuevas.size).put("fallos", fallos.size).put("disco_pct", disco)
            .put("revisar", registro.count { it.revisar }).put("avisos", avisos))
    }

    private fun usuarios(p: Peticion): Respuesta {
        val todas = cuentas(); val hoy = dia(ahora())
        val alta = { c: Cuenta -> dia(c.vista / 1000) }
        val escriben = Mensajeria.mensajes.map { it.emisor }.toSet()
        val fmt = DateTimeFormatter.ofPattern("d MMM", Locale("es", "ES"))
        return json(JSONObject().put("cuentas", todas.size).put("altas_hoy", todas.count { alta(it) == hoy })
            .put("activos_hoy", Mensajeria.mensajes.filter { dia(it.fecha) == hoy }.map { it.emisor }.toSet().size)
            .put("altas_7", todas.count { alta(it) > hoy.minusDays(7) })
            .put("dias", JSONArray((29 downTo 0).map { k ->
                val d = hoy.minusDays(k.toLong()); JSONObject().put("dia", d.format(fmt)).put("n", todas.count { alta(it) == d })
            }))
            .put("embudo", JSONArray(listOf(JSONArray(listOf("Entran", todas.size)),
                JSONArray(listOf("Crean su usuario de mensajes", Mensajeria.perfiles.size)), JSONArray(listOf("Escriben", escriben.size)))))
            // Las partidas empezadas en los últimos 7 días, de los informes que guarda Partidas: las más jugadas primero.
            .put("juegos", JSONArray(Partidas.informes.values.filter { it.optLong("empezada") > ahora() - 7 * 86_400 }
                .groupingBy { it.optString("juego") }.eachCount().entries.sortedByDescending { it.value }
                .map { (j, n) -> JSONObject().put("juego", Juegos.nombre(j)).put("n", n) })))
    }

    private fun disco() = File("/").let { it.totalSpace to it.totalSpace - it.usableSpace }

    /** Las cifras de esta misma máquina y de lo que guarda y atiende el servidor de prueba. */
    private fun servidor(): Respuesta {
        val (total, usado) = disco()
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val t0 = System.nanoTime()
        val bytes = Mensajeria.archivos.mapValues { (_, a) -> a.partes.sumOf { it?.size ?: 0 }.toLong() }
        val ms = (System.nanoTime() - t0) / 1_000_000
        val porDueno = Mensajeria.archivos.entries.groupBy({ it.value.dueno }, { bytes[it.key] ?: 0L }).mapValues { it.value.sum() }
        val mas = porDueno.maxByOrNull { it.value }
        val ahoraMs = ServidorFalso.ahora(); val hora = 3_600_000L
        return json(JSONObject().put("disco_pct", if (total > 0) usado * 100 / total else 0).put("disco_usado", usado).put("disco_total", total)
            .put("mem_pct", 100 - os.freeMemorySize * 100 / os.totalMemorySize.coerceAtLeast(1))
            .put("cpu_pct", (os.cpuLoad * 100).toInt().coerceAtLeast(0)).put("bd_ms", ms)
            .put("archivos_bytes", bytes.values.sum()).put("archivos", bytes.size).put("archivos_dias", 0)
            .put("mas_ocupa", mas?.let { "@" + alias(it.key) } ?: "").put("mas_ocupa_bytes", mas?.value ?: 0)
            .put("horas", JSONArray((23 downTo 0).map { k ->
                val desde = (ahoraMs / hora - k) * hora
                JSONObject().put("hora", "%02d".format(Instant.ofEpochMilli(desde).atZone(zona).hour))
                    .put("total", ServidorFalso.peticiones.count { it in desde until desde + hora })
            }))
            .put("ultimo_minuto", ServidorFalso.peticiones.count { it > ahoraMs - 60_000 }))
    }

    // ── El panel del creador ──

    private val MODULOS = linkedMapOf(
        "Mensajes" to ("#2F6FB0" to listOf("Chat", "Social", "Estado", "Comunidad", "Enlaces", "Traduc", "Gif", "Compresor", "Avatar", "Clave", "Silencio")),
        "Juegos" to ("#AD1457" to listOf("Juego", "Maquina", "Mesa", "Torneo", "Baraja", "Dado")),
        "DinoValle" to ("#558B2F" to listOf("Dino", "Parque", "Recinto", "Huevo", "Incursiones", "Nacimiento", "Trabajador", "Avenida", "Pelea", "Soldadura")),
        "Trabajo" to ("#1565C0" to listOf("Trabajo", "Croquis", "Lienzo", "Material", "Plantillas", "Tiempo", "Empleo", "Oferta", "Obra", "Ficha", "Curriculum", "Perfil", "Escala", "Firma")),
        "Administración" to ("#37474F" to listOf("Admin", "Equipo", "Creador", "Informe", "Denuncias", "Fallos", "Servidor", "Usuarios", "Historial", "Resumen", "Revisar")),
        "Agenda y base" to ("#2E7D32" to emptyList()),
    )
    private val ACCION = Regex("""(?:llamar|Binario)\(\s*[\w.@]+,\s*"([a-z_]+)"""")
    private val JUEGO = Regex(""""([a-z]+)" -> (\w+)\.inicial\(""")

    /** Las cifras del proyecto: sus versiones (las notas publicadas) y su código (las fuentes de la app, si están). */
    private fun proyecto(): JSONObject {
        val notas = Publicado.novedades.optJSONArray("novedades") ?: JSONArray()
        val fuentes = File("src/main/java").walk().filter { it.extension == "kt" }.associate { it.name to it.readText() }
        val juegos = fuentes.values.flatMap { t -> JUEGO.findAll(t).map { it.groupValues[2] }.toList() }.toSet()
        val lineas = fuentes.mapValues { (_, t) -> t.lines().count { it.isNotBlank() } }
        val porModulo = lineas.entries.groupBy({ (n, _) ->
            if (juegos.any { n.startsWith(it) }) "Juegos"
            else MODULOS.entries.firstOrNull { (_, v) -> v.second.any { n.startsWith(it) } }?.key ?: "Agenda y base"
        }, { it.value }).mapValues { it.value.sum() }
        val total = lineas.values.sum()
        // De 15 a 25 líneas de Kotlin hechas y probadas por hora, a 35-55 €/h.
        val horas = listOf(total / 25, total / 15); val tarifa = listOf(35, 55)
        return JSONObject().put("version", notas.optJSONObject(0)?.optString("version") ?: "")
            .put("novedad", notas.optJSONObject(0)?.optString("titulo") ?: "").put("versiones", notas.length())
            .put("peso", 100.0).put("kotlin", total).put("juegos", juegos.size)
            .put("api", fuentes.values.flatMap { t -> ACCION.findAll(t).map { it.groupValues[1] }.toList() }.toSet().size)
            .put("horas", JSONArray(horas)).put("tarifa", JSONArray(tarifa))
            .put("coste", JSONArray(listOf(horas[0] * tarifa[0], horas[1] * tarifa[1])))
            .put("modulos", JSONArray(MODULOS.filterKeys { (porModulo[it] ?: 0) > 0 }.map { (n, v) ->
                JSONObject().put("nombre", n).put("peso", (porModulo[n] ?: 0) * 100 / total.coerceAtLeast(1)).put("color", v.first)
            }))
    }

    /** El informe en PDF: una página con el texto del documento pedido. */
    private fun informe(doc: String): ByteArray {
        val d = proyecto()
        val lineas = when (doc) {
            "apps" -> listOf("Informe por aplicación", "Vaultia ${d.optString("version")}") +
                d.getJSONArray("modulos").let { m -> (0 until m.length()).map { "${m.getJSONObject(it).optString("nombre")}: ${m.getJSONObject(it).optInt("peso")} %" } }
            "estudio" -> listOf("Estudio del proyecto", "Horas: ${d.getJSONArray("horas").join(" - ")}",
                "Coste: ${d.getJSONArray("coste").join(" - ")} EUR", "Tarifa: ${d.getJSONArray("tarifa").join(" - ")} EUR/h")
            else -> listOf("Informe de Vaultia ${d.optString("version")}", d.optString("novedad"), "Versiones: ${d.optInt("versiones")}",
                "Líneas de Kotlin: ${d.optInt("kotlin")}", "Acciones de la API: ${d.optInt("api")}", "Juegos: ${d.optInt("juegos")}")
        }
        val texto = lineas.mapIndexed { i, l ->
            "BT /F1 ${if (i == 0) 18 else 11} Tf 56 ${780 - i * 22} Td (${l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
        }.joinToString("\n")
        val objetos = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length ${texto.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$texto\nendstream")
        val out = ByteArrayOutputStream(); val pos = mutableListOf<Int>()
        out.write("%PDF-1.4\n".toByteArray())
        objetos.forEachIndexed { i, o -> pos += out.size(); out.write("${i + 1} 0 obj\n$o\nendobj\n".toByteArray(Charsets.ISO_8859_1)) }
        val xref = out.size()
        out.write(("xref\n0 ${objetos.size + 1}\n0000000000 65535 f \n" + pos.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${objetos.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        return out.toByteArray()
    }
}
