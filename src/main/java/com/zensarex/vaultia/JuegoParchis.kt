/*
 * JuegoActivity's part for Parchís. On my turn the house lights up: a tap rolls (ParchisRodarRunnable
 * shakes the dice over it and sets tirado). With two dice the moves are chosen one at a time into
 * `elegidos` ([clave, ficha]: a die "0"/"1", "s" the sum of 5, "p<k>" a reward): tap a die to pick
 * it, tap a marked piece to see where it lands and again to move it. When nothing is left to move
 * the whole turn goes out as {mv: elegidos} (or {pasa: true}); with one die, {f} or {pasa}.
 * The rivals' moves (ult.movs [q, ficha, from, to]) are shown hopping one after another.
 */
package com.zensarex.vaultia

import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

fun JuegoActivity.parchis(p: JSONObject, s: JSONObject, nueva: Boolean) {
    val yo = p.optInt("yo")
    val toca = Juegos.meToca(p) && yo !in Parchis.fuera(s)
    val n = p.optInt("n") + 1
    val dd = if (Parchis.dosDados(s)) Parchis.dados(s, n) else listOf(Azar.dado(s.optString("sem"), n))
    val t = if (toca && tirado && Parchis.dosDados(s))
        Parchis.tras(s, yo, n, elegidos) ?: Parchis.tras(s, yo, n, JSONArray().also { elegidos = it }) else null
    val vista = ParchisVista(this, t?.s ?: s)
    aLoAncho(vista)
    val pie = texto("", 14f, MUTE).also { caja.addView(it, lp(abajo = 4)) }
    val fila = FilaDados(this, 44)
    val color = Parchis.color(s, yo)
    fila.alCambiar = { vista.ponerDados(fila.valores(), fila.giros(), color) }
    caja.addView(texto("Tus fichas son las de color " + Parchis.NOMBRE_COLOR[color] + ".", 13.5f, MUTE))
    val ult = s.optJSONObject("ult")
    if (nueva && ult != null && ult.optInt("j") != yo) {
        animarMovimientos(vista, ult.optJSONArray("movs"), 0)
        if ("Se come" in ult.optString("ev")) sonar("comer")
    }
    if (!toca) {
        ult?.optJSONArray("dados")?.enteros()?.let { d -> vista.ponerDados(d, d.map { 0f }, Parchis.color(s, ult.optInt("j"))) }
        return
    }
    if (!tirado) {
        if (tirando) return
        vista.casaLuz = color; vista.casaTexto = "TIRA"
        pie.text = "Te toca: toca tu casa para tirar."
        vista.alTocarCasa = {
            tirando = true; vista.casaLuz = -1; sonar("dado")
            relojDado.post(ParchisRodarRunnable(this, Ref.IntRef(), fila, dd, pie))
        }
        return
    }
    vista.ponerDados(dd, dd.map { 0f }, color)
    if (t == null) {
        // Un solo dado: se mueve una ficha que pueda o se pasa.
        val q = Parchis.quienMueve(s, yo)
        val movibles = Parchis.movibles(s, q, Parchis.valor(s, n, q))
        if (movibles.isEmpty()) return terminarTirada(p, JSONObject().put("pasa", true))
        vista.marcadas = movibles.map { q to it }.toSet()
        pie.text = "Has sacado un ${dd[0]}: toca la ficha que mueves."
        vista.alTocar = { j, i -> if (j == q && i in movibles) terminarTirada(p, JSONObject().put("f", i)) }
        return
    }
    val ops = Parchis.opciones(t, yo, dd, s)
    if (ops.isEmpty()) return terminarTirada(p, if (elegidos.length() == 0) JSONObject().put("pasa", true) else JSONObject().put("mv", elegidos))
    val q = Parchis.quienMueve(t.s, yo)
    val sel = dadoSel
    val validas = ops.filter { sel == null || it.clave == sel.toString() }.ifEmpty { ops }
    vista.marcadas = validas.map { q to it.ficha }.toSet()
    vista.dadosUsados = t.usados; vista.dadosElegidos = setOfNotNull(sel)
    vista.alTocarDado = { i -> if (i !in t.usados) { dadoSel = i; fichaSel = -1; pintar(true) } }
    val op = validas.firstOrNull { it.ficha == fichaSel }
    if (op != null) {
        vista.previaFicha = q to op.ficha
        vista.previaDestino = Parchis.destino(t.s, q, op.ficha, op.valor) ?: -2
        pie.text = "Cuenta ${op.valor}: toca otra vez la ficha para moverla."
    } else pie.text = if (Parchis.obligaAbrir(t, yo, dd, s)) "Con dobles tienes que abrir tu barrera." else "Elige un dado y toca la ficha que mueves."
    if (apuntes.remove("parchisMovida") == true) animarMovimientos(vista, JSONArray().put(t.movs.optJSONArray(t.movs.length() - 1)), 0)
    vista.alTocar = { j, i ->
        val elegida = validas.firstOrNull { it.ficha == i }
        if (j == q && elegida != null) {
            if (fichaSel != i) fichaSel = i
            else {
                elegidos.put(JSONArray().put(elegida.clave).put(elegida.ficha))
                fichaSel = -1; dadoSel = null; apuntes["parchisMovida"] = true
            }
            pintar(true)
        }
    }
}

/** Manda la tirada entera cuando ya no queda nada por mover (después de pintar). */
private fun JuegoActivity.terminarTirada(p: JSONObject, m: JSONObject) {
    tirado = false; tirando = true
    relojDado.post { mandar(Juegos.jugar(p, m)) }
}

/** Las fichas movidas ([q, ficha, de, a]), una detrás de otra, casilla a casilla. */
private fun JuegoActivity.animarMovimientos(vista: ParchisVista, movs: JSONArray?, k: Int) {
    val m = movs?.optJSONArray(k) ?: return
    val de = m.optInt(2); val a = m.optInt(3)
    val cam = if (de < 0) listOf(-1, 0) else if (a < de) listOf(de) else (de..a).toList()
    vista.animar(m.optInt(0), m.optInt(1), cam, alCaer = { sonar("paso") }) {
        if (a == Parchis.META) sonar("meta")
        animarMovimientos(vista, movs, k + 1)
    }
}
