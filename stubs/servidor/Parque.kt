/*
 * STAND-IN (stub), part of the server stand-in (ServidorFalso.kt): DinoValle's game server, a plain stand-in. The app
 * sends every park call to the action "dino" with the park action in the body's "a" (Dino.llamar). It keeps one park
 * state per account (the JSON "e" the screens read), the market's listings of every account and the catalogue as data
 * (CAT). Each action applies its direct effect on that state (pay, add, remove, move, upgrade) and the reply always
 * carries the new state "e" ("ver" also the catalogue); a refused action answers {"error": text}. Eggs, training and
 * raids end at a time kept on the server clock; the day's counters (objectives, wheel spins, duels, the quarry) start
 * again each day; the advent calendar is there in December. There is no offline income, breeding, wear, escapes,
 * recharges or league prizes. A duel's fights, the wheel's cell and what a rock or a raid brings are worked out
 * plainly from the request and the state (rules beside each). A new park has money, picks and one enclosure with a
 * pair. More actions: one entry each in ACCIONES, a function of the Jugada (account, its park "e", the request body "c").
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
            .put("caps_nv", JSONArray().put(1)).put("gim_nv", 0).put("entrenos", JSONArray()).put("gim_hechos", JSONArray())
            .put("duelo", JSONObject().put("trofeos", 0).put("ganados", 0).put("perdidos", 0).put("log", JSONArray()).put("equipo", JSONArray()))
            .put("incs", JSONArray()).put("rul", JSONObject().put("acel", 0).put("tiradas", 0).put("hist", JSONArray()))
            .put("obj", JSONObject().put("racha", 0)).put("adv", JSONObject()).put("canjeados", JSONArray()).put("cantera", JSONObject())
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
        calcularAvenida(e, nivel)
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

    // ---- La avenida: incubadora, ruleta, gimnasio, arena, cantera, incursiones, objetivos, adviento y códigos ----
    /** Sus datos: niveles de incubadora y de gimnasio, casillas de la ruleta, ejercicios, ligas, zonas, objetivos, premios. */
    private val AV = JSONObject("""{
      "caps":[{"menos":0},{"menos":0},{"menos":20,"precio":5000},{"menos":40,"precio":15000},{"menos":55,"precio":35000},{"menos":70,"precio":80000}],
      "casillas":[{"ic":"🥚","t":"Huevo","p":30},{"ic":"⏩","t":"1 hora","p":20},{"ic":"🦴","t":"Fósil","p":20},{"ic":"🥚","t":"Huevo","p":10},
        {"ic":"⏩","t":"1 hora","p":10},{"ic":"👑","t":"Adulto","p":5},{"ic":"🦴","t":"Fósil","p":5}],
      "gimnasio":[{"puestos":1,"rapido":0,"precio":8000},{"puestos":2,"rapido":20,"precio":15000},{"puestos":3,"rapido":40,"precio":40000}],
      "ejercicios":[{"id":"pesas","ic":"🏋️","nombre":"Pesas","sube":[12,4,0],"min":30,"precio":300},
        {"id":"lucha","ic":"🥊","nombre":"Lucha","sube":[6,8,2],"min":60,"precio":500},
        {"id":"carrera","ic":"🏃","nombre":"Carrera","sube":[0,4,12],"min":30,"precio":300}],
      "ligas":[{"ic":"🥉","nombre":"Bronce","desde":0,"premio":"1.000 €"},{"ic":"🥈","nombre":"Plata","desde":100,"premio":"3.000 €"},
        {"ic":"🥇","nombre":"Oro","desde":300,"premio":"8.000 €"},{"ic":"💎","nombre":"Diamante","desde":600,"premio":"15.000 € y un huevo"}],
      "zonas":[{"id":"desierto","ic":"🏜️","nombre":"Desierto rojo","nivel":5,"esps":["estego","trice","raptor"],"precio":500,"picos":1,"piezas":[1,3],"dinero":[100,400],"huevo":10,"concha":0,"seg":1800,"color":"#FFB74D"},
        {"id":"selva","ic":"🌴","nombre":"Selva húmeda","nivel":7,"esps":["trice","raptor","trex"],"precio":900,"picos":1,"piezas":[2,3],"dinero":[200,600],"huevo":12,"concha":0,"seg":3600,"color":"#66BB6A"},
        {"id":"pantano","ic":"🐊","nombre":"Pantano negro","nivel":9,"esps":["coco","sarco"],"precio":1500,"picos":2,"piezas":[2,4],"dinero":[300,800],"huevo":12,"concha":0,"seg":5400,"color":"#4DB6AC"},
        {"id":"glaciar","ic":"🏔️","nombre":"Glaciar","nivel":11,"esps":["mamut","sable","megalo"],"precio":2500,"picos":2,"piezas":[2,4],"dinero":[400,1000],"huevo":15,"concha":0,"seg":7200,"color":"#90CAF9"},
        {"id":"volcan","ic":"🌋","nombre":"Volcán","nivel":13,"esps":["trex","sarco"],"precio":4000,"picos":3,"piezas":[3,5],"dinero":[600,1500],"huevo":15,"concha":0,"seg":10800,"color":"#E57373"},
        {"id":"templo","ic":"🛕","nombre":"Templo perdido","nivel":15,"esps":["cfuego","ccrist"],"precio":6000,"picos":3,"piezas":[1,2],"dinero":[800,2000],"huevo":0,"concha":5,"seg":14400,"color":"#BA68C8"}],
      "objetivos":[{"id":"caca","ic":"🧹","txt":"Limpia 5 cacas","total":5,"premio":"300 €","d":300},
        {"id":"brasa","ic":"🪙","txt":"Recoge 3 monedas de los recintos","total":3,"premio":"2 picos","p":2},
        {"id":"caca15","ic":"💩","txt":"Limpia 15 cacas","total":15,"premio":"1.000 € y un acelerador","d":1000,"acel":1}],
      "cofre":{"premio":"2.000 € y 3 picos","d":2000,"p":3},
      "codigos":{"DINOVALLE":{"ic":"💶","premio":"1.000 €","d":1000},"HUEVO":{"ic":"🥚","premio":"un huevo de Triceratops","huevo":"trice"},
        "PICOS":{"ic":"⛏️","premio":"5 picos","p":5}},
      "deco":[{"deco":"luces","ic":"💡","txt":"Luces para el parque"},{"deco":"gorros","ic":"🎅","txt":"Gorros para tus animales"},
        {"deco":"arbol","ic":"🎄","txt":"Un árbol de Navidad"},{"deco":"muneco","ic":"⛄","txt":"Un muñeco de nieve"}]}""")
    /** Las acciones que cuentan para cada objetivo del día. */
    private val OBJ_DE = mapOf("limpiar" to listOf("caca", "caca15"), "brasa" to listOf("brasa"))

    /** Segundos que le faltan a algo que acaba en "fin" (ms del reloj del servidor): huevos, entrenamientos, incursiones. */
    private fun quedan(o: JSONObject) = maxOf(0L, (o.optLong("fin") - ServidorFalso.ahora() + 999) / 1000).toInt()
    private fun especie(esp: String) = CAT.getJSONObject("especies").optJSONObject(esp) ?: throw Fallo("Esa especie no existe.")
    private fun liga(tro: Int) = lista(AV.getJSONArray("ligas")).last { tro >= it.optInt("desde") }
    private fun zona(id: String) = lista(AV.getJSONArray("zonas")).firstOrNull { it.optString("id") == id } ?: throw Fallo("Esa zona no existe.")
    private fun delante(o: JSONObject, clave: String, x: JSONObject, max: Int) {
        val v = o.getJSONArray(clave)
        o.put(clave, JSONArray().put(x).also { n -> for (i in 0 until minOf(max - 1, v.length())) n.put(v.get(i)) })
    }

    /** Suma piezas de fósil; true si con ellas se completa. */
    private fun sumarPiezas(e: JSONObject, esp: String, n: Int): Boolean {
        val p = e.getJSONObject("piezas"); val antes = p.optInt(esp); val meta = especie(esp).optInt("piezas")
        p.put(esp, antes + n)
        return antes < meta && antes + n >= meta
    }

    /** Un premio: dinero (d), picos (p), aceleradores (acel), un huevo a los regalos (huevo) o un adorno (deco). */
    private fun premiar(e: JSONObject, o: JSONObject) {
        e.put("dinero", e.optInt("dinero") + o.optInt("d")).put("picos", e.optInt("picos") + o.optInt("p"))
        val ru = e.getJSONObject("rul"); ru.put("acel", ru.optInt("acel") + o.optInt("acel"))
        if (o.has("huevo")) e.getJSONArray("regalos").put(JSONObject().put("esp", o.optString("huevo")).put("de", "DinoValle").put("adulto", 0))
        if (o.has("deco")) e.getJSONObject("adv").getJSONArray("deco").put(o.optString("deco"))
    }

    /** Lo entrenado (la fracción f de lo que gana) se suma a sus valores, hasta 100; da el resumen. */
    private fun sumar(d: JSONObject, gana: JSONArray, f: Double): String =
        "${d.optString("nombre")}: " + listOf("fuerza" to "💪", "aguante" to "🛡️", "rapidez" to "⚡").mapIndexedNotNull { i, (k, ic) ->
            val n = Math.floor(gana.optInt(i) * f + 1e-6).toInt(); d.put(k, minOf(100, d.optInt(k) + n))
            if (n > 0) "+$n $ic" else null
        }.joinToString(" ").ifEmpty { "nada" }

    /** El equipo de duelo: los elegidos que sigan en el parque o, si no hay, los 5 más fuertes. */
    private fun equipoDe(e: JSONObject): List<JSONObject> {
        val ds = todos(e); val ids = e.getJSONObject("duelo").getJSONArray("equipo")
        return (0 until ids.length()).mapNotNull { i -> ds.firstOrNull { it.optInt("id") == ids.optInt(i) } }
            .ifEmpty { ds.sortedByDescending { it.optInt("poder") }.take(5) }
    }

    /**
     * Un combate, por turnos: la vida es 40 + aguante; ataca primero el más rápido (en empate, el retador); cada golpe
     * quita 4 + fuerza/5 − aguante/10 del otro (al menos 1); el golpe 5.º, 10.º… es crítico (doble) si la fuerza
     * pasa el aguante del otro; el 4.º, 8.º… se esquiva si el otro es más rápido. A los 30 golpes gana quien tenga
     * más vida en proporción. Sin uno de los dos, gana el otro sin luchar.
     */
    private fun pelea(a: JSONObject?, b: JSONObject?): JSONObject {
        fun ficha(d: JSONObject?) = d?.let { JSONObject().put("nombre", it.optString("nombre")).put("esp", it.optString("esp")) }
        val c = JSONObject().put("yo", ficha(a)).put("el", ficha(b)).put("turnos", JSONArray())
        if (a == null || b == null) return c.put("max", JSONArray(listOf(1, 1))).put("gana", if (a == null) 1 else 0)
        val lados = listOf(a, b); val max = intArrayOf(40 + a.optInt("aguante"), 40 + b.optInt("aguante")); val hp = max.clone()
        var q = if (b.optInt("rapidez") > a.optInt("rapidez")) 1 else 0
        val turnos = c.getJSONArray("turnos").put(JSONObject().put("q", q).put("tipo", "primero"))
        var golpes = 0
        while (hp[0] > 0 && hp[1] > 0 && golpes < 30) {
            val at = lados[q]; val de = lados[1 - q]; golpes++
            if (golpes % 4 == 0 && de.optInt("rapidez") > at.optInt("rapidez")) turnos.put(JSONObject().put("q", q).put("tipo", "esquiva"))
            else {
                val critico = golpes % 5 == 0 && at.optInt("fuerza") > de.optInt("aguante")
                val dano = maxOf(1, 4 + at.optInt("fuerza") / 5 - de.optInt("aguante") / 10) * (if (critico) 2 else 1)
                hp[1 - q] = maxOf(0, hp[1 - q] - dano)
                turnos.put(JSONObject().put("q", q).put("tipo", if (critico) "critico" else "golpe").put("dano", dano).put("hp", JSONArray(hp.toList())))
            }
            q = 1 - q
        }
        return c.put("max", JSONArray(max.toList()))
            .put("gana", if (hp[1] == 0 || (hp[0] > 0 && hp[0] * max[1] >= hp[1] * max[0])) 0 else 1)
    }

    /** La casilla del día d del calendario de Adviento. */
    private fun casillaAdv(d: Int): JSONObject = when {
        d == 24 -> JSONObject().put("ic", "🦌").put("txt", "Un huevo de Megaloceros").put("huevo", "megalo")
        d % 5 == 0 -> AV.getJSONArray("deco").getJSONObject(d / 5 - 1)
        d % 3 == 0 -> JSONObject().put("ic", "⏩").put("txt", "Un acelerador").put("acel", 1)
        d % 2 == 0 -> JSONObject().put("ic", "⛏️").put("txt", "2 picos").put("p", 2)
        else -> JSONObject().put("ic", "💶").put("txt", euros(100 * d)).put("d", 100 * d)
    }

    /** Lo que se calcula de la avenida: huevos, gimnasio, arena, incursiones, objetivos, ruleta, adviento y cantera. */
    private fun calcularAvenida(e: JSONObject, nivel: Int) {
        val ds = todos(e); val dia = hoy()
        // la incubadora: el nivel de cada una y lo que le falta a cada huevo
        val capsNv = e.getJSONArray("caps_nv"); while (capsNv.length() < e.optInt("incub")) capsNv.put(1)
        val caps = AV.getJSONArray("caps")
        e.put("caps", JSONArray((0 until capsNv.length()).map { i -> val nv = capsNv.optInt(i)
            JSONObject().put("nv", nv).put("menos", caps.getJSONObject(nv).optInt("menos")).put("sig", caps.optJSONObject(nv + 1)?.let { s ->
                JSONObject().put("nivel", nv + 1).put("precio", s.optInt("precio")).put("menos", s.optInt("menos")) }) }))
        lista(e.getJSONArray("huevos")).forEach { it.put("quedan", quedan(it)) }
        // el gimnasio: los que acaban suman lo entrenado
        val gnv = e.optInt("gim_nv"); val gims = AV.getJSONArray("gimnasio"); val ejs = lista(AV.getJSONArray("ejercicios"))
        val entrenos = e.getJSONArray("entrenos")
        for (t in lista(entrenos).filter { quedan(it) == 0 }) {
            ds.firstOrNull { it.optInt("id") == t.optInt("id") }?.let { e.getJSONArray("gim_hechos").put(sumar(it, t.getJSONArray("gana"), 1.0)) }
            quitar(entrenos) { it === t }
        }
        val ent = lista(entrenos).map { it.optInt("id") }; val fuera = lista(e.getJSONArray("incs")).map { it.optInt("dino") }
        for (d in ds) d.put("entrena", if (d.optInt("id") in ent) 1 else 0).put("inc", if (d.optInt("id") in fuera) 1 else 0)
            .put("poder", d.optInt("fuerza") + d.optInt("aguante") + d.optInt("rapidez") + 5 * (d.optInt("nivel") - 1))
            .put("subir", if (d.optString("etapa") != "cria" && d.optInt("nivel") < 10) 500 * d.optInt("nivel") else 0)
        val mejor = ds.maxByOrNull { it.optInt("poder") }
        e.put("gimnasio", JSONObject().put("abierto", gnv > 0).put("construible", gnv == 0 && nivel >= 8)
            .put("precio", gims.getJSONObject(0).optInt("precio")).put("nivel_min", 8).put("nivel", gnv)
            .put("puestos", gims.getJSONObject(maxOf(0, gnv - 1)).optInt("puestos")).put("hechos", e.getJSONArray("gim_hechos"))
            .put("mejor", mejor?.let { JSONObject().put("nombre", it.optString("nombre")).put("poder", it.optInt("poder")) })
            .put("entrenando", JSONArray(lista(entrenos).mapNotNull { t -> ds.firstOrNull { it.optInt("id") == t.optInt("id") }?.let { d ->
                val ej = ejs.first { it.optString("id") == t.optString("ej") }
                JSONObject(d.toString()).put("ic", ej.optString("ic")).put("ej", ej.optString("nombre")).put("gana", t.getJSONArray("gana"))
                    .put("quedan", quedan(t)).put("total", t.optInt("total")) } }))
            .put("siguiente", gims.optJSONObject(gnv)?.takeIf { gnv > 0 }?.let { s -> JSONObject().put("nivel", gnv + 1)
                .put("puestos", s.optInt("puestos")).put("rapido", s.optInt("rapido")).put("precio", s.optInt("precio")) })
            .put("ejercicios", AV.getJSONArray("ejercicios")))
        // la arena
        val du = e.getJSONObject("duelo")
        if (du.optString("dia") != dia) du.put("dia", dia).put("hoy", 0).put("vs", JSONObject())
        val tro = du.optInt("trofeos"); val lg = liga(tro); val sig = lista(AV.getJSONArray("ligas")).firstOrNull { it.optInt("desde") > tro }
        val equipo = equipoDe(e)
        e.put("duelos", JSONObject().put("abierto", nivel >= 10).put("nivel_min", 10).put("tam", 5)
            .put("equipo", JSONArray(equipo.map { JSONObject(it.toString()) })).put("poder", equipo.sumOf { it.optInt("poder") })
            .put("liga", lg.optString("nombre")).put("liga_ic", lg.optString("ic")).put("trofeos", tro)
            .put("siguiente", sig?.let { JSONObject().put("nombre", it.optString("nombre")).put("ic", it.optString("ic")).put("desde", it.optInt("desde")) })
            .put("hoy", du.optInt("hoy")).put("por_dia", 5).put("ganados", du.optInt("ganados")).put("perdidos", du.optInt("perdidos"))
            .put("log", du.getJSONArray("log")).put("ligas", AV.getJSONArray("ligas")))
        // las incursiones
        e.put("incursiones", JSONObject().put("abierto", nivel >= 5).put("nivel_min", 5).put("equipos", 3)
            .put("fuera", JSONArray(lista(e.getJSONArray("incs")).map { JSONObject(it.toString()).put("quedan", quedan(it)) }))
            .put("zonas", JSONArray(lista(AV.getJSONArray("zonas")).map { JSONObject(it.toString()).put("abierto", nivel >= it.optInt("nivel")) })))
        // los objetivos del día
        val ob = e.getJSONObject("obj")
        if (ob.optString("dia") != dia) ob.put("racha", if (ob.optBoolean("cofre")) ob.optInt("racha") else 0).put("dia", dia)
            .put("n", JSONArray(listOf(0, 0, 0))).put("recogido", JSONArray(listOf(false, false, false))).put("cofre", false).put("nuevo", true)
        val objs = lista(AV.getJSONArray("objetivos")); val n = ob.getJSONArray("n")
        val lst = objs.mapIndexed { i, o -> JSONObject().put("id", o.optString("id")).put("ic", o.optString("ic")).put("txt", o.optString("txt"))
            .put("n", minOf(n.optInt(i), o.optInt("total"))).put("total", o.optInt("total")).put("hecho", n.optInt(i) >= o.optInt("total"))
            .put("premio", o.optString("premio")).put("idx", i).put("recogido", ob.getJSONArray("recogido").optBoolean(i)) }
        e.put("objetivos", JSONObject().put("hechos", lst.count { it.optBoolean("hecho") }).put("racha", ob.optInt("racha"))
            .put("nuevo", ob.optBoolean("nuevo")).put("cofre", ob.optBoolean("cofre"))
            .put("premio_cofre", AV.getJSONObject("cofre").optString("premio")).put("lista", JSONArray(lst)))
        // la ruleta: las tiradas del día
        val ru = e.getJSONObject("rul")
        if (ru.optString("dia") != dia) ru.put("dia", dia).put("gratis", 5).put("extra", 3)
        e.put("ruleta", JSONObject().put("gratis", ru.optInt("gratis")).put("gratis_max", 5).put("gratis_cada", 120)
            .put("acel", ru.optInt("acel")).put("racha_cada", 7).put("extra", ru.optInt("extra")).put("precio", 1000).put("picos", 2)
            .put("casillas", AV.getJSONArray("casillas")).put("hist", ru.getJSONArray("hist")))
        // el calendario de Adviento: en diciembre, y sus adornos hasta Reyes
        val cal = Calendar.getInstance().apply { timeInMillis = ServidorFalso.ahora() }
        val mes = cal.get(Calendar.MONTH); val hoyD = cal.get(Calendar.DAY_OF_MONTH)
        if (mes == Calendar.DECEMBER || (mes == Calendar.JANUARY && hoyD <= 6)) {
            val anio = cal.get(Calendar.YEAR) - (if (mes == Calendar.JANUARY) 1 else 0); val adv = e.getJSONObject("adv")
            if (adv.optInt("anio") != anio) adv.put("anio", anio).put("abiertos", JSONArray()).put("deco", JSONArray())
            val ab = adv.getJSONArray("abiertos"); val activo = mes == Calendar.DECEMBER
            e.put("adviento", JSONObject().put("activo", activo).put("hoy", hoyD).put("pendiente", activo && hoyD <= 24 && !tiene(ab, hoyD))
                .put("abiertos", ab.length()).put("trofeo", ab.length() == 24).put("recuperar", 500)
                .put("decorado", adv.getJSONArray("deco").length() > 0).put("deco", adv.getJSONArray("deco"))
                .put("dias", JSONArray((1..24).map { d -> val c = casillaAdv(d)
                    JSONObject().put("dia", d).put("ic", c.optString("ic")).put("txt", c.optString("txt")).put("estado", when {
                        tiene(ab, d) -> "abierto"; activo && d == hoyD -> "hoy"; activo && d < hoyD -> "pasado"; else -> "futuro" }) })))
        } else e.remove("adviento")
        // la cantera: rocas nuevas cada día (o cuando se han picado todas)
        val ca = e.getJSONObject("cantera")
        if (ca.optString("dia") != dia || (ca.optJSONArray("cavadas")?.length() ?: 0) >= 20) ca.put("dia", dia).put("cavadas", JSONArray())
    }

    /** Suma la acción a los objetivos del día que cuenta; da los que acaba de cumplir. */
    private fun avanzarObjetivos(e: JSONObject, accion: String): JSONArray {
        val hechos = JSONArray(); val ids = OBJ_DE[accion] ?: return hechos
        val n = e.getJSONObject("obj").getJSONArray("n")
        lista(AV.getJSONArray("objetivos")).forEachIndexed { i, o ->
            if (o.optString("id") !in ids) return@forEachIndexed
            n.put(i, n.optInt(i) + 1)
            if (n.optInt(i) == o.optInt("total")) hechos.put(JSONObject().put("idx", i).put("ic", o.optString("ic"))
                .put("txt", o.optString("txt")).put("premio", o.optString("premio")))
        }
        return hechos
    }

    /** Las acciones: nombre → efecto; lo que devuelve va en la respuesta junto con el estado "e". */
    val ACCIONES: Map<String, (Jugada) -> JSONObject?> = mapOf(
        "ver" to { _ -> JSONObject().put("cat", CAT) },
        "visto" to { j -> j.e.put("ganado", 0).put("aviso", "").put("picos_regalados", JSONArray())
            j.e.getJSONObject("emp").put("log", JSONObject()); j.e.put("gim_hechos", JSONArray()); null },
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
        // la incubadora
        "incubar" to { j -> val hs = j.e.getJSONArray("huevos")
            if (hs.length() >= j.e.optInt("incub")) throw Fallo("No tienes incubadoras libres.")
            val h = if (j.c.has("regalo")) { val rs = j.e.getJSONArray("regalos")
                val r = rs.optJSONObject(j.c.optInt("regalo")) ?: throw Fallo("Ese regalo ya no está.")
                rs.remove(j.c.optInt("regalo")); r }
            else { val esp = j.c.optString("esp"); val meta = especie(esp).optInt("piezas"); val p = j.e.getJSONObject("piezas")
                if (p.optInt(esp) < meta) throw Fallo("Te faltan piezas.")
                p.put(esp, p.optInt(esp) - meta); JSONObject().put("esp", esp).put("de", "DinoValle").put("adulto", 0) }
            val menos = AV.getJSONArray("caps").getJSONObject(j.e.getJSONArray("caps_nv").optInt(hs.length(), 1)).optInt("menos")
            val seg = especie(h.optString("esp")).optInt("min") * 60 * (if (h.optInt("adulto") == 1) 2 else 1) * (100 - menos) / 100
            hs.put(h.put("fin", ServidorFalso.ahora() + seg * 1000L).put("total", seg)); null },
        "nacer" to { j -> val hs = j.e.getJSONArray("huevos"); val h = hs.optJSONObject(j.c.optInt("huevo")) ?: throw Fallo("Ese huevo ya no está.")
            if (quedan(h) > 0) throw Fallo("Todavía no ha nacido.")
            val d = animal(h.optString("esp"), "m").also { it.put("sexo", h.optString("sexo").ifEmpty { if (it.optInt("id") % 2 == 0) "f" else "m" }) }
            if (h.optString("nombre").isNotEmpty()) d.put("nombre", h.optString("nombre"))
            if (h.optInt("adulto") != 1) d.put("etapa", "cria").put("dias", 0.0).put("contento", 100)
            alojar(d, j.recinto()); hs.remove(j.c.optInt("huevo")); j.xp(20)
            JSONObject().put("msg", "🐣 ¡Ha nacido ${d.optString("nombre")}!") },
        "ubicar" to { j -> val ls = j.e.getJSONArray("llegadas"); val ll = ls.optJSONObject(j.c.optInt("llegada")) ?: throw Fallo("Ese animal ya no está.")
            alojar(animal(ll.optString("esp"), ll.optString("sexo", "m")).put("nombre", ll.optString("nombre")).put("nivel", ll.optInt("nivel", 1)), j.recinto())
            ls.remove(j.c.optInt("llegada")); null },
        "sacar_huevo" to { j -> val hs = j.e.getJSONArray("huevos"); val h = hs.optJSONObject(j.c.optInt("huevo")) ?: throw Fallo("Ese huevo ya no está.")
            hs.remove(j.c.optInt("huevo")); listOf("fin", "total", "quedan").forEach { h.remove(it) }
            j.e.getJSONArray("regalos").put(h); null },
        "incub_subir" to { j -> val cs = j.e.getJSONArray("caps_nv"); val i = j.c.optInt("cap"); val nv = cs.optInt(i)
            val s = AV.getJSONArray("caps").optJSONObject(nv + 1)?.takeIf { nv > 0 } ?: throw Fallo("Ya está al máximo.")
            j.pagar(s.optInt("precio")); cs.put(i, nv + 1); j.xp(10); null },
        "acelerar" to { j -> val h = j.e.getJSONArray("huevos").optJSONObject(j.c.optInt("huevo")) ?: throw Fallo("Ese huevo ya no está.")
            val ru = j.e.getJSONObject("rul"); val n = j.c.optInt("n")
            if (n !in 1..ru.optInt("acel")) throw Fallo("No tienes tantos aceleradores.")
            ru.put("acel", ru.optInt("acel") - n); h.put("fin", h.optLong("fin") - n * 3_600_000L); null },
        // la ruleta: la tirada n-ésima cae en el punto (37·n + 11) % 100 del reparto de las casillas
        "ruleta" to { j -> val ru = j.e.getJSONObject("rul"); val pago = j.c.optString("pago")
            if (pago == "gratis") { if (ru.optInt("gratis") <= 0) throw Fallo("No te quedan tiradas gratis.")
                ru.put("gratis", ru.optInt("gratis") - 1) }
            else { if (ru.optInt("extra") <= 0) throw Fallo("Hoy ya no quedan tiradas extra.")
                if (pago == "picos") { if (j.e.optInt("picos") < 2) throw Fallo("Hacen falta 2 picos."); j.e.put("picos", j.e.optInt("picos") - 2) }
                else j.pagar(1000)
                ru.put("extra", ru.optInt("extra") - 1) }
            val k = ru.optInt("tiradas"); ru.put("tiradas", k + 1)
            val cas = lista(AV.getJSONArray("casillas")); val acum = cas.runningFold(0) { s, c -> s + c.optInt("p") }
            val casilla = cas.indices.first { (37 * k + 11) % 100 < acum[it + 1] }
            val tipo = when (cas[casilla].optString("ic")) { "⏩" -> "acel"; "🦴" -> "fosil"; "👑" -> "adulto"; else -> "huevo" }
            val esps = CAT.getJSONObject("especies").keys().asSequence().toList(); val esp = esps[k % esps.size]; val n = 1 + k % 2
            val nombre = especie(esp).optString("nombre"); val rs = j.e.getJSONArray("regalos")
            val txt = when (tipo) {
                "acel" -> { ru.put("acel", ru.optInt("acel") + n); if (n > 1) "$n aceleradores" else "un acelerador" }
                "fosil" -> { sumarPiezas(j.e, esp, n); "$n ${if (n > 1) "piezas" else "pieza"} de $nombre" }
                else -> { rs.put(JSONObject().put("esp", esp).put("de", "DinoValle").put("adulto", if (tipo == "adulto") 1 else 0))
                    "huevo de $nombre" + if (tipo == "adulto") " adulto" else "" }
            }
            delante(ru, "hist", JSONObject().put("ic", cas[casilla].optString("ic")).put("txt", txt).put("t", ServidorFalso.ahora() / 1000), 10)
            JSONObject().put("ruleta_premio", JSONObject().put("casilla", casilla).put("tipo", tipo).put("esp", esp).put("n", n).put("txt", txt)
                .put("regalo", if (tipo == "huevo" || tipo == "adulto") rs.length() - 1 else -1)) },
        // el gimnasio
        "gimnasio_construir" to { j -> if (j.e.optInt("gim_nv") > 0) throw Fallo("Ya tienes el gimnasio.")
            if (j.e.optInt("nivel") < 8) throw Fallo("El gimnasio se abre en el nivel 8.")
            j.pagar(AV.getJSONArray("gimnasio").getJSONObject(0).optInt("precio")); j.e.put("gim_nv", 1); j.xp(30); null },
        "gimnasio_subir" to { j -> val nv = j.e.optInt("gim_nv"); val s = AV.getJSONArray("gimnasio").optJSONObject(nv)
            if (nv == 0 || s == null) throw Fallo("Ya está en lo más alto.")
            j.pagar(s.optInt("precio")); j.e.put("gim_nv", nv + 1); j.xp(30); null },
        "entrenar" to { j -> val d = j.dino(); val g = j.e.getJSONObject("gimnasio"); val ents = j.e.getJSONArray("entrenos")
            if (!g.optBoolean("abierto")) throw Fallo("Primero, construye el gimnasio.")
            if (d.optString("etapa") == "cria" || d.optInt("entrena") > 0 || d.optInt("inc") > 0) throw Fallo("${d.optString("nombre")} no puede entrenar ahora.")
            if (ents.length() >= g.optInt("puestos")) throw Fallo("No hay puestos libres.")
            val ej = lista(AV.getJSONArray("ejercicios")).firstOrNull { it.optString("id") == j.c.optString("ejercicio") } ?: throw Fallo("Ese ejercicio no existe.")
            j.pagar(ej.optInt("precio"))
            val sube = ej.getJSONArray("sube")
            val seg = ej.optInt("min") * 60 * (100 - AV.getJSONArray("gimnasio").getJSONObject(j.e.optInt("gim_nv") - 1).optInt("rapido")) / 100
            ents.put(JSONObject().put("id", d.optInt("id")).put("ej", ej.optString("id")).put("fin", ServidorFalso.ahora() + seg * 1000L).put("total", seg)
                .put("gana", JSONArray(listOf("fuerza", "aguante", "rapidez").mapIndexed { i, k -> minOf(sube.optInt(i), 100 - d.optInt(k)) })))
            null },
        "gim_parar" to { j -> val ents = j.e.getJSONArray("entrenos")
            val t = lista(ents).firstOrNull { it.optInt("id") == j.c.optInt("dino") } ?: throw Fallo("No está entrenando.")
            val f = (t.optInt("total") - quedan(t)).toDouble() / maxOf(1, t.optInt("total"))
            quitar(ents) { it === t }
            JSONObject().put("msg", "Se queda con lo entrenado. " + sumar(j.dino(), t.getJSONArray("gana"), f)) },
        // la arena
        "duelo_equipo" to { j -> val ids = j.c.optJSONArray("ids") ?: JSONArray()
            if (ids.length() !in 1..5) throw Fallo("Elige de 1 a 5 animales.")
            for (i in 0 until ids.length()) j.dino(ids.optInt(i))
            j.e.getJSONObject("duelo").put("equipo", ids); null },
        "duelo_rivales" to { j -> val vs = j.e.getJSONObject("duelo").optJSONObject("vs") ?: JSONObject()
            JSONObject().put("rivales", JSONArray(parques.keys.filter { it != j.yo.id }.mapNotNull { ServidorFalso.cuenta(it) }.mapNotNull { c ->
                val d = de(c).also { calcular(it, c) }.getJSONObject("duelos")
                if (!d.optBoolean("abierto")) null else JSONObject().put("alias", c.usuario).put("cuenta", c.id)
                    .put("esp", d.getJSONArray("equipo").optJSONObject(0)?.optString("esp") ?: "").put("trofeos", d.optInt("trofeos"))
                    .put("poder", d.optInt("poder")).put("hoy", vs.optInt("${c.id}")).put("equipo", d.getJSONArray("equipo")) })) },
        "duelo" to { j -> val c = ServidorFalso.cuenta(j.c.optInt("cuenta"))?.takeIf { it.id != j.yo.id && it.id in parques } ?: throw Fallo("Ese rival no tiene parque.")
            val suyo = de(c).also { calcular(it, c) }; val du = j.e.getJSONObject("duelo"); val vs = du.getJSONObject("vs")
            if (!j.e.getJSONObject("duelos").optBoolean("abierto") || !suyo.getJSONObject("duelos").optBoolean("abierto")) throw Fallo("La Arena abre en el nivel 10.")
            if (du.optInt("hoy") >= 5) throw Fallo("Ya has hecho tus 5 duelos de hoy. Mañana más.")
            if (vs.optInt("${c.id}") >= 2) throw Fallo("Hoy ya has retado 2 veces a @${c.usuario}.")
            val mio = equipoDe(j.e); val el = equipoDe(suyo)
            val combates = (0 until maxOf(mio.size, el.size)).map { pelea(mio.getOrNull(it), el.getOrNull(it)) }
            val gana = combates.count { it.optInt("gana") == 0 }; val pierde = combates.size - gana; val gano = gana > pierde
            val tro = if (gano) 20 else -minOf(10, du.optInt("trofeos"))
            // los que ganan su combate cogen experiencia: +1 de fuerza
            val subes = JSONArray(); combates.forEachIndexed { k, co -> val d = mio.getOrNull(k)
                if (co.optInt("gana") == 0 && d != null && d.optInt("fuerza") < 100) { d.put("fuerza", d.optInt("fuerza") + 1); subes.put("${d.optString("nombre")} +1 💪") } }
            du.put("trofeos", du.optInt("trofeos") + tro).put("hoy", du.optInt("hoy") + 1)
                .put(if (gano) "ganados" else "perdidos", du.optInt(if (gano) "ganados" else "perdidos") + 1)
            vs.put("${c.id}", vs.optInt("${c.id}") + 1)
            if (gano) j.cobrar(500)
            j.xp(if (gano) 40 else 10)
            val t = ServidorFalso.ahora() / 1000; val esp = mio.firstOrNull()?.optString("esp") ?: ""
            delante(du, "log", JSONObject().put("txt", "${if (gano) "✅" else "❌"} Retaste a @${c.usuario} ($gana - $pierde, $tro)").put("modo", "reto")
                .put("rival", c.usuario).put("res", "$gana - $pierde").put("tro", tro).put("gano", gano).put("esp", esp).put("t", t), 20)
            delante(suyo.getJSONObject("duelo"), "log", JSONObject().put("txt", "🛡️ @${j.yo.usuario} te retó").put("modo", "defensa")
                .put("rival", j.yo.usuario).put("res", "$pierde - $gana").put("tro", 0).put("gano", !gano).put("esp", esp).put("t", t), 20)
            JSONObject().put("duelo", JSONObject().put("rival", c.usuario).put("liga", liga(du.optInt("trofeos")).optString("nombre"))
                .put("gano", gano).put("marcador", JSONArray(listOf(gana, pierde))).put("trofeos", tro)
                .put("premio", JSONObject().put("dinero", if (gano) 500 else 0).put("xp", if (gano) 40 else 10))
                .put("subes", subes).put("combates", JSONArray(combates))) },
        // una ficha
        "nombre_dino" to { j -> val n = j.c.optString("nombre").trim().take(20)
            if (n.isEmpty()) throw Fallo("Ponle un nombre."); j.dino().put("nombre", n); null },
        "subir_nivel" to { j -> val d = j.dino(); val nv = d.optInt("nivel")
            if (d.optString("etapa") == "cria") throw Fallo("Las crías no suben de nivel.")
            if (nv >= 10) throw Fallo("Ya está en el nivel más alto.")
            j.pagar(500 * nv); d.put("nivel", nv + 1); j.xp(10); null },
        "mover_dino" to { j -> val d = j.dino(); val r = j.recinto()
            if (d.optInt("entrena") > 0 || d.optInt("inc") > 0) throw Fallo("Ahora no está en su recinto.")
            val viejo = lista(j.e.getJSONArray("recintos")).first { rec -> quitar(rec.getJSONArray("dinos")) { it === d } }
            val venta = d.optInt("venta")
            try { alojar(d, r) } catch (x: Fallo) { viejo.getJSONArray("dinos").put(d); throw x }
            d.put("venta", venta); null },
        // la cantera: lo que sale depende de la roca y de lo picado hoy (piezas casi siempre, a veces dinero o nada)
        "excavar" to { j -> val cav = j.e.getJSONObject("cantera").getJSONArray("cavadas"); val celda = j.c.optInt("celda", -1)
            if (celda !in 0 until 20 || tiene(cav, celda)) throw Fallo("Esa roca ya está picada.")
            if (j.e.optInt("picos") <= 0) throw Fallo("No te quedan picos. Tus amigos te pueden regalar alguno.")
            j.e.put("picos", j.e.optInt("picos") - 1); cav.put(celda)
            val k = (celda * 7 + cav.length() * 3) % 10; val terrenos = CAT.getJSONObject("terrenos")
            val esps = CAT.getJSONObject("especies").keys().asSequence()
                .filter { terrenos.getJSONObject(especie(it).optString("terreno")).optInt("nivel") <= j.e.optInt("nivel") }.toList()
            val esp = esps[(celda + cav.length()) % esps.size]
            val h = JSONObject().put("esp", esp).put("n", if (k in 6..7) 50 * (k - 4) else 1)
                .put("tipo", when { k < 6 -> if (especie(esp).optString("tipo") == "m") "concha" else "pieza"; k < 8 -> "dinero"; else -> "nada" })
            if (k < 6) h.put("completo", sumarPiezas(j.e, esp, 1)) else if (k < 8) j.cobrar(h.optInt("n"))
            JSONObject().put("hallazgo", h) },
        // las incursiones
        "inc_enviar" to { j -> val z = zona(j.c.optString("dest")); val incs = j.e.getJSONArray("incs")
            if (j.e.optInt("nivel") < z.optInt("nivel")) throw Fallo("${z.optString("nombre")} se abre en el nivel ${z.optInt("nivel")}.")
            if (incs.length() >= 3) throw Fallo("Los 3 equipos están fuera.")
            val d = if (j.c.has("dino")) j.dino() else null
            if (d != null && (d.optString("etapa") == "cria" || d.optInt("entrena") > 0 || d.optInt("inc") > 0)) throw Fallo("${d.optString("nombre")} no puede ir ahora.")
            if (j.e.optInt("picos") < z.optInt("picos")) throw Fallo("Hacen falta ${z.optInt("picos")} picos.")
            j.pagar(z.optInt("precio")); j.e.put("picos", j.e.optInt("picos") - z.optInt("picos"))
            val seg = (z.optInt("seg") * (1 - minOf(0.40, (d?.optInt("rapidez") ?: 0) / 250.0))).toInt()
            incs.put(JSONObject().put("id", ++ids).put("dest", z.optString("id")).put("fin", ServidorFalso.ahora() + seg * 1000L).put("seg", seg)
                .put("dino", d?.optInt("id") ?: 0).put("fuerza", d?.optInt("fuerza") ?: 0))
            JSONObject().put("msg", "🚙 El equipo sale hacia ${z.optString("nombre")}.") },
        // el botín: de la zona y del número de la incursión; más piezas con fuerza (una por cada 35)
        "inc_recoger" to { j -> val incs = j.e.getJSONArray("incs")
            val x = lista(incs).firstOrNull { it.optInt("id") == j.c.optInt("id") } ?: throw Fallo("Esa incursión ya no está.")
            if (quedan(x) > 0) throw Fallo("Todavía no ha vuelto.")
            quitar(incs) { it === x }
            val z = zona(x.optString("dest")); val k = x.optInt("id"); val es = z.getJSONArray("esps"); val pz = z.getJSONArray("piezas")
            val dn = z.getJSONArray("dinero"); val esp = es.optString(k % es.length())
            val n = pz.optInt(0) + k % (pz.optInt(1) - pz.optInt(0) + 1) + x.optInt("fuerza") / 35
            val botin = JSONArray().put(JSONObject().put("tipo", if (especie(esp).optString("tipo") == "m") "concha" else "pieza")
                .put("esp", esp).put("n", n).put("completo", sumarPiezas(j.e, esp, n)))
            val d = dn.optInt(0) + (k * 37) % (dn.optInt(1) - dn.optInt(0) + 1); j.cobrar(d)
            botin.put(JSONObject().put("tipo", "dinero").put("n", d))
            if ((k * 13) % 100 < z.optInt("huevo")) { val h = es.optString((k + 1) % es.length())
                j.e.getJSONArray("regalos").put(JSONObject().put("esp", h).put("de", "DinoValle").put("adulto", 0))
                botin.put(JSONObject().put("tipo", "huevo").put("esp", h)) }
            j.xp(5)
            JSONObject().put("botin", botin).put("ic", z.optString("ic")) },
        // los objetivos del día
        "obj_recoger" to { j -> val i = j.c.optInt("obj")
            val o = j.e.getJSONObject("objetivos").getJSONArray("lista").optJSONObject(i) ?: throw Fallo("Ese objetivo no existe.")
            val rec = j.e.getJSONObject("obj").getJSONArray("recogido")
            if (!o.optBoolean("hecho")) throw Fallo("Todavía no lo has cumplido.")
            if (rec.optBoolean(i)) throw Fallo("Ya lo has recogido.")
            rec.put(i, true); premiar(j.e, AV.getJSONArray("objetivos").getJSONObject(i)); j.xp(10)
            JSONObject().put("msg", "🎁 ${o.optString("premio")}") },
        "obj_cofre" to { j -> val ob = j.e.getJSONObject("obj"); val rec = ob.getJSONArray("recogido")
            if ((0 until rec.length()).any { !rec.optBoolean(it) }) throw Fallo("Primero, recoge los 3 objetivos.")
            if (ob.optBoolean("cofre")) throw Fallo("Ya has abierto el cofre de hoy.")
            ob.put("cofre", true).put("racha", ob.optInt("racha") + 1); premiar(j.e, AV.getJSONObject("cofre")); j.xp(30)
            JSONObject().put("msg", "🧰 ${AV.getJSONObject("cofre").optString("premio")}") },
        "obj_visto" to { j -> j.e.getJSONObject("obj").put("nuevo", false); null },
        // el calendario de Adviento y los códigos de regalo
        "adv_abrir" to { j -> val a = j.e.optJSONObject("adviento")?.takeIf { it.optBoolean("activo") } ?: throw Fallo("El calendario vuelve en diciembre.")
            val dia = j.c.optInt("dia"); val hoyD = a.optInt("hoy"); val ab = j.e.getJSONObject("adv").getJSONArray("abiertos")
            if (dia !in 1..minOf(24, hoyD)) throw Fallo("Esa casilla aún no se abre.")
            if (tiene(ab, dia)) throw Fallo("Esa casilla ya está abierta.")
            if (dia < hoyD) j.pagar(a.optInt("recuperar"))
            val c = casillaAdv(dia); ab.put(dia); premiar(j.e, c); j.xp(5)
            JSONObject().put("adv", JSONObject().put("ic", c.optString("ic")).put("premio", c.optString("txt")).put("trofeo", ab.length() == 24)
                .put("manana", if (dia == hoyD && dia < 24) casillaAdv(dia + 1).let { m ->
                    JSONObject().put("dia", dia + 1).put("ic", m.optString("ic")).put("txt", m.optString("txt")) } else null)) },
        "canjear" to { j -> val cod = j.c.optString("codigo").trim().uppercase(); val hechos = j.e.getJSONArray("canjeados")
            val p = AV.getJSONObject("codigos").optJSONObject(cod) ?: throw Fallo("Ese código no existe.")
            if (tiene(hechos, cod)) throw Fallo("Ya has canjeado este código.")
            hechos.put(cod); premiar(j.e, p)
            JSONObject().put("canje", JSONObject().put("ic", p.optString("ic")).put("codigo", cod).put("premio", p.optString("premio"))) },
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
            val hechos = avanzarObjetivos(j.e, j.c.optString("a"))
            calcular(j.e, j.yo)
            if (hechos.length() > 0) r.put("obj_hechos", hechos)
            json(r.put("e", j.e))
        } catch (x: Fallo) { error(400, x.message!!) }
    })
}
