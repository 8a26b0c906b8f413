/*
 * DinoValle's client core: the two calls to the park's server (llamar gives the raw reply, hacer runs an action and
 * hands back the new state "e"), the last state and catalogue they keep, and the formatters and rows that every
 * Dino screen shares. Declared for the build; the bodies come with the park's issue.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.view.View
import org.json.JSONObject

/**
 * El núcleo de DinoValle: servidor, estado y catálogo en memoria, y los textos comunes.
 */
object Dino {
    /** Último estado "e" del parque que ha dado el servidor. */
    var estado: JSONObject? = null
    /** Catálogo: especies, terrenos, calles, tiendas, mejoras, vallas y precios. */
    var cat: JSONObject? = null

    /** Icono de cada valla, por nivel 0..2. */
    val VALLA_IC: List<String> get() = TODO("issue 16: the fence icons by level 0..2 (wood, iron, electric)")

    fun llamar(a: Activity, cuerpo: JSONObject, listo: (JSONObject?, String?) -> Unit): Unit =
        TODO("issue 16: send cuerpo to the park's server off the UI thread, keep its e in estado and cat in cat, answer listo(reply, null) or listo(null, error) on the UI thread")

    fun hacer(a: Activity, accion: String, datos: JSONObject? = null, espera: Boolean = false,
              cobrar: Boolean = false, listo: (JSONObject) -> Unit): Unit =
        TODO("issue 16: run action accion with datos through llamar (wait notice when espera or cobrar), show an error, else store and hand the returned e to listo")

    fun barra(a: Activity, e: JSONObject): View =
        TODO("issue 16: the money bar of e: money, picks, stars and visitors per hour")

    fun filaDino(a: Activity, esp: String, titulo: String, sub: String, boton: String, alTocar: () -> Unit): View =
        TODO("issue 16: a clickable card row with the drawing of esp, titulo, sub and a boton pill when boton is not empty")

    fun todosLosDinos(e: JSONObject): List<Pair<Int, JSONObject>> =
        TODO("issue 16: every animal of e's enclosures, paired with its enclosure index")

    fun esp(esp: String): JSONObject = TODO("issue 16: the catalogue entry of species esp, empty when unknown")
    fun nombreEsp(esp: String): String = TODO("issue 16: the species' name from the catalogue, esp when unknown")
    fun emoji(esp: String): String = TODO("issue 16: the species' icon from the catalogue, by type when unknown")
    fun color(esp: String): Int = TODO("issue 16: the species' opaque colour from the catalogue")
    fun euros(n: Int): String = TODO("issue 16: n as money with thousands grouping and €")
    fun tiempo(seg: Int): String = TODO("issue 16: seconds as a short duration (min, h, días)")
    fun edad(dias: Double): String = TODO("issue 16: an age in days as short text")
    fun etapa(etapa: String): String = TODO("issue 16: the stage cria, joven or adulto as its label")
    fun sexo(d: JSONObject): String = TODO("issue 16: ♀ or ♂ for the animal d")
    fun valla(i: Int): String = TODO("issue 16: the name of the fence of level i")
    fun vallaPrecio(i: Int): Int = TODO("issue 16: the price of the fence of level i, from the catalogue")
}
