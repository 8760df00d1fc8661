package com.obretec.reproductor.entrada

import com.obretec.reproductor.biblioteca.sincronizarCarpeta
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Copia a un archivo que primero queda como `.parte` y solo se renombra al destino definitivo
 * cuando la copia terminó entera: si el origen se corta a mitad, el usuario NO debe quedarse con
 * un archivo truncado en su biblioteca.
 *
 * @param abrir proveedor del origen; si devuelve null o falla al abrir, el origen es ilegible.
 * @return cuántos bytes quedaron en el destino definitivo, o por qué no se pudo copiar.
 */
internal fun copiarDesde(abrir: () -> InputStream?, destino: File): ResultadoCopia {
    // The draft sits next to the destination, so the final rename stays inside the same folder.
    val borrador = File(destino.path + ".parte")
    val origen = try {
        abrir() ?: return ResultadoCopia.Ilegible
    } catch (noEsta: FileNotFoundException) {
        return ResultadoCopia.Ilegible
    } catch (fallo: Exception) {
        return ResultadoCopia.Ilegible
    }
    val copiado = try {
        // `use` closes the source even when the copy throws; by then copiarSinRestos has already
        // deleted the draft.
        origen.use { copiarSinRestos(it, borrador) }
    } catch (fin: IOException) {
        // el origen se cortó a mitad de la copia
        return ResultadoCopia.Cortada
    } catch (fallo: Exception) {
        borrador.delete()
        return ResultadoCopia.Ilegible
    }
    // A failed rename leaves no draft behind, and the result counts as cut.
    if (!borrador.renameTo(destino)) {
        borrador.delete()
        return ResultadoCopia.Cortada
    }
    // que el renombrado quede asentado en la carpeta
    sincronizarCarpeta(destino.parentFile)
    return ResultadoCopia.Copiado(copiado)
}

/**
 * Copia los bytes y hace fsync antes de que el llamador renombre: cerrar el stream NO basta.
 * Si algo falla, el destino se borra.
 */
internal fun copiarSinRestos(entrada: InputStream, destino: File): Long {
    try {
        FileOutputStream(destino).use { salida ->
            val copiado = entrada.copyTo(salida)
            // The data must reach the disk before the rename; otherwise a crash could leave the
            // final name over incomplete content.
            salida.fd.sync()
            return copiado
        }
    } catch (fallo: Throwable) {
        // Any failure, including an Error, removes the partial file and is rethrown unchanged so
        // the caller can classify it.
        destino.delete()
        throw fallo
    }
}

/** Si después de copiar queda libre al menos el margen mínimo. */
internal fun cabe(tamanoBytes: Long?, libreBytes: Long): Boolean =
    libreBytes - (tamanoBytes ?: 0L) >= ESPACIO_MINIMO_BYTES

/** El margen que siempre debe quedar libre después de copiar una pista. */
const val ESPACIO_MINIMO_BYTES = 50L * 1024L * 1024L
