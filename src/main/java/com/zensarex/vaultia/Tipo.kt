package com.zensarex.vaultia

// Como se muestra cada tipo de entrada: titulo, texto de alta, icono y color.
data class Tipo(val titulo: String, val nuevo: String, val icono: String, val color: Int)
