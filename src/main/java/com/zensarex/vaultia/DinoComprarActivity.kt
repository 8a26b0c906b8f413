/*
 * Shows a market screen whose search box and chips edit one shared JSON filter, and every change
 * sends a copy of that filter as a "mercado" request and rebuilds the result rows. Tapping a row
 * opens comprarDialogo, which lets the buyer pick one of their enclosures or the delivery truck
 * and sends a "comprar" request, or hands off to ofrecer for a lower "ofrecer" bid. Both dialogs
 * live in the companion, take any Activity and run their callback only after the server accepts,
 * which this screen uses to reload. cargar draws nothing until construir has set lista.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

// El mercado de toda Vaultia: busca por especie o vendedor y filtra por grupo, sexo, crías y contactos.
// Tras comprar vuelve a buscar.
class DinoComprarActivity : Segura() {
    /**
     * Root container returned by pantalla; if pantalla returns null, construir stops and no views
     * are built.
     */
    private var caja: LinearLayout? = null
    /**
     * Holds the result rows; cargar clears and refills it on every response.
     */
    private var lista: LinearLayout? = null
    /**
     * Active filter, keyed by texto, grupo, sexo, crias, orden and contactos, with at most one
     * value per key.
     */
    private val filtro = JSONObject()
    /**
     * The two chip rows that pintarChips walks to recolour.
     */
    private var chips: List<FlowLayout> = emptyList()
    override fun construir() {
        caja = pantalla("Comprar animales", "El mercado de toda Vaultia",
            menu = true) ?: return
        val c = caja!!
        val buscar = campo("🔍 Buscar especie o vendedor…", false)
        buscar.setOnEditorActionListener { _, _, _ ->
            filtro.put("texto", buscar.text.toString()); cargar(); true }
        buscar.imeOptions = EditorInfo.IME_ACTION_SEARCH
        buscar.setSingleLine(true)
        c.addView(buscar, lp(abajo = 6))
        val f1 = FlowLayout(this); val f2 = FlowLayout(this)
        chip(f1, "🦕 Dinos", "grupo", "dinos")
        chip(f1, "❄️ Hielo", "grupo", "hielo")
        chip(f1, "🐊 Pantano", "grupo", "pantano")
        chip(f1, "✨ Míticos", "grupo", "miticos")
        chip(f2, "♂", "sexo", "m"); chip(f2, "♀", "sexo", "f")
        chip(f2, "Crías", "crias", 1); chip(f2, "Precio ↑", "orden", "precio"); chip(f2, "👥 Mis contactos", "contactos", 1)
        chips = listOf(f1, f2)
        c.addView(f1, lp()); c.addView(f2, lp(abajo = 6))
        c.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { lista = it }, lp())
        cargar()
    }
    // Cada chip guarda en su tag "clave=valor" para poder repintarlo según el filtro activo.
    private fun chip(flow: FlowLayout, txt: String, clave: String, valor: Any, otros: List<TextView>? = null): TextView {
        val tv = texto(txt, 12.5f, TEXTO, true)
        tv.setPadding(dp(10), dp(5), dp(10), dp(5))
        tv.background = fondo(TARJETA, 14)
        tv.setOnClickListener {
            // Toggles per key: tapping ♂ while "sexo" is "m" clears it, while tapping ♀ replaces
            // "m" with "f", so chips sharing a key act like radio buttons.
            if (filtro.opt(clave) == valor) filtro.remove(clave) else filtro.put(clave, valor)
            flow.parent as? View
            // The list reloads first, then every chip is repainted from the updated filter.
            cargar(); pintarChips() }
        // pintarChips splits this tag on "=", so neither key nor value may contain that character.
        tv.tag = "$clave=$valor"
        flow.addView(tv)
        return tv
    }
    private fun pintarChips() {
        for (flow in chips) for (i in 0 until flow.childCount) {
            val tv = flow.getChildAt(i) as TextView
            val (k, v) = (tv.tag as String).split("=")
            // Comparing as text lets the Int 1 stored for "crias" match the "1" from the tag.
            val on = filtro.opt(k)?.toString() == v
            tv.background = fondo(if (on) 0xFF2E7D32.toInt() else TARJETA, 14)
            tv.setTextColor(if (on) 0xFFFFFFFF.toInt() else TEXTO)
        }
    }
    private fun cargar() {
        // The filter is copied through its JSON text, so adding the "a" action never writes into
        // filtro itself.
        Dino.llamar(this, JSONObject(filtro.toString()).put("a", "mercado")) { d, err ->
            val l = lista ?: return@llamar
            // Old rows are removed before the error or results are drawn, so stale listings never
            // stay on screen.
            l.removeAllViews()
            if (err != null) { l.addView(texto(err, 14f, 0xFFB3261E.toInt())); return@llamar }
            val anuncios = d?.optJSONArray("anuncios") ?: JSONArray()
            // Updates the header line only if a view tagged "subtitulo" is found under the content
            // root.
            findViewById<View>(android.R.id.content)?.findViewWithTag<TextView>("subtitulo")
                ?.text = "${d?.optInt("total")} animales en venta en toda Vaultia"
            // An empty "anuncios" array, or a missing one, shows a single hint row.
            if (anuncios.length() == 0) l.addView(
                texto("No hay animales en venta con esos filtros.", 14f, MUTE), lp(arriba = 10))
            for (i in 0 until anuncios.length()) {
                val an = anuncios.getJSONObject(i)
                val esp = an.optString("esp")
                // Each row's click opens the buy dialog, and a successful purchase or offer
                // reloads the list.
                l.addView(Dino.filaDino(this, esp,
                    "${an.optString("nombre")} ${if (an.optString("sexo") == "f") "♀" else "♂"} · nv ${an.optInt("nivel")}",
                    "${Dino.nombreEsp(esp)} · ${Dino.etapa(an.optString("etapa"))} · ${Dino.edad(an.optDouble("dias"))} · de @${an.optString("alias")}",
                    Dino.euros(an.optInt("precio"))) { comprarDialogo(this, an) { cargar() } }, lp(abajo = 6))
            }
        }
    }
    companion object {
        // Compra: el animal va a uno de tus recintos válidos o, si tu mercado tiene el
        // camión de reparto, al camión.
        fun comprarDialogo(a: Activity, an: JSONObject, conOferta: Boolean = true,
                           listo: () -> Unit) {
            // Without the loaded player state, no dialog is shown.
            val pj = Dino.estado ?: return
            val esp = an.optString("esp")
            val recintos = DinoMercado.recintosValidos(pj, esp)
            val mk = pj.optJSONObject("mercado")
            // The truck is offered only when the market building level is above 0 and some
            // enclosure of type "mercado" lists "camion" in its upgrades.
            val camion = (mk?.optInt("edificio") ?: 0) > 0 &&
                (0 until (pj.optJSONArray("recintos")?.length() ?: 0)).any { i ->
                    val r = pj.optJSONArray("recintos")!!.getJSONObject(i)
                    // The check searches the upgrades array's JSON text, so any entry containing
                    // "camion" counts.
                    r.optString("tipo") == "mercado" && r.optJSONArray("mejoras")?.toString()?.contains("camion") == true }
            val etiquetas = recintos.map { "🏠 ${it.second}" }.toMutableList()
            if (camion) etiquetas += "🚚 Al camión de reparto"
            // The stage line appears only when the listing has "etapa"; size uses a decimal comma,
            // so 2.5 shows as "2,5 m".
            val det = "${an.optString("nombre")} ${if (an.optString("sexo") == "f") "♀" else "♂"} · ${Dino.nombreEsp(esp)}\n" +
                "${if (an.has("etapa")) "${Dino.etapa(an.optString("etapa"))} · ${Dino.edad(an.optDouble("dias"))} · nivel ${an.optInt("nivel")} · ${an.optDouble("tamano").toString().replace('.', ',')} m\n" else ""}" +
                "${if (an.optString("padres").isNotEmpty()) "👪 Hijo de ${an.optString("padres")}\n" else ""}" +
                "👤 Lo vende @${an.optString("alias")}\n\n💶 ${Dino.euros(an.optInt("precio"))}"
            // With no enclosure and no truck, only an information dialog appears, plus the offer
            // button when conOferta is true.
            if (etiquetas.isEmpty()) {
                val db = AlertDialog.Builder(a).setTitle("${Dino.emoji(esp)} ${an.optString("nombre")}")
                    .setMessage("$det\n\n🏠 No tienes un recinto donde pueda vivir (suelo, valla y sitio). Hazle uno en Construir, o pon el camión de reparto en tu mercado.")
                    .setPositiveButton("Vale", null)
                if (conOferta) db.setNeutralButton("💬 Ofrecer menos") { _, _ -> ofrecer(a, an, listo) }
                db.show(); return
            }
            val cont = LinearLayout((a)).apply { orientation = LinearLayout.VERTICAL
                setPadding(a.dp(20), a.dp(4), a.dp(20), 0) }
            cont.addView(a.texto(det, 14f, TEXTO), a.lp(abajo = 10))
            cont.addView(a.texto("🏠 ¿Dónde vivirá?", 13.5f, TEXTO, true))
            val grupo = RadioGroup((a))
            etiquetas.forEachIndexed { i, t -> grupo.addView(RadioButton((a)).apply {
                // Button ids start at 1000, so the id minus 1000 gives the option index, and the
                // first option starts checked.
                id = i + 1000; text = t; textSize = 13.5f; isChecked = i == 0 }) }
            cont.addView(grupo)
            val db = AlertDialog.Builder((a)).setTitle("${Dino.emoji(esp)} ${an.optString("nombre")}")
                .setView(ScrollView((a)).apply { addView(cont) })
                .setPositiveButton("🛒 Comprar · ${Dino.euros(an.optInt("precio"))}") { _, _ ->
                    // Las opciones más allá de los recintos (el camión) se envían como -1.
                    val sel = (grupo.checkedRadioButtonId - 1000).coerceAtLeast(0)
                    val destino = if (sel < recintos.size) recintos[sel].first else -1
                    Dino.llamar(a, JSONObject().put("a", "comprar").put("anuncio",
                        an.optInt("id")).put("recinto", destino)) { d2, e2 ->
                        if (e2 != null) aviso(a, "No se ha podido comprar", e2)
                        else { Sonidos.sonar(a, "ganar")
                            // Success plays the "ganar" sound, shows the server's "msg" and then
                            // calls listo.
                            aviso(a, "🚚 ¡Comprado!", d2?.optString("msg") ?: ""); listo() } }
                }
            if (conOferta) db.setNeutralButton("💬 Ofrecer menos") { _, _ -> ofrecer(a, an, listo) }
            db.setNegativeButton("Cancelar", null).show()
        }

        fun ofrecer(a: Activity, an: JSONObject, listo: () -> Unit) {
            // The suggested offer is 80% of the price with integer division, so 999 becomes 7992 /
            // 10 = 799.
            val input = a.campo("Tu oferta (€)", false, ((an.optInt("precio") * 8) / 10).toString())
                .apply { inputType = InputType.TYPE_CLASS_NUMBER }
            AlertDialog.Builder((a)).setTitle("💬 Ofrecer menos de ${Dino.euros(an.optInt("precio"))}")
                .setView(FrameLayout((a)).apply {
                    setPadding(a.dp(20), a.dp(8), a.dp(20), 0); addView(input) })
                .setPositiveButton("Enviar oferta") { _, _ ->
                    Dino.llamar(a, JSONObject().put("a", "ofrecer")
                        .put("anuncio", an.optInt("id"))
                        .put("precio", input.text.toString().filter { it.isDigit() }.toIntOrNull() ?: 0))
                    { d2, e2 ->
                        if (e2 != null) aviso(a, "Oferta", e2)
                        else { Toast.makeText(a, d2?.optString("msg"), Toast.LENGTH_LONG).show(); listo() } } }
                .setNegativeButton("Cancelar", null).show()
        }
    }
}
