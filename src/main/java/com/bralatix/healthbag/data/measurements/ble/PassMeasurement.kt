/*
 * Suspending identity helper that hands back the same measurement object it receives.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.ble.LepuEr2BleDriver.LepuEr2Measurement

private suspend fun passMeasurement(measurement: LepuEr2Measurement): LepuEr2Measurement {
    return measurement
}
