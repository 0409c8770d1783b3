// Stand-in for a serial scale (a device, which no registry serves): each time it receives its
// command it answers with its current weight line and CR LF. It works over any pair of streams;
// the tests join it to the pipes of Robolectric's Bluetooth socket shadow. Used by the tests,
// never by the app.
package mx.com.nornelia.bascula.stubs

import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread

class BasculaSimulada(@Volatile var linea: String, private val comando: String = "P") {
    /** Reads what the app sends from [recibe] and answers on [responde] until a stream fails. */
    fun conectar(recibe: InputStream, responde: OutputStream): BasculaSimulada {
        thread(isDaemon = true, name = "bascula-simulada") {
            val recibido = StringBuilder()
            runCatching {
                while (true) {
                    val b = recibe.read()
                    if (b < 0) break
                    recibido.append(b.toChar())
                    if (recibido.endsWith(comando)) {
                        recibido.clear()
                        responde.write("$linea\r\n".toByteArray(Charsets.US_ASCII))
                        responde.flush()
                    }
                }
            }
        }
        return this
    }
}
