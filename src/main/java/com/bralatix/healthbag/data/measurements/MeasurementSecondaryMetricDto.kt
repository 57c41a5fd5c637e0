/*
 * Serializable metric reference whose id, code and name are all required.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.Serializable

@Serializable
data class MeasurementSecondaryMetricDto(
    val id: Int,
    val code: String,
    val name: String,
)
