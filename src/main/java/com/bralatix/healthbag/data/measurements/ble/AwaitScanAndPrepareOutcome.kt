package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.select

// Resumes with whichever completes first: the prepared session or the failure.
internal suspend fun awaitScanAndPrepareOutcome(
    sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    failureDeferred: CompletableDeferred<Throwable>,
): PreparedMeasurementSession =
    select {
        sessionDeferred.onAwait { it }
        // Rethrows the failure, so callers get an exception instead of a session value.
        failureDeferred.onAwait { throw it }
    }
