/*
 * Checks start-up in three cases. An empty first launch shows the guide. Tracks load from
 * estado.json while files in audios that no track names are removed. A corrupt estado.json is
 * moved aside. The screen is opened with a launcher intent, so no import runs.
 */
package com.obretec.reproductor

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.obretec.reproductor.biblioteca.Estado
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** La app arranca, carga el estado guardado y limpia los archivos sobrantes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InicioTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val servicio = enlazarServicio()

    @After fun cerrar() { servicio.destroy() }

    private fun abrir() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
    )

    @Test fun sinEstadoMuestraLaGuiaYLaCabeceraUnaVez() {
        abrir()
        compose.onNodeWithText("Toca un audio en Mis Archivos", substring = true).assertExists()
        compose.onNodeWithText("Agregar", substring = true).assertExists()
        // Counts of one check that the header is not drawn twice.
        compose.onAllNodesWithText("🎵 Reproductor BFV").assertCountEquals(1)
        compose.onAllNodesWithText("v1.2").assertCountEquals(1)
    }

    @Test fun cargaLasPistasGuardadasYBorraLosSobrantes() {
        audios.mkdirs()
        // No track refers to this file; the test expects the start in arrancarCon to delete it.
        val sobrante = File(audios, "sobra.mp3").apply { writeText("x") }
        arrancarCon(Estado(listOf(pistaConArchivo("a", "Primera", 2_000), pistaConArchivo("b", "Segunda", 63_000))))
        esperar { !sobrante.exists() }
        abrir()
        compose.onNodeWithText("Primera").assertExists()
        compose.onNodeWithText("Segunda").assertExists()
        // 2 s plus 63 s gives 1:05.
        compose.onNodeWithText("Tu lista · 2 pistas · 1:05").assertExists()
        // The two WAVs are 32 044 and 1 008 044 bytes, 1 040 088 in all, which is shown as 1016
        // KB.
        compose.onNodeWithText("La lista ocupa 1016 KB").assertExists()
        assertEquals(setOf("a.wav", "b.wav"), audios.list()!!.toSet())
    }

    @Test fun unEstadoDanadoSeApartaYLaListaQuedaVacia() {
        File(app.filesDir, "estado.json").writeText("{no es json")
        // Rerunning the application start loads the file again. The bad content moves to
        // estado.json.danado and the list is left empty.
        app.onCreate()
        assertEquals("{no es json", File(app.filesDir, "estado.json.danado").readText())
        assertFalse(File(app.filesDir, "estado.json").exists())
        abrir()
        compose.onNodeWithText("Toca un audio en Mis Archivos", substring = true).assertExists()
    }
}
