package com.obretec.reproductor.biblioteca

import kotlinx.serialization.Serializable

// Todo lo que hay que guardar para que la app vuelva tal y como se dejó.
@Serializable
data class Estado(
    val pistas: List<Pista> = emptyList(),
    val ajustes: Ajustes = Ajustes(),
    val ultimaPistaId: String? = null,
)
