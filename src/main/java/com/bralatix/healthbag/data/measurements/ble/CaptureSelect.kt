/*
 * Races a readiness deferred against a failure deferred with select, so only the clause of
 * whichever completes first runs.
 */
package com.bralatix.healthbag.data.measurements.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.selects.select

internal suspend fun CoroutineScope.captureSelect(
    notifyReady: CompletableDeferred<Unit>,
    captureFailure: CompletableDeferred<Throwable>,
): Unit = select<Unit> {
    notifyReady.onAwait { stateReady -> captureReadyHandler(stateReady) }
    captureFailure.onAwait { failure -> captureReadyFailure(failure) }
}

private suspend fun CoroutineScope.awaitReadyOrCaptureFailure(
    notifyReady: CompletableDeferred<Unit>,
    captureFailure: CompletableDeferred<Throwable>,
) {
    // If both deferreds are already complete, select picks the first listed clause, the ready one.
    select<Unit> {
        notifyReady.onAwait { acknowledgeReady(Unit) }
        // The failure reaches the caller as a thrown exception.
        captureFailure.onAwait { failure -> rethrowCaptureFailure(failure) }
    }
}
