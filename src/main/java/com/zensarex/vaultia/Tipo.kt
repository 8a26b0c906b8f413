package com.zensarex.vaultia

// Como se muestra cada tipo de entrada: titulo, texto de alta, icono y color.
data class Tipo(val titulo: String, val nuevo: String, val icono: String, val color: Int)

// Los tipos de la agenda, en el orden del menú de alta (EditarActivity los lee por su clave).
val TIPOS: Map<String, Tipo> = linkedMapOf(
    "cita" to Tipo("Cita", "＋ Nueva cita", "📅", 0xFF2E7D32.toInt()),
    "tarea" to Tipo("Tarea", "＋ Nueva tarea", "✅", 0xFF2F6FB0.toInt()),
    "contacto" to Tipo("Contacto", "＋ Nuevo contacto", "👤", 0xFF7A4FB5.toInt()),
    "clave" to Tipo("Clave", "＋ Nueva clave", "🔑", 0xFFB9531A.toInt()),
    "nota" to Tipo("Nota", "＋ Nueva nota", "📝", 0xFF00838F.toInt()))
