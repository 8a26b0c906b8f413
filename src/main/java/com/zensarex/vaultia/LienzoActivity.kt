/*
 * The sketch editor around CroquisVista. construir loads the sketch by its "id" (and finishes if
 * there is none), sets the view from it and builds the tool bars above. Every change the view
 * reports is saved at once into the latest stored copy of the sketch, so what other screens add
 * (the material estimate) stays. Text, dimensions and photos come from the view's callbacks. The
 * ⋮ menu holds the material estimate, the to-scale PDF, the image, the chat ("conv" sends to that
 * chat), name and folder, more sheet and clearing. Without a valid licence the sketch is only shown.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/** El lienzo de un croquis (extra "id", y "conv" si viene del chat). */
class LienzoActivity : Segura() {
    override val rehacerAlVolver = false
    private lateinit var vista: CroquisVista
    private lateinit var barra: LinearLayout
    private var id = ""
    /** Dónde va la foto que se está pidiendo. */
    private var punto: Pair<Float, Float>? = null

    override fun construir() {
        val o = Cofre.item(intent.getStringExtra("id"))?.takeIf { it.optString("tipo") == "croquis" } ?: run { finish(); return }
        id = o.optString("id")
        vista = CroquisVista(this).apply {
            el = JSONArray((o.optJSONArray("el") ?: JSONArray()).toString())
            w = o.optDouble("w", 1000.0).toFloat(); h = o.optDouble("h", 1400.0).toFloat()
            cuadricula = o.optBoolean("cuadricula"); cuadroCm = o.optInt("cuadro_cm", 10); ajustar = o.optBoolean("ajustar")
            color = Croquis.COLORES[0]
            soloVer = !Ajustes.licenciaVigente(this@LienzoActivity)
            Croquis.cargarFotos(this@LienzoActivity, el)
            fondo = o.optString("foto").ifEmpty { null }?.let { Croquis.foto(this@LienzoActivity, it) }
            cambiado = { guardar(); pintarBarra() }
            pedirTexto = { x, y -> ponerTexto(x, y) }
            pedirCota = { cota, cm -> ponerCota(cota, cm) }
            pedirFoto = { x, y -> punto = x to y; pedirImagen(FOTO) }
        }
        barra = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val raiz = pantalla(o.optString("titulo").ifEmpty { "Croquis" }, Croquis.carpetaTexto(o.optString("carpeta")),
            arriba = barra, onMenu = { menu() })
        raiz.addView(vista, LinearLayout.LayoutParams(-1, -2))
        pintarBarra()
    }

    /** Lo que cambia el croquis pasa antes por la licencia. */
    private fun escribir(f: () -> Unit) { if (puedeEscribirAqui()) f() }

    private fun boton(t: String, activo: Boolean, f: () -> Unit) = texto(t, 13.5f, if (activo) Color.WHITE else TEXTO, true).apply {
        background = if (activo) fondo(Croquis.COLOR, 12) else fondo(TARJETA, 12, LINEA)
        setPadding(dp(10), dp(6), dp(10), dp(6)); setOnClickListener { f() }
    }

    private fun tira(vararg vs: View) = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            vs.forEach { addView(it, ((it.layoutParams as? LinearLayout.LayoutParams) ?: LinearLayout.LayoutParams(-2, -2)).apply { marginEnd = dp(6) }) }
        })
    }

    /** Las dos filas de herramientas, repintadas tras cada cambio. */
    private fun pintarBarra() {
        barra.removeAllViews()
        val v = vista
        barra.addView(tira(*(HERRAMIENTAS.map { (k, n) ->
            boton(n, !v.soloVer && v.herramienta == k) { escribir { v.soloVer = false; v.herramienta = k; pintarBarra() } }
        } + boton("✋ Mover", v.soloVer) { if (v.soloVer) escribir { v.soloVer = false; pintarBarra() } else { v.soloVer = true; pintarBarra() } })
            .toTypedArray()))
        val colores = Croquis.COLORES.map { c ->
            View(this).apply {
                background = fondo(c, 14).apply { setStroke(dp(if (c == v.color) 3 else 1), if (c == v.color) Croquis.COLOR else LINEA) }
                layoutParams = LinearLayout.LayoutParams(dp(28), dp(28))
                setOnClickListener { v.color = c; pintarBarra() }
            }
        }
        val otros = listOfNotNull(
            boton("Grosor ${v.grosor.toInt()}", false) { v.grosor = GROSORES[(GROSORES.indexOf(v.grosor) + 1) % GROSORES.size]; pintarBarra() },
            boton("↶", false) { escribir { v.deshacer() } }.apply { alpha = if (v.puedeDeshacer()) 1f else 0.4f },
            boton("↷", false) { escribir { v.rehacer() } }.apply { alpha = if (v.puedeRehacer()) 1f else 0.4f },
            boton("▦ Cuadros", v.cuadricula) { escribir { v.cuadricula = !v.cuadricula; v.invalidate(); guardar(); pintarBarra() } },
            if (v.cuadricula) boton("1 cuadro = " + (Croquis.CUADROS.firstOrNull { it.first == v.cuadroCm }?.second ?: "${v.cuadroCm} cm"), false) {
                escribir {
                    AlertDialog.Builder(this).setTitle("▦ Un cuadro mide…")
                        .setItems(Croquis.CUADROS.map { it.second }.toTypedArray()) { _, i ->
                            v.cuadroCm = Croquis.CUADROS[i].first; guardar(); pintarBarra()
                        }.show()
                }
            } else null,
            boton("🧲 Imán", v.ajustar) { escribir { v.ajustar = !v.ajustar; guardar(); pintarBarra() } },
            if (v.fondo != null) boton("👁️ Dibujo", v.verDibujo) { v.verDibujo = !v.verDibujo; v.invalidate(); pintarBarra() } else null,
        )
        barra.addView(tira(*(colores + otros).toTypedArray()), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
    }

    /** El croquis guardado, con lo del lienzo puesto encima. */
    private fun guardar() {
        val o = Cofre.item(id)?.let { JSONObject(it.toString()) } ?: return
        Cofre.poner(this, "items", o.put("el", JSONArray(vista.el.toString())).put("h", vista.h.toDouble())
            .put("cuadricula", vista.cuadricula).put("cuadro_cm", vista.cuadroCm).put("ajustar", vista.ajustar))
    }

    private fun pedirValor(titulo: String, pista: String, valor: String, listo: (String) -> Unit) {
        val campo = campo(pista, valor = valor)
        AlertDialog.Builder(this).setTitle(titulo)
            .setView(LinearLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(campo, lp()) })
            .setPositiveButton("Poner") { _, _ -> listo(campo.text.toString().trim()) }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun ponerTexto(x: Float, y: Float) = pedirValor("🔤 Texto", "Texto", "") { t ->
        if (t.isNotEmpty()) vista.anadir(JSONObject().put("k", "texto").put("p", JSONArray().put(x.toDouble()).put(y.toDouble()))
            .put("c", vista.color).put("t", 34).put("txt", t))
    }

    /** La medida de una cota: con cuadrícula viene ya la que mide en cuadros. */
    private fun ponerCota(cota: JSONObject, cm: Double?) =
        pedirValor("↔️ ¿Cuánto mide?", "Medida (por ejemplo, 1,55 m)", cm?.let { Croquis.medida(it) }.orEmpty()) { t ->
            vista.anadir(cota.put("txt", t))
        }

    private fun menu() {
        val o = Cofre.item(id)?.let { JSONObject(it.toString()) } ?: return
        val acciones = listOfNotNull<Pair<String, () -> Unit>>(
            "🧮  Calcular el material" to { startActivity(Intent(this, MaterialActivity::class.java).putExtra("id", id)) },
            "🖨️  PDF a escala" to { EscalaPdf.elegir(this, o) },
            "🖼️  Compartir como imagen" to { EscalaPdf.compartirImagen(this, o) },
            "💬  Enviar por el chat" to { enviarChat(o) },
            "✏️  Nombre y carpeta" to {
                escribir {
                    datosCroquis(this, "Nombre y carpeta", o.optString("titulo"), o.optString("carpeta")) { t, a ->
                        Cofre.poner(this, "items", o.put("titulo", t).put("carpeta", a)); construir()
                    }
                }
            },
            if (vista.fondo == null) "➕  Más hoja" to { escribir { vista.h += 400f; vista.requestLayout(); guardar() } } else null,
            "🗑️  Borrar todo" to { escribir { confirmar("Borrar todo", "¿Borro todo lo dibujado en este croquis?", "Borrar") { vista.borrarTodo() } } },
        )
        AlertDialog.Builder(this).setItems(acciones.map { it.first }.toTypedArray()) { _, i -> acciones[i].second() }.show()
    }

    /** Al chat del que viene o, si no, a uno de tus chats: como copia editable o como imagen. */
    private fun enviarChat(o: JSONObject) {
        fun mandar(conv: Int) {
            AlertDialog.Builder(this).setTitle("💬 ¿Cómo lo mandas?")
                .setItems(arrayOf("✏️  Que puedan abrirlo y editar una copia", "🖼️  Como imagen")) { _, i ->
                    Toast.makeText(this, "Enviando el croquis…", Toast.LENGTH_SHORT).show()
                    CroquisChat.enviar(this, listOf(conv), o, i == 0) { n, err ->
                        if (n == 0) aviso("No se ha enviado", err ?: "Sin conexión.")
                        else Toast.makeText(this, "Croquis enviado", Toast.LENGTH_SHORT).show()
                    }
                }.show()
        }
        val conv = intent.getIntExtra("conv", 0)
        if (conv > 0) return mandar(conv)
        val convs = Panel.convs(this)
        if (convs.isEmpty()) return aviso("Enviar por el chat", "Aún no tienes conversaciones.")
        AlertDialog.Builder(this).setTitle("💬 ¿A qué chat?")
            .setItems(convs.map { it.optString("titulo") }.toTypedArray()) { _, i -> mandar(convs[i].optInt("conv")) }.show()
    }

    @Deprecated("Activity del framework")
    @Suppress("DEPRECATION")
    override fun onActivityResult(codigo: Int, resultado: Int, datos: Intent?) {
        super.onActivityResult(codigo, resultado, datos)
        val uri = imagenVuelta(FOTO, codigo, resultado, datos) ?: return
        val (x, y) = punto ?: return
        // A photo 300 units wide (under a third of the sheet), as tall as its proportion asks.
        meterFoto(uri) { f, proporcion ->
            vista.anadir(JSONObject().put("k", "foto").put("f", f).put("p", JSONArray()
                .put(x.toDouble()).put(y.toDouble()).put(x + 300.0).put(y + 300.0 * proporcion)))
        }
    }

    companion object {
        const val FOTO = 81
        private val HERRAMIENTAS = listOf(
            "trazo" to "✏️ Lápiz", "rotulador" to "🖍️ Rotulador", "linea" to "📏 Línea", "rect" to "▭ Rectángulo",
            "circulo" to "◯ Círculo", "cota" to "↔️ Cota", "angulo" to "📐 Ángulo", "texto" to "🔤 Texto",
            "foto" to "📷 Foto", "borrar" to "🧽 Borrar",
        )
        private val GROSORES = listOf(3f, 5f, 9f, 14f)
    }
}
