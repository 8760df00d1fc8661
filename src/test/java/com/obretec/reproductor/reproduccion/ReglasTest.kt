/*
 * Runs fixed inputs through the pure rules and compares exact results: the sync plan between two
 * id lists, the track chosen after removing the current one, which position to restore, show or
 * save, the near-end cut when saving, speed and sleep-timer limits, and display strings.
 */
package com.obretec.reproductor.reproduccion

import com.obretec.reproductor.biblioteca.Apagado
import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.biblioteca.OpcionApagado
import com.obretec.reproductor.biblioteca.Pista
import com.obretec.reproductor.biblioteca.finDeApagado
import com.obretec.reproductor.biblioteca.guardarPosicion
import com.obretec.reproductor.biblioteca.normalizarVelocidad
import com.obretec.reproductor.biblioteca.posicionDeInicio
import com.obretec.reproductor.formato.formatearReloj
import com.obretec.reproductor.formato.formatearTamano
import com.obretec.reproductor.formato.formatearVelocidad
import com.obretec.reproductor.formato.metaPista
import com.obretec.reproductor.formato.notaVelocidad
import com.obretec.reproductor.formato.textoApagado
import com.obretec.reproductor.formato.tituloLista
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** Las reglas puras en las que se apoyan la sincronización, el guardado y la pantalla. */
class ReglasTest {
    @Test fun planDeSincronizacion() {
        val abc = listOf("a", "b", "c")
        // Equal lists need no operations, while clearing or merely reordering is done as one
        // Reemplazar with the full new list.
        assertEquals(emptyList<OpSync>(), planSincronizacion(abc, abc))
        assertEquals(listOf(OpSync.Reemplazar(emptyList())), planSincronizacion(abc, emptyList()))
        assertEquals(listOf(OpSync.Reemplazar(listOf("a", "b"))), planSincronizacion(listOf("b", "a"), listOf("a", "b")))
        assertEquals(listOf(OpSync.Quitar(1), OpSync.Agregar(listOf("d"))), planSincronizacion(abc, listOf("a", "c", "d")))
        // Removals come highest index first, so removing 2 leaves index 1 still pointing at b.
        assertEquals(listOf(OpSync.Quitar(2), OpSync.Quitar(1)), planSincronizacion(abc, listOf("a")))
    }

    @Test fun objetivoAlQuitarLaActual() {
        val abc = listOf("a", "b", "c")
        // Removing b moves on to c, removing the last one c wraps to a, an unknown id falls back
        // to a, and an empty result gives null.
        assertEquals("c", objetivoTrasQuitar(abc, "b", listOf("a", "c")))
        assertEquals("a", objetivoTrasQuitar(abc, "c", listOf("a")))
        assertEquals("a", objetivoTrasQuitar(abc, "x", listOf("a", "c")))
        assertNull(objetivoTrasQuitar(abc, "b", emptyList()))
    }

    @Test fun posiciones() {
        // A position is restored only when the first argument is 0 and the saved value is nonzero.
        assertEquals(5_000L, posicionAlLlegar(0, 5_000))
        assertNull(posicionAlLlegar(1_500, 5_000))
        assertNull(posicionAlLlegar(0, 0))
        // The live position counts only for the current, unfinished track.
        assertEquals(7L, posicionEnLista(esActual = true, terminada = false, enVivoMs = 7, guardadaMs = 3))
        assertEquals(3L, posicionEnLista(esActual = true, terminada = true, enVivoMs = 7, guardadaMs = 3))
        assertEquals(3L, posicionEnLista(esActual = false, terminada = false, enVivoMs = 7, guardadaMs = 3))
        assertEquals(0L, posicionParaGuardar(true, 9_000))
        assertEquals(9_000L, posicionParaGuardar(false, 9_000))
    }

    @Test fun guardarYEmpezarCercaDelFinal() {
        // With a built with 60_000 and b with 0 as the last argument, 57_000 on a saves as 0 while
        // 56_999 stays, negatives become 0, b keeps any value, and an unknown id returns the same
        // instance.
        val estado = Estado(listOf(Pista("a", "a.mp3", "A", "a.mp3", 1, 60_000), Pista("b", "b.mp3", "B", "b.mp3", 1, 0)))
        fun guardada(id: String, ms: Long) = estado.guardarPosicion(id, ms).pistas.first { it.id == id }.posicionMs
        assertEquals(0L, guardada("a", 57_000))
        assertEquals(56_999L, guardada("a", 56_999))
        assertEquals(0L, guardada("a", -5))
        assertEquals(99_000L, guardada("b", 99_000))
        assertSame(estado, estado.guardarPosicion("x", 1))
        // Reading applies the same cut, so 58_000 on a starts at 0.
        assertEquals(0L, estado.pistas[0].copy(posicionMs = 58_000).posicionDeInicio())
        assertEquals(56_000L, estado.pistas[0].copy(posicionMs = 56_000).posicionDeInicio())
        assertEquals(90_000L, estado.pistas[1].copy(posicionMs = 90_000).posicionDeInicio())
    }

    @Test fun velocidadYApagado() {
        // Speeds round to 1.15 and clamp to 0.5–3.0; M5 from 1_000 ends at 301_000, and
        // FIN_DE_PISTA has no clock deadline.
        assertEquals(1.15f, normalizarVelocidad(1.149f))
        assertEquals(0.5f, normalizarVelocidad(0.2f))
        assertEquals(3.0f, normalizarVelocidad(3.3f))
        assertEquals(301_000L, finDeApagado(OpcionApagado.M5, 1_000))
        assertNull(finDeApagado(OpcionApagado.FIN_DE_PISTA, 1_000))
    }

    @Test fun formato() {
        // Clock text truncates, so 65_999 is 1:05, and sizes show at least 1 KB.
        assertEquals("1:05", formatearReloj(65_999))
        assertEquals("1:23:00", formatearReloj(4_980_000))
        assertEquals("0:00", formatearReloj(-5))
        assertEquals("1 KB", formatearTamano(0))
        assertEquals("1.5 MB", formatearTamano(1_572_864))
        assertEquals("2.0 GB", formatearTamano(2_147_483_648))
        assertEquals("1.15", formatearVelocidad(1.149999976158142f))
        assertEquals("2", formatearVelocidad(2f))
        assertEquals("Velocidad normal. El tono se mantiene natural.", notaVelocidad(1.0004f, 60_000))
        // At 1.5, a 600_000 ms track takes 400_000 ms, shown as 6:40.
        assertEquals("Quedan 6:40 a 1.5× (en vez de 10:00). El tono se mantiene natural.", notaVelocidad(1.5f, 600_000))
        assertEquals("2× — el tono se mantiene natural.", notaVelocidad(2f, 0))
        assertEquals("1:00 · 1 KB", metaPista(1_000, 60_000, 1_024))
        // Position 1_000 still shows only the length, and a zero length prints a dash.
        assertEquals("vas en 0:05 de 1:00 · 1 KB", metaPista(5_000, 60_000, 1_024))
        assertEquals("— · 1 KB", metaPista(5_000, 0, 1_024))
        assertEquals("Tu lista · 1 pista", tituloLista(1, 0))
        assertEquals("Tu lista · 0 pistas", tituloLista(0, 0))
        assertEquals("Tu lista · 2 pistas · 1:05", tituloLista(2, 65_000))
        assertEquals("Se apaga al terminar la pista", textoApagado(Apagado(OpcionApagado.FIN_DE_PISTA), 0))
        // Remaining time is 61_000 − 1_000 = 1:00, and a passed deadline shows 0:00.
        assertEquals("Se apaga en 1:00", textoApagado(Apagado(OpcionApagado.M5, 61_000), 1_000))
        assertEquals("Se apaga en 0:00", textoApagado(Apagado(OpcionApagado.M5, 1_000), 61_000))
        assertNull(textoApagado(Apagado(), 0))
    }
}
