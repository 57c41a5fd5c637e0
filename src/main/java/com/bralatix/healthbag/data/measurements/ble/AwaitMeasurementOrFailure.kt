/*
 * Suspends until either deferred completes, then returns the measurement or rethrows the captured
 * failure.
 */
package com.bralatix.healthbag.data.measurements.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.select

internal suspend fun awaitMeasurementOrFailure(
    measurementDeferred: CompletableDeferred<LepuBp2aBleDriver.LepuBp2aMeasurement>,
    captureFailure: CompletableDeferred<Throwable>,
): LepuBp2aBleDriver.LepuBp2aMeasurement =
    select {
        measurementDeferred.onAwait { it }
        // When both are already complete, select takes the first clause listed, so the measurement
        // wins.
        captureFailure.onAwait { throw it }
    }
