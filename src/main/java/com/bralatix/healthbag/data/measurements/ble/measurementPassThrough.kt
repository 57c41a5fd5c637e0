/*
 * Returns the given measurement unchanged, with no copying or checks.
 */
package com.bralatix.healthbag.data.measurements.ble

internal suspend fun measurementPassThrough(
    measurement: LepuBp2aBleDriver.LepuBp2aMeasurement
): LepuBp2aBleDriver.LepuBp2aMeasurement = measurement
