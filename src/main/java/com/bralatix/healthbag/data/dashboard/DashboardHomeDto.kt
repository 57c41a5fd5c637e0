/*
 * Holds the dashboard home payload that kotlinx.serialization decodes from JSON with snake_case
 * keys.
 */
package com.bralatix.healthbag.data.dashboard

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Without their keys in the JSON, the flag decodes as false and both lists decode as empty.
 */
@Serializable
data class DashboardHomeDto(
    @SerialName("first_name")
    val firstName: String,

    @SerialName("selected_date")
    val selectedDate: String,

    @SerialName("has_current_rehab_case")
    val hasCurrentRehabCase: Boolean = false,

    val days: List<DashboardDayDto> = emptyList(),

    val events: List<DashboardEventDto> = emptyList(),
)
