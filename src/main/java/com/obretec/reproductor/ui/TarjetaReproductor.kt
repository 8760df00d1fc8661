/*
 * Renders the player card from the library state, the playback state and the sleep timer, and
 * sends every user action back through AccionesPantalla callbacks. The top composable works out
 * the current track, the effective duration and the position once, then passes plain values to the
 * child composables. Only two pieces of state live here: the seek bar's drag fraction and the
 * speed slider's value. Both hold changes locally while the user drags and report to the callback
 * once, on release. The chips, the toggles and the transport buttons call their actions straight
 * away.
 */
package com.obretec.reproductor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obretec.reproductor.biblioteca.Apagado
import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.biblioteca.OpcionApagado
import com.obretec.reproductor.formato.formatearReloj
import com.obretec.reproductor.formato.formatearVelocidad
import com.obretec.reproductor.formato.notaVelocidad
import com.obretec.reproductor.formato.textoApagado
import com.obretec.reproductor.reproduccion.EstadoReproduccion

import kotlin.math.abs

/**
 * La tarjeta del reproductor: título de la pista actual, barra de posición, controles, velocidad,
 * interruptores de seguir/repetir y temporizador de apagado.
 */
@Composable
fun TarjetaReproductor(
        estado: Estado,
        reproduccion: EstadoReproduccion,
        apagado: Apagado,
        ahoraMs: Long,
        acciones: AccionesPantalla,
) {
  // This is null when no track in the list has the player's current id, or when the list is empty.
  // A null track drives the placeholder title, the zero position and the fallback in the play
  // button.
  val pista = estado.pistas.firstOrNull { it.id == reproduccion.idActual }
  // The duration comes from the player when it reports a positive value, otherwise from the
  // track's stored duration, otherwise 0. For example, a player value of 0 with a track of 180000
  // gives 180000. With no track the result is 0, which disables the seek bar.
  val duracion = reproduccion.duracionMs.takeIf { it > 0 } ?: pista?.duracionMs ?: 0L
  // Without a matched track, the player's position is ignored, so both the bar and the remaining
  // time start from zero.
  val posicion = if (pista != null) reproduccion.posicionMs else 0L

  Card(
          modifier = Modifier.fillMaxWidth(),
          colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
          border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
  ) {
    Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(
              text = pista?.titulo ?: "Elige un audio de tu lista",
              fontWeight = FontWeight.SemiBold,
              style = MaterialTheme.typography.titleLarge,
      )
      // The seek bar reports a target in milliseconds and only calls irA when the user releases
      // the thumb.
      BarraPosicion(posicionMs = posicion, duracionMs = duracion, alBuscar = acciones::irA)
      // When no track is current, play starts the first track in the list, and does nothing if the
      // list is empty. Otherwise it toggles between playing and paused.
      Controles(
              sonando = reproduccion.sonando,
              pantalla = acciones,
              onReproducir = {
                if (pista == null) estado.pistas.firstOrNull()?.let { acciones.tocarPista(it.id) }
                else acciones.alternar()
              },
      )
      HorizontalDivider(color = MaterialTheme.colorScheme.outline)
      Velocidad(
              velocidad = estado.ajustes.velocidad,
              duracionMs = (duracion - posicion).coerceAtLeast(0),
              alCambiar = acciones::cambiarVelocidad,
      )
      HorizontalDivider(color = MaterialTheme.colorScheme.outline)
      Interruptor(
              etiqueta = "Seguir con la siguiente",
              marcado = estado.ajustes.seguirSiguiente,
              alCambiar = acciones::cambiarSeguirSiguiente,
      )
      Interruptor(
              etiqueta = "Repetir la pista",
              marcado = estado.ajustes.repetir,
              alCambiar = acciones::cambiarRepetir,
      )
      // ahoraMs is passed through so the timer text is recomputed whenever the caller supplies a
      // new time.
      Temporizador(apagado = apagado, ahoraMs = ahoraMs, programar = acciones::programarApagado)
    }
  }
}

/**
 * El deslizador: pulgar "oro" y pista tenue; debajo, el reloj y la duración en estilo
 * `bodyMedium`. El pulgar vive LOCAL mientras arrastras y buscas al soltar, para que el push del
 * reproductor no pelee con la mano.
 */
@Composable
private fun BarraPosicion(posicionMs: Long, duracionMs: Long, alBuscar: (Long) -> Unit) {
  // A null value means no drag is in progress. A non-null value holds the thumb fraction, from 0
  // to 1, while the user drags, and it survives recomposition.
  var arrastre by remember { mutableStateOf<Float?>(null) }
  // A drag in progress overrides the player position. Otherwise the fraction is position over
  // duration, clamped: 45000 / 180000 gives 0.25. A duration of 0 gives 0 and avoids dividing by
  // zero.
  val fraccion =
          arrastre
                  ?: if (duracionMs > 0) (posicionMs.toFloat() / duracionMs).coerceIn(0f, 1f)
                  else 0f
  // The clock follows the thumb during a drag. A fraction of 0.5 over 180000 shows 90000 before
  // any seek happens.
  val mostrada = arrastre?.let { (it * duracionMs).toLong() } ?: posicionMs

  Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
  ) {
    // While dragging, only the local fraction changes, so position updates pushed by the player do
    // not move the thumb under the finger.
    Slider(
            value = fraccion,
            onValueChange = { arrastre = it },
            onValueChangeFinished = {
              arrastre?.let { alBuscar((it * duracionMs).toLong()) }
              arrastre = null
            },
            enabled = duracionMs > 0,
            colors = coloresDeslizador(),
            modifier = Modifier.semantics { contentDescription = "Posición en el audio" },
    )
    Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
    ) {
      Text(formatearReloj(mostrada), style = MaterialTheme.typography.bodyMedium)
      Spacer(Modifier.weight(1f))
      // The right-hand label shows the total duration, not the time remaining.
      Text(formatearReloj(duracionMs), style = MaterialTheme.typography.bodyMedium)
    }
  }
}

/** Pista anterior · −15 · Reproducir/Pausar · +30 · Pista siguiente. */
@Composable
private fun Controles(sonando: Boolean, pantalla: AccionesPantalla, onReproducir: () -> Unit) {
  // Los botones envuelven a una segunda línea si no caben; la fila va centrada.
  FlowRow(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
          verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Each auxiliary button receives a method reference, so the action runs directly on
    // AccionesPantalla.
    BotonControl("⏮", "Pista anterior", pantalla::anterior)
    BotonControl("−15", "Retroceder 15 segundos", pantalla::atras15)
    // Botón principal: relleno en oro y con un alto táctil mínimo de 56 dp.
    Button(
            onClick = onReproducir,
            colors =
                    ButtonDefaults.buttonColors(
                            containerColor = ColoresBfv.oro,
                            contentColor = ColoresBfv.cabecera,
                    ),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            modifier =
                    Modifier.heightIn(min = 56.dp).widthIn(min = 64.dp).semantics {
                      // El nombre accesible dice qué hará (pausar o reproducir).
                      contentDescription = if (sonando) "Pausar" else "Reproducir"
                    },
    ) {
      // The symbol shows the current state: pause bars while audio is playing, a triangle while it
      // is stopped. The spoken name set above describes the same action.
      Text(if (sonando) "❚❚" else "▶", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
    BotonControl("+30", "Avanzar 30 segundos", pantalla::adelante30)
    BotonControl("⏭", "Pista siguiente", pantalla::siguiente)
  }
}

/** Botón de control auxiliar con etiqueta de texto y nombre accesible propio. */
@Composable
private fun BotonControl(texto: String, descripcion: String, alPulsar: () -> Unit) {
  // This button has the same 56 dp minimum height as the main button. Its content description
  // gives it a spoken name in place of symbols such as "−15".
  OutlinedButton(
          onClick = alPulsar,
          contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
          modifier =
                  Modifier.heightIn(min = 56.dp).semantics { contentDescription = descripcion },
  ) { Text(texto, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Velocidad: deslizador de 0,5 a 3 en pasos de 0,05, chips de lectura rápida y la nota de duración
 * resultante. Durante el arrastre el valor es local; SOLTAR persiste. Sincroniza el tirador si el
 * estado la mueve.
 */
@Composable
private fun Velocidad(velocidad: Float, duracionMs: Long, alCambiar: (Float) -> Unit) {
  // Keying remember on velocidad restarts the local value whenever the persisted speed changes.
  // While the speed stays the same, the dragged value survives recomposition.
  val local = remember(velocidad) { mutableFloatStateOf(velocidad) }
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
              "Velocidad",
              modifier = Modifier.weight(1f),
              style = MaterialTheme.typography.titleMedium,
      )
      // The header reads the local value, so it changes live during a drag.
      Text(
              formatearVelocidad(local.floatValue) + "×",
              color = MaterialTheme.colorScheme.primary,
              fontWeight = FontWeight.Bold,
              style = MaterialTheme.typography.titleMedium,
      )
    }
    // The range is 3 − 0.5 = 2.5, and 2.5 / 0.05 gives 50 intervals, which means 49 intermediate
    // steps.
    Slider(
            value = local.floatValue,
            onValueChange = { local.floatValue = it },
            onValueChangeFinished = { alCambiar(local.floatValue) },
            valueRange = 0.5f..3f,
            steps = 49,
            colors = coloresDeslizador(),
            modifier = Modifier.semantics { contentDescription = "Velocidad" },
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // A chip click calls alCambiar without touching the local value. The slider follows only
      // when the caller's velocidad changes, which rekeys the remember.
      VELOCIDADES_RAPIDAS.forEach { v ->
        FilterChip(
                selected = abs(local.floatValue - v) < 0.001f,
                onClick = { alCambiar(v) },
                label = { Text(formatearVelocidad(v) + "×") },
                colors = coloresChip(),
        )
      }
    }
    // The note combines the live local speed with the remaining time, so it updates while the user
    // drags.
    Text(
            notaVelocidad(local.floatValue, duracionMs),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
    )
  }
}

/**
 * Interruptor VISUAL con etiqueta: el `Switch` va desacoplado de la interacción (`onCheckedChange =
 * null`) y el control vive en la FILA, un objetivo táctil ≥ 48 dp. La etiqueta lleva `weight(1f)` +
 * padding derecho antes del switch.
 */
@Composable
private fun Interruptor(etiqueta: String, marcado: Boolean, alCambiar: (Boolean) -> Unit) {
  // The whole row is the toggle target, with at least 48 dp of height. toggleable hands the
  // negated value to alCambiar, so a tap anywhere on the row flips the setting.
  Row(
          modifier =
                  Modifier.fillMaxWidth()
                          .heightIn(min = 48.dp)
                          .toggleable(
                                  value = marcado,
                                  role = Role.Switch,
                                  onValueChange = alCambiar,
                          ),
          verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
            etiqueta,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            style = MaterialTheme.typography.bodyLarge,
    )
    // The Switch only reflects marcado. Because onCheckedChange is null, taps reach the row's
    // toggleable alone.
    Switch(
            checked = marcado,
            onCheckedChange = null,
            colors =
                    SwitchDefaults.colors(
                            checkedThumbColor = ColoresBfv.cabecera,
                            checkedTrackColor = ColoresBfv.oro,
                    ),
    )
  }
}

/**
 * Temporizador de apagado: "⏰ Apagar en" + un chip por cada [OpcionApagado] + el texto de
 * [textoApagado], si lo hay.
 */
@Composable
private fun Temporizador(apagado: Apagado, ahoraMs: Long, programar: (OpcionApagado) -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text(
            "⏰ Apagar en",
            style = MaterialTheme.typography.titleMedium,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // One chip appears per OpcionApagado entry, in declaration order. A chip is selected when it
      // equals the current option, and a click passes that option to programar.
      OpcionApagado.entries.forEach { op ->
        FilterChip(
                selected = apagado.opcion == op,
                onClick = { programar(op) },
                label = { Text(op.etiqueta) },
                colors = coloresChip(),
        )
      }
    }
    // The status line appears only when textoApagado returns text, and is omitted entirely on
    // null.
    textoApagado(apagado, ahoraMs)?.let {
      Text(
              it,
              color = MaterialTheme.colorScheme.primary,
              style = MaterialTheme.typography.bodyMedium,
      )
    }
  }
}

// ---------------------------------------------------------------------------------------------
// coloresDeslizador(): pulgar y parte activa en oro, resto en el `outline` tenue del tema.
// ---------------------------------------------------------------------------------------------
@Composable
private fun coloresDeslizador() =
        SliderDefaults.colors(
                thumbColor = ColoresBfv.oro,
                activeTrackColor = ColoresBfv.oro,
                activeTickColor = ColoresBfv.oro,
                inactiveTrackColor = MaterialTheme.colorScheme.outline,
                inactiveTickColor = MaterialTheme.colorScheme.outline,
        )

// ---------------------------------------------------------------------------------------------
// Colores compartidos de los chips seleccionados: fondo oro + texto en cabecera.
// ---------------------------------------------------------------------------------------------
@Composable
private fun coloresChip() =
        FilterChipDefaults.filterChipColors(
                selectedContainerColor = ColoresBfv.oro,
                selectedLabelColor = ColoresBfv.cabecera,
        )

/** Opciones del selector de velocidad mostradas como chips, de baja a alta. */
private val VELOCIDADES_RAPIDAS = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
