/*
 * Suspends until a device pair or a failure completes, returning the pair or rethrowing the
 * failure, whichever arrives first.
 */
package com.bralatix.healthbag.data.measurements.ble

import android.bluetooth.BluetoothDevice

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.select

internal suspend fun awaitDeviceOrFailure(
    deviceDeferred: CompletableDeferred<Pair<BluetoothDevice, String>>,
    failureDeferred: CompletableDeferred<Throwable>,
): Pair<BluetoothDevice, String> = select {
    // Listed first, so select prefers the device when both deferreds are already complete.
    deviceDeferred.onAwait { it }
    failureDeferred.onAwait { throw it }
}
