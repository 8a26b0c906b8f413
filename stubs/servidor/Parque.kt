/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): DinoValle's game server, a plain stand-in. The app
 * sends every park call to the action "dino" with the park action in the body's "a" (Dino.llamar). It keeps one park
 * state per account (the JSON "e" the screens read), the market's listings of every account and the catalogue as data
 * (CAT). Each action applies its direct effect on that state (pay, add, remove, move, upgrade) and the reply always
 * carries the new state "e" ("ver" also the catalogue); a refused action answers {"error": text}. There is no offline
 * income, no timers, breeding, wear, escapes or leagues. A new park has money, picks and one enclosure with a pair.
 * More actions: one entry each in ACCIONES, a function of the Jugada (account, its park "e", the request body "c").
 */
package stubs.servidor

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Parque : Modulo {
    val CAT = JSONObject("""{
      "especies":{
        "estego":{"nombre":"Estegosaurio","ic":"🦕","color":"#7CB342","tipo":"h","valla":0,"terreno":"hierba","piezas":5,"vis":4,"min":60,"grupo":"dinos","precio":1500},
        "trice":{"nombre":"Triceratops","ic":"🦕","color":"#8D6E63","tipo":"h","valla":1,"terreno":"hierba","piezas":5,"vis":6,"min":120,"grupo":"dinos","precio":3000},
        "raptor":{"nombre":"Velocirraptor","ic":"🦖","color":"#F9A825","tipo":"c","valla":1,"terreno":"hierba","piezas":5,"vis":7,"min":180,"grupo":"dinos","precio":4000},
        "trex":{"nombre":"Tiranosaurio","ic":"🦖","color":"#C62828","tipo":"c","valla":2,"terreno":"hierba","piezas":5,"vis":12,"min":480,"grupo":"dinos","precio":9000},
        "coco":{"nombre":"Cocodrilo","ic":"🐊","color":"#2E7D32","tipo":"c","valla":1,"terreno":"pantano","piezas":5,"vis":5,"min":90,"grupo":"pantano","precio":2500},
        "sarco":{"nombre":"Sarcosuchus","ic":"🐊","color":"#33691E","tipo":"c","valla":2,"terreno":"pantano","piezas":5,"vis":9,"min":300,"grupo":"pantano","precio":7000},
        "mamut":{"nombre":"Mamut","ic":"🦣","color":"#6D4C41","tipo":"h","valla":1,"terreno":"nieve","piezas":5,"vis":8,"min":240,"grupo":"hielo","precio":5000},
        "sable":{"nombre":"Dientes de sable","ic":"🐅","color":"#FB8C00","tipo":"c","valla":2,"terreno":"nieve","piezas":5,"vis":9,"min":300,"grupo":"hielo","precio":6500},
        "megalo":{"nombre":"Megaloceros","ic":"🦌","color":"#A1887F","tipo":"h","valla":0,"terreno":"nieve","piezas":5,"vis":6,"min":180,"grupo":"hielo","precio":4000},
        "cfuego":{"nombre":"Caracol de fuego","ic":"🐌","color":"#FF7043","tipo":"m","valla":0,"terreno":"templo","piezas":3,"vis":15,"min":600,"grupo":"miticos","precio":12000},
        "ccrist":{"nombre":"Caracol de cristal","ic":"🐌","color":"#4DD0E1","tipo":"m","valla":0,"terreno":"templo","piezas":3,"vis":15,"min":600,"grupo":"miticos","precio":12000}},
      "terrenos":{"hierba":{"nombre":"Hierba","nivel":1,"precio":0},"pantano":{"nombre":"Pantano","nivel":3,"precio":1500},
        "nieve":{"nombre":"Nevado","nivel":6,"precio":3000},"templo":{"nombre":"Templo","nivel":12,"precio":6000}},
      "calles":{"arbol":{"ic":"🌳","nombre":"Árbol","txt":"+0,1 estrellas","max":4,"precio":300,"estrellas":0.1},
        "farola":{"ic":"🏮","nombre":"Farola","txt":"+0,1 estrellas","max":4,"precio":400,"estrellas":0.1},
        "banco":{"ic":"🪑","nombre":"Banco","txt":"+0,1 estrellas","max":4,"precio":250,"estrellas":0.1},
        "torre":{"ic":"🔭","nombre":"Torre mirador","txt":"+0,3 estrellas","max":2,"precio":3000,"estrellas":0.3},
        "tren":{"ic":"🚂","nombre":"Trenecito","txt":"+0,5 estrellas","max":1,"precio":8000,"estrellas":0.5},
        "vagon":{"ic":"🚃","nombre":"Vagón","txt":"+0,1 estrellas","max":3,"precio":1500,"estrellas":0.1}},
      "tiendas":{"helados":{"ic":"🍦","nombre":"Heladería","gasto":1,"max":2,"precio":1500},
        "recuerdos":{"ic":"🧸","nombre":"Tienda de recuerdos","gasto":2,"max":2,"precio":3000},
        "cafe":{"ic":"☕","nombre":"Cafetería","estrellas":0.5,"max":1,"precio":2500}},
      "mejoras":{"comedero":{"ic":"🍖","nombre":"Comedero","txt":"comen solos","precio":1200},
        "bebedero":{"ic":"💧","nombre":"Bebedero","txt":"más contentos","precio":800},
        "sombra":{"ic":"⛱️","nombre":"Sombra","txt":"más contentos","precio":1000},
        "juguete":{"ic":"🎾","nombre":"Juguete","txt":"más contentos","precio":600},
        "balcon":{"ic":"🔭","nombre":"Balcón-mirador","txt":"más visitantes","precio":2500},
        "ampliar":{"ic":"📐","nombre":"Ampliar","txt":"caben 5","precio":4000}},
      "vallas":[500,2000,6000],"regalo":1500,"nombre_calle":200,"reforzar":800,"comida":10,
      "incubadora":2000,"max_incub":5,"limpiar":5,"propina":20,"brasa":50,
      "oficios":{"bar":{"nombre":"Barrendero","que":"Limpia las cacas de los recintos"},
        "cui":{"nombre":"Cuidador","que":"Da de comer a los animales"},
        "mec":{"nombre":"Mecánico","que":"Repara las vallas"},"rec":{"nombre":"Recaudador","que":"Recoge propinas y picos"}},
      "candidatos":[{"of":"bar","n":"Lola","est":1,"sueldo":40},{"of":"cui","n":"Paco","est":2,"sueldo":60},
        {"of":"mec","n":"Rosa","est":1,"sueldo":50},{"of":"rec","n":"Iván","est":3,"sueldo":80}],
      "mercado":{"nivel":10,"precio":10000,"edificios":[{"nombre":"Puesto de feria","max":5,"comision":10},
        {"nombre":"Lonja","max":8,"comision":7,"precio":20000},{"nombre":"Mercado de hierro","max":12,"comision":5,"precio":50000}],
        "mejoras":[{"id":"camion","ic":"🚚","nombre":"Camión de reparto","txt":"Lo que compras espera en el camión","precio":3000},
        {"id":"bascula","ic":"⚖️","nombre":"Báscula del tasador","txt":"Ves el precio orientativo de tus animales","precio":2000}]}}""")
    private val NOMBRES = listOf("Rocky", "Luna", "Bruno", "Kira", "Toby", "Nala", "Rex", "Maya", "Coco", "Lía")
    private const val DIA = 86_400

    private val parques = mutableMapOf<Int, JSONObject>()
    /** Los anuncios del mercado de toda Vaultia: {id, cuenta, dino_id, esp, nombre, …, precio, estado, ofertas}. */
    private val anuncios = mutableListOf<JSONObject>()
    private var ids = 0

    override fun vaciar() { parques.clear(); anuncios.clear(); ids = 0 }

    class Fallo(texto: String) : RuntimeException(texto)

    /** Una acción del parque: la cuenta, su parque [e] y el cuerpo [c] de la petición. */
    class Jugada(val yo: Cuenta, val e: JSONObject, val c: JSONObject) {
        fun pagar(n: Int) {
            val hay = e.optInt("dinero")
            if (hay < n) throw Fallo("No te llega: cuesta ${euros(n)} y tienes ${euros(hay)}.")
            e.put("dinero", hay - n)
        }
        fun cobrar(n: Int) { e.put("dinero", e.optInt("dinero") + n) }
        fun xp(n: Int) { e.put("xp", e.optInt("xp") + n) }
        fun recinto(clave: String = "recinto"): JSONObject =
            e.getJSONArray("recintos").optJSONObject(c.optInt(clave, -1)) ?: throw Fallo("Ese recinto no existe.")
        fun dino(id: Int = c.optInt("dino")) = todos(e).firstOrNull { it.optInt("id") == id } ?: throw Fallo("Ese animal no está.")
    }

    /** El parque de la cuenta (uno nuevo la primera vez). */
    fun de(c: Cuenta): JSONObject = parques.getOrPut(c.id) {
        JSONObject().put("dinero", 10_000).put("picos", 3).put("xp", 0).put("ganado", 0).put("aviso", "")
            .put("picos_regalados", JSONArray()).put("escondites", 8).put("escondidos", JSONArray())
            .put("propinas", JSONArray()).put("picos_suelo", JSONArray()).put("calles", JSONObject())
            .put("nombres_calles", JSONArray(listOf("", "", ""))).put("tiendas", JSONObject()).put("incub", 1)
            .put("huevos", JSONArray()).put("regalos", JSONArray()).put("llegadas", JSONArray()).put("piezas", JSONObject())
            .put("recintos", JSONArray().put(nuevoRecinto(0, "hierba").apply {
                getJSONArray("dinos").put(animal("estego", "f")).put(animal("estego", "m")) }))
            .put("emp", JSONObject().put("plant", JSONArray()).put("bolsa", JSONObject().put("d", 0).put("p", 0))
                .put("oficios", CAT.getJSONObject("oficios")).put("log", JSONObject()))
            .put("mercado_nv", 0).put("mercado_mejoras", JSONArray()).put("camion", JSONArray()).put("historial", JSONArray())
            .put("dados", JSONObject())
    }

    fun nuevoRecinto(valla: Int, terreno: String): JSONObject = JSONObject().put("tipo", "").put("nombre", "")
        .put("valla", valla).put("ref", 0).put("roto", 0).put("salud", 100).put("terreno", terreno).put("cap", 3)
        .put("mejoras", JSONArray()).put("cacas", JSONArray()).put("brasas", JSONArray()).put("cria_en", -1)
        .put("dinos", JSONArray())

    fun animal(esp: String, sexo: String): JSONObject {
        val id = ++ids
        val s = CAT.getJSONObject("especies").getJSONObject(esp)
        return JSONObject().put("id", id).put("esp", esp).put("nombre", NOMBRES[id % NOMBRES.size]).put("sexo", sexo)
            .put("nivel", 1).put("etapa", "adulto").put("dias", 30.0).put("contento", 80).put("vis", s.optInt("vis"))
            .put("fuerza", 20).put("aguante", 20).put("rapidez", 20).put("poder", 60).put("entrena", 0).put("inc", 0)
            .put("venta", 0).put("padres", "")
    }

    fun todos(e: JSONObject): List<JSONObject> = lista(e.getJSONArray("recintos")).flatMap { lista(it.getJSONArray("dinos")) }
    private fun lista(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
    private fun tiene(a: JSONArray?, v: Any) = a != null && (0 until a.length()).any { a.get(it) == v }
    private fun quitar(a: JSONArray, cond: (Any) -> Boolean): Boolean {
        val i = (0 until a.length()).firstOrNull { cond(a.get(it)) } ?: return false
        a.remove(i); return true
    }
    private fun hoy() = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(ServidorFalso.ahora()))
    fun euros(n: Int) = String.format(Locale("es", "ES"), "%,d", n).replace(',', '.') + " €"
    private fun nivelDesde(n: Int) = 100 * (n - 1) * (n - 1)
    private fun anuncio(j: Jugada) = anuncios.firstOrNull { it.optInt("id") == j.c.optInt("anuncio") } ?: throw Fallo("Ese anuncio ya no está.")

    /** Mete al animal en el recinto si le vale (su suelo, su valla, sitio y su especie). */
    private fun alojar(d: JSONObject, r: JSONObject) {
        val s = CAT.getJSONObject("especies").getJSONObject(d.optString("esp"))
        val ds = r.getJSONArray("dinos")
        if (r.optString("terreno") != s.optString("terreno") || r.optInt("valla") < s.optInt("valla") ||
            ds.length() >= r.optInt("cap", 3) || (ds.length() > 0 && ds.getJSONObject(0).optString("esp") != d.optString("esp")))
            throw Fallo("En ese recinto no puede vivir.")
        ds.put(d.put("venta", 0))
    }

    /** Lo que se calcula del parque: nivel, sitio, estrellas, visitantes, ganancias y los resúmenes. */
    private fun calcular(e: JSONObject, yo: Cuenta) {
        val nivel = (1..30).last { e.optInt("xp") >= nivelDesde(it) }
        e.put("nivel", nivel).put("xp_desde", nivelDesde(nivel)).put("xp_hasta", nivelDesde(nivel + 1))
            .put("max_recintos", minOf(24, (3 * nivel) / 4 + 2)).put("limpiar", CAT.optInt("limpiar"))
        val calles = e.getJSONObject("calles"); val tiendas = e.getJSONObject("tiendas")
        val recintos = lista(e.getJSONArray("recintos"))
        val estrellas = 1 + recintos.sumOf { it.getJSONArray("mejoras").length() * 0.1 } +
            calles.keys().asSequence().sumOf { calles.optInt(it) * CAT.getJSONObject("calles").getJSONObject(it).optDouble("estrellas", 0.0) } +
            tiendas.keys().asSequence().sumOf { tiendas.optInt(it) * CAT.getJSONObject("tiendas").getJSONObject(it).optDouble("estrellas", 0.0) }
        val est = Math.round(minOf(5.0, estrellas) * 10) / 10.0
        val gasto = tiendas.keys().asSequence().sumOf { tiendas.optInt(it) * CAT.getJSONObject("tiendas").getJSONObject(it).optDouble("gasto", 0.0) }
        val visH = (todos(e).sumOf { it.optInt("vis") * (if (it.optString("etapa") == "cria") 2 else 1) } * (1 + est / 5)).toInt()
        e.put("estrellas", est).put("vis_h", visH).put("entrada", 5 + est * 3).put("ganancia_h", (visH * (5 + est * 3 + gasto)).toInt())
        e.put("incub_precio", if (e.optInt("incub") < CAT.optInt("max_incub")) CAT.optInt("incubadora") * e.optInt("incub") else 0)
        // el mercado
        val m = CAT.getJSONObject("mercado"); val nv = e.optInt("mercado_nv")
        val ed = m.getJSONArray("edificios").getJSONObject(maxOf(0, nv - 1))
        val bascula = tiene(e.getJSONArray("mercado_mejoras"), "bascula")
        for (d in todos(e)) d.put("orientativo", if (bascula) CAT.getJSONObject("especies")
            .getJSONObject(d.optString("esp")).optInt("precio") * (9 + d.optInt("nivel")) / 10 else 0)
        val mios = anuncios.filter { it.optInt("cuenta") == yo.id && it.optString("estado") == "venta" }
        e.put("mercado", JSONObject().put("abierto", nv > 0).put("construible", nv == 0 && nivel >= m.optInt("nivel"))
            .put("precio", m.optInt("precio")).put("nivel", m.optInt("nivel")).put("edificio", nv)
            .put("puestos", mios.size).put("max", ed.optInt("max")).put("comision", ed.optInt("comision"))
            .put("ofertas", mios.sumOf { a -> lista(a.getJSONArray("ofertas")).count { it.optString("estado") == "pendiente" } })
            .put("respuestas", anuncios.sumOf { a -> lista(a.getJSONArray("ofertas"))
                .count { it.optInt("cuenta") == yo.id && it.optString("estado") in setOf("aceptada", "contra") } }))
        // la oficina de empleo: los candidatos son los del catálogo, una vez al día
        val emp = e.getJSONObject("emp"); val plant = lista(emp.getJSONArray("plant"))
        if (emp.optString("cand_dia") != hoy()) emp.put("cand_dia", hoy()).put("cand", JSONArray(CAT.getJSONArray("candidatos").toString()))
        val fin = Calendar.getInstance().apply { timeInMillis = ServidorFalso.ahora(); add(Calendar.DATE, 1)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis
        emp.put("puestos", 1 + listOf(5, 10, 15).count { nivel >= it }).put("sueldos_h", plant.sumOf { it.optInt("sueldo") })
            .put("cand_en", ((fin - ServidorFalso.ahora()) / 1000).toInt())
        for (w in plant) { val n = w.optInt("est")
            w.put("formar", if (n < 5) 500 * (n + 1) else 0).put("xp_de", 100 * n).put("xp_a", if (n < 5) 100 * (n + 1) else 0) }
    }

    /** Un parque tal como se ve desde otra cuenta. */
    private fun amigos(j: Jugada): JSONArray {
        val dados = j.e.getJSONObject("dados").takeIf { it.optString("dia") == hoy() } ?: JSONObject()
        return JSONArray(parques.keys.mapNotNull { ServidorFalso.cuenta(it) }.map { c ->
            val e = de(c).also { calcular(it, c) }; val ds = todos(e)
            JSONObject().put("yo", c.id == j.yo.id).put("cuenta", c.id).put("alias", c.usuario).put("avatar", "")
                .put("avatar_ver", 0).put("especies", JSONArray(ds.map { it.optString("esp") }.distinct()))
                .put("nivel", e.optInt("nivel")).put("estrellas", e.optDouble("estrellas"))
                .put("puntos", e.optInt("nivel") * 100 + ds.size * 10 + (e.optDouble("estrellas") * 10).toInt())
                .put("regalado", tiene(dados.optJSONArray("huevo"), c.id))
                .put("pico_dado", tiene(dados.optJSONArray("pico"), c.id))
        }.sortedByDescending { it.optInt("puntos") })
    }

    /** Un regalo de hoy a un amigo (clave huevo o pico), pagado: una vez al día por amigo; da su parque. */
    private fun regalo(j: Jugada, clave: String, precio: Int): JSONObject {
        val amigo = ServidorFalso.cuenta(j.c.optInt("cuenta"))?.takeIf { it.id != j.yo.id && it.id in parques }
            ?: throw Fallo("Ese amigo no tiene parque.")
        val dados = j.e.getJSONObject("dados")
        if (dados.optString("dia") != hoy()) j.e.put("dados", JSONObject().put("dia", hoy()).put("huevo", JSONArray()).put("pico", JSONArray()))
        val lista = j.e.getJSONObject("dados").getJSONArray(clave)
        if (tiene(lista, amigo.id)) throw Fallo("Hoy ya se lo has regalado.")
        j.pagar(precio); lista.put(amigo.id)
        return de(amigo)
    }

    private fun historial(e: JSONObject, txt: String) {
        val h = e.getJSONArray("historial")
        e.put("historial", JSONArray().put(JSONArray().put(ServidorFalso.ahora()).put(txt))
            .also { n -> for (i in 0 until minOf(19, h.length())) n.put(h.get(i)) })
    }

    /** Lo que ve el vendedor de sus anuncios y el comprador de sus ofertas (mercado_mio). */
    private fun mercadoMio(j: Jugada): JSONObject {
        val m = CAT.getJSONObject("mercado"); val nv = maxOf(1, j.e.optInt("mercado_nv"))
        val ed = m.getJSONArray("edificios"); val sig = ed.optJSONObject(nv)
        val hechas = j.e.getJSONArray("mercado_mejoras")
        val puestos = anuncios.filter { it.optInt("cuenta") == j.yo.id }.map { a ->
            JSONObject(a.toString()).put("ofertas", JSONArray(lista(a.getJSONArray("ofertas")).filter { it.optString("estado") != "rechazada" }))
        }
        val mis = anuncios.flatMap { a -> lista(a.getJSONArray("ofertas")).filter { it.optInt("cuenta") == j.yo.id }.map { o ->
            val abierto = a.optString("estado") == "venta"
            JSONObject().put("anuncio", a.optInt("id")).put("esp", a.optString("esp")).put("nombre", a.optString("nombre"))
                .put("alias", a.optString("alias")).put("estado", if (abierto) o.optString("estado") else "cerrada")
                .put("precio", o.optInt("precio")).put("contra", o.optInt("contra")).put("pedido", a.optInt("precio"))
                .put("abierto", abierto)
        } }
        return JSONObject().put("edificio", JSONObject().put("nombre", ed.getJSONObject(nv - 1).optString("nombre")).put("nivel", nv)
                .put("comision", ed.getJSONObject(nv - 1).optInt("comision"))
                .put("mejoras", JSONArray(lista(m.getJSONArray("mejoras")).map { JSONObject(it.toString()).put("hecha", tiene(hechas, it.optString("id"))) }))
                .put("subir", sig?.optInt("precio") ?: 0).put("siguiente", sig?.optString("nombre") ?: ""))
            .put("puestos", JSONArray(puestos)).put("max", ed.getJSONObject(nv - 1).optInt("max")).put("mis_ofertas", JSONArray(mis))
            .put("camion", j.e.getJSONArray("camion")).put("historial", j.e.getJSONArray("historial"))
    }

    /** Las acciones: nombre → efecto; lo que devuelve va en la respuesta junto con el estado "e". */
    val ACCIONES: Map<String, (Jugada) -> JSONObject?> = mapOf(
        "ver" to { _ -> JSONObject().put("cat", CAT) },
        "visto" to { j -> j.e.put("ganado", 0).put("aviso", "").put("picos_regalados", JSONArray())
            j.e.getJSONObject("emp").put("log", JSONObject()); null },
        // las cosas del parque que se tocan
        "limpiar" to { j -> if (!quitar(j.recinto().getJSONArray("cacas")) { it == j.c.optInt("caca") }) throw Fallo("Ya estaba limpio.")
            j.cobrar(CAT.optInt("limpiar")); j.xp(1); null },
        "propina" to { j -> val a = j.e.getJSONArray("propinas")
            val p = lista(a).firstOrNull { it.optInt("id") == j.c.optInt("id") } ?: throw Fallo("Esa propina ya no está.")
            quitar(a) { it === p }; j.cobrar(p.optInt("d", CAT.optInt("propina"))); j.xp(1); null },
        "recoger_pico" to { j -> if (!quitar(j.e.getJSONArray("picos_suelo")) { it == j.c.optInt("id") }) throw Fallo("Ese pico ya no está.")
            j.e.put("picos", j.e.optInt("picos") + 1); j.xp(1); null },
        "brasa" to { j -> if (!quitar(j.recinto().getJSONArray("brasas")) { it == j.c.optInt("id") }) throw Fallo("Esa moneda ya no está.")
            j.cobrar(CAT.optInt("brasa")); null },
        "buscar" to { j -> val sitio = j.c.optInt("sitio"); val esc = j.e.getJSONArray("escondidos")
            lista(esc).forEach { it.getJSONArray("mirados").put(sitio) }
            val h = lista(esc).firstOrNull { it.optInt("sitio") == sitio }
            if (h != null) { quitar(esc) { it === h }
                j.e.getJSONArray("recintos").getJSONObject(h.optInt("recinto")).getJSONArray("dinos").put(h.getJSONObject("dino")) }
            JSONObject().put("msg", if (h != null) "¡Has encontrado a ${h.optString("nombre")}! Ya está en su recinto." else "Aquí no está.") },
        // un recinto
        "comer" to { j -> val ds = if (j.c.has("recinto")) lista(j.recinto().getJSONArray("dinos")) else todos(j.e)
            j.pagar(ds.size * CAT.optInt("comida")); ds.forEach { it.put("contento", 100) }; j.xp(1); null },
        "mejora" to { j -> val r = j.recinto(); val k = j.c.optString("mejora")
            val m = CAT.getJSONObject("mejoras").optJSONObject(k) ?: throw Fallo("Esa mejora no existe.")
            if (tiene(r.getJSONArray("mejoras"), k)) throw Fallo("Ya la tiene.")
            j.pagar(m.optInt("precio")); r.getJSONArray("mejoras").put(k); if (k == "ampliar") r.put("cap", 5); j.xp(15); null },
        "arreglar" to { j -> val r = j.recinto(); j.pagar(CAT.getJSONArray("vallas").optInt(r.optInt("valla")) / 2 + 200)
            r.put("salud", 100).put("roto", 0); j.xp(5); null },
        "reforzar" to { j -> val r = j.recinto(); if (r.optInt("ref") == 1) throw Fallo("Ya está reforzada.")
            j.pagar(CAT.optInt("reforzar")); r.put("ref", 1); null },
        "valla" to { j -> val r = j.recinto(); val v = j.c.optInt("valla"); val precios = CAT.getJSONArray("vallas")
            if (v !in (r.optInt("valla") + 1)..2) throw Fallo("Esa valla no es mejor.")
            j.pagar(precios.optInt(v) - precios.optInt(r.optInt("valla"))); r.put("valla", v); j.xp(10); null },
        "soldar" to { j -> val r = j.recinto(); val salud = minOf(100, r.optInt("salud") + j.c.optInt("nota").coerceIn(0, 100))
            r.put("salud", salud); if (salud == 100) { r.put("roto", 0); j.xp(5) }; null },
        "nombre_recinto" to { j -> j.recinto().put("nombre", j.c.optString("nombre").take(30)); null },
        "mover_recinto" to { j -> val rs = j.e.getJSONArray("recintos"); val a = j.recinto(); val b = j.recinto("hacia")
            val ia = j.c.optInt("recinto"); rs.put(ia, b); rs.put(j.c.optInt("hacia"), a); null },
        "borrar_recinto" to { j -> val r = j.recinto()
            if (r.getJSONArray("dinos").length() > 0) throw Fallo("Solo se puede borrar un recinto vacío.")
            j.e.getJSONArray("recintos").remove(j.c.optInt("recinto")); null },
        // construir
        "recinto" to { j -> val t = CAT.getJSONObject("terrenos").optJSONObject(j.c.optString("terreno")) ?: throw Fallo("Ese suelo no existe.")
            val rs = j.e.getJSONArray("recintos"); val v = j.c.optInt("valla").coerceIn(0, 2)
            if (j.e.optInt("nivel") < t.optInt("nivel")) throw Fallo("Ese suelo se abre en el nivel ${t.optInt("nivel")}.")
            if (rs.length() >= j.e.optInt("max_recintos")) throw Fallo("No caben más recintos: sube de nivel.")
            j.pagar(CAT.getJSONArray("vallas").optInt(v) + t.optInt("precio")); rs.put(nuevoRecinto(v, j.c.optString("terreno"))); j.xp(20); null },
        "calle" to { j -> val k = j.c.optString("tipo"); val calles = j.e.getJSONObject("calles")
            val c = CAT.getJSONObject("calles").optJSONObject(k) ?: throw Fallo("Eso no existe.")
            if (calles.optInt(k) >= c.optInt("max")) throw Fallo("Ya tienes todos.")
            if (k == "vagon" && calles.optInt("tren") == 0) throw Fallo("Primero, el tren.")
            j.pagar(c.optInt("precio")); calles.put(k, calles.optInt(k) + 1); j.xp(10); null },
        "nombre_calle" to { j -> val ns = j.e.getJSONArray("nombres_calles"); val i = j.c.optInt("calle").coerceIn(0, 2)
            if (ns.optString(i).isEmpty()) j.pagar(CAT.optInt("nombre_calle")); ns.put(i, j.c.optString("nombre").take(26)); null },
        "tienda" to { j -> val k = j.c.optString("tienda"); val ts = j.e.getJSONObject("tiendas")
            val t = CAT.getJSONObject("tiendas").optJSONObject(k) ?: throw Fallo("Esa tienda no existe.")
            if (ts.optInt(k) >= t.optInt("max")) throw Fallo("Ya tienes todas.")
            j.pagar(t.optInt("precio")); ts.put(k, ts.optInt(k) + 1); j.xp(10); null },
        "incubadora" to { j -> val p = j.e.optInt("incub_precio"); if (p <= 0) throw Fallo("Ya tienes todas.")
            j.pagar(p); j.e.put("incub", j.e.optInt("incub") + 1); j.xp(10); null },
        // la oficina de empleo
        "emp_bolsa" to { j -> val b = j.e.getJSONObject("emp").getJSONObject("bolsa")
            j.cobrar(b.optInt("d")); j.e.put("picos", j.e.optInt("picos") + b.optInt("p")); b.put("d", 0).put("p", 0); null },
        "emp_contratar" to { j -> val emp = j.e.getJSONObject("emp"); val cand = emp.getJSONArray("cand")
            val x = cand.optJSONObject(j.c.optInt("cand")) ?: throw Fallo("Ese candidato ya no está.")
            if (emp.getJSONArray("plant").length() >= emp.optInt("puestos")) throw Fallo("No tienes puestos libres.")
            val dur = j.c.optString("dur")
            val sueldo = if (dur == "semana") (Math.round(x.optInt("sueldo") * 0.9 / 10) * 10).toInt() else x.optInt("sueldo")
            cand.remove(j.c.optInt("cand"))
            emp.getJSONArray("plant").put(JSONObject(x.toString()).put("id", ++ids).put("faena", false).put("prox", 0)
                .put("hechos", 0).put("sueldo", sueldo).put("dur", dur).put("cobrado", 0).put("wxp", 100 * x.optInt("est"))
                .put("quedan", when (dur) { "dia" -> DIA; "semana" -> 7 * DIA; else -> 0 })); null },
        "emp_formar" to { j -> val w = trabajador(j); if (w.optInt("est") >= 5) throw Fallo("Ya tiene las 5 estrellas.")
            j.pagar(500 * (w.optInt("est") + 1)); w.put("est", w.optInt("est") + 1).put("wxp", 100 * w.optInt("est")).put("sueldo", w.optInt("sueldo") + 10); null },
        "emp_renovar" to { j -> val w = trabajador(j); w.put("quedan", w.optInt("quedan") + if (w.optString("dur") == "dia") DIA else 7 * DIA); null },
        "emp_despedir" to { j -> val w = trabajador(j); quitar(j.e.getJSONObject("emp").getJSONArray("plant")) { it === w }; null },
        // amigos
        "amigos" to { j -> JSONObject().put("amigos", amigos(j)) },
        "regalar" to { j -> val suyo = regalo(j, "huevo", CAT.optInt("regalo"))
            val esps = CAT.getJSONObject("especies").keys().asSequence().toList()
            suyo.getJSONArray("regalos").put(JSONObject().put("esp", esps[(ServidorFalso.ahora() % esps.size).toInt()]).put("de", j.yo.usuario).put("adulto", 0))
            JSONObject().put("msg", "¡Huevo enviado! Le llega a su incubadora.").put("amigos", amigos(j)) },
        "regalar_pico" to { j -> val suyo = regalo(j, "pico", 0)
            suyo.put("picos", suyo.optInt("picos") + 1).getJSONArray("picos_regalados").put(j.yo.usuario)
            JSONObject().put("msg", "⛏️ ¡Pico regalado!").put("amigos", amigos(j)) },
        "visitar" to { j -> val c = ServidorFalso.cuenta(j.c.optInt("cuenta"))?.takeIf { it.id in parques } ?: throw Fallo("Ese parque no existe.")
            val e = de(c).also { calcular(it, c) }
            JSONObject().put("parque", JSONObject().put("nivel", e.optInt("nivel")).put("estrellas", e.optDouble("estrellas"))
                .put("vis_h", e.optInt("vis_h")).put("escapados", e.getJSONArray("escondidos").length())
                .put("recintos", e.getJSONArray("recintos")).put("tiendas", e.getJSONObject("tiendas"))
                .put("calles", e.getJSONObject("calles")).put("nombres_calles", e.getJSONArray("nombres_calles"))) },
        // el mercado
        "mercado_construir" to { j -> val m = CAT.getJSONObject("mercado")
            if (j.e.optInt("mercado_nv") > 0) throw Fallo("Ya tienes el mercado.")
            if (j.e.optInt("nivel") < m.optInt("nivel")) throw Fallo("El mercado se abre en el nivel ${m.optInt("nivel")}.")
            j.pagar(m.optInt("precio")); j.e.put("mercado_nv", 1); j.xp(30); null },
        "mercado_subir" to { j -> val sig = CAT.getJSONObject("mercado").getJSONArray("edificios").optJSONObject(j.e.optInt("mercado_nv"))
            if (j.e.optInt("mercado_nv") == 0 || sig == null) throw Fallo("Ya está en lo más alto.")
            j.pagar(sig.optInt("precio")); j.e.put("mercado_nv", j.e.optInt("mercado_nv") + 1); j.xp(30); null },
        "mercado_mejora" to { j -> val k = j.c.optString("mejora"); val hechas = j.e.getJSONArray("mercado_mejoras")
            val m = lista(CAT.getJSONObject("mercado").getJSONArray("mejoras")).firstOrNull { it.optString("id") == k } ?: throw Fallo("Esa mejora no existe.")
            if (tiene(hechas, k)) throw Fallo("Ya la tienes.")
            j.pagar(m.optInt("precio")); hechas.put(k); null },
        "mercado_mio" to { j -> mercadoMio(j) },
        "vender" to { j -> val d = j.dino(); val m = j.e.getJSONObject("mercado"); val precio = j.c.optInt("precio")
            if (!m.optBoolean("abierto")) throw Fallo("Primero, construye el mercado.")
            if (m.optInt("puestos") >= m.optInt("max")) throw Fallo("No te quedan puestos libres.")
            if (d.optInt("venta") > 0) throw Fallo("Ya está en venta.")
            if (precio <= 0) throw Fallo("Ponle un precio.")
            d.put("venta", precio)
            anuncios += JSONObject().put("id", ++ids).put("cuenta", j.yo.id).put("alias", j.yo.usuario).put("dino_id", d.optInt("id"))
                .put("esp", d.optString("esp")).put("nombre", d.optString("nombre")).put("sexo", d.optString("sexo"))
                .put("nivel", d.optInt("nivel")).put("etapa", d.optString("etapa")).put("dias", d.optDouble("dias"))
                .put("padres", d.optString("padres")).put("tamano", 2.5).put("precio", precio).put("plazo", j.c.optInt("dias", 3))
                .put("estado", "venta").put("ofertas", JSONArray())
            historial(j.e, "🏷️ Pones a ${d.optString("nombre")} en venta por ${euros(precio)}")
            JSONObject().put("msg", "🏷️ ${d.optString("nombre")} ya está en venta.") },
        "quitar" to { j -> val a = anuncio(j).takeIf { it.optInt("cuenta") == j.yo.id && it.optString("estado") == "venta" } ?: throw Fallo("Ese anuncio no es tuyo.")
            anuncios.remove(a); todos(j.e).firstOrNull { it.optInt("id") == a.optInt("dino_id") }?.put("venta", 0); null },
        "mercado" to { j -> val txt = j.c.optString("texto").lowercase(); val esps = CAT.getJSONObject("especies")
            val venta = anuncios.filter { it.optString("estado") == "venta" }
            var r = venta.filter { it.optInt("cuenta") != j.yo.id }.filter { a -> val s = esps.getJSONObject(a.optString("esp"))
                (txt.isEmpty() || s.optString("nombre").lowercase().contains(txt) || a.optString("alias").lowercase().contains(txt)) &&
                (!j.c.has("grupo") || s.optString("grupo") == j.c.optString("grupo")) &&
                (!j.c.has("sexo") || a.optString("sexo") == j.c.optString("sexo")) &&
                (!j.c.has("crias") || a.optString("etapa") == "cria") }
            r = if (j.c.optString("orden") == "precio") r.sortedBy { it.optInt("precio") } else r.reversed()
            JSONObject().put("anuncios", JSONArray(r.map { JSONObject(it.toString()).apply { remove("ofertas") } })).put("total", venta.size) },
        "ofrecer" to { j -> val a = anuncio(j); val precio = j.c.optInt("precio")
            if (a.optInt("cuenta") == j.yo.id || a.optString("estado") != "venta") throw Fallo("No puedes ofrecer por este.")
            if (precio !in 1 until a.optInt("precio")) throw Fallo("Ofrece menos de lo que pide.")
            quitar(a.getJSONArray("ofertas")) { (it as JSONObject).optInt("cuenta") == j.yo.id }
            a.getJSONArray("ofertas").put(JSONObject().put("id", ++ids).put("cuenta", j.yo.id).put("alias", j.yo.usuario)
                .put("precio", precio).put("estado", "pendiente").put("contra", 0))
            JSONObject().put("msg", "💬 Oferta enviada a @${a.optString("alias")}.") },
        "responder" to { j -> val id = j.c.optInt("oferta")
            val o = anuncios.filter { it.optInt("cuenta") == j.yo.id }.flatMap { lista(it.getJSONArray("ofertas")) }
                .firstOrNull { it.optInt("id") == id && it.optString("estado") == "pendiente" } ?: throw Fallo("Esa oferta ya no está.")
            when (j.c.optString("resp")) {
                "aceptar" -> o.put("estado", "aceptada")
                "contra" -> o.put("estado", "contra").put("contra", j.c.optInt("precio"))
                else -> o.put("estado", "rechazada")
            }
            JSONObject().put("msg", "Respuesta enviada a @${o.optString("alias")}.") },
        "comprar" to { j -> val a = anuncio(j)
            if (a.optInt("cuenta") == j.yo.id || a.optString("estado") != "venta") throw Fallo("Ese animal ya no está en venta.")
            val o = lista(a.getJSONArray("ofertas")).firstOrNull { it.optInt("cuenta") == j.yo.id }
            val precio = when (o?.optString("estado")) { "aceptada" -> o.optInt("precio"); "contra" -> o.optInt("contra"); else -> a.optInt("precio") }
            val vendedor = ServidorFalso.cuenta(a.optInt("cuenta"))!!; val suyo = de(vendedor)
            val d = todos(suyo).first { it.optInt("id") == a.optInt("dino_id") }
            val r = j.c.optInt("recinto", -1)
            if (r < 0 && !tiene(j.e.getJSONArray("mercado_mejoras"), "camion")) throw Fallo("No tienes el camión de reparto.")
            j.pagar(precio)
            try { if (r >= 0) alojar(JSONObject(d.toString()), j.recinto()) else j.e.getJSONArray("camion").put(JSONObject(d.toString()).put("venta", 0)) }
            catch (x: Fallo) { j.cobrar(precio); throw x }
            lista(suyo.getJSONArray("recintos")).forEach { rec -> quitar(rec.getJSONArray("dinos")) { (it as JSONObject).optInt("id") == d.optInt("id") } }
            calcular(suyo, vendedor)
            suyo.put("dinero", suyo.optInt("dinero") + precio - precio * suyo.getJSONObject("mercado").optInt("comision") / 100)
            a.put("estado", "vendido").put("comprador", j.yo.usuario).put("precio_final", precio)
            historial(suyo, "✅ @${j.yo.usuario} te compra a ${d.optString("nombre")} por ${euros(precio)}")
            historial(j.e, "🛒 Compras a ${d.optString("nombre")} a @${vendedor.usuario} por ${euros(precio)}")
            JSONObject().put("msg", "${d.optString("nombre")} ya es tuyo por ${euros(precio)}.") },
        "descargar" to { j -> val cam = j.e.getJSONArray("camion")
            val d = cam.optJSONObject(j.c.optInt("camion")) ?: throw Fallo("Ese animal ya no está en el camión.")
            alojar(d, j.recinto()); cam.remove(j.c.optInt("camion")); null },
    )

    private fun trabajador(j: Jugada) = lista(j.e.getJSONObject("emp").getJSONArray("plant"))
        .firstOrNull { it.optInt("id") == j.c.optInt("id") } ?: throw Fallo("Ese trabajador ya no está.")

    override val acciones: Map<String, (Peticion) -> Respuesta> = mapOf("dino" to { p ->
        val j = Jugada(p.yo, de(p.yo), p.cuerpo)
        val f = ACCIONES[j.c.optString("a")]
        if (f == null) error(404, "El servidor de prueba del parque no tiene «${j.c.optString("a")}».")
        else try {
            calcular(j.e, j.yo)
            val r = f(j) ?: JSONObject()
            calcular(j.e, j.yo)
            json(r.put("e", j.e))
        } catch (x: Fallo) { error(400, x.message!!) }
    })
}
