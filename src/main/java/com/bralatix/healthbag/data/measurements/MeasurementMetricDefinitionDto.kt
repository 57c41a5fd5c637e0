/*
 * Holds one measurement metric definition that kotlinx.serialization decodes from serialized data
 * or encodes back.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing unit key becomes an empty string and a missing is_active key becomes
 * true.
 */
@Serializable
data class MeasurementMetricDefinitionDto(
    val id: Int,
    val code: String,
    val name: String,
    val unit: String = "",
    @SerialName("is_active") val isActive: Boolean = true,
)
