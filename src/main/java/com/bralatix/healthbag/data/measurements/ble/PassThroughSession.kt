/*
 * Hands back the given prepared session unchanged, without suspending or doing other work.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

internal suspend fun passThroughSession(session: PreparedMeasurementSession): PreparedMeasurementSession = session
