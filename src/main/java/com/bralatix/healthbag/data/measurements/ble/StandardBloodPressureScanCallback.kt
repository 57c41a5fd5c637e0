/*
 * Picks one advertising device from BLE scan results and starts GATT preparation for it. Single
 * results and batches both end in onScanResult, which applies the address filter, marks the
 * callback as connected, reports CONNECTING and calls driver.connectGattForPreparation with the
 * sessionDeferred and failureDeferred it was given. After that one hand-off, all further results
 * are ignored. A scan failure completes failureDeferred.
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
internal class StandardBloodPressureScanCallback(
    private val preferredAddress: String?,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val driver: StandardBloodPressureBleDriver,
    private val context: Context,
    private val screen: MeasurementScreenDto,
    private val sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    private val failureDeferred: CompletableDeferred<Throwable>,
) : ScanCallback() {
    /**
     * Stays true after the first accepted device, so repeated or batched results never open a
     * second GATT connection.
     */
    private var connected = false

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (connected) return
        val device = result.device ?: return
        // A result whose device has a null or blank address is skipped, and later results are
        // still considered, because connected stays false.
        val address = device.address?.takeIf(String::isNotBlank) ?: return
        // With no preferred address, the first device with a non-blank address is accepted.
        if (
            !preferredAddress.isNullOrBlank() &&
            !address.equals(preferredAddress, ignoreCase = true)
        ) {
            // The comparison ignores case, so a preferred address given in lower case matches the
            // same address reported in upper case.
            return
        }
        // Set before reporting status and connecting, so results that arrive meanwhile are
        // ignored.
        connected = true
        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.CONNECTING,
                title = "Устройство найдено",
                detail = "Подключаемся к тонометру",
            ),
        )
        // The deferreds are passed on unchanged, so whoever waits on them for this scan gets the
        // outcome of the connection started here.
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
        val matched =
            if (!preferredAddress.isNullOrBlank()) {
                results.firstOrNull {
                    val addr = it.device?.address
                    // A null address never matches, since preferredAddress is non-blank in this
                    // branch.
                    addr.equals(preferredAddress, ignoreCase = true)
                }
            } else {
                // Without a preferred address, only the first result of the batch is forwarded and
                // the rest are not examined.
                results.firstOrNull()
            }
        if (matched != null) {
            // Goes through onScanResult so the connected guard and address checks still apply.
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, matched)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        // Only the first failure is kept; a later error code does not replace it.
        if (!failureDeferred.isCompleted) {
            failureDeferred.complete(IllegalStateException("BLE scan failed: errorCode=$errorCode"))
        }
    }
}
