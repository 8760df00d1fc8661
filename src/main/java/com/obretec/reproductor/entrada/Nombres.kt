package com.obretec.reproductor.entrada

import com.obretec.reproductor.formato.nombreSinExtension

/** Cualquier cadena de 1 a 5 letras o dígitos al final del nombre (`.mp3`, `.webm`) es una
 *  extensión válida. */
private val EXTENSION_VALIDA = Regex("""\.([A-Za-z0-9]{1,5})$""")

/**
 * Keys are lowercase because extensionDe lowercases the MIME before the lookup, so "Audio/MPEG"
 * gives "mp3". The map is only used when the name has no extension: "tema.flac" with "audio/mpeg"
 * stays "flac", and "tema" with a null MIME gives "audio".
 */
private val EXTENSION_POR_TIPO =
    mapOf(
        "audio/mpeg" to "mp3",
        "audio/mp3" to "mp3",
        "audio/mp4" to "m4a",
        "audio/m4a" to "m4a",
        "audio/x-m4a" to "m4a",
        "audio/aac" to "aac",
        "audio/ogg" to "ogg",
        "application/ogg" to "ogg",
        "audio/opus" to "opus",
        "audio/wav" to "wav",
        "audio/x-wav" to "wav",
        "audio/wave" to "wav",
        "audio/flac" to "flac",
        "audio/x-flac" to "flac",
        "audio/amr" to "amr",
        "audio/3gpp" to "3gp",
    )

/**
 * La extensión real del audio: primero la del propio nombre (`.mp3`, `.flac`, etc.), y si el
 * nombre no trae ninguna, la que diga el MIME. Si todo falla queda `audio`.
 */
internal fun extensionDe(
    nombreArchivo: String,
    mime: String?,
): String =
    EXTENSION_VALIDA.find(nombreArchivo)?.groupValues?.get(1)?.lowercase()
        ?: mime?.lowercase()?.let(EXTENSION_POR_TIPO::get)
        ?: "audio"

/** El título pa' mostrar: el de los metadatos si viene y no queda vacío al recortarlo, si no el nombre del archivo sin extensión. */
internal fun tituloDe(
    tituloMetadatos: String?,
    nombreArchivo: String,
): String =
    tituloMetadatos?.trim()?.takeIf(String::isNotEmpty)
        ?: nombreSinExtension(nombreArchivo)
