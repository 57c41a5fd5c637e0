/*
 * Suspending helper that throws the given failure and never returns normally.
 */
package com.bralatix.healthbag.data.measurements.ble

internal suspend fun rethrowCaptureFailure(failure: Throwable) {
    throw failure
}
