/*
 * Rethrows the given failure unchanged, so no session is ever returned.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

internal suspend fun rethrowSessionFailure(failure: Throwable): PreparedMeasurementSession {
    throw failure
}
