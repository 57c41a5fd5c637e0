/*
 * Runs one blood-pressure capture over an already open GATT connection and turns the reading into
 * a draft. The session shares state with its creator through atomic references passed in at
 * construction. capture() installs fresh deferreds in those references and enables notifications.
 * It then waits for readiness or a failure, sends the local time, and hands off to
 * measureLepuWithPoller until a measurement arrives. A timeout while polling saves the session
 * dump and reports an error status before the capture fails.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context

import com.bralatix.healthbag.data.measurements.CapturedMeasurementDraft
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class Bp2aPreparedSession(
    private val driver: LepuBp2aBleDriver,
    private val gatt: BluetoothGatt,
    private val screen: MeasurementScreenDto,
    private val context: Context,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val dump: BleSessionDump,
    private val writeCounter: AtomicInteger,
    private val measurementDeferredRef: AtomicReference<CompletableDeferred<LepuBp2aBleDriver.LepuBp2aMeasurement>?>,
    private val captureFailureDeferredRef: AtomicReference<CompletableDeferred<Throwable>?>,
    private val notifyReadyDeferredRef: AtomicReference<CompletableDeferred<Unit>?>,
    private val captureStarted: AtomicBoolean,
    private val writeCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val notifyCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
) : PreparedMeasurementSession {
    /**
     * runCatching catches every throwable raised below, including the five-second readiness
     * timeout and rethrown failures, so callers receive a failed Result instead of an exception.
     */
    override suspend fun capture(): Result<CapturedMeasurementDraft> = runCatching {
        withContext(Dispatchers.IO) {
            val measurementDeferred = CompletableDeferred<LepuBp2aBleDriver.LepuBp2aMeasurement>()
            val captureFailure = CompletableDeferred<Throwable>()
            val notifyReady = CompletableDeferred<Unit>()
            // The new deferreds go into the shared references before notifications are enabled, so
            // anything that completes them through those references targets this capture.
            measurementDeferredRef.set(measurementDeferred)
            captureFailureDeferredRef.set(captureFailure)
            notifyReadyDeferredRef.set(notifyReady)
            captureStarted.set(true)
            // A missing characteristic throws at this point, before any waiting starts.
            driver.enableLepuNotifications(
                gatt = gatt,
                characteristic = notifyCharacteristic.get()
                    ?: throw UninitializedPropertyAccessException("lateinit property notifyCharacteristic has not been initialized"),
                failure = captureFailure,
            )
            // Wait until notifications are enabled, failing early on a reported capture error.
            withTimeout(5_000L) {
                // select resumes on whichever deferred completes first; a completed failure is
                // rethrown here and ends the capture.
                select<Unit> {
                    notifyReady.onAwait { }
                    captureFailure.onAwait { throw it }
                }
            }
            // This status is sent only after notifications are ready, while the monitor is still
            // expected to start its own measurement.
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.CONNECTING,
                    title = "Ожидаем данные BP2A",
                    detail = "Запусти измерение на тонометре. Если данных нет, включи режим Bluetooth двумя кнопками и повтори подключение.",
                ),
            )
            // Send the local time to the monitor.
            driver.writeLepuCommand(
                gatt = gatt,
                characteristic = writeCharacteristic.get()
                    ?: throw UninitializedPropertyAccessException("lateinit property writeCharacteristic has not been initialized"),
                counter = writeCounter,
                commandId = LepuBleProtocol.COMMAND_SET_TIME,
                payload = LepuBleProtocol.buildLocalTimePayload(),
                dump = dump,
            )
            // coroutineScope keeps any coroutines started by the poller as children, so they
            // finish or are cancelled before this value is returned.
            val measurement = try {
                coroutineScope {
                    measureLepuWithPoller(
                        measurementDeferred = measurementDeferred,
                        captureFailure = captureFailure,
                        driver = driver,
                        gatt = gatt,
                        writeCharacteristic = writeCharacteristic,
                        writeCounter = writeCounter,
                        dump = dump,
                    )
                }
            } catch (error: TimeoutCancellationException) {
                // The dump is saved before the message is built because the message takes the
                // saved path.
                val dumpPath = dump.persist(context, "bp2a-capture")
                val message = driver.buildNoRealtimeTimeoutMessage(dump, dumpPath)
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.ERROR,
                        title = "Нет данных от тонометра",
                        detail = message,
                    ),
                )
                // Rethrowing as IllegalStateException keeps the timeout as the cause. It also
                // stops the timeout from reading as plain cancellation of the caller.
                throw IllegalStateException(message, error)
            }
            // Only a measurement that completed successfully reaches the draft builder.
            driver.buildDraft(screen, measurement)
        }
    }

    /**
     * close only releases the GATT link through the driver; it does not reset the shared
     * references.
     */
    override fun close() {
        driver.safelyCloseGatt(gatt)
    }
}
