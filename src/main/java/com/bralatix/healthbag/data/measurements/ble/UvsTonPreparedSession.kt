/*
 * Wraps one prepared BLE connection so a caller can capture a single measurement and later close
 * it. Capture puts fresh completion handles into references it shares with the driver, turns on
 * measurement indications, then waits up to 45 seconds for either a measurement or a failure. A
 * measurement is turned into a draft.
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

internal class UvsTonPreparedSession(
    private val measurementDeferredRef: AtomicReference<CompletableDeferred<UvsTonBleDriver.UvsTonMeasurement>?>,
    private val captureFailureDeferredRef: AtomicReference<CompletableDeferred<Throwable>?>,
    private val captureStarted: AtomicBoolean,
    private val driver: UvsTonBleDriver,
    private val gatt: BluetoothGatt,
    private val finalMeasurement: AtomicReference<BluetoothGattCharacteristic?>,
    private val screen: MeasurementScreenDto,
) : PreparedMeasurementSession {
    override suspend fun capture(): Result<CapturedMeasurementDraft> {
        return runCatching {
            val deferred = CompletableDeferred<UvsTonBleDriver.UvsTonMeasurement>()
            val captureFailure = CompletableDeferred<Throwable>()
            // Each call replaces the shared handles, and both are stored before the flag is set,
            // so once captureStarted reads true the references already hold this call's handles.
            measurementDeferredRef.set(deferred)
            captureFailureDeferredRef.set(captureFailure)
            captureStarted.set(true)
            // If the characteristic is missing, the capture fails with an exception that
            // runCatching turns into a failed Result.
            val characteristic = finalMeasurement.get()
                ?: throw UninitializedPropertyAccessException("lateinit property finalMeasurement has not been initialized")
            driver.enableMeasurementIndication(gatt, characteristic, captureFailure)
            // Wait for either a measurement or a reported capture failure, whichever comes first.
            val measurement = withTimeout(45_000L) {
                select<UvsTonBleDriver.UvsTonMeasurement> {
                    deferred.onAwait { it }
                    captureFailure.onAwait { throw it }
                }
            }
            driver.buildDraft(screen, measurement)
        }
    }

    override fun close() {
        driver.safelyCloseGatt(gatt)
    }
}
