/*
 * Rethrows the given failure, with a return type matching LepuBp2aBleDriver.LepuBp2aMeasurement.
 */
package com.bralatix.healthbag.data.measurements.ble

internal suspend fun measurementFailure(
    e: Throwable
): LepuBp2aBleDriver.LepuBp2aMeasurement = throw e
