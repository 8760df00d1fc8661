/*
 * Draws the app's only main screen in Compose from state and callbacks the caller passes in, with
 * no logic of its own beyond two pending confirmations. PantallaPrincipal wraps a Scaffold with a
 * header row, a copy-progress bar that shows only while a title is being copied, and a snackbar
 * host driven by the given SnackbarHostState. The body goes to ContenidoPrincipal, which gets the
 * two remembered confirmation states. Setting either state makes its AlertDialog appear after the
 * Scaffold, and each dialog's buttons clear that state again. Removing a track or emptying the
 * list reaches acciones only when the user confirms.
 */
package com.obretec.reproductor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obretec.reproductor.BuildConfig
import com.obretec.reproductor.biblioteca.Apagado
import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.biblioteca.Pista
import com.obretec.reproductor.reproduccion.EstadoReproduccion

/**
 * La pantalla entera, una sola composición:
 *  - topBar con la marca/versión,
 *  - bottomBar con el progreso de copia mientras se copia un audio,
 *  - snackbar para los avisos,
 *  - las confirmaciones de quitar una pista o vaciar la lista, por encima de todo.
 *
 * Todo el estado y las acciones llegan por parámetro: aquí no hay lógica, solo UI.
 */
@Composable
fun PantallaPrincipal(
    estado: Estado,
    reproduccion: EstadoReproduccion,
    apagado: Apagado,
    copiando: String?,
    instante: Long,
    acciones: AccionesPantalla,
    avisos: SnackbarHostState,
) {
    // Confirmaciones pendientes (qué pista ir a borrar / si se confirma vaciar).
    val porQuitar = remember { mutableStateOf<Pista?>(null) }
    // The same MutableState is handed to ContenidoPrincipal and delegated here, so a write on
    // either side recomposes this screen; a non-null track means its removal dialog is open.
    var pistaSeleccionada by porQuitar
    // Same pattern for emptying: ContenidoPrincipal sets it to true and the dialog below resets it
    // to false.
    val porVaciar = remember { mutableStateOf(false) }
    var vaciarPendiente by porVaciar

    Scaffold(
        topBar = { Cabecera() },
        bottomBar = {
            if (copiando != null) AvisoCopiando(copiando)
        },
        snackbarHost = { SnackbarHost(hostState = avisos) },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        // Cuerpo de la pantalla; las confirmaciones se piden desde aquí y se pintan abajo.
        ContenidoPrincipal(
            relleno = padding,
            estado = estado,
            acciones = acciones,
            reproduccion = reproduccion,
            apagado = apagado,
            ahoraMs = instante,
            porVaciar = porVaciar,
            porQuitar = porQuitar,
        )
    }

    // A delegated var cannot be smart-cast, so it is read once into a val; the dialog text and the
    // onSi lambda then use that same non-null track.
    val pista = pistaSeleccionada
    if (pista != null) {
        // Confirming calls acciones.quitar with the track's id and then closes the dialog;
        // cancelling only closes it and removes nothing.
        Confirmacion(
            texto = """¿Quitar «${pista.titulo}» de la lista? Se borra la copia guardada en esta app.""",
            si = "Quitar",
            onSi = { acciones.quitar(pista.id); pistaSeleccionada = null },
            onNo = { pistaSeleccionada = null },
        )
    }
    // The count is read from estado.pistas.size each time this composes, so with three tracks the
    // text says "¿Quitar los 3 audios…".
    if (vaciarPendiente) {
        Confirmacion(
            texto = """¿Quitar los ${estado.pistas.size} audios de la lista? Los archivos originales de tu dispositivo no se tocan.""",
            si = "Vaciar lista",
            onSi = { acciones.vaciar(); vaciarPendiente = false },
            onNo = { vaciarPendiente = false },
        )
    }
}

/** Margen horizontal de 16 dp alrededor del contenido. */
@Composable
internal fun ConMargen(contenido: @Composable () -> Unit) {
    Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) { contenido() }
}

@Composable
private fun Cabecera() {
    // The title has weight 1f, so it takes all the width the version text leaves and pushes the
    // version to the end of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColoresBfv.cabecera)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "🎵 Reproductor BFV",
            modifier = Modifier.weight(1f),
            color = ColoresBfv.papel,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        // The version comes from the build's VERSION_NAME with a "v" in front.
        Text(text = "v${BuildConfig.VERSION_NAME}", color = ColoresBfv.oro, fontWeight = FontWeight.SemiBold)
    }
}

/** Aviso de copia en segundo plano, con barra de progreso indeterminada. */
@Composable
private fun AvisoCopiando(titulo: String) {
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
        // This sits in the Scaffold's bottomBar, so navigationBarsPadding keeps the text and bar
        // above the system navigation bar.
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Copiando «$titulo»…", style = MaterialTheme.typography.bodyLarge)
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = ColoresBfv.oro,
                trackColor = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

@Composable
private fun Confirmacion(texto: String, si: String, onSi: () -> Unit, onNo: () -> Unit) {
    // Dismissing the dialog by tapping outside it or pressing back runs onNo, so it behaves
    // exactly like Cancelar and never triggers the action.
    AlertDialog(
        onDismissRequest = onNo,
        confirmButton = { TextButton(onClick = onSi) { Text(si) } },
        dismissButton = { TextButton(onClick = onNo) { Text("Cancelar") } },
        text = { Text(texto, style = MaterialTheme.typography.bodyLarge) },
    )
}
