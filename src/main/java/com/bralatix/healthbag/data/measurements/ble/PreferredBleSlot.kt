/*
 * Gives each slot its preference keys for stored device address and name.
 */
package com.bralatix.healthbag.data.measurements.ble

enum class PreferredBleSlot(val addressKey: String, val nameKey: String) {
    BLOOD_PRESSURE("bp.address", "bp.name"),
    ECG("ecg.address", "ecg.name"),
    PULSE_OXIMETER("spo2.address", "spo2.name"),
}
