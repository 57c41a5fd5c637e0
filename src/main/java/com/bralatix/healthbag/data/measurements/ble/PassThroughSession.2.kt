package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

/**
 * Returns the given session unchanged and has no side effects.
 */
internal suspend fun passThroughSession(session: PreparedMeasurementSession): PreparedMeasurementSession = session
