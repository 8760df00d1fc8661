/*
 * Persists Estado as JSON in one file. cargar returns a default Estado when the file is absent and
 * moves unparseable content to a .danado copy. guardar writes a .tmp file, syncs it and renames it
 * atomically over the original.
 */
package com.obretec.reproductor.biblioteca

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AlmacenEstado(private val archivo: File) {
    // encodeDefaults: escribir el estado completo, incluidos los campos que
    // coinciden con su valor por defecto.
    private val json = Json {
        // Lets files with fields that Estado no longer declares still load instead of failing.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun cargar(): Estado {
        if (!archivo.exists()) return Estado()
        val texto = archivo.readText()
        return try {
            json.decodeFromString(texto)
        } catch (error: SerializationException) {
            apartarDanado(texto)
        } catch (error: IllegalArgumentException) {
            apartarDanado(texto)
        }
    }

    /**
     * The raw text is kept before deleting, so later cargar calls return defaults without parsing
     * it again.
     */
    private fun apartarDanado(texto: String): Estado {
        File(archivo.path + ".danado").writeText(texto)
        archivo.delete()
        return Estado()
    }

    fun guardar(estado: Estado) {
        archivo.parentFile?.mkdirs()
        val temporal = File(archivo.path + ".tmp")
        FileOutputStream(temporal).use { salida ->
            salida.write(json.encodeToString(estado).toByteArray())
            // Flushes the bytes to disk before the rename, so the rename cannot expose unwritten
            // data after a power loss.
            salida.fd.sync()
        }
        Files.move(
            temporal.toPath(),
            archivo.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
        // Sincroniza el directorio para que el renombrado quede en disco.
        sincronizarCarpeta(archivo.parentFile)
    }
}
