/*
 * Handles the GATT callbacks for one pulse oximeter connection. A successful connect starts
 * discovery, and discovery asks the driver for the measurement characteristic, stores it, and
 * hands out a PulseOximeterPreparedSession. That session shares this callback's references and
 * flag. During capture, notified and read values go to driver.handleCharacteristicValue together
 * with whatever deferreds and accumulator the references hold at that moment. Every error path
 * sends a status through onStatus, completes at most one deferred that is still open, and closes
 * the GATT through the driver.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile

import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred

/**
 * Callback for one connection attempt. Failures before captureStarted is set go to
 * failureDeferred; failures after it go to the capture deferred in captureFailureDeferredRef.
 * sessionDeferred completes once the measurement characteristic is found.
 */
@SuppressLint("MissingPermission")
internal class PulseOximeterGattPreparationCallback(
    private val driver: StandardPulseOximeterBleDriver,
    private val captureStarted: AtomicBoolean,
    private val sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    private val failureDeferred: CompletableDeferred<Throwable>,
    private val captureFailureDeferredRef: AtomicReference<CompletableDeferred<Throwable>?>,
    private val measurementDeferredRef: AtomicReference<CompletableDeferred<StandardPulseOximeterBleDriver.BlePulseOximeterMeasurement>?>,
    private val captureAccumulatorRef: AtomicReference<StandardPulseOximeterBleDriver.PulseOximeterCaptureAccumulator?>,
    private val measurementCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val screen: MeasurementScreenDto,
) : BluetoothGattCallback() {
    /**
     * Connection errors check captureStarted, because the link can fail while a capture is running
     * as well as during preparation.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Any non-success status counts as a failure, whatever newState says, and the GATT is
        // closed.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // The raw status value goes into both the status detail and the exception message.
            val message = "Не удалось подключиться к пульсоксиметру: status=$status"
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.ERROR,
                    title = "Ошибка подключения",
                    detail = message,
                ),
            )
            // Routes the error to whichever phase is running: the capture deferred once capture
            // has started, otherwise the preparation one. If no capture deferred is set yet,
            // nothing is completed here.
            if (captureStarted.get()) {
                // Only the first failure is kept, so a later callback cannot overwrite the
                // reported cause.
                captureFailureDeferredRef.get()
                    ?.takeIf { !it.isCompleted }
                    ?.complete(IllegalStateException(message))
            } else if (!failureDeferred.isCompleted) {
                failureDeferred.complete(IllegalStateException(message))
            }
            // The GATT is closed after the status is sent and the deferred completed. The method
            // then returns, so newState is never examined.
            driver.safelyCloseGatt(gatt)
            return
        }

        // Only connected and disconnected states are handled; connecting and disconnecting pass
        // without action.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.DISCOVERING_SERVICES,
                        title = "Соединение установлено",
                        detail = "Проверяем сервисы устройства",
                    ),
                )
                // Discovery is started only after the link is up. Its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices()
            }

            // A disconnect is treated like an error: the waiting deferred fails and the GATT is
            // closed. The message depends on whether capture had begun.
            BluetoothProfile.STATE_DISCONNECTED -> {
                // Example: if the link drops after sessionDeferred has completed but before
                // capture began, captureStarted is false. failureDeferred is then completed if
                // still open, and the session's GATT is closed.
                val message = if (captureStarted.get()) {
                    "Пульсоксиметр отключился во время измерения."
                } else {
                    "Соединение потеряно."
                }
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.DISCONNECTED,
                        title = "Соединение потеряно",
                        detail = message,
                    ),
                )
                // With captureStarted set and captureFailureDeferredRef empty, no deferred is
                // completed, but the GATT is still closed.
                if (captureStarted.get()) {
                    captureFailureDeferredRef.get()
                        ?.takeIf { !it.isCompleted }
                        ?.complete(IllegalStateException(message))
                } else if (!failureDeferred.isCompleted) {
                    failureDeferred.complete(IllegalStateException(message))
                }
                driver.safelyCloseGatt(gatt)
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // A discovery failure sends ERROR first, then fails the preparation and closes the GATT,
        // leaving sessionDeferred uncompleted.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            val message = "Не удалось обнаружить BLE services пульсоксиметра."
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.ERROR,
                    title = "Ошибка проверки сервисов",
                    detail = message,
                ),
            )
            // Discovery runs before capture, so only the preparation deferred is failed here.
            if (!failureDeferred.isCompleted) {
                // Completed only if still open, so an earlier connection error stays the reported
                // cause.
                failureDeferred.complete(IllegalStateException(message))
            }
            driver.safelyCloseGatt(gatt)
            return
        }

        // The driver picks the characteristic from the discovered services. A null result ends
        // preparation in the same way as a failed discovery.
        val characteristic = driver.findPulseOximeterMeasurementCharacteristic(gatt)
        if (characteristic == null) {
            val message = "На выбранном устройстве не найдены характеристики SpO₂/пульса."
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.ERROR,
                    title = "Характеристика не найдена",
                    detail = message,
                ),
            )
            if (!failureDeferred.isCompleted) {
                failureDeferred.complete(IllegalStateException(message))
            }
            driver.safelyCloseGatt(gatt)
            return
        }

        // The characteristic is stored before the session is completed, so the session reads it
        // through the shared reference.
        measurementCharacteristic.set(characteristic)
        // Keeps READY and the session to a single emission if discovery reports success more than
        // once.
        if (!sessionDeferred.isCompleted) {
            // READY is sent before the session is handed out, so onStatus sees it first.
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.READY,
                    title = "Устройство готово",
                    detail = "Нажми «Далее», чтобы начать измерение",
                ),
            )
            // The session receives the shared references and the captureStarted flag themselves,
            // so whatever it stores in them is what the callbacks below read.
            sessionDeferred.complete(
                PulseOximeterPreparedSession(
                    driver = driver,
                    screen = screen,
                    captureStarted = captureStarted,
                    onStatus = onStatus,
                    measurementDeferredRef = measurementDeferredRef,
                    captureFailureDeferredRef = captureFailureDeferredRef,
                    captureAccumulatorRef = captureAccumulatorRef,
                    gatt = gatt,
                    measurementCharacteristic = measurementCharacteristic,
                ),
            )
        }
    }

    /**
     * Overload used by older Android versions, where the value is read from the characteristic. A
     * null value becomes an empty array.
     */
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        // Notifications that arrive before capture starts are dropped. Callers should expect no
        // buffering.
        if (!captureStarted.get()) return
        // No UUID filter is applied here: every changed characteristic goes to the driver along
        // with the characteristic itself. The three references are read at each call, so the
        // driver may receive null deferreds or a null accumulator.
        driver.handleCharacteristicValue(
            gatt = gatt,
            characteristic = characteristic,
            raw = characteristic.value ?: ByteArray(0),
            measurementDeferred = measurementDeferredRef.get(),
            failureDeferred = captureFailureDeferredRef.get(),
            accumulator = captureAccumulatorRef.get(),
            onStatus = onStatus,
        )
    }

    /**
     * On this path the value arrives as a parameter, so there is no null fallback; otherwise it
     * matches the overload above.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        if (!captureStarted.get()) return
        driver.handleCharacteristicValue(
            gatt = gatt,
            characteristic = characteristic,
            raw = value,
            measurementDeferred = measurementDeferredRef.get(),
            failureDeferred = captureFailureDeferredRef.get(),
            accumulator = captureAccumulatorRef.get(),
            onStatus = onStatus,
        )
    }

    /**
     * Read results feed the same driver path as notifications, so a value read during capture is
     * handled like a notified one.
     */
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        // Read results are ignored before capture starts, including failed reads.
        if (!captureStarted.get()) return
        // A failed read during capture ends the measurement and closes the GATT.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // The failure is reported through onStatus, then the capture deferred is completed,
            // then the GATT is closed. The same message text is used for both.
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.ERROR,
                    title = "Ошибка чтения",
                    detail = "Не удалось прочитать характеристику пульсоксиметра.",
                ),
            )
            captureFailureDeferredRef.get()
                ?.takeIf { !it.isCompleted }
                ?.complete(IllegalStateException("Не удалось прочитать характеристику пульсоксиметра."))
            driver.safelyCloseGatt(gatt)
            return
        }
        // A successful read passes the characteristic's stored value, or an empty array if that
        // value is null.
        driver.handleCharacteristicValue(
            gatt = gatt,
            characteristic = characteristic,
            raw = characteristic.value ?: ByteArray(0),
            measurementDeferred = measurementDeferredRef.get(),
            failureDeferred = captureFailureDeferredRef.get(),
            accumulator = captureAccumulatorRef.get(),
            onStatus = onStatus,
        )
    }

    /**
     * Overload that receives the value directly, used on newer Android versions. It behaves the
     * same as the deprecated one.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        // Same steps as the deprecated read overload, but the value is taken from the parameter.
        if (!captureStarted.get()) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.ERROR,
                    title = "Ошибка чтения",
                    detail = "Не удалось прочитать характеристику пульсоксиметра.",
                ),
            )
            captureFailureDeferredRef.get()
                ?.takeIf { !it.isCompleted }
                ?.complete(IllegalStateException("Не удалось прочитать характеристику пульсоксиметра."))
            driver.safelyCloseGatt(gatt)
            return
        }
        driver.handleCharacteristicValue(
            gatt = gatt,
            characteristic = characteristic,
            raw = value,
            measurementDeferred = measurementDeferredRef.get(),
            failureDeferred = captureFailureDeferredRef.get(),
            accumulator = captureAccumulatorRef.get(),
            onStatus = onStatus,
        )
    }

    /**
     * Any descriptor counts here, not only the client configuration one. A successful write
     * completes nothing, so a successful subscription is not signalled through any deferred.
     */
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        // Descriptor-write failures matter only during capture, since subscribing is part of
        // starting the measurement.
        if (status == BluetoothGatt.GATT_SUCCESS || !captureStarted.get()) return
        onStatus(
            MeasurementConnectionStatus(
                step = MeasurementConnectionStep.ERROR,
                title = "Ошибка запуска измерения",
                detail = "Не удалось подписаться на обновления пульсоксиметра.",
            ),
        )
        // With no capture deferred set, nothing is completed, but the GATT is still closed.
        captureFailureDeferredRef.get()
            ?.takeIf { !it.isCompleted }
            ?.complete(IllegalStateException("Не удалось подписаться на обновления пульсоксиметра."))
        driver.safelyCloseGatt(gatt)
    }
}
