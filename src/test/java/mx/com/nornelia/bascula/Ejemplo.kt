package mx.com.nornelia.bascula

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import java.io.File
import java.util.UUID
import mx.com.nornelia.bascula.shared.Json
import mx.com.nornelia.bascula.shared.text
import mx.com.nornelia.bascula.stubs.BasculaSimulada
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import kotlin.system.exitProcess

/**
 * The example: starts the launcher Activity under Robolectric, reads lines `ACTION {json}` from standard input and hands
 * each to the bridge as the page does; after each line it writes the page as the WebView shows it to
 * `target/ejemplo/NNN-ACTION.html` and prints the aviso or error. When an action opens the camera, the example plays it:
 * it answers with the line's `codigo` as the scanned text (none cancels). A line `bascula {"linea":"ST,GS,  1.250KG"}`
 * plays the scale: a paired Bluetooth device `bt:00:11:22:33:44:55` that answers its command (`comando`, P unless
 * given) with that line, reached once the scale is saved with `basculaConfigGuardar`; it also grants BLUETOOTH_CONNECT, answering a
 * request the app made.
 */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {
    @Test fun correr() {
        val p = Prueba.abrir(empleado = null)
        val salida = File(System.getProperty("ejemplo.salida", "target/ejemplo")).apply { mkdirs() }
        System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEachIndexed { i, linea ->
            val accion = linea.substringBefore(' ')
            val json = linea.substringAfter(' ', "{}")
            when (accion) {
                "bascula" -> bascula(p, Json.obj(json))
                "basculaPeso" -> {
                    var peso = p.activity.basculaPeso()
                    repeat(30) { if ("\"ok\":true" !in peso) { Thread.sleep(100); peso = p.activity.basculaPeso() } }
                    println(peso)
                }
                else -> p.accion(accion, json)
            }
            val camara = shadowOf(p.activity).nextStartedActivityForResult?.takeIf { it.intent.component?.className == CapturaQrActivity::class.java.name }?.let { c ->
                val codigo = runCatching { Json.obj(json).text("codigo") }.getOrDefault("")
                shadowOf(p.activity).receiveResult(c.intent, if (codigo.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                    Intent().putExtra(com.google.zxing.client.android.Intents.Scan.RESULT, codigo))
                p.esperar()
                " (started ${c.intent.component?.className}, scanned '$codigo')"
            }.orEmpty()
            val archivo = File(salida, "%03d-%s.html".format(i + 1, accion)).apply { writeText(p.pagina) }
            val mensaje = p.aviso.ifEmpty { Regex("<div class='message'>(.*?)</div>").find(p.pagina)?.groupValues?.get(1).orEmpty() }
            println("${i + 1} $accion -> $archivo$camara" + if (mensaje.isEmpty()) "" else "\n   $mensaje")
        }
    }

    private fun bascula(p: Pantalla, d: Map<String, Any?>) {
        val pedido = shadowOf(p.activity).lastRequestedPermission.takeIf { p.activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED }
        shadowOf(p.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adaptador = p.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        val equipo = adaptador.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Bascula") }
        shadowOf(adaptador).setBondedDevices(setOf(equipo))
        ShadowBluetoothDevice.reset()
        val socket = shadowOf(equipo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        BasculaSimulada(d.text("linea"), d.text("comando").ifEmpty { "P" }).conectar(socket.outputStreamSink, socket.inputStreamFeeder)
        // The user's answer to a pending permission request.
        pedido?.let { p.activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }); p.esperar() }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val r = JUnitCore().run(Ejemplo::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
