package com.obretec.reproductor.biblioteca

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

// Vuelca al disco las entradas del directorio. Si el sistema no deja abrir el
// directorio o forzarlo, no se hace nada.
internal fun sincronizarCarpeta(carpeta: File?) {
    if (carpeta == null) return
    try {
        // force(true) also flushes metadata. Systems that refuse a directory channel end in the
        // empty catches.
        FileChannel.open(carpeta.toPath(), StandardOpenOption.READ).use { it.force(true) }
    } catch (e: IOException) {
    } catch (e: UnsupportedOperationException) {
    }
}
