// Stand-in for the usb-serial-for-android library, which no registry here serves: only what
// BasculaAndroid calls, over android.hardware.usb.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

class UsbSerialProber private constructor() {
    /** Every attached device with at least one interface that has a bulk IN and a bulk OUT endpoint. */
    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> =
        manager.deviceList.values.map { UsbSerialDriver(it) }.filter { it.ports.isNotEmpty() }

    companion object {
        @JvmStatic fun getDefaultProber() = UsbSerialProber()
    }
}
