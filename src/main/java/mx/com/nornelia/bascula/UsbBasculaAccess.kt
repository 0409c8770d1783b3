package mx.com.nornelia.bascula

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import androidx.core.content.ContextCompat

class UsbBasculaAccess(private val context: Context) {
    val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Answers true at once when the permission exists; otherwise asks the user and answers when
     * Android delivers the choice.
     */
    fun permiso(device: UsbDevice, listo: (Boolean) -> Unit) {
        if (manager.hasPermission(device)) return listo(true)
        val accion = "${context.packageName}.USB_PERMISO.${device.deviceId}"
        val receptor = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                context.unregisterReceiver(this)
                listo(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        ContextCompat.registerReceiver(context, receptor, IntentFilter(accion), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Mutable so the system can add the granted extra; explicit package as Android 14 demands.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        manager.requestPermission(
            device,
            PendingIntent.getBroadcast(context, device.deviceId, Intent(accion).setPackage(context.packageName), flags),
        )
    }
}
