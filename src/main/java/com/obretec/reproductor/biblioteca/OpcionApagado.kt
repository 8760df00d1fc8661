package com.obretec.reproductor.biblioteca

// Opciones del temporizador de apagado; minutos es null si no es por tiempo.
enum class OpcionApagado(val minutos: Int?, val etiqueta: String) {
    NUNCA(null, "nunca"),
    M5(5, "5 min"),
    M10(10, "10 min"),
    M15(15, "15 min"),
    M30(30, "30 min"),
    M45(45, "45 min"),
    H1(60, "1 hora"),
    /**
     * Minutes are null here as with NUNCA, so only the constant tells them apart.
     */
    FIN_DE_PISTA(null, "fin de pista"),
}
