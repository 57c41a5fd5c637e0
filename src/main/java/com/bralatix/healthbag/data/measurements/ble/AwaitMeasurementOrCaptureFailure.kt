package com.bralatix.healthbag.data.measurements.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.select

// Waits for whichever completes first: the measurement is returned, a capture failure is rethrown.
internal suspend fun awaitMeasurementOrCaptureFailure(
    measurementDeferred: CompletableDeferred<UvsTonBleDriver.UvsTonMeasurement>,
    captureFailure: CompletableDeferred<Throwable>,
): UvsTonBleDriver.UvsTonMeasurement =
    select {
        // Listed first, so when both are already complete, select returns the measurement instead
        // of throwing the failure.
        measurementDeferred.onAwait { measurement -> measurement }
        captureFailure.onAwait { error -> throw error }
    }
