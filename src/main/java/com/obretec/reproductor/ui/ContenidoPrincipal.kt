/*
 * Builds the main screen's scrolling list from the library state: a prompt to add audio when there
 * are no tracks, otherwise a player card, a list header, one row per track and a footer. The
 * scaffold's padding is split so the sides and top shrink the list, while the bottom becomes
 * content padding. Clearing and removing only set the shared flags porVaciar and porQuitar,
 * leaving confirmation to whoever observes them; track taps and adding audio go straight to
 * acciones.
 */
package com.obretec.reproductor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.obretec.reproductor.biblioteca.Apagado
import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.biblioteca.Pista
import com.obretec.reproductor.reproduccion.EstadoReproduccion

/**
 * Contenido de la lista de la pantalla principal. Las pistas se renderizan con
 * `itemsIndexed`, usando el id de cada pista como clave.
 */
@Composable
internal fun ContenidoPrincipal(
        relleno: PaddingValues,
        estado: Estado,
        acciones: AccionesPantalla,
        reproduccion: EstadoReproduccion,
        apagado: Apagado,
        ahoraMs: Long,
        porVaciar: MutableState<Boolean>,
        porQuitar: MutableState<Pista?>,
) {
    // The layout direction is read so that the start and end insets land on the correct sides in
    // right-to-left layouts.
    val direccion = LocalLayoutDirection.current
    // The bottom inset goes into contentPadding, plus 24.dp, so the last rows can scroll clear of
    // it instead of being clipped.
    LazyColumn(
            modifier =
                    Modifier.fillMaxSize()
                            .padding(
                                    start = relleno.calculateStartPadding(direccion),
                                    top = relleno.calculateTopPadding(),
                                    end = relleno.calculateEndPadding(direccion),
                            ),
            contentPadding = PaddingValues(bottom = relleno.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (estado.pistas.isEmpty()) {
            // These fixed string keys share the key space with track ids, so they must never equal
            // any pista.id.
            item(key = "vacia") { ListaVacia(acciones::agregarAudios) }
        } else {
            item(key = "reproductor") {
                TarjetaReproductor(estado, reproduccion, apagado, ahoraMs, acciones)
            }
            item(key = "cabecera-lista") {
                CabeceraLista(estado, onVaciar = { porVaciar.value = true })
            }
            // indice counts from zero within estado.pistas, not within the whole list, even though
            // the card and header come before it.
            itemsIndexed(estado.pistas, key = { _, p -> p.id }) { indice, pista ->
                ConMargen {
                    FilaPista(
                            indice,
                            pista,
                            reproduccion,
                            onTocar = { acciones.tocarPista(pista.id) },
                            onQuitar = { porQuitar.value = pista },
                    )
                }
            }
            // The footer offers the same add-audio action as the empty-list prompt.
            item(key = "pie") { ConMargen { PieLista(estado, acciones::agregarAudios) } }
        }
    }
}
