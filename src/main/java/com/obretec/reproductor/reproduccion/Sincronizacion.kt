package com.obretec.reproductor.reproduccion

/**
 * Decide cómo llevar al reproductor real los ids que la cola de sesión exige.
 *
 * Función pura, probable sin Android. Prefiere el cambio incremental (quitar/agregar) al
 * reemplazo completo.
 */
fun planSincronizacion(enReproductor: List<String>, deseadas: List<String>): List<OpSync> {
    // Identical lists need no operations; an empty result means leave the player as it is.
    if (enReproductor == deseadas) return emptyList()
    // Nothing is desired, so one empty replace clears the player instead of a removal per item.
    if (deseadas.isEmpty()) return listOf(OpSync.Reemplazar(emptyList()))

    val permitidas = deseadas.toSet()
    // Lo que sigue en el reproductor y aún es querido, en su orden actual.
    val retenidas = enReproductor.filter { it in permitidas }

    // Se puede mantener solo si lo conservado ya está en el orden deseado y es un prefijo:
    // los agregados se suman al final.
    val mantenible = retenidas == deseadas.take(retenidas.size)

    // Example: player [b,a], desired [a,b]: retained [b,a] is not a prefix, so everything is
    // replaced.
    return when {
        // Lo conservado no es prefijo de lo deseado: se reemplaza todo.
        !mantenible -> listOf(OpSync.Reemplazar(deseadas))
        else -> {
            // Example: player [a,b,c], desired [a,c,d]: retained [a,c] is a prefix, giving
            // Quitar(1) then Agregar([d]).
            val quitar = enReproductor.indices
                .filter { enReproductor[it] !in permitidas }
                // De atrás hacia adelante: quitar un índice no corre los anteriores.
                .reversed()
                .map { OpSync.Quitar(it) }
            // The retained ids equal the first retenidas.size desired ids, so only the rest are
            // new and go at the end.
            val agregar = deseadas.drop(retenidas.size)
            // Removals come before the add, so no Quitar index is shifted by added items.
            quitar + if (agregar.isEmpty()) emptyList() else listOf(OpSync.Agregar(agregar))
        }
    }
}

/**
 * Adónde debería apuntar el reproductor tras borrar algunos ids, para que al aplicar la
 * lista nueva caiga en una pista que quede.
 *
 * Busca hacia adelante desde la pista actual y, si ya no queda nada adelante, hacia atrás.
 * Si la pista actual no está en el reproductor, devuelve la primera deseada.
 * Null cuando no queda nada que reproducir.
 */
fun objetivoTrasQuitar(
    enReproductor: List<String>,
    idActual: String,
    deseadas: List<String>,
): String? {
    val permitidas = deseadas.toSet()
    val posicion = enReproductor.indexOf(idActual)
    // The current track is not in the player: use the first desired id, or null if none is
    // desired.
    if (posicion < 0) return deseadas.firstOrNull()

    val adelante = enReproductor.drop(posicion + 1).firstOrNull { it in permitidas }
    if (adelante != null) return adelante

    // Nothing ahead survives: use the nearest surviving id behind, or null.
    return enReproductor.take(posicion).lastOrNull { it in permitidas }
}

// Reglas puras de posición: cada una recibe los datos ya tomados y devuelve un valor.

/** Debajo de esto la pista todavía está amaneciendo. */
private const val LLEGADA_DESDE_CERO_MS = 1_500L

/**
 * Adónde saltar al volver a arrancar la pista actual, o null para quedarse donde el reloj
 * del reproductor ya está.
 */
fun posicionAlLlegar(posicionActualMs: Long, guardadaMs: Long): Long? =
    if (guardadaMs <= 0L || posicionActualMs >= LLEGADA_DESDE_CERO_MS) null else guardadaMs

/**
 * La posición que la lista debe mostrar para una pista: el reloj en vivo solo manda sobre
 * la que está sonando y no terminó; en otro caso, la guardada.
 */
fun posicionEnLista(esActual: Boolean, terminada: Boolean, enVivoMs: Long, guardadaMs: Long): Long =
    if (!esActual || terminada) guardadaMs else enVivoMs

/**
 * El valor a guardar para una pista. Una pista terminada se guarda en 0.
 */
fun posicionParaGuardar(terminada: Boolean, posicionMs: Long): Long =
    if (terminada) 0L else posicionMs
