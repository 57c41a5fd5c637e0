/*
 * Listens for bond-state broadcasts and completes the shared deferred, which awaitBondResult
 * suspends on, with the final bond state of one device. Broadcasts about other devices, other
 * actions or intermediate states are ignored. The deferred ends up holding either BOND_BONDED or
 * BOND_NONE.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import kotlinx.coroutines.CompletableDeferred

internal class Er2BondReceiver(
    private val device: BluetoothDevice,
    private val bondResult: CompletableDeferred<Int>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return

        // From TIRAMISU on, the typed getParcelableExtra overload is used. Older versions fall
        // back to the deprecated untyped one. A broadcast without a device extra is ignored.
        val changedDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        } ?: return

        // Addresses are compared case-insensitively, so letter case in the MAC string does not
        // matter.
        if (!changedDevice.address.equals(device.address, ignoreCase = true)) return

        // BOND_BONDING and a missing extra (defaulted to ERROR) match no branch, so waiting
        // continues. Once the deferred is completed, later broadcasts cannot change its value.
        when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
            BluetoothDevice.BOND_BONDED -> bondResult.complete(BluetoothDevice.BOND_BONDED)
            BluetoothDevice.BOND_NONE -> bondResult.complete(BluetoothDevice.BOND_NONE)
        }
    }
}
