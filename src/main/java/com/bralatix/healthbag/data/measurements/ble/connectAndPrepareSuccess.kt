/*
 * Returns the prepared session unchanged as the success branch of connectAndPrepareSelect.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

internal suspend fun connectAndPrepareSuccess(session: PreparedMeasurementSession): PreparedMeasurementSession = session
