/*
 * Rethrows the given error, so the declared session result is never actually produced.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

internal suspend fun rethrowFailure(error: Throwable): PreparedMeasurementSession = throw error
