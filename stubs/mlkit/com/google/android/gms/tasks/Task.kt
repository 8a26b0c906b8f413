/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the task type
 * that its calls return, with only the members Traductor uses. The work runs on its own thread and
 * the listeners are called on the main thread, as ML Kit does; a listener added after the end is
 * called at once (on the main thread too).
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor(trabajo: () -> T) {
    private val principal = Handler(Looper.getMainLooper())
    private var hecho = false
    private var resultado: T? = null
    private var fallo: Exception? = null
    private val esperan = mutableListOf<() -> Unit>()

    init {
        Thread {
            val r = try { Result.success(trabajo()) } catch (e: Exception) { Result.failure(e) }
            principal.post {
                val todos = synchronized(this) {
                    hecho = true; resultado = r.getOrNull(); fallo = r.exceptionOrNull() as Exception?
                    esperan.toList().also { esperan.clear() }
                }
                todos.forEach { it() }
            }
        }.start()
    }

    private fun cuando(f: () -> Unit): Task<T> {
        synchronized(this) { if (!hecho) { esperan += f; return this } }
        principal.post(f)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(l: (T) -> Unit): Task<T> = cuando { if (fallo == null) l(resultado as T) }
    fun addOnFailureListener(l: (Exception) -> Unit): Task<T> = cuando { fallo?.let(l) }
    fun addOnCompleteListener(l: (Task<T>) -> Unit): Task<T> = cuando { l(this) }
}
