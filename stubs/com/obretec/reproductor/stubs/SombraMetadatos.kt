package com.obretec.reproductor.stubs

import android.media.MediaMetadataRetriever
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's media framework under Robolectric: a shadow of
 * android.media.MediaMetadataRetriever that reads a RIFF/WAVE file's header itself. A file with a
 * data chunk has audio, its duration comes from the data size and the byte rate, and its title
 * from a LIST/INFO INAM chunk; any other file is refused, as Android refuses it. Registered for
 * every run with `shadows=` in src/test/resources/robolectric.properties.
 */
@Implements(MediaMetadataRetriever::class)
class SombraMetadatos {
    private var titulo: String? = null
    private var duracionMs: Long? = null

    @Implementation
    fun setDataSource(ruta: String) {
        val datos = ByteBuffer.wrap(File(ruta).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        if (datos.limit() < 12 || texto(datos, 0, 4) != "RIFF" || texto(datos, 8, 4) != "WAVE") {
            throw IllegalArgumentException("setDataSource failed: not a WAVE file")
        }
        var bytesPorSegundo = 0
        var posicion = 12
        while (posicion + 8 <= datos.limit()) {
            val id = texto(datos, posicion, 4)
            val tamano = datos.getInt(posicion + 4)
            val cuerpo = posicion + 8
            when {
                id == "fmt " -> bytesPorSegundo = datos.getInt(cuerpo + 8)
                id == "data" && bytesPorSegundo > 0 -> duracionMs = tamano * 1000L / bytesPorSegundo
                id == "LIST" && texto(datos, cuerpo, 4) == "INFO" -> leerInfo(datos, cuerpo + 4, cuerpo + tamano)
            }
            posicion = cuerpo + tamano + tamano % 2
        }
        if (duracionMs == null) throw IllegalArgumentException("setDataSource failed: no audio data")
    }

    @Implementation
    fun extractMetadata(clave: Int): String? = when (clave) {
        MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO -> "yes"
        MediaMetadataRetriever.METADATA_KEY_DURATION -> duracionMs?.toString()
        MediaMetadataRetriever.METADATA_KEY_TITLE -> titulo
        else -> null
    }

    private fun leerInfo(datos: ByteBuffer, desde: Int, hasta: Int) {
        var posicion = desde
        while (posicion + 8 <= hasta) {
            val tamano = datos.getInt(posicion + 4)
            if (texto(datos, posicion, 4) == "INAM") titulo = texto(datos, posicion + 8, tamano).trimEnd('\u0000')
            posicion += 8 + tamano + tamano % 2
        }
    }

    private fun texto(datos: ByteBuffer, desde: Int, largo: Int) =
        String(ByteArray(largo) { datos.get(desde + it) }, Charsets.UTF_8)
}
