/*
 * Serializable metric group in which only id is required. Missing fields become empty strings, a
 * null description, order 0, active, and an empty item list.
 */
package com.bralatix.healthbag.data.measurements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeasurementMetricGroupDefinitionDto(
    val id: Int,
    val code: String = "",
    val name: String = "",
    val description: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
    val items: List<MeasurementMetricGroupItemDto> = emptyList(),
)
