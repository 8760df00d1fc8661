/*
 * Serializable value holding a track's id, file names, byte size, duration and a millisecond
 * position that defaults to zero.
 */
package com.obretec.reproductor.biblioteca

import kotlinx.serialization.Serializable

/**
 * Input may omit posicionMs, because a property with a default is optional when decoding.
 */
@Serializable
data class Pista(
    val id: String,
    val nombreArchivo: String,
    val titulo: String,
    val archivo: String,
    val tamanoBytes: Long,
    val duracionMs: Long,
    val posicionMs: Long = 0,
)
