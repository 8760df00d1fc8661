/*
 * Checks how Importador spots repeated audio: before copying when the provider reports a size, and
 * after copying otherwise. Also checks how urisDeIntent reads URIs from each intent action and
 * from ClipData. It uses the app's own repository, so tracks added in earlier steps count as
 * already present.
 */
package com.obretec.reproductor.entrada

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.obretec.reproductor.app
import com.obretec.reproductor.audios
import com.obretec.reproductor.origen
import com.obretec.reproductor.wav
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportadorTest {
    private val importador = Importador(app, app.repositorio)
    /**
     * Runs the suspending import to completion on the test thread.
     */
    private fun importar(vararg uris: Uri) = runBlocking { importador.importar(uris.toList()) { false } }

    @Test fun unRepetidoNoSeAgregaDosVeces() {
        val bytes = wav(1_000)
        val primera = importar(origen("a/x.wav", bytes)).nuevas.single()
        // Con tamaño informado por el proveedor: se detecta antes de copiar.
        assertEquals(listOf(primera), importar(origen("b/x.wav", bytes)).repetidas)
        // Sin tamaño (un file://): se detecta tras copiar y la copia se descarta.
        val suelto = File(app.cacheDir, "x.wav").apply { writeBytes(bytes) }
        assertEquals(listOf(primera), importar(Uri.fromFile(suelto)).repetidas)
        // The discarded copy leaves only the first track's file in audios.
        assertEquals(listOf(primera.archivo), audios.list()!!.toList())
        // Dos iguales en la misma tanda: entra uno.
        val tanda = importar(origen("c/y.wav", bytes), origen("d/y.wav", bytes))
        // The second «y» is reported as the first one, which was just added in the same batch.
        assertEquals(tanda.nuevas, tanda.repetidas)
        assertEquals(2, app.repositorio.estado.value.pistas.size)
    }

    @Test fun urisDeCadaAccionYDelClipData() {
        val a = Uri.parse("content://x/a")
        val b = Uri.parse("content://x/b")
        assertEquals(listOf(a), urisDeIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, a)))
        assertEquals(listOf(a), urisDeIntent(Intent(Intent.ACTION_VIEW, a)))
        val varias = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(a, b))
        assertEquals(listOf(a, b), urisDeIntent(varias))
        val clip = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item("texto")); addItem(ClipData.Item(b)) }
        assertEquals(listOf(a, b), urisDeIntent(Intent(Intent.ACTION_SEND_MULTIPLE).apply { clipData = clip }))
        // For ACTION_MAIN the ClipData is ignored; in the ClipData case above, the text item is
        // skipped.
        assertEquals(emptyList<Uri>(), urisDeIntent(Intent(Intent.ACTION_MAIN).apply { clipData = clip }))
    }
}
