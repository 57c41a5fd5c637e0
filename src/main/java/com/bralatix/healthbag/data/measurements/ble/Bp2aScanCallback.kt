/*
 * Picks one BLE scan result as the BP2A to connect to. A result matches a preferred address when
 * one is given, or the driver's BP2A check otherwise. The first match reports CONNECTING and
 * completes deviceDeferred with the device and its advertised name. A scan failure completes
 * failureDeferred instead, and nothing here stops the scan.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import kotlinx.coroutines.CompletableDeferred

class Bp2aScanCallback(
    private val preferredAddress: String?,
    private val driver: LepuBp2aBleDriver,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val deviceDeferred: CompletableDeferred<Pair<BluetoothDevice, String?>>,
    private val failureDeferred: CompletableDeferred<Throwable>,
) : ScanCallback() {
    /**
     * Set on the first accepted result, so the status update and deviceDeferred completion happen
     * at most once even if results keep arriving.
     */
    private var connected = false

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (connected) return

        val device = result.device ?: return
        // Results with no device or a blank address are skipped without setting connected, so
        // later results can still be accepted.
        val address = device.address?.takeIf { it.isNotBlank() } ?: return
        // A non-blank preferred address replaces the BP2A heuristic; other devices are ignored.
        if (!preferredAddress.isNullOrBlank()) {
            // The comparison ignores case, so the same address written in lower- or upper-case hex
            // still matches.
            if (!address.equals(preferredAddress, ignoreCase = true)) return
        } else if (!driver.isPotentialBp2a(result)) {
            return
        }

        // Set before the status and the completion, so a result arriving during them returns at
        // the first check.
        connected = true
        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.CONNECTING,
                title = "Устройство найдено",
                detail = "Подготавливаем подключение к BP2A",
            )
        )
        // The advertised name may be null when there is no scan record.
        deviceDeferred.complete(device to result.scanRecord?.deviceName)
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        val selected = if (!preferredAddress.isNullOrBlank()) {
            // A result with a null device yields a null address, and Kotlin's null-safe equals
            // against a non-blank address is false, so that result is skipped.
            results.firstOrNull { scan -> scan.device?.address.equals(preferredAddress, ignoreCase = true) }
        } else {
            results.firstOrNull { scan -> driver.isPotentialBp2a(scan) }
        } ?: return
        // Routes the batch pick back through onScanResult so the same filters and the connected
        // guard apply. Only the first match in a batch is used.
        onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, selected)
    }

    override fun onScanFailed(errorCode: Int) {
        if (!failureDeferred.isCompleted) {
            // Only the first scan failure is kept, and the errorCode is included in the message.
            failureDeferred.complete(IllegalStateException("BLE scan failed: errorCode=$errorCode"))
        }
    }
}
