/*
 * Holds one companion metric decoded from snake_case JSON via kotlinx.serialization.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only numeric_value and unit may be absent from the JSON; they fall back to their defaults.
 */
@Serializable
data class MeasurementCompanionValueDto(
    @SerialName("metric_id")
    val metricId: Int,
    @SerialName("metric_code")
    val metricCode: String,
    @SerialName("metric_name")
    val metricName: String,
    @SerialName("display_value")
    val displayValue: String,
    @SerialName("numeric_value")
    val numericValue: Double? = null,
    val unit: String = "",
)
