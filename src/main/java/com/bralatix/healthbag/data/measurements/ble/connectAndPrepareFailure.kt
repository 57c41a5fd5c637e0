/*
 * Rethrows the given failure, with a return type matching a prepared measurement session.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

internal suspend fun connectAndPrepareFailure(e: Throwable): PreparedMeasurementSession = throw e
