/*
 * Scans BLE results for a UVS01-TON tonometer and hands the first match to the driver, which
 * connects over GATT and prepares a measurement session. A result matches by the preferred address
 * when one is given, otherwise by the model string in the device name or the advertised
 * scan-record name. Batch results are reduced to one match and sent through onScanResult, so a
 * single path decides and connects. Scan failures complete failureDeferred unless it is already
 * completed.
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
internal class UvsTonScanCallback(
    private val preferredAddress: String?,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val driver: UvsTonBleDriver,
    private val context: Context,
    private val screen: MeasurementScreenDto,
    private val sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    private val failureDeferred: CompletableDeferred<Throwable>,
) : ScanCallback() {
    /**
     * Set once on the first match and never reset, so later results, including ones already
     * queued, are ignored and the driver is asked to connect only once per instance.
     */
    private var connected = false

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (connected) return
        val device = result.device ?: return
        val address = device.address ?: return
        // A missing name becomes an empty string, so an unnamed device can still match through its
        // advertised name or its address.
        val name = device.name.orEmpty().trim()
        val advertisedName = result.scanRecord?.deviceName.orEmpty().trim()
        // A known address wins; otherwise match the tonometer by its model name.
        val matches = if (!preferredAddress.isNullOrBlank()) {
            address.equals(preferredAddress, ignoreCase = true)
        } else {
            name.contains("UVS01-TON", ignoreCase = true) ||
                advertisedName.contains("UVS01-TON", ignoreCase = true)
        }
        if (!matches) return
        // Set before the status update and connect call, so results arriving while connecting are
        // dropped by the early return.
        connected = true
        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.CONNECTING,
                title = "Устройство найдено",
                detail = "Подключаемся к тонометру",
            ),
        )
        // Both deferreds are passed on; this class itself completes only failureDeferred, and only
        // when the scan fails.
        driver.connectGattForPreparation(
            context = context,
            device = device,
            screen = screen,
            completion = sessionDeferred,
            failure = failureDeferred,
            onStatus = onStatus,
        )
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        // Only the first matching result in the batch is used; any further matches are dropped.
        val match = if (!preferredAddress.isNullOrBlank()) {
            results.firstOrNull { it.device?.address.equals(preferredAddress, ignoreCase = true) }
        } else {
            results.firstOrNull {
                val name = it.device?.name.orEmpty()
                val advertisedName = it.scanRecord?.deviceName.orEmpty()
                name.contains("UVS01-TON", ignoreCase = true) || advertisedName.contains("UVS01-TON", ignoreCase = true)
            }
        }
        if (match != null) {
            // Routed through onScanResult so batch matches get the same connected check, status
            // update and connect call.
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, match)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        // The guard keeps an earlier failure instead of overwriting it.
        if (!failureDeferred.isCompleted) {
            failureDeferred.complete(
                IllegalStateException("BLE scan failed: errorCode=$errorCode"),
            )
        }
    }
}
