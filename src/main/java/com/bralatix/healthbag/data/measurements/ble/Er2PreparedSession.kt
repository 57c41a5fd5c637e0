/*
 * Runs one ER2 capture on a GATT connection that is already prepared. It publishes fresh deferreds
 * and an accumulator in the references the driver's callbacks read, then sets captureStarted and
 * enables notifications. After waiting for the subscription, it writes the set-time command, waits
 * for the measurement through Er2MeasurementWithTimeout, and turns the result into a draft. The
 * connection stays open after capture and is released only by close.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context

import com.bralatix.healthbag.data.measurements.CapturedMeasurementDraft
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * State is shared with the driver's GATT callbacks through these references; each capture call
 * replaces their contents.
 */
internal class Er2PreparedSession(
    private val measurementDeferredRef: AtomicReference<CompletableDeferred<LepuEr2BleDriver.LepuEr2Measurement>?>,
    private val captureFailureDeferredRef: AtomicReference<CompletableDeferred<Throwable>?>,
    private val notifyReadyDeferredRef: AtomicReference<CompletableDeferred<Unit>?>,
    private val captureAccumulatorRef: AtomicReference<LepuEr2BleDriver.Er2CaptureAccumulator?>,
    private val captureStarted: AtomicBoolean,
    private val driver: LepuEr2BleDriver,
    private val gatt: BluetoothGatt,
    private val notifyCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val writeCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val writeCounter: AtomicInteger,
    private val dump: BleSessionDump,
    private val screen: MeasurementScreenDto,
    private val context: Context,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
) : PreparedMeasurementSession {
    /**
     * Every failure here, including a missing characteristic or a timeout, comes back as
     * Result.failure instead of being thrown.
     */
    override suspend fun capture(): Result<CapturedMeasurementDraft> = runCatching {
        // The whole body runs on Dispatchers.IO, and runCatching turns whatever it returns or
        // throws into the Result.
        withContext(Dispatchers.IO) {
            // Each capture creates new objects, so a deferred already completed by an earlier
            // capture cannot make this one finish at once.
            val deferred = CompletableDeferred<LepuEr2BleDriver.LepuEr2Measurement>()
            val captureFailure = CompletableDeferred<Throwable>()
            val notifyReady = CompletableDeferred<Unit>()
            val accumulator = LepuEr2BleDriver.Er2CaptureAccumulator()
            // Fresh deferreds and accumulator are published before notifications are enabled, so
            // callbacks fired by enabling reach this capture's objects rather than a previous
            // one's.
            measurementDeferredRef.set(deferred)
            captureFailureDeferredRef.set(captureFailure)
            notifyReadyDeferredRef.set(notifyReady)
            captureAccumulatorRef.set(accumulator)
            // Set after all four references, so anything that checks this flag before reading them
            // finds this capture's objects.
            captureStarted.set(true)
            // If this is null, the throw ends capture as a failed Result while captureStarted
            // stays true.
            val notifyChar = notifyCharacteristic.get()
                ?: throw UninitializedPropertyAccessException("lateinit property notifyCharacteristic has not been initialized")
            // It receives captureFailure, the same deferred that the wait below watches alongside
            // notifyReady.
            driver.enableLepuNotifications(
                gatt,
                notifyChar,
                captureFailure,
            )
            // Notify setup gets at most 5000 ms; the timeout exception, like a throw from
            // captureFailure, ends capture as a failed Result.
            withTimeout(5000L) {
                captureSelect(notifyReady, captureFailure)
            }
            // The write characteristic is checked only after the subscription succeeded, so a
            // missing one fails the capture with notifications already on.
            val writeChar = writeCharacteristic.get()
                ?: throw UninitializedPropertyAccessException("lateinit property writeCharacteristic has not been initialized")
            // The local-time command is written only after notifications are ready, so the
            // device's reply can be received.
            driver.writeLepuCommand(
                gatt = gatt,
                characteristic = writeChar,
                counter = writeCounter,
                commandId = LepuBleProtocol.COMMAND_SET_TIME,
                payload = LepuBleProtocol.buildLocalTimePayload(),
                dump = dump,
            )
            // coroutineScope waits for any coroutines launched in that scope before it returns the
            // measurement.
            val measurement = coroutineScope {
                Er2MeasurementWithTimeout(
                    dump = dump,
                    context = context,
                    driver = driver,
                    captureAccumulator = accumulator,
                    onStatus = onStatus,
                    measurementDeferred = deferred,
                    captureFailure = captureFailure,
                    gatt = gatt,
                    writeCharacteristic = writeCharacteristic,
                    writeCounter = writeCounter,
                ).run()
            }
            // The draft built for this screen becomes the success value of capture.
            driver.buildDraft(screen, measurement)
        }
    }

    /**
     * Capture never releases the GATT connection; only this does.
     */
    override fun close() {
        driver.safelyCloseGatt(gatt)
    }
}
