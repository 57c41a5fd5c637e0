package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import kotlinx.coroutines.CompletableDeferred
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
