/*
 * JuegoActivity's part for Fincas: the board (square upright, 12 × 6 with the players' panel on its
 * side), the dice that light up on my turn (FincasTiradaRunnable rolls them and sends {tirar}), the
 * buttons of each phase (buy or not, build or end the turn, leave jail, answer an offer) and the
 * sheet of a tapped square, from which a street is offered to buy or to sell.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Builds the Fincas screen from the game record p and the state s. An offer addressed to me
 * replaces every other button and returns early. Otherwise buttons appear only on my turn while no
 * roll is running, and s.fase chooses them. nueva only decides whether the last move is animated.
 */
fun JuegoActivity.fincas(p: JSONObject, s: JSONObject, nueva: Boolean) {
    val yo = p.optInt("yo")
    val toca = Juegos.meToca(p)
    val fase = s.optString("fase", "tirar")
    val ult = s.optJSONObject("ult")
    val vista = FincasVista(this, s, nombres(p), avatares(p), horizontal)
    aLoAncho(vista, if (horizontal) 0.5f else 1f)
    // Both the dice tap and the roll button share this lambda, so it checks the turn, the phase
    // and tirando again when called. Setting tirando blocks a second roll before the first one is
    // sent. Both dice come from the seed sem and the next move number n, faces 0 and 1, so the
    // values are fixed before the runnable shows them.
    val tirar = {
        if (Juegos.meToca(p) && fase == "tirar" && !tirando) {
            tirando = true; vista.dadosLuz = false; sonar("dado")
            val n = p.optInt("n") + 1
            val sem = s.optString("sem")
            relojDado.post(FincasTiradaRunnable(this, Ref.IntRef(), vista, listOf(Azar.dado(sem, n, 0), Azar.dado(sem, n, 1)), p))
        }
    }
    // The dice light up only on my turn, in phase tirar, with no roll running.
    vista.dadosLuz = toca && fase == "tirar" && !tirando
    // When it is not my roll, the last dice are shown: ult.dados [3, 5] gives "Saca 3 y 5". The
    // text is empty if there is no ult or it has no dados.
    vista.textoDados = if (toca && fase == "tirar") "Te toca tirar" else ult?.optJSONArray("dados")?.let { "Saca ${it.optInt(0)} y ${it.optInt(1)}" } ?: ""
    vista.alTocarDados = tirar
    vista.alTocar = { i -> casilla(p, s, i) }
    if (horizontal) {
        vista.relojDesde = p.optLong("desde"); vista.relojPara = if (fase == "tirar") "para tirar" else "para decidir"
        vista.textoUltimo = Fincas.conNombres(ult?.optString("ev") ?: "") { Juegos.nombreJugador(p, it) }
        // A limit of 0 means the game has no round cap, so it reads "sin límite" here and the
        // money line below leaves out " de N".
        vista.textoRonda = "Ronda ${Fincas.ronda(s)} de " + Fincas.limiteRondas(s).let { if (it == 0) "sin límite" else "$it" }
    }
    caja.addView(texto("Tienes ${Fincas.dinero(s, yo)} € · ronda ${Fincas.ronda(s)}" +
        Fincas.limiteRondas(s).let { if (it == 0) "" else " de $it" }, 14f, TEXTO, true), lp(abajo = 4))
    // The move is animated only for a freshly received state whose last event carries pasos.
    if (nueva && ult != null && ult.has("pasos")) {
        val de = ult.optInt("de"); val a = ult.optInt("a")
        // The path wraps on 32 squares: de 30 with pasos 4 gives 30, 31, 0, 1, 2. If the piece
        // ended elsewhere (a = 8), a is appended and the last hop is drawn long.
        val cam = (0..ult.optInt("pasos")).map { (de + it) % 32 }
        val largo = cam.last() != a
        vista.animar(ult.optInt("j"), if (largo) cam + a else cam, largo, alCaer = { _, l -> sonar(if (l) "salto" else "paso") })
    }
    val of = Fincas.oferta(s)
    if (of != null && of.optInt("a") == yo && toca) {
        val f = Fincas.TABLERO[of.optInt("finca")]
        caja.addView(texto("${Juegos.nombreJugador(p, of.optInt("de"))} te ofrece " +
            (if (of.optBoolean("compra")) "comprarte" else "venderte") + " ${f.nombre} por ${of.optInt("precio")} €.", 15f, TEXTO, true))
        jugada("Acepto el trato") { Juegos.jugar(p, JSONObject().put("trato", true)) }
        jugada("No, gracias") { Juegos.jugar(p, JSONObject().put("trato", false)) }
        return
    }
    if (!toca || tirando) return
    when (fase) {
        "tirar" -> {
            boton("🎲  Tirar los dados") { tirar() }
            if (Fincas.enCalabozo(s, yo)) {
                jugada("Pagar ${Fincas.MULTA_CALABOZO} € y salir") { Juegos.jugar(p, JSONObject().put("pagar", true)) }
                // libre holds a count per player, and any count above 0 lets me use the card
                // instead of paying.
                if (s.getJSONArray("libre").optInt(yo) > 0) jugada("Usar la tarjeta para salir") { Juegos.jugar(p, JSONObject().put("carta", true)) }
            }
        }
        "decidir" -> {
            // pend is the index of the square waiting for the buy-or-not decision.
            val f = Fincas.TABLERO[s.optInt("pend")]
            jugada("Comprar ${f.nombre} por ${f.precio} €") { Juegos.jugar(p, JSONObject().put("comprar", true)) }
            jugada("No comprarla") { Juegos.jugar(p, JSONObject().put("comprar", false)) }
        }
        "acciones" -> {
            // Each street Fincas.construibles returns gets its own button, priced by its group in
            // CASA_PRECIO.
            for (i in Fincas.construibles(s, yo))
                jugada("Construir en ${Fincas.TABLERO[i].nombre} (${Fincas.CASA_PRECIO[Fincas.TABLERO[i].grupo]} €)") { Juegos.jugar(p, JSONObject().put("construir", i)) }
            jugada("Terminar el turno") { Juegos.jugar(p, JSONObject().put("terminar", true)) }
        }
    }
}

/** La ficha de una casilla; si se puede, ofrecer comprarla (de otro) o venderla (mía). */
private fun JuegoActivity.casilla(p: JSONObject, s: JSONObject, i: Int) {
    val f = Fincas.TABLERO[i]
    val yo = p.optInt("yo")
    // Squares that are not fincas get -1, so they show no owner line.
    val dueno = if (Fincas.esFinca(i)) Fincas.dueno(s, i) else -1
    val txt = StringBuilder(f.nombre)
    if (f.precio > 0) txt.append("\nPrecio: ${f.precio} €")
    if (dueno >= 0) txt.append("\nDe ${Juegos.nombreJugador(p, dueno)}").append(
        if (f.tipo == 1) " · ${Fincas.casas(s, i)} casas · alquiler ${Fincas.alquiler(s, i, 7)} €" else "")
    val d = AlertDialog.Builder(this).setTitle(f.corto).setMessage(txt).setPositiveButton("Vale", null)
    if (Fincas.negociable(s, i) && Fincas.puedeOfrecer(s, yo)) d.setNeutralButton(if (dueno == yo) "Venderla" else "Ofrecer comprarla") { _, _ ->
        val otros = (0 until Fincas.jugadores(s)).filter { it != yo && it !in Fincas.fuera(s) }
        // With one candidate, the sale goes straight to them. With more, a list is shown and k
        // indexes otros.
        if (dueno != yo) ofrecer(p, i, dueno, true)
        else if (otros.size == 1) ofrecer(p, i, otros[0], false)
        else AlertDialog.Builder(this).setTitle("¿A quién?").setItems(otros.map { Juegos.nombreJugador(p, it) }.toTypedArray()) { _, k ->
            ofrecer(p, i, otros[k], false) }.show()
    }
    d.show()
}

private fun JuegoActivity.ofrecer(p: JSONObject, i: Int, a: Int, compra: Boolean) {
    // The price field starts at the list price. Text that does not parse as an integer is sent as
    // 0.
    val precio = campo("Precio en €", numerico = true, valor = Fincas.TABLERO[i].precio.toString())
    AlertDialog.Builder(this).setTitle(if (compra) "Ofrecer comprar ${Fincas.TABLERO[i].nombre}" else "Vender ${Fincas.TABLERO[i].nombre}")
        .setView(LinearLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(precio, LinearLayout.LayoutParams(-1, -2)) })
        .setPositiveButton("Ofrecer") { _, _ ->
            mandar(Juegos.jugar(p, JSONObject().put("ofrece", JSONObject().put("finca", i).put("a", a)
                .put("precio", precio.text.toString().toIntOrNull() ?: 0).put("compra", compra))))
        }.setNegativeButton("Cancelar", null).show()
}
