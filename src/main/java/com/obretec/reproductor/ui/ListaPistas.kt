/*
 * Stateless Compose pieces for the track list: a header with track count, total duration and a
 * clear button; one card per track; a footer with an add button and used storage; and an
 * empty-state view. Every piece reads from the library state, a track or the playback state passed
 * in, and reports taps only through the callbacks it receives. The caller owns the data and
 * decides what clearing, adding, playing or removing does. The track card compares its id with the
 * playing id, and that one flag drives its colors, its indicator and which position it shows. The
 * footer and the empty view share one private add button, so both show it the same way.
 */
package com.obretec.reproductor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.biblioteca.Pista
import com.obretec.reproductor.biblioteca.totalBytes
import com.obretec.reproductor.biblioteca.totalDuracionMs
import com.obretec.reproductor.formato.metaPista
import com.obretec.reproductor.formato.tituloLista
import com.obretec.reproductor.formato.textoEspacio
import com.obretec.reproductor.reproduccion.EstadoReproduccion
import com.obretec.reproductor.reproduccion.posicionEnLista

/** Cabecera: conteo + duración total y vaciado de la biblioteca. */
@Composable
fun CabeceraLista(estado: Estado, onVaciar: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes weight 1f, so it fills the free width and pushes the clear button to the
        // end of the row.
        Text(
            tituloLista(estado.pistas.size, estado.totalDuracionMs()),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // onVaciar runs straight from the tap, with no confirmation step in this composable.
        TextButton(onClick = onVaciar) { Text("Vaciar") }
    }
}

/** Fila de una pista: indicador, título, meta y progreso; toca para reproducir, ✕ para quitar. */
@Composable
fun FilaPista(
    indice: Int,
    pista: Pista,
    reproduccion: EstadoReproduccion,
    onTocar: () -> Unit,
    onQuitar: () -> Unit,
) {
    // A row counts as current only when its id matches the playback's current id. That flag picks
    // the card color, the border, the indicator and the position source.
    val esActual = pista.id == reproduccion.idActual
    // Both the live playback position and the track's saved position go in, with the current and
    // finished flags. The result feeds both the meta line and the progress bar.
    val posicion = posicionEnLista(
        esActual, reproduccion.terminada,
        reproduccion.posicionMs, pista.posicionMs,
    )

    // onClick on the Surface makes the whole card the tap target for playing. The current card
    // gets secondaryContainer and a gold border, and other cards get surface with an outline
    // border.
    Surface(
        onClick = onTocar,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (esActual) MaterialTheme.colorScheme.secondaryContainer
        else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (esActual) ColoresBfv.oro else MaterialTheme.colorScheme.outline),
    ) {
        Row(
            Modifier.padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows that are not current show a 1-based number, so index 0 shows "1". The current
            // row shows the play glyph while sounding and the pause glyph otherwise.
            val indicador = when {
                !esActual -> (indice + 1).toString()
                reproduccion.sonando -> "▶"
                else -> "❚❚"
            }
            // The 28dp minimum width keeps titles aligned whether the indicator is a one-digit
            // number, a two-digit number or a glyph.
            Text(
                indicador,
                modifier = Modifier.widthIn(min = 28.dp),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    pista.titulo,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Shows the chosen position, not always the live one, so a track that is not
                // current still shows its saved progress.
                Text(
                    metaPista(posicion, pista.duracionMs, pista.tamanoBytes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Progreso visible solo cuando se ha avanzado más de un segundo.
                if (pista.duracionMs > 0 && posicion > 1000) {
                    // The duracionMs > 0 guard prevents division by zero. For example, 30000 ms of
                    // 120000 ms gives 0.25. coerceIn caps the bar at full if the position runs
                    // past the duration. The empty drawStopIndicator draws no end marker.
                    LinearProgressIndicator(
                        progress = { (posicion.toFloat() / pista.duracionMs).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().height(4.dp),
                        color = ColoresBfv.oro,
                        trackColor = MaterialTheme.colorScheme.outline,
                        drawStopIndicator = {},
                    )
                }
            }
            // Quitar de la lista.
            IconButton(
                onClick = onQuitar,
                modifier = Modifier.semantics { contentDescription = "Quitar de la lista" },
            ) { Icon(Icons.Default.Close, contentDescription = null) }
        }
    }
}

/** Pie: botón agregar + espacio usado por la biblioteca. */
@Composable
fun PieLista(estado: Estado, onAgregar: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // It is the same button the empty view uses, so adding looks the same whether or not the
        // list has tracks.
        BotonAgregar(onAgregar)
        Text(
            textoEspacio(estado.totalBytes()),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Estado vacío: guía de uso + botón agregar. */
@Composable
fun ListaVacia(onAgregar: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("\uD83C\uDFA7", style = MaterialTheme.typography.displayMedium)
        Text(
            "Toca un audio en Mis Archivos o en tus descargas, elige Reproductor BFV y marca Siempre.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        BotonAgregar(onAgregar)
    }
}

/**
 * It is shared by PieLista and ListaVacia. The 48dp minimum height keeps a comfortable touch
 * target, and the app's header and paper colors replace the theme defaults.
 */
@Composable
private fun BotonAgregar(onAgregar: () -> Unit) {
    Button(
        onClick = onAgregar,
        modifier = Modifier.heightIn(min = 48.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = ColoresBfv.cabecera,
            contentColor = ColoresBfv.papel,
        ),
    ) {
        // The icon has no description because the button's own text already labels it for
        // accessibility.
        Icon(Icons.Default.Add, contentDescription = null)
        // The leading spaces separate the label from the icon, since the Row inside the button
        // adds no spacing here.
        Text("  Agregar")
    }
}
