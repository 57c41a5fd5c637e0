/*
 * Accepts the ready signal and returns Unit without doing anything else.
 */
package com.bralatix.healthbag.data.measurements.ble

internal suspend fun captureReadyHandler(stateReady: Unit) = Unit
