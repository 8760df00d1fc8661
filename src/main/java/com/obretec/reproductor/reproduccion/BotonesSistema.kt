/*
 * Defines the two custom session commands and the buttons that expose them to the system.
 * AtencionBotones grants these same commands and matches incoming actions against their strings.
 */
package com.obretec.reproductor.reproduccion

import android.os.Bundle
import androidx.media3.session.CommandButton
import androidx.media3.session.SessionCommand

const val SALTO_ADELANTE_MS = 30000L
const val SALTO_ATRAS_MS = 15000L

/**
 * The button and the handler must carry this same action string, or presses would come back as not
 * supported.
 */
internal val ATRAS = SessionCommand("com.obretec.reproductor.ATRAS_15", Bundle.EMPTY)
internal val ADELANTE = SessionCommand("com.obretec.reproductor.ADELANTE_30", Bundle.EMPTY)

/** Botones personalizados que la sesión ofrece al sistema (iconos por código). */
val BOTONES_SISTEMA: List<CommandButton> = listOf(
    CommandButton.Builder(CommandButton.ICON_SKIP_BACK_15)
        .setDisplayName("Retroceder 15 segundos")
        .setSessionCommand(ATRAS).build(),
    CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_30)
        .setDisplayName("Avanzar 30 segundos")
        .setSessionCommand(ADELANTE).build(),
)
