/*
 * Handles the GATT callbacks for one BP2A connection attempt. A successful connect starts service
 * discovery. Discovery stores the write and notify characteristics in shared atomic references,
 * then completes sessionDeferred with a Bp2aPreparedSession built from those same references and
 * flags. Whatever the session later puts into the references is therefore what notifications and
 * descriptor writes reach here. The captureStarted flag splits preparation from capture.
 * Notifications are passed to the driver together with lepuBuffer, and every failure path ends by
 * closing the GATT through the driver.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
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
 * Drives connect, then service discovery, then hands a session over through sessionDeferred.
 * Before captureStarted is set, failures go to failureDeferred; after it is set, they go to the
 * current capture deferred.
 */
internal class Bp2aGattPreparationCallback(
    private val dump: BleSessionDump,
    private val onStatus: (MeasurementConnectionStatus) -> Unit,
    private val captureStarted: AtomicBoolean,
    private val driver: LepuBp2aBleDriver,
    private val failureDeferred: CompletableDeferred<Throwable>,
    private val writeCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val notifyCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val sessionDeferred: CompletableDeferred<PreparedMeasurementSession>,
    private val measurementDeferredRef: AtomicReference<CompletableDeferred<LepuBp2aBleDriver.LepuBp2aMeasurement>?>,
    private val captureFailureDeferredRef: AtomicReference<CompletableDeferred<Throwable>?>,
    private val notifyReadyDeferredRef: AtomicReference<CompletableDeferred<Unit>?>,
    private val writeCounter: AtomicInteger,
    private val context: Context,
    private val screen: MeasurementScreenDto,
    private val device: BluetoothDevice,
    private val fallbackName: String,
    private val lepuBuffer: MutableList<Byte>,
) : BluetoothGattCallback() {
    /**
     * Both annotations silence the missing-permission lint check; here they cover the
     * discoverServices call.
     */
    @SuppressLint("MissingPermission")
    @Suppress("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Every state change is written to dump before any branch runs, so failed and ignored
        // states are recorded too.
        dump.event("gatt state status=$status newState=$newState")
        // Status is checked before newState, so a failed callback closes the connection whatever
        // state it reports.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // The raw status code is placed in the message, so the reported error carries the
            // value the stack returned.
            val message = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a BP2A: status=$status"
            // The ERROR step goes out through onStatus before failCurrentStage completes a
            // deferred and closes the connection.
            onStatus(MeasurementConnectionStatus(MeasurementConnectionStep.ERROR, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f", message))
            failCurrentStage(gatt, message)
            return
        }
        // Only connected and disconnected are handled; any other reported state, such as
        // connecting, takes no action.
        when (newState) {
            // A new link first reports DISCOVERING_SERVICES, and nothing else is set up until
            // discovery reports back.
            BluetoothGatt.STATE_CONNECTED -> {
                onStatus(
                    MeasurementConnectionStatus(
                        MeasurementConnectionStep.DISCOVERING_SERVICES,
                        "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e",
                        "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c Lepu/Viatom service",
                    ),
                )
                // The result arrives later in onServicesDiscovered; the Boolean returned here is
                // not checked.
                gatt.discoverServices()
            }

            // A disconnect still ends things after the session has been handed out. With
            // captureStarted set, the capture's failure deferred is completed, so whoever awaits
            // it is released.
            BluetoothGatt.STATE_DISCONNECTED -> {
                // captureStarted picks both this message and, in failCurrentStage, which deferred
                // receives the failure.
                val message = if (captureStarted.get()) {
                    "BP2A \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0438\u0437\u043c\u0435\u0440\u0435\u043d\u0438\u044f."
                } else {
                    "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u043e."
                }
                onStatus(MeasurementConnectionStatus(MeasurementConnectionStep.DISCONNECTED, "\u0421\u0432\u044f\u0437\u0438 \u043d\u0435\u0442", message))
                failCurrentStage(gatt, message)
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Suppress("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // gatt.services may be null, in which case the count is logged as 0.
        dump.event("services discovered status=$status count=${gatt.services?.size ?: 0}")
        // These failures send no onStatus update here; the message and failureDeferred go to
        // driver.closeWithFailure instead.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Discovery failures always go to failureDeferred, whatever captureStarted holds.
            driver.closeWithFailure(
                gatt = gatt,
                failure = failureDeferred,
                message = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u0430\u0440\u0443\u0436\u0438\u0442\u044c BLE services BP2A.",
            )
            return
        }

        // The service must be present before either characteristic is looked up. For example, if
        // the write characteristic is found but the notify one is not, writeCharacteristic already
        // holds it when preparation fails.
        val service = gatt.getService(LepuBleProtocol.SERVICE_UUID)
        if (service == null) {
            driver.closeWithFailure(
                gatt = gatt,
                failure = failureDeferred,
                message = "\u041d\u0430 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d Lepu/Viatom service.",
            )
            return
        }
        // Stored in the shared references so the session built below reads the same characteristics
        // this callback found.
        writeCharacteristic.set(service.getCharacteristic(LepuBleProtocol.WRITE_UUID) ?: run {
            // The return inside run leaves onServicesDiscovered itself, so set is never called
            // with null and no session is built.
            driver.closeWithFailure(
                gatt = gatt,
                failure = failureDeferred,
                message = "\u041d\u0430 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430 Lepu/Viatom write-\u0445\u0430\u0440\u0430\u043a\u0442\u0435\u0440\u0438\u0441\u0442\u0438\u043a\u0430.",
            )
            return
        })
        notifyCharacteristic.set(service.getCharacteristic(LepuBleProtocol.NOTIFY_UUID) ?: run {
            driver.closeWithFailure(
                gatt = gatt,
                failure = failureDeferred,
                message = "\u041d\u0430 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430 Lepu/Viatom notify-\u0445\u0430\u0440\u0430\u043a\u0442\u0435\u0440\u0438\u0441\u0442\u0438\u043a\u0430.",
            )
            return
        })

        // Discovery can be reported more than once; the session and the READY status are each
        // delivered only once.
        if (!sessionDeferred.isCompleted) {
            // READY is sent through onStatus before sessionDeferred completes.
            onStatus(
                MeasurementConnectionStatus(
                    MeasurementConnectionStep.READY,
                    "BP2A \u0433\u043e\u0442\u043e\u0432",
                    "\u041d\u0430\u0436\u043c\u0438 \u00ab\u0414\u0430\u043b\u0435\u0435\u00bb \u0438 \u0437\u0430\u043f\u0443\u0441\u0442\u0438 \u0438\u0437\u043c\u0435\u0440\u0435\u043d\u0438\u0435 \u043d\u0430 \u0442\u043e\u043d\u043e\u043c\u0435\u0442\u0440\u0435",
                ),
            )
            // The session receives the same atomic references, flag and counter objects, not their
            // current values, so it and these callbacks see each other's updates. lepuBuffer,
            // device and fallbackName stay with this callback only.
            sessionDeferred.complete(
                Bp2aPreparedSession(
                    measurementDeferredRef = measurementDeferredRef,
                    captureFailureDeferredRef = captureFailureDeferredRef,
                    notifyReadyDeferredRef = notifyReadyDeferredRef,
                    captureStarted = captureStarted,
                    driver = driver,
                    gatt = gatt,
                    notifyCharacteristic = notifyCharacteristic,
                    onStatus = onStatus,
                    writeCharacteristic = writeCharacteristic,
                    writeCounter = writeCounter,
                    dump = dump,
                    context = context,
                    screen = screen,
                ),
            )
        }
    }

    /**
     * Older platform versions call this overload and newer ones call the ByteArray overload below,
     * so both must apply the same filters. A null value becomes an empty payload.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Notifications before capture starts are dropped, so lepuBuffer only collects bytes from
        // the measurement.
        if (!captureStarted.get()) return
        // Only the notify characteristic reaches the driver. The deferred references are read at
        // each notification, so the bytes go to whichever capture objects are set at that moment,
        // and either one may be null.
        if (characteristic.uuid != LepuBleProtocol.NOTIFY_UUID) return
        // The same lepuBuffer instance is passed on every call, so its contents persist across
        // notifications for as long as this callback lives.
        driver.handleNotify(
            gatt = gatt,
            device = device,
            fallbackName = fallbackName,
            raw = characteristic.value ?: byteArrayOf(),
            measurementDeferred = measurementDeferredRef.get(),
            captureFailureDeferred = captureFailureDeferredRef.get(),
            onStatus = onStatus,
            notifyBuffer = lepuBuffer,
            dump = dump,
            context = context,
        )
    }

    /**
     * Here the value arrives as a non-null parameter, so no empty-array fallback is needed.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        if (!captureStarted.get()) return
        if (characteristic.uuid != LepuBleProtocol.NOTIFY_UUID) return
        driver.handleNotify(
            gatt = gatt,
            device = device,
            fallbackName = fallbackName,
            raw = value,
            measurementDeferred = measurementDeferredRef.get(),
            captureFailureDeferred = captureFailureDeferredRef.get(),
            onStatus = onStatus,
            notifyBuffer = lepuBuffer,
            dump = dump,
            context = context,
        )
    }

    /**
     * This is where enabling notifications reports back: success releases the notify-ready
     * deferred, and failure ends the capture.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // Only client characteristic configuration writes count; other descriptor writes are
        // ignored.
        if (descriptor.uuid != LepuBleProtocol.CLIENT_CHARACTERISTIC_CONFIG_UUID) return
        // Either ref can be null when nobody is waiting; the result is then dropped.
        val notifyReadyDeferred = notifyReadyDeferredRef.get()
        val captureFailureDeferred = captureFailureDeferredRef.get()
        // On success the GATT stays open and no failure deferred is touched.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notifyReadyDeferred?.takeIf { !it.isCompleted }?.complete(Unit)
        } else {
            val message = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f \u043d\u0430 Lepu/Viatom notify."
            // An already completed deferred is left as it is, so the first reported failure wins.
            captureFailureDeferred?.takeIf { !it.isCompleted }?.complete(IllegalStateException(message))
            // Closed even when no capture deferred is set, so a failed subscription never leaves
            // the connection open.
            driver.safelyCloseGatt(gatt)
        }
    }

    /**
     * Completes at most one deferred, and leaves an already completed one untouched. The
     * connection is closed in every case.
     */
    private fun failCurrentStage(gatt: BluetoothGatt, message: String) {
        // Example: a disconnect after captureStarted is set, while captureFailureDeferredRef holds
        // null, completes nothing and only closes the GATT. Before captureStarted is set,
        // failureDeferred is completed unless it already was.
        if (captureStarted.get()) {
            captureFailureDeferredRef.get()?.takeIf { !it.isCompleted }?.complete(IllegalStateException(message))
        } else {
            failureDeferred.takeIf { !it.isCompleted }?.complete(IllegalStateException(message))
        }
        driver.safelyCloseGatt(gatt)
    }
}
