/*
 * Connects a MediaController to the ServicioReproduccion session, forwards transport actions to it
 * and publishes its state as a StateFlow. Until conectar finishes, and after desconectar, every
 * action does nothing because controlador is null. State is refreshed on each player event. While
 * playing, a 500 ms poll in the given scope also refreshes it so the position keeps advancing.
 */
package com.obretec.reproductor.reproduccion

import android.content.ComponentName
import android.content.Context
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Habla con el reproductor a través de la MediaSession del servicio. */
class ConexionReproductor(
    private val context: Context,
    private val ambito: CoroutineScope,
) {
    /**
     * Set at the start of a connection attempt. After the await, conectar checks it by identity to
     * notice a desconectar or a newer attempt.
     */
    private var futuro: ListenableFuture<MediaController>? = null
    private var controlador: MediaController? = null
    private var sondeo: Job? = null

    private val _estado = MutableStateFlow(EstadoReproduccion())
    val estado: StateFlow<EstadoReproduccion> = _estado.asStateFlow()

    private val escucha = object : Player.Listener {
        override fun onEvents(player: Player, eventos: Player.Events) = actualizar()
    }

    suspend fun conectar() {
        // A repeated call while connecting or connected returns here, so only one controller and
        // one poll exist.
        if (futuro != null) return
        val token = SessionToken(context, ComponentName(context, ServicioReproduccion::class.java))
        val nuevoFuturo = MediaController.Builder(context, token).buildAsync()
        futuro = nuevoFuturo
        val ctrl = try {
            nuevoFuturo.await()
        } catch (e: Exception) {
            // Si la conexión falla, futuro se limpia para que el próximo conectar lo intente otra vez.
            if (futuro === nuevoFuturo) futuro = null
            // Cancellation is rethrown so the calling coroutine stops. Other failures are
            // swallowed and leave the player unconnected.
            if (e is CancellationException) throw e
            return
        }
        if (futuro !== nuevoFuturo) return // se desconectó mientras conectaba
        controlador = ctrl
        ctrl.addListener(escucha)
        actualizar()
        // Sondeo de la posición cada 500 ms mientras suena.
        sondeo = ambito.launch {
            while (isActive) {
                delay(500)
                if (controlador?.isPlaying == true) actualizar()
            }
        }
    }

    fun desconectar() {
        sondeo?.cancel()
        sondeo = null
        controlador?.removeListener(escucha)
        controlador = null
        // releaseFuture releases a connected controller or cancels a pending one; the cancel makes
        // the await in conectar throw.
        futuro?.let { MediaController.releaseFuture(it) }
        futuro = null
    }

    fun alternar() {
        val c = controlador ?: return
        if (c.isPlaying) {
            c.pause()
        } else {
            // En estado IDLE hay que preparar antes de play.
            if (c.playbackState == Player.STATE_IDLE) c.prepare()
            // Once playback has ended, play alone does not restart it. Seeking to 0 in the current
            // item rewinds it first.
            if (c.playbackState == Player.STATE_ENDED) c.seekTo(c.currentMediaItemIndex, 0)
            c.play()
        }
    }
    fun atras15() { controlador?.seekBack() }
    fun adelante30() { controlador?.seekForward() }
    fun anterior() { controlador?.seekToPrevious() }
    fun siguiente() { controlador?.seekToNext() }
    fun irA(posicionMs: Long) { controlador?.seekTo(posicionMs) }

    private fun actualizar() {
        val c = controlador ?: return
        // An unset duration such as C.TIME_UNSET becomes 0, and a negative position becomes 0, so
        // consumers only see non-negative values.
        _estado.value = EstadoReproduccion(
            idActual = c.currentMediaItem?.mediaId,
            sonando = c.isPlaying,
            posicionMs = c.currentPosition.coerceAtLeast(0),
            duracionMs = c.duration.takeIf { it > 0 } ?: 0,
            terminada = c.playbackState == Player.STATE_ENDED,
        )
    }
}
