// Stand-in for the usb-serial-for-android library, which no registry here serves: only what
// BasculaAndroid calls, over android.hardware.usb.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

class UsbSerialDriver(val device: UsbDevice) {
    /** One port per interface with bulk endpoints both ways (a CDC data interface or a vendor one). */
    val ports: List<UsbSerialPort> = (0 until device.interfaceCount).map { device.getInterface(it) }
        .filter { interfaz ->
            val bulk = (0 until interfaz.endpointCount).map { interfaz.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            bulk.any { it.direction == UsbConstants.USB_DIR_IN } && bulk.any { it.direction == UsbConstants.USB_DIR_OUT }
        }
        .map { UsbSerialPort(device, it) }
}
