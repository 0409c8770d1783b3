// Stand-in for the usb-serial-for-android library, which no registry here serves: only what
// BasculaAndroid calls, over android.hardware.usb.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.SystemClock

import java.io.IOException

class UsbSerialPort internal constructor(device: UsbDevice, private val interfaz: UsbInterface) {
    private val entrada = extremo(UsbConstants.USB_DIR_IN)
    private val salida = extremo(UsbConstants.USB_DIR_OUT)
    // CDC-ACM line settings go to the communication interface; vendor chips have none and keep theirs.
    private val control: Int? = (0 until device.interfaceCount).map { device.getInterface(it) }
        .filter { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
        .let { comm -> (comm.firstOrNull { it.id == interfaz.id - 1 } ?: comm.firstOrNull())?.id }
    private var conexion: UsbDeviceConnection? = null

    var dtr = false
        set(valor) { field = valor; lineas() }
    var rts = false
        set(valor) { field = valor; lineas() }

    private fun extremo(direccion: Int): UsbEndpoint = (0 until interfaz.endpointCount).map { interfaz.getEndpoint(it) }
        .first { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direccion }

    private fun abierta() = conexion ?: throw IOException("El puerto USB no está abierto")

    fun open(connection: UsbDeviceConnection) {
        if (!connection.claimInterface(interfaz, true)) throw IOException("No se pudo reclamar la interfaz USB")
        conexion = connection
    }

    /** CDC SET_LINE_CODING: rate (little-endian), stop bits, parity and data bits. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        controlCdc(0x20, 0, byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            stopBits.toByte(), parity.toByte(), dataBits.toByte(),
        ))
    }

    /** CDC SET_CONTROL_LINE_STATE: bit 0 DTR, bit 1 RTS. */
    private fun lineas() = controlCdc(0x22, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)

    private fun controlCdc(peticion: Int, valor: Int, datos: ByteArray?) {
        val indice = control ?: return
        if (abierta().controlTransfer(0x21, peticion, valor, indice, datos, datos?.size ?: 0, 1_000) < 0) {
            throw IOException("El puerto USB rechazó la configuración")
        }
    }

    fun write(src: ByteArray, timeout: Int) {
        if (abierta().bulkTransfer(salida, src, src.size, timeout) < src.size) throw IOException("No se pudo enviar a la báscula USB")
    }

    /** Bytes read, 0 when the wait runs out; a failure before the wait is over and a dead device throws. */
    fun read(dest: ByteArray, timeout: Int): Int {
        val usb = abierta()
        val inicio = SystemClock.uptimeMillis()
        val n = usb.bulkTransfer(entrada, dest, dest.size, timeout)
        // GET_STATUS to the device fails once it has been unplugged.
        if (n < 0 && SystemClock.uptimeMillis() - inicio < timeout && usb.controlTransfer(0x80, 0, 0, 0, ByteArray(2), 2, 200) < 0) {
            throw IOException("Se desconectó la báscula USB")
        }
        return maxOf(n, 0)
    }

    fun close() {
        conexion?.releaseInterface(interfaz)
        conexion = null
    }

    companion object {
        /** Values as CDC line coding writes them: bCharFormat 0 and bParityType 0. */
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0
    }
}
