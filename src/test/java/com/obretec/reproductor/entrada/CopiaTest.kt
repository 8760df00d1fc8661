/*
 * Plain JVM tests, with no Robolectric runner, for the copy helper, the free-space check, deriving
 * extension and title, and the AlmacenEstado round trip. Each instance works in its own temporary
 * folder.
 */
package com.obretec.reproductor.entrada

import com.obretec.reproductor.biblioteca.Ajustes
import com.obretec.reproductor.biblioteca.AlmacenEstado
import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.biblioteca.Pista
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CopiaTest {
    private val carpeta = Files.createTempDirectory("copia").toFile()

    @Test fun copiaCortadaOIlegibleNoDejaRestos() {
        val destino = File(carpeta, "a.mp3")
        // Yields 100 bytes of 7 and then throws, like a source that drops mid-copy.
        val seCorta = object : InputStream() {
            var leidos = 0
            override fun read() = if (leidos++ < 100) 7 else throw IOException("se cortó")
        }
        assertEquals(ResultadoCopia.Cortada, copiarDesde({ seCorta }, destino))
        assertEquals(ResultadoCopia.Ilegible, copiarDesde({ throw FileNotFoundException() }, destino))
        // Neither a cut nor an unreadable source leaves a file behind in the folder.
        assertEquals(emptyList<String>(), carpeta.list()!!.toList())
        assertEquals(ResultadoCopia.Copiado(3), copiarDesde({ ByteArrayInputStream(byteArrayOf(1, 2, 3)) }, destino))
        assertEquals(listOf("a.mp3"), carpeta.list()!!.toList())
    }

    @Test fun cabeDejaElMargenMinimo() {
        // Unknown free space (null) counts as enough; 1 byte free is not enough against
        // ESPACIO_MINIMO_BYTES.
        assertTrue(cabe(null, ESPACIO_MINIMO_BYTES))
        assertFalse(cabe(1, ESPACIO_MINIMO_BYTES))
    }

    @Test fun extensionYTitulo() {
        // The name's extension wins and is lowercased. Without one, the MIME type decides
        // regardless of case. «largoo» is not kept, and with no MIME the result is «audio».
        assertEquals("flac", extensionDe("tema.FLAC", "audio/mpeg"))
        assertEquals("mp3", extensionDe("tema", "Audio/MPEG"))
        assertEquals("audio", extensionDe("tema.largoo", null))
        assertEquals("Hola", tituloDe(" Hola ", "x.mp3"))
        // A blank title falls back to the file name without its extension; «.mp3» gives «Audio».
        assertEquals("mi canción", tituloDe("  ", "mi canción.mp3"))
        assertEquals("Audio", tituloDe(null, ".mp3"))
    }

    @Test fun almacenLlenaLoQueFaltaYDevuelveLoGuardado() {
        val archivo = File(carpeta, "estado.json")
        // Missing fields take their defaults and the unknown «otra» key is ignored.
        archivo.writeText("""{"pistas":[{"id":"a","nombreArchivo":"a.mp3","titulo":"A","archivo":"a.mp3","tamanoBytes":1,"duracionMs":2}],"otra":1}""")
        val almacen = AlmacenEstado(archivo)
        val cargado = almacen.cargar()
        assertEquals(Estado(listOf(Pista("a", "a.mp3", "A", "a.mp3", 1, 2, 0)), Ajustes(), null), cargado)
        val cambiado = cargado.copy(ajustes = Ajustes(1.5f, false, true), ultimaPistaId = "a")
        almacen.guardar(cambiado)
        assertEquals(cambiado, almacen.cargar())
    }
}
