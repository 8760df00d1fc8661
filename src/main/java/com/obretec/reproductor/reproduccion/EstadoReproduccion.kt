/*
 * Snapshot published by ConexionReproductor; duracionMs 0 means unknown duration.
 */
package com.obretec.reproductor.reproduccion

data class EstadoReproduccion(
    val idActual: String? = null,
    val sonando: Boolean = false,
    val posicionMs: Long = 0,
    val duracionMs: Long = 0,
    val terminada: Boolean = false,
)
