package com.obretec.reproductor.entrada

/** Cómo salió la copia de un entrante. */
internal sealed interface ResultadoCopia {
    /** Entró completa, con estos bytes copiados. */
    data class Copiado(
        val bytes: Long,
    ) : ResultadoCopia

    /** La copia se cortó a mitad: no queda nada en la biblioteca. */
    data object Cortada : ResultadoCopia

    /** No se pudo abrir o leer el origen. */
    data object Ilegible : ResultadoCopia
}
