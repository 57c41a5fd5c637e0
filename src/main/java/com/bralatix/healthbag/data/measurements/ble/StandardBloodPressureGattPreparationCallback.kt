/*
 * Drives one blood-pressure connection from link-up to a single reading. A successful connect
 * starts service discovery. Discovery checks for the Blood Pressure service and its measurement
 * characteristic, and only then is a PreparedBloodPressureSession handed out through
 * sessionDeferred. The callback and that session share the same AtomicBoolean and AtomicReference
 * objects, so any value set through them, including by the session, is what the notification and
 * error handlers here read. Events are expected in that order: notifications are parsed only after
 * captureStarted is true, and every failure path reports an ERROR or DISCONNECTED status and
 * passes the gatt to driver.safelyCloseGatt.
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
 * GATT callback that turns connection, discovery and notification events into deferred results.
 * Failures before capture starts complete failureDeferred; after that they complete the current
 * capture failure deferred.
 */
class StandardBloodPressureGattPreparationCallback(
    private val screen: MeasurementScreenDto,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val driver: StandardBloodPressureBleDriver,
    private val sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    private val failureDeferred: CompletableDeferred<Throwable>,
    private val measurementDeferredRef: AtomicReference<CompletableDeferred<StandardBloodPressureBleDriver.BleBloodPressureMeasurement>?>,
    private val captureFailureDeferredRef: AtomicReference<CompletableDeferred<Throwable>?>,
    private val captureStarted: AtomicBoolean,
    private val measurementCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
) : BluetoothGattCallback() {
    /**
     * Reports progress through onStatus and settles either failureDeferred or the capture failure
     * deferred, chosen by captureStarted at the moment the event arrives.
     */
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(
        gatt: BluetoothGatt,
        status: Int,
        newState: Int,
    ) {
        // Any non-success status is treated as an error, whatever newState says.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Built once so the same text, including the numeric status, appears in the status
            // detail and in the exception; orEmpty only satisfies the nullable message type, since
            // this message is always set.
            val error = IllegalStateException("Не удалось подключиться к тонометру: status=$status")
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.ERROR,
                    title = "Ошибка подключения",
                    detail = error.message.orEmpty(),
                ),
            )
            // Once capture has started, the error goes to the capture's deferred. If that
            // reference is null, no deferred is completed, but the status is still reported and
            // the gatt is still closed.
            if (captureStarted.get()) {
                captureFailureDeferredRef.get()?.complete(error)
            } else {
                // CompletableDeferred.complete returns false and changes nothing when the deferred
                // already holds a result, so a later error cannot overwrite an earlier one.
                failureDeferred.complete(error)
            }
            // Runs after the deferred is settled; every failure branch in this class ends with
            // this same close call.
            driver.safelyCloseGatt(gatt)
            return
        }
        // Only connected and disconnected are handled; other states such as connecting or
        // disconnecting change nothing.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.DISCOVERING_SERVICES,
                        title = "Соединение установлено",
                        detail = "Проверяем сервисы устройства",
                    ),
                )
                // The result arrives in onServicesDiscovered; nothing else advances the flow here.
                gatt.discoverServices()
            }
            // The message depends on whether the link dropped during a measurement or while
            // preparing.
            BluetoothProfile.STATE_DISCONNECTED -> {
                // Example: if the link drops after captureStarted became true, the
                // during-measurement text is used and the capture failure deferred receives it; if
                // it drops while still preparing, failureDeferred receives the connection-lost
                // text.
                val error =
                    IllegalStateException(
                        if (captureStarted.get()) {
                            "Устройство отключилось во время измерения."
                        } else {
                            "Соединение потеряно."
                        },
                    )
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.DISCONNECTED,
                        title = "Соединение потеряно",
                        detail = error.message.orEmpty(),
                    ),
                )
                // captureStarted is read again here instead of reusing the read made for the
                // message, so the message and the deferred that receives it come from separate
                // reads.
                if (captureStarted.get()) {
                    captureFailureDeferredRef.get()?.complete(error)
                } else {
                    failureDeferred.complete(error)
                }
                // A disconnect always ends with a close, even though it arrived with a success
                // status.
                driver.safelyCloseGatt(gatt)
            }
        }
    }
    /**
     * Checks run in a fixed order: status, then service, then characteristic. The first check that
     * fails reports its own title, completes failureDeferred and returns, so a session is created
     * only when all three pass.
     */
    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(
        gatt: BluetoothGatt,
        status: Int,
    ) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            val error = IllegalStateException("Не удалось обнаружить BLE services.")
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.ERROR,
                    title = "Ошибка проверки сервисов",
                    detail = error.message.orEmpty(),
                ),
            )
            // Discovery errors always complete failureDeferred, whatever captureStarted holds.
            failureDeferred.complete(error)
            driver.safelyCloseGatt(gatt)
            return
        }
        // BluetoothGatt.getService returns null when the discovered services do not include this
        // UUID, which is the case handled just below.
        val service = gatt.getService(StandardBloodPressureBleDriver.BLOOD_PRESSURE_SERVICE_UUID)
        if (service == null) {
            val error = IllegalStateException("На выбранном устройстве не найден стандартный Blood Pressure service (0x1810).")
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.ERROR,
                    title = "Сервис не найден",
                    detail = error.message.orEmpty(),
                ),
            )
            failureDeferred.complete(error)
            driver.safelyCloseGatt(gatt)
            return
        }
        // Looked up only inside the service found above, so a characteristic with this UUID under
        // any other service is not found.
        val characteristic = service.getCharacteristic(StandardBloodPressureBleDriver.BLOOD_PRESSURE_MEASUREMENT_UUID)
        if (characteristic == null) {
            val error = IllegalStateException("На выбранном устройстве не найден Blood Pressure Measurement characteristic (0x2A35).")
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.ERROR,
                    title = "Характеристика не найдена",
                    detail = error.message.orEmpty(),
                ),
            )
            failureDeferred.complete(error)
            driver.safelyCloseGatt(gatt)
            return
        }
        // Stored in the shared reference before the session is completed, so the session can read
        // the characteristic.
        measurementCharacteristic.set(characteristic)
        // A deferred completes only once, so a repeated discovery only refreshes the stored
        // characteristic and does not report READY again.
        if (!sessionDeferred.isCompleted) {
            // Reported only on the first successful discovery, in the same branch that completes
            // the session.
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.READY,
                    title = "Устройство готово",
                    detail = "Нажми «Далее», чтобы начать измерение",
                ),
            )
            // The session receives the same gatt and the same shared atomics, not copies of their
            // values. Setting captureStarted or replacing the capture deferreds through the
            // session therefore changes how this callback handles later notifications and errors.
            sessionDeferred.complete(
                PreparedBloodPressureSession(
                    driver = driver,
                    measurementDeferredRef = measurementDeferredRef,
                    captureFailureDeferredRef = captureFailureDeferredRef,
                    captureStarted = captureStarted,
                    gatt = gatt,
                    measurementCharacteristic = measurementCharacteristic,
                    screen = screen,
                ),
            )
        }
    }
    /**
     * Uses the older overload, which reads the payload from characteristic.value instead of taking
     * it as a parameter.
     */
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        // Notifications that arrive before capture starts are dropped, not buffered.
        if (!captureStarted.get()) return
        // Notifications from any other characteristic on the same connection are ignored, and the
        // gatt stays open.
        if (characteristic.uuid != StandardBloodPressureBleDriver.BLOOD_PRESSURE_MEASUREMENT_UUID) return

        // A null value is parsed as an empty array, so it fails through the catch branch.
        val value = characteristic.value ?: byteArrayOf()
        try {
            // Passes the raw bytes and the connected device to the driver's parser; any exception
            // it throws lands in the catch below.
            val measurement = driver.parseBloodPressureMeasurement(value, gatt.device)
            // Only the first reading completes the deferred. The gatt is then closed, so each
            // capture yields one measurement.
            measurementDeferredRef.get()?.takeIf { !it.isCompleted }?.complete(measurement)
            // The close happens even when the measurement reference is null or its deferred was
            // already completed.
            driver.safelyCloseGatt(gatt)
        } catch (t: Throwable) {
            // Parse errors are rewrapped as IllegalStateException, keeping the original message or
            // using a fallback when it is null.
            captureFailureDeferredRef.get()?.takeIf { !it.isCompleted }?.complete(
                IllegalStateException(t.message ?: "Не удалось распарсить данные тонометра."),
            )
            // A failure also closes the connection, so a malformed first packet ends the capture
            // instead of waiting for another notification.
            driver.safelyCloseGatt(gatt)
        }
    }
    /**
     * A successful write does nothing, so a completed subscription neither reports a status nor
     * completes any deferred.
     */
    @SuppressLint("MissingPermission")
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        // A failed descriptor write is reported only while capture is running. During preparation
        // it is ignored.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (captureStarted.get()) {
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.ERROR,
                        title = "Ошибка запуска измерения",
                        detail = "Подписка на измерения не удалась.",
                    ),
                )
                captureFailureDeferredRef.get()?.takeIf { !it.isCompleted }?.complete(
                    IllegalStateException("Подписка на измерения не удалась."),
                )
                driver.safelyCloseGatt(gatt)
            }
            return
        }
    }
}
