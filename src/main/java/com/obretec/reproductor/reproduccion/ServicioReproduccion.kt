package com.obretec.reproductor.reproduccion

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.obretec.reproductor.AppReproductor
import com.obretec.reproductor.MainActivity
import com.obretec.reproductor.biblioteca.Apagado
import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.biblioteca.OpcionApagado
import com.obretec.reproductor.biblioteca.Pista
import com.obretec.reproductor.biblioteca.Repositorio
import com.obretec.reproductor.biblioteca.posicionDeInicio
import com.obretec.reproductor.formato.textoErrorReproduccion
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * El reproductor de verdad. El reproductor de Media3 vive DENTRO de este servicio en primer
 * plano: mientras haya audio sonando, Android no cierra el proceso, y por eso la música sigue
 * aunque la pantalla se apague o se deje la app. La interfaz es solo un mando a distancia que se
 * conecta o desconecta sin afectar al audio.
 *
 * El servicio obedece al repositorio: le avisan de cambios de estado y de solicitudes, pero
 * sus cambios en la posición de reproducción se guardan en el repositorio directamente, siempre.
 */
class ServicioReproduccion : MediaSessionService() {

    internal lateinit var player: ExoPlayer
    private var sesion: MediaSession? = null
    /**
     * Main.immediate keeps every player call on the main thread, where the player was built.
     * Already on that thread, work runs without re-dispatch.
     */
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var tareaGuardado: Job? = null
    private var tareaApagado: Job? = null
    private var apagadoAplicado = Apagado()

    /** Mientras esto sea true, el player cambia solo (sincronizando la lista). */
    private var editandoLista = false

    internal val repositorio: Repositorio
        get() = (application as AppReproductor).repositorio

    private val dirAudios: File
        get() = File(filesDir, "audios")

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                // true = el player maneja el foco de audio solo.
                true,
            )
            .setHandleAudioBecomingNoisy(true) // se desenchufan los auriculares → pausa.
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .setSeekBackIncrementMs(SALTO_ATRAS_MS)
            .setSeekForwardIncrementMs(SALTO_ADELANTE_MS)
            .build()

        // Tocar la notificación abre la app.
        val actividad = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        sesion = MediaSession.Builder(this, player)
            .setSessionActivity(actividad)
            .setCallback(AtencionBotones { player })
            .setCustomLayout(BOTONES_SISTEMA)
            .build()

        // The list is loaded before escucha is attached, so that first load does not report a
        // transition, call marcarUltima or seek again.
        cargarInicial(repositorio.estado.value)
        player.addListener(escucha)

        // Obedecer al repositorio toda la vida del servicio, con o sin interfaz abierta.
        ambito.launch {
            // Any of the three flows emitting runs aplicar again with the latest values of all
            // three.
            combine(
                repositorio.estado,
                repositorio.solicitud,
                repositorio.apagado,
                ::Triple,
            ).collect { (estado, solicitud, apagado) -> aplicar(estado, solicitud, apagado) }
        }
    }

    override fun onGetSession(controladorInfo: MediaSession.ControllerInfo): MediaSession? = sesion

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Cerraron la app desde los recientes de Android: sin reproducción activa, se libera el
        // servicio. Con música sonando se queda, obviamente.
        if (!player.playWhenReady || player.mediaItemCount == 0 ||
            player.playbackState == Player.STATE_ENDED
        ) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The position is saved while the player still holds it. After release it can no longer be
        // read.
        guardarActual() // antes de liberar el player, el "ahora" no puede perderse
        ambito.cancel()
        sesion?.release()
        sesion = null
        player.release()
        super.onDestroy()
    }

    // ── Escuchar al player ──────────────────────────────────────────────────

    private val escucha = object : Player.Listener {

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            val id = oldPosition.mediaItem?.mediaId ?: return
            // Same id means a seek inside the track, or REPEAT_MODE_ONE restarting it. The track
            // was not left, so nothing is saved or marked finished.
            if (id == newPosition.mediaItem?.mediaId) return
            // Se dejó la pista: si terminó sola, queda terminada; si no, se guarda dónde quedó.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                repositorio.marcarTerminada(id)
            } else {
                repositorio.guardarPosicion(id, oldPosition.positionMs)
            }
        }

        override fun onMediaItemTransition(item: MediaItem?, motivo: Int) {
            item ?: return
            val id = item.mediaId
            repositorio.marcarUltima(id)
            // marcarUltima runs even during list edits. Only the jump to a start position is
            // skipped.
            if (editandoLista) return
            // El player saltó solo (algo terminó o pasaste de pista): se aplican las
            // asignaciones de la pista nueva.
            if (motivo == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ||
                motivo == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK
            ) {
                val pista = pista(repositorio.estado.value, id) ?: return
                // A null result means the current position is kept and there is no seek.
                posicionAlLlegar(player.currentPosition, pista.posicionDeInicio())?.let {
                    player.seekTo(it)
                }
            }
        }

        override fun onIsPlayingChanged(playing: Boolean) {
            // El guardado periódico vive MIENTRAS suena: una app matada a lo bruto no puede
            // despedirse, así que la posición tiene que estar guardada.
            tareaGuardado?.cancel()
            if (playing) {
                tareaGuardado = ambito.launch {
                    while (isActive) {
                        // The position is saved every 5000 ms while audio plays, so at most about
                        // 5 s is lost if the process is killed.
                        delay(5_000)
                        guardarActual()
                    }
                }
            } else {
                // Pausa, detención o cualquier otra causa: queda fijo justo donde se frenó.
                guardarActual()
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, motivo: Int) {
            // Pausar en el extremo (terminar y dejar así) es siempre una finalización: la
            // próxima vez arranca de cero.
            if (!playWhenReady && motivo == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                // The track is marked finished and moved back to 0, so the next play does not
                // start from the very end.
                player.currentMediaItem?.mediaId?.let { repositorio.marcarTerminada(it) }
                player.seekTo(player.currentMediaItemIndex, 0)
                if (repositorio.apagado.value.opcion == OpcionApagado.FIN_DE_PISTA) {
                    repositorio.apagadoCumplido()
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val id = player.currentMediaItem?.mediaId ?: return
            when (playbackState) {
                // Al estar listo: la duración real del archivo, si la pista todavía no la
                // tiene (duracionMs == 0).
                Player.STATE_READY -> {
                    // The duration is only used if it is positive. Before it is known, the player
                    // reports a negative unset value.
                    val real = player.duration
                    if (real > 0) {
                        val pista = pista(repositorio.estado.value, id)
                        if (pista != null && pista.duracionMs == 0L) {
                            repositorio.actualizarDuracion(id, real)
                        }
                    }
                }
                Player.STATE_ENDED -> {
                    // STATE_ENDED reached while editing the list, or without intent to play, is
                    // not counted as finishing the track.
                    if (!editandoLista && player.playWhenReady) {
                        repositorio.marcarTerminada(id)
                    }
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // The fallback title is used when the current item has no title or there is no current
            // item.
            val titulo = player.currentMediaItem?.mediaMetadata?.title?.toString() ?: "el audio"
            repositorio.avisar(textoErrorReproduccion(titulo))
            // Con seguir a la siguiente activado, se salta a la próxima pista.
            if (repositorio.estado.value.ajustes.seguirSiguiente && player.hasNextMediaItem()) {
                player.seekToNextMediaItem()
                // After an error the player is idle, so it must be prepared again before playing
                // the next item.
                player.prepare()
                player.play()
            }
        }
    }

    // ── Obedecer al repositorio ──────────────────────────────────────────────

    internal fun aplicar(estado: Estado, solicitud: String?, apagado: Apagado) {
        // Order matters: the list is synced before the request is served, and aplicarAjustes needs
        // apagado to set pauseAtEndOfMediaItems.
        sincronizarLista(estado)
        aplicarAjustes(estado, apagado)
        aplicarApagado(apagado)
        if (solicitud != null) atenderSolicitud(estado, solicitud)
    }

    private fun sincronizarLista(estado: Estado) {
        val objetivo = estado.pistas.map { it.id }
        val actual = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }
        val plan = planSincronizacion(actual, objetivo)
        if (plan.isEmpty()) return

        val idActual = player.currentMediaItem?.mediaId
        val objetivoTrasQuitar = if (idActual != null && idActual !in objetivo) {
            // Se borró la pista que sonaba: se pausa ANTES de operar. Así no suena ni un
            // instante un archivo que acabás de borrar, y el salto que obliga la operación
            // no reanuda el audio solo.
            player.pause()
            objetivoTrasQuitar(actual, idActual, objetivo)
        } else {
            null
        }

        // The flag stays up while the playlist is edited, so escucha neither jumps to a start
        // position nor marks a track finished for changes caused by syncing. The finally block
        // lowers it even if a player call throws.
        editandoLista = true
        try {
            for (op in plan) when (op) {
                is OpSync.Quitar -> player.removeMediaItem(op.indice)
                is OpSync.Agregar -> player.addMediaItems(
                    op.ids.mapNotNull { pista(estado, it) }.map(::item),
                )
                is OpSync.Reemplazar -> reemplazar(estado, op.ids)
            }
        } finally {
            editandoLista = false
        }

        // Si se fue la pista que sonaba, se aterriza en la pista destino, en su posición de
        // inicio, sin reproducir.
        objetivoTrasQuitar?.let { destino ->
            val indice = objetivo.indexOf(destino)
            val pista = pista(estado, destino)
            // The destination may have been dropped if its Pista was missing from estado, so the
            // index is checked against the real item count.
            if (pista != null && indice >= 0 && indice < player.mediaItemCount) {
                player.seekTo(indice, pista.posicionDeInicio())
            }
        }
        // A list that was empty and has just received items is left idle, so it is prepared here.
        if (player.mediaItemCount > 0 && player.playbackState == Player.STATE_IDLE) {
            player.prepare()
        }
    }

    /** Vaciar y volver a armar la lista conservando dónde quedó. */
    private fun reemplazar(estado: Estado, ids: List<String>) {
        val pistas = ids.mapNotNull { pista(estado, it) }.map(::item)
        if (pistas.isEmpty()) {
            player.stop()
            player.clearMediaItems()
            return
        }
        val idActual = player.currentMediaItem?.mediaId
        // With no current item, idActual is null and the index is -1. The list is then rebuilt
        // from its start with the position reset.
        val indice = ids.indexOf(idActual)
        if (indice >= 0) {
            player.setMediaItems(pistas, indice, player.currentPosition)
        } else {
            player.setMediaItems(pistas, true)
        }
    }

    private fun aplicarAjustes(estado: Estado, apagado: Apagado) {
        val ajustes = estado.ajustes
        // The speed is set only when it differs from the current one.
        if (player.playbackParameters.speed != ajustes.velocidad) {
            player.setPlaybackSpeed(ajustes.velocidad)
        }
        player.repeatMode =
            if (ajustes.repetir) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        // Con apagado al fin de pista, o sin seguir a la siguiente y sin repetir, se pausa al
        // terminar cada pista.
        player.pauseAtEndOfMediaItems =
            apagado.opcion == OpcionApagado.FIN_DE_PISTA ||
                (!ajustes.seguirSiguiente && !ajustes.repetir)
    }

    /** El contador de apagado vivo: pasado su instante, pausa y avisa al repositorio. */
    private fun aplicarApagado(apagado: Apagado) {
        // An apagado equal to the one already applied leaves the running countdown alone. Without
        // this, every emission of the combined flows would restart it.
        if (apagado == apagadoAplicado) return
        apagadoAplicado = apagado
        tareaApagado?.cancel()
        val fin = apagado.finEnMs ?: return // sin instante de fin no hay contador
        tareaApagado = ambito.launch {
            // If the end time has already passed, the delay is zero or negative and returns at
            // once, so playback pauses immediately.
            delay(fin - System.currentTimeMillis())
            player.pause()
            repositorio.apagadoCumplido()
        }
    }

    private fun atenderSolicitud(estado: Estado, id: String) {
        // The request is consumed first, so a request for an id that is no longer in the player is
        // still cleared and not retried.
        repositorio.solicitudAtendida()
        val indice = estado.pistas.indexOfFirst { it.id == id }
        // The index comes from estado.pistas. It is only valid in the player because
        // sincronizarLista ran just before in aplicar.
        if (indice !in 0 until player.mediaItemCount) return
        if (player.currentMediaItem?.mediaId != id) {
            // Cambio de pista pedido: arranca según sus reglas, no donde estaba la anterior.
            player.seekTo(indice, estado.pistas[indice].posicionDeInicio())
        }
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        // A finished track restarts at 0 instead of playing from its end.
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(indice, 0)
        player.play()
    }

    // ── Guardado y armado de la lista ────────────────────────────────────────

    /** Guarda la posición de la pista actual en el repositorio. */
    internal fun guardarActual() {
        val id = player.currentMediaItem?.mediaId ?: return
        // Terminada o a medias: posicionParaGuardar decide la posición a guardar.
        val terminada = player.playbackState == Player.STATE_ENDED
        repositorio.guardarPosicion(id, posicionParaGuardar(terminada, player.currentPosition))
    }

    private fun cargarInicial(estado: Estado) {
        if (estado.pistas.isEmpty()) return
        // Se arranca en la última pista usada; si no está, en la primera.
        val indice = estado.pistas.indexOfFirst { it.id == estado.ultimaPistaId }.coerceAtLeast(0)
        player.setMediaItems(
            estado.pistas.map(::item),
            indice,
            estado.pistas[indice].posicionDeInicio(),
        )
        player.prepare()
    }

    /** Metadata básica: título y artista. */
    private fun item(pista: Pista): MediaItem = MediaItem.Builder()
        .setMediaId(pista.id)
        .setUri(Uri.fromFile(File(dirAudios, pista.archivo)))
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(pista.titulo)
                .setArtist("Reproductor BFV")
                .build(),
        )
        .build()

    private fun pista(estado: Estado, id: String) = estado.pistas.firstOrNull { it.id == id }
}
