/*
 * Groups a device status code with battery status, percentage and voltage; only the voltage is a
 * Double.
 */
package com.bralatix.healthbag.data.measurements.ble

data class Bp2aStatus(
    val deviceStatus: Int,
    val batteryStatus: Int,
    val batteryPercent: Int,
    val batteryVoltage: Double
)
