package com.obretec.reproductor.ui

import androidx.compose.ui.graphics.Color

/**
 * Paleta BFV, con tonos para el tema claro y el oscuro.
 */
object ColoresBfv {
    // Claro.
    val papel         = Color(0xFFF5F3EC)
    val carta         = Color(0xFFFFFFFF)
    val borde         = Color(0xFFE2DDCF)
    val tinta         = Color(0xFF26303C)
    val tintaSuave    = Color(0xFF68707C)
    val cabecera      = Color(0xFF1E293B)
    val oro           = Color(0xFFD4A017)
    /**
     * A darker gold that the light scheme uses as primary under white text, with oro as secondary.
     */
    val oroLegible    = Color(0xFF8A6A0D)
    val oroSuave      = Color(0xFFFAF3DD)
    val error         = Color(0xFFB3372B)

    // Oscuro.
    val fondoOscuro   = Color(0xFF111827)
    val cartaOscura   = Color(0xFF1E293B)   // igual que la cabecera de arriba
    val tintaOscura   = Color(0xFFE5E7EB)
}
