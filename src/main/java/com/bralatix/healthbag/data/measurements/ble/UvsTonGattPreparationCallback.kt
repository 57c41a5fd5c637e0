/*
 * Carries a UvsTon blood-pressure connection from link-up to one parsed reading. A successful
 * connect starts service discovery. Discovery validates the Blood Pressure service and measurement
 * characteristic, stores the characteristic and the device metadata returned by
 * driver.readMetadata, and then hands out a UvsTonPreparedSession through sessionDeferred. The
 * callback and the session share the same AtomicBoolean and AtomicReference objects, so the
 * captureStarted flag and capture deferred references read here are the ones the session holds.
 * Notifications are parsed with the stored metadata only after captureStarted is true, and every
 * error path reports an ERROR or DISCONNECTED status and passes the gatt to
 * driver.safelyCloseGatt.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile

import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred

/**
 * Turns GATT callbacks into completions of shared deferreds. Failures before captureStarted is set
 * complete failureDeferred; failures after it complete the deferred held in
 * captureFailureDeferredRef. Each deferred is completed only if not already completed, so the
 * first outcome wins.
 */
@Suppress("DEPRECATION")
internal class UvsTonGattPreparationCallback(
    private val onStatus: (com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus) -> Unit,
    private val captureStarted: AtomicBoolean,
    private val captureFailureDeferredRef: AtomicReference<CompletableDeferred<Throwable>?>,
    private val failureDeferred: CompletableDeferred<Throwable>,
    private val driver: UvsTonBleDriver,
    private val finalMeasurement: AtomicReference<BluetoothGattCharacteristic?>,
    private val deviceMetadata: AtomicReference<UvsTonBleDriver.DeviceMetadata?>,
    private val sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    private val measurementDeferredRef: AtomicReference<CompletableDeferred<UvsTonBleDriver.UvsTonMeasurement>?>,
    private val screen: com.bralatix.healthbag.data.measurements.MeasurementScreenDto
) : BluetoothGattCallback() {

    /**
     * Checks status before newState: any non-success status is handled as a failed connection,
     * even if newState reports connected.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Kept as a string so each branch below builds its own IllegalStateException with the
            // same text shown in the status detail.
            val message = "Не удалось подключиться к тонометру: status=$status"
            onStatus(
                com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus(
                    step = com.bralatix.healthbag.data.measurements.MeasurementConnectionStep.ERROR,
                    title = "Ошибка подключения",
                    detail = message
                )
            )
            // A failed connection goes to the capture deferred once a measurement is under way,
            // and to the preparation deferred otherwise.
            if (captureStarted.get()) {
                captureFailureDeferredRef.get()?.takeIf { !it.isCompleted }
                    ?.complete(IllegalStateException(message))
            } else {
                failureDeferred.takeIf { !it.isCompleted }
                    ?.complete(IllegalStateException(message))
            }
            // Closed in both branches, including when captureStarted is true but the capture
            // failure reference is null and nothing gets completed.
            driver.safelyCloseGatt(gatt)
            return
        }

        // States other than connected and disconnected, such as connecting, change nothing.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                onStatus(
                    com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus(
                        step = com.bralatix.healthbag.data.measurements.MeasurementConnectionStep.DISCOVERING_SERVICES,
                        title = "Соединение установлено",
                        detail = "Проверяем сервисы устройства"
                    )
                )
                // The flow continues in onServicesDiscovered, which validates the service and
                // completes sessionDeferred.
                gatt.discoverServices()
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                // captureStarted is read here and again below, so the message and the deferred it
                // completes may reflect different capture states.
                val message = if (captureStarted.get()) {
                    "Устройство отключилось во время измерения."
                } else {
                    "Соединение потеряно."
                }
                onStatus(
                    com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus(
                        step = com.bralatix.healthbag.data.measurements.MeasurementConnectionStep.DISCONNECTED,
                        title = "Соединение потеряно",
                        detail = message
                    )
                )
                if (captureStarted.get()) {
                    captureFailureDeferredRef.get()?.takeIf { !it.isCompleted }
                        ?.complete(IllegalStateException(message))
                } else {
                    failureDeferred.takeIf { !it.isCompleted }
                        ?.complete(IllegalStateException(message))
                }
                // A disconnect always closes the gatt, after the failure has been routed.
                driver.safelyCloseGatt(gatt)
            }
        }
    }

    /**
     * Validation stops at the first failing check: status, then service, then characteristic. Each
     * failure reports its own title, completes failureDeferred and closes the gatt, so nothing is
     * stored and no session is built unless all three pass.
     */
    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            val message = "Не удалось обнаружить BLE services."
            onStatus(
                com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus(
                    step = com.bralatix.healthbag.data.measurements.MeasurementConnectionStep.ERROR,
                    title = "Ошибка проверки сервисов",
                    detail = message
                )
            )
            // Discovery failures always complete failureDeferred, whatever the capture state.
            failureDeferred.takeIf { !it.isCompleted }?.complete(IllegalStateException(message))
            driver.safelyCloseGatt(gatt)
            return
        }

        // getService returns null when discovery did not find this UUID on the device.
        val service = gatt.getService(UvsTonBleDriver.BLOOD_PRESSURE_SERVICE_UUID)
        if (service == null) {
            val message = "На выбранном устройстве не найден Blood Pressure service (0x1810)."
            onStatus(
                com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus(
                    step = com.bralatix.healthbag.data.measurements.MeasurementConnectionStep.ERROR,
                    title = "Сервис не найден",
                    detail = message
                )
            )
            failureDeferred.takeIf { !it.isCompleted }?.complete(IllegalStateException(message))
            driver.safelyCloseGatt(gatt)
            return
        }

        // The characteristic is looked up only inside the service just found.
        val characteristic = service.getCharacteristic(UvsTonBleDriver.BLOOD_PRESSURE_MEASUREMENT_UUID)
        if (characteristic == null) {
            val message = "На выбранном устройстве не найден Blood Pressure Measurement characteristic (0x2A35)."
            onStatus(
                com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus(
                    step = com.bralatix.healthbag.data.measurements.MeasurementConnectionStep.ERROR,
                    title = "Характеристика не найдена",
                    detail = message
                )
            )
            failureDeferred.takeIf { !it.isCompleted }?.complete(IllegalStateException(message))
            driver.safelyCloseGatt(gatt)
            return
        }
        // Written into the shared reference, so the session created below sees the same
        // characteristic.
        finalMeasurement.set(characteristic)

        // The previous metadata is passed in, so driver.readMetadata gets any value stored by an
        // earlier discovery.
        deviceMetadata.set(driver.readMetadata(gatt, deviceMetadata.get() ?: UvsTonBleDriver.DeviceMetadata(null, null, null, null, null)))
        // If discovery runs again on this connection, the READY status and the session completion
        // are not repeated.
        if (!sessionDeferred.isCompleted) {
            // READY is reported only with the first session completion; later discoveries update
            // the stored characteristic and metadata without any status.
            onStatus(
                com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus(
                    step = com.bralatix.healthbag.data.measurements.MeasurementConnectionStep.READY,
                    title = "Устройство готово",
                    detail = "Нажми «Далее», чтобы начать измерение"
                )
            )
            // The session gets the gatt and the shared references themselves. Because
            // finalMeasurement is passed as a reference, a later discovery that replaces the
            // characteristic is visible to the session. Metadata is not passed; it stays in
            // deviceMetadata for the notification handler.
            sessionDeferred.complete(
                UvsTonPreparedSession(
                    measurementDeferredRef = measurementDeferredRef,
                    captureFailureDeferredRef = captureFailureDeferredRef,
                    captureStarted = captureStarted,
                    driver = driver,
                    gatt = gatt,
                    finalMeasurement = finalMeasurement,
                    screen = screen
                )
            )
        }
    }

    /**
     * This overload reads the payload from characteristic.value; the class-level DEPRECATION
     * suppression covers that access.
     */
    @SuppressLint("MissingPermission")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Notifications that arrive before capture starts are dropped, so a stale reading cannot
        // complete the measurement.
        if (!captureStarted.get()) {
            return
        }
        // Other characteristics on this connection are ignored, and the gatt stays open.
        if (characteristic.uuid != UvsTonBleDriver.BLOOD_PRESSURE_MEASUREMENT_UUID) {
            return
        }
        // A null value becomes an empty array, which goes to the parser like any other payload and
        // ends in onFailure if the parser rejects it.
        @Suppress("DEPRECATION")
        val value = characteristic.value ?: ByteArray(0)
        // The connection closes after the first notification that passes both checks, whether
        // parsing succeeds or fails. One connection yields at most one measurement.
        runCatching {
            // The metadata stored at discovery is passed in; if the reference holds null, an
            // all-null DeviceMetadata is used so parsing still runs.
            gatt.device.let { device ->
                driver.parseBloodPressureMeasurement(
                    bytes = value,
                    device = device,
                    metadata = deviceMetadata.get() ?: UvsTonBleDriver.DeviceMetadata(null, null, null, null, null)
                )
            }
        }.onSuccess { measurement ->
            measurementDeferredRef.get()?.takeIf { !it.isCompleted }?.complete(measurement)
            // Closed even if measurementDeferredRef is null or its deferred is already settled.
            driver.safelyCloseGatt(gatt)
        }.onFailure { error ->
            captureFailureDeferredRef.get()?.takeIf { !it.isCompleted }
                ?.complete(IllegalStateException(error.message ?: "Не удалось распарсить данные тонометра."))
            // Any exception from parsing is rewrapped as IllegalStateException, keeping its
            // message or falling back to a fixed parse-error text when the message is null.
            driver.safelyCloseGatt(gatt)
        }
    }

    /**
     * Only the failure branch acts; a successful write returns without touching the status or any
     * deferred.
     */
    @SuppressLint("MissingPermission")
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        // Descriptor write failures before capture starts are ignored. Only a failed subscription
        // during capture is reported and closes the connection.
        if (status != BluetoothGatt.GATT_SUCCESS && captureStarted.get()) {
            onStatus(
                com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus(
                    step = com.bralatix.healthbag.data.measurements.MeasurementConnectionStep.ERROR,
                    title = "Ошибка запуска измерения",
                    detail = "Подписка на измерения не удалась."
                )
            )
            // The same text goes to the status detail and to the exception, so the waiter and the
            // status listener see one message.
            captureFailureDeferredRef.get()?.takeIf { !it.isCompleted }
                ?.complete(IllegalStateException("Подписка на измерения не удалась."))
            // Closing here means a failed subscription ends the capture.
            driver.safelyCloseGatt(gatt)
        }
    }
}
