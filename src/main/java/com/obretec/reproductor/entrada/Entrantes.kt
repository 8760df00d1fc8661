package com.obretec.reproductor.entrada

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/**
 * Los audios que llegan compartidos a la app (ACTION_VIEW/SEND/SEND_MULTIPLE) no siempre traen el
 * stream por el campo esperado: algunos mandan la lista de uris en el ClipData. Función pura, sin
 * Context.
 */
internal fun urisDeIntent(intent: Intent): List<Uri> {
    // Unknown actions return empty at once, without looking at the ClipData.
    val listaEnStream = when (intent.action) {
        Intent.ACTION_SEND -> listOfNotNull(
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java),
        )

        Intent.ACTION_VIEW -> listOfNotNull(intent.data)
        // A missing extra becomes an empty list, so the ClipData fallback below still runs.
        Intent.ACTION_SEND_MULTIPLE ->
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?: emptyList<Uri>()

        else -> return emptyList()
    }
    if (listaEnStream.isNotEmpty()) return listaEnStream

    // nada por el campo estándar: algunas apps mandan el/los audio en el ClipData
    val clip = intent.clipData ?: return emptyList()
    // Clip items with no uri, such as plain text, are skipped.
    return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
}
