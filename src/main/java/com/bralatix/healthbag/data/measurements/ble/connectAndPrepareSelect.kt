/*
 * Suspends until one of two deferreds completes, then either returns the prepared session or
 * rethrows the reported failure.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.selects.select

private suspend fun CoroutineScope.connectAndPrepareSelect(
    sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    failureDeferred: CompletableDeferred<Throwable>,
): PreparedMeasurementSession = select<PreparedMeasurementSession> {
    // select is biased toward earlier clauses, so when both deferreds are already complete, the
    // session wins.
    sessionDeferred.onAwait { session -> connectAndPrepareSuccess(session) }
    // A failure is rethrown by connectAndPrepareFailure instead of being returned.
    failureDeferred.onAwait { failure -> connectAndPrepareFailure(failure) }
}
