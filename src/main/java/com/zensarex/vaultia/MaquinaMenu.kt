/*
 * Chains the dialogs for a game against the machine. menu first blocks the flow if a normal game
 * is running, then offers to resume or drop a half-finished machine game, and otherwise falls
 * through to elegirJuego. elegirJuego leads to elegir, where the player picks how many machines;
 * elegir then leads to elegirNivel, where the player picks the level. Only the last step calls
 * Maquina.preparar and opens JuegoActivity with -1 as its second argument. "burbujas" leaves this
 * chain at the start.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent

/**
 * Menú del juego contra la máquina: elegir juego, cuántas máquinas y el nivel.
 */
object MaquinaMenu {

    /** Elige cuántas máquinas compiten (y la variante si toca), luego el nivel. */
    fun elegir(a: Activity, juego: String, meta: Int) {
        // Bubbles skips both the machine-count and level dialogs and goes straight to
        // Burbujas.solo with the same target.
        if (juego == "burbujas") { Burbujas.solo(a, meta); return }
        val opciones = when {
            juego == "billar" -> listOf(1, 3)          // 3 con variante: una pareja contigo
            // until excludes the maximum, so a game whose maxJugadores is 4 offers 1, 2 and 3
            // machines.
            juego in Juegos.VARIOS -> (1 until Juegos.maxJugadores(juego)).toList()
            else -> listOf(1)
        }
        // With a single option there is nothing to ask, so the count dialog is skipped and one
        // machine is assumed.
        if (opciones.size == 1) { elegirNivel(a, juego, meta, 1); return }
        AlertDialog.Builder(a)
            .setTitle("${Juegos.nombre(juego)}: ¿contra cuántas máquinas?")
            .setItems(opciones.map { n ->
                val s = if (n > 1) "s" else ""
                val extra = when {
                    juego == "billar" && n == 3 -> " (por parejas: una va contigo)"
                    else -> ""
                }
                "🤖  $n máquina$s$extra"
            }.toTypedArray()) { _, i -> elegirNivel(a, juego, meta, opciones[i]) }
            .show()
    }

    /**
     * The selected level is passed on as its index nv in Maquina.NIVELES, and the emoji is picked
     * by that same index.
     */
    private fun elegirNivel(a: Activity, juego: String, meta: Int, maquinas: Int) {
        AlertDialog.Builder(a)
            .setTitle("🤖 Nivel de la máquina")
            .setItems(Maquina.NIVELES.mapIndexed { i, n ->
                listOf("🙂", "😐", "😈")[i] + "  " + n
            }.toTypedArray()) { _, nv ->
                Maquina.preparar(a, maquinas, nv)
                // preparar runs before cuentas() is read for the activity, and the pairs flag is
                // set only for billiards with 3 machines.
                JuegoActivity.abrir(a, -1, juego, cuentas = Maquina.cuentas(),
                    par = (juego == "billar" && maquinas == 3), meta = meta)
            }
            .show()
    }

    /**
     * Entrada del botón: reanudar la partida a medias si hay una, si no,
     * elegir juego.
     */
    fun menu(a: Activity) {
        // A running ordinary game takes priority, so the player only gets a warning and no menu.
        val enMarcha = Juegos.enPartida()
        if (enMarcha != null) {
            aviso(a, "Ya estás en una partida",
                "Estás jugando a ${Juegos.dondeTexto(enMarcha)}. Acábala o retírate antes de jugar contra la máquina.")
            return
        }
        // The half-finished game is a JSON object whose "juego" and "id" fields drive the summary
        // text and the resume call; the negative button forgets it before showing the game list.
        val med = Maquina.aMedias()
        if (med != null) {
            AlertDialog.Builder(a)
                .setTitle("🤖 Tienes una partida a medias")
                .setMessage("${Juegos.ICONOS[med.optString("juego")] ?: "🎮"} ${Juegos.nombre(med.optString("juego"))} contra la máquina (${Maquina.NIVELES[Maquina.nivel].lowercase()}). ¿La sigues?")
                .setPositiveButton("▶ Seguirla") { _, _ ->
                    JuegoActivity.abrir(a, -1, id = med.optString("id"))
                }
                .setNegativeButton("Dejarla y elegir otro") { _, _ ->
                    Maquina.olvidar(a); elegirJuego(a)
                }
                .show()
            return
        }
        elegirJuego(a)
    }

    private fun elegirJuego(a: Activity) {
        // The list follows the key order of Juegos.NOMBRES, and games chosen here always get a
        // target (meta) of -1.
        val orden = Juegos.NOMBRES.keys.toList()
        // La entrada de estadísticas va primera; el resto de índices se desplaza en uno
        AlertDialog.Builder(a)
            .setTitle("🤖 ¿A qué juegas contra la máquina?")
            .setItems((listOf("📊  Mis estadísticas y la clasificación") +
                orden.map { "${Juegos.ICONOS[it]}  ${Juegos.NOMBRES[it]}" }).toTypedArray()) { _, i ->
                if (i == 0) a.startActivity(Intent(a, EstadisticasActivity::class.java))
                else elegir(a, orden[i - 1], -1)
            }
            .show()
    }
}
