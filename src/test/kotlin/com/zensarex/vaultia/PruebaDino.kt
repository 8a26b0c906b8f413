/*
 * Test helpers of the park: the park's state on the server stand-in, its calls, dialogs and
 * touches (dialogo, elegir and tocarEnDialogo are PruebaMensajes'). fresca(cls) opens a screen painted with its own
 * "ver" reply, so that no earlier state arrives late over what a test then presses.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Before
import stubs.servidor.Parque
import stubs.servidor.ServidorFalso

abstract class PruebaDino : PruebaMensajes() {
    @Before fun sinParque() { Dino.estado = null; Dino.cat = null; DinoDuelos.rival = null; DinoDuelos.resultado = null }

    fun parque(u: String = "ana") = synchronized(ServidorFalso) { Parque.de(ServidorFalso.cuenta(u)) }
    fun recinto(i: Int, u: String = "ana") = parque(u).getJSONArray("recintos").getJSONObject(i)
    fun cambiar(f: (JSONObject) -> Unit) = synchronized(ServidorFalso) { f(parque()) }
    fun dino(a: String, d: JSONObject = JSONObject()) = Servidor.llamar(app, "dino", d.put("a", a)).datos
    /** El estado y el catálogo del servidor, como los deja el parque al abrirse. */
    fun cargar() { val r = dino("ver"); Dino.estado = r.getJSONObject("e"); Dino.cat = r.getJSONObject("cat") }
    /** La pantalla, pintada con lo que trae su propio "ver" (sin un estado anterior que llegue a destiempo). */
    fun <T : Activity> fresca(cls: Class<T>): T { Dino.estado = null; return lanzar(cls).also { esperar { Dino.estado != null } } }

    fun enDialogo(d: AlertDialog = dialogo()) = vistas(d.window!!.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    inline fun <reified T : View> vista(a: Activity): T = vistas(a.window.decorView).filterIsInstance<T>().first()
    /** Un toque en (x, y) o, con movidas, un trazo que pasa por esas x. */
    fun tocar(v: View, x: Float, y: Float, movidas: List<Float> = emptyList()) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        for (mx in movidas) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, mx, y, 0))
        if (movidas.isEmpty()) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        esperar()
    }
}
