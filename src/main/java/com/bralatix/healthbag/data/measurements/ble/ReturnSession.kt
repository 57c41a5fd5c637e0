/*
 * Suspending identity helper that returns the same prepared session object it was given.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

internal suspend fun returnSession(session: PreparedMeasurementSession): PreparedMeasurementSession {
    return session
}
