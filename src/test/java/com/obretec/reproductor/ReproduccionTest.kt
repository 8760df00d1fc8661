/*
 * Drives playback from the screen, then checks the player inside the bound service and the saved
 * estado.json. abrir writes the tracks and settings, restarts the app and binds a new service. It
 * also records every play-when-ready change reason and launches the activity. It then waits until
 * the «Elige un audio de tu lista» placeholder is gone. Most tracks are two minutes long so they
 * do not end during a test; the one-second ones are there to reach the end of a track on purpose.
 */
package com.obretec.reproductor

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import com.obretec.reproductor.biblioteca.Ajustes
import com.obretec.reproductor.biblioteca.AlmacenEstado
import com.obretec.reproductor.biblioteca.Apagado
import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.biblioteca.Pista
import com.obretec.reproductor.reproduccion.ServicioReproduccion
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Del toque en la pantalla, por el MediaController, hasta el player del servicio. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// La hora de la app es la del reloj falso del anfitrión, como la del player.
@Config(instrumentedPackages = ["com.obretec.reproductor.biblioteca", "com.obretec.reproductor.reproduccion", "com.obretec.reproductor.MainActivity"])
class ReproduccionTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set in abrir, which every test calls first; cerrar relies on that.
     */
    private lateinit var servicio: ServiceController<ServicioReproduccion>
    private lateinit var escenario: ActivityScenario<MainActivity>
    /**
     * A getter, since retomaDondeQuedo replaces servicio and then needs the new service's player.
     */
    private val player get() = servicio.get().player
    /**
     * Reasons collected from onPlayWhenReadyChanged; tests look for END_OF_MEDIA_ITEM to know a
     * track ended by itself.
     */
    private val motivos = mutableListOf<Int>()

    @After fun cerrar() { servicio.destroy() }

    /**
     * El AudioTrack de Robolectric se traga el audio tan rápido como se escribe y una pista termina
     * en pocos pasos: salvo que la prueba diga otra cosa, «Repetir la pista» la mantiene sonando.
     */
    private fun abrir(vararg pistas: Pista, ajustes: Ajustes = Ajustes(repetir = true)) {
        arrancarCon(Estado(pistas.toList(), ajustes))
        servicio = enlazarServicio()
        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(listo: Boolean, motivo: Int) { motivos += motivo }
        })
        escenario = ActivityScenario.launch(MainActivity::class.java)
        esperar { compose.onAllNodesWithText("Elige un audio de tu lista").fetchSemanticsNodes().isEmpty() }
    }

    private fun larga(id: String, titulo: String) = pistaConArchivo(id, titulo, 120_000)
    /**
     * hasClickAction picks the clickable node when a plain label with the same text also exists.
     */
    private fun tocar(texto: String) = compose.onNode(hasText(texto) and hasClickAction()).performClick()
    /**
     * Waits first because some buttons only appear after a state change, such as Pausar after
     * Reproducir.
     */
    private fun boton(descripcion: String) {
        esperar { compose.onAllNodesWithContentDescription(descripcion).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(descripcion).performClick()
    }
    private fun guardado() = AlmacenEstado(File(app.filesDir, "estado.json")).cargar()
    private fun ids() = app.repositorio.estado.value.pistas.map { it.id }
    private fun actual() = player.currentMediaItem?.mediaId
    private fun ver(texto: String) = compose.onNodeWithText(texto).assertExists()
    /**
     * Moves the main looper's fake clock without the sleeps of paso, for timer checks measured in
     * minutes.
     */
    private fun avanzar(duracion: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duracion)

    @Test fun tocarUnaFilaLaReproduce() {
        abrir(larga("a", "Primera"), larga("b", "Segunda"))
        tocar("Segunda")
        esperar { player.isPlaying && actual() == "b" }
        esperar {
            // «Segunda» shows twice, in its row and in the now-playing area, and exactly one node
            // combines it with ▶ and «vas en».
            compose.onAllNodesWithText("Segunda").fetchSemanticsNodes().size == 2 && compose.onAllNodes(
                hasText("Segunda") and hasText("▶") and hasText("vas en", substring = true),
            ).fetchSemanticsNodes().size == 1
        }
    }

    @Test fun transporte() {
        abrir(larga("a", "Primera"), larga("b", "Segunda"))
        boton("Reproducir")
        esperar { player.isPlaying }
        boton("Pausar")
        esperar { !player.playWhenReady }
        boton("Pista siguiente")
        esperar { actual() == "b" }
        boton("Pista anterior")
        esperar { actual() == "a" }
        compose.onNodeWithContentDescription("Posición en el audio")
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        esperar { player.currentPosition == 60_000L }
        boton("Avanzar 30 segundos")
        esperar { player.currentPosition == 90_000L }
        boton("Retroceder 15 segundos")
        esperar { player.currentPosition == 75_000L }
    }

    @Test fun velocidad() {
        abrir(larga("a", "Primera"))
        tocar("1.5×")
        esperar { player.playbackParameters.speed == 1.5f && guardado().ajustes.velocidad == 1.5f }
        // 2:00 at 1.5× lasts 120 / 1.5 = 80 s, shown as 1:20.
        ver("Quedan 1:20 a 1.5× (en vez de 2:00). El tono se mantiene natural.")
        compose.onNodeWithContentDescription("Velocidad").performSemanticsAction(SemanticsActions.SetProgress) { it(2.3f) }
        esperar { player.playbackParameters.speed == 2.3f && guardado().ajustes.velocidad == 2.3f }
    }

    @Test fun seguirYRepetir() {
        // Default Ajustes here, so the one-second track can really end.
        abrir(pistaConArchivo("a", "Primera", 1_000), larga("b", "Segunda"), ajustes = Ajustes())
        tocar("Repetir la pista")
        esperar { player.repeatMode == Player.REPEAT_MODE_ONE && guardado().ajustes.repetir }
        tocar("Repetir la pista")
        tocar("Seguir con la siguiente")
        // With repeat back off and following off, Ajustes equals the defaults except
        // seguirSiguiente, and the player is in REPEAT_MODE_OFF.
        esperar { guardado().ajustes == Ajustes(seguirSiguiente = false) && player.repeatMode == Player.REPEAT_MODE_OFF }
        boton("Reproducir")
        esperar { Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM in motivos }
        // With following off, the end of «Primera» does not move on to «Segunda».
        assertEquals("a", actual())
    }

    @Test fun apagado() {
        abrir(larga("a", "Primera"), pistaConArchivo("b", "Segunda", 1_000), ajustes = Ajustes())
        tocar("5 min")
        ver("Se apaga en 5:00")
        // One fake minute drops the countdown from 5:00 to 4:00 through MainActivity's one-second
        // clock.
        avanzar(Duration.ofMinutes(1))
        ver("Se apaga en 4:00")
        boton("Reproducir")
        esperar { player.playWhenReady }
        avanzar(Duration.ofMinutes(4))
        // Four more minutes complete the five: playback stops and the timer goes back to
        // Apagado().
        esperar { !player.playWhenReady && app.repositorio.apagado.value == Apagado() }
        compose.onNodeWithText("Se apaga en", substring = true).assertDoesNotExist()
        tocar("fin de pista")
        ver("Se apaga al terminar la pista")
        tocar("Segunda")
        // With «fin de pista», the one-second «Segunda» stops at its end and the timer is cleared
        // again.
        esperar { Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM in motivos && app.repositorio.apagado.value == Apagado() }
        assertEquals("b", actual())
    }

    @Test fun quitarLaPistaQueSuena() {
        abrir(larga("a", "Primera"), larga("b", "Segunda"), larga("c", "Tercera"))
        boton("Reproducir")
        esperar { player.isPlaying }
        // The second row's remove button; its dialog is cancelled, so nothing changes.
        compose.onAllNodesWithContentDescription("Quitar de la lista")[1].performClick()
        tocar("Cancelar")
        compose.onAllNodesWithContentDescription("Quitar de la lista")[0].performClick()
        tocar("Quitar")
        // Removing the playing «Primera» moves the player to «Segunda», paused, deletes a.wav and
        // saves the shorter list.
        esperar { actual() == "b" && !File(audios, "a.wav").exists() && guardado().pistas.map { it.id } == listOf("b", "c") }
        assertFalse(player.playWhenReady)
        assertEquals(listOf("b", "c"), ids())
        compose.onNodeWithText("Primera").assertDoesNotExist()
    }

    @Test fun vaciarLaLista() {
        abrir(larga("a", "Primera"), larga("b", "Segunda"))
        File(audios, "x.wav.parte").writeText("")
        tocar("Vaciar")
        tocar("Vaciar lista")
        // Emptying removes the tracks and their files but leaves the .parte file in place.
        esperar { player.mediaItemCount == 0 && audios.list()!!.toList() == listOf("x.wav.parte") && guardado().pistas.isEmpty() }
        ver("Toca un audio en Mis Archivos o en tus descargas, elige Reproductor BFV y marca Siempre.")
    }

    @Test fun retomaDondeQuedo() {
        abrir(larga("a", "Primera"), larga("b", "Segunda"))
        tocar("Segunda")
        esperar { player.isPlaying && player.currentPosition > 0 }
        boton("Pausar")
        esperar { !player.isPlaying }
        escenario.close()
        servicio.destroy()
        // Waits until the saved state matches memory, after both the activity and the service are
        // gone.
        esperar { guardado() == app.repositorio.estado.value }
        val guardada = guardado().pistas[1].posicionMs
        assertEquals("b", guardado().ultimaPistaId)
        // A new application start and a new service must restore track b at the saved position,
        // with no screen open.
        app.onCreate()
        servicio = enlazarServicio()
        assertEquals("b", actual())
        assertEquals(guardada, player.currentPosition)
        assert(guardada > 0)
    }

    @Test fun unaPistaQueNoSuenaAvisaYSigue() {
        abrir(larga("a", "Primera"), pistaConArchivo("b", "Rota", 1_000), larga("c", "Tercera"))
        // Overwrites b.wav with text so the player fails on it. Playback skips to «Tercera» and a
        // message names the track.
        File(audios, "b.wav").writeText("no es audio")
        tocar("Rota")
        esperar { player.isPlaying && actual() == "c" }
        ver("No se pudo reproducir «Rota».")
    }
}
