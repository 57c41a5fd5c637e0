/*
 * Waits for the shared measurement or capture failure, whichever completes first, returning the
 * measurement or rethrowing the failure.
 */
package com.bralatix.healthbag.data.measurements.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.select

internal class Er2MeasurementAwaiter(
    private val measurementDeferred: CompletableDeferred<LepuEr2BleDriver.LepuEr2Measurement>,
    private val captureFailure: CompletableDeferred<Throwable>,
) {
    /**
     * If both are already complete, select favours the measurement clause because it is listed
     * first.
     */
    suspend fun await(): LepuEr2BleDriver.LepuEr2Measurement = select {
        measurementDeferred.onAwait { it }
        captureFailure.onAwait { throw it }
    }
}
