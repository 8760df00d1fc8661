/*
 * Application subclass that, at startup, creates the audio folder under filesDir, builds the
 * Repositorio from a JSON state store and that folder, then in the background deletes the audio
 * files the current state reports as leftovers. The repository is assigned only in onCreate, so
 * reading it earlier throws.
 */
package com.obretec.reproductor

import android.app.Application
import android.util.Log
import com.obretec.reproductor.biblioteca.AlmacenEstado
import com.obretec.reproductor.biblioteca.Repositorio
import com.obretec.reproductor.biblioteca.archivosSobrantes
import com.obretec.reproductor.entrada.Importador
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.withLock

class AppReproductor : Application() {
    lateinit var repositorio: Repositorio
        private set

    /**
     * Failures in launched coroutines are logged here instead of crashing the process.
     */
    private val ambito = MainScope() + CoroutineExceptionHandler { _, error ->
        Log.e("Reproductor", "Error en segundo plano", error)
    }

    override fun onCreate() {
        super.onCreate()
        val audios = File(filesDir, "audios").apply { mkdirs() }
        repositorio = Repositorio(
            almacen = AlmacenEstado(File(filesDir, "estado.json")),
            dirAudios = audios,
            ambito = ambito,
        )
        // La limpieza de audios sobrantes va por el mismo candado que las
        // importaciones y corre en segundo plano.
        ambito.launch(Dispatchers.IO) {
            Importador.candado.withLock {
                // audios.list() returns null if the folder cannot be read, so archivosSobrantes
                // then receives an empty list.
                repositorio.estado.value.archivosSobrantes(audios.list()?.toList() ?: emptyList())
                    .forEach { File(audios, it).delete() }
            }
        }
    }
}
