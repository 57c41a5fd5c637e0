/*
 * Fallback gateway whose prepare always returns a failed Result with an IllegalStateException and
 * never calls onStatus; the message says no real device driver is connected for this metric.
 */
package com.bralatix.healthbag.data.measurements

class UnsupportedMeasurementCaptureGateway : MeasurementCaptureGateway {
    override suspend fun prepare(
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ): Result<PreparedMeasurementSession> =
        Result.failure(IllegalStateException("Для этого показателя не подключён реальный драйвер устройства. Нужна интеграция BLE/SDK конкретного девайса."))
}
