/*
 * The screen shows one enclosure: a large landscape view on top and, below it, a panel of summary
 * pills, fence status, animal rows, breeding hint, action buttons and sign, move and delete
 * controls. construir builds the fixed skeleton once, and pintar rebuilds the panel from a state
 * JSON whenever onResume runs or an action returns. Every action goes through Dino.hacer with a
 * command name and a JSON payload, and passes pintar as the callback. The screen therefore always
 * repaints from the returned state rather than patching individual views. The landscape view is
 * started on resume and stopped on pause, and a successful move changes the enclosure index so
 * later repaints read the new entry.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** Un recinto por dentro: el paisaje grande y, debajo, la lista de sus
 *  animales y el estado de la valla. */
class DinoRecintoActivity : Segura() {
    override val rehacerAlVolver = false
    /**
     * Zero-based index into the state's "recintos" array; titles and labels show it plus one, so
     * index 0 reads as "Recinto 1".
     */
    private var recinto = 0
    /**
     * Holds the rebuildable panel; pintar returns at once while this is still null.
     */
    private var caja: LinearLayout? = null
    private var grande: RecintoGrandeVista? = null

    override fun construir() {
        // Without the "r" extra the screen falls back to the first enclosure.
        recinto = intent.getIntExtra("r", 0)
        val raiz = pantalla("Recinto ${recinto + 1}", "Sus animales", volver = true)
        raiz.setPadding(dp(10), dp(6), dp(10), dp(16))

        // el paisaje, a lo grande
        grande = RecintoGrandeVista(this, recinto).apply {
            // Tapping an animal in the landscape opens its sheet, passing the animal id as "id".
            alDino = { startActivity(Intent(this@DinoRecintoActivity, DinoFichaActivity::class.java).putExtra("id", it)) }
            // Cleaning forwards the enclosure and the dropping chosen in the view, and "brasa"
            // forwards an animal id; both repaint with the state the action returns.
            alLimpiar = { r, c -> Dino.hacer(this@DinoRecintoActivity, "limpiar",
                    JSONObject().put("recinto", r).put("caca", c)) { pintar(it) } }
            alBrasa = { r, id -> Dino.hacer(this@DinoRecintoActivity, "brasa",
                    JSONObject().put("recinto", r).put("id", id)) { pintar(it) } }
        }
        raiz.addView(grande, lp())

        // The panel is added after the landscape, so it sits below it and is the only part cleared
        // on each repaint.
        caja = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        raiz.addView(caja, lp())
    }

    override fun onResume() {
        super.onResume()
        // Repaints from the last known state, if there is one, so changes made on other screens
        // show on return; the landscape starts only after that.
        Dino.estado?.let { pintar(it) }
        grande?.arrancar()
    }
    override fun onPause() { super.onPause(); grande?.parar() }

    private fun pintar(e: JSONObject) {
        val c = caja ?: return
        val recintos = e.optJSONArray("recintos")
        // When the index is missing from the state, the screen closes instead of drawing.
        val rec = recintos?.optJSONObject(recinto) ?: return finish()
        grande?.ponerRecinto(rec)

        val dinos = rec.optJSONArray("dinos") ?: JSONArray()
        // Name fallback: the stored sign, else the species name of the first animal, else "Recinto
        // N".
        var nombre = rec.optString("nombre")
        if (nombre.isEmpty()) nombre = if (dinos.length() > 0)
            Dino.nombreEsp(dinos.getJSONObject(0).optString("esp")) else "Recinto ${recinto + 1}"
        // A set, so a repeated upgrade key counts only once toward the stars.
        val mejoras = HashSet<String>()
        rec.optJSONArray("mejoras")?.let { m -> for (i in 0 until m.length()) mejoras += m.optString(i) }
        // The subtitle is found by its "subtitulo" tag. Stars are upgrades plus one, capped at
        // five: two upgrades give three stars, and six give five.
        findViewById<View>(android.R.id.content)?.findViewWithTag<TextView>("subtitulo")
            ?.text = "🪧 $nombre · ${"⭐".repeat(minOf(5, mejoras.size + 1))}"

        // The whole panel is rebuilt on every call, so rows for animals that have left never
        // linger.
        c.removeAllViews()
        // pastillas de resumen: animales, sexos, edad media y visitantes
        val machos = (0 until dinos.length()).count { dinos.getJSONObject(it).optString("sexo") == "m" }
        // Average of "dias" over all animals; for an empty enclosure the average is set to 0.0
        // instead of dividing by zero. Ages 10 and 20 give 15.
        val edadMedia = if (dinos.length() > 0) (0 until dinos.length())
            .sumOf { dinos.getJSONObject(it).optDouble("dias") } / dinos.length() else 0.0
        val vis = (0 until dinos.length()).sumOf { dinos.getJSONObject(it).optDouble("vis") }
        c.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Capacity defaults to 3 when "cap" is absent. Each pill gets weight 1, so the four
            // share the row width equally.
            listOf("${dinos.length()}/${rec.optInt("cap", 3)}" to "animales",
                "$machos ♂ · ${dinos.length() - machos} ♀" to "sexo",
                Dino.edad(edadMedia) to "edad media",
                "${vis.toInt()}/h" to "visitantes").forEach { (num, txt) ->
                addView(LinearLayout(this@DinoRecintoActivity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    background = fondo(Color.WHITE, 12); setPadding(dp(4), dp(6), dp(4), dp(6))
                    addView(texto(num, 14.5f, TEXTO, true).apply { gravity = Gravity.CENTER })
                    addView(texto(txt, 11f, MUTE).apply { gravity = Gravity.CENTER })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .also { it.setMargins(dp(3), 0, dp(3), 0) })
            }
        }, lp(arriba = 8, abajo = 10))
        // "roto" equal to 1 marks a broken fence: the text turns red and the health percentage is
        // replaced by the alert.
        val valla = rec.optInt("valla")
        val rota = rec.optInt("roto") == 1
        // The terrain name is looked up in the catalogue under "terreno", defaulting to "hierba".
        // It becomes an empty string if the catalogue or entry is missing.
        c.addView(texto(
            "${Dino.VALLA_IC[valla]} ${Dino.valla(valla)}" +
                (if (rec.optInt("ref") == 1) " · 🛠️ reforzada" else "") +
                " · ${if (rota) "🚨 ¡rota!" else "valla ${rec.optInt("salud")} %"} · " +
                (Dino.cat?.optJSONObject("terrenos")?.optJSONObject(rec.optString("terreno", "hierba"))
                    ?.optString("nombre") ?: ""),
            12.5f, if (rota) 0xFFB3261E.toInt() else MUTE), lp(abajo = 6))

        for (i in 0 until dinos.length()) {
            val a = dinos.getJSONObject(i)
            val esp = a.optString("esp")
            val fila = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = fondo(Color.WHITE, 14); setPadding(dp(10), dp(8), dp(10), dp(8))
                setOnClickListener { startActivity(Intent(this@DinoRecintoActivity,
                    DinoFichaActivity::class.java).putExtra("id", a.optInt("id"))) }
            }
            // ANDing with 0x33FFFFFF keeps the species RGB and cuts the alpha, so an opaque colour
            // becomes a faint 0x33 tint.
            fila.addView(DinoDibujoVista(this, esp, color = Dino.color(esp) and 0x33FFFFFF),
                LinearLayout.LayoutParams(dp(64), dp(50)))
            fila.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, 0, 0)
                addView(texto("${a.optString("nombre")}  ${Dino.sexo(a)}  · nivel ${a.optInt("nivel")}",
                    15f, TEXTO, bold = true))
                addView(texto("${Dino.etapa(a.optString("etapa"))} · ${Dino.edad(a.optDouble("dias"))} " +
                        "· ${a.optInt("contento")} % contento", 12.5f, MUTE))
                addView(ProgressBar(this@DinoRecintoActivity, null,
                    android.R.attr.progressBarStyleHorizontal).apply {
                    // The bar shows happiness on a 0–100 scale.
                    max = 100; progress = a.optInt("contento")
                    progressTintList = ColorStateList.valueOf(0xFF2E7D32.toInt())
                }, lp())
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            fila.addView(texto("›", 22f, MUTE))
            c.addView(fila, lp(abajo = 6))
        }
        if (dinos.length() == 0)
            c.addView(texto("Está vacío. Cuando nazca un huevo, elige este recinto (o lleva aquí a otro desde su ficha).", 13.5f, MUTE), lp(abajo = 6))

        // el reloj de la cría de este recinto, y el consejo de la pareja
        val criaEn = rec.optInt("cria_en", -1)
        if (criaEn >= 0)
            c.addView(texto("💞 Hay pareja: el próximo huevo, en ${Dino.tiempo(criaEn)}. " +
                    "Las crías atraen el doble de visitantes.", 13.5f, 0xFFAD1457.toInt(), true).apply {
                background = fondo(0xFFFCE4EC.toInt(), 12); setPadding(dp(12), dp(10), dp(12), dp(10))
            }, lp(arriba = 4, abajo = 6))
        else if (dinos.length() > 0
            && Dino.esp(dinos.getJSONObject(0).optString("esp")).optString("tipo") != "m")
            // The pairing hint appears only when there is no clock and the first animal's species
            // "tipo" is not "m".
            c.addView(texto("💞 Con un macho y una hembra adultos y contentos, ponen un huevo cada 3 días.",
                12.5f, MUTE), lp(arriba = 4, abajo = 6))

        c.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            if (dinos.length() > 0 && "comedero" !in mejoras) addView(
                crearBoton("🍖 Comer", 0xFFB9531A.toInt()) {
                    Dino.hacer(this@DinoRecintoActivity, "comer", JSONObject().put("recinto", recinto)) { pintar(it) }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(5) })
            addView(crearBoton("⭐ Mejorar", 0xFF2E7D32.toInt()) { mejorar(rec, mejoras) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(5) })
            // The fence button turns red while the fence is broken.
            addView(crearBoton("🛠️ Valla", if (rota) 0xFFB3261E.toInt() else 0xFF2F6FB0.toInt())
            { valla(rec) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, lp(arriba = 4))

        // el cartel: el nombre del recinto
        c.addView(botonClaro("🪧  Cartel del recinto" +
                (if (rec.optString("nombre").isNotEmpty()) ": ${rec.optString("nombre")}" else "")) {
            // The field is prefilled with the current sign. Saving sends whatever text is there,
            // including an empty string.
            val nom = campo("Nombre del recinto", valor = rec.optString("nombre"))
            AlertDialog.Builder(this).setTitle("Cartel del recinto").setView(FrameLayout(this).apply {
                setPadding(dp(20), dp(8), dp(20), 0); addView(nom)
            }).setPositiveButton("Guardar") { _, _ ->
                Dino.hacer(this@DinoRecintoActivity, "nombre_recinto",
                    JSONObject().put("recinto", recinto).put("nombre", nom.text.toString())) { pintar(it) }
            }.setNegativeButton("Cancelar", null).show()
        }, lp(arriba = 6))

        // mover el recinto a otro sitio
        c.addView(botonClaro("↔️  Mover de sitio (sitio ${recinto + 1})") {
            // The full state is passed so the picker can list every site, not just this one.
            moverRecinto(e)
        }, lp(arriba = 6))

        // solo se puede borrar un recinto vacío
        if (dinos.length() == 0) c.addView(botonClaro("🗑️  Borrar este recinto") {
            confirmar("¿Borrar el recinto?",
                "Se borra entero (valla, mejoras y cartel) y deja el hueco libre para construir otro. " +
                "No se devuelve el dinero.", "Borrar") {
                Dino.hacer(this@DinoRecintoActivity, "borrar_recinto", JSONObject().put("recinto", recinto)) { finish() }
            }
        }, lp(arriba = 6)) else c.addView(texto("🗑️ Para borrar este recinto tiene que estar vacío: " +
                "lleva antes a sus animales a otro recinto.", 12.5f, MUTE), lp(arriba = 6))
    }

    /** El selector de «mover el recinto de sitio»: los sitios en páginas de
     *  seis, cada uno con lo que tiene y el actual marcado. */
    private fun moverRecinto(e: JSONObject) {
        // A missing array counts as empty, and with fewer than two sites there is nothing to swap
        // with.
        val recintos = e.optJSONArray("recintos") ?: JSONArray()
        if (recintos.length() < 2) {
            aviso("Mover recinto", "Solo tienes un recinto: cuando construyas otro podrás cambiarlos de sitio.")
            return
        }
        val caja = LinearLayout(this).apply{ orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(8)) }
        caja.addView(texto("Toca el sitio al que lo quieres llevar. Si ya hay otro recinto, se cambian los dos de sitio con todo lo que tienen.",
            13f, MUTE), lp(abajo = 8))
        // Declared before the tiles so their click handlers can dismiss the dialog. It is assigned
        // when the dialog is created, before show, so no tap can reach it unset.
        lateinit var din: AlertDialog
        // páginas de seis sitios
        val paginas=(recintos.length()+5)/6
        for(p in 0 until paginas){
            caja.addView(texto("Página ${p+1}", 12.5f, 0xFF1B5E20.toInt(), bold=true), lp(arriba = 6, abajo = 4))
            caja.addView(FlowLayout(this).apply{
                // Page p covers indices p*6 up to the smaller of the site count and p*6+6; with 7
                // sites, the second page holds only index 6.
                for(i in p*6 until minOf(recintos.length(),p*6+6)){
                    val r=recintos.getJSONObject(i)
                    val ds=r.optJSONArray("dinos")?:JSONArray()
                    val esp=if(ds.length()>0) ds.getJSONObject(0).optString("esp") else ""
                    // The current site is drawn dark green with "📍 este" and gets no click
                    // handler.
                    val este=i==recinto
                    addView(texto("Sitio ${i+1}\n${if(esp.isNotEmpty())"${Dino.emoji(esp)} " else "🌿 "}" +
                            (r.optString("nombre").ifEmpty { if(esp.isNotEmpty()) Dino.nombreEsp(esp) else "vacío" }) +
                            (if(este)"\n📍 este" else ""), 12f, if(este)Color.WHITE else TEXTO, bold=true).apply{
                        gravity=Gravity.CENTER; setPadding(dp(8),dp(6),dp(8),dp(6))
                        background=fondo(if(este)0xFF1B5E20.toInt() else if(esp.isNotEmpty())Dino.color(esp) and 0x44FFFFFF
                            else Color.WHITE, 12, 0xFFB0BEC5.toInt())
                        // Tapping another site closes the picker and sends the source and target.
                        // On success recinto becomes i, so the screen follows the enclosure to its
                        // new site; a sound then plays and the panel repaints.
                        if(!este) setOnClickListener { din.dismiss()
                            Dino.hacer(this@DinoRecintoActivity, "mover_recinto",
                                JSONObject().put("recinto", recinto).put("hacia", i)) {
                                recinto = i; intent.putExtra("r", i); grande?.idx = i; Sonidos.sonar(this@DinoRecintoActivity, "carta"); pintar(it) } }
                    })
                }
            })
        }
        din = AlertDialog.Builder(this).setTitle("↔️ Mover recinto").setView(ScrollView(this).apply{ addView(caja) })
            .setNegativeButton("Cancelar", null).create()
        din.show()
    }

    private fun mejorar(rec: JSONObject, mej: Set<String>) {
        // Without a loaded catalogue no dialog opens.
        val mejoras = Dino.cat?.optJSONObject("mejoras") ?: return
        // el catálogo de mejoras: icono, nombre, descripción y precio
        val claves = ArrayList<String>()
        // Keys are copied into a list so a tapped row index maps straight back to its upgrade key.
        val it = mejoras.keys(); while (it.hasNext()) claves += it.next()
        val lista = claves.map { k ->
            val m = mejoras.getJSONObject(k)
            "${m.optString("ic")}  ${m.optString("nombre")}: ${m.optString("txt")}" +
                if (k in mej) "  ✓" else "  · ${Dino.euros(m.optInt("precio"))}"
        }
        AlertDialog.Builder(this).setTitle("⭐ Mejorar el recinto")
            .setItems(lista.toTypedArray()) { _, i ->
                val k = claves[i]; if (k in mej) return@setItems
                Dino.hacer(this@DinoRecintoActivity, "mejora",
                    JSONObject().put("recinto", recinto).put("mejora", k)) { pintar(it) }
            }.setNegativeButton("Cerrar", null).show()
    }

    private fun valla(rec: JSONObject) {
        val lvl = rec.optInt("valla"); val salud = rec.optInt("salud")
        val rota = rec.optInt("roto") == 1
        // Each option pairs a label with its action, and only the options that apply are added.
        val op = ArrayList<Pair<String, () -> Unit>>()
        // valla dañada o rota: soldarla en el minijuego o pagar el arreglo
        if (salud < 100 || rota) {
            op += "🔥 Soldarla (minijuego)" to
                { startActivity(Intent(this@DinoRecintoActivity, DinoSoldarActivity::class.java).putExtra("r", recinto)) }
            // The repair price is half the current level's fence price plus 200: a price of 1000
            // gives 700.
            op += "💶 Pagar el arreglo (${Dino.euros(Dino.vallaPrecio(lvl) / 2 + 200)})" to
                { Dino.hacer(this@DinoRecintoActivity, "arreglar",
                    JSONObject().put("recinto", recinto)) { pintar(it) } }
        }
        // The reinforcement price comes from the catalogue's "reforzar", or 800 when it is absent.
        if (rec.optInt("ref") == 0)   // reforzarla, si aún no lo está
            op += "🛠️ Reforzar con soldadura: aguanta el doble (${Dino.euros(
                Dino.cat?.optInt("reforzar", 800) ?: 800)})" to
                { Dino.hacer(this@DinoRecintoActivity, "reforzar",
                    JSONObject().put("recinto", recinto)) { pintar(it) } }
        // Upgrading is offered only below level 2 and costs the difference between the two levels'
        // prices.
        if (lvl < 2) op += "⬆️ Poner ${Dino.valla(lvl + 1).lowercase()} (${Dino.euros(
            Dino.vallaPrecio(lvl + 1) - Dino.vallaPrecio(lvl))})" to
            { Dino.hacer(this@DinoRecintoActivity, "valla",
                JSONObject().put("recinto", recinto).put("valla", lvl + 1)) { pintar(it) } }
        // No options means full health, not broken, already reinforced and level 2, so only a
        // notice is shown.
        if (op.isEmpty()) {
            aviso("La valla",
                "Está como nueva: ${Dino.valla(lvl).lowercase()} reforzada al $salud %.")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("${Dino.VALLA_IC[lvl]} ${Dino.valla(lvl)} · $salud %")
            .setItems(op.map { it.first }.toTypedArray()) { _, i -> op[i].second() }
            .setNegativeButton("Cerrar", null).show()
    }
}
