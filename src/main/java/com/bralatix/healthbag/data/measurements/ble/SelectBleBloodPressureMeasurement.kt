/*
 * Waits on two deferreds and resumes with whichever completes first: a completed measurement is
 * returned and a completed failure is rethrown.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.ble.StandardBloodPressureBleDriver.BleBloodPressureMeasurement
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.selects.select

internal suspend fun CoroutineScope.selectBleBloodPressureMeasurement(
    measurementDeferred: CompletableDeferred<BleBloodPressureMeasurement>,
    captureFailure: CompletableDeferred<Throwable>
): BleBloodPressureMeasurement = select {
    measurementDeferred.onAwait { it }
    // A failure that completes first is thrown from select, so the caller gets that exception and
    // no measurement.
    captureFailure.onAwait { throw it }
}
