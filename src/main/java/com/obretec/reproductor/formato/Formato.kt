package com.obretec.reproductor.formato

import com.obretec.reproductor.biblioteca.Apagado
import com.obretec.reproductor.biblioteca.OpcionApagado
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToLong

/** 1:05 o 1:23:00. Negativos se tratan como 0. */
fun formatearReloj(ms: Long): String {
    // Negative input shows as 0:00. The result truncates to whole seconds, so 65999 ms shows
    // "1:05".
    val totalSeg = if (ms < 0) 0 else ms / 1000
    val h = totalSeg / 3600
    val m = (totalSeg % 3600) / 60
    val s = totalSeg % 60
    // Minutes are zero-padded only after an hour field. 4980000 ms gives "1:23:00", and 65000 ms
    // gives "1:05".
    val mm = if (h > 0) m.toString().padStart(2, '0') else m.toString()
    return (if (h > 0) "$h:" else "") + "$mm:" + s.toString().padStart(2, '0')
}

/** Etiqueta humana de un tamaño en bytes. */
fun formatearTamano(bytes: Long): String {
    // Locale.US keeps the dot as decimal separator whatever the device locale.
    val nf = { valor: Double -> String.format(Locale.US, "%.1f", valor) }
    // Binary units. 1572864 bytes shows "1.5 MB". Below 1 MB it rounds to whole KB with a floor of
    // 1, so 0 bytes shows "1 KB".
    return when {
        bytes >= 1_073_741_824 -> "${nf(bytes / 1_073_741_824.0)} GB"
        bytes >= 1_048_576 -> "${nf(bytes / 1_048_576.0)} MB"
        else -> "${max(1L, (bytes / 1024.0).roundToLong())} KB"
    }
}

/**
 * Velocidad sin basura binaria (1.149999976158142): se redondea a centésimas
 * y se quitan los ceros sobrantes.
 */
fun formatearVelocidad(v: Float): String =
    BigDecimal((v * 100.0).roundToLong()).movePointLeft(2).stripTrailingZeros().toPlainString()

/** Nota bajo el slider: velocidad y qué dura lo que queda al paso puesto. */
fun notaVelocidad(velocidad: Float, restanteMs: Long): String {
    val et = formatearVelocidad(velocidad)
    return when {
        // The tolerance absorbs float error, so a slider value near 1 counts as normal speed.
        kotlin.math.abs(velocidad - 1f) < 0.001f -> "Velocidad normal. El tono se mantiene natural."
        // Remaining time scales by speed. 600000 ms at 1.5 gives 400000 ms, "6:40 (en vez de
        // 10:00)".
        restanteMs > 0 -> "Quedan ${formatearReloj((restanteMs / velocidad).toLong())} a ${et}× " +
            "(en vez de ${formatearReloj(restanteMs)}). El tono se mantiene natural."
        else -> "${et}× — el tono se mantiene natural."
    }
}

/** La línea gris de metadatos de cada pista: posición si ya empezó + tamaño. */
fun metaPista(posicionMs: Long, duracionMs: Long, tamanoBytes: Long): String {
    // Unknown duration shows "—". The position appears only past the first second, so a track just
    // started shows its duration alone.
    val posicion = when {
        duracionMs <= 0 -> "—"
        posicionMs > 1_000 -> "vas en ${formatearReloj(posicionMs)} de ${formatearReloj(duracionMs)}"
        else -> formatearReloj(duracionMs)
    }
    return "$posicion · ${formatearTamano(tamanoBytes)}"
}

/** "Tu lista · N pistas · duración total" (la duración omitida si el total es <= 0). */
fun tituloLista(cantidad: Int, totalMs: Long): String {
    // Singular only for exactly 1, so 0 gives "0 pistas".
    val pistas = "$cantidad pista${if (cantidad == 1) "" else "s"}"
    val total = if (totalMs > 0) " · ${formatearReloj(totalMs)}" else ""
    return "Tu lista · $pistas$total"
}

/** "La lista ocupa …". */
fun textoEspacio(bytes: Long): String = "La lista ocupa ${formatearTamano(bytes)}"

fun textoApagado(apagado: Apagado, ahoraMs: Long): String? = when {
    apagado.opcion == OpcionApagado.FIN_DE_PISTA -> "Se apaga al terminar la pista"
    // A deadline already passed gives a negative span, which formatearReloj shows as 0:00.
    apagado.finEnMs != null -> "Se apaga en ${formatearReloj(apagado.finEnMs - ahoraMs)}"
    else -> null
}

fun textoErrorReproduccion(titulo: String) = "No se pudo reproducir «$titulo»."

fun textoCopiaCortada(nombre: String) =
    "Se cortó la copia de «$nombre». Revisa la conexión e inténtalo otra vez."

/** Nombre visible = nombre de archivo sin extensión. */
fun nombreSinExtension(nombre: String): String =
    nombre.replace(Regex("\\.[^.]+$"), "").ifEmpty { "Audio" }

fun textoAgregadas(cantidad: Int) =
    if (cantidad == 1) "Se agregó 1 audio a tu lista." else "Se agregaron $cantidad audios a tu lista."

fun textoRepetidas(titulos: List<String>) = "Ya estaba en tu lista: ${entreComillas(titulos)}."

fun textoFallidas(nombres: List<String>) =
    "No se pudo leer como audio: ${entreComillas(nombres)}. Prueba con otro archivo."

fun textoSinEspacio(nombres: List<String>) =
    "No hay espacio para copiar ${entreComillas(nombres)}. Libera espacio e inténtalo otra vez."

private fun entreComillas(nombres: List<String>) = nombres.joinToString(", ") { "«$it»" }
