package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.selects.select

// Waits for whichever completes first: the prepared session, or a failure, which is rethrown.
internal suspend fun awaitPreparedSession(
    sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    failureDeferred: CompletableDeferred<Throwable>,
): PreparedMeasurementSession = select {
    // Clause order matters: select prefers the first ready clause, so a finished session wins over
    // an already-recorded failure.
    sessionDeferred.onAwait { preparedSession -> preparedSession }
    failureDeferred.onAwait { failure -> throw failure }
}

/**
 * Returns the prepared session or rethrows the preparation failure, whichever arrives first.
 */
internal suspend fun CoroutineScope.awaitPreparedSession(
    sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    failureDeferred: CompletableDeferred<Throwable>
): PreparedMeasurementSession = select {
    // select resumes with whichever deferred completes first.
    sessionDeferred.onAwait { it }
    // The failure is carried as a deferred value, so it must be thrown here to reach the caller.
    failureDeferred.onAwait { throwable ->
        throw throwable
    }
}
