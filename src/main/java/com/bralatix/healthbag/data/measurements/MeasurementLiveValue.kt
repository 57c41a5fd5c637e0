/*
 * Carries one labeled value as display text with an optional unit.
 */
package com.bralatix.healthbag.data.measurements

data class MeasurementLiveValue(
    val label: String,
    val value: String,
    val unit: String? = null,
)
