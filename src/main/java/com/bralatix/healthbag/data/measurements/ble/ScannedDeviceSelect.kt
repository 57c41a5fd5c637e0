package com.bralatix.healthbag.data.measurements.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.selects.select

// Waits for whichever comes first: a found device or a scan failure (rethrown)
internal suspend fun CoroutineScope.selectScannedDevice(
    deviceDeferred: CompletableDeferred<LepuEr2BleDriver.ScannedEr2Device>,
    failureDeferred: CompletableDeferred<Throwable>,
): LepuEr2BleDriver.ScannedEr2Device =
    select {
        // select favours the first clause, so if both are already complete the device wins over
        // the failure.
        deviceDeferred.onAwait { scanned -> scanned }
        failureDeferred.onAwait { failure -> throw failure }
    }
