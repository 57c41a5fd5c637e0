/*
 * Checks that Bluetooth permissions are granted and Bluetooth is on, then tries each driver whose
 * supports accepts the group, metric and screen, in list order, and returns the first session that
 * prepares. Ordinary driver failures are collected into one IllegalStateException. A
 * TerminalBleDriverException stops the search at once and is returned as is. The onStatus callback
 * is passed unchanged to each driver that is tried.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.content.Context
import com.bralatix.healthbag.core.bluetooth.BlePermissionUtils
import com.bralatix.healthbag.data.measurements.MeasurementCaptureGateway
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

/**
 * Единая точка для BLE-измерений.
 *
 * Сервис не пытается “угадать” протокол устройства сам. Он только фильтрует драйверы
 * по группе метрики/типу экрана и делегирует подключение конкретному драйверу.
 */
class BleMeasurementCaptureGateway(
    private val context: Context,
    private val drivers: List<MeasurementBleDriver>
) : MeasurementCaptureGateway {
    override suspend fun prepare(
        groupId: Int,
        primaryMetricId: Int,
        screen: MeasurementScreenDto,
        onStatus: (MeasurementConnectionStatus) -> Unit
    ): Result<PreparedMeasurementSession> {
        // Checked before the Bluetooth state and before any driver runs.
        if (!BlePermissionUtils.hasRequiredPermissions(context)) {
            return Result.failure(
                SecurityException("Для измерения нужно разрешить поиск и подключение Bluetooth-устройств.")
            )
        }
        if (!BlePermissionUtils.isBluetoothEnabled(context)) {
            return Result.failure(
                IllegalStateException("Bluetooth выключен. Включите его и повторите измерение.")
            )
        }
        // filter keeps the order of drivers, which is the order in which they are tried.
        val matchingDrivers = drivers.filter { driver ->
            driver.supports(groupId, primaryMetricId, screen)
        }
        if (matchingDrivers.isEmpty()) {
            return Result.failure(
                IllegalStateException(
                    "Для группы \"${screen.metric.groupName}\" не найден BLE-драйвер. Нужен драйвер под конкретный протокол устройства."
                )
            )
        }
        val failures = mutableListOf<String>()
        for (driver in matchingDrivers) {
            val result = driver.prepare(context, groupId, primaryMetricId, screen, onStatus)
            // onSuccess is inline, so this return leaves prepare itself and ends the loop at the
            // first success.
            result.onSuccess { return Result.success(it) }
            result.onFailure { error ->
                if (error is TerminalBleDriverException) {
                    return Result.failure(error)
                }
                // A null message falls back to the fixed text, giving entries like "driverA:
                // timeout".
                failures += "${driver.driverId}: ${error.message ?: "неизвестная ошибка"}"
            }
        }
        return Result.failure(
            IllegalStateException(
                buildString {
                    append("Не удалось подготовить BLE-измерение для \"")
                    append(screen.metric.groupName)
                    append("\".")
                    // If drivers a and b fail with x and y, the message ends with " Проверенные
                    // драйверы: a: x; b: y".
                    if (failures.isNotEmpty()) {
                        append(" Проверенные драйверы: ")
                        append(failures.joinToString("; "))
                    }
                }
            )
        )
    }
}
