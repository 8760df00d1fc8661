package com.obretec.reproductor.biblioteca

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToLong

// Funciones puras sobre el Estado: nada se muta, se devuelve una copia (o el
// mismo Estado si no hay nada que cambiar).

// Una pista ya cargada con el mismo nombre de archivo y el mismo tamaño.
fun Estado.buscarDuplicado(nombreArchivo: String, tamanoBytes: Long): Pista? =
    pistas.firstOrNull { it.nombreArchivo == nombreArchivo && it.tamanoBytes == tamanoBytes }

/**
 * No duplicate check happens here. buscarDuplicado is the separate lookup for that.
 */
fun Estado.agregar(nuevas: List<Pista>): Estado =
    copy(pistas = pistas + nuevas)

/**
 * ultimaPistaId is cleared only when it pointed to the removed track.
 */
fun Estado.quitar(id: String): Estado =
    copy(
        pistas = pistas.filter { it.id != id },
        ultimaPistaId = if (ultimaPistaId == id) null else ultimaPistaId,
    )

fun Estado.vaciar(): Estado = copy(pistas = emptyList(), ultimaPistaId = null)

// Una pista escuchada hasta sus últimos MARGEN_FINAL_MS se guarda desde 0.
fun Estado.guardarPosicion(id: String, posicionMs: Long): Estado {
    return cambiarPista(id) {
        // An unknown or zero duration never counts as finished. Example: with duration 60000, any
        // position from 57000 on is saved as 0.
        val fin = it.duracionMs > 0 && posicionMs >= it.duracionMs - MARGEN_FINAL_MS
        it.copy(posicionMs = if (fin) 0L else posicionMs.coerceAtLeast(0L))
    }
}

fun Estado.actualizarDuracion(id: String, duracionMs: Long): Estado =
    cambiarPista(id) { it.copy(duracionMs = duracionMs) }

fun Estado.conAjustes(ajustes: Ajustes): Estado = copy(ajustes = ajustes)

fun Estado.totalBytes(): Long = pistas.sumOf { it.tamanoBytes }
fun Estado.totalDuracionMs(): Long = pistas.sumOf { it.duracionMs }

// Instante en que hay que apagar; null si la opción no lleva minutos.
fun finDeApagado(opcion: OpcionApagado, ahoraMs: Long): Long? =
    opcion.minutos?.let { ahoraMs + it * 60_000L }

// Redondea a pasos de 0,05 (con dos decimales exactos) y limita entre 0,5 y 3.
fun normalizarVelocidad(v: Float): Float =
    BigDecimal((v / 0.05).roundToLong())
        .multiply(BigDecimal("0.05"))
        .setScale(2, RoundingMode.HALF_UP)
        .toFloat()
        .coerceIn(0.5f, 3.0f)

/**
 * Same rule as guardarPosicion, so a position saved before the duration was known still restarts
 * from 0.
 */
fun Pista.posicionDeInicio(): Long =
    if (duracionMs <= 0 || posicionMs < duracionMs - MARGEN_FINAL_MS) posicionMs else 0L

// Archivos que sobran: están en la carpeta pero ninguna pista los menciona.
fun Estado.archivosSobrantes(enCarpeta: List<String>): List<String> {
    val conocidos = pistas.map { it.archivo }.toSet()
    return enCarpeta.filterNot { it in conocidos }
}

// Aplica el cambio a la pista con ese id; sin ella, devuelve el mismo Estado.
private inline fun Estado.cambiarPista(id: String, cambio: (Pista) -> Pista): Estado {
    // An unknown id returns this same instance, so no copy is made.
    if (pistas.none { it.id == id }) return this
    return copy(pistas = pistas.map { if (it.id == id) cambio(it) else it })
}

private const val MARGEN_FINAL_MS = 3_000L
