/*
 * The one CV, kept encrypted in the vault as the item tipo "cv" (agenda "", so Empleo.cv() finds it
 * without a Context). Empleo.enviarCv sends it in the chat to an offer's author.
 */
package com.zensarex.vaultia

import android.widget.EditText
import android.widget.Toast
import org.json.JSONObject

/** Tu currículum, guardado cifrado en la agenda. */
class CurriculumActivity : Segura() {
    override val rehacerAlVolver = false

    override fun construir() {
        val cv = Empleo.cv()
        val raiz = pantalla("Mi currículum", "Se guarda cifrado en tu agenda", pie = crearBoton("💾  Guardar", 0xFF1565C0.toInt()) { guardar() })
        raiz.addView(texto("Lo escribes una vez y lo mandas con un toque a las ofertas de Empleo: le llega a quien la publica por el chat, cifrado.",
            13f, MUTE), lp(abajo = 6))
        for ((clave, nombre, ejemplo) in CAMPOS) {
            raiz.addView(seccion(nombre))
            raiz.addView(campo(ejemplo, valor = cv?.optString(clave) ?: "", lineas = if (clave in LARGOS) 3 else 1).apply { tag = clave })
        }
        if (cv != null) raiz.addView(botonClaro("🗑️  Borrar mi currículum") {
            if (puedeEscribirAqui()) confirmar("Borrar el currículum", "Se borra de tu agenda. Lo que ya mandaste sigue en esos chats.", "Borrar") {
                Cofre.quitar(this, "items", cv.optString("id")); finish()
            }
        }, lp(arriba = 16))
    }

    private fun guardar() {
        if (!puedeEscribirAqui()) return
        val cv = Empleo.cv()?.let { JSONObject(it.toString()) } ?: JSONObject().put("tipo", "cv").put("agenda", "")
        for ((clave) in CAMPOS) cv.put(clave, window.decorView.findViewWithTag<EditText>(clave).text.toString().trim())
        if (cv.optString("nombre").isEmpty()) return aviso("Falta tu nombre", "Escribe al menos tu nombre.")
        Cofre.poner(this, "items", cv)
        Toast.makeText(this, "📄 Currículum guardado", Toast.LENGTH_SHORT).show()
        finish()
    }

    companion object {
        /** Los apartados del currículum: clave, nombre y ejemplo. */
        val CAMPOS = listOf(
            Triple("nombre", "Nombre", "Nombre y apellidos"), Triple("oficio", "Oficio", "Soldador, albañil, camarera…"),
            Triple("telefono", "Teléfono", "+34 600 000 000"), Triple("email", "Correo", "tu@correo.com"),
            Triple("provincia", "Provincia", "Sevilla"), Triple("experiencia", "Experiencia", "Dónde has trabajado y qué hacías"),
            Triple("formacion", "Formación", "Estudios y cursos"), Triple("carnes", "Carnés", "Carné B, carretillero…"),
            Triple("idiomas", "Idiomas", "Español, inglés"), Triple("disponibilidad", "Disponibilidad", "Desde ya, mañanas…"),
            Triple("sobre_mi", "Sobre mí", "Lo que quieras contar"))
        private val LARGOS = setOf("experiencia", "formacion", "sobre_mi")
    }
}
