/*
 * Drives the playback service through a MediaController built from the service's SessionToken, as
 * an outside remote would. It starts the app with one track, binds the service and waits for the
 * controller. It then checks the custom skip commands, the session activity, and that removing the
 * task stops the service.
 */
package com.obretec.reproductor.reproduccion

import android.content.ComponentName
import android.os.Bundle
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.obretec.reproductor.MainActivity
import com.obretec.reproductor.app
import com.obretec.reproductor.arrancarCon
import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.enlazarServicio
import com.obretec.reproductor.esperar
import com.obretec.reproductor.pistaConArchivo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Un mando de fuera de la app (notificación, reloj, coche) habla con la sesión. */
@RunWith(RobolectricTestRunner::class)
class SesionTest {
    @Test fun unMandoDeFueraUsaLosBotonesDeSaltoYAbreLaApp() {
        arrancarCon(Estado(listOf(pistaConArchivo("a", "Primera", 120_000))))
        val servicio = enlazarServicio()
        val player = servicio.get().player
        val futuro = MediaController.Builder(app, SessionToken(app, ComponentName(app, ServicioReproduccion::class.java))).buildAsync()
        esperar { futuro.isDone }
        val mando = futuro.get()
        assertTrue(mando.isSessionCommandAvailable(ATRAS) && mando.isSessionCommandAvailable(ADELANTE))
        // The waits imply that ADELANTE leaves the player at 30_000 and ATRAS then takes it back
        // 15_000.
        mando.sendCustomCommand(ADELANTE, Bundle.EMPTY)
        esperar { player.currentPosition == 30_000L }
        mando.sendCustomCommand(ATRAS, Bundle.EMPTY)
        esperar { player.currentPosition == 15_000L }
        // The session's pending intent must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(mando.sessionActivity).savedIntent.component?.className)
        mando.release()
        // Removing the task must make the service stop itself, and destroy then ends the service.
        servicio.get().onTaskRemoved(null)
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
        servicio.destroy()
    }
}
