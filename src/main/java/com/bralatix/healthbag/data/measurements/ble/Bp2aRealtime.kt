/*
 * Pairs a status with a parameter type; the in-progress and result parts default to null, so
 * either or both may be absent.
 */
package com.bralatix.healthbag.data.measurements.ble

data class Bp2aRealtime(
    val status: Bp2aStatus,
    val paramType: Int,
    val inProgress: Bp2aInProgress? = null,
    val result: Bp2aResult? = null
)
