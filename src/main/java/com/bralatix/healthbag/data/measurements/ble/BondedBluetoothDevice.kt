/*
 * Value type pairing a bonded device's address and name with a BleDeviceCategory and a match
 * reason string.
 */
package com.bralatix.healthbag.data.measurements.ble

data class BondedBluetoothDevice(
    val address: String,
    val name: String,
    val category: BleDeviceCategory,
    val matchReason: String,
)
