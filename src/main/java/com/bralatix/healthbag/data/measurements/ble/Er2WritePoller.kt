/*
 * Resends the ER2 real-time data command every 500 ms until the shared measurement or failure
 * deferred completes or the coroutine is cancelled.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Повторяет запись команды каждые 500 мс, пока не придёт результат или ошибка. */
internal class Er2WritePoller(
    private val measurementDeferred: CompletableDeferred<LepuEr2BleDriver.LepuEr2Measurement>,
    private val captureFailure: CompletableDeferred<Throwable>,
    private val driver: LepuEr2BleDriver,
    private val gatt: BluetoothGatt,
    private val writeCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    private val writeCounter: AtomicInteger,
    private val dump: BleSessionDump,
) {
    /**
     * As a CoroutineScope extension, isActive reflects the job of the caller's launch.
     */
    suspend fun CoroutineScope.pollWrites() {
        // The conditions are checked before each write, so a deferred completed during the delay
        // prevents any further write.
        while (isActive && !measurementDeferred.isCompleted && !captureFailure.isCompleted) {
            // The characteristic is read on every pass; if it is still null, the throw ends
            // polling and fails the enclosing scope.
            driver.writeLepuCommand(
                gatt = gatt,
                characteristic = writeCharacteristic.get()
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property writeCharacteristic has not been initialized",
                    ),
                counter = writeCounter,
                commandId = LepuBleProtocol.COMMAND_ER2_RT_DATA,
                dump = dump,
            )
            // delay can be cancelled, so cancelling the job stops the loop here as well as at the
            // isActive check.
            delay(500)
        }
    }
}
