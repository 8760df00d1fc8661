package com.obretec.reproductor.biblioteca

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cada cambio de la biblioteca se calcula con una función pura, al instante en memoria, y se
 * persiste a disco en segundo plano. Las escrituras a disco se serializan entre sí con un Mutex
 * (guardando siempre la versión más reciente), sin bloquear al que llama.
 */
class Repositorio(
    private val almacen: AlmacenEstado,
    private val dirAudios: File,
    private val ambito: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val reloj: () -> Long = { System.currentTimeMillis() },
) {
    // The saved state is loaded synchronously, on the thread that builds the repository.
    private val _estado = MutableStateFlow(almacen.cargar())
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    // Petición puntual de reproducir una pista; se limpia con solicitudAtendida().
    private val _solicitud = MutableStateFlow<String?>(null)
    val solicitud: StateFlow<String?> = _solicitud.asStateFlow()

    // Apagado programado; se vuelve al valor vacío con apagadoCumplido().
    private val _apagado = MutableStateFlow(Apagado())
    val apagado: StateFlow<Apagado> = _apagado.asStateFlow()

    // Título de la pista que se está importando ahora (null si no). Transitorio: no se persiste.
    private val _copiando = MutableStateFlow<String?>(null)
    val copiando: StateFlow<String?> = _copiando.asStateFlow()

    // Avisos puntuales para mostrar al usuario. No se persisten.
    private val _avisos = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val avisos: SharedFlow<String> = _avisos.asSharedFlow()

    private val discoLibre = Mutex()

    fun agregar(nuevas: List<Pista>) = cambiar { it.agregar(nuevas) }

    fun quitar(id: String) {
        // The file name is read before the removal, because afterwards the track is no longer in
        // the state.
        val archivo = _estado.value.pistas.firstOrNull { it.id == id }?.archivo
        cambiar { it.quitar(id) }
        // Al dejar de tener referencia se borra el archivo real, liberando capacidad.
        if (archivo != null) ambito.launch(io) { File(dirAudios, archivo).delete() }
    }

    fun vaciar() {
        cambiar { it.vaciar() }
        // Se conservan los archivos ".parte".
        ambito.launch(io) { dirAudios.listFiles()?.filter { !it.name.endsWith(".parte") }?.forEach { it.delete() } }
    }

    fun guardarPosicion(id: String, posicionMs: Long) = cambiar { it.guardarPosicion(id, posicionMs) }
    // A finished track is stored at position zero so it starts over next time.
    fun marcarTerminada(id: String) = guardarPosicion(id, 0L)
    fun marcarUltima(id: String) = cambiar { it.copy(ultimaPistaId = id) }
    fun actualizarDuracion(id: String, duracionMs: Long) = cambiar { it.actualizarDuracion(id, duracionMs) }

    fun cambiarVelocidad(v: Float) = cambiarAjustes { it.copy(velocidad = normalizarVelocidad(v)) }
    fun cambiarSeguirSiguiente(valor: Boolean) = cambiarAjustes { it.copy(seguirSiguiente = valor) }
    fun cambiarRepetir(valor: Boolean) = cambiarAjustes { it.copy(repetir = valor) }

    fun reproducir(id: String) { _solicitud.value = id }
    fun solicitudAtendida() { _solicitud.value = null }

    fun programarApagado(opcion: OpcionApagado) {
        // The end time is fixed from the clock at the moment of scheduling.
        _apagado.value = Apagado(opcion, finDeApagado(opcion, reloj()))
    }

    fun apagadoCumplido() { _apagado.value = Apagado() }

    fun ponerCopiando(titulo: String?) { _copiando.value = titulo }
    // This never suspends. With no subscriber, or with eight notices already pending, the text is
    // dropped.
    fun avisar(texto: String) { _avisos.tryEmit(texto) }

    private fun cambiarAjustes(cambio: (Ajustes) -> Ajustes) =
        cambiar { it.conAjustes(cambio(it.ajustes)) }

    private fun cambiar(cambio: (Estado) -> Estado) {
        while (true) {
            val actual = _estado.value
            // Under contention the change can run more than once before a compareAndSet succeeds,
            // so it must be pure and free of side effects.
            if (_estado.compareAndSet(actual, cambio(actual))) break
        }
        ambito.launch(io) {
            discoLibre.withLock {
                try {
                    // The state is read inside the lock, not captured at launch, so an older
                    // snapshot never overwrites a newer one. An IOException leaves memory
                    // unchanged, and the next change writes the file again.
                    almacen.guardar(_estado.value)
                } catch (e: IOException) {
                }
            }
        }
    }
}
