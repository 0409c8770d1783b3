/*
 * Connects to a serial weighing scale over USB OTG or Bluetooth SPP, polls it with a configurable
 * command, turns each reply into kilograms and exposes the latest result as JSON. The
 * configuration is a JSON string kept in SecureStore. configurar validates and saves it, then
 * iniciar calls detener to tear down any previous link and starts a new session on a single worker
 * thread. Every background loop and callback captures the generation counter that detener
 * increments, and it goes quiet once that counter moves on. The worker writes the current reading
 * as one immutable Lectura swapped through a volatile field, and estado reads it.
 */
package mx.com.nornelia.bascula

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbDeviceConnection
import android.os.Build
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.Executors

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

class BasculaAndroid(
    private val context: Context,
    private val store: SecureStore,
    val usb: UsbBasculaAccess,
) : AutoCloseable {
    /**
     * instante is elapsedRealtime for good readings and 0 for failures, so a failure can never
     * pass the freshness check in estado.
     */
    private data class Lectura(val ok: Boolean, val peso: String, val instante: Long, val mensaje: String)

    /**
     * Because there is only one thread, a newly queued session starts only after the previous
     * polling loop has returned.
     */
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var port: UsbSerialPort? = null
    @Volatile private var conexion: UsbDeviceConnection? = null
    @Volatile private var bluetooth: BluetoothSocket? = null
    @Volatile private var generacion: Long = 0
    /**
     * Time of the last reset. estado ignores any reading stamped before it.
     */
    @Volatile private var desde = SystemClock.elapsedRealtime()
    @Volatile private var lectura = Lectura(false, "0", 0, "Báscula sin conectar")
    @Volatile private var configuracionGuardada = store.get("bascula_hardware")

    /**
     * A missing or malformed stored string falls back to an inactive USB setup: 9600 baud, command
     * P, polling every 300 ms with a 700 ms reply window, kilograms.
     */
    fun configuracion(): JSONObject = runCatching { JSONObject(configuracionGuardada.orEmpty()) }.getOrElse {
        JSONObject().put("activa", false).put("tipo", "USB").put("baudios", 9600)
            .put("comando", "P").put("intervalo", 300).put("espera", 700).put("unidad", "KG")
    }

    /**
     * Adds one entry per port of each detected USB serial driver, then one per bonded Bluetooth
     * device. iniciar and conectarBluetooth later parse these id strings.
     */
    fun equipos(): JSONArray {
        val items = JSONArray()
        UsbSerialProber.getDefaultProber().findAllDrivers(usb.manager).forEach { driver ->
            driver.ports.forEachIndexed { puerto, _ ->
                val dispositivo = driver.device
                // The id keeps the 0-based port index, while the display name shows it 1-based.
                items.put(JSONObject()
                    .put("id", "usb:${dispositivo.vendorId}:${dispositivo.productId}:$puerto:${dispositivo.deviceName}")
                    .put("nombre", "USB · ${runCatching { dispositivo.productName }.getOrNull().orEmpty().ifBlank { driver.javaClass.simpleName }} · puerto ${puerto + 1}"))
            }
        }
        paired().forEach { dispositivo ->
            items.put(JSONObject().put("id", "bt:${dispositivo.address}")
                .put("nombre", "Bluetooth · ${runCatching { dispositivo.name }.getOrNull().orEmpty()}"))
        }
        return items
    }

    /**
     * Returns an empty set when BLUETOOTH_CONNECT is not granted on Android 12+, when there is no
     * adapter, or when any call throws.
     */
    private fun paired(): Set<BluetoothDevice> {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.BLUETOOTH_CONNECT,
                ) != PackageManager.PERMISSION_GRANTED
            ) return emptySet()
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bondedDevices.orEmpty()
        } catch (_: Throwable) { emptySet() }
    }

    /**
     * Moving desde forward discards any earlier reading, so estado reports not ok until the loop
     * parses a newer reply.
     */
    fun nuevaLectura() {
        desde = SystemClock.elapsedRealtime()
        lectura = Lectura(false, "0", 0, "Esperando peso de la báscula")
    }

    fun estado(): JSONObject {
        val actual = lectura
        val cfg = configuracion()
        val edad = SystemClock.elapsedRealtime() - actual.instante
        // A reading counts only while it is newer than the last reset and not older than the polling window
        val maximo = max(1_500L, cfg.optLong("intervalo", 300) * 2 + cfg.optLong("espera", 700) + 300)
        val ok = cfg.optBoolean("activa") && actual.ok && actual.instante >= desde && edad in 0..maximo
        return JSONObject()
            .put("ok", ok)
            .put("peso", if (ok) actual.peso else "0")
            .put("mensaje", when {
                ok -> "Peso recibido"
                // Messages set by fallo or iniciar are passed through to the caller.
                actual.mensaje.isNotBlank() -> actual.mensaje
                else -> "Esperando una lectura nueva"
            })
    }

    /**
     * Checks baud 300..115200, intervalo and espera 100..5000 ms, and tipo USB or BLUETOOTH.
     * require throws before anything is stored. The command is not checked here, so a bad HEX
     * command only shows up later as a fallo message from the worker.
     */
    fun configurar(c: JSONObject): JSONObject {
        require(c.optInt("baudios", 9600) in 300..115200)
        require(c.optInt("intervalo", 300) in 100..5000 && c.optInt("espera", 700) in 100..5000) {
            "Revisa intervalo y espera de respuesta"
        }
        require(c.optString("tipo", "USB") in listOf("USB", "BLUETOOTH"))
        configuracionGuardada = c.toString()
        store.set("bascula_hardware", configuracionGuardada)
        iniciar()
        return JSONObject().put("ok", true)
    }

    /**
     * Shares the instance lock with detener, so two restarts cannot interleave.
     */
    @Synchronized
    fun iniciar() {
        detener()
        val cfg = configuracion()
        // The old link is already closed at this point. An inactive configuration just leaves it
        // down.
        if (!cfg.optBoolean("activa")) return
        val local = generacion
        lectura = Lectura(false, "0", 0, "Conectando báscula…")
        if (cfg.optString("tipo", "USB") == "BLUETOOTH") {
            // Connection and polling errors are caught here and reported only while this session
            // is still current.
            worker.execute { runCatching { conectarBluetooth(cfg, local) }.onFailure { if (local == generacion) fallo(it.message ?: "No se pudo conectar por Bluetooth") } }
            return
        }
        // Device id format: usb:vendorId:productId:port:deviceName
        val valor = cfg.optString("dispositivo")
        // For example, "usb:1234:5678:0:/dev/bus/usb/001/002" splits into scheme, vendor, product,
        // port index and device name.
        val partes = valor.split(':')
        val todos = UsbSerialProber.getDefaultProber().findAllDrivers(usb.manager)
        val drivers = todos.filter { driver ->
            partes.size >= 4 && driver.device.vendorId == partes[1].toIntOrNull() &&
                driver.device.productId == partes[2].toIntOrNull()
        }
        // The remaining parts are rejoined in case the device name itself contains colons.
        val nombre = partes.drop(4).joinToString(":")
        // First choice is vendor, product and name all matching. Next is a unique vendor and
        // product match. Last, and only when nothing is saved, the single attached driver. Several
        // candidates with no exact match means failure.
        val driver = drivers.firstOrNull { it.device.deviceName == nombre } ?: drivers.singleOrNull()
            ?: todos.takeIf { valor.isBlank() }?.singleOrNull()
        val seleccionado = driver ?: return fallo("Conecta la báscula por OTG y selecciónala en Configuración").let {}
        val puerto = partes.getOrNull(3)?.toIntOrNull() ?: 0
        // The permission answer can arrive later, after another restart, so the generation is
        // checked again.
        usb.permiso(seleccionado.device) { autorizado ->
            if (local != generacion) return@permiso
            if (!autorizado) {
                fallo("Falta autorizar el acceso USB a la báscula")
                return@permiso
            }
            worker.execute { abrirPuerto(local, seleccionado, puerto, cfg) }
        }
    }

    /**
     * Any exception ends the session. This includes reads that fail because detener closed the
     * port, which are reported only if the session is still current.
     */
    private fun abrirPuerto(local: Long, driver: UsbSerialDriver, puerto: Int, cfg: JSONObject) {
        try {
            if (local != generacion) return
            val abierto = usb.manager.openDevice(driver.device) ?: error("No se pudo abrir el equipo USB")
            val serial = driver.ports.getOrNull(puerto) ?: error("Puerto USB no disponible")
            // The handles are stored before opening so that detener, running on another thread,
            // can close them.
            conexion = abierto; port = serial
            serial.open(abierto)
            serial.setParameters(cfg.optInt("baudios", 9600), 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // Some adapters reject DTR or RTS, so failures here are ignored.
            runCatching { serial.dtr = true }; runCatching { serial.rts = true }
            leer(cfg, local, { serial.write(it, 1_000) }, { buffer, espera -> serial.read(buffer, espera) })
        } catch (exception: Exception) {
            if (local == generacion) fallo(exception.message ?: "Se desconectó la báscula USB")
        }
    }

    /**
     * Only devices that are already bonded can be used. The saved id is "bt:" followed by the
     * address.
     */
    private fun conectarBluetooth(cfg: JSONObject, local: Long) {
        if (local != generacion) return
        val address = cfg.optString("dispositivo").removePrefix("bt:")
        val device = paired().firstOrNull { it.address == address }
            ?: error("Empareja primero la báscula en los ajustes Bluetooth de Android")
        // Serial Port Profile (SPP) service UUID
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // The socket is stored before connect, so closing it in detener can abort a blocking
        // connect.
        bluetooth = socket
        socket.connect()
        // The receive lambda imitates a read timeout. It checks available() every 15 ms until data
        // arrives, the deadline passes or a restart happens, then reads only what is available and
        // returns 0 on timeout.
        leer(cfg, local, { socket.outputStream.write(it); socket.outputStream.flush() }, { buffer, espera ->
            val limite = SystemClock.elapsedRealtime() + espera
            while (local == generacion && socket.inputStream.available() == 0 && SystemClock.elapsedRealtime() < limite) Thread.sleep(15)
            if (socket.inputStream.available() > 0) socket.inputStream.read(buffer, 0, minOf(buffer.size, socket.inputStream.available())) else 0
        })
    }

    /**
     * "MAGELLAN:" sends W and a zero byte whatever follows. "HEX:" parses two-digit tokens
     * separated by spaces, commas or semicolons, so "HEX: 12,34" gives 0x12 0x34. Anything else is
     * sent as ASCII.
     */
    private fun comando(cfg: JSONObject): ByteArray {
        val texto = cfg.optString("comando", "P").trim()
        val base: ByteArray = when {
            texto.startsWith("MAGELLAN:", true) -> byteArrayOf('W'.code.toByte(), 0)
            texto.startsWith("HEX:", true) -> texto.substringAfter(':').trim().split(Regex("[ ,;]+"))
                .filter { it.isNotBlank() }.map {
                    require(it.matches(Regex("[0-9a-fA-F]{2}"))) { "Comando hexadecimal inválido" }
                    it.toInt(16).toByte()
                }.toByteArray()
            else -> texto.toByteArray(Charsets.US_ASCII)
        }
        // CR is appended before LF when both are enabled.
        val cierre = buildList {
            if (cfg.optBoolean("cr")) add(13.toByte()); if (cfg.optBoolean("lf")) add(10.toByte())
        }.toByteArray()
        return base + cierre
    }

    /**
     * USB and Bluetooth both pass send and receive callbacks, so they share this loop. Each cycle
     * sends the command, collects a reply, interprets it, then sleeps out the rest of intervalo.
     */
    private fun leer(cfg: JSONObject, local: Long, enviar: (ByteArray) -> Unit, recibir: (ByteArray, Int) -> Int) {
        val command = comando(cfg)
        val buffer = ByteArray(1024)
        val intervalo = cfg.optLong("intervalo", 300)
        val espera = cfg.optLong("espera", 700)
        while (local == generacion) {
            val inicio = SystemClock.elapsedRealtime()
            // An empty command means the loop only listens, for scales that stream readings on
            // their own.
            if (command.isNotEmpty()) enviar(command)
            val respuesta = ByteArrayOutputStream()
            var ultimoByte = 0L
            // Collect until a line terminator/ETX, a 60 ms silence after data, overflow or timeout
            while (local == generacion && SystemClock.elapsedRealtime() - inicio < espera) {
                val restante = (espera - (SystemClock.elapsedRealtime() - inicio)).toInt()
                // With espera 700 and 250 ms gone, restante is 450 but each read waits at most 100
                // ms. This keeps the generation checked often, and the timeout never drops below
                // 1.
                val leidos = recibir(buffer, restante.coerceAtMost(100).coerceAtLeast(1))
                if (leidos > 0) {
                    respuesta.write(buffer, 0, leidos)
                    ultimoByte = SystemClock.elapsedRealtime()
                    // Only the chunk just read is scanned for LF, CR or ETX. Replies larger than
                    // 8192 bytes stop collecting.
                    if (respuesta.size() > 8_192 || buffer.take(leidos).any { it == 10.toByte() || it == 13.toByte() || it == 3.toByte() }) break
                } else if (respuesta.size() > 0 && SystemClock.elapsedRealtime() - ultimoByte > 60) break
            }
            // Stops before overwriting the reading of a newer session.
            if (local != generacion) return
            when {
                respuesta.size() == 0 -> fallo("Esperando respuesta de la báscula")
                else -> interpretar(respuesta.toString("US-ASCII"), cfg)
            }
            // If a cycle took 120 ms of a 300 ms interval, the loop sleeps 180 ms. A slower cycle
            // starts the next one at once.
            val pausa = intervalo - (SystemClock.elapsedRealtime() - inicio)
            if (pausa > 0) Thread.sleep(pausa)
        }
    }

    private fun interpretar(original: String, cfg: JSONObject) {
        val limpio = original.replace("\u0002", "").replace("\u0003", "").trim()
        val linea = limpio.split(Regex("[\\r\\n]+")).lastOrNull { it.isNotBlank() }.orEmpty()
            .trim().uppercase()
        // Status words must stand alone, so "US,GS,1.20KG" is rejected.
        if (Regex("(^|[^A-Z])(US|OL|OVER|ERR|ERROR|UNSTABLE)([^A-Z]|$)").containsMatchIn(linea)) return fallo("Espera un peso válido y estable")
        val configurada = cfg.optString("unidad", "KG")
        // KG is found as a plain substring, while LB and G need non-letter neighbours. A line with
        // no unit is taken to be in the configured unit.
        val detectada = when {
            "KG" in linea -> "KG"
            Regex("(?<![A-Z])LB(?![A-Z])").containsMatchIn(linea) -> "LB"
            Regex("(?<![A-Z])G(?![A-Z])").containsMatchIn(linea) -> "G"
            else -> configurada
        }
        if (detectada != configurada) return fallo("Revisa la unidad de la báscula en Configuración")
        // "ST,GS,  1.250 KG" loses the "ST,GS,  " prefix and the KG, and spaces are removed,
        // leaving "1.250". A comma decimal such as "1,5" becomes "1.5".
        val normalizado = linea.replace(Regex("^(ST[, ]*)?(GS|NT|NETO|NET)?[, ]*"), "")
            .removePrefix("W").replace("KG", "").replace("LB", "")
            .replace(Regex("(?<![A-Z])G(?![A-Z])"), "").replace(',', '.').replace(" ", "").trim()
        // Accepts up to 9 integer digits and up to 6 decimals, with an optional sign.
        val valor = if (Regex("[+-]?[0-9]{1,9}(\\.[0-9]{1,6})?").matches(normalizado)) normalizado.toBigDecimalOrNull() else null
        if (valor == null || valor.signum() < 0) return fallo("Esperando un peso válido")
        // 1250 G becomes 1.25000, and 2 LB becomes 0.90718474, rounded to 0.90718.
        val kilos = when (configurada) {
            "G" -> valor.divide(BigDecimal(1000), 6, RoundingMode.HALF_UP)
            "LB" -> valor.multiply(BigDecimal("0.45359237"))
            else -> valor
        }.setScale(5, RoundingMode.HALF_UP).toPlainString()
        lectura = Lectura(true, kilos, SystemClock.elapsedRealtime(), "")
    }

    private fun fallo(mensaje: String) { lectura = Lectura(false, "0", 0, mensaje) }

    /**
     * The generation is bumped first so loops and callbacks stop reporting. Then the reading is
     * reset and all handles are closed, with errors ignored, which unblocks any pending read.
     */
    @Synchronized
    private fun detener() {
        generacion += 1
        nuevaLectura()
        runCatching { port?.close() }; runCatching { conexion?.close() }; runCatching { bluetooth?.close() }
        port = null; conexion = null; bluetooth = null
    }

    /**
     * shutdownNow interrupts the worker's sleep. The executor cannot be restarted, so the instance
     * is unusable after close.
     */
    override fun close() { detener(); worker.shutdownNow() }
}
