/*
 * Serializable group entry that pairs a required metric definition with a primary flag and a sort
 * order, both of which have defaults.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeasurementMetricGroupItemDto(
    val metric: MeasurementMetricDefinitionDto,
    @SerialName("is_primary") val isPrimary: Boolean = false,
    @SerialName("sort_order") val sortOrder: Int = 0,
)
