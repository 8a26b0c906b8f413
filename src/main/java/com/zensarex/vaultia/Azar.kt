/*
 * Derives repeatable pseudo-random values from text seeds with SHA-256. Each number comes from
 * hashing the seed joined by colons with labels and indexes, so the same seed and arguments always
 * give the same roll or shuffle.
 */
package com.zensarex.vaultia

import java.io.IOException
import java.security.MessageDigest
import kotlin.text.Charsets

object Azar {

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte digest yields 64 characters.
     */
    @Throws(IOException::class)
    fun hex(b: ByteArray): String =
        b.joinToString("") { "%02x".format(it) }

    /** Hex SHA-256 de un texto (UTF-8). */
    fun sha(t: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest(t.toByteArray(Charsets.UTF_8)))

    /** SHA-256 de "s0:s1". */
    fun semilla(s0: String, s1: String): String = sha("$s0:$s1")

    /** SHA-256 de todas las partes unidas con ":".
     *  Con [todos] de tamaño 2 da lo mismo que [semilla] a 2 argumentos. */
    fun semilla(todos: List<String>): String = sha(todos.joinToString(":"))

    /** Entero sin signo derivado de sha("$sem:p:p:...") tomando los 6
     *  primeros bytes big-endian: valor < 281_474_976_710_656. */
    fun numero(sem: String, vararg partes: Any): Long {
        val h = MessageDigest.getInstance("SHA-256")
            .digest("$sem:${partes.joinToString(":")}".toByteArray(Charsets.UTF_8))
        var n = 0L
        // Folds the first six digest bytes into 48 bits; masking with 0xFF stops sign extension,
        // so byte -1 adds 255 and the result is never negative.
        for (i in 0 until 6) n = (n shl 8) or (h[i].toLong() and 0xFF)
        return n
    }

    /** 1..6, estable por [sem] y posición. */
    fun dado(sem: String, n: Int, k: Int = 0): Int = (numero(sem, "dado", n, k) % 6L).toInt() + 1

    /** Fisher-Yates hacia atrás:
     *  `j = número % (i+1)`, intercambia l[i] y l[j]. */
    fun <T> barajar(l: MutableList<T>, sem: String, vararg que: Any): MutableList<T> {
        for (i in l.size - 1 downTo 1) {
            // The label, the extra parts and i make each step hash distinct input; j always falls
            // in 0..i, e.g. i=3 gives 0..3.
            val j = (numero(sem, "baraja", *que, i) % (i + 1L)).toInt()
            val t = l[i]; l[i] = l[j]; l[j] = t
        }
        return l
    }
}
