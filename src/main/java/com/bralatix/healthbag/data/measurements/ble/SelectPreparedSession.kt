/*
 * Resumes with a prepared session or rethrows a failure, whichever of the two deferreds completes
 * first.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.selects.select

internal suspend fun CoroutineScope.selectPreparedSession(
    sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    failureDeferred: CompletableDeferred<Throwable>
): PreparedMeasurementSession = select {
    // When both are already complete, select favours this first clause, so the session wins over
    // the failure.
    sessionDeferred.onAwait { it }
    failureDeferred.onAwait { throw it }
}
