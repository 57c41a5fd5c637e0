/*
 * Holds one measurement value to be captured as a kotlinx-serialized payload, with snake_case JSON
 * keys for multi-word fields.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except metric has a default, so a request can be built from the metric plus only the
 * numeric, text or boolean value that applies.
 */
@Serializable
data class MeasurementCaptureValueRequest(
    val metric: Int,
    @SerialName("numeric_value")
    val numericValue: Double? = null,
    @SerialName("text_value")
    val textValue: String? = null,
    @SerialName("boolean_value")
    val booleanValue: Boolean? = null,
    val unit: String? = null,
    @SerialName("measured_at")
    val measuredAt: String? = null,
    val note: String? = null,
    @SerialName("sort_order")
    val sortOrder: Int = 0
)
