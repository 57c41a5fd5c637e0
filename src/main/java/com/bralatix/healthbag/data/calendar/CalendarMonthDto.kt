/*
 * Serializable month payload with its selected date and its list of day entries; selectedDate maps
 * to the JSON key selected_date.
 */
package com.bralatix.healthbag.data.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarMonthDto(
    val month: String,
    @SerialName("selected_date")
    val selectedDate: String,
    val days: List<CalendarMonthDayDto>,
)
