package com.bralatix.healthbag.data.measurements.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.select

// Waits for whichever completes first: the measurement, or a capture failure, which is rethrown.
internal suspend fun awaitMeasurement(
    measurementDeferred: CompletableDeferred<StandardPulseOximeterBleDriver.BlePulseOximeterMeasurement>,
    captureFailure: CompletableDeferred<Throwable>,
): StandardPulseOximeterBleDriver.BlePulseOximeterMeasurement {
    return select {
        measurementDeferred.onAwait { it }
        // The failure arrives as an ordinary completed value, not an exception, so throwing it
        // here surfaces it.
        captureFailure.onAwait { throw it }
    }
}
