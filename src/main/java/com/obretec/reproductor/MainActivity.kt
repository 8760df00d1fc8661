/*
 * Shows the player screen and routes its actions. PantallaPrincipal is fed from five flows
 * (library state, connection state, sleep timer, copy progress and a one-second clock), and it
 * gets the activity itself as its AccionesPantalla. Audio URIs can come from the launching intent,
 * from onNewIntent or from the multi-file picker, and all of them pass through importar, which
 * runs the Importador in lifecycleScope. Each outcome is reported with repositorio.avisar, and the
 * snackbar shows whatever repositorio.avisos emits. conexion must exist before setContent reads
 * its state; it is connected in onStart and released in onStop.
 */
package com.obretec.reproductor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.lifecycleScope
import com.obretec.reproductor.biblioteca.OpcionApagado
import com.obretec.reproductor.biblioteca.Repositorio
import com.obretec.reproductor.entrada.Importador
import com.obretec.reproductor.entrada.urisDeIntent
import com.obretec.reproductor.formato.textoAgregadas
import com.obretec.reproductor.formato.textoCopiaCortada
import com.obretec.reproductor.formato.textoFallidas
import com.obretec.reproductor.formato.textoRepetidas
import com.obretec.reproductor.formato.textoSinEspacio
import com.obretec.reproductor.reproduccion.ConexionReproductor
import com.obretec.reproductor.ui.AccionesPantalla
import com.obretec.reproductor.ui.PantallaPrincipal
import com.obretec.reproductor.ui.TemaBfv
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * La pantalla de la app: muestra el estado del repositorio y del reproductor, y reparte las
 * acciones entre el repositorio (la biblioteca y los ajustes) y la conexión con el servicio (el
 * transporte). Los audios elegidos con el selector o que llegan de otra app van al Importador.
 */
class MainActivity : ComponentActivity(), AccionesPantalla {
    /**
     * Read through the application on every access, so a recreated activity works on the same
     * repository and its state.
     */
    private val repositorio: Repositorio
        get() = (application as AppReproductor).repositorio
    /**
     * Lazy because applicationContext can only be read once the activity is attached, and the
     * importer is first needed later, in importar.
     */
    private val importador by lazy { Importador(applicationContext, repositorio) }
    /**
     * Created in onCreate because it needs the activity and its lifecycleScope; every action that
     * uses it assumes onCreate has already run.
     */
    private lateinit var conexion: ConexionReproductor
    private val avisos = SnackbarHostState()
    // La hora de ahora, renovada cada segundo para la cuenta atrás del apagado.
    private val instante = MutableStateFlow(System.currentTimeMillis())

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. A cancelled picker yields an empty list, which importar ignores.
     */
    private val selector =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { importar(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        conexion = ConexionReproductor(this, lifecycleScope)
        // showSnackbar suspends until the message is dismissed, so queued messages appear one
        // after another in the order they were emitted.
        lifecycleScope.launch { repositorio.avisos.collect { avisos.showSnackbar(it) } }
        lifecycleScope.launch {
            // Runs until lifecycleScope is cancelled on destroy. The tests rely on it: one fake
            // minute moves the sleep countdown from 5:00 to 4:00.
            while (true) {
                instante.value = System.currentTimeMillis()
                delay(1_000)
            }
        }
        setContent {
            TemaBfv {
                PantallaPrincipal(
                    estado = repositorio.estado.collectAsState().value,
                    reproduccion = conexion.estado.collectAsState().value,
                    apagado = repositorio.apagado.collectAsState().value,
                    copiando = repositorio.copiando.collectAsState().value,
                    instante = instante.collectAsState().value,
                    acciones = this@MainActivity,
                    avisos = avisos,
                )
            }
        }
        // Al recrearse (por ejemplo, al girar) el intent ya se importó.
        if (savedInstanceState == null) importar(urisDeIntent(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        importar(urisDeIntent(intent))
    }

    override fun onStart() {
        super.onStart()
        // Paired with desconectar in onStop, so the screen holds its link to the service only
        // while it is visible.
        lifecycleScope.launch { conexion.conectar() }
    }

    override fun onStop() {
        conexion.desconectar()
        super.onStop()
    }

    private fun importar(uris: List<Uri>) {
        // A launcher intent or a cancelled picker gives no URIs, so no coroutine is launched.
        if (uris.isEmpty()) return
        lifecycleScope.launch {
            val resultado = importador.importar(uris)
            // Un aviso por cada grupo con algo; las copias cortadas, una a una.
            with(resultado) {
                if (nuevas.isNotEmpty()) repositorio.avisar(textoAgregadas(nuevas.size))
                // Repeated items are named by the titles of the tracks the importer returns as
                // repetidas.
                if (repetidas.isNotEmpty()) repositorio.avisar(textoRepetidas(repetidas.map { it.titulo }))
                if (fallidas.isNotEmpty()) repositorio.avisar(textoFallidas(fallidas))
                if (sinEspacio.isNotEmpty()) repositorio.avisar(textoSinEspacio(sinEspacio))
                cortadas.forEach { repositorio.avisar(textoCopiaCortada(it)) }
            }
        }
    }

    /**
     * Each action is a single call. List edits, playing a chosen row, speed, follow, repeat and
     * sleep-timer settings go to repositorio; the transport buttons go through conexion.
     */
    override fun quitar(id: String) = repositorio.quitar(id)
    override fun vaciar() = repositorio.vaciar()
    /**
     * Opens the system picker filtered to audio; the chosen URIs come back through selector into
     * importar.
     */
    override fun agregarAudios() = selector.launch("audio/*")
    override fun tocarPista(id: String) = repositorio.reproducir(id)
    override fun alternar() = conexion.alternar()
    override fun adelante30() = conexion.adelante30()
    override fun atras15() = conexion.atras15()
    override fun anterior() = conexion.anterior()
    override fun siguiente() = conexion.siguiente()
    override fun irA(posicionMs: Long) = conexion.irA(posicionMs)
    override fun cambiarVelocidad(v: Float) = repositorio.cambiarVelocidad(v)
    override fun programarApagado(opcion: OpcionApagado) = repositorio.programarApagado(opcion)
    override fun cambiarSeguirSiguiente(valor: Boolean) = repositorio.cambiarSeguirSiguiente(valor)
    override fun cambiarRepetir(valor: Boolean) = repositorio.cambiarRepetir(valor)
}
