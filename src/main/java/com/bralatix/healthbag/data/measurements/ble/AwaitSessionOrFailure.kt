/*
 * Races a prepared measurement session against a failure signal and returns the session or
 * rethrows the failure, whichever deferred completes first. The two overloads have the same body,
 * and one is callable as a CoroutineScope extension.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.selects.select

internal suspend fun CoroutineScope.awaitSessionOrFailure(
    sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    failureDeferred: CompletableDeferred<Throwable>,
): PreparedMeasurementSession = select {
    // select favours clause order, so if both deferreds are already complete, the session wins
    // over the failure.
    sessionDeferred.onAwait { it }
    failureDeferred.onAwait { throw it }
}

// Waits for whichever completes first: the session is returned, a failure is rethrown.
internal suspend fun awaitSessionOrFailure(
    sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    failureDeferred: CompletableDeferred<Throwable>,
): PreparedMeasurementSession =
    select {
        sessionDeferred.onAwait { session -> session }
        failureDeferred.onAwait { error -> throw error }
    }
