/*
 * Keeps sending the real-time data request to the device through the driver. It stops when the
 * caller's scope is cancelled or either shared deferred completes.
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

// Re-sends command 8 every 500 ms until a measurement or a failure arrives.
internal suspend fun pollLepuWrites(
    scope: CoroutineScope,
    driver: LepuBp2aBleDriver,
    measurementDeferred: CompletableDeferred<LepuBp2aBleDriver.LepuBp2aMeasurement>,
    captureFailure: CompletableDeferred<Throwable>,
    gatt: BluetoothGatt,
    writeCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    writeCounter: AtomicInteger,
    dump: BleSessionDump,
) {
    // The conditions are checked again after each delay. A result that arrives during the sleep
    // stops the loop before the next write.
    while (scope.isActive && !measurementDeferred.isCompleted && !captureFailure.isCompleted) {
        // The characteristic is read again on every round, so it may be set after polling starts.
        // If it is null at write time, polling ends with an exception.
        val ch = writeCharacteristic.get()
            ?: throw UninitializedPropertyAccessException("lateinit property writeCharacteristic has not been initialized")
        driver.writeLepuCommand(
            gatt = gatt,
            characteristic = ch,
            counter = writeCounter,
            LepuBleProtocol.COMMAND_BP2A_RT_DATA,
            dump = dump,
        )
        // Cancelling the scope interrupts this wait at once with CancellationException.
        delay(500L)
    }
}
