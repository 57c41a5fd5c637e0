package com.bralatix.healthbag.data.measurements.ble

/**
 * Найденное BLE-устройство для списка сканирования.
 */
data class BleDiscoveredDevice(
    val address: String,
    val name: String,
    val category: BleDeviceCategory,
    val matchReason: String,
    val rssi: Int,
    val serviceUuids: List<String> = emptyList()
)
