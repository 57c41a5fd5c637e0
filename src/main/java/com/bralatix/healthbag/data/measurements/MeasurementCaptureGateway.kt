/*
 * Prepares a measurement session for a group's screen, reporting connection status through
 * onStatus and returning failure inside Result.
 */
package com.bralatix.healthbag.data.measurements

interface MeasurementCaptureGateway {
    suspend fun prepare(
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit = {},
    ): Result<PreparedMeasurementSession>
}
