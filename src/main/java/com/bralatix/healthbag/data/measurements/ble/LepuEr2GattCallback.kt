/*
 * Turns Android GATT events for a single ER2-S connection into status updates and deferred
 * results. A successful connection starts service discovery. Discovery stores the write and notify
 * characteristics in the shared references and completes sessionDeferred with an
 * Er2PreparedSession built from those same references, so both objects see each later change to
 * them. Notifications are dropped until captureStarted is true. After that, each notification goes
 * to driver.handleNotify together with whatever deferreds and accumulator the references hold at
 * that moment. Connection errors and disconnects go through failCurrentStage, while discovery
 * problems fail failureDeferred directly.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.bralatix.healthbag.data.measurements.MeasurementConnectionStatus
import com.bralatix.healthbag.data.measurements.MeasurementConnectionStep
import com.bralatix.healthbag.data.measurements.MeasurementScreenDto
import com.bralatix.healthbag.data.measurements.PreparedMeasurementSession

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred

/**
 * GATT callback for one ER2-S connection. Before capture starts, failures go to failureDeferred;
 * after captureStarted is set, they go to the deferreds in the shared refs, which the driver and
 * Er2PreparedSession also read.
 */
internal class LepuEr2GattCallback(
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val captureStarted: AtomicBoolean,
    private val driver: LepuEr2BleDriver,
    private val failureDeferred: CompletableDeferred<Throwable>,
    private val writeCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val notifyCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    private val measurementDeferredRef: AtomicReference<CompletableDeferred<LepuEr2BleDriver.LepuEr2Measurement>?>,
    private val captureFailureDeferredRef: AtomicReference<CompletableDeferred<Throwable>?>,
    private val notifyReadyDeferredRef: AtomicReference<CompletableDeferred<Unit>?>,
    private val captureAccumulatorRef: AtomicReference<LepuEr2BleDriver.Er2CaptureAccumulator?>,
    private val writeCounter: AtomicInteger,
    private val dump: BleSessionDump,
    private val screen: MeasurementScreenDto,
    private val context: Context,
    private val device: BluetoothDevice,
    private val fallbackName: String,
    private val lepuBuffer: MutableList<Byte>
) : BluetoothGattCallback() {

    /**
     * A non-success status is handled before newState is looked at. For example, status=133 with
     * STATE_DISCONNECTED reports ERROR rather than DISCONNECTED, and failCurrentStage runs only
     * once. States other than connected and disconnected are ignored.
     */
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            val message = "Не удалось подключиться к ER2-S: status=$status"
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.ERROR,
                    title = "Ошибка подключения",
                    detail = message
                )
            )
            failCurrentStage(gatt, message)
            return
        }

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.DISCOVERING_SERVICES,
                        title = "Соединение установлено",
                        detail = "Проверяем Lepu/Viatom service"
                    )
                )
                // The outcome arrives later in onServicesDiscovered.
                gatt.discoverServices()
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                // The wording depends on whether capture had already started, so the user can tell
                // a drop during recording from one during setup.
                val message = if (captureStarted.get()) {
                    "ER2-S отключился во время измерения."
                } else {
                    "Соединение потеряно."
                }
                onStatus(
                    MeasurementConnectionStatus(
                        step = MeasurementConnectionStep.DISCONNECTED,
                        title = "Связи нет",
                        detail = message
                    )
                )
                failCurrentStage(gatt, message)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Every failure in this method completes failureDeferred, not the capture-stage deferred.
        // Discovery is therefore treated as happening before capture.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            driver.closeWithFailure(
                gatt,
                failureDeferred,
                "Не удалось обнаружить BLE services ER2-S."
            )
            return
        }

        val service = gatt.getService(LepuBleProtocol.SERVICE_UUID)
        if (service == null) {
            driver.closeWithFailure(
                gatt,
                failureDeferred,
                "На выбранном устройстве не найден Lepu/Viatom service."
            )
            return
        }

        // The `return` inside `run` leaves onServicesDiscovered itself. If the write
        // characteristic is missing, nothing is stored and the notify lookup never runs.
        writeCharacteristic.set(
            service.getCharacteristic(LepuBleProtocol.WRITE_UUID)
                ?: run {
                    driver.closeWithFailure(
                        gatt,
                        failureDeferred,
                        "На выбранном устройстве не найдена Lepu/Viatom write-характеристика."
                    )
                    return
                })

        notifyCharacteristic.set(
            service.getCharacteristic(LepuBleProtocol.NOTIFY_UUID)
                ?: run {
                    driver.closeWithFailure(
                        gatt,
                        failureDeferred,
                        "На выбранном устройстве не найдена Lepu/Viatom notify-характеристика."
                    )
                    return
                })

        // This guard stops a repeated discovery callback from emitting READY again and from
        // building a second session.
        if (!sessionDeferred.isCompleted) {
            onStatus(
                MeasurementConnectionStatus(
                    step = MeasurementConnectionStep.READY,
                    title = "ER2-S готов",
                    detail = "Нажми «Далее» и запусти запись ЭКГ на устройстве"
                )
            )

            // The session gets the same atomic references, counter and flag as this callback.
            // Deferreds or an accumulator it installs in them are what the notify and descriptor
            // handlers below read later.
            sessionDeferred.complete(
                Er2PreparedSession(
                    measurementDeferredRef = measurementDeferredRef,
                    captureFailureDeferredRef = captureFailureDeferredRef,
                    notifyReadyDeferredRef = notifyReadyDeferredRef,
                    captureAccumulatorRef = captureAccumulatorRef,
                    captureStarted = captureStarted,
                    driver = driver,
                    gatt = gatt,
                    notifyCharacteristic = notifyCharacteristic,
                    writeCharacteristic = writeCharacteristic,
                    writeCounter = writeCounter,
                    dump = dump,
                    screen = screen,
                    context = context,
                    onStatus = onStatus
                )
            )
        }
    }

    /**
     * This overload receives notifications through the characteristic object. A null value is
     * passed on as an empty array.
     */
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // Data that arrives after subscribing but before captureStarted is set is discarded, not
        // buffered.
        if (!captureStarted.get()) return
        if (characteristic.uuid != LepuBleProtocol.NOTIFY_UUID) return

        @Suppress("DEPRECATION")
        val value = characteristic.value ?: byteArrayOf()

        // The references are read at call time, so one that has not been installed yet is passed
        // as null.
        driver.handleNotify(
            gatt = gatt,
            device = device,
            fallbackName = fallbackName,
            raw = value,
            measurementDeferred = measurementDeferredRef.get(),
            failureDeferred = captureFailureDeferredRef.get(),
            onStatus = onStatus,
            buffer = lepuBuffer,
            accumulator = captureAccumulatorRef.get(),
            dump = dump,
            context = context
        )
    }

    /**
     * Applies the same filtering as the deprecated overload, but the bytes come as a parameter
     * rather than from the characteristic.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        if (!captureStarted.get()) return
        if (characteristic.uuid != LepuBleProtocol.NOTIFY_UUID) return

        driver.handleNotify(
            gatt = gatt,
            device = device,
            fallbackName = fallbackName,
            raw = value,
            measurementDeferred = measurementDeferredRef.get(),
            failureDeferred = captureFailureDeferredRef.get(),
            onStatus = onStatus,
            buffer = lepuBuffer,
            accumulator = captureAccumulatorRef.get(),
            dump = dump,
            context = context
        )
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        // Only writes to the client characteristic configuration descriptor matter here. Results
        // for any other descriptor are ignored.
        if (descriptor.uuid != LepuBleProtocol.CLIENT_CHARACTERISTIC_CONFIG_UUID) return

        val readyDeferred = notifyReadyDeferredRef.get()
        val failureDeferred = captureFailureDeferredRef.get()

        // On success, the ready deferred is completed if one is installed. If the reference is
        // null, the result has no effect.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            readyDeferred?.takeIf { !it.isCompleted }?.complete(Unit)
            return
        }

        val message = "Не удалось подписаться на Lepu/Viatom notify."
        // On failure, only the capture-stage deferred is failed. If none is installed, the only
        // effect is closing the connection.
        failureDeferred?.takeIf { !it.isCompleted }
            ?.complete(IllegalStateException(message))

        driver.safelyCloseGatt(gatt)
    }

    /**
     * Routes a failure message to the deferred for the current stage and then closes the
     * connection. If capture has started and a measurement has already been delivered, the
     * connection is closed without reporting a failure, so the finished result stands. If capture
     * has started without a result, the capture failure deferred is completed. Before capture,
     * failureDeferred is completed instead.
     */
    private fun failCurrentStage(gatt: BluetoothGatt, message: String) {
        if (captureStarted.get()) {
            val finalDeferred = measurementDeferredRef.get()
            if (finalDeferred?.isCompleted == true) {
                driver.safelyCloseGatt(gatt)
                return
            }

            captureFailureDeferredRef.get()?.takeIf { !it.isCompleted }
                ?.complete(IllegalStateException(message))
        } else {
            // If this deferred was already completed, for example by a discovery error, the first
            // failure stays and this message is dropped.
            if (!failureDeferred.isCompleted) {
                failureDeferred.complete(IllegalStateException(message))
            }
        }
        driver.safelyCloseGatt(gatt)
    }
}
