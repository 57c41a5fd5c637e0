/*
 * Holds one in-progress snapshot: pressure, a pulse-detected flag, a pulse rate that may be null,
 * and a deflating flag.
 */
package com.bralatix.healthbag.data.measurements.ble

data class Bp2aInProgress(
    val pressure: Int,
    val hasPulse: Boolean,
    val pulseRate: Int?,
    val isDeflating: Boolean
)
