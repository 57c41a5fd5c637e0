/*
 * Captures one blood pressure reading over an already connected GATT link, using atomic holders it
 * shares with whoever created it. capture puts fresh deferreds into those holders and raises the
 * started flag. It then enables indications on the stored measurement characteristic and races a
 * measurement against a failure, with a time limit. The winning measurement becomes a draft, and
 * close hands the GATT to the driver.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.bralatix.healthbag.data.measurements.CapturedMeasurementDraft
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout

internal class PreparedBloodPressureSession(
    private val driver: StandardBloodPressureBleDriver,
    private val gatt: BluetoothGatt,
    private val screen: MeasurementScreenDto,
    private val captureStarted: AtomicBoolean,
    private val captureFailureDeferredRef: AtomicReference<CompletableDeferred<Throwable>?>,
    private val measurementDeferredRef: AtomicReference<CompletableDeferred<StandardBloodPressureBleDriver.BleBloodPressureMeasurement>?>,
    private val measurementCharacteristic: AtomicReference<BluetoothGattCharacteristic?>
) : PreparedMeasurementSession {
    override suspend fun capture(): Result<CapturedMeasurementDraft> =
        runCatching {
            val measurementDeferred = CompletableDeferred<StandardBloodPressureBleDriver.BleBloodPressureMeasurement>()
            val captureFailureDeferred = CompletableDeferred<Throwable>()
            // The new deferreds are stored before captureStarted is set, so any reader that sees
            // the flag finds this capture's deferreds, not ones left from an earlier capture.
            measurementDeferredRef.set(measurementDeferred)
            captureFailureDeferredRef.set(captureFailureDeferred)
            captureStarted.set(true)
            // A null characteristic throws here, and runCatching turns that into a failed Result.
            driver.enableMeasurementIndication(
                gatt = gatt,
                characteristic = measurementCharacteristic.get()
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property measurementCharacteristic has not been initialized"
                    ),
                failureDeferred = captureFailureDeferred
            )
            // If neither deferred completes within 45,000 ms, withTimeout throws, and runCatching
            // returns that as a failure.
            val measurement = withTimeout(45_000L) {
                // Whichever completes first wins: a measurement result or a capture failure
                select<StandardBloodPressureBleDriver.BleBloodPressureMeasurement> {
                    measurementDeferred.onAwait { it }
                    // A completed failure deferred rethrows its Throwable, so capture returns
                    // Result.failure carrying it.
                    captureFailureDeferred.onAwait { throw it }
                }
            }
            driver.buildDraft(screen, measurement)
        }

    override fun close() {
        driver.safelyCloseGatt(gatt)
    }
}
