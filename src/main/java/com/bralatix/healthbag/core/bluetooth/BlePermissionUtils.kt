/*
 * Lists the runtime Bluetooth permissions the running Android version needs, checks whether all
 * are granted, and checks whether the adapter is on. hasRequiredPermissions reuses
 * requiredPermissions, so both always work from the same list.
 */
package com.bralatix.healthbag.core.bluetooth

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object BlePermissionUtils {

    fun requiredPermissions(): Array<String> {
        // From API 31 on, Bluetooth access uses separate scan and connect permissions; older
        // versions require fine location instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun hasRequiredPermissions(context: Context): Boolean {
        return requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun isBluetoothEnabled(context: Context): Boolean {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        // False both when the device has no adapter and when the adapter is switched off.
        return adapter != null && adapter.isEnabled
    }
}
