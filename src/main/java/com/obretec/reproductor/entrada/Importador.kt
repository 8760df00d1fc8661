package com.obretec.reproductor.entrada

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.biblioteca.Pista
import com.obretec.reproductor.biblioteca.Repositorio
import com.obretec.reproductor.biblioteca.buscarDuplicado
import com.obretec.reproductor.formato.nombreSinExtension
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Incorpora audios a la biblioteca: los copia al almacenamiento interior con un nombre propio y
 * único, lee título y duración y detecta repetidos. Los repetidos no duplican: se localiza la
 * pista ya existente.
 */
class Importador(
    private val context: Context,
    private val repositorio: Repositorio
) {
    private val dirAudios = File(context.filesDir, "audios")

    /** Incorpora [uris] y entrega el resultado para que quien llama lo convierta en aviso. */
    suspend fun importar(
        uris: List<Uri>,
        // Se consulta al terminar para decidir si se reproduce la primera pista incorporada.
        reproducirAlTerminar: () -> Boolean = { true }
    ): ResultadoImportacion {
        // Una importación cada vez.
        candado.withLock {
            // Returning from inside withLock still releases the lock, also on an exception.
            return importarSinCandado(uris, reproducirAlTerminar)
        }
    }

    private suspend fun importarSinCandado(
        uris: List<Uri>,
        reproducirAlTerminar: () -> Boolean
    ): ResultadoImportacion = withContext(Dispatchers.IO) {
            dirAudios.mkdirs()
            val resultados = ArrayList<Llegada>()

            try {
                for (uri in uris) {
                    // Tracks accepted earlier in this batch are passed along because they reach
                    // the repository only after the loop. Without them, two equal files in one
                    // batch would both count as new.
                    resultados += recibir(
                        uri = uri,
                        nuevas = resultados.filterIsInstance<Llegada.Nueva>().map { it.pista }
                    )
                }
            } finally {
                // Runs even when a copy throws midway, so the copying label never stays on screen
                // after the batch ends.
                repositorio.ponerCopiando(null)
            }

            val nuevas = resultados.filterIsInstance<Llegada.Nueva>().map { it.pista }
            // All new tracks are added in one call, and only after every copy has finished.
            if (nuevas.isNotEmpty()) repositorio.agregar(nuevas)

            // Goes by the order of the URIs. A repeated file also counts, so importing a song
            // already in the library plays the existing track.
            val primeraIncorporada = resultados.firstNotNullOfOrNull {
                when (it) {
                    is Llegada.Nueva -> it.pista
                    is Llegada.Repetida -> it.pista
                    else -> null
                }
            }
            // The callback is asked only at the end, and only if some track was incorporated.
            if (primeraIncorporada != null && reproducirAlTerminar()) {
                repositorio.reproducir(primeraIncorporada.id)
            }

            ResultadoImportacion(
                nuevas = nuevas,
                repetidas = resultados.filterIsInstance<Llegada.Repetida>().map { it.pista },
                fallidas = resultados.filterIsInstance<Llegada.Fallida>().map { it.nombre },
                sinEspacio = resultados.filterIsInstance<Llegada.SinEspacio>().map { it.nombre },
                cortadas = resultados.filterIsInstance<Llegada.Cortada>().map { it.nombre }
            )
    }

    private fun recibir(uri: Uri, nuevas: List<Pista>): Llegada {
        val (nombreOriginal, tamanoInformado) = nombreYTamano(uri)

        // Repetido por nombre y tamaño: si el sistema informa el tamaño, basta con mirar la
        // biblioteca y ni siquiera se copia.
        tamanoInformado?.let { tamano ->
            duplicadoDe(nombreOriginal, tamano, nuevas)?.let { return Llegada.Repetida(it) }
        }

        // El rótulo con el nombre del archivo se pone antes de copiar.
        repositorio.ponerCopiando(nombreSinExtension(nombreOriginal))

        // The random id is also the file name, so files with the same original name never collide
        // on disk.
        val id = UUID.randomUUID().toString()
        // The MIME type is optional. If the query fails, the extension comes from the name alone.
        val tipo = try {
            context.contentResolver.getType(uri)
        } catch (_: Exception) {
            null
        }
        val extension = extensionDe(nombreOriginal, tipo)
        val archivoFinal = File(dirAudios, "$id.$extension")

        // Con el tamaño delante se sabe si cabe antes de escribir nada.
        if (!cabe(tamanoInformado, dirAudios.usableSpace)) {
            return Llegada.SinEspacio(nombreOriginal)
        }

        return when (val copia = copiarDesde({ context.contentResolver.openInputStream(uri) }, archivoFinal)) {
            ResultadoCopia.Ilegible -> Llegada.Fallida(nombreOriginal)
            // When a copy is cut short, the free space is checked again. If there is no room, the
            // cut is reported as lack of space.
            ResultadoCopia.Cortada -> if (cabe(null, dirAudios.usableSpace)) {
                Llegada.Cortada(nombreOriginal)
            } else {
                Llegada.SinEspacio(nombreOriginal)
            }
            is ResultadoCopia.Copiado -> {
                val bytesCopiados = copia.bytes
                // Sin tamaño informado, el repetido por nombre+tamaño se detecta tras copiar,
                // comparando lo copiado contra la biblioteca y esta misma tanda.
                if (tamanoInformado == null) {
                    // The copy is dropped because the existing track is reused. Its id and file
                    // are discarded.
                    duplicadoDe(nombreOriginal, bytesCopiados, nuevas)?.let {
                        archivoFinal.delete()
                        return Llegada.Repetida(it)
                    }
                }

                val metadatos = leerMetadatos(archivoFinal)
                if (metadatos == null) {
                    // Archivo válido (se pudo copiar) pero no leíble como audio.
                    archivoFinal.delete()
                    Llegada.Fallida(nombreOriginal)
                } else {
                    Llegada.Nueva(
                        Pista(
                            id = id,
                            nombreArchivo = nombreOriginal,
                            titulo = tituloDe(metadatos.titulo, nombreOriginal),
                            archivo = archivoFinal.name,
                            tamanoBytes = bytesCopiados,
                            duracionMs = metadatos.duracionMs
                        )
                    )
                }
            }
        }
    }

    /**
     * The lookup covers the library plus this batch's new tracks, using a temporary state built
     * only for the search.
     */
    private fun duplicadoDe(nombre: String, tamano: Long, nuevas: List<Pista>): Pista? =
        Estado(pistas = repositorio.estado.value.pistas + nuevas).buscarDuplicado(nombre, tamano)

    /** Nombre legible y, si el proveedor lo informa, el tamaño del archivo recibido. */
    private fun nombreYTamano(uri: Uri): Pair<String, Long?> {
        var nombre: String? = null
        var tamano: Long? = null
        try {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnaNombre = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val columnaTamano = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (columnaNombre >= 0 && !cursor.isNull(columnaNombre)) {
                        nombre = cursor.getString(columnaNombre)
                    }
                    if (columnaTamano >= 0 && !cursor.isNull(columnaTamano)) {
                        // A size of zero or less is treated as unknown, so the repeat check moves
                        // to after the copy.
                        tamano = cursor.getLong(columnaTamano).takeIf { it > 0 }
                    }
                }
            }
        } catch (_: Exception) {
            // Algunos orígenes no exponen el cursor; caemos al nombre de la URI más abajo.
        }
        // The name falls back first to the last path segment of the URI, then to a fixed label.
        return (nombre ?: uri.lastPathSegment ?: "Audio") to tamano
    }

    private fun leerMetadatos(archivo: File): Metadatos? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(archivo.path)
            // Files without an audio track are rejected. A missing or non-numeric duration becomes
            // 0.
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != "yes") {
                null
            } else {
                Metadatos(
                    titulo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    duracionMs = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull() ?: 0L
                )
            }
        } catch (_: RuntimeException) {
            null
        } finally {
            // Released in every case, including when setDataSource throws.
            retriever.release()
        }
    }

    private data class Metadatos(val titulo: String?, val duracionMs: Long)

    private sealed interface Llegada {
        data class Nueva(val pista: Pista) : Llegada
        data class Repetida(val pista: Pista) : Llegada
        data class Fallida(val nombre: String) : Llegada
        data class SinEspacio(val nombre: String) : Llegada
        data class Cortada(val nombre: String) : Llegada
    }

    companion object {
        // Compartido por todas las instancias: una importación cada vez.
        val candado = Mutex()
    }
}
