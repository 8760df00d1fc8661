/*
 * Serializable playback settings whose defaults fill any missing fields.
 */
package com.obretec.reproductor.biblioteca

import kotlinx.serialization.Serializable

@Serializable
data class Ajustes(
    val velocidad: Float = 1.0f,
    val seguirSiguiente: Boolean = true,
    val repetir: Boolean = false,
)
