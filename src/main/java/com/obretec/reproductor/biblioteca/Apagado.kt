package com.obretec.reproductor.biblioteca

/**
 * Apagado programado. [finEnMs] es el instante, en milisegundos, en el que corta.
 */
data class Apagado(
    val opcion: OpcionApagado = OpcionApagado.NUNCA,
    val finEnMs: Long? = null,
)
