package com.obretec.reproductor

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Looper
import android.provider.OpenableColumns
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.obretec.reproductor.biblioteca.AlmacenEstado
import com.obretec.reproductor.biblioteca.Estado
import com.obretec.reproductor.biblioteca.Pista
import com.obretec.reproductor.entrada.Importador
import com.obretec.reproductor.reproduccion.ServicioReproduccion
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

val app: AppReproductor get() = ApplicationProvider.getApplicationContext()
val audios: File get() = File(app.filesDir, "audios")

/** La parte del sistema al enlazar el servicio: lo crea y registra su binder para bindService. */
fun enlazarServicio(): ServiceController<ServicioReproduccion> {
    val servicio = Robolectric.buildService(ServicioReproduccion::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, ServicioReproduccion::class.java),
        servicio.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
    )
    return servicio
}

/** Avanza el reloj falso 10 ms y deja correr un poco los hilos del player. */
fun paso() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(5)
}

/** Da pasos hasta que se cumpla la condición. */
fun esperar(condicion: () -> Boolean) {
    repeat(3000) {
        if (condicion()) return
        paso()
    }
    throw AssertionError("no se cumplió a tiempo")
}

/** Un WAV PCM de 16 bits, mono, 8 kHz, de silencio, con un título INAM si se da. */
fun wav(ms: Int, titulo: String? = null): ByteArray {
    val datos = ms * 16
    val lista = titulo?.let { (it + "\u0000").toByteArray().let { t -> if (t.size % 2 == 1) t + 0 else t } }
    val salida = ByteArrayOutputStream()
    fun bloque(id: String, tamano: Int, cuerpo: ByteBuffer.() -> Unit) {
        salida.write(id.toByteArray())
        salida.write(ByteBuffer.allocate(4 + tamano).order(ByteOrder.LITTLE_ENDIAN).putInt(tamano).apply(cuerpo).array())
    }
    salida.write("RIFF".toByteArray())
    salida.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(4 + 24 + 8 + datos + (lista?.let { 20 + it.size } ?: 0)).array())
    salida.write("WAVE".toByteArray())
    bloque("fmt ", 16) { putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16) }
    if (lista != null) bloque("LIST", 12 + lista.size) { put("INFOINAM".toByteArray()).putInt(lista.size).put(lista) }
    bloque("data", datos) {}
    return salida.toByteArray()
}

/** Una pista con un WAV de [ms] milisegundos, que arrancarCon escribe en files/audios. */
fun pistaConArchivo(id: String, titulo: String, ms: Int, posicionMs: Long = 0) =
    Pista(id, "$titulo.wav", titulo, "$id.wav", wav(ms).size.toLong(), ms.toLong(), posicionMs)

/**
 * Escribe los audios y files/estado.json y arranca la app de nuevo, como tras cerrarla. Va bajo el
 * candado de las importaciones, como la limpieza del arranque anterior, para que esta no borre lo
 * recién escrito.
 */
fun arrancarCon(estado: Estado) = runBlocking {
    Importador.candado.withLock {
        audios.mkdirs()
        estado.pistas.forEach { File(audios, it.archivo).writeBytes(wav(it.duracionMs.toInt())) }
        AlmacenEstado(File(app.filesDir, "estado.json")).guardar(estado)
        app.onCreate()
    }
}

/**
 * Un proveedor como el de un gestor de archivos: sirve los archivos de cacheDir/origen e informa
 * su nombre y tamaño. content://pruebas/a/x.wav es el archivo origen/a/x.wav.
 */
class ProveedorPrueba : ContentProvider() {
    private fun archivo(uri: Uri) = File(context!!.cacheDir, "origen" + uri.path)
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf(uri.lastPathSegment, archivo(uri).length())) }
    override fun openFile(uri: Uri, modo: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(archivo(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "audio/wav"
    override fun insert(uri: Uri, valores: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Pone [bytes] en origen/[ruta] y devuelve su uri de ProveedorPrueba (registrado la primera vez). */
fun origen(ruta: String, bytes: ByteArray): Uri {
    if (app.contentResolver.acquireContentProviderClient("pruebas") == null) {
        Robolectric.setupContentProvider(ProveedorPrueba::class.java, "pruebas")
    }
    File(app.cacheDir, "origen/$ruta").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
    return Uri.parse("content://pruebas/$ruta")
}
