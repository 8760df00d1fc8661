/*
 * Grants each connecting controller the default session commands plus the two custom skip
 * commands, and offers the system buttons as its custom layout. When one of those commands
 * arrives, it runs the matching seek on the player. The player comes from the lambda on every
 * command, not from a stored reference.
 */
package com.obretec.reproductor.reproduccion

import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Ofrece los comandos personalizados de atrás/adelante y los atiende.
 * `player()` se resuelve en cada uso.
 */
class AtencionBotones(private val player: () -> Player) : MediaSession.Callback {
    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): MediaSession.ConnectionResult {
        // Building from the defaults keeps the standard transport commands allowed; a controller
        // can only send ATRAS and ADELANTE because they are added here.
        val comandos = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
            .add(ATRAS).add(ADELANTE).build()
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(comandos)
            .setCustomLayout(BOTONES_SISTEMA)
            .build()
    }

    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle,
    ): ListenableFuture<SessionResult> {
        // Only the action string is compared. Any other action returns ERROR_NOT_SUPPORTED without
        // touching the player.
        when (customCommand.customAction) {
            ATRAS.customAction -> player().seekBack()
            ADELANTE.customAction -> player().seekForward()
            else -> return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
        }
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }
}
