/*
 * Runs one Burbujas match: it reads the setup from the intent, shows a BurbujasVista and, while
 * the screen is visible, drives a background thread that first gets a pass from the server and
 * then trades the view's input for game state about every 115 ms. onResume and onPause start and
 * stop the loop through the volatile vivo flag. salir lets one last message go out after leaving.
 * When a reply marks the end, the result is handed to the UI thread, which records the finish,
 * stores the best personal mark and plays a sound.
 */
package com.zensarex.vaultia

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// La partida de Burbujas: manda la entrada al servidor y pinta el estado que devuelve.
class BurbujasActivity : Segura(), SiempreClaro {

    override val rehacerAlVolver = false

    private lateinit var vista: BurbujasVista

    private var pid = ""
    private var meta = 123
    private var solo = false

    /**
     * Only one loop thread may run, so empezar checks whether this thread is still alive before
     * creating another.
     */
    private var hilo: Thread? = null
    @Volatile private var vivo = false      // la pantalla es visible: hay que tener un bucle vivo
    @Volatile private var salir = false     // el jugador pidió salir
    /**
     * Obtained once per activity, so resuming after a pause goes straight back into the loop
     * without entering again.
     */
    @Volatile private var pase: String? = null  // el pase de esta partida
    /**
     * Set only by the loop thread once a reply has fin equal to 1, after which back and exit close
     * the screen with no dialog.
     */
    private var acabada = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Mantiene la pantalla encendida durante la partida.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun construir() {
        solo = intent.getBooleanExtra("solo", false)
        pid = intent.getStringExtra("pid") ?: ""
        meta = intent.getIntExtra("meta", 123)

        vista = BurbujasVista(this, Burbujas.mapa(meta), Burbujas.zurdo(this)).apply {
            alSalir = { preguntarSalir() }
            // Finishing with repetir set starts a fresh solo match with the same meta.
            alAcabar = { repetir -> finish(); if (repetir) Burbujas.solo(this@BurbujasActivity, meta) }
            soloContraBots = this@BurbujasActivity.solo
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFFF7FAF8.toInt())
            addView(vista, FrameLayout.LayoutParams(-1, -1))
        })
        pantallaCompleta()
    }

    // Oculta las barras del sistema; reaparecen al deslizar.
    private fun pantallaCompleta() {
        // With no controller the bars stay as they are.
        val c = window.insetsController ?: return
        c.hide(WindowInsets.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(focus: Boolean) {
        super.onWindowFocusChanged(focus)
        // Bars can show after a swipe or a dialog, so full screen is restored each time focus
        // returns.
        if (focus) pantallaCompleta()
    }

    override fun onResume() {
        super.onResume()
        vivo = true
        // Solo arranca con el cofre abierto.
        if (Cofre.abierto) empezar()
    }

    override fun onPause() {
        super.onPause()
        // The loop reads this flag at the top of each pass and stops unless an exit is still
        // pending.
        vivo = false
        vista.parar()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (acabada) { finish(); return }   // ya ha terminado
        preguntarSalir()
    }

    // Contra los bots salir acaba la partida; con humanos se puede salir un momento o abandonar.
    private fun preguntarSalir() {
        if (acabada) { finish(); return }
        val d = AlertDialog.Builder(this).setTitle("¿Salir de la partida?")
        if (solo) {
            d.setMessage("La partida contra los bots se acaba aquí.")
                .setPositiveButton("Salir") { _, _ -> salir = true; finish() }
        } else {
            d.setMessage("Puedes salir un momento y volver desde el chat mientras dure, o abandonarla del todo.")
                .setPositiveButton("Salir un momento") { _, _ -> finish() }
                .setNeutralButton("Abandonar") { _, _ -> salir = true; abandonar() }
        }
        d.setNegativeButton("Seguir jugando", null).show()
    }

    // Da la partida por acabada con otro jugador como ganador y sale.
    private fun abandonar() {
        val partida = Juegos.partida(pid)
        if (partida != null) {
            val n = Juegos.jugadores(partida).size
            val yo = partida.optInt("yo")
            // When no better human is found, the next seat is used: with yo = 2 and n = 3 that
            // gives (2 + 1) % 3 = 0.
            val mirando = vista.mejorHumanoMenos(yo, n)
                ?: ((yo + 1) % n)   // sin humano mejor, el siguiente jugador
            Burbujas.acabar(applicationContext, pid, mirando, null)
        }
        finish()
    }

    // ---- Bucle de red: manda entrada, recibe estado, cada 115 ms ----

    private fun empezar() {
        vista.arrancar()
        // arrancar runs on every resume, but a quick pause and resume reuses a thread that is
        // still running instead of starting a second one.
        if (hilo?.isAlive == true) return
        hilo = Thread {
            if (pase == null) {
                val entra = if (solo) JSONObject().put("solo", true).put("meta", meta)
                else JSONObject().put("pid", pid).put("conv", intent.getIntExtra("conv", 0))
                    .put("jug", JSONArray(intent.getIntArrayExtra("jug")?.toList() ?: emptyList<Int>()))
                    .put("meta", meta)
                val r = try { Servidor.llamar(applicationContext, "social_burbujas_entrar", entra) }
                        catch (_: Exception) { null }
                // A thrown call, a missing reply or any status other than 200 shows the server's
                // error text or a fallback message, and the thread ends without looping.
                if (r == null || r.codigo != 200) {
                    val msg = r?.datos?.optString("error")?.takeIf { it.isNotEmpty() }
                        ?: "Sin conexión. Burbujas necesita internet."
                    runOnUiThread {
                        if (!isFinishing) AlertDialog.Builder(this).setTitle("No se puede entrar")
                            .setMessage(msg).setPositiveButton("Vale") { _, _ -> finish() }
                            .setOnCancelListener { finish() }.show()
                    }
                    return@Thread
                }
                pase = r.datos!!.optString("pase")
            }
            bucle(applicationContext)
        }.also { it.start() }
    }

    private fun bucle(app: Context) {
        // Sent with every message: it is 1 until a reply carries key p, then 0 for the rest of the
        // loop.
        var n = 1
        var libres = 0
        // salir keeps the loop going after finish() has already cleared vivo, so the farewell
        // still goes out.
        while (vivo || salir) {
            val t0 = SystemClock.elapsedRealtime()
            val manda = vista.entrada().put("k", pase).put("n", n)
            val despedida = salir
            if (despedida) manda.put("sal", 1)

            val (codigo, d) = try { mandar(manda) } catch (_: Exception) { 0 to null }
            // Once the farewell is sent, the loop ends whatever the reply, and the flag is
            // cleared.
            if (despedida) { salir = false; return }   // despedida hecha

            if (codigo == 200 && d != null) {
                if (d.has("p")) n = 0
                vista.recibir(d)
                if (d.optInt("fin") == 1 && !acabada) {
                    acabada = true
                    // alAcabar updates the view and plays a sound, so it is posted to the UI
                    // thread, and acabada stops it running twice.
                    runOnUiThread { alAcabar(d) }
                }
                libres = 0
            } else if (codigo == 403 || codigo == 410) {
                // La partida ya no vale: se da por acabada en local y se avisa.
                val msg = d?.optString("error")?.takeIf { it.isNotEmpty() } ?: "Esta partida ya no existe."
                // pid is empty in solo matches, so only a match started from chat is closed
                // locally, with -1 as the winner.
                if (pid.isNotEmpty()) Burbujas.acabar(app, pid, -1, null)
                runOnUiThread {
                    if (!isFinishing) AlertDialog.Builder(this).setTitle("Burbujas").setMessage(msg)
                        .setPositiveButton("Vale") { _, _ -> finish() }
                        .setOnCancelListener { finish() }.show()
                }
                return
            } else {
                // Fallo de red: avisa tras tres fallos seguidos y espera cada vez más.
                libres++
                vista.sinConexion(libres >= 3)
                // Waiting grows with consecutive failures: 1 gives 300 ms, 3 gives 900 ms, and 7
                // or more are capped at 2000 ms.
                SystemClock.sleep(minOf(2000L, libres * 300L))
            }
            if (acabada) break
            // Keeps each pass near 115 ms: a 40 ms round trip leaves a 75 ms sleep, and a pass
            // that already took longer does not sleep.
            val dormir = 115 - (SystemClock.elapsedRealtime() - t0)
            if (dormir > 0) SystemClock.sleep(dormir)
        }
    }

    /**
     * Returns the HTTP status and the body parsed as JSON, read from the error stream for non-2xx
     * codes, with null when the body is not JSON. Connection errors propagate, and bucle turns
     * them into code 0.
     */
    private fun mandar(o: JSONObject): Pair<Int, JSONObject?> {
        val c = URL(Servidor.red("https://juegos.example/burbujas.php")).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        try {
            c.outputStream.use { it.write(o.toString().toByteArray(Charsets.UTF_8)) }
            val codigo = c.responseCode
            val texto = (if (codigo in 200..299) c.inputStream else c.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return codigo to (try { JSONObject(texto) } catch (_: Exception) { null })
        } finally { c.disconnect() }
    }

    // Cierra la partida, guarda la mejor marca propia y suena el resultado.
    private fun alAcabar(d: JSONObject) {
        // o is this player's index in the final reply, matched against the first column of each
        // rank row.
        val yo = d.optInt("o")
        if (pid.isNotEmpty())
            Burbujas.acabar(applicationContext, pid, d.optInt("gana", -1), d.optJSONArray("rank"))
        var mejor = 0
        d.optJSONArray("rank")?.let { rk ->
            for (i in 0 until rk.length()) {
                val r = rk.optJSONArray(i) ?: continue
                // For this player's row, the mark is the larger of columns 1 and 3; rows that are
                // not arrays are skipped.
                if (r.optInt(0) == yo) mejor = maxOf(r.optInt(1), r.optInt(3))
            }
        }
        // Whatever apuntar returns for this mark is handed to the view to display.
        vista.record = Burbujas.apuntar(applicationContext, mejor)
        Sonidos.sonar(this, if (d.optInt("gana", -1) == yo) "ganar" else "perder")
    }

    /**
     * Clearing vivo lets a loop still running stop at its next check.
     */
    override fun onDestroy() { super.onDestroy(); vivo = false }
}
