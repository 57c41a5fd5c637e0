/*
 * Holds one day's agenda response; items and can_book_consultation have no defaults, so decoding
 * fails if the JSON lacks them.
 */
package com.bralatix.healthbag.data.calendar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarDayDto(
    @SerialName("selected_date") val selectedDate: String,
    val items: List<CalendarAgendaItemDto>,
    @SerialName("can_book_consultation") val canBookConsultation: Boolean,
)
