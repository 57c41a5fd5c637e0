/*
 * Runs one measurement: a child coroutine polls the device while the caller waits up to 90 seconds
 * for a measurement or a captured failure. The poller is cancelled on every exit path.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal suspend fun measureLepuWithPoller(
    driver: LepuBp2aBleDriver,
    gatt: BluetoothGatt,
    measurementDeferred: CompletableDeferred<LepuBp2aBleDriver.LepuBp2aMeasurement>,
    captureFailure: CompletableDeferred<Throwable>,
    writeCharacteristic: AtomicReference<BluetoothGattCharacteristic?>,
    writeCounter: AtomicInteger,
    dump: BleSessionDump,
): LepuBp2aBleDriver.LepuBp2aMeasurement =
    coroutineScope {
        val poller =
            launch {
                // The launched coroutine passes its own scope, so cancelling this job also ends
                // the loop condition.
                pollLepuWrites(
                    scope = this,
                    driver = driver,
                    measurementDeferred = measurementDeferred,
                    captureFailure = captureFailure,
                    gatt = gatt,
                    writeCharacteristic = writeCharacteristic,
                    writeCounter = writeCounter,
                    dump = dump,
                )
            }
        try {
            val result =
                withTimeout(90_000L) {
                    awaitMeasurementOrFailure(measurementDeferred, captureFailure)
                }
            // coroutineScope waits for all of its children. Without this cancel, returning the
            // result could wait out one more 500 ms poll delay.
            poller.cancel()
            result
        } catch (t: Throwable) {
            poller.cancel()
            throw t
        }
    }
