package com.obretec.reproductor.ui

import com.obretec.reproductor.biblioteca.OpcionApagado

/**
 * Las acciones que la pantalla le dispara al reproductor, juntas en una interfaz.
 */
interface AccionesPantalla {
    fun quitar(id: String)
    fun vaciar()
    fun agregarAudios()
    fun tocarPista(id: String)
    fun alternar()
    fun adelante30()
    fun atras15()
    fun anterior()
    fun siguiente()
    /**
     * Position in milliseconds, the unit the reproduccion position rules use.
     */
    fun irA(posicionMs: Long)
    fun cambiarVelocidad(v: Float)
    fun programarApagado(opcion: OpcionApagado)
    fun cambiarSeguirSiguiente(valor: Boolean)
    fun cambiarRepetir(valor: Boolean)
}
