/*
 * Turns Android BLE scan callbacks into a one-shot outcome. The first result that matches the
 * preferred address, or that the driver judges a likely ER2 when no address is set, reports a
 * connecting status and completes deviceDeferred. A scan failure completes failureDeferred
 * instead. Batch results are filtered by the same rule and passed through the single-result path,
 * so both routes share the found latch.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import kotlinx.coroutines.CompletableDeferred

internal class Er2ScanCallback(
    private val preferredAddress: String?,
    private val driver: LepuEr2BleDriver,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val deviceDeferred: CompletableDeferred<LepuEr2BleDriver.ScannedEr2Device>,
    private val failureDeferred: CompletableDeferred<Throwable>,
) : ScanCallback() {
    /**
     * Set by the first accepted result, so later callbacks, single or batched, neither repeat the
     * status nor complete deviceDeferred again.
     */
    private var found = false

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (found) return
        val scanned = result.device ?: return
        // A null address becomes empty here, and the blank check below then drops the result.
        val address = scanned.address.orEmpty()
        if (address.isBlank()) return
        // A remembered address wins; otherwise accept anything that looks like an ER2
        val accept =
            if (!preferredAddress.isNullOrBlank()) {
                address.equals(preferredAddress, ignoreCase = true)
            } else {
                driver.isPotentialEr2(result)
            }
        if (!accept) return
        found = true
        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.CONNECTING,
                title = "Устройство найдено",
                detail = "Готовим защищённое соединение с ER2-S",
            ),
        )
        deviceDeferred.complete(
            LepuEr2BleDriver.ScannedEr2Device(
                device = scanned,
                advertisedName = result.scanRecord?.deviceName,
            ),
        )
    }

    /**
     * Only the first match in the batch is forwarded; onScanResult re-applies the rule and the
     * found latch, so a later batch cannot yield a second device.
     */
    override fun onBatchScanResults(results: List<ScanResult>) {
        val match =
            if (!preferredAddress.isNullOrBlank()) {
                results.firstOrNull { it.device?.address.equals(preferredAddress, ignoreCase = true) }
            } else {
                results.firstOrNull { driver.isPotentialEr2(it) }
            }
        if (match != null) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, match)
    }

    override fun onScanFailed(errorCode: Int) {
        // Keeps only the first error code; any later failures are dropped.
        if (!failureDeferred.isCompleted) {
            failureDeferred.complete(IllegalStateException("BLE scan failed: errorCode=$errorCode"))
        }
    }
}
