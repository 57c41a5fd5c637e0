/*
 * Rethrows the given failure unchanged, so the suspending caller sees the original exception.
 */
package com.bralatix.healthbag.data.measurements.ble

internal suspend fun captureReadyFailure(e: Throwable): Unit = throw e
