/*
 * Groups pressure, systolic, diastolic, mean arterial pressure, pulse rate and a result code as
 * one immutable value.
 */
package com.bralatix.healthbag.data.measurements.ble

data class Bp2aResult(
    val pressure: Int,
    val systolic: Int,
    val diastolic: Int,
    val meanArterialPressure: Int,
    val pulseRate: Int,
    val resultCode: Int
)
