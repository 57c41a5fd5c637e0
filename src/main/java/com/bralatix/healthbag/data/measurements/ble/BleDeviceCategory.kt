/*
 * Lists six coarse categories that a discovered BLE device can be assigned to.
 */
package com.bralatix.healthbag.data.measurements.ble

/**
 * Грубое назначение найденного BLE-устройства.
 */
enum class BleDeviceCategory {
    BLOOD_PRESSURE,
    PULSE_OXIMETER,
    ECG,
    SMART_WATCH,
    MEDICAL_GENERIC,
    OTHER
}
