package com.obretec.reproductor.entrada

import com.obretec.reproductor.biblioteca.Pista

/** Qué pasó con cada entrante, pa' contarle al usuario. */
data class ResultadoImportacion(
    /** Los que entraron y ya son pistas locales. */
    val nuevas: List<Pista>,
    /** Ya estaban en la biblioteca. */
    val repetidas: List<Pista>,
    /** No se pudieron leer o dieron error al copiar. */
    val fallidas: List<String>,
    /** Se saltaron por falta de espacio. */
    val sinEspacio: List<String>,
    /** Se cortaron antes de llegar enteros: no queda nada en la biblioteca. */
    val cortadas: List<String>,
)
