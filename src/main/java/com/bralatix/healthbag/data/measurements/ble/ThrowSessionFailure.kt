/*
 * Always throws the given failure, so the declared session result is never produced.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

internal suspend fun throwSessionFailure(failure: Throwable): PreparedMeasurementSession {
    throw failure
}
