/*
 * Builds two Material 3 color schemes from the ColoresBfv palette once, at file level, and TemaBfv
 * hands one of them to MaterialTheme depending on whether the system is in dark mode.
 */
package com.obretec.reproductor.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light scheme: the darker oroLegible is primary with white text on it, while the brighter oro
 * appears only as secondary, over the cabecera tone.
 */
private val esquemaClaro = lightColorScheme(
    primary = ColoresBfv.oroLegible,
    onPrimary = Color.White,
    secondary = ColoresBfv.oro,
    onSecondary = ColoresBfv.cabecera,
    secondaryContainer = ColoresBfv.oroSuave,
    onSecondaryContainer = ColoresBfv.tinta,
    background = ColoresBfv.papel,
    onBackground = ColoresBfv.tinta,
    surface = ColoresBfv.carta,
    onSurface = ColoresBfv.tinta,
    surfaceVariant = ColoresBfv.papel,
    onSurfaceVariant = ColoresBfv.tintaSuave,
    error = ColoresBfv.error,
    outline = ColoresBfv.borde,
)

/**
 * Dark scheme: oro becomes primary with cabecera text, and several tones here are literal colors
 * that ColoresBfv does not define.
 */
private val esquemaOscuro = darkColorScheme(
    primary = ColoresBfv.oro,
    onPrimary = ColoresBfv.cabecera,
    secondary = ColoresBfv.oro,
    onSecondary = ColoresBfv.cabecera,
    secondaryContainer = Color(0xFF3A3113),
    onSecondaryContainer = ColoresBfv.tintaOscura,
    background = ColoresBfv.fondoOscuro,
    onBackground = ColoresBfv.tintaOscura,
    surface = ColoresBfv.cartaOscura,
    onSurface = ColoresBfv.tintaOscura,
    surfaceVariant = ColoresBfv.fondoOscuro,
    onSurfaceVariant = Color(0xFFAEB6C2),
    error = Color(0xFFF28B82),
    outline = Color(0xFF3D4D63),
)

@Composable
fun TemaBfv(content: @Composable () -> Unit) {
    // The dark-mode check is read during composition, so the scheme in use follows the system
    // setting each time this recomposes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) esquemaOscuro else esquemaClaro,
        content = content,
    )
}
