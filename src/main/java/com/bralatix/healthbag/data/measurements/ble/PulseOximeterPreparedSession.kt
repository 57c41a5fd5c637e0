/*
 * Runs one pulse oximeter reading over a connected GATT link and turns it into a measurement
 * draft. capture publishes fresh deferreds and an accumulator into atomic references it shares
 * with its creator, then sets the started flag. It then has the driver enable updates or read the
 * characteristic, and waits up to 45 seconds for either deferred to complete. Finally it hands the
 * result to the driver's draft builder, and close releases the GATT.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import com.bralatix.healthbag.data.measurements.CapturedMeasurementDraft
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession
import com.bralatix.healthbag.data.measurements.ble.StandardPulseOximeterBleDriver.BlePulseOximeterMeasurement
import com.bralatix.healthbag.data.measurements.ble.StandardPulseOximeterBleDriver.PulseOximeterCaptureAccumulator

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout

internal class PulseOximeterPreparedSession(
    private val measurementDeferredRef: AtomicReference<CompletableDeferred<BlePulseOximeterMeasurement>?>,
    private val captureFailureDeferredRef: AtomicReference<CompletableDeferred<Throwable>?>,
    private val captureAccumulatorRef: AtomicReference<PulseOximeterCaptureAccumulator?>,
    private val captureStarted: AtomicBoolean,
    private val driver: StandardPulseOximeterBleDriver,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val gatt: BluetoothGatt,
    private val measurementCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val screen: MeasurementScreenDto
) : PreparedMeasurementSession {
    /**
     * Any exception, such as the missing characteristic, the timeout or a reported failure, comes
     * back as a failed Result instead of being thrown to the caller.
     */
    override suspend fun capture(): Result<CapturedMeasurementDraft> = runCatching {
        val deferred = CompletableDeferred<BlePulseOximeterMeasurement>()
        val failureDeferred = CompletableDeferred<Throwable>()
        // The accumulator is created with the current wall-clock time in milliseconds.
        val accumulator = PulseOximeterCaptureAccumulator(System.currentTimeMillis())
        measurementDeferredRef.set(deferred)
        captureFailureDeferredRef.set(failureDeferred)
        captureAccumulatorRef.set(accumulator)
        // References are set before the flag, so code that sees captureStarted as true also finds
        // this capture's deferreds and accumulator.
        captureStarted.set(true)
        driver.reportLiveMeasurementStatus(accumulator, null, onStatus)
        driver.enableUpdatesOrRead(
            gatt,
            measurementCharacteristic.get()
                ?: throw UninitializedPropertyAccessException("lateinit property measurementCharacteristic has not been initialized"),
            failureDeferred
        )
        val measurement = try {
            // 45 000 ms matches the 45 seconds named in the message below.
            withTimeout(45_000L) {
                // Either a stable measurement or a reported capture failure ends the wait.
                select<BlePulseOximeterMeasurement> {
                    deferred.onAwait { it }
                    // A failure completes this deferred with a Throwable, which is rethrown so
                    // runCatching returns it.
                    failureDeferred.onAwait { throw it }
                }
            }
        } catch (error: TimeoutCancellationException) {
            // The timeout is rewrapped as IllegalStateException with a user-facing message, and
            // the original exception is kept as its cause.
            throw IllegalStateException(
                "Пульсоксиметр подключился, но за 45 секунд не прислал стабильные показания SpO₂ и пульса. " +
                    "Проверь, что палец плотно вставлен, рука не двигается, и повтори измерение.",
                error
            )
        }
        driver.buildDraft(screen, measurement)
    }

    /**
     * Only the GATT is closed here, and the shared references keep their values.
     */
    override fun close() {
        driver.safelyCloseGatt(gatt)
    }

}
