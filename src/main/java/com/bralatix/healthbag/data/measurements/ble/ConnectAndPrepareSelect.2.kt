package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.selects.select

/**
 * Suspends until either deferred completes; a delivered failure is thrown to the caller rather
 * than returned.
 */
private suspend fun CoroutineScope.awaitSessionOrFailure(
    sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    failureDeferred: CompletableDeferred<Throwable>,
): PreparedMeasurementSession {
    // If both are already complete, the session clause wins because it is listed first.
    return select<PreparedMeasurementSession> {
        sessionDeferred.onAwait { session -> returnSession(session) }
        failureDeferred.onAwait { failure -> throwSessionFailure(failure) }
    }
}
