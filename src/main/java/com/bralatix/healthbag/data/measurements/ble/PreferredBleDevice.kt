/*
 * Pairs a remembered device's Bluetooth address with its display name.
 */
package com.bralatix.healthbag.data.measurements.ble

data class PreferredBleDevice(
    val address: String,
    val name: String,
)
