/*
 * Carries one realtime reading as flags, battery and status integers, and a sample list.
 */
package com.bralatix.healthbag.data.measurements.ble

/**
 * Nothing here ties declaredSamples to samples.size.
 */
data class Er2Realtime(
    val heartRate: Int,
    val poorSignal: Boolean,
    val rSignal: Boolean,
    val batteryState: Int,
    val batteryPercent: Int,
    val recordTimeSeconds: Int,
    val runStatus: Int,
    val declaredSamples: Int,
    val samples: List<Int>
)
