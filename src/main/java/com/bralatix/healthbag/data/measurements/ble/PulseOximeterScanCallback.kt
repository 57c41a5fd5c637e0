/*
 * Watches BLE scan results until one device matches, then hands that device to the driver, which
 * opens GATT and prepares a measurement session. If a non-blank preferred address is given, a
 * device matches on that address, compared without case. Otherwise the driver's pulse-oximeter
 * check decides. A batch of results is cut to its first match and passed through the single-result
 * path. A scan failure completes the shared failure deferred.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

import kotlinx.coroutines.CompletableDeferred

@SuppressLint("MissingPermission")
internal class PulseOximeterScanCallback(
    private val preferredAddress: String?,
    private val driver: StandardPulseOximeterBleDriver,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val context: Context,
    private val screen: MeasurementScreenDto,
    private val sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    private val failureDeferred: CompletableDeferred<Throwable>,
) : ScanCallback() {
    /**
     * Set before connecting, so later results, including those passed on from batches, never start
     * a second GATT connection.
     */
    private var connected = false

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (connected) return
        val device = result.device ?: return
        // A blank preferred address counts as none, so the driver's check is used instead.
        val matches = if (!preferredAddress.isNullOrBlank()) {
            device.address.equals(preferredAddress, ignoreCase = true)
        } else {
            driver.isPotentialPulseOximeter(result)
        }
        if (!matches) return

        connected = true
        onStatus(
            MeasurementConnectionStatus(MeasurementConnectionStep.CONNECTING, "Устройство найдено", "Подключаемся к пульсоксиметру"),
        )
        driver.connectGattForPreparation(
            context = context,
            device = device,
            screen = screen,
            sessionDeferred = sessionDeferred,
            failureDeferred = failureDeferred,
            onStatus = onStatus,
        )
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        val preferred = if (!preferredAddress.isNullOrBlank()) {
            results.firstOrNull { it.device?.address.equals(preferredAddress, ignoreCase = true) }
        } else {
            results.firstOrNull { driver.isPotentialPulseOximeter(it) }
        }
        preferred?.let { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
    }

    override fun onScanFailed(errorCode: Int) {
        // The first recorded failure is kept; a scan error arriving after it is dropped.
        if (!failureDeferred.isCompleted) {
            failureDeferred.complete(IllegalStateException("BLE scan failed: errorCode=$errorCode"))
        }
    }
}
