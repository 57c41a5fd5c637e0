/*
 * Suspends until the bond deferred is completed and returns the bond state it holds.
 */
package com.bralatix.healthbag.data.measurements.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitBondResult(bondResult: CompletableDeferred<Int>): Int {
    return bondResult.await()
}
