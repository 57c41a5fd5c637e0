/*
 * Serializable model of one dashboard day that maps snake_case JSON keys; marker codes and
 * selection fall back to their defaults when the keys are missing.
 */
package com.bralatix.healthbag.data.dashboard

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DashboardDayDto(
    val date: String,
    @SerialName("day_short") val dayShort: String,
    @SerialName("day_number") val dayNumber: Int,
    @SerialName("marker_codes") val markerCodes: List<String> = emptyList(),
    @SerialName("is_selected") val isSelected: Boolean = false,
)
