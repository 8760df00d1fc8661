/*
 * Launches MainActivity under Robolectric the way the launcher or a share would, then prints what
 * is on screen and saves a PNG of it. Paths in the audios system property become file URIs sent
 * with ACTION_SEND_MULTIPLE; without them, a plain launcher intent is used. After 300 steps of the
 * fake clock, every text and content description in the unmerged semantics tree is printed in
 * reading order. The decor view is then drawn into the capture file.
 */
package com.obretec.reproductor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Arranca la app como lo haría el teléfono (no es una prueba: la corrida normal no la toma).
 * `mvn -q test -Dtest=Arranque [-Daudios=a.wav,b.wav] [-Dcaptura=target/pantalla.png]`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun arrancar() {
        // The service is bound first so the activity's connection in onStart finds its binder.
        val servicio = enlazarServicio()
        val uris = System.getProperty("audios").orEmpty().split(',').filter { it.isNotBlank() }
            .map { Uri.fromFile(File(it).absoluteFile) }
        val intent = if (uris.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        val actividad = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // 300 steps of 10 ms give the app about three seconds of fake time to import and settle.
        repeat(300) { paso() }
        compose.waitForIdle()
        println("── En pantalla ──")
        textos(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            .sortedWith(compareBy({ it.first.top }, { it.first.left })).forEach { println(it.second) }
        val vista = actividad.get().window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        val captura = File(System.getProperty("captura") ?: "target/pantalla.png").absoluteFile
        captura.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── Captura: $captura ──")
        actividad.pause().stop().destroy()
        servicio.destroy()
    }

    /**
     * Pairs each text and content description of a node with the node's bounds, then recurses into
     * its children.
     */
    private fun textos(nodo: SemanticsNode): List<Pair<androidx.compose.ui.geometry.Rect, String>> {
        val propios = (nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            nodo.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).map { nodo.boundsInRoot to it }
        return propios + nodo.children.flatMap(::textos)
    }
}
