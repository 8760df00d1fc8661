/*
 * Checks both ways audio enters the app. The first is the picker behind the Agregar button, with
 * its request and answer. The second is a share through ACTION_SEND_MULTIPLE, first as an extra
 * and later only as ClipData. Each test gets a freshly bound service, and results are checked in
 * the repository state, the player, the files in audios and estado.json.
 */
package com.obretec.reproductor

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.obretec.reproductor.biblioteca.AlmacenEstado
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Los audios llegan por el selector o compartidos desde otra app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImportacionTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Bound in the constructor, so each test gets its own service before the activity connects to
     * it.
     */
    private val servicio = enlazarServicio()

    @After fun cerrar() { servicio.destroy() }

    private fun pistas() = app.repositorio.estado.value.pistas

    private fun compartir(vararg uris: Uri) = Intent(Intent.ACTION_SEND_MULTIPLE)
        .setType("audio/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*uris))

    @Test fun agregarAbreElSelectorEImportaLoElegido() {
        app.repositorio.cambiarRepetir(true) // la primera sigue sonando mientras se mira
        val escenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Agregar", substring = true).performClick()
        // The picker never really opens: the test reads the started request and answers it with
        // two URIs in ClipData.
        escenario.onActivity { actividad ->
            val pedido = shadowOf(actividad).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, pedido.action)
            assertEquals("audio/*", pedido.type)
            assertTrue(pedido.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            // 65 000 ms with an INAM title shows as «Con título» and 1:05. The untitled file is
            // named after its file name without the extension.
            val elegidos = ClipData.newRawUri(null, origen("a/uno.wav", wav(65_000, "Con título")))
            elegidos.addItem(ClipData.Item(origen("a/sin titulo.wav", wav(2_000))))
            shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, Intent().apply { clipData = elegidos })
        }
        val player = servicio.get().player
        esperar { pistas().size == 2 && player.isPlaying && player.currentMediaItem?.mediaId == pistas()[0].id }
        compose.onNode(hasText("Con título") and hasText("1:05", substring = true)).assertExists()
        compose.onNode(hasText("sin titulo") and hasText("0:02", substring = true)).assertExists()
        // The folder holds exactly one file per track, so nothing was left over from the copies.
        assertEquals(pistas().map { it.archivo }.toSet(), audios.list()!!.toSet())
        // Wrapped in esperar, since the saved file may lag behind the in-memory state.
        esperar { AlmacenEstado(File(app.filesDir, "estado.json")).cargar().pistas == pistas() }
    }

    @Test fun compartirDesdeOtraAppImportaSinRepetir() {
        val primero = origen("b/primero.wav", wav(1_000))
        val actividad = Robolectric.buildActivity(MainActivity::class.java, compartir(primero, origen("b/segundo.wav", wav(1_000)))).setup()
        esperar { pistas().size == 2 }
        // Otra vez el primero y uno nuevo, ahora solo en el ClipData.
        val otra = Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
        // Only ClipData this time, and primero again. It counts as repeated, so only tercero is
        // added and the order stays as imported.
        otra.clipData = ClipData.newRawUri(null, primero).apply { addItem(ClipData.Item(origen("b/tercero.wav", wav(1_000)))) }
        actividad.newIntent(otra)
        esperar { pistas().size == 3 }
        assertEquals(listOf("primero", "segundo", "tercero"), pistas().map { it.titulo })
        actividad.pause().stop().destroy()
    }

    @Test fun unArchivoQueNoEsAudioTerminaEnAviso() {
        // Four text bytes under an .mp3 name: the import fails with a message and leaves neither a
        // track nor a file behind.
        Robolectric.buildActivity(MainActivity::class.java, compartir(origen("c/nota.mp3", "hola".toByteArray()))).setup()
        compose.onNodeWithText("No se pudo leer como audio: «nota.mp3»", substring = true).assertExists()
        assertTrue(pistas().isEmpty())
        assertTrue(audios.list()!!.isEmpty())
    }
}
