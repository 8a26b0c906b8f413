package com.zensarex.vaultia

/** Marca: esta pantalla se queda en CLARO siempre, aunque el teléfono esté en modo noche. */
interface SiempreClaro
