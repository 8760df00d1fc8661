package com.obretec.reproductor.reproduccion

/** Una operación lista para aplicar sobre el reproductor real. */
sealed interface OpSync {
    data class Reemplazar(val ids: List<String>) : OpSync
    /**
     * Index into the player's list as it stands; removals come highest index first.
     */
    data class Quitar(val indice: Int) : OpSync
    data class Agregar(val ids: List<String>) : OpSync
}
