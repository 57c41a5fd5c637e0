/*
 * Contract for a BLE measurement driver. Callers ask supports whether it handles a group, primary
 * metric and screen, then call prepare to get a Result wrapping a PreparedMeasurementSession.
 * Progress goes through onStatus, which defaults to doing nothing.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.content.Context
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

interface MeasurementBleDriver {
    val driverId: String

    fun supports(
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
    ): Boolean

    suspend fun prepare(
        context: Context,
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit = {},
    ): Result<PreparedMeasurementSession>
}
