/*
 * Suspending no-op that takes a readiness signal and returns Unit at once.
 */
package com.bralatix.healthbag.data.measurements.ble

internal suspend fun acknowledgeReady(ready: Unit) = Unit
