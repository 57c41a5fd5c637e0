/*
 * Runs one ER2 measurement. It starts a child coroutine that keeps writing the real-time data
 * command, then waits up to 90 seconds on the shared measurement and failure deferreds. The poller
 * and the awaiter read the same two deferreds, so completing either one from outside both stops
 * the polling and ends the wait. On timeout it saves the session dump, reports an ERROR status
 * with debug values and any captured waveform, and throws. The write job is cancelled on every
 * exit path.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import com.bralatix.healthbag.data.measurements.MeasurementLiveWaveform
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class Er2MeasurementWithTimeout(
    private val dump: BleSessionDump,
    private val context: Context,
    private val driver: LepuEr2BleDriver,
    private val captureAccumulator: LepuEr2BleDriver.Er2CaptureAccumulator,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val measurementDeferred: CompletableDeferred<LepuEr2BleDriver.LepuEr2Measurement>,
    private val captureFailure: CompletableDeferred<Throwable>,
    private val gatt: BluetoothGatt,
    private val writeCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val writeCounter: AtomicInteger,
) {
    /**
     * coroutineScope makes the write job a child, so a failure in the poller, such as a missing
     * write characteristic, cancels the wait and comes out of run.
     */
    suspend fun run(): LepuEr2BleDriver.LepuEr2Measurement = coroutineScope {
        val writeJob =
            launch {
                with(
                    Er2WritePoller(
                        measurementDeferred = measurementDeferred,
                        captureFailure = captureFailure,
                        driver = driver,
                        gatt = gatt,
                        writeCharacteristic = writeCharacteristic,
                        writeCounter = writeCounter,
                        dump = dump,
                    ),
                ) {
                    this@launch.pollWrites()
                }
            }
        try {
            try {
                val result =
                    withTimeout(90_000L) {
                        Er2MeasurementAwaiter(
                            measurementDeferred = measurementDeferred,
                            captureFailure = captureFailure,
                        ).await()
                    }
                result
            } catch (e: TimeoutCancellationException) {
                val dumpPath = dump.persist(context, "er2-capture-timeout")
                val message = driver.er2TimeoutMessage(dump, dumpPath, captureAccumulator)
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.ERROR,
                        title = "ER2-S не прислал результат",
                        detail = message,
                        liveValues = driver.er2DebugLiveValues(dump, captureAccumulator),
                        liveWaveform =
                            MeasurementLiveWaveform(
                                label = "ЭКГ",
                                samples = captureAccumulator.liveSamples(),
                                sampleRateHz = 125,
                                totalSamples = captureAccumulator.samples.size,
                            ).takeIf { captureAccumulator.liveSamples().size >= 2 },
                    ),
                )
                // The timeout is wrapped because TimeoutCancellationException is a
                // CancellationException, and callers could treat it as plain cancellation.
                throw IllegalStateException(message, e)
            }
        } finally {
            // On timeout neither deferred has completed, so the poller loop would never end and
            // coroutineScope would wait forever without this cancel.
            writeJob.cancel()
        }
    }
}
