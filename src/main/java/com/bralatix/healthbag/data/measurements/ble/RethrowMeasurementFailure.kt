/*
 * Throws the given failure, so its declared measurement result is never produced.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.ble.LepuEr2BleDriver.LepuEr2Measurement

private suspend fun rethrowMeasurementFailure(failure: Throwable): LepuEr2Measurement {
    throw failure
}
